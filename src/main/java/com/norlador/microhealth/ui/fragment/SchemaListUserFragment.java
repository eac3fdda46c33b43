/*
 * Shows the schemas of one user, given by userId, as a paged list that loads more rows when the
 * user scrolls to its end. Unlike the manager list, it builds its own Volley queue, image options
 * and HttpManager in initData, and it pages by number: currentPage starts at 1 and advances only
 * after a full page. newInstance stores the flags and userId as arguments, onCreateView reads
 * them, and initData wires the adapter, footer and listeners and then fetches page 1. Deletion
 * still goes through the hosting SchemaManagerActivity's queue and manager, so it requires that
 * host.
 */
package com.norlador.microhealth.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.SchemaModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.SchemaDetailActivity;
import com.norlador.microhealth.ui.SchemaManagerActivity;
import com.norlador.microhealth.ui.adapter.SchemaAdapter;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.utils.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the adapter's delete action through OnDeleteCallback.
 */
public class SchemaListUserFragment extends BaseFragment implements SchemaAdapter.OnDeleteCallback {
    @ViewInject(R.id.list)
    private ListView schemaListView;

    private SchemaAdapter mAdapter;

    private List<SchemaModel> schemas = new ArrayList<>();

    private ProgressBar mLoadingBar;
    private TextView mLoadingInfoTV;
    private View mLoadingLayout;
    private boolean isLoadingMore = false;
    private boolean isHasMore = true;

    private int lastItemIndex = 0;
    private static final int PAGE_SIZE = 10;
    private boolean isMine = false;

    private boolean isSwipeEnable = false;
    private boolean showFocusBtn = false;

    private boolean isSelectSchema = false;

    private static final int REQUEST_DETAIL = 100;
    private ProgressDialog mDialog;

    /**
     * Owner whose schemas are queried; read from the arguments in onCreateView.
     */
    private int userId;
    /**
     * Next page to request, counting from 1; it is incremented only when a full page arrives, so a
     * failed request asks for the same page again.
     */
    private int currentPage = 1;

    /**
     * Select mode forces swipe and the focus button off before they are stored; userId is stored
     * with putInt and read back with getInt.
     */
    public static SchemaListUserFragment newInstance(boolean isMine, boolean isSwipeEnable, boolean showFocusBtn, boolean isSelectSchema,int userId) {
        SchemaListUserFragment fragment = new SchemaListUserFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isMine", isMine);
        if (isSelectSchema) {
            isSwipeEnable = false;
            showFocusBtn = false;
        }
        bundle.putBoolean("focusBtn", showFocusBtn);
        bundle.putBoolean("isSwipeEnable", isSwipeEnable);
        bundle.putBoolean("isSelectSchema", isSelectSchema);
        bundle.putInt("userId",userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Queue, manager and image options owned by this fragment and handed to the adapter; the queue
     * and both options are created in initData.
     */
    public RequestQueue mQueue;
    public HttpManager mHttpManager = new HttpManager();
    public DisplayImageOptions options;
    public DisplayImageOptions avatarOptions;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);

        autoInjectAllField(view);

        isMine = this.getArguments().getBoolean("isMine");
        isSwipeEnable = this.getArguments().getBoolean("isSwipeEnable");
        showFocusBtn = this.getArguments().getBoolean("focusBtn");
        isSelectSchema = this.getArguments().getBoolean("isSelectSchema");
        userId = this.getArguments().getInt("userId");

        initData();
        return view;
    }

