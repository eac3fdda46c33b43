// Stand-in for the PullToRefresh fork: a vertical layout of header, refreshable view and footer; pulling down at the start refreshes, pulling up (or scrolling) at the end loads more.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * PULL_FROM_START only refreshes; BOTH also loads more at the end. A layout may start a view in
     * BOTH with the plain attribute ptrMode="both".
     */
    public enum Mode {
        PULL_FROM_START, BOTH
    }

    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    final LoadingLayout mHeaderLayout;
    final LoadingLayout mFooterLayout;
    final T mRefreshableView;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mListener;
    /**
     * The layout of the running refresh or load, else null.
     */
    private LoadingLayout mRefreshing;
    /**
     * The layout being pulled by the current touch, else null.
     */
    private LoadingLayout mPulling;
    private float mDownY;
    private final int mTouchSlop;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (attrs != null && "both".equals(attrs.getAttributeValue(null, "ptrMode"))) {
            mMode = Mode.BOTH;
        }
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderLayout = new LoadingLayout(context, true);
        mFooterLayout = new LoadingLayout(context, false);
        mRefreshableView = createRefreshableView(context, attrs);
        // A subclass may already have placed the loading layouts inside its view.
        if (mHeaderLayout.getParent() == null) {
            super.addView(mHeaderLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        if (mFooterLayout.getParent() == null) {
            super.addView(mFooterLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Children from a layout go into the refreshable view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) mRefreshableView).addView(child, index, params);
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public LoadingLayout getHeaderLayout() {
        return mHeaderLayout;
    }

    /**
     * Sets the labels and icon of both the header and the footer.
     */
    public ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                mHeaderLayout.setLastUpdatedLabel(label);
                mFooterLayout.setLastUpdatedLabel(label);
            }

            @Override
            public void setLoadingDrawable(Drawable drawable) {
                mHeaderLayout.setLoadingDrawable(drawable);
                mFooterLayout.setLoadingDrawable(drawable);
            }
        };
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    /**
     * Starts a refresh from the start, as a pull down would, unless one is running.
     */
    public final void setRefreshing() {
        if (mRefreshing == null) {
            startRefresh(mHeaderLayout);
        }
    }

    /**
     * Ends the running refresh or load, if any.
     */
    public final void onRefreshComplete() {
        if (mRefreshing != null) {
            mRefreshing.reset();
            mRefreshing = null;
        }
    }

    /**
     * Called by subclasses when their view is scrolled to its end: loads more in mode BOTH.
     */
    void onScrolledToEnd() {
        if (mMode == Mode.BOTH && mRefreshing == null) {
            startRefresh(mFooterLayout);
        }
    }

    private void startRefresh(LoadingLayout layout) {
        mRefreshing = layout;
        layout.refreshing();
        if (mListener != null) {
            if (layout == mHeaderLayout) {
                mListener.onPullDownToRefresh(this);
            } else {
                mListener.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPulling = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mPulling == null && mRefreshing == null) {
            float dy = ev.getY() - mDownY;
            if (dy > mTouchSlop && !mRefreshableView.canScrollVertically(-1)) {
                mPulling = mHeaderLayout;
            } else if (dy < -mTouchSlop && mMode == Mode.BOTH && !mRefreshableView.canScrollVertically(1)) {
                mPulling = mFooterLayout;
            }
            if (mPulling != null) {
                mPulling.pullToRefresh();
            }
        }
        return mPulling != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPulling == null) {
            return false;
        }
        // Pulled far enough once the distance, halved as friction, passes the row's height.
        boolean ready = Math.abs(ev.getY() - mDownY) / 2 > mPulling.getHeight();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (ready) {
                    mPulling.releaseToRefresh();
                } else {
                    mPulling.pullToRefresh();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (ready && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    startRefresh(mPulling);
                } else {
                    mPulling.reset();
                }
                mPulling = null;
                break;
        }
        return true;
    }
}
