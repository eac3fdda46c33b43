/*
 * Shows one category's news as a pull-to-refresh scroll view holding a banner image pager above a
 * news list. The first view creation calls updateData(true, true). Online, page 1 of the news and
 * the banners come from the server; offline, the rows stored for this categoryId are read from the
 * database, with a fallback to the server when none are stored. Pulling down fetches page 1 and
 * the banners again, and pulling up appends rows read from the database after the last shown
 * newsId, or the next server page when the database returns none. mNewsList and mBannerList back
 * the two adapters, and currentPage and isHasMore carry the paging state between loads.
 */
package com.norlador.microhealth.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.norlador.microhealth.R;
import com.norlador.microhealth.db.BannerDAO;
import com.norlador.microhealth.db.NewsDAO;
import com.norlador.microhealth.entity.BannerModel;
import com.norlador.microhealth.entity.NewsItemModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.ui.DynamicDetailWebActivity;
import com.norlador.microhealth.ui.HealthApplication;
import com.norlador.microhealth.ui.HomeActivity;
import com.norlador.microhealth.ui.adapter.NewsAdapter;
import com.norlador.microhealth.ui.widget.ListViewForScrollView;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.NetworkUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.LinkedList;
import java.util.List;

public class NewsItemFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2 {

    /**
     * Number of rows requested per server page; a load-more reply shorter than this marks the end
     * of the list.
     */
    private static final int PAGE_SIZE = 15;

    public static final int STATE_REFRESHING_TOP = 1;
    public static final int STATE_REFRESHING_BOTTOM = 2;
    public static final int STATE_NORMAL = 3;

    private PullToRefreshScrollView mPullScrollView;
    private TextView mViewPagerTipTV;

    private View mRootView;

    private ListViewForScrollView mNewsListView;

    private LinkedList<NewsItemModel> mNewsList = new LinkedList<NewsItemModel>();
    private LinkedList<BannerModel> mBannerList = new LinkedList<BannerModel>();

    private NewsAdapter mNewsAdapter;
    private BannerImageAdapter mBannerAdapter;
    private FrameLayout mProgressLayout;
    private ViewPager mImgPager;
    private CirclePageIndicator mIndicator;
    private DisplayImageOptions options;
    private boolean isInit = false;

    private int fragmentState = STATE_NORMAL;

    private String categoryName;
    private String tag;
    private int categoryId;

    private FrameLayout mBannerLayout;

    private boolean isBannerFinishUpdate = true;
    private boolean isDataFinishUpdate = true;

    private boolean isLoadingMore = false;

    /**
     * Cleared by a short load-more reply and set again by each successful top refresh;
     * onPullUpToRefresh checks it before loading.
     */
    private boolean isHasMore = true;

    /**
     * Next server page for a load-more; a successful top refresh sets it to 2, because a top
     * refresh always fetches page 1.
     */
    private int currentPage = 1;

    private int lastItemIndex = 0;

    /**
     * The values go into the arguments bundle, which the framework keeps when it recreates the
     * fragment, and onCreate reads them back from there.
     */
    public static NewsItemFragment newInstance(String categoryName, String tag, int categoryId) {
        NewsItemFragment fragment = new NewsItemFragment();

        Bundle args = new Bundle();
        args.putString("categoryName", categoryName);
        args.putString("tag", tag);
        args.putInt("categoryId", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryName = getArguments().getString("categoryName");
        tag = getArguments().getString("tag");
        categoryId = getArguments().getInt("categoryId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Build the view only once and reuse it afterwards
        if (null == mRootView) {

            // Listeners, adapters and the first load are set up only inside this block, so they
            // run once per fragment instance rather than on each view recreation.
            mRootView = inflater.inflate(R.layout.fragment_news_item, container, false);

            mPullScrollView = (PullToRefreshScrollView) mRootView.findViewById(R.id.pull_refresh_scrollview);

            mProgressLayout = (FrameLayout) mRootView.findViewById(R.id.progress_layout);

            mImgPager = (ViewPager) mRootView.findViewById(R.id.img_pager);
            mIndicator = (CirclePageIndicator) mRootView.findViewById(R.id.pager_indicator);
            mBannerLayout = (FrameLayout) mRootView.findViewById(R.id.banner_container_layout);

            mNewsListView = (ListViewForScrollView) mRootView.findViewById(R.id.news_list);
            mViewPagerTipTV = (TextView) mRootView.findViewById(R.id.pager_title);

            mPullScrollView.setOnRefreshListener(this);
            // BOTH mode lets the same listener receive pulls from the top (refresh) and from the
            // bottom (load more).
            mPullScrollView.setMode(PullToRefreshBase.Mode.BOTH);

            mNewsAdapter = new NewsAdapter(mNewsList, getActivity(), options);

            //图片轮播adapter
            mBannerAdapter = new BannerImageAdapter();

            //assign adapter
            mNewsListView.setAdapter(mNewsAdapter);
            mImgPager.setAdapter(mBannerAdapter);

            mIndicator.setViewPager(mImgPager);
            mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // position indexes mBannerList directly, as the banner adapter's pages do.
                    mViewPagerTipTV.setText(mBannerList.get(position).name);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            LoadingLayout layout = mPullScrollView.getHeaderLayout();
            layout.setLoadingDrawable(getResources().getDrawable(R.drawable.default_ptr_rotate));
            layout.setTextColor(getResources().getColor(R.color.main_green));

            //初始化配置
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon_news_default_bg)
                    .showImageForEmptyUri(R.drawable.icon_news_default_bg)
                    .showImageOnFail(R.drawable.icon_news_default_bg)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            //list item点击监听
            mNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The click position is used directly as the index into mNewsList, and the
                    // item's dynamic_id opens the detail page.
                    NewsItemModel model = mNewsList.get(position);
                    Intent intent = new Intent(getActivity(),
                            DynamicDetailWebActivity.class);
                    intent.putExtra("_id", model.dynamic_id);
                    intent.putExtra("position_tag", "start");
                    startActivity(intent);

                }
            });

