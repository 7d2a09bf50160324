/*
 * SwipeRefreshLayout that decides whether to start a refresh by asking a view chosen with
 * setScrollingView. This is needed when the scrolling view is not the layout's direct child.
 */
package com.brisara.forlog;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * SwipeRefreshLayout whose pull gesture starts only when the given scrolling view is at its top.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    private View mScrollingView;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Until this is called, the default check on the direct child is used.
     */
    public void setScrollingView(View scrollingView) {
        mScrollingView = scrollingView;
    }

    @Override
    public boolean canChildScrollUp() {
        // canScrollVertically(-1) is true while the view can still scroll up, which blocks the
        // pull-to-refresh gesture.
        return mScrollingView != null ? mScrollingView.canScrollVertically(-1) : super.canChildScrollUp();
    }
}
