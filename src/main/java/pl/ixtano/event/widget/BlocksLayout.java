/*
 * Lays out one timetable day. onFinishInflate looks up the ruler and now-line children by id,
 * onMeasure sizes each BlockView from the ruler's time offsets and the column count, and onLayout
 * places the blocks. The ruler's measured width is the left margin, and the remaining width is
 * split into mColumns equal columns. Both passes use the ruler and now line without null checks,
 * so the inflated layout must contain both ids.
 */
package pl.ixtano.event.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import pl.ixtano.event.UIUtils;
import pl.ixtano.event.kfepta.R;

/**
 * Holds the ruler (blocks_ruler), the now line (blocks_now) and the blocks: a block's top and bottom
 * follow its start and end time on the ruler, its left and width its column and span in the
 * space right of the ruler.
 */
public class BlocksLayout extends ViewGroup {
    private int mColumns = 1;
    private TimeRulerView mRuler;
    private View mNow;

    public BlocksLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRuler = (TimeRulerView) findViewById(R.id.blocks_ruler);
        mNow = findViewById(R.id.blocks_now);
    }

    public void setColumns(int columns) {
        // At least one column is kept, so the divisions in measuring and layout never divide by
        // zero.
        mColumns = Math.max(1, columns);
        requestLayout();
    }

    public void addBlock(BlockView block) {
        addView(block);
    }

    public void removeAllBlocks() {
        // Walking backwards keeps the unvisited indices stable as views are removed; the ruler and
        // now line are not BlockViews and stay.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) instanceof BlockView) {
                removeViewAt(i);
            }
        }
    }

    /**
     * Negative sizes, such as an end time earlier than the start, become 0.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(Math.max(0, size), MeasureSpec.EXACTLY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mRuler, widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec), rest = width - mRuler.getMeasuredWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BlockView) {
                BlockView b = (BlockView) child;
                // Width is rest * span / columns with integer division, e.g. 1080 px minus a 96 px
                // ruler leaves 984, and span 2 of 4 columns gives 492; height is the pixel
                // distance between end and start on the ruler.
                b.measure(exactly(rest * b.getColumnSpan() / mColumns), exactly(
                        mRuler.getTimeVerticalOffset(b.getEndTime()) - mRuler.getTimeVerticalOffset(b.getStartTime())));
            }
        }
        // The now line's layout height is taken as a fixed pixel size; MATCH_PARENT and
        // WRAP_CONTENT are negative constants and end up as 0.
        mNow.measure(exactly(rest), exactly(mNow.getLayoutParams().height));
        setMeasuredDimension(width, mRuler.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = mRuler.getMeasuredWidth(), rest = r - l - left;
        // the ruler spans the whole width, so its hour lines run behind the blocks
        mRuler.layout(0, 0, r - l, mRuler.getMeasuredHeight());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BlockView) {
                BlockView block = (BlockView) child;
                // Column 1 of 4 with rest 984 and a 96 px ruler gives x = 96 + 246 = 342.
                int x = left + rest * block.getColumn() / mColumns, y = mRuler.getTimeVerticalOffset(block.getStartTime());
                block.layout(x, y, x + block.getMeasuredWidth(), y + block.getMeasuredHeight());
            }
        }
        // A current time outside the ruler's hours gives an offset above the top or below the
        // bottom, so the line is then laid out outside the visible day.
        int y = mRuler.getTimeVerticalOffset(UIUtils.getCurrentTime(getContext()));
        mNow.layout(left, y, left + mNow.getMeasuredWidth(), y + mNow.getMeasuredHeight());
    }
}
