/*
 * Runs one keyword search across schemas, news articles and users, and shows whichever groups come
 * back non-empty on one scrolling page. initView builds the Volley queue, the avatar image
 * options, the loading dialog and the header and footer rows of both lists. A search action on the
 * edit field calls search, which sends HttpManager.searchAll on mQueue. A successful response is
 * stored in mSearchResult and handed to the three update methods, and updateTip then chooses
 * between the results page and the tip view. The isSearching flag is shared by the callbacks and
 * the dialog's cancel listener, and the item click handlers index back into mSearchResult.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.SearchAllModel;
import com.norlador.microhealth.entity.SearchArticleModel;
import com.norlador.microhealth.entity.SearchSchemaModel;
import com.norlador.microhealth.entity.SearchUserModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.adapter.SearchArticleAdapter;
import com.norlador.microhealth.ui.adapter.SearchSchemaAdapter;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.LoadingDialog;
import com.norlador.microhealth.ui.widget.ListViewForScrollView;
import com.norlador.microhealth.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class SearchActivity extends BaseActivity {

    /**
     * Created in initView and stopped in onDestroy. Searches and the dialog's cancel use this one
     * queue.
     */
    public RequestQueue mQueue;
    public HttpManager mHttpManager = new HttpManager();

    @ViewInject(R.id.scroll_view)
    private ScrollView mScrollView;

    @ViewInject(R.id.tip_container)
    private LinearLayout mTipContainerLayout;


    /**
     * The last successful searchAll response, null until the first one. The list click handlers
     * read its schema and article lists by position.
     */
    private SearchAllModel mSearchResult;


    @ViewInject(R.id.schema_list)
    private ListViewForScrollView mSchemaListView;
    /**
     * Gets mSearchResult.schema itself in updateSchemaItems, so adapter positions line up with
     * that list.
     */
    private SearchSchemaAdapter mSearchSchemaAdapter;

    @ViewInject(R.id.news_list)
    private ListViewForScrollView mNewsListView;
    private SearchArticleAdapter mSearchArticleAdapter;

    @ViewInject(R.id.user_container)
    private LinearLayout mUserContainerLayout;

    @ViewInject(R.id.user_layout)
    private LinearLayout mUserItemLayout;

    @ViewInject(R.id.result_container)
    private LinearLayout mResultContainerLayout;

    @ViewInject(R.id.search_more_dynamic)
    private LinearLayout mSearchMoreDynamicLayout;

    /**
     * Found with findViewById in initView rather than injected. Its text is read again whenever a
     * "more" row is clicked.
     */
    private EditText mSearchET;
    private DisplayImageOptions options;
    private LoadingDialog mLoadingDialog;


    /**
     * Both cases open SearchMoreActivity with a type constant and the field's text as it stands at
     * click time, not the text of the last completed search.
     */
    @Override
    public void doOnClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.search_more_dynamic:
                intent = new Intent(getContext(), SearchMoreActivity.class);
                intent.putExtra("type", SearchMoreActivity.TYPE_DYNAMIC);
                intent.putExtra("keyword", mSearchET.getText().toString());
                startActivity(intent);
                break;

            case R.id.more_user:
                intent = new Intent(getContext(), SearchMoreActivity.class);
                intent.putExtra("type", SearchMoreActivity.TYPE_USER);
                intent.putExtra("keyword", mSearchET.getText().toString());
                startActivity(intent);
                break;


            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initView() {
        // Each instance gets its own queue built on SslHttpStack. The dialog's cancel and
        // onDestroy act only on this queue.
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());

        // The default avatar covers loading, empty URI and failure. Images are cached in memory
        // and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_default_avatar)
                .showImageForEmptyUri(R.drawable.icon_default_avatar).showImageOnFail(R.drawable.icon_default_avatar)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.search_hint);


        // Shown by search before the request goes out, and dismissed by both callbacks.
        mLoadingDialog = new LoadingDialog(getContext());
        mLoadingDialog.setText(R.string.searching);
        // Back or an outside touch cancels the dialog, which fires onCancel below and cancels the
        // pending "search_all" requests. A cancelled request calls neither callback, so the flag
        // is cleared here.
        mLoadingDialog.setCanceledOnTouchOutside(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                logger.i("cancel search all");
                mQueue.cancelAll("search_all");
                isSearching = false;
            }
        });

        mSearchET = (EditText) findViewById(R.id.search_info);
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For soft-keyboard actions the event can be null, hence the null check before
                // reading the key code. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    search(mSearchET.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Header and footer must be added before setAdapter. Adapter rows then start at position
        // 1, and the footer sits one past the last row.
        mSearchSchemaAdapter = new SearchSchemaAdapter(this);
        View schemaFootView = getLayoutInflater().inflate(R.layout.search_check_more_layout, null);
        TextView schemaHeaderView = (TextView) getLayoutInflater().inflate(R.layout.search_title, null);
        schemaHeaderView.setText(R.string.schema);
        mSchemaListView.addHeaderView(schemaHeaderView, null, true);
        mSchemaListView.addFooterView(schemaFootView);
        mSchemaListView.setAdapter(mSearchSchemaAdapter);
        mSchemaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header, getCount() + 1 the "more" footer
                if (position != 0 && position != mSearchSchemaAdapter.getCount() + 1) {
                    // Example: with three schemas, positions 1 to 3 map to indexes 0 to 2, and
                    // position 4 is the footer handled below.
                    SearchSchemaModel item = mSearchResult.schema.get(position - 1);
                    Intent intent = new Intent(getContext(), SchemaDetailActivity.class);
                    intent.putExtra("schemaId", item.id);
                    startActivity(intent);
                }
                if (position == mSearchSchemaAdapter.getCount() + 1) {
                    Intent intent = new Intent(getContext(), SearchMoreActivity.class);
                    intent.putExtra("type", SearchMoreActivity.TYPE_SCHEMA);
                    intent.putExtra("keyword", mSearchET.getText().toString());
                    startActivity(intent);
                }

            }
        });


        mSearchArticleAdapter = new SearchArticleAdapter(this);
        // Reuses the schema footer layout with its text replaced. The schema footer keeps the
        // layout's own text.
        View newsFootView = getLayoutInflater().inflate(R.layout.search_check_more_layout, null);
        ((TextView) newsFootView.findViewById(R.id.tv)).setText(R.string.search_more_news);
        TextView newsHeaderView = (TextView) getLayoutInflater().inflate(R.layout.search_title, null);
        newsHeaderView.setText(R.string.news);
        mNewsListView.addHeaderView(newsHeaderView, null, true);
        mNewsListView.addFooterView(newsFootView);
        mNewsListView.setAdapter(mSearchArticleAdapter);
        mNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same layout as the schema list. With two articles, position 2 opens index 1 and
                // position 3 opens the "more" screen.
                if (position != 0 && position != mSearchArticleAdapter.getCount() + 1) {
                    SearchArticleModel item = mSearchResult.article.get(position - 1);
                    Intent intent = new Intent(getContext(), DynamicDetailWebActivity.class);
                    intent.putExtra("_id", item.dynamic_id);
                    intent.putExtra("position_tag", "start");
                    startActivity(intent);
                }
                if (position == mSearchArticleAdapter.getCount() + 1) {
                    Intent intent = new Intent(getContext(), SearchMoreActivity.class);
                    intent.putExtra("type", SearchMoreActivity.TYPE_ARTICLE);
                    intent.putExtra("keyword", mSearchET.getText().toString());
                    startActivity(intent);
                }

            }
        });


        // The tip shows and the results are hidden until a search returns at least one non-empty
        // group.
        mScrollView.setVisibility(View.GONE);
        mTipContainerLayout.setVisibility(View.VISIBLE);

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_search;
    }


    /**
     * Prevents overlapping searches. It is set before the request and cleared in both callbacks
     * and when the loading dialog is cancelled.
     */
    private boolean isSearching = false;

    private void search(String key) {
        // An empty key, or a search still pending, is only logged, so a repeated submit sends no
        // second request.
        if (!TextUtils.isEmpty(key) && !isSearching) {


            mLoadingDialog.show();
            isSearching = true;
            mHttpManager.searchAll(mQueue, key, new IResponse<SearchAllModel>() {
                @Override
                public void onSuccess(SearchAllModel response) {
                    // The result is stored before the three updates run because each of them reads
                    // mSearchResult. updateTip runs after them so it sees the final state.
                    isSearching = false;
                    mSearchResult = response;

                    updateSchemaItems();
                    updateArticleItems();
                    updateUserItems();
                    updateTip();
                    mLoadingDialog.dismiss();
                }

                @Override
                public void onError(ResponseError error) {

                    // A null error gets a fixed message. The earlier results and visibility are
                    // left unchanged on error.
                    if (error == null) {
                        toastS("出错了");
                    } else {
                        toastS(error.shortDetail);
                    }
                    isSearching = false;

                    mLoadingDialog.dismiss();
                }
            });
        } else {
            logger.i("==searchinnng==");
        }
    }

    /**
     * The page is shown if any one group has items. Example: article empty, schema null and one
     * user gives VISIBLE. If all three groups are null or empty, the tip shows again and a toast
     * appears.
     */
    public void updateTip() {
        if (mSearchResult != null && ((mSearchResult.article != null && !mSearchResult.article.isEmpty())
                        || (mSearchResult.schema != null && !mSearchResult.schema.isEmpty())
                        || (mSearchResult.user != null && !mSearchResult.user.isEmpty()))
                ) {
            mScrollView.setVisibility(View.VISIBLE);
            mTipContainerLayout.setVisibility(View.GONE);
        } else {
            mScrollView.setVisibility(View.GONE);
            mTipContainerLayout.setVisibility(View.VISIBLE);

            toastS("没有相关数据");
        }
    }

    /**
     * An empty or missing article list hides the whole list, header and footer included, rather
     * than leaving an empty section.
     */
    private void updateArticleItems() {
        if (mSearchResult != null && mSearchResult.article != null && !mSearchResult.article.isEmpty()) {
            mNewsListView.setVisibility(View.VISIBLE);
            mSearchArticleAdapter.setData(mSearchResult.article);
            mSearchArticleAdapter.notifyDataSetChanged();
        } else {
            mNewsListView.setVisibility(View.GONE);
        }

    }


    private void updateSchemaItems() {
        if (mSearchResult != null && mSearchResult.schema != null && !mSearchResult.schema.isEmpty()) {
            mSchemaListView.setVisibility(View.VISIBLE);
            mSearchSchemaAdapter.setData(mSearchResult.schema);
            mSearchSchemaAdapter.notifyDataSetChanged();
        } else {
            mSchemaListView.setVisibility(View.GONE);
        }

    }

    /**
     * The user row is built by hand rather than through an adapter. removeAllViews keeps users
     * from an earlier search from piling up.
     */
    private void updateUserItems() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Read on each call, so the item width follows the current display metrics.
        final int screenWidth = dm.widthPixels;

        if (mSearchResult != null && mSearchResult.user != null && !mSearchResult.user.isEmpty()) {
            mUserContainerLayout.setVisibility(View.VISIBLE);
            mUserItemLayout.removeAllViews();
            for (final SearchUserModel model : mSearchResult.user
                    ) {
                View view = getLayoutInflater().inflate(R.layout.item_search_user, mUserItemLayout, false);
                TextView tv = (TextView) view.findViewById(R.id.user_nickname);
                ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                // Without an avatar the view keeps whatever image the item layout defines. With
                // one, the size query shown is appended before the URL is built.
                if (!TextUtils.isEmpty(model.avatar)) {
                    String avatarPath = model.avatar + "?imageView2/2/w/150/h/150";
                    String url = CommonUtils.getQiniuUrl(avatarPath);
                    ImageLoader.getInstance().displayImage(url, avatar, options, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            ((ImageView) view).setImageBitmap(loadedImage);
                        }
                    });

                }
                tv.setText(model.nickName);

                // each user item takes a quarter of the screen width
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 4, LinearLayout.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(params);
                // The model is final per iteration, so each item opens its own user's home page
                // with model.id.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), PersonalHomeActivity.class);
                        intent.putExtra("userId", model.id);
                        startActivity(intent);
                    }
                });
                mUserItemLayout.addView(view);
            }


        } else {
            mUserContainerLayout.setVisibility(View.GONE);
        }
    }


    /**
     * The up arrow enabled in initView arrives as android.R.id.home and closes the screen.
     */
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue ends its dispatchers once the activity is gone.
        mQueue.stop();
    }
}
