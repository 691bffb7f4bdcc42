/*
 * Shows the conference timetable as horizontally paged day views, each page a grid of session
 * blocks. The "mode" extra chooses between all sessions and only saved ones. onCreate builds one
 * DayPart page per day, or several when a day has more columns than MAX_BLOCKS_PER_PAGE, and each
 * page keeps its day's time range and an inclusive range of absolute column indices. Blocks are
 * filled later by requery, which runs on resume and after a data update, so the pages must exist
 * first. A clock receiver and the options menu keep the current-time line on matching pages, and
 * vertical scrolling is mirrored across all pages.
 */
package pl.ixtano.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pl.ixtano.event.data.Data;
import pl.ixtano.event.data.Day;
import pl.ixtano.event.data.ModuleBag;
import pl.ixtano.event.data.Session;
import pl.ixtano.event.data.SessionList;
import pl.ixtano.event.kfepta.R;
import pl.ixtano.event.widget.BlockView;
import pl.ixtano.event.widget.BlocksLayout;
import pl.ixtano.event.widget.ObservableScrollView;
import pl.ixtano.event.widget.TimeRulerView;
import pl.ixtano.event.widget.Workspace;

public class TimetableActivity extends ConfBaseActivity implements ObservableScrollView.OnScrollListener, View.OnClickListener {
	/**
	 * Values of the "mode" intent extra; only MODE_SESSIONS_USER switches to saved sessions, and
	 * any other value shows all sessions.
	 */
	public static final String MODE_SESSIONS_ALL = "allSessions";
	public static final String MODE_SESSIONS_USER = "userSessions";
	private static final String TAG = "TimetableActivity";

	private static final int MAX_BLOCKS_PER_PAGE = 3;
	private static final int DISABLED_BLOCK_ALPHA = 200;

	private Workspace mWorkspace;
	/**
	 * Page whose label is in the title; starts at -1 so the first header update, for page 0 in
	 * onCreate, is not skipped.
	 */
	private int mTitleCurrentDayIndex = -1;
	private TextView mTitle;
	private View mLeftIndicator;
	private View mRightIndicator;

	private SimpleDateFormat sdfTimetableDayHeader;

	private boolean mShowUserSessions = false;

	private Menu menu;

	/**
	 * Kept in the same order as the workspace pages, so a DayPart's index is also its page number.
	 */
	private final List<DayPart> mDays = new ArrayList<DayPart>();

	/**
	 * Describes each day part shown as a workspace page
	 */
	private class DayPart {

		private int index = -1;
		private String label = null;
		private long timeStart = -1;
		private long timeEnd = -1;

		private ObservableScrollView scrollView;
		private BlocksLayout blocksView;
		private View nowView;
		private ViewGroup rootView;

		/**
		 * Inclusive absolute column range shown on this page; block positions are made relative to
		 * colStartIndex.
		 */
		public int colStartIndex;
		public int colEndIndex;
	}