    private void initData() {
        // A new Volley queue on SslHttpStack is created on each initData call, which means each
        // time the view is created.
        mQueue = Volley.newRequestQueue(this.getActivity() ,new SslHttpStack());

        // Schema images fall back to the gray icon while loading, for empty URIs and on failure,
        // and are cached in memory and on disk with EXIF orientation applied.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_gray_yss)
                .showImageForEmptyUri(R.drawable.icon_gray_yss)
                .showImageOnFail(R.drawable.icon_gray_yss)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // Avatars use the same caching, with the default avatar drawable as every placeholder.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_avatar)
                .showImageForEmptyUri(R.drawable.icon_default_avatar)
                .showImageOnFail(R.drawable.icon_default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        logger.i("=======init data");
        mAdapter = new SchemaAdapter(this.getActivity(),
                schemas,
                options,
                avatarOptions,
                mQueue, mHttpManager);

        mAdapter.setSwipeEnable(isSwipeEnable);
        mAdapter.setFocusBtnVisible(showFocusBtn);
        mAdapter.setOnDeleteCallback(this);
        mLoadingLayout = LayoutInflater.from(this.getActivity()).inflate(R.layout.loading, null);
        mLoadingBar = (ProgressBar) mLoadingLayout.findViewById(R.id.load_bar);
        mLoadingInfoTV = (TextView) mLoadingLayout.findViewById(R.id.load_info);
        // The footer must be added before setAdapter on older platforms. It is not selectable,
        // so a tap on it never reaches the item listener with a position past the end of schemas.
        schemaListView.addFooterView(mLoadingLayout, null, false);

        schemaListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                logger.i("onScrollStateChanged===" + lastItemIndex + "===" + (mAdapter.getCount() - 1));
                // Fetches the next page only when scrolling has stopped on the last schema row, no
                // request is running, and more data is expected.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemIndex == mAdapter.getCount() - 1
                        && !isLoadingMore
                        && isHasMore
                        ) {
                    mLoadingBar.setVisibility(View.VISIBLE);
                    mLoadingInfoTV.setText(R.string.loading);

                    isLoadingMore = true;
                    initLatestSchema();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Subtracts one more for the footer so the value is an adapter index; with first 0
                // and visible 11, the footer sits at position 10 and lastItemIndex is 9.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
                logger.i("onScroll===" + lastItemIndex + "===" + firstVisibleItem + "===" + visibleItemCount + "===" + totalItemCount);
            }
        });

        schemaListView.setAdapter(mAdapter);
        schemaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Select mode returns the name and id to the caller and closes the activity;
                // otherwise the detail screen opens with the row position for onActivityResult.
                if (isSelectSchema) {
                    Intent data = new Intent();
                    data.putExtra("schemaName", schemas.get(position).name);
                    data.putExtra("schemaID", schemas.get(position).schemaId);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    Intent intent = new Intent(SchemaListUserFragment.this.getActivity(), SchemaDetailActivity.class);
                    intent.putExtra("schemaId", schemas.get(position).schemaId);
                    intent.putExtra("position", position);
                    SchemaListUserFragment.this.startActivityForResult(intent, REQUEST_DETAIL);
                }
            }
        });

        initLatestSchema();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.i("======onActivityResult");
        // Own lists ignore detail results. Otherwise a returned position without a collection_id
        // extra removes that row; with one, the list is only refreshed.
        if (resultCode == Activity.RESULT_OK && !isMine) {
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                int collectionId = data.getIntExtra("collection_id", -1);
                if (collectionId == -1) {
                    schemas.remove(position);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Requests page currentPage of the user's schemas with PAGE_SIZE rows and the "hot" argument,
     * and appends the results to schemas.
     */
    private void initLatestSchema() {
        // When offline no request is sent; isLoadingMore is cleared so that a later scroll can
        // retry.
        if (!NetworkUtils.checkNetworkConnectivity(getActivity())) {
            isLoadingMore = false;
            mLoadingBar.setVisibility(View.GONE);
            mLoadingInfoTV.setText(R.string.network_unavailable);
            return;
        }

        mHttpManager.queryUserSchema(mQueue, userId, currentPage, PAGE_SIZE, "hot", new IResponse<List<SchemaModel>>() {
            @Override
            public void onSuccess(List<SchemaModel> response) {
                isLoadingMore = false;
                if (response != null && !response.isEmpty()) {
                    mLoadingBar.setVisibility(View.GONE);
                    // A short page, for example 4 of 10, ends paging and keeps currentPage; a full
                    // page advances it, so page 1 is followed by page 2 and so on.
                    if (response.size() < SchemaListUserFragment.PAGE_SIZE) {
                        mLoadingInfoTV.setText(R.string.no_more);
                        isHasMore = false;
                    } else {
                        currentPage ++;
                        mLoadingInfoTV.setText(R.string.more);
                        isHasMore = true;
                    }

                    schemas.addAll(response);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // A null or empty reply ends paging.
                    isHasMore = false;
                    mLoadingBar.setVisibility(View.GONE);
                    if (schemas.isEmpty()) {
                        mLoadingInfoTV.setText(R.string.no_more);
                    } else {
                        mLoadingInfoTV.setText(R.string.no_more);
                    }
                }
            }

            @Override
            public void onError(ResponseError error) {
                isLoadingMore = false;
                mLoadingBar.setVisibility(View.GONE);
                mLoadingInfoTV.setText(R.string.load_error);
            }
        });
    }

    @Override
    public void onDelete(int position) {
        doDelete(position);
    }

    private void doDelete(final int position) {
        // Because of the cast, deleting works only inside a SchemaManagerActivity; that activity's
        // queue and manager make the calls, not this fragment's own.
        SchemaManagerActivity activity = (SchemaManagerActivity) this.getActivity();
        if (mDialog == null) {
            mDialog = new ProgressDialog(activity);
            mDialog.setMessage(getString(R.string.deleting));
        }
        mDialog.show();

        // Own schemas are deleted by schemaId and others are uncollected by collection_id; the
        // captured position is removed only on success.
        if (isMine) {
            int id = schemas.get(position).schemaId;
            activity.mHttpManager.deleteSchema(activity.mQueue, id, new IResponse<String>() {
                @Override
                public void onSuccess(String response) {
                    mDialog.dismiss();
                    toastS(R.string.delete_success);
                    schemas.remove(position);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(ResponseError error) {
                    mDialog.dismiss();
                    // A generic failure toast is always shown, followed by one with the short
                    // detail when an error object is present.
                    toastS("删除失败");
                    if (error == null) {
                        logger.e("error is null");
                    } else {
                        toastS("删除失败" + error.shortDetail);
                        logger.e(error.shortDetail);
                    }
                }
            });
        } else {
            int id = schemas.get(position).collection_id;
            activity.mHttpManager.collectionCancel(activity.mQueue, id, new IResponse<String>() {
                @Override
                public void onSuccess(String response) {
                    mDialog.dismiss();
                    toastS(R.string.delete_collection_success);
                    schemas.remove(position);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(ResponseError error) {
                    mDialog.dismiss();
                    toastS("删除失败");
                    if (error == null) {
                        logger.e("error is null");
                    } else {
                        toastS("删除失败" + error.shortDetail);
                        logger.e(error.shortDetail);
                    }
                }
            });
        }
    }
}
