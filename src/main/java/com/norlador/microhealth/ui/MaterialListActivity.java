/*
 * Shows the user's collected materials as a vertical list that loads in pages of PAGE_SIZE as the
 * user nears the end. loadData requests the page named by currentPage, appends the results and
 * updates hasMore from the page size. The scroll listener calls it again whenever the last row is
 * in view and no load is running. The adapter adds a trailing footer row whose text reflects
 * isLoadingMore and hasMore. Opening an item starts the detail screen for a result, and a returned
 * position removes that row locally.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.MaterialModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.HorizonRecyclerDivider;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class MaterialListActivity extends BaseActivity {
    public RequestQueue mQueue;

    @ViewInject(R.id.recyclerView)
    private RecyclerView mRecyclerView;
    private LoadingDialog mLoadingDialog;

    private List<MaterialModel> materialModelList = new ArrayList<>();

    private MaterialAdapter mAdapter;

    public HttpManager mHttpManager = new HttpManager();

    private static final int PAGE_SIZE = 15;
    /**
     * One-based number of the next page to request. It advances only after a successful response,
     * so a failed page is asked for again on the next scroll.
     */
    private int currentPage = 1;
    /**
     * Set before each request and cleared in both callbacks, so onScrolled cannot start a second
     * load while one is pending.
     */
    private boolean isLoadingMore = false;
    /**
     * Cleared once a page comes back empty or shorter than PAGE_SIZE. After that, scrolling never
     * triggers another load.
     */
    private boolean hasMore = true;

    int totalItemCount;
    int pastVisibleItems;
    int visibleItemCount;

    private int lastItemIndex = 0;

    @Override
    public void doOnClick(View view) {

    }

    @Override
    public void initView() {
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        mLoadingDialog = new LoadingDialog(getContext());
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setText(R.string.please_wait);

        final LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(new HorizonRecyclerDivider(this, LinearLayoutManager.VERTICAL));
        mAdapter = new MaterialAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                logger.i("onScrollStateChanged===" + lastItemIndex + "===" + (mAdapter.getItemCount() - 1));
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // These counts come from the layout manager and include the footer row, so the end
                // is reached when the footer itself scrolls into view.
                visibleItemCount = manager.getChildCount();
                totalItemCount = manager.getItemCount();
                pastVisibleItems = manager.findFirstVisibleItemPosition();
                // load the next page once the end of the list is visible
                if (!isLoadingMore && hasMore) {
                    // Example: 15 items plus the footer give a total of 16. With the first visible
                    // row at 10 and 6 rows on screen, 10 + 6 = 16 reaches the total and the next
                    // page is requested.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loadData();
                    }
                }
            }
        });
        loadData();
    }


    private void loadData() {
        isLoadingMore = true;
        mHttpManager.getMyMaterialCollection(mQueue, currentPage, PAGE_SIZE, new IResponse<List<MaterialModel>>() {
            @Override
            public void onSuccess(List<MaterialModel> response) {
                // Example: with PAGE_SIZE 15, a first page of 15 items leaves hasMore true and
                // moves currentPage to 2. A second page of 7 items sets hasMore false, so no
                // further requests are made.
                currentPage++;
                isLoadingMore = false;
                logger.i("response size: " + (response == null ? 0 : response.size()));
                // A null or empty page ends paging without adding rows, though the page counter
                // has already advanced.
                if (response == null || response.isEmpty()) {
                    hasMore = false;
                } else {
                    materialModelList.addAll(response);
                    if (response.size() < PAGE_SIZE) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                }
                // This runs on every success, empty pages included, so the footer is rebound to
                // show its final text.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ResponseError error) {
                // Clearing the flag without touching hasMore lets the next scroll retry the same
                // page.
                isLoadingMore = false;
                if (error == null) {
                    toastCS("服务器出问题了，请稍后再试");
                    return;
                } else {
                    toastCS("加载失败");
                    logger.e(error.shortDetail);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The detail screen echoes the adapter position it was opened with. Because the footer
            // is always last, that position is also the index into materialModelList.
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                materialModelList.remove(position);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rs;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                rs = true;
                break;
            default:
                rs = super.onOptionsItemSelected(item);
        }
        return rs;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_material;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue built in initView so its dispatcher threads do not outlive the screen.
        mQueue.stop();
    }

    /**
     * Binds materialModelList plus one footer row. The footer always takes the last position, so
     * with an empty list it is the only row.
     */
    private class MaterialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_FOOTER = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View v = null;
            if (viewType == VIEW_TYPE_FOOTER) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.loading, parent, false);
                holder = new FooterViewHolder(v);
            } else {
                v = getLayoutInflater().inflate(R.layout.item_material, parent, false);
                holder = new MyViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            logger.i("holder===" + holder);
            if (getItemViewType(position) == VIEW_TYPE_FOOTER) {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                // The footer state is read at bind time, so it changes only when the adapter is
                // notified.
                if (isLoadingMore) {
//                    如正在加载中：显示loading加载中
                    footerViewHolder.mLoadingBar.setVisibility(View.VISIBLE);
                    footerViewHolder.mLoadInfoTV.setText(R.string.loading);
                } else if (!hasMore) {
//                    如没有更多了：显示没有更多了
                    footerViewHolder.mLoadingBar.setVisibility(View.GONE);
                    footerViewHolder.mLoadInfoTV.setText(R.string.no_more);
                } else {
//                    如还有更多数据：显示查看更多
                    footerViewHolder.mLoadingBar.setVisibility(View.GONE);
                    footerViewHolder.mLoadInfoTV.setText(R.string.load_more);
                }
            } else {
                MyViewHolder myViewHolder = (MyViewHolder) holder;
                final MaterialModel model = materialModelList.get(position);
                myViewHolder.mRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), MaterialDetailActivity.class);
                        intent.putExtra("id", model.id);
                        // The adapter position travels to the detail screen and back, so
                        // onActivityResult can remove this exact row.
                        intent.putExtra("position", position);
                        startActivityForResult(intent, 1000);
                    }
                });
                myViewHolder.mTextView.setText(model.name);
            }
        }

        @Override
        public int getItemCount() {
            return materialModelList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 3 materials getItemCount is 4, so positions 0 to 2 are items and
            // position 3 is the footer.
            return (position == getItemCount() - 1) ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            private View mRootView;
            private TextView mTextView;

            public MyViewHolder(View view) {
                super(view);
                mRootView = view;
                mTextView = (TextView) view.findViewById(R.id.title);
            }
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {
            View mRootView;
            ProgressBar mLoadingBar;
            TextView mLoadInfoTV;

            public FooterViewHolder(View view) {
                super(view);
                mRootView = view;
                mLoadingBar = (ProgressBar) view.findViewById(R.id.load_bar);
                mLoadInfoTV = (TextView) view.findViewById(R.id.load_info);
            }
        }
    }


}
