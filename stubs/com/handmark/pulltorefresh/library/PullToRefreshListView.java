// Stand-in for the PullToRefresh fork: a ListView whose first and last rows are the loading layouts, so adapter row n is list position n + 1.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private boolean mLastItemVisible;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new ListView(context, attrs);
        lv.setId(android.R.id.list);
        // Wrapped so that a hidden layout takes no height in the list.
        FrameLayout header = new FrameLayout(context);
        header.addView(mHeaderLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lv.addHeaderView(header, null, false);
        FrameLayout footer = new FrameLayout(context);
        footer.addView(mFooterLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lv.addFooterView(footer, null, false);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more when the last row comes into view of a list scrolled away from its top.
                boolean last = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
                if (last && !mLastItemVisible && firstVisibleItem > 0) {
                    onScrolledToEnd();
                }
                mLastItemVisible = last;
            }
        });
        return lv;
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }
}