	private ContentObserver mSessionChangesObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			requery();
		}
	};

	/**
	 * Moves the now line on each minute tick and on clock or time zone changes; registered in
	 * onResume and unregistered in onPause.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive time update");
			updateNowView(false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdfTimetableDayHeader = new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault());
		sdfTimetableDayHeader.setTimeZone(UIUtils.CONFERENCE_DATA_TIME_ZONE);

		setContentView(R.layout.activity_timetable);
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey("mode")) {
			mShowUserSessions = b.getString("mode").equals(MODE_SESSIONS_USER);
		}

		mWorkspace = (Workspace)findViewById(R.id.workspace);
		mTitle = (TextView)findViewById(R.id.block_title);
		mLeftIndicator = findViewById(R.id.indicator_left);
		mLeftIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// go to the previous day
				Log.i(TAG, "scrollLeft");
				mWorkspace.scrollLeft();
			}
		});
		mRightIndicator = findViewById(R.id.indicator_right);
		mRightIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// go to the next day
				Log.i(TAG, "scrollRight");
				mWorkspace.scrollRight();
			}
		});

		// Without data no pages can be built, so the activity closes before any listener is set.
		Data data = dataManager.getData();
		if(data == null) {
			finish();
			return;
		}

		setDays(inflater, data);
		updateWorkspaceHeader(0);

		// The rounded scroll progress is used as the page index whose label and arrows the header
		// shows.
		mWorkspace.setOnScrollListener(new Workspace.OnScrollListener() {
			public void onScroll(float progress) {
				int whichScreen = Math.round(progress);
				updateWorkspaceHeader(whichScreen);
			}
		}, true);

		// A "day" extra selects the first page whose time range lies inside that day; every part
		// of a split day copies the day's range, so this lands on part 1.
		if (b != null && b.containsKey("day")) {
			Day gd = (Day)b.getSerializable("day");
			if (gd != null) {
				// focus that day
				long dayStart = gd.from.getTime();
				long dayEnd = gd.to.getTime();
				DayPart find = null;
				for (DayPart dp : mDays) {
					if (dp.timeStart >= dayStart && dp.timeEnd <= dayEnd) {
						find = dp;
						break;
					}
				}
				if (find != null) {
					mWorkspace.setCurrentScreen(find.index);
				}
			}
		}
	}

	private void setDays(LayoutInflater inflater, Data data) {

		ModuleBag program  = dataManager.getProgram();
		if(program == null)
			return;

		// Session times are shown in the conference time zone
		TimeZone.setDefault(UIUtils.CONFERENCE_DATA_TIME_ZONE);

		SessionList sessions;
		if(mShowUserSessions) {
			sessions = dataManager.getSavedSessions(true);
		} else {
			sessions = data.sessionList;
		}

		// generating day parts in series
		//
		// If a day has more than MAX_BLOCKS_PER_PAGE,
		// we generate several successive day parts

		for(Day gd : program.dayList) {
			// Adding one turns the highest column index into a column count.
			int maxCol = data.getSessionsByDay(sessions, gd, false).getMaxCol();
			maxCol = maxCol + 1;

			// calculate number of day parts
			int numParts = (int) Math.ceil((double) maxCol / (double) MAX_BLOCKS_PER_PAGE);

			// Example: highest index 6 gives 7 columns and ceil(7 / 3) = 3 parts, numbered 1 to 3,
			// with 3, 3 and 7 - 2 * 3 = 1 columns.
			if (numParts > 1) {
				boolean isLast;
				// generate day parts
				for (int col = 1; col <= numParts; col++) {
					isLast = (col == numParts);
					int partCount = MAX_BLOCKS_PER_PAGE;
					if (isLast) {
						partCount = maxCol - ((numParts - 1) * MAX_BLOCKS_PER_PAGE);
					}
					setDay(inflater, gd, data, col, partCount);
				}
			} else {
				// A day that fits on one page gets part number 0, which gives it no part suffix in
				// its label and starts its columns at 0.
				setDay(inflater, gd, data, 0, maxCol);
			}

		}

		// if no sessions at all are defined..
		if(sessions == null || sessions.isEmpty()) {
			Toast.makeText(this, getString(R.string.schedule_no_sessions), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Updates the title and arrows for the given page, and returns early when that page is already
	 * shown or no pages exist.
	 */
	public void updateWorkspaceHeader(int whichScreen) {
		if (mTitleCurrentDayIndex == whichScreen) {
			return;
		}

		if (mDays.isEmpty()) {
			return;
		}

		mTitleCurrentDayIndex = whichScreen;

		DayPart dayPart = mDays.get(whichScreen);
		mTitle.setText(dayPart.label);

		// The left arrow is hidden on the first page and the right arrow on the last, so a single
		// page hides both.
		mLeftIndicator.setVisibility(whichScreen != 0 ? View.VISIBLE : View.INVISIBLE);
		mRightIndicator.setVisibility(whichScreen >= mDays.size() -1 ? View.INVISIBLE : View.VISIBLE);
	}


	/**
	 * Builds one page for a day; col is the 1-based part number or 0 for an unsplit day, and
	 * maxCol is the number of columns on this page.
	 */
	private void setDay(LayoutInflater inflater, Day day, Data data, int col, int maxCol) {

		DayPart dayPart = new DayPart();

		// Taken before the add at the end, so it equals this page's position in the workspace.
		dayPart.index = mDays.size();
		dayPart.timeStart = day.from.getTime();
		dayPart.timeEnd = day.to.getTime();

		// inflate the structure for the column
		dayPart.rootView = (ViewGroup)(inflater.inflate(R.layout.blocks_content, null));
		// prevent this layer from using our drawing cache
		dayPart.rootView.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);

		dayPart.scrollView = (ObservableScrollView)dayPart.rootView.findViewById(R.id.blocks_scroll);
		dayPart.scrollView.setOnScrollListener(this);
		dayPart.blocksView = (BlocksLayout)dayPart.rootView.findViewById(R.id.blocks);
		dayPart.nowView = dayPart.rootView.findViewById(R.id.blocks_now);
		dayPart.blocksView.setColumns(maxCol);

		TimeRulerView ruler = (TimeRulerView) dayPart.blocksView.findViewById(R.id.blocks_ruler);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dayPart.timeStart);
		ruler.setStartHour(cal.get(Calendar.HOUR_OF_DAY));
		// Example: a day from 9:30 to 17:00 lasts 7.5 hours, rounded up to 8, so the ruler runs
		// from hour 9 to hour 17.
		ruler.setEndHour(ruler.getStartHour() + (int) Math.ceil((dayPart.timeEnd - dayPart.timeStart) / (double)DateUtils.HOUR_IN_MILLIS));

		// Assign the columns
		if (col == 0) {
			dayPart.colStartIndex = 0;
		} else {
			// Example: part 3 of a split day starts at column 6, and with 1 column its colEndIndex
			// is also 6.
			dayPart.colStartIndex = (col - 1) * MAX_BLOCKS_PER_PAGE;
		}
		dayPart.colEndIndex = dayPart.colStartIndex + maxCol - 1;

		dayPart.label = sdfTimetableDayHeader.format(day.from);
		if (col != 0) {
			dayPart.label += " - " + getString(R.string.schedule_part) + " " + col;
		}

		// Add the view in a new page of the workspace
		mWorkspace.addView(dayPart.rootView);

		mDays.add(dayPart);
	}

	/**
	 * Replaces a page's blocks with the sessions, all or saved, inside its time range and column
	 * range; it can run repeatedly because existing blocks are removed first.
	 */
	private void setDayBlocks(DayPart dayPart, Data data) {
		ArrayList<Session> sessions = Data.getSessionsByDayAndColRange(mShowUserSessions ? dataManager.getSavedSessions(true) : data.get(Session.class), dayPart.timeStart, dayPart.timeEnd, dayPart.colStartIndex, dayPart.colEndIndex);
		// Clear any existing blocks
		dayPart.blocksView.removeAllBlocks();

		for (Session session : sessions) {
			BlockView view = getDayBlock(session, data, dayPart.colStartIndex, dayPart.colEndIndex);
			if (view != null) {
				dayPart.blocksView.addBlock(view);
			}
		}
	}

	/**
	 * Builds a block placed relative to the page's first column, dimmed and unfocusable when the
	 * session is disabled, with clicks sent to onClick.
	 */
	private BlockView getDayBlock(Session session, Data data, int colStartIndex, int colEndIndex) {

		boolean disabled = session.isAnyPathHidden(data);

		boolean starred = dataManager.isSessionSaved(session.id);

		// The theme color is used unless the session has its own color after ensureColorSet.
		int color = getResources().getColor(R.color.main_title_background);
		session.ensureColorSet(data);
		color = session.hasColor() ? session.color.getInt() : color;

		int columnStart = session.col;
		columnStart -= colStartIndex;

		int columnSpan = 1;
		// A spanning session is cut to the page: its end is clamped to colEndIndex and a start on
		// an earlier page is clamped to 0. Example: page columns 3 to 5 and a session from column
		// 2 to 4 give start -1, clamped to 0, and span 4 - 3 - 0 + 1 = 2.
		if (session.hasColSpan()) {
			int columnEnd = session.getColEnd();
			if (columnEnd > colEndIndex) {
				columnEnd = colEndIndex;
			}

			if (columnStart < 0) {
				columnStart = 0;
			}

			columnSpan = columnEnd - colStartIndex - columnStart + 1;
		}

		BlockView block = new BlockView(this, session.id,
				session.name, session.from.getTime(), session.to.getTime(),
				starred, columnStart, columnSpan, color, !disabled);

		if(disabled) {
			block.setFocusable(false);
			// Layers 0 and 2 of the block background are made partly transparent to mark the
			// session as disabled.
			LayerDrawable ld = (LayerDrawable)block.getBackground();
			ld.getDrawable(0).setAlpha(DISABLED_BLOCK_ALPHA);
			ld.getDrawable(2).setAlpha(DISABLED_BLOCK_ALPHA);
		}

		block.setOnClickListener(this);

		return block;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Blocks are rebuilt on every resume, so data and saved-state changes made while away show
		// here.
		requery();

		// update now view whenever clock time changes.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		// The Handler makes the broadcasts arrive on the main thread, where views may be changed.
		registerReceiver(mReceiver, filter, null, new Handler());
	}

	private void requery() {
		Log.i(TAG, "Wants to requery");
		Data data = dataManager.getData();

    // The pages built in onCreate stay; only their blocks are refilled.
    if (data == null) {
      return;
    }

    for (DayPart dayPart : mDays) {
      setDayBlocks(dayPart, data);
    }
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Show the now line without scrolling to it.
				updateNowView(false);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		getContentResolver().unregisterContentObserver(mSessionChangesObserver);
	}

	@Override
	public void onClick(View view) {
		if (view instanceof BlockView) {
			BlockView blockView = (BlockView)view;

			// Blocks that allow details open SessionActivity with the session looked up by id;
			// other blocks only show a short message.
			if(blockView.getShowDetailsOnClick()) {
				// displaying details
				final String sessionId = blockView.getBlockId();
				Data data = dataManager.getData();

				if(data == null)
					return;

				Intent intent = new Intent(this, SessionActivity.class);
				intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.session_session));
				intent.putExtra("data", data.getById(sessionId, Session.class));
				startActivity(intent);
			} else {
				// just displaying a message
				Toast.makeText(this, blockView.getTitle() + " " + getText(R.string.session_no_details), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Update the now view, which shows a line for the current time.
	 * @param scroll true to scroll to the current time
	 * @return True if it scrolled to the "Now" line.
	 */
	private boolean updateNowView(boolean scroll) {
		// Every page whose range contains now shows the line, so all parts of the current day do,
		// and find keeps the first of them.
		long now = UIUtils.getCurrentTime(this);
		DayPart find = null;

		for (DayPart dayPart : mDays) {
			if (now >= dayPart.timeStart && now <= dayPart.timeEnd) {
				if (find == null) {
					find = dayPart;
				}
				dayPart.nowView.setVisibility(View.VISIBLE);
			} else {
				dayPart.nowView.setVisibility(View.GONE);
			}
		}

		// The now menu item is offered only when the current time falls on some page.
		updateMenu(find != null);

		if (find == null || !scroll) {
			return false;
		}

		int pos = find.index;
		// align "now" view vertically centered
		mWorkspace.setCurrentScreen(pos);
		int parentHeight = find.scrollView.getHeight();
		find.nowView.requestRectangleOnScreen(new Rect(0, parentHeight / 2, 0, parentHeight / 2),
				true /* immediate */);
		find.blocksView.requestLayout(); // Trigger the scroller to lay out its contents
		return true;
	}

	@Override
	public void onScrollChanged(ObservableScrollView view) {
		// Keep all scrollviews in sync
		int scrollPosition = view.getScrollY();
		// All pages share one vertical position, so switching pages keeps the same time of day in
		// view.
		for (DayPart dayPart : mDays) {
			if (dayPart.scrollView != view) {
				dayPart.scrollView.scrollTo(0, scrollPosition);
			}
		}
	}

	@Override
	protected void performAfterUpdateTask(ITaskCompleted.Status status) {
		super.performAfterUpdateTask(status);
		// After a data update the blocks are rebuilt from the new data; the set of pages is not.
		requery();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.timetable, menu);
		// Stored for updateMenu; the following updateNowView sets the now item's visibility, which
		// earlier calls skipped while menu was null.
		this.menu = menu;
		updateNowView(false);
		return true;
	}

	private void updateMenu(boolean visible) {
		if(menu == null)
			return;

		MenuItem item_now = menu.findItem(R.id.action_now);
		item_now.setVisible(visible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Scroll to the current time.
			case R.id.action_now:
				updateNowView(true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
