/*
 * Shows a paged list of schemas for one plate, chosen by the "tag" extra and titled by the "name"
 * extra. initView sets up the Volley queue, the image options, a SchemaAdapter2 over schemaList
 * and a loading footer, then calls initData for page 1. initData asks HttpManager.getPlateSchema
 * for PAGE_SIZE items of currentPage, appends them and updates the footer text. The scroll
 * listener calls initData again when the list comes to rest on its last data row. isLoadingMore
 * keeps paging to one request at a time, isHasMore stops it after a short or empty page, and
 * tapping a row opens SchemaDetailActivity.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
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
import com.norlador.microhealth.ui.adapter.SchemaAdapter2;
import com.norlador.microhealth.ui.common.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class SchemaPlateActivity extends BaseActivity {

	@ViewInject(R.id.schema_list)
	private ListView schemaListView;
	/**
	 * This list is shared with the adapter and only grows by appending pages; it is never cleared.
	 */
	private List<SchemaModel> schemaList = new ArrayList<SchemaModel>();
	private SchemaAdapter2 mAdapter = null;
	public RequestQueue mQueue;
	public HttpManager mHttpManager = new HttpManager();
    public DisplayImageOptions options,avatarOptions;
    private View mLoadingLayout;
    private TextView mLoadingInfoTV;
    private ProgressBar mLoadingBar;
    /**
     * Set when a scroll triggers a load and cleared in onSuccess or onError, so a second idle
     * scroll cannot start an overlapping request.
     */
    private boolean isLoadingMore=false;
    /**
     * Becomes false after an empty page or one shorter than PAGE_SIZE, which ends paging for good.
     */
    private boolean isHasMore=true;
    private static final int PAGE_SIZE = 15;
    /**
     * The 1-based page to request next. It only advances after a full page, so a failed or short
     * page is not skipped.
     */
    private int currentPage=1;
    /**
     * The adapter position of the last visible data row. onScroll writes it and
     * onScrollStateChanged compares it with the adapter count.
     */
    private int lastItemIndex=0;
    private String mPlateTag;

	@Override
	public void doOnClick(View v) {

	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_schema_plate;
	}

	@Override
	public void initView() {
		mQueue = Volley.newRequestQueue(this, new SslHttpStack());
	       options = new DisplayImageOptions.Builder()
	    		.showImageOnLoading(R.drawable.icon_gray_yss)
	    		.showImageForEmptyUri(R.drawable.icon_gray_yss)
	    		.showImageOnFail(R.drawable.icon_gray_yss)
	    		.cacheInMemory(true)
	    		.cacheOnDisk(true)
	    		.considerExifParams(true)
	    		.build();
	       avatarOptions = new DisplayImageOptions.Builder()
	    		.showImageOnLoading(R.drawable.icon_default_avatar)
	    		.showImageForEmptyUri(R.drawable.icon_default_avatar)
	    		.showImageOnFail(R.drawable.icon_default_avatar)
	    		.cacheInMemory(true)
	    		.cacheOnDisk(true)
	    		.considerExifParams(true)
	    		.build();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		Intent intent = getIntent();
		if(intent!=null){
			mPlateTag=intent.getStringExtra("tag");
			String title=intent.getStringExtra("name");
			actionBar.setTitle(title);
		}
		// The adapter holds schemaList itself, so appending to the list and calling
		// notifyDataSetChanged is enough to show a new page.
		mAdapter = new SchemaAdapter2(this, schemaList, schemaListView, options,avatarOptions, mQueue, mHttpManager);
		schemaListView.setAdapter(mAdapter);
		mLoadingLayout = getLayoutInflater().inflate(R.layout.loading, null);
		mLoadingBar = (ProgressBar) mLoadingLayout.findViewById(R.id.load_bar);
		mLoadingInfoTV = (TextView) mLoadingLayout.findViewById(R.id.load_info);
		// The footer is added as not selectable and shows the loading, more, no-more or error text
		// set by initData.
		schemaListView.addFooterView(mLoadingLayout, null, false);
		schemaListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				logger.i("onScrollStateChanged==="+lastItemIndex+"==="+(mAdapter.getCount()-1));
				// mAdapter counts only data rows. With 15 loaded, a lastItemIndex of 14 means the
				// bottom row is visible, and the load starts once scrolling stops.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == mAdapter.getCount() - 1 && !isLoadingMore && isHasMore) {
					mLoadingBar.setVisibility(View.VISIBLE);
					mLoadingInfoTV.setText(R.string.loading);
					isLoadingMore = true;
					initData();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// one less to leave out the loading footer
				lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1; 
				logger.i("onScroll==="+lastItemIndex+"==="+firstVisibleItem+"==="+visibleItemCount+"==="+totalItemCount);
			}
		});
		schemaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked SchemaModel travels as the "schemaModel" extra, so SchemaModel must
				// be Parcelable or Serializable for putExtra to accept it.
				SchemaModel model = schemaList.get(position);
                Intent intent = new Intent(getContext(), SchemaDetailActivity.class);  
                intent.putExtra("schemaModel", model);  
     	        startActivity(intent); 
			}
		});
		// This requests the first page; later pages come only from the scroll listener.
		initData();
	}

	private void initData() {
		mHttpManager.getPlateSchema(mQueue, PAGE_SIZE, currentPage,mPlateTag, new IResponse<List<SchemaModel>>() {

			@Override
			public void onSuccess(List<SchemaModel> response) {
				// The flag is cleared before any branch, so every outcome allows the next
				// scroll-triggered load.
				isLoadingMore=false;
				// A null or empty page means the end: the footer says no more and the list is left
				// as it is.
				if(response==null||response.isEmpty()){
					isHasMore=false;				
				    mLoadingBar.setVisibility(View.GONE);
				    mLoadingInfoTV.setText(R.string.no_more);
					return;			
				}
				isHasMore=true;
			    mLoadingBar.setVisibility(View.GONE);
			    
			    // With PAGE_SIZE 15, a page of 15 moves currentPage from 1 to 2 and shows "more".
			    // A page of 7 shows "no more" and stops paging, though its items are still
			    // appended.
			    if(response.size()<PAGE_SIZE){
			    	mLoadingInfoTV.setText(R.string.no_more);
			    	isHasMore=false;
			    }else{
			    	currentPage++;
			    	mLoadingInfoTV.setText(R.string.more);
			    }
				schemaList.addAll(response);
				mAdapter.notifyDataSetChanged();
			}
			@Override
			public void onError(ResponseError error) {
				// currentPage and isHasMore stay unchanged, so the next idle scroll at the bottom
				// retries the same page.
				isLoadingMore=false;
			    mLoadingBar.setVisibility(View.GONE);
			    mLoadingInfoTV.setText(R.string.load_error);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This stops the dispatcher threads of the queue created in initView when the activity is
		// destroyed.
		mQueue.stop();
	}
}
