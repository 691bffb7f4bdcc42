/*
 * Draws an hour scale and converts times to vertical pixel offsets on it; BlocksLayout uses
 * getTimeVerticalOffset to place blocks and the now line. Each hour is 90 dp tall and the range
 * defaults to 8 to 20. Changing either end asks for a new layout because the measured height
 * depends on the range.
 */
package pl.ixtano.event.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Calendar;

import pl.ixtano.event.kfepta.R;

/** Vertical time ruler: a line and a label for every hour from the start to the end hour. */
public class TimeRulerView extends View {
    private final int mHourHeight, mWidth;
    private final Paint mLinePaint = new Paint(), mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mStartHour = 8, mEndHour = 20;

    public TimeRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        // At density 2 an hour is 180 px and the ruler 96 px wide.
        mHourHeight = (int) (90 * d);
        mWidth = (int) (48 * d);
        mLinePaint.setColor(getResources().getColor(R.color.timetable_ruler_line));
        mTextPaint.setColor(getResources().getColor(R.color.timetable_ruler_text));
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
    }

    public void setStartHour(int startHour) {
        mStartHour = startHour;
        requestLayout();
    }

    public int getStartHour() {
        return mStartHour;
    }

    public void setEndHour(int endHour) {
        mEndHour = endHour;
        requestLayout();
    }

    /** Offset in pixels of the given time (in the default time zone) from the ruler's top. */
    public int getTimeVerticalOffset(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // With start 8 and end 26, a time of 01:30 is treated as hour 25, giving (25 - 8) * 60 +
        // 30 = 1050 minutes and 1050 * 180 / 60 = 3150 px at density 2; seconds are ignored.
        if (hour < mStartHour && hour + 24 <= mEndHour) hour += 24; // after midnight on a ruler that runs past it
        int minutes = (hour - mStartHour) * 60 + cal.get(Calendar.MINUTE);
        return minutes * mHourHeight / 60;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default 8 to 20 range is 12 hours, 2160 px tall at density 2, whatever the height
        // spec asks.
        setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec), (mEndHour - mStartHour) * mHourHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = mTextPaint.getTextSize() / 3;
        // The end hour is included, so the last line sits on the bottom edge; h % 24 labels hour
        // 25 as 1:00.
        for (int h = mStartHour; h <= mEndHour; h++) {
            int y = (h - mStartHour) * mHourHeight;
            canvas.drawLine(0, y, getWidth(), y, mLinePaint);
            canvas.drawText(h % 24 + ":00", pad, y + pad + mTextPaint.getTextSize(), mTextPaint);
        }
    }
}
