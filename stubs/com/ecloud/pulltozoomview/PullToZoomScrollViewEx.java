// Stand-in for the PullToZoomView fork: a ScrollView of a zoomable header over the content; pulling down at the top stretches the header.
package com.ecloud.pulltozoomview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * In a layout its children are, in order, the zoom view, an optional header view laid over it, and
 * the scroll content view.
 */
public class PullToZoomScrollViewEx extends LinearLayout {

    public interface OnScrollViewExternalListener {

        void onScrollChanged(int left, int top, int oldLeft, int oldTop);

        void onScrollToBottom();
    }

    private final ScrollView mScrollView;
    private final LinearLayout mRootContainer;
    private final FrameLayout mHeaderContainer;
    private View mZoomView;
    private View mHeaderView;
    private View mContentView;
    private OnScrollViewExternalListener mExternalListener;
    private boolean mCanLayout = true;
    private int mHeaderHeight;
    private float mDownY;
    private boolean mZooming;

    public PullToZoomScrollViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mScrollView = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (mExternalListener != null) {
                    mExternalListener.onScrollChanged(l, t, oldl, oldt);
                    if (t >= mRootContainer.getHeight() - getHeight()) {
                        mExternalListener.onScrollToBottom();
                    }
                }
            }
        };
        mRootContainer = new LinearLayout(context);
        mRootContainer.setOrientation(VERTICAL);
        mHeaderContainer = new FrameLayout(context);
        mRootContainer.addView(mHeaderContainer);
        mScrollView.addView(mRootContainer);
        addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int n = getChildCount() - 1;
        if (n < 2) {
            return;
        }
        View zoom = getChildAt(1);
        View header = n > 2 ? getChildAt(2) : null;
        View content = getChildAt(n);
        removeViews(1, n);
        setZoomView(zoom);
        setHeaderView(header);
        setScrollContentView(content);
    }

    public void setZoomView(View zoomView) {
        if (mZoomView != null) {
            mHeaderContainer.removeView(mZoomView);
        }
        mZoomView = zoomView;
        mHeaderContainer.addView(zoomView, 0);
    }

    public void setHeaderView(View headerView) {
        if (mHeaderView != null) {
            mHeaderContainer.removeView(mHeaderView);
        }
        mHeaderView = headerView;
        if (headerView != null) {
            mHeaderContainer.addView(headerView);
        }
    }

    public void setScrollContentView(View contentView) {
        if (mContentView != null) {
            mRootContainer.removeView(mContentView);
        }
        mContentView = contentView;
        mRootContainer.addView(contentView);
    }

    public View getZoomView() {
        return mZoomView;
    }

    public ScrollView getPullRootView() {
        return mScrollView;
    }

    /**
     * Sets the header's size at rest; pulling stretches it from there.
     */
    public void setHeaderLayoutParams(LinearLayout.LayoutParams layoutParams) {
        mHeaderContainer.setLayoutParams(layoutParams);
        mHeaderHeight = layoutParams.height;
    }

    public void setOnScrollViewExternalLister(OnScrollViewExternalListener listener) {
        mExternalListener = listener;
    }

    /**
     * While false, the view keeps its last layout; set back to true, it is laid out again.
     */
    public void setCanLayout(boolean canLayout) {
        mCanLayout = canLayout;
        if (canLayout) {
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mCanLayout) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mZooming = false;
                if (mHeaderHeight <= 0) {
                    mHeaderHeight = mHeaderContainer.getHeight();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (mZoomView != null && (mZooming || mScrollView.getScrollY() == 0 && dy > 0)) {
                    mZooming = true;
                    setHeaderHeight(mHeaderHeight + (int) Math.max(0, dy / 2));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mZooming) {
                    mZooming = false;
                    ValueAnimator back = ValueAnimator.ofInt(mHeaderContainer.getHeight(), mHeaderHeight);
                    back.setDuration(200);
                    back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            setHeaderHeight((Integer) animation.getAnimatedValue());
                        }
                    });
                    back.start();
                    // The pull was no tap: the touched child only sees it cancelled.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        lp.height = height;
        mHeaderContainer.setLayoutParams(lp);
    }
}
