/*
 * Shows a paged list of schemas inside a SchemaManagerActivity, either the user's own (isMine) or
 * their collected ones, and lets rows be opened, picked or deleted. newInstance packs the mode
 * flags into arguments, onCreateView reads them back, and initData wires the adapter, a loading
 * footer and the scroll and click listeners before requesting the first page. initLatestSchema
 * fetches each page by a cursor taken from the last loaded row and appends it to the schemas list
 * that the adapter displays. The isLoadingMore and isHasMore flags decide whether the scroll
 * listener may start another fetch, while deletions and detail-screen results edit the same list
 * and refresh the adapter.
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

import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.SchemaModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.ui.SchemaDetailActivity;
import com.norlador.microhealth.ui.SchemaManagerActivity;
import com.norlador.microhealth.ui.adapter.SchemaAdapter;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnDeleteCallback so the adapter's delete action comes back to doDelete with a row
 * position.
 */
public class SchemaListFragment extends BaseFragment implements SchemaAdapter.OnDeleteCallback {
    @ViewInject(R.id.list)
    private ListView schemaListView;

    private SchemaAdapter mAdapter;

    /**
     * The list handed to mAdapter; fetches append to it and deletions remove from it, each
     * followed by notifyDataSetChanged.
     */
    private List<SchemaModel> schemas = new ArrayList<>();

    private ProgressBar mLoadingBar;
    private TextView mLoadingInfoTV;
    private View mLoadingLayout;
    /**
     * True while a page request started by the scroll listener is running; the offline branch and
     * both request callbacks reset it to false.
     */
    private boolean isLoadingMore = false;
    /**
     * Becomes false once a page comes back empty or shorter than PAGE_SIZE, which stops the scroll
     * listener from fetching more.
     */
    private boolean isHasMore = true;

    /**
     * Adapter index of the last visible schema row, kept current by onScroll and compared with the
     * last adapter index when scrolling stops.
     */
    private int lastItemIndex = 0;
    /**
     * Rows requested per page; a reply with fewer rows than this marks the end of the data.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Chooses own schemas versus collected ones: it picks the cursor field, the delete call, and
     * whether detail results can remove rows.
     */
    private boolean isMine = false;

    private boolean isSwipeEnable = false;
    private boolean showFocusBtn = false;

    /**
     * In select mode a tap returns the chosen schema to the calling activity instead of opening
     * its detail.
     */
    private boolean isSelectSchema = false;

    private static final int REQUEST_DETAIL = 100;
    private ProgressDialog mDialog;

    /**
     * Select mode overrides the swipe and focus-button flags to false before they are stored, so a
     * caller asking for both gets neither. The argument keys here must match those read in
     * onCreateView.
     */
    public static SchemaListFragment newInstance(boolean isMine, boolean isSwipeEnable, boolean showFocusBtn,boolean isSelectSchema) {
        SchemaListFragment fragment = new SchemaListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isMine", isMine);
        if (isSelectSchema) {
            isSwipeEnable = false;
            showFocusBtn = false;
        }
        bundle.putBoolean("focusBtn", showFocusBtn);
        bundle.putBoolean("isSwipeEnable", isSwipeEnable);
        bundle.putBoolean("isSelectSchema", isSelectSchema);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);

        autoInjectAllField(view);

        // Arguments are read after injection and before initData because initData configures the
        // adapter from these flags.
        isMine = this.getArguments().getBoolean("isMine");
        isSwipeEnable = this.getArguments().getBoolean("isSwipeEnable");
        showFocusBtn = this.getArguments().getBoolean("focusBtn");
        isSelectSchema = this.getArguments().getBoolean("isSelectSchema");

