/*
 * Pages children horizontally. Each child gets the workspace's full size and sits at its index
 * times the width, so the scroll X picks the visible page. mCurrentScreen is the target page:
 * setCurrentScreen jumps there, while scrollLeft and scrollRight animate through the Scroller and
 * mAnimate. onInterceptTouchEvent claims horizontal drags from children so that onTouchEvent can
 * move the pages and snap on release. Each scroll change reaches the listener as a fractional page
 * position.
 */
package pl.ixtano.event.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Full-width pages side by side, moved by the arrows (scrollLeft / scrollRight), setCurrentScreen
 * and a horizontal swipe.
 */
public class Workspace extends ViewGroup {
    public interface OnScrollListener {
        /** @param screenFraction scroll position in screens (1.5 = half way between pages 1 and 2) */
        void onScroll(float screenFraction);
    }

    private final Scroller mScroller;
    private final int mTouchSlop, mMinFling;
    private VelocityTracker mVelocity;
    private OnScrollListener mListener;
    private int mCurrentScreen;
    private float mDownX, mDownY, mLastX;
    private boolean mDragging;

    // scroll animation driven from the animation frames, so it does not depend on drawing
    private final Runnable mAnimate = new Runnable() {
        public void run() {
            // computeScrollOffset advances the animation and returns false once it has ended,
            // which stops the reposting.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                postOnAnimation(this);
            }
        }
    };

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        // A fling needs four times the platform minimum velocity to count, so slow releases snap
        // to the nearest page instead.
        mMinFling = vc.getScaledMinimumFlingVelocity() * 4;
    }

    public void setOnScrollListener(OnScrollListener listener, boolean notifyImmediately) {
        mListener = listener;
        if (notifyImmediately) {
            notifyScroll();
        }
    }

    private void notifyScroll() {
        if (mListener != null) {
            // Before layout the width is 0, so the current page is reported instead of dividing by
            // zero; at width 1080 a scroll of 1620 reports 1.5.
            mListener.onScroll(getWidth() == 0 ? mCurrentScreen : getScrollX() / (float) getWidth());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyScroll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        int cw = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), ch = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cw, ch);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * w, 0, (i + 1) * w, b - t);
        }
        // Only when no animation is running does layout jump to the current page, so a size change
        // keeps the same page without cutting a snap short.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentScreen * w, 0);
        }
    }

    public void setCurrentScreen(int screen) {
        mCurrentScreen = clamp(screen);
        mScroller.forceFinished(true);
        scrollTo(mCurrentScreen * getWidth(), 0);
        // scrollTo does not call onScrollChanged when the position is unchanged, so this makes
        // sure the listener hears about the page.
        notifyScroll();
    }

    public void scrollLeft() {
        snapToScreen(mCurrentScreen - 1);
    }

    public void scrollRight() {
        snapToScreen(mCurrentScreen + 1);
    }

    private int clamp(int screen) {
        // With no children the upper bound is -1 and the result falls back to 0.
        return Math.max(0, Math.min(screen, getChildCount() - 1));
    }

    private void snapToScreen(int screen) {
        mCurrentScreen = clamp(screen);
        int dx = mCurrentScreen * getWidth() - getScrollX();
        // Duration is 2 ms per pixel plus 100, capped at 600: a full 1080 px page takes 600 ms,
        // 200 px takes 500 ms and no distance 100 ms.
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, Math.abs(dx) * 2 + 100));
        // Removing any queued runnable first keeps a single runnable stepping the scroller per
        // frame.
        removeCallbacks(mAnimate);
        postOnAnimation(mAnimate);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                // A touch that lands while a snap is animating is claimed at once so the moving
                // page can be caught.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                // A drag starts only once the finger has moved further than the touch slop and
                // more sideways than vertically; mLastX is reset so the pages do not jump by the
                // slop distance.
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    mLastX = ev.getX();
                }
                break;
            default:
                mDragging = false;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocity == null) {
            mVelocity = VelocityTracker.obtain();
        }
        mVelocity.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int max = (getChildCount() - 1) * getWidth();
                // Moving the finger 30 px left raises the scroll by 30 px; the result stays
                // between 0 and the last page's offset.
                scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (mLastX - x))), 0);
                mLastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocity.computeCurrentVelocity(1000);
                float v = mVelocity.getXVelocity();
                float pos = getScrollX() / (float) Math.max(1, getWidth());
                // a fling goes on to the page it is heading for, otherwise the nearest page wins
                snapToScreen(v > mMinFling ? (int) Math.floor(pos) : v < -mMinFling ? (int) Math.ceil(pos) : Math.round(pos));
                mVelocity.recycle();
                mVelocity = null;
                mDragging = false;
        }
        return true;
    }
}
