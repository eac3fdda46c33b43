/*
 * Shows the signed-in user's collected posts in a pull-to-refresh list, fetched a page of ten at a
 * time through the host DynamicCollectionActivity's HTTP manager and queue. The first fetch runs
 * once from onStart; after that, pulling down reloads page one and pulling up appends the next
 * page. The network callback is the only place that changes the shared list and the page counter,
 * and it then notifies DynamicAdapter. DynamicAdapter builds each row from the list, including the
 * forwarded original's text and images, and PhotoAdapter fills the thumbnail grids. Several
 * methods cast the host to DynamicCollectionActivity, so the fragment must be attached to that
 * activity.
 */
package com.norlador.microhealth.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.DynamicModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.ui.DynamicCollectionActivity;
import com.norlador.microhealth.ui.DynamicDetailActivity;
import com.norlador.microhealth.ui.HealthApplication;
import com.norlador.microhealth.ui.SendDynamicActivity;
import com.norlador.microhealth.ui.widget.TweetImageSpan;
import com.norlador.microhealth.ui.widget.TweetTextView;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.ImageUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 收藏的动态列表，支持下拉刷新和上拉加载的fragment
 */
public class CollectionDynamicFragment extends BaseFragment implements
		PullToRefreshBase.OnRefreshListener2 {

	/**
	 * Page length requested from the server; a reply shorter than this is taken to mean the last
	 * page has been reached.
	 */
	private static final int PAGE_SIZE = 10;
	private PullToRefreshListView mPullRefreshListView;
	private FrameLayout mProgressLayout;

	/**
	 * Backing data shared by the row adapter, the item click listener and the network callback;
	 * only onSuccess changes it, and it always calls notifyDataSetChanged afterwards.
	 */
	private LinkedList<DynamicModel> mDynamicList = new LinkedList<DynamicModel>();
	private DynamicAdapter mDynamicAdapter;

	/**
	 * Created in onCreateView and handed to CommonUtils.vividTweet for both the post text and the
	 * forwarded text in every row.
	 */
	private TweetImageSpan mImageSpan;
	/**
	 * onStart runs every time the fragment becomes visible again, for example after returning from
	 * the detail screen; this flag keeps the setup and the first load to the first call only.
	 */
	private boolean isInit = false;
	/**
	 * One-based number of the next page to request; it is reset to 1 before any reload and
	 * advanced only after a full page arrives.
	 */
	private int currentPage;
	/**
	 * Cleared once a short page arrives and never set back to true in this class.
	 */
	private boolean hasMore = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dynamic, container,
				false);
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.dynamic_pull_refresh_list);
		mProgressLayout = (FrameLayout) view.findViewById(R.id.progress_layout);
		// Built here, after the view exists, so getActivity() is non-null; rows bound later reuse
		// this one span object.
		mImageSpan = new TweetImageSpan(getActivity());
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isInit) {
			mPullRefreshListView.setOnRefreshListener(this);
			// Both ends start enabled; onSuccess switches to pulling from the start only once a
			// page comes back with fewer than PAGE_SIZE items.
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			mDynamicAdapter = new DynamicAdapter();
			mPullRefreshListView.setAdapter(mDynamicAdapter);
			mPullRefreshListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Intent intent = new Intent(getActivity(),
									DynamicDetailActivity.class);
							// The pull-to-refresh list counts its own header row as position 0, so
							// the data index is one less than the clicked position.
							intent.putExtra("dynamicId",
									mDynamicList.get(position - 1).dynamicId);
							intent.putExtra("position_tag", "start");
							startActivity(intent);
						}
					});

			LoadingLayout layout = mPullRefreshListView.getHeaderLayout();
			// Restyles only the top loading header; the footer keeps the library's defaults.
			layout.setLoadingDrawable(getResources().getDrawable(
					R.drawable.default_ptr_rotate));
			layout.setTextColor(getResources().getColor(R.color.main_green));
			isInit = true;
			// The initial load asks for page one and replaces the list, the same outcome as a
			// pull-down refresh.
			updateData(true, true);
		}

	}

	private boolean isLogin() {
		return HealthApplication.PROFILE != null;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void getDataFromNetwork(final boolean isTopRefresh) {
		logger.i("从服务器获得动态数据");
		// Requires the host to be DynamicCollectionActivity, whose HTTP manager, request queue and
		// image options the fetch and the rows use.
		final DynamicCollectionActivity activity = (DynamicCollectionActivity) getActivity();

		// Sends currentPage as it is at call time, so updateData must set the page before calling
		// this method.
		activity.mHttpManager.getCollectionDynamic(activity.mQueue,
				currentPage, PAGE_SIZE, new IResponse<List<DynamicModel>>() {

					@Override
					public void onSuccess(List<DynamicModel> response) {
						logger.i("从服务器获得动态数据成功：" + response.size());
						// Stops the spinner before the data is merged, whichever end started the
						// request.
						mPullRefreshListView.onRefreshComplete();
						if (isTopRefresh) {
							// A top refresh discards every earlier page, so the list holds page
							// one only; a bottom load keeps what is already shown and appends to
							// it.
							mDynamicList.clear();
							mDynamicList.addAll(response);
						} else {// 如果是底部加载刷新，那么将从服务器获得的动态信息追加到mDynamicList中
							mDynamicList.addAll(response);
						}

						// 当数据条数小于PAGE_SIZE时，设置LoadingLayout模式为开头刷新模式
						if (response.size() >= PAGE_SIZE) {
							// Worked example: page 1 returns 10 items, so the next page becomes 2
							// and both ends stay enabled; if page 2 then returns 4, they are
							// appended, the page stays at 2 and only pull-down remains possible.
							currentPage++;
							mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						} else {
							mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							hasMore = false;
						}
						// The full-screen progress layout covers the list only until the first
						// reply, whether success or failure.
						if (mProgressLayout.getVisibility() == View.VISIBLE) {
							mProgressLayout.setVisibility(View.GONE);
						}
						mDynamicAdapter.notifyDataSetChanged();
					}

					@Override
					public void onError(ResponseError error) {
						mPullRefreshListView.onRefreshComplete();
						// A null error gets a generic server message; otherwise the short detail
						// is logged. The list and page number are left as they were, so the next
						// pull asks for the same page again.
						if (error == null) {
							toastCS("服务器出问题了，请稍后再试");
						} else {
							toastCS("加载失败");
							logger.e(error.shortDetail);
						}
						if (mProgressLayout.getVisibility() == View.VISIBLE) {
							mProgressLayout.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * 从服务器获取数据
	 * 
	 * @param isFirstLoad
	 *            是否初始化时加载数据，如果是且已登录，那么将从第一页开始加载
	 * @param isTopRefresh
	 *            是否是下拉刷新事件触发的，如果是的话，那么将从第一页重新加载，否则加载下一页并追加到mDynamicList的尾部
	 */
	private void updateData(boolean isFirstLoad, boolean isTopRefresh) {
		// The branches lead to the same requests: a first load while signed in, or any top
		// refresh, resets to page 1 and replaces the list, and anything else fetches currentPage
		// and appends to it.
		if (isLogin() && isFirstLoad) {
			currentPage = 1;
			// 如果登录了，且是第一次加载数据，从第一页开始加载
			getDataFromNetwork(true);

		} else {
			if (isTopRefresh) {
				currentPage = 1;
				getDataFromNetwork(true);
			} else {
				getDataFromNetwork(false);
			}

		}
	}

	/**
	 * Returns the dynamicId of the last item in the list, or 0 when the list is empty.
	 */
	private int getCursorId() {
		int id = 0;
		if (mDynamicList != null && !mDynamicList.isEmpty()) {
			id = mDynamicList.get(mDynamicList.size() - 1).dynamicId;
		}
		return id;
	}

	/**
	 * Binds one row per mDynamicList entry. Because rows are recycled, every branch below sets
	 * text and visibility explicitly so no state is left over from the post the view showed
	 * before.
	 */
	private class DynamicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDynamicList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDynamicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position and carries no link to dynamicId.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The holder is built only when a new view is inflated; recycled views reuse the
			// holder stored in their tag.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_fragment_dynamic, parent, false);
				holder.mAvatarImg = (ImageView) convertView
						.findViewById(R.id.avatar);
				holder.mUsernameTV = (TextView) convertView
						.findViewById(R.id.username);
				holder.mTimeTV = (TextView) convertView.findViewById(R.id.time);
				holder.mPart1ContentTV = (TweetTextView) convertView
						.findViewById(R.id.part1_content_tv);
				holder.mPart1ImagesLayout = (FrameLayout) convertView
						.findViewById(R.id.part1_img_layout);
				holder.mPart1SingleImg = (ImageView) convertView
						.findViewById(R.id.part1_single_img);
				holder.mPart1GridView = (GridView) convertView
						.findViewById(R.id.part1_pic_gridview);
				holder.mPart2ContainerLayout = (LinearLayout) convertView
						.findViewById(R.id.part2_container_ll);
				holder.mPart2ContentTV = (TweetTextView) convertView
						.findViewById(R.id.part2_content_tv);
				holder.mPart2ImagesLayout = (FrameLayout) convertView
						.findViewById(R.id.part2_img_layout);
				holder.mPart2SingleImg = (ImageView) convertView
						.findViewById(R.id.part2_single_img);
				holder.mPart2GridView = (GridView) convertView
						.findViewById(R.id.part2_pic_gridview);
				holder.mForwardTV = (TextView) convertView
						.findViewById(R.id.forward);
				holder.mCommentTV = (TextView) convertView
						.findViewById(R.id.comment);
				holder.mForwardLayout = (FrameLayout) convertView
						.findViewById(R.id.forward_fl);
				holder.mCommentLayout = (FrameLayout) convertView
						.findViewById(R.id.comment_fl);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			final DynamicModel model = mDynamicList.get(position);

			final DynamicCollectionActivity activity = (DynamicCollectionActivity) getActivity();

			// 1.设置文本
			if (!TextUtils.isEmpty(model.content)) {
				holder.mPart1ContentTV.setText(model.content);
				CommonUtils.vividTweet(holder.mPart1ContentTV, mImageSpan);
			} else {
				// Cleared explicitly so a recycled row does not keep the text of the post it
				// showed before.
				holder.mPart1ContentTV.setText("");
			}

			// 2.设置头像
			if (!TextUtils.isEmpty(model.user.avatar)) {
				String url = CommonUtils.getQiniuUrl(model.user.avatar);
				ImageLoader.getInstance().displayImage(url,
						holder.mAvatarImg, activity.options,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								// The loaded bitmap is replaced by a rounded-rectangle copy before
								// it is shown.
								BitmapDrawable drawable = new BitmapDrawable(
										getResources(), ImageUtils
												.getRoundedRectBitmap(loadedImage));
								((ImageView) view).setImageDrawable(drawable);
							}
						});
			} else {
				// A recycled row may still show, or still be loading, the previous user's avatar.
				ImageLoader.getInstance().cancelDisplayTask(holder.mAvatarImg);
				holder.mAvatarImg.setImageResource(R.drawable.icon_default_avatar);
			}

			// 3.设置用户名和时间
			holder.mUsernameTV.setText(model.user.nickName);
			holder.mTimeTV
					.setText(CommonUtils.getCurrentFormatTimeString(model.createTime));

			// 4.设置转发数和评论数
			holder.mCommentTV.setText(String.valueOf(model.commentNum));
			holder.mForwardTV.setText(String.valueOf(model.forwardNum));

			// 5.设置图片
			if (!TextUtils.isEmpty(model.images) && model.forward == null) {
				try {
					JSONArray partImageArray = new JSONArray(model.images);
					// A single image is shown on its own and sized to its aspect ratio; an array
					// of any other length, including zero, goes to the grid.
					if (partImageArray.length() == 1) {
						holder.mPart1GridView.setVisibility(View.GONE);
						holder.mPart1SingleImg.setVisibility(View.VISIBLE);
						String picFormat = "?imageView2/2/w/250/h/250";
						// The resize suffix is concatenated onto the stored image path before
						// CommonUtils turns it into a full URL.
						String url = CommonUtils.getQiniuUrl(partImageArray
								.get(0) + picFormat);
						ImageLoader.getInstance().displayImage(url,
								holder.mPart1SingleImg, activity.options,
								new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										super.onLoadingComplete(imageUri, view,
												loadedImage);
										int width = loadedImage.getWidth();
										int height = loadedImage.getHeight();

										logger.i("origin\u3000w:" + width + ",h:"
												+ height);
										// The aspect ratio is kept while the width is fixed to the
										// dimension resource. Example: a 400×200 bitmap gives f =
										// 2.0, so a 250 px width yields a height of 125.
										float f = width / (float) height;
										width = getResources()
												.getDimensionPixelSize(
														R.dimen.dynamic_single_img_width);

										height = (int) (width / f);
										logger.i("result\u3000w:" + width + ",h:"
												+ height);
										ImageView img = (ImageView) view;
										FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img
												.getLayoutParams();
										params.width = width;
										params.height = height;
										img.setLayoutParams(params);
										img.setImageBitmap(loadedImage);
									}
								});
					} else {
						holder.mPart1GridView.setVisibility(View.VISIBLE);
						holder.mPart1SingleImg.setVisibility(View.GONE);
						// A new PhotoAdapter is made on every bind, so a recycled grid always
						// shows this post's thumbnails.
						PhotoAdapter adapter = new PhotoAdapter(
								parseJSONArray2List(partImageArray));
						holder.mPart1GridView.setAdapter(adapter);
					}
				} catch (JSONException e) {
					// If parsing fails, the single image and grid keep whatever visibility they
					// had from the view's previous post.
					e.printStackTrace();
				}
			} else {
				holder.mPart1GridView.setVisibility(View.GONE);
				holder.mPart1SingleImg.setVisibility(View.GONE);
			}

			// 6.设置转发内容
			if (model.forward != null) { // 补充转发的原有内容
				holder.mPart2ContainerLayout.setVisibility(View.VISIBLE);
				// Forms "@nickname :content" for the original post; this assumes the forward
				// carries a user.
				String content = "@" + model.forward.user.nickName + " :"
						+ model.forward.content;
				holder.mPart2ContentTV.setText(content);
				CommonUtils.vividTweet(holder.mPart2ContentTV, mImageSpan);

				// 当存在图片时，显示原有的一些图片
				if (!TextUtils.isEmpty(model.forward.images)) {
					try {
						JSONArray partImageArray = new JSONArray(
								model.forward.images);
						if (partImageArray.length() == 1) {
							holder.mPart2GridView.setVisibility(View.GONE);
							holder.mPart2SingleImg.setVisibility(View.VISIBLE);
							String picFormat = "?imageView2/2/w/250/h/250";
							final String url = CommonUtils
									.getQiniuUrl(partImageArray.get(0)
											+ picFormat);
							ImageLoader.getInstance().displayImage(url,
									holder.mPart2SingleImg, activity.options,
									new SimpleImageLoadingListener() {
										@Override
										public void onLoadingComplete(
												String imageUri, View view,
												Bitmap loadedImage) {
											super.onLoadingComplete(imageUri,
													view, loadedImage);
											((ImageView) view)
													.setImageBitmap(loadedImage);
										}
									});
						} else {
							holder.mPart2GridView.setVisibility(View.VISIBLE);
							holder.mPart2SingleImg.setVisibility(View.GONE);
							PhotoAdapter adapter = new PhotoAdapter(
									parseJSONArray2List(partImageArray));
							holder.mPart2GridView.setAdapter(adapter);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					holder.mPart2GridView.setVisibility(View.GONE);
					holder.mPart2SingleImg.setVisibility(View.GONE);
				}

			} else {
				holder.mPart2ContainerLayout.setVisibility(View.GONE);
			}

			// 7.设置转发评论的OnClick
			holder.mForwardLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							SendDynamicActivity.class);
					// The forward screen receives the post id under "_id", while the detail screen
					// uses "dynamicId".
					intent.putExtra("_id", model.dynamicId);
					startActivity(intent);
				}
			});
			holder.mCommentLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							DynamicDetailActivity.class);
					intent.putExtra("dynamicId", model.dynamicId);
					// "comment" tells the detail screen which position to open at, while an item
					// click sends "start".
					intent.putExtra("position_tag", "comment");
					startActivity(intent);
				}
			});
			return convertView;
		}

		/**
		 * Converts each entry with getString; a JSONException propagates to the catch around the
		 * grid binding in getView.
		 */
		private List<String> parseJSONArray2List(JSONArray array) throws JSONException {
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				result.add(array.getString(i));
			}
			return result;
		}

		private class ViewHolder {
			ImageView mAvatarImg;
			TextView mUsernameTV;
			TextView mTimeTV;
			TweetTextView mPart1ContentTV;
			FrameLayout mPart1ImagesLayout;
			ImageView mPart1SingleImg;
			GridView mPart1GridView;

			LinearLayout mPart2ContainerLayout;
			TweetTextView mPart2ContentTV;
			FrameLayout mPart2ImagesLayout;
			ImageView mPart2SingleImg;
			GridView mPart2GridView;

			TextView mForwardTV;
			TextView mCommentTV;
			FrameLayout mForwardLayout;
			FrameLayout mCommentLayout;
		}

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Stamps the pull header with the current date and time in abbreviated form before the
		// reload starts.
		String label = DateUtils.formatDateTime(getActivity(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		logger.i("onPullDownToRefresh");
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// Reloads from page one and replaces the list.
		updateData(false, true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Requests currentPage, which onSuccess has already moved past the last full page, and
		// appends the result.
		updateData(false, false);
	}

	/**
	 * Waits four seconds off the UI thread and then ends the refresh animation; the null result
	 * has no other use.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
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

	/**
	 * Fills a thumbnail grid for one post with the given image paths, loaded at the small size set
	 * by picFormat.
	 */
	private class PhotoAdapter extends BaseAdapter {

		public List<String> picList = new ArrayList<String>();
		private String picFormat = "?imageView2/2/w/80/h/80";

		public PhotoAdapter(List<String> urlList) {
			// Keeps the caller's list itself rather than a copy, replacing the empty default.
			picList = urlList;
		}

		@Override
		public int getCount() {
			return picList.size();
		}

		@Override
		public Object getItem(int position) {
			return picList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh cell on every call and ignores convertView, so no cell is ever
			// reused.
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.item_gridview_photo_normal, parent, false);
			ImageView img = (ImageView) view.findViewById(R.id.img);
			String item = picList.get(position);
			String url = CommonUtils.getQiniuUrl(item + picFormat);
			ImageLoader.getInstance().displayImage(url, img);
			return view;
		}
	}

}
