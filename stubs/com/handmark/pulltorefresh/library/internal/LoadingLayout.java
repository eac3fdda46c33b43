// Stand-in for the PullToRefresh fork: the header or footer row with an icon, a state label and a last-updated label, built in code.
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;

/**
 * Builds the row in code as an icon beside a state label and a last-updated label. The constructor
 * ends with reset, so the row starts hidden; pullToRefresh and refreshing show it again,
 * refreshing spins the icon without end, and reset stops the spin and hides the row.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {

    private final boolean mStart;
    private final ImageView mImage;
    private final TextView mLabel;
    private final TextView mSubLabel;

    /**
     * start is true for the header, which refreshes, and false for the footer, which loads more.
     */
    public LoadingLayout(Context context, boolean start) {
        super(context);
        mStart = start;
        setGravity(Gravity.CENTER);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        mImage = new ImageView(context);
        addView(mImage);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        texts.setPadding(pad, 0, 0, 0);
        mLabel = new TextView(context);
        mSubLabel = new TextView(context);
        mSubLabel.setVisibility(GONE);
        texts.addView(mLabel);
        texts.addView(mSubLabel);
        addView(texts);
        reset();
    }

    public void setTextColor(int color) {
        mLabel.setTextColor(color);
        mSubLabel.setTextColor(color);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mSubLabel.setText(label);
        mSubLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    public void pullToRefresh() {
        setVisibility(VISIBLE);
        mLabel.setText(mStart ? "下拉刷新" : "上拉加载更多");
    }

    public void releaseToRefresh() {
        mLabel.setText(mStart ? "松开刷新" : "松开加载更多");
    }

    public void refreshing() {
        setVisibility(VISIBLE);
        mLabel.setText("正在加载...");
        Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1200);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        mImage.startAnimation(rotate);
    }

    /**
     * Hides the row until the next pull.
     */
    public void reset() {
        mImage.clearAnimation();
        setVisibility(GONE);
    }
}
