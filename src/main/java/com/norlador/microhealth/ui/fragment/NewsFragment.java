/*
 * Shows the news categories as tabs over a ViewPager, with one NewsItemFragment page per category.
 * On the first onStart, initLabels loads the category list from the server when a network is
 * available, or from the local category table when it is not. It fills mCategoryList, fragments
 * and labelPositionMap in the same order, and initData then tells the pager adapter and the tab
 * indicator to rebuild. The adapter reads the page count and titles from mCategoryList and the
 * pages from fragments, so the two lists must keep the same length and order.
 */
package com.norlador.microhealth.ui.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norlador.microhealth.R;
import com.norlador.microhealth.db.CategoryDAO;
import com.norlador.microhealth.entity.Category;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.ui.HomeActivity;
import com.norlador.microhealth.utils.NetworkUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFragment extends BaseFragment {

    /**
     * Backs the tab count and the tab titles, and is filled in the same order as fragments.
     */
    private List<Category> mCategoryList = new ArrayList<Category>();

    private boolean isInit = false;
    public List<NewsItemFragment> fragments = new ArrayList<NewsItemFragment>();
    /**
     * Maps a categoryId to its index in fragments; if an id repeats, the later index wins.
     */
    private Map<Integer, Integer> labelPositionMap = new HashMap<Integer, Integer>();

    private NewsItemAdapter mNewsPagerAdapter;
    private LinearLayout mProgressLayout;
    private ViewPager mViewPager;
    private TabPageIndicator mIndicator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mIndicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        mProgressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        // A view made again skips initLabels in onStart, so it starts without the progress.
        if (isInit) {
            mProgressLayout.setVisibility(View.GONE);
        }

        logger.i("view pager: " + mViewPager + " == " + mProgressLayout);
        mNewsPagerAdapter = new NewsItemAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mNewsPagerAdapter);
        // ViewPager raises any limit below 1 to 1, so one neighbouring page on each side is still
        // kept alive.
        mViewPager.setOffscreenPageLimit(0);
        mIndicator.setViewPager(mViewPager);

        return view;
    }

    /**
     * The id must be one added by initLabels; for an unknown id the map returns null, and unboxing
     * it throws NullPointerException.
     */
    public NewsItemFragment getFragmentByLabelId(int labelId) {
        return fragments.get(labelPositionMap.get(labelId));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
        // isInit is set as soon as initLabels returns, before any network reply, so a later
        // onStart never sends a second request even while the first is pending.
        if (!isInit) {
            initLabels();
            isInit = true;
        }
    }

    private void initLabels() {
        // The host must be a HomeActivity, which supplies the database helper, the HTTP manager
        // and the request queue.
        final HomeActivity activity = (HomeActivity) getActivity();

        final CategoryDAO categoryDAO = new CategoryDAO(activity.getDBHelper());

        mCategoryList.clear();
        boolean isConnectNetwork = NetworkUtils.checkNetworkConnectivity(activity);

        if (isConnectNetwork) {
            // Online path: a non-empty reply replaces the stored categories. On an error a toast
            // says so and the progress layout is hidden; on an empty reply nothing is added and
            // the progress layout stays visible.
            activity.mHttpManager.getCategory(activity.mQueue, "article", new IResponse<List<Category>>() {
                @Override
                public void onSuccess(List<Category> response) {
                    if (response != null && !response.isEmpty()) {
                        mCategoryList.addAll(response);
                        //TODO 只清除这一类的数据
                        categoryDAO.deleteAllData();
                        categoryDAO.addBatch(response);
                        mProgressLayout.setVisibility(View.GONE);

                        int index = 0;

                        for (Category item : response) {
                            fragments.add(NewsItemFragment.newInstance(item.name, item.tag, item.categoryId));
                            // Example: categories with ids 7 and 9 become fragments[0] and
                            // fragments[1], with map entries 7→0 and 9→1.
                            labelPositionMap.put(item.categoryId, index++);
                        }
                        initData();
                    }
                }

                @Override
                public void onError(ResponseError error) {
                    toastCS("加载失败");
                    mProgressLayout.setVisibility(View.GONE);
                }
            });
        } else {
            // Offline path: uses the categories stored by the last successful online load, and
            // hides the progress layout whether or not any were found.
            List<Category> tmpList = categoryDAO.queryAll();

            if (tmpList != null && !tmpList.isEmpty()) {
                mCategoryList.addAll(tmpList);

                int index = 0;

                for (Category item : tmpList) {
                    fragments.add(NewsItemFragment.newInstance(item.name, item.tag, item.categoryId));
                    labelPositionMap.put(item.categoryId, index++);
                }

                initData();
            }

            mProgressLayout.setVisibility(View.GONE);
        }
    }

    private void initData() {
        logger.i("======label size: " + mCategoryList.size());
        // Both must be told: the pager so that it recounts its pages, and the indicator so that it
        // rebuilds its tabs from the new titles.
        mNewsPagerAdapter.notifyDataSetChanged();
        mIndicator.notifyDataSetChanged();
    }

    /**
     * Serves the prebuilt instances from fragments as pages; a FragmentStatePagerAdapter may drop
     * a page's view and state once it leaves the offscreen range and ask getItem for it again
     * later.
     */
    class NewsItemAdapter extends FragmentStatePagerAdapter {
        public NewsItemAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            logger.i("getItem");
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mCategoryList.get(position).name;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            logger.i("instantiateItem");
            return super.instantiateItem(container, position);
        }

        @Override
        public Parcelable saveState() {
            logger.i("saveState");
            return super.saveState();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            logger.i("destroyItem");
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mCategoryList.size();
        }
    }
}
