package com.norlador.microhealth.ui.common;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norlador.microhealth.utils.CommonUtils;

/**
 * An 8dp gap after each card of a RecyclerView: to its right in a horizontal list, below it in a
 * vertical one.
 */
public class RecommendRecyclerDivider extends RecyclerView.ItemDecoration {
    private int mSpace;
    private int mOrientation;

    public RecommendRecyclerDivider(Context context, int orientation) {
        mSpace = (int) CommonUtils.dp2px(8, context.getResources());
        mOrientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, mSpace, 0);
        } else {
            outRect.set(0, 0, 0, mSpace);
        }
    }
}