            // First load with a top refresh, so paging starts from server page 1 or database
            // cursor 0.
            updateData(true, true);
        }

        //mRootView can not have another parent view
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            // The cached view may still be attached to the container it was first returned to, and
            // adding a view that still has a parent throws IllegalStateException.
            parent.removeView(mRootView);
        }

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        logger.i("============onDestroy");
        super.onDestroy();
    }

    private boolean isLogin() {
        return HealthApplication.PROFILE != null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void getBannerFromNetwork(final boolean isTopRefresh) {

        logger.i("从服务器获得banner数据");
        final HomeActivity activity = (HomeActivity) getActivity();

        activity.mHttpManager.getBanner(activity.mQueue, categoryId, "article", new IResponse<List<BannerModel>>() {
            @Override
            public void onSuccess(final List<BannerModel> response) {
                logger.i("d=====222222");
                final BannerDAO dao = activity.getBannerDAO();
                logger.i("d=====4444");
                // On a top refresh the shown banners and this category's stored banners are
                // replaced by the reply; otherwise the reply is appended. In both cases the reply
                // is stored.
                if (isTopRefresh) {
                    mBannerList.clear();
                    mBannerList.addAll(response);
                    dao.deleteAllBycategoryId(categoryId);
                } else {
                    mBannerList.addAll(response);
                }
                dao.addBatch(response);
                if (mProgressLayout.getVisibility() == View.VISIBLE) {
                    mProgressLayout.setVisibility(View.GONE);
                }
                logger.i("d=====55555");

                notifyBannerAdapter();


            }

            @Override
            public void onError(ResponseError error) {
                logger.i("获取label失败");

                // A null error and a non-null one show different toasts, and only the non-null one
                // is logged; a banner error leaves the progress layout as it is.
                if (null == error) {
                    toastCS("服务器出问题了，请稍后再试");
                } else {
                    //FIXME 出现异常的情况应该如何处理，现在只是使用了toast提醒
                    toastCS("加载失败");
                    logger.e(error.shortDetail);
                }

            }
        });
    }

    /**
     * An empty list hides the whole banner area. Otherwise the caption shows the first banner and
     * the pager resets to page 0; with exactly one banner the dots are hidden but keep their
     * space.
     */
    private void notifyBannerAdapter() {
        if (mBannerList.isEmpty()) {
            mBannerLayout.setVisibility(View.GONE);
        } else {
            mBannerLayout.setVisibility(View.VISIBLE);
            mViewPagerTipTV.setText(mBannerList.get(0).name);
            mBannerAdapter.notifyDataSetChanged();
            mImgPager.setCurrentItem(0);

            if(mBannerList.size() == 1) {
                mIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void getDataFromNetwork(final boolean isTopRefresh) {

        logger.i("从服务器获得动态数据");
        final HomeActivity activity = (HomeActivity) getActivity();

        // The page number is 1 for a top refresh and currentPage otherwise.
        activity.mHttpManager.getNewsByCategory(activity.mQueue, categoryId , PAGE_SIZE, isTopRefresh ? 1 : currentPage, tag, new IResponse<List<NewsItemModel>>() {
            @Override
            public void onSuccess(final List<NewsItemModel> response) {
                // Ends the pull animation first, so it stops for either kind of load.
                mPullScrollView.onRefreshComplete();

                logger.i("获取labelsss");
                final NewsDAO dao = activity.getNewsDAO();
                // A top refresh replaces the list and this category's stored rows, and the next
                // load-more asks for page 2.
                if (isTopRefresh) {
                    mNewsList.clear();
                    mNewsList.addAll(response);
                    dao.deleteAllByCategoryId(categoryId);
                    currentPage = 2;
                    isHasMore = true;
                } else {
                    mNewsList.addAll(response);

                    // Example: with currentPage at 2, a reply of 15 rows is appended and
                    // currentPage moves to 3. A reply of 7 is appended, leaves currentPage at 2
                    // and clears isHasMore, so later pulls up stop at once.
                    if (response.size() < PAGE_SIZE) {
                        isHasMore = false;
                    } else {
                        currentPage ++;
                    }
                }
                // Stores the reply so that the offline first load and a database load-more can
                // read it later.
                dao.addBatch(response);
                if(mProgressLayout.getVisibility()==View.VISIBLE) {
                    mProgressLayout.setVisibility(View.GONE);
                }

                //refresh listView
                mNewsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ResponseError error) {
                logger.i("获取label失败");
                mPullScrollView.onRefreshComplete();
                if (null == error) {
                    toastCS("服务器出问题了，请稍后再试");
                } else {
                    //FIXME 出现异常的情况应该如何处理，现在只是使用了toast提醒
                    toastCS("加载失败");
                    logger.e(error.shortDetail);
                }
                // The progress layout is hidden on error too, so a failed first load does not
                // leave the spinner showing.
                if(mProgressLayout.getVisibility()==View.VISIBLE) {
                    mProgressLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Passes cursor 0 for a top refresh, and otherwise the newsId of the last shown item from
     * getCursorId, with this categoryId.
     */
    private List<NewsItemModel> getDataFromDatabase(boolean isTopRefresh) {
        logger.i("从数据库获得数据" + categoryId);
        final HomeActivity activity = (HomeActivity) getActivity();
        final NewsDAO dao = activity.getNewsDAO();

        List<NewsItemModel> modelList;

        if (isTopRefresh) {
            modelList = dao.queryByCursorId(0, categoryId);
        } else {
            modelList = dao.queryByCursorId(getCursorId(), categoryId);
        }

        return modelList;
    }

    private List<BannerModel> getBannerFromDatabase(boolean isTopRefresh) {
        logger.i("从数据库获得banner" + categoryId);
        final HomeActivity activity = (HomeActivity) getActivity();
        final BannerDAO dao = activity.getBannerDAO();

        return dao.queryBycategoryId(categoryId);
    }

    /**
     * isFirstLoad chooses between the startup path and the pull path; isTopRefresh chooses between
     * page 1 and the next page.
     */
    private void updateData(boolean isFirstLoad, boolean isTopRefresh) {
        isBannerFinishUpdate = false;
        isDataFinishUpdate = false;

        if (isFirstLoad) {
            logger.i("第一次加载");

            // Online first load: news and banners both come from the server, and each reply
            // replaces its list and its stored rows.
            if (NetworkUtils.checkNetworkConnectivity(getActivity())) {
                getDataFromNetwork(true);
                getBannerFromNetwork(true);

            } else {
                //从数据库获取数据
                List<NewsItemModel> modelList = getDataFromDatabase(true);
                List<BannerModel> bannerList = getBannerFromDatabase(true);

                logger.i("第一次加载,从数据库中获得的数据：" + modelList.size());

                // Offline first load: stored rows fill the list directly, and the server is tried
                // only when none are stored.
                if (modelList == null || modelList.isEmpty()) {
                    //从网络获取数据
                    getDataFromNetwork(true);
                } else {
                    if (mProgressLayout.getVisibility() == View.VISIBLE) {
                        mProgressLayout.setVisibility(View.GONE);
                    }
                    mNewsList.addAll(modelList);
                    mNewsAdapter.notifyDataSetChanged();
                }

                if (bannerList == null || bannerList.isEmpty()) {
                    //从网络获取数据
                    getBannerFromNetwork(true);
                } else {
                    mBannerList.addAll(bannerList);
                    notifyBannerAdapter();
                }

            }
        } else {
            logger.i("其他加载");
            // A pull down always goes to the server, with no connectivity check.
            if (isTopRefresh) {
                getDataFromNetwork(true);
                getBannerFromNetwork(true);

            } else {
                //从数据库获取数据
                List<NewsItemModel> modelList = getDataFromDatabase(false);

                // Load more: stored rows are appended first, and the next server page is requested
                // only when there are none. On the database branch, isHasMore and currentPage stay
                // as they are.
                if (modelList == null || modelList.isEmpty()) {
                    getDataFromNetwork(false);
                } else {
                    mNewsList.addAll(modelList);
                    mNewsAdapter.notifyDataSetChanged();
                    isDataFinishUpdate = true;
                    // The database branch ends the pull here, because no network callback will do
                    // it.
                    mPullScrollView.onRefreshComplete();
                }

                // Each load-more also reloads the stored banners, which replaces mBannerList and
                // resets the pager to its first page.
                List<BannerModel> bannerList = getBannerFromDatabase(true);

                if (bannerList == null || bannerList.isEmpty()) {
                    //从网络获取数据
                    getBannerFromNetwork(true);
                } else {
                    mBannerList.clear();
                    mBannerList.addAll(bannerList);
                    notifyBannerAdapter();
                }

            }
        }
    }

    /**
     * Returns the newsId of the last item in mNewsList, or 0 when the list is empty; for example,
     * items with ids 40, 38 and 35 give 35.
     */
    private int getCursorId() {
        int id = 0;
        if (mNewsList != null && !mNewsList.isEmpty()) {
            id = mNewsList.get(mNewsList.size() - 1).newsId;
        }

        return id;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Builds the stamp shown under the pull header as the last update time, with the date and
        // time abbreviated.
        String label = DateUtils.formatDateTime(getActivity(),
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        logger.i("onPullDownToRefresh");
        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        updateData(false, true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // A short page has marked the end: nothing more to read.
        if (!isHasMore) {
            refreshView.onRefreshComplete();
            return;
        }
        //从获取数据库中读取下一页，如果有，则拼接。如果无，则取网络数据
        updateData(false, false);
    }

    /**
     * Pages are ImageViews built on demand in instantiateItem, one per entry of mBannerList, and
     * each ImageView is also the key object returned to the ViewPager.
     */
    private class BannerImageAdapter extends PagerAdapter implements IconPagerAdapter {

        @Override
        public int getCount() {
            return mBannerList.size();
        }

        // Scales the image size to the screen width, keeping the aspect ratio
        private int[] calwh(int w, int h) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            int[] result = new int[2];
            // Example: on a 1080 px screen, a 720×360 image gives a scale of 1.5 and a result of
            // 1080×540; an image already 1080 wide is returned unchanged, and a wider one is
            // scaled down the same way.
            float scale = (float) screenWidth / w;
            if (scale != 1) {
                result[0] = screenWidth;
                result[1] = (int) (h * scale);
            } else {
                result[0] = w;
                result[1] = h;
            }

            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView imageView = new ImageView(getActivity());
            //TODO 根据图片实际大小自适应屏幕
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            final ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            imageView.setLayoutParams(params);

            final BannerModel item = mBannerList.get(position);
            // A maxWidth and maxHeight of 0 make Volley decode the bitmap at full size, and
            // RGB_565 uses two bytes per pixel with no alpha.
            ImageRequest imageRequest = new ImageRequest(
                    CommonUtils.getQiniuUrl(item.image),
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(final Bitmap response) {

                            int[] wh = calwh(response.getWidth(), response.getHeight());

                            // The page and the whole banner area both take the scaled size, so the
                            // banner height follows the image that loaded last.
                            params.width = wh[0];
                            params.height = wh[1];

                            imageView.setLayoutParams(params);

                            LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            bannerParams.width = wh[0];
                            bannerParams.height = wh[1];
                            mBannerLayout.setLayoutParams(bannerParams);

                            imageView.setImageBitmap(response);

                            // The click listener is set only after the image arrives, so a page
                            // whose image fails to load stays blank and does nothing when tapped.
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(getActivity(),
                                            DynamicDetailWebActivity.class);
                                    intent.putExtra("_id", item.targetId);
                                    intent.putExtra("position_tag", "start");
                                    startActivity(intent);

                                }
                            });
                        }
                    },
                    0 /* 不限制了 */,
                    0 /* 不限制了 */,
                    Bitmap.Config.RGB_565,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //nothing to do
                        }
                    });
            HomeActivity activity = (HomeActivity) getActivity();
            // The request goes through the activity's shared Volley queue, so the image arrives
            // asynchronously after the page has been returned.
            activity.mQueue.add(imageRequest);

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
            return index;
        }
    }
}
