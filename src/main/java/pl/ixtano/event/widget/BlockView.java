/*
 * Builds a timetable button for one session from a single colour. The constructor stores the
 * block's id, title, times, column and span in final fields and draws a layered background. The
 * getters have no side effects. BlocksLayout reads the column, span and start and end times to
 * size and place the block, while the id, title and details flag are kept for whoever handles
 * clicks.
 */
package pl.ixtano.event.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import pl.ixtano.event.kfepta.R;

/**
 * A session block of the timetable. Background layers: 0 colour fill, 1 light overlay (dark while
 * pressed), 2 darker border. A starred block shows a star.
 */
public class BlockView extends Button {
    private final String mBlockId, mTitle;
    private final long mStartTime, mEndTime;
    private final int mColumn, mColumnSpan;
    private final boolean mShowDetailsOnClick;

    public BlockView(Context context, String blockId, String title, long startTime, long endTime, boolean starred,
                     int column, int columnSpan, int color, boolean showDetailsOnClick) {
        super(context);
        mBlockId = blockId;
        mTitle = title;
        mStartTime = startTime;
        mEndTime = endTime;
        mColumn = column;
        mColumnSpan = columnSpan;
        mShowDetailsOnClick = showDetailsOnClick;

        // Density turns dp sizes into pixels; at density 2 the padding is 8 px and the border 2
        // px.
        float d = getResources().getDisplayMetrics().density;
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(color);
        GradientDrawable border = new GradientDrawable();
        // The border keeps at least 1 px on low-density screens and darkens each channel to two
        // thirds with integer division, e.g. rgb(90, 150, 210) becomes rgb(60, 100, 140).
        border.setStroke(Math.max(1, (int) d), Color.rgb(Color.red(color) * 2 / 3, Color.green(color) * 2 / 3, Color.blue(color) * 2 / 3));
        StateListDrawable overlay = new StateListDrawable();
        // The pressed state is added before the empty state set because StateListDrawable picks
        // the first matching entry; the empty set matches any state and so acts as the default.
        overlay.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0x40000000));
        overlay.addState(new int[0], new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x40FFFFFF, 0x00FFFFFF}));
        setBackground(new LayerDrawable(new Drawable[] {fill, overlay, border}));

        int pad = (int) (4 * d);
        setPadding(pad, pad, pad, pad);
        // Button's default minimum sizes are cleared so they add nothing to the size of a short or
        // narrow block.
        setMinHeight(0);
        setMinWidth(0);
        setAllCaps(false);
        setGravity(Gravity.TOP | Gravity.START);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTextColor(Color.WHITE);
        setText(title);
        if (starred) {
            // The star goes in the right-hand compound drawable slot, beside the title.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_star_on_normal, 0);
        }
    }

    public String getBlockId() {
        return mBlockId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean getShowDetailsOnClick() {
        return mShowDetailsOnClick;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int getColumn() {
        return mColumn;
    }

    public int getColumnSpan() {
        return mColumnSpan;
    }
}
