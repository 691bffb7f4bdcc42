/*
 * Robolectric tests that launch TimetableActivity with a "mode" extra and then inspect the
 * Workspace it builds. Each Workspace child is one page, and each page holds a blocks container of
 * BlockViews plus a ruler. The helpers below read pages, header titles and block placement by
 * resource id. Tests that change day or session data through dm must do so before start, because
 * the activity lays out its pages during setup.
 */
package pl.ixtano.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.ixtano.event.current.ConfApplication;
import pl.ixtano.event.data.Day;
import pl.ixtano.event.data.Session;
import pl.ixtano.event.kfepta.R;
import pl.ixtano.event.widget.BlockView;
import pl.ixtano.event.widget.Workspace;

// timetable on the sample event (assets/kfepta): day 1 has columns 0..4 -> pages "part 1" (0..2) and "part 2" (3..4)
@RunWith(RobolectricTestRunner.class)
public class TimetableActivityTest {
    /**
     * Shared with the activity through the application, so changes made here show up in the
     * timetable that start builds.
     */
    private final ConfDataManager dm = ((ConfApplication) RuntimeEnvironment.getApplication()).getDataManager();

    private Activity start(String mode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TimetableActivity.class)
                .putExtra(Intent.EXTRA_TITLE, "Program").putExtra("mode", mode);
        Activity a = Robolectric.buildActivity(TimetableActivity.class, i).setup().get();
        // Runs work still posted on the main looper so that pages and blocks exist before a test
        // asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Workspace ws(Activity a) {
        return a.findViewById(R.id.workspace);
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.block_title)).getText().toString();
    }

    private static List<BlockView> blocks(Activity a, int page) {
        // The blocks container can also hold views other than BlockView, which the instanceof
        // check below skips.
        ViewGroup bl = ws(a).getChildAt(page).findViewById(R.id.blocks);
        List<BlockView> r = new ArrayList<>();
        for (int i = 0; i < bl.getChildCount(); i++) {
            if (bl.getChildAt(i) instanceof BlockView) r.add((BlockView) bl.getChildAt(i));
        }
        return r;
    }

    // "id:column+span" of the page's blocks, sorted
    private static String cols(Activity a, int page) {
        List<String> r = new ArrayList<>();
        for (BlockView b : blocks(a, page)) r.add(b.getBlockId() + ":" + b.getColumn() + "+" + b.getColumnSpan());
        // Sorting makes the result independent of child order, so a test can compare a fixed
        // string such as "s1:0+2 s2:0+1 s3:1+1".
        Collections.sort(r);
        return String.join(" ", r);
    }

    private static BlockView block(Activity a, int page, String id) {
        for (BlockView b : blocks(a, page)) if (b.getBlockId().equals(id)) return b;
        return null;
    }

    @Test
    public void pagesAndLabels() {
        Activity a = start(TimetableActivity.MODE_SESSIONS_ALL);
        List<Day> days = dm.getProgram().dayList;
        SimpleDateFormat f = new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault());
        String part = " - " + a.getString(R.string.schedule_part) + " ";
        // Day 1 is split into two pages, labelled "<date> - <part> 1" and "<date> - <part> 2".
        // Days 2 and 3 get one page each, with no suffix.
        String[] labels = {f.format(days.get(0).from) + part + 1, f.format(days.get(0).from) + part + 2,
                f.format(days.get(1).from), f.format(days.get(2).from)};
        assertEquals(4, ws(a).getChildCount());
        // Starting at the last page makes the first call move away from the page shown at launch,
        // so each title really comes from a page change.
        for (int i = 3; i >= 0; i--) {
            ws(a).setCurrentScreen(i);
            assertEquals(labels[i], title(a));
        }
    }

    @Test
    public void blocksInColumnsSpansClippedToPage() {
        // s4 starts in column 2, so with span 2 it covers columns 2 and 3. Page 0 holds columns
        // 0..2, so s4 shows there as 2+1. Page 1 holds columns 3..4, so s4 shows there as 0+1,
        // because column 3 minus the page's first column 3 gives 0.
        dm.getData().getById("s4", Session.class).colSpan = 2; // columns 2..3 cross the page border
        Activity a = start(TimetableActivity.MODE_SESSIONS_ALL);
        assertEquals("s1:0+2 s2:0+1 s3:1+1 s4:2+1", cols(a, 0));
        assertEquals("s4:0+1 s5:0+1 s6:1+1", cols(a, 1));
        assertEquals("s7:0+1 s8:1+1 s9:0+1", cols(a, 2));
        // Page 3 is day 3, which has no block in this mode.
        assertEquals("", cols(a, 3));
        // placed by time against the ruler (s1 9:00-10:00, s2/s3 10:30) and by column right of the ruler
        BlockView s1 = block(a, 0, "s1"), s2 = block(a, 0, "s2"), s3 = block(a, 0, "s3"), s4 = block(a, 0, "s4");
        View ruler = ws(a).getChildAt(0).findViewById(R.id.blocks_ruler);
        assertTrue(s1.getHeight() > 0 && s1.getTop() == 0 && s1.getLeft() == ruler.getMeasuredWidth());
        // s1 lasts one hour, so its height is one hour of pixels. s2 starts half an hour after s1
        // ends, which puts its top half that height below s1's bottom.
        assertEquals(s1.getBottom() + s1.getHeight() / 2, s2.getTop());
        assertEquals(s2.getTop(), s3.getTop());
        // The delta of 1 pixel allows for rounding when the page width is split into columns.
        assertEquals(s2.getRight(), s3.getLeft(), 1);
        // s1 spans two columns, so it is twice as wide as the one-column s2, within 2 pixels of
        // rounding.
        assertEquals(s1.getWidth(), 2 * s2.getWidth(), 2);
        assertEquals(s3.getRight(), s4.getLeft(), 1);
        assertTrue(((LayerDrawable) s1.getBackground()).getNumberOfLayers() >= 3);
    }

    private static Date at(String time) {
        // Builds a fixed-offset date, for example "22T18:00:00" becomes 2027-05-22T18:00+02:00.
        return Date.from(OffsetDateTime.parse("2027-05-" + time + "+02:00").toInstant());
    }

    @Test
    public void dayPastMidnightPlacesLateBlockBelowEvening() {
        Day day3 = dm.getProgram().dayList.get(2);
        day3.from = at("22T18:00:00");
        day3.to = at("23T02:00:00");
        Session s9 = dm.getData().getById("s9", Session.class);
        s9.from = at("22T23:30:00");
        s9.to = at("23T00:30:00");
        Activity a = start(TimetableActivity.MODE_SESSIONS_ALL);
        // The day runs from 18:00 to 02:00 the next day, which is 8 hours, so the ruler height
        // divided by 8 gives pixels per hour.
        int hour = ws(a).getChildAt(3).findViewById(R.id.blocks_ruler).getMeasuredHeight() / 8; // 18:00..26:00
        BlockView b = block(a, 3, "s9");
        // s9 starts at 23:30, which is 5.5 hours after 18:00, so its top is hour * 11 / 2. This is
        // only true if times after midnight are placed below the evening and do not wrap to the
        // top.
        assertEquals(hour * 11 / 2, b.getTop());
        assertEquals(hour, b.getHeight());
    }

    @Test
    public void noDataFinishes() {
        dm.event.data = null;
        // With no event data the activity finishes during setup instead of showing pages.
        assertTrue(start(TimetableActivity.MODE_SESSIONS_ALL).isFinishing());
    }

    @Test
    public void tapOpensSession() {
        Activity a = start(TimetableActivity.MODE_SESSIONS_ALL);
        block(a, 0, "s2").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), next.getComponent().getClassName());
        // The chosen Session travels to SessionActivity as the serializable "data" extra.
        assertEquals("s2", ((Session) next.getSerializableExtra("data")).id);
    }

    @Test
    public void disabledBlockOnlyToasts() {
        Activity a = start(TimetableActivity.MODE_SESSIONS_ALL);
        BlockView s5 = block(a, 1, "s5"); // path p3 is hidden
        assertFalse(s5.getShowDetailsOnClick());
        // A block on a hidden path is drawn dimmed: its first background layer has alpha 200.
        assertEquals(200, ((LayerDrawable) s5.getBackground()).getDrawable(0).getAlpha());
        s5.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        // A click on such a block starts no activity and only shows a toast that begins with the
        // block's title.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(s5.getTitle()));
    }

    @Test
    public void starredOnly() {
        // Only sessions saved here appear in MODE_SESSIONS_USER.
        dm.saveSession("s6");
        dm.saveSession("s8");
        Activity a = start(TimetableActivity.MODE_SESSIONS_USER);
        assertEquals(3, ws(a).getChildCount()); // day 1 has one column now: no parts
        assertFalse(title(a).contains(a.getString(R.string.schedule_part)));
        // s6 was shown on day 1's second page. With only s6 left, day 1 has one column and s6
        // moves to column 0.
        assertEquals("s6:0+1", cols(a, 0));
        assertEquals("s8:0+1", cols(a, 1));
        // Index 2 of the compound drawables is the right-hand one.
        assertNotNull(block(a, 0, "s6").getCompoundDrawables()[2]); // the star
    }

    @Test
    public void arrowsMoveHeaderAndScrollsStayInStep() {
        Activity a = start(TimetableActivity.MODE_SESSIONS_ALL);
        View left = a.findViewById(R.id.indicator_left);
        String first = title(a);
        // On the first page there is no earlier page, so the left arrow is hidden.
        assertEquals(View.INVISIBLE, left.getVisibility());
        a.findViewById(R.id.indicator_right).performClick();
        // Waits one second of main-looper time so the page-change scroll can finish. A scrollX of
        // one Workspace width means page 1 is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ws(a).getWidth(), ws(a).getScrollX());
        assertTrue(title(a).endsWith(" 2") && !title(a).equals(first));
        assertEquals(View.VISIBLE, left.getVisibility());
        left.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(first, title(a));

        ws(a).getChildAt(0).scrollTo(0, 100);
        // Page 2 follows the vertical scroll of page 0, which shows that pages keep their vertical
        // scroll in step.
        assertEquals(100, ws(a).getChildAt(2).getScrollY());
    }

    @Test
    public void swipeMovesPage() {
        Activity a = start(TimetableActivity.MODE_SESSIONS_ALL);
        Workspace w = ws(a);
        long t = SystemClock.uptimeMillis();
        // x falls from 280 to 90 within 50 ms. The first event is ACTION_DOWN, the last is
        // ACTION_UP at the same x, and the rest are moves, enough for the Workspace to treat it as
        // a fling to the next page.
        float[] xs = {280, 240, 190, 140, 90, 90}; // a quick swipe to the left
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            w.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], 200, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(w.getWidth(), w.getScrollX());
        assertTrue(title(a).endsWith(" 2"));
    }
}
