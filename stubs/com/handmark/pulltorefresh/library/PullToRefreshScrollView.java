// Stand-in for the PullToRefresh fork: a ScrollView that reports its scrolling and its arrival at the bottom.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Builds its scroll area as an inner ScrollView that passes each scroll change to an optional
 * listener, and when the offset reaches the bottom of its first child it also tells the listener
 * and calls onScrolledToEnd.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public interface OnScrollViewChangedListener {

        void onInternalScrollChanged(int l, int t, int oldl, int oldt);

        void onScrollToBottom();
    }

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        ScrollView scrollView = new InternalScrollViewSDK9(context, attrs);
        scrollView.setId(NO_ID);
        return scrollView;
    }

    public class InternalScrollViewSDK9 extends ScrollView {

        private OnScrollViewChangedListener mListener;

        public InternalScrollViewSDK9(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setOnScrollViewChangedListener(OnScrollViewChangedListener listener) {
            mListener = listener;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (mListener != null) {
                mListener.onInternalScrollChanged(l, t, oldl, oldt);
            }
            if (getChildCount() > 0
                    && t >= getChildAt(0).getHeight() - getHeight() + getPaddingTop() + getPaddingBottom()) {
                if (mListener != null) {
                    mListener.onScrollToBottom();
                }
                onScrolledToEnd();
            }
        }
    }
}
