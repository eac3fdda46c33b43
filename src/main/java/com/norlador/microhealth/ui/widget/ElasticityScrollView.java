/*
 * Lets the scroll view's first child follow the finger by a fraction of the drag when the user
 * pulls past the top or bottom edge, then slides it back with a short animation on release.
 * onLayout records the child's resting bounds. onTouchEvent starts recording on a down at an edge,
 * shifts the child on moves and calls back on up, which restores those bounds. The flags isRecord,
 * isMoved and isAnimationWorking carry this state from one touch event to the next. Every event is
 * also passed on to the normal scrolling code.
 */
package com.norlador.microhealth.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class ElasticityScrollView extends ScrollView{
    private View mContentView;
    private Rect mContentViewOriginRect;
    /**
     * The share of the finger's travel given to the child, so a 100 px pull moves it 30 px.
     */
    private static final float MOVE_TENSION = 0.3f;
    private int mTouchSlop;
    private float mInitPositionY;
    /**
     * Set on a down that starts at an edge and cleared on every up; moves only shift the child
     * while it is set.
     */
    private boolean isRecord = false;
    /**
     * Tells back that the child has left its rest bounds and needs to be animated home.
     */
    private boolean isMoved = false;

    private boolean isAnimationWorking = false;
    private static final String TAG = "ScrollView";

    public ElasticityScrollView(Context context) {
        super(context);
        initScrollView(context, null);
    }

    public ElasticityScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollView(context, attrs);
    }

    public ElasticityScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollView(context, attrs);
    }

    private void initScrollView(Context context, AttributeSet attrs) {
        ViewConfiguration config = ViewConfiguration.get(getContext());
        mTouchSlop = config.getScaledTouchSlop();
        mContentViewOriginRect = new Rect();
    }

    @Override
    protected void onFinishInflate() {
        if (getChildCount()>0){
            mContentView = getChildAt(0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Also finds a child added in code, which onFinishInflate never sees.
        mContentView = getChildAt(0);
        if (mContentView!=null){
            // These bounds are the rest position. Each move offsets from them rather than from the
            // child's current spot, and back returns the child to them.
            mContentViewOriginRect.set(mContentView.getLeft(), mContentView.getTop(),
                    mContentView.getRight(), mContentView.getBottom());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A down that lands during the return animation, or away from both edges, records
                // nothing, so the moves that follow shift nothing.
                if (!isAnimationWorking && isReadyForScroll()) {
                    mInitPositionY = ev.getY();
                    isRecord = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                back();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isRecord) {
                    float y = ev.getY();
                    float deltaY = y - mInitPositionY;
                    // Movements within the touch slop are ignored, so a tap does not shift the
                    // child. Only a pull past the edge shifts it, down at the top or up at the
                    // bottom; a drag the other way is an ordinary scroll.
                    boolean pastEdge = deltaY > 0 ? getScrollY() == 0 : mContentView.getHeight() == getHeight() + getScrollY();
                    if (Math.abs(deltaY) > mTouchSlop && pastEdge) {
                        // Example at the top with a down at y=200 and a move to y=300: deltaY is
                        // 100, which is beyond the slop, so the offset is (int) 30.0, or 30, and
                        // the child is laid out 30 px below its rest top. Casting to int truncates
                        // toward zero.
                        int offset = (int) (deltaY * MOVE_TENSION);
                        mContentView.layout(mContentViewOriginRect.left, mContentViewOriginRect.top + offset,
                                mContentViewOriginRect.right, mContentViewOriginRect.bottom + offset);
                        isMoved = true;

                    }
                }
                break;
        }
        // Passing the event on keeps normal scrolling and flinging working alongside the elastic
        // shift.
        return super.onTouchEvent(ev);
    }

    private void back(){
        if (isMoved) {
            // The child is put back at its rest bounds just after this starts. The animation draws
            // it shifted from getTop() to the rest top as translation deltas. With a rest top of 0
            // and a child at 30, it seems to glide up the last 30 px into place.
            TranslateAnimation animation = new TranslateAnimation(0, 0, mContentView.getTop(), mContentViewOriginRect.top);
            animation.setDuration(300);
            animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimationWorking = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimationWorking = false;
                    isMoved = false;
                }
            });
            mContentView.startAnimation(animation);
            mContentView.layout(mContentViewOriginRect.left, mContentViewOriginRect.top,
                    mContentViewOriginRect.right, mContentViewOriginRect.bottom);
        }
        // Cleared even when nothing moved, so each gesture must begin with a fresh down at an
        // edge.
        isRecord = false;
    }

    private boolean isReadyForScroll() {
        // At the top when scrollY is 0, and at the bottom when the child's height equals the
        // view's height plus scrollY. For example, a 1500 px child in a 1000 px view counts as at
        // the bottom when scrollY is 500.
        if (getScrollY()==0 || mContentView.getHeight()==getHeight()+getScrollY()) {
            return true;
        }else{
            return false;
        }
    }
}
