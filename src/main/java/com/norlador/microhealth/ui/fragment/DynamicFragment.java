/*
 * Displays a paged feed of dynamic posts in a pull-to-refresh list that can be pulled at both
 * ends. updateData chooses the source. On the first load for a logged-in user it uses the local
 * DAO cache, or the network if the cache is empty. A pull-down always fetches the newest page from
 * the network. A pull-up reads older items from the cache after the last shown id and falls back
 * to the network with that id as the cursor. mDynamicList is shared with DynamicAdapter, and
 * network results are written to the cache only while logged in. The options menu opens search or
 * a compose screen.
 */
package com.norlador.microhealth.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.DynamicModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.ui.HealthApplication;
import com.norlador.microhealth.ui.HomeActivity;
import com.norlador.microhealth.ui.SearchActivity;
import com.norlador.microhealth.ui.SendDynamicActivity;
import com.norlador.microhealth.ui.adapter.DynamicAdapter;
import com.norlador.microhealth.ui.widget.TweetImageSpan;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

import java.util.LinkedList;
import java.util.List;

public class DynamicFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2{
	
	private PullToRefreshListView mPullRefreshListView;
	private DynamicAdapter mDynamicAdapter;
	/**
	 * The list the adapter shows. It is appended to for paging and cleared only on a successful
	 * top refresh.
	 */
	private LinkedList<DynamicModel> mDynamicList = new LinkedList<DynamicModel>();
	private FrameLayout mProgressLayout;
	private TextView mNoDataTV;
	private TweetImageSpan mImageSpan;
	private boolean isInit = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_dynamic, container, false);
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.dynamic_pull_refresh_list);
		mProgressLayout = (FrameLayout) view.findViewById(R.id.progress_layout);
		mNoDataTV = (TextView) view.findViewById(R.id.no_data);
		mImageSpan = new TweetImageSpan(getActivity());
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, while the list setup below runs only once.
		setHasOptionsMenu(true);
		if(!isInit){
			mPullRefreshListView.setOnRefreshListener(this);
			// BOTH turns on pull-down (onPullDownToRefresh) and pull-up (onPullUpToRefresh).
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			final HomeActivity activity = (HomeActivity) getActivity();
			mDynamicAdapter = new DynamicAdapter(mDynamicList, activity, activity.options, activity.normalImageOptions);
			mPullRefreshListView.setAdapter(mDynamicAdapter);
			LoadingLayout headerLayout = mPullRefreshListView.getHeaderLayout();
			headerLayout.setLoadingDrawable(getResources().getDrawable(R.drawable.default_ptr_rotate));
			headerLayout.setTextColor(getResources().getColor(R.color.main_green));
			isInit = true;
			/*刷新数据*/
			updateData(true, true);
		}
	}
	
	private boolean isLogin() {
		// A non-null PROFILE is taken to mean logged in, which decides cache reads and writes.
		return HealthApplication.PROFILE != null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * 从服务器获得动态数据
	 */
	private void getDataFromNetwork(final boolean isTopRefresh ,int cursorId) {
		logger.i("从服务器获得动态数据");
		final HomeActivity activity = (HomeActivity) getActivity();
		String cursor;
		// Cursor 0 means the first page and is sent as an empty string. Any other id is sent as
		// its decimal text, so 57 becomes "57".
		if(cursorId == 0){
			cursor = "";
		}
		else{
			cursor = String.valueOf(cursorId);
		}
		activity.mHttpManager.getFriendsDynamic(
				activity.mQueue,
				!isLogin(),
				"",
				"front",
				cursor, "10",
				new IResponse<List<DynamicModel>>() {
					@Override
					public void onSuccess(List<DynamicModel> response) {
						logger.i("从服务器获得动态数据成功："+response.size());
						// Stops the pull spinner on both the success and error paths.
						mPullRefreshListView.onRefreshComplete();
						// A top refresh replaces the shown list and, when logged in, empties the
						// cache first, so the cache then holds only this newest page. A pull-up
						// appends.
						if(isTopRefresh){
							mDynamicList.clear();
							mDynamicList.addAll(response);
							if(isLogin()){
								activity.getDynamicDao().deleteAllData();
							}
						}
						else{
							mDynamicList.addAll(response);
						}
						/*存入到数据库*/
						if(isLogin()){
							activity.getDynamicDao().addBatch(response);
						}
						if(mProgressLayout.getVisibility() == View.VISIBLE){
							mProgressLayout.setVisibility(View.GONE);
						}
						// The empty-data text is shown only when nothing at all is in the list
						// after the merge.
						if(mDynamicList.isEmpty()){
							mNoDataTV.setVisibility(View.VISIBLE);
						}
						else {
							mNoDataTV.setVisibility(View.GONE);
						}
	                    mDynamicAdapter.notifyDataSetChanged();
					}

					@Override
					public void onError(ResponseError error) {
						mPullRefreshListView.onRefreshComplete();
						// A null error gets a generic server message; otherwise the failure is
						// shown and its short detail is logged. The list is left unchanged.
						if(error == null){
							toastCS("服务器出问题了，请稍后再试");
						}
						else{
							toastCS("加载失败");
							logger.e(error.shortDetail);
						}
						if(mProgressLayout.getVisibility() == View.VISIBLE){
							mProgressLayout.setVisibility(View.GONE);
						}
					}
				});
    }
	
	/**
	 * 从数据库中获得数据
	 */
	private List<DynamicModel> getDataFromDatabase(boolean isTopRefresh) {
		final HomeActivity activity = (HomeActivity) getActivity();
		List<DynamicModel> modelList;
		// The top page is queried with cursor 0; a later page is queried after the last shown id.
		if(isTopRefresh){
			modelList = activity.getDynamicDao().queryByCursorId(0);
		}
		else{
			modelList = activity.getDynamicDao().queryByCursorId(getCursorId());
		}
		return modelList;
	}
	
	private void updateData(boolean isFirstLoad, boolean isTopRefresh) {
		// Only a logged-in first load reads the cache first. A logged-out first load falls to the
		// else branch with isTopRefresh true and goes to the network.
		if(isLogin() && isFirstLoad){
			logger.i("第一次加载");
			/*从数据库中获得内容*/
			List<DynamicModel> modelList = getDataFromDatabase(true);
			logger.i("第一次加载,从数据库中获得的数据："+modelList.size());
			if(modelList == null || modelList.isEmpty()){
				getDataFromNetwork(true, 0);
			}
			else{
				if(mProgressLayout.getVisibility() == View.VISIBLE){
					mProgressLayout.setVisibility(View.GONE);
				}
				mDynamicList.addAll(modelList);
				mDynamicAdapter.notifyDataSetChanged();
			}
		}
		else{
			if(isTopRefresh){
				getDataFromNetwork(true, 0);
			}
			else{
				// A pull-up tries the cache before the network whether or not the user is logged
				// in.
				List<DynamicModel> modelList = getDataFromDatabase(false);
				if(modelList == null || modelList.isEmpty()){
					getDataFromNetwork(false, getCursorId());
				}
				else{
					mDynamicList.addAll(modelList);
					mDynamicAdapter.notifyDataSetChanged();
					// No network callback runs on this path, so the spinner has to be stopped
					// here.
					mPullRefreshListView.onRefreshComplete();
				}
			}
		}
	}

	/**
	 * 获得最后一条数据的ID
	 */
	private int getCursorId() {
		// Returns the dynamicId of the last item, or 0 for an empty list, which getDataFromNetwork
		// sends as an empty cursor.
		int id = 0;
		if(mDynamicList == null || mDynamicList.isEmpty()){
			id = 0;
		}
		else{
			id = mDynamicList.get(mDynamicList.size() - 1).dynamicId;
		}
		return id;
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Builds an abbreviated date-and-time label for the header's last-updated text.
		String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		logger.i("onPullDownToRefresh");
		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		updateData(false, true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		updateData(false, false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_dynamic, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandle = true;
		switch (item.getItemId()) {
		case R.id.search:
			Intent doSearch =  new Intent(getActivity(), SearchActivity.class);
			startActivity(doSearch);
			break;
		case R.id.edit:
			Intent sendDynamic = new Intent(getActivity(), SendDynamicActivity.class);
			startActivity(sendDynamic);
			break;
		default:
			isHandle = super.onOptionsItemSelected(item);
			break;
		}
		return isHandle;
	}
	
	/**
	 * After a four-second pause on a background thread, stops the pull spinner on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
}
