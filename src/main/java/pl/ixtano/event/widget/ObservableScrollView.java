/*
 * Passes every scroll change to one optional listener after ScrollView has applied it; setting
 * another listener replaces the previous one, and null turns notification off.
 */
package pl.ixtano.event.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** ScrollView that tells a listener about scroll changes, so several can be kept in step. */
public class ObservableScrollView extends ScrollView {
    public interface OnScrollListener {
        void onScrollChanged(ObservableScrollView view);
    }

    private OnScrollListener mListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first so the listener already sees the new scroll position.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScrollChanged(this);
        }
    }
}
