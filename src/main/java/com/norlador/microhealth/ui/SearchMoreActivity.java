/*
 * Searches one of four kinds of content (schemas, articles, dynamics or users), chosen by the
 * "type" intent extra, and shows pages of results in one list with a loading footer. initView
 * builds the image options, action bar, loading dialog and list, and picks the adapter and click
 * handler for that type. It then runs a first search if a "keyword" extra is present. search sends
 * one request through HttpManager on the Volley queue; the callback parses the "hits" array into
 * the current type's list, updates the footer and the total tip, advances the page and clears the
 * isSearching and isLoadingMore flags that gate new requests. Scrolling to the last row while idle
 * loads the next page, and the keyboard search action starts over from page 1.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.DynamicModel;
import com.norlador.microhealth.entity.NewsItemJSONModel;
import com.norlador.microhealth.entity.NewsItemModel;
import com.norlador.microhealth.entity.SearchSchemaModel;
import com.norlador.microhealth.entity.SearchUserModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.adapter.DynamicAdapter;
import com.norlador.microhealth.ui.adapter.NewsAdapter;
import com.norlador.microhealth.ui.adapter.SearchSchemaAdapter;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.LoadingDialog;
import com.norlador.microhealth.utils.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves the one result type fixed in initView; the four model lists exist side by
 * side, but only the list matching mCurrentType is ever filled or bound to the ListView.
 */
public class SearchMoreActivity extends BaseActivity {

    /**
     * These codes are read from the "type" extra into mCurrentType, passed to
     * HttpManager.searchMore, and used by every switch to choose the list, adapter and tip text.
     */
    public static final int TYPE_SCHEMA = 1;
    public static final int TYPE_ARTICLE = 2;
    public static final int TYPE_DYNAMIC = 3;
    public static final int TYPE_USER = 4;

    /**
     * Rows requested per page; a response with fewer hits than this is treated as the last page,
     * e.g. 9 hits for a request of 15 sets isHasMore to false and shows no_more in the footer.
     */
    private static final int PAGE_SIZE = 15;
    public HttpManager mHttpManager = new HttpManager();
    /**
     * Created in initView with SslHttpStack, cancelled by the "search_more" tag when the dialog is
     * cancelled, and stopped in onDestroy.
     */
    public RequestQueue mQueue;

    @ViewInject(R.id.list)
    private ListView mDataListView;
    @ViewInject(R.id.tip)
    private TextView mTipView;

    private EditText mSearchET;

    private LoadingDialog mLoadingDialog;
    private boolean isSearching = false;
    /**
     * Stays TYPE_SCHEMA when the intent carries no "type" extra.
     */
    private int mCurrentType = TYPE_SCHEMA;

    /**
     * Avatar options, used by the user rows and by DynamicAdapter; normalImageOptions goes to
     * DynamicAdapter as well, and newsOptions to NewsAdapter.
     */
    public DisplayImageOptions options;
    public DisplayImageOptions normalImageOptions;
    public DisplayImageOptions newsOptions;

    /**
     * isHasMore is rewritten from every successful response; mCurrentPage is 1-based, reset to 1
     * on a new search and incremented only after a response is fully parsed.
     */
    private boolean isLoadingMore = false;
    private boolean isHasMore = true;
    private int mCurrentPage = 1;
    /**
     * Written by onScroll and compared in onScrollStateChanged against the last index of the
     * current list.
     */
    private int lastItemIndex = 0;
    /**
     * Footer row with a progress bar and status text, shared by every result type.
     */
    private View mLoadingLayout;
    private ProgressBar mLoadingBar;
    private TextView mLoadingInfoTV;

    /**
     * The adapters hold these same list objects, and FriendsAdapter reads mUserModelList directly,
     * so lists are mutated in place and each change is followed by notifyDataSetChanged.
     */
    private LinkedList<DynamicModel> mDynamicModelList = new LinkedList<>();
    private LinkedList<NewsItemModel> mNewsModelList = new LinkedList<>();
    private List<SearchSchemaModel> mSchemaModelList = new ArrayList<>();
    private List<SearchUserModel> mUserModelList = new ArrayList<>();

