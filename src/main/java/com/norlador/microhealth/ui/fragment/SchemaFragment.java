/*
 * Shows the schema home tab: a banner pager on top, a grid of up to six category tiles, and a
 * paged list of the latest schemas that grows as the scroll view reaches the bottom. onCreateView
 * builds and caches rootView once, then initViewData wires the bottom-scroll listener and initData
 * sets the adapters and starts three independent loads (categories, banners, latest schemas)
 * through the hosting HomeActivity's HTTP manager and request queue. Categories and banners fall
 * back to local DAOs when offline or when the request fails, and a successful banner fetch
 * replaces the stored "schema" rows. Tile and banner images are cached as PNG files named from
 * their image key, and the first banner's scaled height sets the banner container's height.
 */
package com.norlador.microhealth.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.norlador.microhealth.R;
import com.norlador.microhealth.db.BannerDAO;
import com.norlador.microhealth.db.CategoryDAO;
import com.norlador.microhealth.entity.BannerModel;
import com.norlador.microhealth.entity.Category;
import com.norlador.microhealth.entity.SchemaModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.ui.AllSchemaPlateActivity;
import com.norlador.microhealth.ui.HealthApplication;
import com.norlador.microhealth.ui.HomeActivity;
import com.norlador.microhealth.ui.SchemaCreator0Activity;
import com.norlador.microhealth.ui.SchemaDetailActivity;
import com.norlador.microhealth.ui.SchemaManagerActivity;
import com.norlador.microhealth.ui.SchemaPlateActivity;
import com.norlador.microhealth.ui.adapter.SchemaAdapter2;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.widget.GridViewForScrollView;
import com.norlador.microhealth.ui.widget.ListViewForScrollView;
import com.norlador.microhealth.ui.widget.ScrollChangedScrollView;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.FileUtils;
import com.norlador.microhealth.utils.MD5Utils;
import com.norlador.microhealth.utils.NetworkUtils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SchemaFragment extends BaseFragment {

	/**
	 * Request code for opening SchemaDetailActivity from a list row; onActivityResult below checks
	 * only the result code, not this value.
	 */
	private static final int REQUEST_SCHEMA_DETAIL = 200;

	@ViewInject(R.id.pager_indicator)
	private CirclePageIndicator mIndicator;
	@ViewInject(R.id.pager_title)
	private TextView mViewPagerTipTV;// banner的指示文字

	/**
	 * Built once and reused when the fragment view is recreated; onCreateView detaches it from any
	 * earlier parent before returning it.
	 */
	private View rootView;

	/**
	 * Backing list shared with mAdapter; pages are appended in arrival order, and the last
	 * element's schemaId is the cursor for the next page. Rows are addressed by list position in
	 * the click handler and in onActivityResult.
	 */
	private List<SchemaModel> schemas = new ArrayList<SchemaModel>();// 方案数据

	@ViewInject(R.id.list)
	private ListViewForScrollView mListView;// 加载方案列表
	private SchemaAdapter2 mAdapter;

	/**
	 * Built in onCreateView with the gray placeholder for loading, empty URI and failure, cached
	 * in memory and on disk, and passed to SchemaAdapter2.
	 */
	public DisplayImageOptions options;
	private View mLoadingLayout;// 底部布局
	private TextView mLoadingInfoTV;// 进度文字提示信息
	private ProgressBar mLoadingBar;// 进度

	@ViewInject(R.id.recommend_label_gv)
	private GridViewForScrollView mPanelGridView;// 方案分类图标展示
	/**
	 * Filled from the network or CategoryDAO; the grid shows only the first six entries, while the
	 * whole list is serialized to JSON when the "MORE" tile is tapped.
	 */
	private List<Category> mPlateList = new ArrayList<Category>();// 方案分类信息
	private PlateAdapter mPlateAdapter;// 方案分类adapter

	@ViewInject(R.id.img_pager)
	private ViewPager mBannerPager;// 顶部图片滚动
	@ViewInject(R.id.progress_layout)
	private FrameLayout mProgressLayout;// 加载进度
	@ViewInject(R.id.banner_container_layout)
	private FrameLayout mBannerLayout;// 顶部container
	@ViewInject(R.id.top_loading_layout)
	private LinearLayout mTopLoadingLayout;// 顶部正在加载的布局
	private BannerImageAdapter mBannerAdapter;// 顶部图片滚动adapter
	/**
	 * Banners in pager order, so a pager page index is also an index here; onPageSelected reads
	 * the title from it.
	 */
	private LinkedList<BannerModel> mBannerList = new LinkedList<BannerModel>();

	/**
	 * Zero means not yet known; the first banner image whose size is known sets it once, and
	 * updateBannerHeight applies it to mBannerLayout.
	 */
	private int bannerHeight = 0;// banner的高度只取其中一张图片的高度

	private static final int PAGE_SIZE = 10;// 分页大小
	/**
	 * Set true before a bottom-scroll request and reset in every callback and in the offline path,
	 * so overlapping page requests are not started.
	 */
	private boolean isLoadingMore = false;// 正在加載標志位
	/**
	 * Becomes false when a page returns fewer than PAGE_SIZE items or nothing, which stops further
	 * bottom-scroll loads.
	 */
	private boolean isHasMore = true;// 是否有更多標志位
	@ViewInject(R.id.scroll_view)
	private ScrollChangedScrollView mScrollView;

	/**
	 * Every message just applies bannerHeight; instantiateItem sends a delayed empty message when
	 * the height comes from a cached file, so the layout change runs 100 ms later rather than
	 * during instantiateItem.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			updateBannerHeight();
			return true;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the first call inflates, injects and starts loading; later calls reuse rootView, so
		// data is not fetched again when the view is recreated.
		if (rootView == null) {
			HomeActivity activity = (HomeActivity) getActivity();

			rootView = inflater.inflate(R.layout.fragment_schema, container,
					false);
			// Must run before the annotated fields below are used, since this class assigns
			// mListView and the other @ViewInject fields nowhere else.
			autoInjectAllField(rootView);
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.icon_gray_yss)
					.showImageForEmptyUri(R.drawable.icon_gray_yss)
					.showImageOnFail(R.drawable.icon_gray_yss).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).build();

			mLoadingLayout = inflater.inflate(R.layout.loading, null); // 加载布局初始化
			// 实例化控件
			mLoadingBar = (ProgressBar) mLoadingLayout
					.findViewById(R.id.load_bar);
			mLoadingInfoTV = (TextView) mLoadingLayout
					.findViewById(R.id.load_info);
			// The footer is not selectable, so taps on it do not reach onItemClick; with no header
			// views, a row position equals its index in schemas.
			mListView.addFooterView(mLoadingLayout, null, false);
			mAdapter = new SchemaAdapter2(getActivity(), schemas, mListView,
					options, activity.options, activity.mQueue,
					activity.mHttpManager);
			mAdapter.setIsNew(true);
			mListView.setAdapter(mAdapter);
			// 注册对列表进行点击事件的监听
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// onActivityResult reads "position" and "collection_id" back from the result
					// intent to update this same row.
					Intent intent = new Intent(getActivity(),
							SchemaDetailActivity.class);
					intent.putExtra("schemaId", schemas.get(position).schemaId);
					intent.putExtra("position", position);
					startActivityForResult(intent, REQUEST_SCHEMA_DETAIL);
				}
			});

			initViewData();
		}
		// A cached view still attached to an old container would make the framework throw when it
		// is added again, so it is removed first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * 从方案详情返回时刷新对应方案的收藏状态
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logger.i("======onActivityResult");
		if (resultCode == Activity.RESULT_OK) {
			// A missing position (-1) leaves the list unchanged; otherwise a missing or -1
			// collection id sets the row's collection_id to null, any other value is stored, and
			// the list redraws.
			int position = data.getIntExtra("position", -1);
			if (position != -1) {
				int collectionId = data.getIntExtra("collection_id", -1);
				if (collectionId != -1) {
					schemas.get(position).collection_id = collectionId;
				} else {
					schemas.get(position).collection_id = null;
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called and inflate menu_schema.
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		logger.i("=====onstart");
	}

	private void initViewData() {
		// Only reaching the bottom matters: it shows the footer progress and fetches the next page
		// unless a load is running or the last page was short.
		mScrollView.setOnScrollViewChangedListener(new ScrollChangedScrollView.OnScrollViewChangedListener() {
			@Override
			public void onScrollChanged(int x, int y, int oldX, int oldY) {
			}

			@Override
			public void onScrollToBottom() {
				if (!isLoadingMore && isHasMore) {
					mLoadingBar.setVisibility(View.VISIBLE);
					mLoadingInfoTV.setText(R.string.loading);
					isLoadingMore = true;
					initLatestSchema();
				}
			}
		});
		// Both lists are emptied before loading because every loader appends with addAll.
		mPlateList.clear();
		mBannerList.clear();
		initData();
	}

	private void initData() {
		// Both adapters read the fragment lists directly, so a change to mPlateList or mBannerList
		// followed by notifyDataSetChanged is what refreshes them.
		mPlateAdapter = new PlateAdapter();
		mBannerAdapter = new BannerImageAdapter();
		mBannerPager.setAdapter(mBannerAdapter);
		mIndicator.setViewPager(mBannerPager);
		// Registered on the indicator after it is bound to the pager; onPageSelected shows the
		// selected banner's name.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {
				mViewPagerTipTV.setText(mBannerList.get(index).name);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		mPanelGridView.setAdapter(mPlateAdapter);
		mPanelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Category model = mPlateList.get(position);
				// The tile tagged "MORE" opens the full category screen with the whole mPlateList
				// as JSON; any other tile opens SchemaPlateActivity with its tag and name.
				if ("MORE".equals(model.tag)) {
					Intent intent = new Intent(getActivity(),
							AllSchemaPlateActivity.class);
					intent.putExtra("data", new Gson().toJson(mPlateList));
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							SchemaPlateActivity.class);
					intent.putExtra("tag", model.tag);
					intent.putExtra("name", model.name);
					startActivity(intent);
				}
			}
		});

		// The three loads run independently and may finish in any order; each callback touches its
		// own views, and only the schema load hides mTopLoadingLayout.
		initPlate();
		initBanner();
		initLatestSchema();
	}

	/**
	 * 从网络分页加载最新方案，追加到列表末尾
	 */
	private void initLatestSchema() {
		final HomeActivity activity = (HomeActivity) getActivity();
		if (NetworkUtils.checkNetworkConnectivity(getActivity())) {
			// Zero on the first page; if the last loaded schema has schemaId 57, the next request
			// sends cursor 57 with page size "10".
			int cursorId = getCursorId();
			activity.mHttpManager.getLatestSchema(activity.mQueue, cursorId,
					String.valueOf(PAGE_SIZE),
					new IResponse<List<SchemaModel>>() {
						@Override
						public void onSuccess(List<SchemaModel> response) {
							mTopLoadingLayout.setVisibility(View.GONE);
							isLoadingMore = false;
							if (response != null && !response.isEmpty()) {
								mLoadingBar.setVisibility(View.GONE);
								// A full page of 10 shows "more" and allows the next bottom-scroll
								// load; a page of 7 shows no_more and stops paging.
								if (response.size() < PAGE_SIZE) {
									mLoadingInfoTV.setText(R.string.no_more);
									isHasMore = false;
								} else {
									mLoadingInfoTV.setText(R.string.more);
									isHasMore = true;
								}
								schemas.addAll(response);
								mAdapter.notifyDataSetChanged();
							} else {
								// A null or empty response ends paging, and the footer shows
								// no_more whether or not rows were already loaded.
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
							mTopLoadingLayout.setVisibility(View.GONE);
							isLoadingMore = false;
							mLoadingBar.setVisibility(View.GONE);
							mLoadingInfoTV.setText(R.string.load_error);
						}
					});
		} else {
			// Offline, no request is sent; isHasMore is untouched, so the next bottom scroll
			// checks connectivity again.
			mTopLoadingLayout.setVisibility(View.GONE);
			isLoadingMore = false;
			mLoadingBar.setVisibility(View.GONE);
			mLoadingInfoTV.setText(R.string.network_unavailable);
		}
	}

	/**
	 * Returns the schemaId of the last loaded schema, or 0 when nothing is loaded yet.
	 */
	private int getCursorId() {
		int id = 0;
		if (schemas != null && !schemas.isEmpty()) {
			id = schemas.get(schemas.size() - 1).schemaId;
		}
		return id;
	}

	private void initPlate() {
		final HomeActivity activity = (HomeActivity) getActivity();
		if (NetworkUtils.checkNetworkConnectivity(getActivity())) {
			activity.mHttpManager.getCategory(activity.mQueue, "schema",
					new IResponse<List<Category>>() {
						@Override
						public void onSuccess(List<Category> response) {
							// A successful but empty response still notifies the grid and does not
							// consult the database; the local copy is read only on error or when
							// offline.
							if (response != null && !response.isEmpty()) {
								mPlateList.addAll(response);
							}
							mPlateAdapter.notifyDataSetChanged();
						}

						@Override
						public void onError(ResponseError error) {
							// 如果出错，从本地获取
							CategoryDAO dao = new CategoryDAO(activity
									.getDBHelper());
							List<Category> plateList = dao.queryAll();
							if (plateList != null && !plateList.isEmpty()) {
								mPlateList.addAll(plateList);
								mPlateAdapter.notifyDataSetChanged();
							}
						}
					});
		} else {
			CategoryDAO dao = new CategoryDAO(activity.getDBHelper());
			List<Category> plateList = dao.queryAll();
			if (plateList != null && !plateList.isEmpty()) {
				mPlateList.addAll(plateList);
				mPlateAdapter.notifyDataSetChanged();
			}
		}
	}

	private void initBanner() {
		// Connectivity picks the source; a failed network request also falls back to the database
		// inside getBannerFromNetwork.
		if (NetworkUtils.checkNetworkConnectivity(getActivity())) {
			getBannerFromNetwork();
		} else {
			getBannerFromDatabase();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
		inflater.inflate(R.menu.menu_schema, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The login check comes first: without PROFILE, any item only shows a toast and is
		// reported as handled.
		boolean handled = true;
		if (HealthApplication.PROFILE == null) {
			toastS(R.string.login_first);
		} else {
			Intent intent = null;
			switch (item.getItemId()) {
			case R.id.create_schema:// 跳转至创建方案
				intent = new Intent(getActivity(), SchemaCreator0Activity.class);
				startActivity(intent);
				break;
			case R.id.manage_schema:
				intent = new Intent(getActivity(), SchemaManagerActivity.class);
				startActivity(intent);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	/**
	 * Notifies even when no stored banners are found, so the progress layout is hidden and the
	 * empty container collapses.
	 */
	private void getBannerFromDatabase() {
		logger.i("从数据库获得banner");
		HomeActivity activity = (HomeActivity) getActivity();
		List<BannerModel> modelList = activity.getBannerDAO().queryByLocation(
				"schema");
		if (modelList != null && !modelList.isEmpty()) {
			mBannerList.addAll(modelList);
		}
		notifyBannerAdapter();
	}

	private void getBannerFromNetwork() {
		logger.i("从服务器获得banner数据");
		final HomeActivity activity = (HomeActivity) getActivity();
		activity.mHttpManager.getBanner(activity.mQueue, -1, "schema",
				new IResponse<List<BannerModel>>() {
					@Override
					public void onSuccess(List<BannerModel> response) {
						// Stored "schema" rows are deleted, then replaced by this response, so the
						// database keeps the last successful fetch for offline use.
						BannerDAO dao = activity.getBannerDAO();
						dao.deleteAllByLocation("schema");// 先删除，再将
															// response结果放到数据库
						dao.addBatch(response);
						mBannerList.addAll(response);
						notifyBannerAdapter();
					}

					@Override
					public void onError(ResponseError error) {
						logger.i("获取banner");
						getBannerFromDatabase();
					}
				});
	}

	private void notifyBannerAdapter() {
		// Any banner result hides the progress layout; an empty list hides the whole banner
		// container, otherwise the first title is shown and the pager returns to page 0.
		if (mProgressLayout.getVisibility() == View.VISIBLE) {
			mProgressLayout.setVisibility(View.GONE);
		}
		if (mBannerList.isEmpty()) {
			mBannerLayout.setVisibility(View.GONE);
		} else {
			mBannerLayout.setVisibility(View.VISIBLE);
			mBannerAdapter.notifyDataSetChanged();
			mViewPagerTipTV.setText(mBannerList.get(0).name);
			mBannerPager.setCurrentItem(0);
		}
		mBannerLayout.postInvalidate();
	}

	/**
	 * Called after every pager update through finishUpdate, so until an image sets bannerHeight
	 * the container gets height 0. New LinearLayout params are built on each call with width
	 * matching the parent.
	 */
	private void updateBannerHeight() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.height = bannerHeight;
		mBannerLayout.setLayoutParams(params);
	}

	/**
	 * The pressed image is a copy drawn at alpha 200 out of 255; the empty state set matches every
	 * state, so it is added last because StateListDrawable uses the first entry that matches.
	 */
	private void updateImageSelector(ImageView imageView, Bitmap bmp) {
		StateListDrawable selectorDrawable = new StateListDrawable();
		BitmapDrawable normalDrawable = new BitmapDrawable(getResources(), bmp);
		Bitmap pressedBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(pressedBmp);
		Paint paint = new Paint();
		paint.setAlpha(200);
		canvas.drawBitmap(bmp, 0, 0, paint);
		BitmapDrawable pressedDrawable = new BitmapDrawable(getResources(),
				pressedBmp);
		selectorDrawable.addState(new int[] { android.R.attr.state_pressed },
				pressedDrawable);
		selectorDrawable.addState(new int[] {}, normalDrawable);
		imageView.setImageDrawable(selectorDrawable);
	}

	/**
	 * Scale relative to 320 dpi: 480 dpi gives 1.5 and 320 dpi gives 1.0, which the tile code
	 * treats as no scaling.
	 */
	private float getScaleRatio() {
		int dpi = getResources().getDisplayMetrics().densityDpi;
		return dpi / 320f;
	}

	/**
	 * The same image key always maps to the same cache file, shared by tiles and banners.
	 */
	private String getImageName(String url) {
		return MD5Utils.generatePassword(url) + ".png";
	}

	private class PlateAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Caps the grid at six tiles, so positions 0 to 5 index mPlateList directly.
			return mPlateList.size() <= 6 ? mPlateList.size() : 6;
		}

		@Override
		public Object getItem(int position) {
			return mPlateList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_fragment_schema_plate, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.tip = (TextView) convertView.findViewById(R.id.tip);
				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			Category item = mPlateList.get(position);
			holder.tip.setText(item.name);
			// When checkStorage is false nothing is set on the image, so a recycled view keeps its
			// previous picture.
			if (FileUtils.checkStorage()) {
				if (TextUtils.isEmpty(item.image)) {
					logger.i("default ==========");
					holder.img.setImageResource(R.drawable.icon_plate_default);
				} else {
					String url = CommonUtils.getQiniuUrl(item.image);
					final float ratio = getScaleRatio();
					final String imageName = getImageName(item.image);
					// A cached copy that does not decode (a partial write) is downloaded again.
					Bitmap bmp = FileUtils.isCacheImageFileExists(imageName) ? BitmapFactory.decodeFile(FileUtils
							.getCacheImageFile(imageName).getPath()) : null;
					if (bmp != null) {
						logger.i("cached ==========");
						if (ratio == 1.0f) {
							updateImageSelector(holder.img, bmp);
						} else {
							// Scaling uses the width only and makes a square: a 96x80 icon at
							// ratio 1.5 becomes 144x144.
							int width = (int) (bmp.getWidth() * ratio);
							Bitmap result = Bitmap.createScaledBitmap(bmp,
									width, width, true);
							updateImageSelector(holder.img, result);
						}
					} else {
						logger.i("network request ==========");
						HomeActivity activity = (HomeActivity) getActivity();
						ImageRequest request = new ImageRequest(url,
								new Response.Listener<Bitmap>() {
									@Override
									public void onResponse(Bitmap response) {
										logger.i("response ==========");
										try {
											// Saves the downloaded bitmap as a quality-100 PNG
											// under imageName; write failures are only printed,
											// and the image is still shown.
											FileOutputStream fos = new FileOutputStream(
													FileUtils.getCacheImageFile(imageName));
											response.compress(
													Bitmap.CompressFormat.PNG,
													100, fos);
											fos.flush();
											fos.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
										if (ratio == 1.0f) {
											updateImageSelector(holder.img,
													response);
										} else {
											int width = (int) (response
													.getWidth() * ratio);
											Bitmap result = Bitmap
													.createScaledBitmap(
															response, width,
															width, true);
											updateImageSelector(holder.img,
													result);
										}
									}
								}, 0, 0, Bitmap.Config.RGB_565,
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										// A failed download shows the default plate icon.
										holder.img
												.setImageResource(R.drawable.icon_plate_default);
									}
								});
						activity.mQueue.add(request);
					}
				}
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView img;
			TextView tip;
		}
	}

	private class BannerImageAdapter extends PagerAdapter implements
			IconPagerAdapter {
		@Override
		public int getCount() {
			return mBannerList.size();
		}

		/**
		 * Scales to the screen width while keeping the aspect ratio: on a 1080-pixel screen a
		 * 720x300 image becomes 1080x450; a width equal to the screen's is returned unchanged.
		 */
		private int[] calwh(int width, int height) {
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			int[] result = new int[2];
			float scale = (float) screenWidth / width;// 计算缩放倍数
			if (scale != 1.0f) {// 按屏幕宽度缩放
				result[0] = screenWidth;
				result[1] = (int) (height * scale);
			} else {
				result[0] = width;
				result[1] = height;
			}
			return result;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			updateBannerHeight();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			final ViewPager.LayoutParams params = new ViewPager.LayoutParams();
			imageView.setLayoutParams(params);

			// Captured for the click handler, which opens SchemaDetailActivity with the banner's
			// targetId as schemaId, without expecting a result.
			final BannerModel item = mBannerList.get(position);

			imageView.setClickable(true);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							SchemaDetailActivity.class);
					intent.putExtra("schemaId", item.targetId);
					startActivity(intent);
				}
			});

			if (FileUtils.checkStorage()) {
				if (TextUtils.isEmpty(item.image)) {
					logger.i("default ==========");
					imageView.setImageResource(R.drawable.icon_plate_default);
				} else {
					String url = CommonUtils.getQiniuUrl(item.image);
					final String imageName = getImageName(item.image);
					// A cached copy that does not decode (a partial write) is downloaded again.
					Bitmap bmp = FileUtils.isCacheImageFileExists(imageName) ? BitmapFactory.decodeFile(FileUtils
							.getCacheImageFile(imageName).getPath()) : null;
					if (bmp != null) {
						int[] wh = calwh(bmp.getWidth(), bmp.getHeight());
						params.width = wh[0];
						params.height = wh[1];
						imageView.setLayoutParams(params);
						logger.i("cached ==========" + wh[0] + "," + wh[1]);
						// Only the first banner image with a known size sets bannerHeight; the
						// cached path applies it through mHandler after 100 ms, while the download
						// path below applies it directly.
						if (bannerHeight == 0) {
							bannerHeight = wh[1];
							mHandler.sendEmptyMessageDelayed(0, 100);
						}
						imageView.setImageBitmap(bmp);
					} else {
						logger.i("network request ==========");
						HomeActivity activity = (HomeActivity) getActivity();
						ImageRequest request = new ImageRequest(url,
								new Response.Listener<Bitmap>() {
									@Override
									public void onResponse(Bitmap response) {
										try {
											FileOutputStream fos = new FileOutputStream(
													FileUtils.getCacheImageFile(imageName));
											response.compress(
													Bitmap.CompressFormat.PNG,
													100, fos);
											fos.flush();
											fos.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
										int[] wh = calwh(response.getWidth(),
												response.getHeight());
										params.width = wh[0];
										params.height = wh[1];
										imageView.setLayoutParams(params);
										logger.i("response ==========" + wh[0] + ","
												+ wh[1]);
										if (bannerHeight == 0) {
											bannerHeight = wh[1];
											updateBannerHeight();
										}
										imageView.setImageBitmap(response);
									}
								}, 0, 0, Bitmap.Config.RGB_565,
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
									}
								});
						activity.mQueue.add(request);
					}
				}
			}
			// The view itself is the page key: isViewFromObject compares identity and destroyItem
			// removes this same view.
			container.addView(imageView);
			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ImageView) object);
		}

		@Override
		public int getIconResId(int index) {
			// Returns the page index itself as the icon resource id.
			return index;
		}
	}

}