        initData();
        return view;
    }

    private void initData() {
        logger.i("=======init data");
        // The cast requires the host to be a SchemaManagerActivity, whose image options, request
        // queue and HTTP manager the adapter reuses.
        final SchemaManagerActivity activity = (SchemaManagerActivity) this.getActivity();
        mAdapter = new SchemaAdapter(activity,
                schemas,
                activity.options,
                activity.avatarOptions,
                activity.mQueue, activity.mHttpManager);

        mAdapter.setSwipeEnable(isSwipeEnable);
        mAdapter.setFocusBtnVisible(showFocusBtn);
        mAdapter.setOnDeleteCallback(this);
        // Inflated with a null parent because it becomes a list footer; its bar and text report
        // the loading, end-of-data, offline and error states.
        mLoadingLayout = LayoutInflater.from(this.getActivity()).inflate(R.layout.loading, null);
        mLoadingBar = (ProgressBar) mLoadingLayout.findViewById(R.id.load_bar);
        mLoadingInfoTV = (TextView) mLoadingLayout.findViewById(R.id.load_info);
        // The loading footer is added before setAdapter; on older platforms ListView accepts
        // footers only before an adapter is set. It is not selectable, so a tap on it never
        // reaches the item listener with a position past the end of schemas.
        schemaListView.addFooterView(mLoadingLayout, null, false);

        schemaListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                logger.i("onScrollStateChanged===" + lastItemIndex + "===" + (mAdapter.getCount() - 1));
                // Loads the next page only when scrolling has stopped with the last schema row
                // visible, no request is running, and the server has not signalled the end.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemIndex == mAdapter.getCount() - 1
                        && !isLoadingMore
                        && isHasMore
                        ) {
                    mLoadingBar.setVisibility(View.VISIBLE);
                    mLoadingInfoTV.setText(R.string.loading);

                    // Set before the request so that further idle events cannot start a duplicate
                    // fetch.
                    isLoadingMore = true;
                    initLatestSchema();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The extra minus one skips the footer: with firstVisibleItem 5 and
                // visibleItemCount 6, the last visible position 10 is the footer, so lastItemIndex
                // becomes 9, which matches mAdapter.getCount() - 1 when ten schemas are loaded.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
                logger.i("onScroll===" + lastItemIndex + "===" + firstVisibleItem + "===" + visibleItemCount + "===" + totalItemCount);
            }
        });

        schemaListView.setAdapter(mAdapter);
        schemaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes schemas directly because the only footer is unselectable and no
                // header is added.
                if (isSelectSchema) {
                    Intent data = new Intent();
                    data.putExtra("schemaName", schemas.get(position).name);
                    data.putExtra("schemaID", schemas.get(position).schemaId);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    Intent intent = new Intent(SchemaListFragment.this.getActivity(), SchemaDetailActivity.class);
                    intent.putExtra("schemaId", schemas.get(position).schemaId);
                    // The position is sent so the detail screen can return it and onActivityResult
                    // can edit the matching row.
                    intent.putExtra("position", position);
                    SchemaListFragment.this.startActivityForResult(intent, REQUEST_DETAIL);
                }
            }
        });

        // Requests the first page; getCursorId returns 0 here because schemas is still empty.
        initLatestSchema();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.i("======onActivityResult");
        // Only the collections list reacts to detail results. A returned position with no
        // collection_id extra (read as -1) removes that row; any other value leaves the list
        // unchanged and only refreshes it.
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
     * Fetches one page after the last loaded row and appends it to schemas. Without connectivity
     * it returns at once, clearing isLoadingMore and showing the offline text so a later scroll
     * can retry.
     */
    private void initLatestSchema() {
        final SchemaManagerActivity activity = (SchemaManagerActivity) this.getActivity();
        if (!NetworkUtils.checkNetworkConnectivity(activity)) {
            isLoadingMore = false;
            mLoadingBar.setVisibility(View.GONE);
            mLoadingInfoTV.setText(R.string.network_unavailable);
            return;
        }

        // The cursor comes from the current list, so each page follows the last loaded row rather
        // than a page number.
        int cursorId = getCursorId();

        activity.mHttpManager.getManagerSchema(activity.mQueue,
                isMine,
                cursorId,
                String.valueOf(SchemaListFragment.PAGE_SIZE),
                new IResponse<List<SchemaModel>>() {
                    @Override
                    public void onSuccess(List<SchemaModel> response) {
                        isLoadingMore = false;
                        // A non-empty reply is appended; fewer than PAGE_SIZE rows, for example 7,
                        // ends paging, while a full 10 keeps it open.
                        if (response != null && !response.isEmpty()) {
                            isHasMore = true;
                            mLoadingBar.setVisibility(View.GONE);
                            if (response.size() < SchemaListFragment.PAGE_SIZE) {
                                mLoadingInfoTV.setText(R.string.no_more);
                                isHasMore = false;
                            } else {
                                mLoadingInfoTV.setText(R.string.more);
                            }

                            schemas.addAll(response);
                            mAdapter.notifyDataSetChanged();
                        } else {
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

    /**
     * Returns 0 for an empty list, otherwise the last row's schemaId for own schemas or its
     * collection_id for collections; for example, rows ending with collection_id 42 give cursor
     * 42.
     */
    private int getCursorId() {
        int id = 0;
        if (schemas == null || schemas.isEmpty()) {
            id = 0;
        } else {
            if (isMine) {
                id = schemas.get(schemas.size() - 1).schemaId;
            } else {
                id = schemas.get(schemas.size() - 1).collection_id;
            }
        }
        return id;
    }

    @Override
    public void onDelete(int position) {
        doDelete(position);
    }

    /**
     * The dialog is created once and reused across deletes. position is captured when the delete
     * starts, and the row at that index is removed only after the server confirms.
     */
    private void doDelete(final int position) {
        SchemaManagerActivity activity = (SchemaManagerActivity) this.getActivity();
        if (mDialog == null) {
            mDialog = new ProgressDialog(activity);
            mDialog.setMessage(getString(R.string.deleting));
        }
        mDialog.show();

        // Own schemas are deleted by schemaId; collected ones are uncollected by collection_id.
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
                    // A generic failure toast is shown first; a second toast with the error's
                    // short detail follows when an error object is present.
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