    private DynamicAdapter mDynamicAdapter;
    private NewsAdapter mNewsAdapter;
    private SearchSchemaAdapter mSchemaAdapter;
    private FriendsAdapter mUserAdapter;


    @Override
    public void initView() {
        // One queue per activity with its own HTTP stack; every search request goes through it.
        mQueue = Volley.newRequestQueue(SearchMoreActivity.this,new SslHttpStack());
        // Avatar placeholder for loading, empty URI and failure, cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_avatar)
                .showImageForEmptyUri(R.drawable.icon_default_avatar)
                .showImageOnFail(R.drawable.icon_default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // normalImageOptions and newsOptions are built the same way, with the news background as
        // placeholder.
        normalImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_news_default_bg)
                .showImageForEmptyUri(R.drawable.icon_news_default_bg)
                .showImageOnFail(R.drawable.icon_news_default_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        newsOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_news_default_bg)
                .showImageForEmptyUri(R.drawable.icon_news_default_bg)
                .showImageOnFail(R.drawable.icon_news_default_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // The home button is shown as an up arrow, and onOptionsItemSelected finishes the activity
        // when it is pressed.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.search_hint);
        mLoadingDialog = new LoadingDialog(getContext());
        mLoadingDialog.setText(R.string.searching);
        // Touching outside the dialog cancels it. That cancels every request in mQueue tagged
        // "search_more", whose callbacks then never run, so the flags are cleared here.
        mLoadingDialog.setCanceledOnTouchOutside(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                logger.i("cancel search_more");
                mQueue.cancelAll("search_more");
                isSearching = false;
                isLoadingMore = false;
            }
        });
        mSearchET = (EditText) findViewById(R.id.search_info);
        // Runs a new search on the keyboard search or send action, or on an Enter key event; event
        // is null for plain IME actions, hence the guard before getKeyCode.
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || KeyEvent.KEYCODE_ENTER == (event != null ? event.getKeyCode() : 0)) {
                    search(true);
                    handled = true;
                }
                return handled;
            }
        });
        // Fixes the result type for the life of the activity; it is read before the adapter switch
        // below, which depends on it.
        Intent intent = getIntent();
        if (intent != null) {
            mCurrentType = intent.getIntExtra("type", TYPE_SCHEMA);
        }
        // Inflated with no parent because ListView owns footer layout. It is added as
        // unselectable, so taps on it reach no item listener. It is added before setAdapter, so
        // the list wraps whichever adapter is set in a HeaderViewListAdapter, which search unwraps
        // to refresh.
        mLoadingLayout = getLayoutInflater().inflate(R.layout.loading, null);
        mLoadingBar = (ProgressBar) mLoadingLayout.findViewById(R.id.load_bar);
        mLoadingInfoTV = (TextView) mLoadingLayout.findViewById(R.id.load_info);
        mDataListView.addFooterView(mLoadingLayout, null, false);
        mDataListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Size of the list for the current type, used to tell whether the last data row is
                // on screen.
                int total = 0;
                switch (mCurrentType) {
                    case TYPE_SCHEMA:
                        total = mSchemaModelList.size();
                        break;
                    case TYPE_ARTICLE:
                        total = mNewsModelList.size();
                        break;
                    case TYPE_DYNAMIC:
                        total = mDynamicModelList.size();
                        break;
                    case TYPE_USER:
                        total = mUserModelList.size();
                        break;
                }
                logger.i("onScrollStateChanged===" + lastItemIndex + "===" + (total -1));
                // Example: with 15 rows loaded, total - 1 is 14; once scrolling stops with
                // lastItemIndex at 14, the next page is requested, unless one is already loading
                // or the previous page came back short.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemIndex == total - 1) {
                    if (!isLoadingMore && isHasMore) {
                        mLoadingBar.setVisibility(View.VISIBLE);
                        mLoadingInfoTV.setText(R.string.loading);
                        // isLoadingMore is cleared only in the response callbacks and on a
                        // cancel, so it blocks repeated triggers while a page is in flight.
                        isLoadingMore = true;
                        search(false);
                    }
                }
            }

            // Example: 15 rows plus the footer, firstVisibleItem 8 and visibleItemCount 8 show
            // positions 8 to 15. Position 15 is the footer, so lastItemIndex is 14.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // index of the last visible data row, not counting the footer
                lastItemIndex = firstVisibleItem + visibleItemCount -1 -1;
                logger.i("onScroll===" + lastItemIndex + "===" + firstVisibleItem
                        + "===" + visibleItemCount + "===" + totalItemCount);
            }
        });
        // Sets the hint, adapter and click target for the type. The list has no header views, so a
        // click position indexes the backing list directly.
        switch (mCurrentType) {
            case TYPE_SCHEMA:
                mSearchET.setHint("搜索方案");
                mSchemaAdapter = new SearchSchemaAdapter(this);
                mSchemaAdapter.setData(mSchemaModelList);
                mDataListView.setAdapter(mSchemaAdapter);
                mDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SearchSchemaModel model = mSchemaModelList.get(position);
                        Intent intent = new Intent(getContext(), SchemaDetailActivity.class);
                        // The schema detail screen is opened with the clicked item's id under
                        // "schemaId".
                        intent.putExtra("schemaId", model.id);
                        startActivity(intent);
                    }
                });
                break;
            case TYPE_ARTICLE:
                mSearchET.setHint("搜索资讯");
                mNewsAdapter = new NewsAdapter(mNewsModelList, getContext(),newsOptions);
                mDataListView.setAdapter(mNewsAdapter);
                mDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Articles and dynamics both open DynamicDetailWebActivity, keyed by the
                        // dynamic id carried in each model.
                        NewsItemModel model = mNewsModelList.get(position);
                        Intent intent = new Intent(getContext(), DynamicDetailWebActivity.class);
                        intent.putExtra("_id", model.dynamic_id);
                        intent.putExtra("position_tag", "start");
                        startActivity(intent);
                    }
                });
                break;
            case TYPE_DYNAMIC:
                mSearchET.setHint("搜索动态");
                mDynamicAdapter = new DynamicAdapter(mDynamicModelList, getContext(),options,normalImageOptions);
                mDataListView.setAdapter(mDynamicAdapter);
                mDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DynamicModel model = mDynamicModelList.get(position);
                        Intent intent = new Intent(getContext(), DynamicDetailWebActivity.class);
                        intent.putExtra("_id", model.dynamicId);
                        intent.putExtra("position_tag", "start");
                        startActivity(intent);
                    }
                });
                break;
            case TYPE_USER:
                mSearchET.setHint("搜索用户");
                mUserAdapter = new FriendsAdapter();
                mDataListView.setAdapter(mUserAdapter);
                mDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Opens the profile of the clicked user, keyed by SearchUserModel.id.
                        Intent intent = new Intent(getContext(), PersonalHomeActivity.class);
                        intent.putExtra("userId", mUserModelList.get(position).id);
                        startActivity(intent);
                    }
                });

                break;
        }

        // A keyword passed in by the caller fills the field and starts the first search at once.
        // Without one, the footer stays invisible until a response puts rows in the list.
        String keyword = getIntent().getStringExtra("keyword");
        if (!TextUtils.isEmpty(keyword)) {
            mSearchET.setText(keyword);
            search(true);
        } else {
            mLoadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends one page request for the field's text. isNewSearch true restarts from page 1 with
     * emptied lists, and false appends the page at mCurrentPage. An empty field or a request still
     * in flight makes the call a no-op.
     */
    private void search(boolean isNewSearch) {
        String content = mSearchET.getText().toString();
        // isSearching stays true until onSuccess or onError runs or the dialog is cancelled, so
        // at most one request is outstanding.
        if (!TextUtils.isEmpty(content) && !isSearching) {
            // All four lists are cleared, not only the current one, and the wrapped adapter is
            // notified so the old rows disappear before the new response arrives.
            if (isNewSearch) {
                mCurrentPage = 1;
                mDynamicModelList.clear();
                mNewsModelList.clear();
                mSchemaModelList.clear();
                mUserModelList.clear();
                ((BaseAdapter) ((HeaderViewListAdapter) mDataListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            }
            // The dialog shows for load-more too, so cancelling it by touching outside also aborts
            // a page load.
            mLoadingDialog.show();
            isSearching = true;
            // Passes the type, 1-based page, PAGE_SIZE and raw text; the callbacks below run after
            // the response and touch the views directly.
            mHttpManager.searchMore(mQueue, mCurrentType, mCurrentPage, PAGE_SIZE,content, new IResponse<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // "total" is only shown in the tip text; if it or "hits" is missing, a
                        // JSONException skips the rest of the block, but the flags below are still
                        // cleared.
                        int total = response.getInt("total");
                        Gson gson = new Gson();
                        JSONArray array = response.getJSONArray("hits");
                        // The spinner is hidden whatever the page size; only the footer text
                        // differs between "more" and "no more".
                        mLoadingBar.setVisibility(View.GONE);
                        if (array.length() < PAGE_SIZE) {
                            isHasMore = false;
                            mLoadingInfoTV.setText(R.string.no_more);
                        } else {
                            isHasMore = true;
                            mLoadingInfoTV.setText(R.string.more);
                        }
                        switch (mCurrentType) {
                            case TYPE_SCHEMA:
                                mTipView.setText("共找到" + total + "条方案");
                                // Gson maps the "hits" array onto the schema model; a null result
                                // adds nothing.
                                List<SearchSchemaModel> schemaResult = gson.fromJson(array.toString(), new TypeToken<List<SearchSchemaModel>>(){}.getType());
                                if (schemaResult != null) {
                                    mSchemaModelList.addAll(schemaResult);
                                }
                                // The footer becomes visible only once the list has rows, so an
                                // empty first search leaves it hidden.
                                if (!mSchemaModelList.isEmpty()) {
                                    mLoadingLayout.setVisibility(View.VISIBLE);
                                }
                                mSchemaAdapter.notifyDataSetChanged();
                                break;
                            case TYPE_ARTICLE:
                                mTipView.setText("共找到" + total + "条资讯");
                                // Article hits are parsed into NewsItemJSONModel and copied into
                                // the NewsItemModel the adapter shows: id becomes newsId, name
                                // becomes title, and avatar and nickname come from the nested user
                                // object.
                                List<NewsItemJSONModel> result = gson.fromJson(array.toString(), new TypeToken<List<NewsItemJSONModel>>() {
                                }.getType());
                                List<NewsItemModel> list = new ArrayList<>();
                                if (result != null && !result.isEmpty()) {
                                    for (NewsItemJSONModel model : result) {
                                        NewsItemModel item = new NewsItemModel();
                                        item.collectionNum = model.collectionNum;
                                        item.commentNum = model.commentNum;
                                        item.cover = model.cover;
                                        item.newsId = model.id;
                                        item.title = model.name;
                                        item.updateTime = model.updateTime;
                                        item.userAvatar = model.user.avatar;
                                        item.userId = model.userId;
                                        item.userNickName = model.user.nickName;
                                        item.dynamic_id = model.dynamic_id;
                                        list.add(item);
                                    }
                                }
                                if (list != null && !list.isEmpty()) {
                                    mNewsModelList.addAll(list);
                                }
                                if (!mNewsModelList.isEmpty()) {
                                    mLoadingLayout.setVisibility(View.VISIBLE);
                                }
                                mNewsAdapter.notifyDataSetChanged();
                                break;
                            case TYPE_DYNAMIC:
                                mTipView.setText("共找到" + total + "条动态");
                                List<DynamicModel> resultDynamic = gson.fromJson(array.toString(), new TypeToken<List<DynamicModel>>() {
                                }.getType());
                                if (resultDynamic != null) {
                                    mDynamicModelList.addAll(resultDynamic);
                                }
                                if (!mDynamicModelList.isEmpty()) {
                                    mLoadingLayout.setVisibility(View.VISIBLE);
                                }
                                mDynamicAdapter.notifyDataSetChanged();
                                break;
                            case TYPE_USER:
                                mTipView.setText("共找到" + total + "个用户");
                                List<SearchUserModel> userResult = gson.fromJson(array.toString(), new TypeToken<List<SearchUserModel>>(){}.getType());
                                if (userResult != null) {
                                    mUserModelList.addAll(userResult);
                                }
                                if (!mUserModelList.isEmpty()) {
                                    mLoadingLayout.setVisibility(View.VISIBLE);
                                }
                                mUserAdapter.notifyDataSetChanged();
                                break;
                        }
                        // Advanced only when the whole block ran; after a JSONException the page
                        // stays put, so the next scroll requests the same page again.
                        mCurrentPage++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Cleared after both success and parse failure, which lets the next search or
                    // scroll-triggered load through.
                    isSearching = false;
                    isLoadingMore = false;
                    mLoadingDialog.dismiss();
                }

                @Override
                public void onError(ResponseError error) {
                    if (error == null) {
                        toastS("出错了");
                    } else {
                        toastS(error.shortDetail);
                    }
                    isSearching = false;
                    isLoadingMore = false;
                    mLoadingDialog.dismiss();
                }
            });
        } else {
            // Reached when the field is empty or a request is still outstanding.
            logger.i("==searchinnng==");
        }
    }

    @Override
    public void doOnClick(View view) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_search_more;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers when the activity is destroyed.
        mQueue.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter for the user type that reads mUserModelList directly; an item's id is its position
     * in that list.
     */
    private class FriendsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUserModelList.size();
        }

        @Override
        public Object getItem(int position) {
            return mUserModelList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated once and their child views kept in a ViewHolder tag; recycled
            // rows reuse the holder and are fully rebound below.
            if (convertView == null) {
                ViewHolder mHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_search_user_result, parent, false);
                mHolder.mAvatarImg = (ImageView)convertView.findViewById(R.id.avatar);
                mHolder.mNickNameTV = (TextView) convertView.findViewById(R.id.title);
                mHolder.mDescriptionTV = (TextView) convertView.findViewById(R.id.desc);
                convertView.setTag(mHolder);
            }
            ViewHolder mHolder = (ViewHolder) convertView.getTag();
            SearchUserModel model = mUserModelList.get(position);
            // Every field is set on each bind, including the fallbacks, so a recycled row never
            // keeps the previous user's text or image.
            if (TextUtils.isEmpty(model.introduction)) {
                mHolder.mDescriptionTV.setText(R.string.no_introduce);
            } else {
                mHolder.mDescriptionTV.setText(model.introduction);
            }
            if (!TextUtils.isEmpty(model.avatar)) {
                // CommonUtils turns the stored avatar value into a loadable URL before it is
                // loaded with the avatar options; an empty value shows the default avatar
                // directly.
                String url = CommonUtils.getQiniuUrl(model.avatar);
                ImageLoader.getInstance().displayImage(url, mHolder.mAvatarImg, options);
            } else {
                mHolder.mAvatarImg.setImageResource(R.drawable.icon_default_avatar);
            }
            if (!TextUtils.isEmpty(model.nickName)) {
                mHolder.mNickNameTV.setText(model.nickName);
            } else {
                mHolder.mNickNameTV.setText("无昵称");
            }

            return convertView;
        }

        /**
         * Holds the views found when the row was inflated, so they are not looked up again on
         * every bind.
         */
        private class ViewHolder {
            ImageView mAvatarImg;
            TextView mNickNameTV;
            TextView mDescriptionTV;
        }
    }
}
