/*
 * Forwards each scroll position change, after the ScrollView's own handling, to the single
 * listener set through setScrollViewListener. With no listener set, scrolling works as usual and
 * nothing is reported.
 */
package developer2205.outlook;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll to its ScrollListener.
 */
public class MyScrollView extends ScrollView {
    private ScrollListener scrollViewListener = null;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null)
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
