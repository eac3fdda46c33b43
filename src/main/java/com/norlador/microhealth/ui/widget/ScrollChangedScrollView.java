/*
 * onScrollChanged forwards every scroll position to the listener. It then checks whether the
 * bottom of the visible area has reached the child's height and, if so, also calls
 * onScrollToBottom. Without a listener nothing is reported.
 */
package com.norlador.microhealth.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll change to its listener, and tells it when the bottom of the
 * content is reached.
 */
public class ScrollChangedScrollView extends ScrollView {

    public interface OnScrollViewChangedListener {

        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onScrollToBottom();
    }

    private OnScrollViewChangedListener mListener;

    public ScrollChangedScrollView(Context context) {
        super(context);
    }

    public ScrollChangedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollChangedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollViewChangedListener(OnScrollViewChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener == null) {
            return;
        }
        mListener.onScrollChanged(l, t, oldl, oldt);
        // The bottom is reached when t plus the inner height is at least the child's height; a
        // 1000px child in a 400px view without padding reports it from t = 600. It fires on every
        // change while there.
        if (getChildCount() > 0 && t + getHeight() - getPaddingTop() - getPaddingBottom() >= getChildAt(0).getHeight()) {
            mListener.onScrollToBottom();
        }
    }
}
