/*
 * Lets the user search for other users from an action-bar SearchView and follow them from the
 * results list. The menu's SearchView is bound to this activity's searchable info, and the query
 * listeners only log and return false. Submitted queries therefore reach the screen as
 * ACTION_SEARCH intents through onNewIntent, which calls search. search refills mDataList through
 * HttpManager.searchUser, and FriendsAdapter reads that same list directly, so every change to it
 * must be followed by notifyDataSetChanged. Each row's follow button calls focusSomebody and
 * records the result on the row's UserModel.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.CircleBitmapDisplayer;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendActivity extends BaseActivity implements
        SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    @ViewInject(R.id.list)
    private ListView mListView;

    @ViewInject(R.id.status_img)
    private ImageView mStatusImg;

    @ViewInject(R.id.category_layout)
    private LinearLayout mCategoryLayout;

    @ViewInject(R.id.category_tv)
    private TextView mCategoryTV;

    private SearchView mSearchView;

    private ProgressDialog mDialog;
    private int mCursor;
    private FriendsAdapter mAdapter;


    private HttpManager mHttpManager = new HttpManager();
    /**
     * The only data source for FriendsAdapter and for the item click handler. It is cleared and
     * refilled by search.
     */
    private List<UserModel> mDataList = new ArrayList<UserModel>();


    private DisplayImageOptions options;
    private RequestQueue mQueue;


    @Override
    public void doOnClick(View v) {
        switch (v.getId()) {
            case R.id.category_layout:
                break;
        }
    }

    @Override
    public void initView() {

        mQueue = Volley.newRequestQueue(this, new SslHttpStack());

        // Same avatar fallbacks and caching as elsewhere, plus CircleBitmapDisplayer as the
        // displayer.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_default_avatar)
                .showImageForEmptyUri(R.drawable.icon_default_avatar).showImageOnFail(R.drawable.icon_default_avatar)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new CircleBitmapDisplayer(getContext()))
                .build();

        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // Not cancelable by the user, so it closes only through the search callbacks.
        mDialog = new ProgressDialog(getContext());
        mDialog.setMessage(getString(R.string.searching));
        mDialog.setCancelable(false);
        mAdapter = new FriendsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), PersonalHomeActivity.class);
                // The list has no header rows, so the position indexes mDataList directly.
                intent.putExtra("nickname", mDataList.get(position).nickName);
                intent.putExtra("userId", mDataList.get(position).userId);
                startActivity(intent);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_friend;
    }


    private void search(String key) {
        mDialog.show();
        // The previous results are dropped before the request. A null response leaves the list
        // empty, and the adapter is refreshed on success.
        mDataList.clear();
        mHttpManager.searchUser(mQueue, key, new IResponse<List<UserModel>>() {
            @Override
            public void onSuccess(List<UserModel> response) {
                mDialog.dismiss();
                if (response != null) {
                    mDataList.addAll(response);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ResponseError error) {
                mDialog.dismiss();
                if (error == null) {
                    toastCS("服务器出问题了，请稍后再试");
                } else {
                    toastCS("加载失败");
                    logger.e(error.shortDetail);
                }
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });


    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        logger.i("onQueryTextSubmit==" + query);
        // Returning false lets SearchView do its default submit handling, which delivers the
        // search intent that onNewIntent handles.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        logger.i("onQueryTextChange==" + newText);
        return false;
    }

    /**
     * Hides the home icon but keeps the up arrow and title. Returning false keeps SearchView's
     * default close behaviour.
     */
    @Override
    public boolean onClose() {
        ActionBar actionBar = this
                .getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        return false;
    }


    /**
     * Returns false here, so setupSearchView makes the item a collapsible action view. An override
     * returning true would keep the field expanded instead.
     */
    protected boolean isAlwaysExpanded() {
        return false;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_friend, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        mSearchView = (SearchView) searchItem.getActionView();
        setupSearchView(searchItem);
        return true;
    }

    private void setupSearchView(MenuItem searchItem) {

        if (isAlwaysExpanded()) {
            mSearchView.setIconifiedByDefault(false);
        } else {
            searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // Binding the searchable info for this component is what turns a submitted query into an
        // ACTION_SEARCH intent.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);

        // the search text field is only reachable through its framework id
        int searchTextId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) mSearchView.findViewById(searchTextId);

        // White text with a translucent white selection highlight.
        textView.setTextColor(Color.WHITE);
        textView.setHighlightColor(Color.parseColor("#66FFFFFF"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.i("onNewIntent");
        // Only search intents trigger a request. Any other new intent is just logged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            logger.i("keyword: " + query);
            search(query);
        }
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
                break;
        }
        return result;
    }


    /**
     * Every count and item comes straight from mDataList, and the item id is simply the position.
     */
    private class FriendsAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Views are looked up only when a row is first inflated. Recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                ViewHolder mHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.item_fucous_friends, parent, false);
                mHolder.mAvatarImg = (ImageView) convertView
                        .findViewById(R.id.avatar);
                mHolder.mNickNameTV = (TextView) convertView
                        .findViewById(R.id.nickname);
                mHolder.mDescriptionTV = (TextView) convertView
                        .findViewById(R.id.description);
                mHolder.mFocusBtn = (ImageButton) convertView
                        .findViewById(R.id.focus_btn);
                mHolder.mIdentifyImg = (ImageView) convertView
                        .findViewById(R.id.identification);
                convertView.setTag(mHolder);
            }

            final ViewHolder mHolder = (ViewHolder) convertView.getTag();

            final UserModel model = mDataList.get(position);
            // Every field is set in both branches, so a recycled row never shows text or images
            // from its previous user.
            if (TextUtils.isEmpty(model.introduction)) {
                mHolder.mDescriptionTV.setText(R.string.no_introduce);
            } else {
                mHolder.mDescriptionTV.setText(model.introduction);
            }

            if (!TextUtils.isEmpty(model.avatar)) {
                String url = CommonUtils.getQiniuUrl(model.avatar);
                ImageLoader.getInstance().displayImage(url, mHolder.mAvatarImg, options);
            } else {
                // A null URI makes the loader show the configured empty-URI avatar in place of a
                // recycled row's old image.
                ImageLoader.getInstance().displayImage(null, mHolder.mAvatarImg, options);
            }
            if (!TextUtils.isEmpty(model.nickName)) {
                mHolder.mNickNameTV.setText(model.nickName);
            } else {
                mHolder.mNickNameTV.setText("");
            }

            // verify is a Boolean that may be null, and null is treated as not verified.
            if (model.verify != null && model.verify) {
                mHolder.mIdentifyImg.setVisibility(View.VISIBLE);
            } else {
                mHolder.mIdentifyImg.setVisibility(View.GONE);
            }

            // The listener and the image are replaced on every bind, so a recycled row's button
            // always follows the current model; the tag lets a late answer skip a rebound row.
            mHolder.mFocusBtn.setImageResource(model.isFocus != null && model.isFocus ? R.drawable.icon_focus : R.drawable.icon_add_focus);
            mHolder.mFocusBtn.setTag(model);
            mHolder.mFocusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user id is turned into a String for the request. Setting model.isFocus
                    // in onSuccess means that even a skipped, rebound row shows the followed icon
                    // on its next bind.
                    mHttpManager.focusSomebody(mQueue, model.userId + "", new IResponse<String>() {
                        @Override
                        public void onSuccess(String response) {
                            model.isFocus = true;
                            if (mHolder.mFocusBtn.getTag() == model) {
                                mHolder.mFocusBtn.setImageResource(R.drawable.icon_focus);
                            }
                        }

                        @Override
                        public void onError(ResponseError error) {
                            if (error == null) {
                                toastCS("服务器出问题了，请稍后再试");
                            } else {
                                toastCS("加载失败");
                                logger.e(error.shortDetail);
                            }
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        }
                    });
                }
            });

            return convertView;
        }


        /**
         * Holds the row's child views so getView avoids repeated findViewById calls.
         */
        private class ViewHolder {
            ImageView mAvatarImg;
            TextView mNickNameTV;
            TextView mDescriptionTV;
            ImageButton mFocusBtn;
            ImageView mIdentifyImg;
        }

    }

}
