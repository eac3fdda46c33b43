/*
 * Shows one news article: header data from the NewsItemModel passed in the launching Intent, the
 * article body loaded into a JavaScript-enabled WebView, and a paged comment list fetched through
 * HttpManager on a Volley queue. initView sets things up in a fixed order: the queue and image
 * options, then the Intent extras, the list footer and adapter, the WebView settings, the header
 * data, the scroll listener, and finally the first comment page. Scroll callbacks from
 * ScrollChangedScrollView do three jobs: they swap between the two comment headers, slide the
 * bottom menu out or back in, and request the next comment page when the view reaches the bottom.
 * The first successful comment response triggers a one-time jump to the position named by the
 * "position_tag" extra. Comments posted from SendCommentActivity come back through
 * onActivityResult and are put at the top of the list.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.CommentModel;
import com.norlador.microhealth.entity.NewsItemModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.widget.ListViewForScrollView;
import com.norlador.microhealth.ui.widget.ScrollChangedScrollView;
import com.norlador.microhealth.ui.widget.TweetImageSpan;
import com.norlador.microhealth.ui.widget.TweetTextView;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsDetailActivity extends BaseActivity implements ScrollChangedScrollView.OnScrollViewChangedListener{
    /**
     * Number of comments requested per page. initCommentData treats any shorter response as the
     * last page.
     */
    private static final int PAGE_SIZE = 6;
    /**
     * The comment button and every row's reply button use this request code, so onActivityResult
     * handles a new comment and a reply the same way.
     */
    private static final int REQUEST_COMMENT = 256;
    /**
     * initView uses the ViewInject fields directly, so they must already be bound to their layout
     * ids when it runs.
     */
    @ViewInject(R.id.username)
    private TextView mUsernameTV;
    @ViewInject(R.id.time)
    private TextView mTimeTV;
    @ViewInject(R.id.content_webview)
    private WebView mContentWebView;
    @ViewInject(R.id.menu_container)
    private LinearLayout mMenuContainer;
    @ViewInject(R.id.forward_comment_info)
    private TextView mForwardCommentTV;
    @ViewInject(R.id.forward_comment_info2)
    private TextView mForwardCommentTV2;
    @ViewInject(R.id.avatar)
    private ImageView mAvatarImg;
    @ViewInject(R.id.scroll_view)
    private ScrollChangedScrollView mScrollView;
    @ViewInject(R.id.forward_comment_layout)
    private LinearLayout mCommentHeaderLayout;
    /**
     * Second copy of the comment header. onScrollChanged keeps exactly one of the two headers
     * visible at a time.
     */
    @ViewInject(R.id.forward_comment_layout2)
    private LinearLayout mCommentHeaderLayout2;
    @ViewInject(R.id.comment_listview)
    private ListViewForScrollView mCommentListView;
    @ViewInject(R.id.no_comment_tv)
    private TextView mCommentTipTV;
    /**
     * Covers the article area until the WebView reports 100 percent progress.
     */
    @ViewInject(R.id.progress_layout)
    private FrameLayout mProgressLayout;
    @ViewInject(R.id.part1_single_img)
    private ImageView mPart1SingleImg;
    @ViewInject(R.id.part1_pic_gridview)
    private GridView mPart1GridView;
    @ViewInject(R.id.part1_img_layout)
    private FrameLayout mPart1ImagesLayout;
    @ViewInject(R.id.part2_container_ll)
    private LinearLayout mPart2ContainerLayout;
    @ViewInject(R.id.part2_content_tv)
    private TweetTextView mPart2ContentTV;
    @ViewInject(R.id.part2_pic_gridview)
    private GridView mPart2GridView;
    @ViewInject(R.id.part2_img_layout)
    private FrameLayout mPart2ImagesLayout;
    @ViewInject(R.id.part2_single_img)
    private ImageView mPart2SingleImg;
    public DisplayImageOptions options;
    /**
     * Shows the default avatar while loading, for an empty URI and on failure, and caches in
     * memory and on disk.
     */
    public DisplayImageOptions avatarOptions;
    /**
     * One span instance is shared by all comment rows and passed to CommonUtils.vividTweet on each
     * bind.
     */
    private TweetImageSpan mImageSpan;
    private ProgressBar mLoadingBar;
    private TextView mLoadingInfoTV;
    /**
     * Footer of the comment list, added in initView; its spinner and text report the paging state.
     */
    private View mLoadingLayout;
    private NewsItemModel mNewsModel;
    public HttpManager mHttpManager = new HttpManager();
    /**
     * Set to true before a page request and cleared in both callbacks, so a second bottom event
     * during a request cannot send the same currentPage twice.
     */
    private boolean isLoadingMore = false;
    /**
     * Cleared on an empty or short page. Once it is false, onScrollToBottom makes no further
     * requests.
     */
    private boolean isHasMore = true;
    private List<CommentModel> mCommentList = new ArrayList<CommentModel>();
    /**
     * isAnimationRunning blocks new menu animations while one is playing. isVisible records the
     * menu state and changes only when an animation ends.
     */
    private boolean isAnimationRunning = false;
    private boolean isVisible = true;
    /**
     * Lets jumpPosition run once, after the first successful response, so the scroll target
     * already includes the first page of comments.
     */
    private boolean isCommentFirstLoad = true;
    private String mPositionTag;
    public RequestQueue mQueue;
    /**
     * One-based page number. It advances only after a non-empty page, so after an error the next
     * bottom event asks for the same page again.
     */
    private int currentPage = 1;
    private CommentAdapter mCommentAdapter;

    @Override
    public void doOnClick(View v) {
        switch (v.getId()) {
            case R.id.avatar:
                Intent intent = new Intent(getContext(),PersonalHomeActivity.class);
                intent.putExtra("nickname",mNewsModel.userNickName);
                startActivity(intent);
                break;
            case R.id.share_btn:
                // Scrolls to the top of the inline comment header, the same target the "comment"
                // position tag uses.
                mScrollView.smoothScrollTo(0, mCommentHeaderLayout.getTop());
                break;
            case R.id.comment_btn:
                Intent commentIntent = new Intent(getContext(), SendCommentActivity.class);
                commentIntent.putExtra("target_id", mNewsModel.newsId);
                commentIntent.putExtra("type", "article");
                // The result comes back through onActivityResult with REQUEST_COMMENT.
                startActivityForResult(commentIntent, REQUEST_COMMENT);
                break;
        }
    }

    @Override
    public void initView() {
        // This queue, with the SslHttpStack, carries every comment request the activity makes.
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_avatar)
                .showImageForEmptyUri(R.drawable.icon_default_avatar)
                .showImageOnFail(R.drawable.icon_default_avatar)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();
        mImageSpan = new TweetImageSpan(getContext());
        // The "model" extra is a precondition: initNewsData and initCommentData use mNewsModel
        // without a null check.
        if (getIntent() != null) {
            mNewsModel = (NewsItemModel) getIntent().getSerializableExtra("model");
            mPositionTag = getIntent().getStringExtra("position_tag");
        }

        mLoadingLayout = getLayoutInflater().inflate(R.layout.loading, null);
        mLoadingBar = (ProgressBar) mLoadingLayout.findViewById(R.id.load_bar);
        mLoadingInfoTV = (TextView) mLoadingLayout.findViewById(R.id.load_info);
        // The footer is added before setAdapter, which older platform versions require for
        // ListView footers.
        mCommentListView.addFooterView(mLoadingLayout);
        mCommentAdapter = new CommentAdapter();
        mCommentListView.setAdapter(mCommentAdapter);
        // The WebView settings and the JavaScript interface must be in place before initNewsData
        // calls loadUrl, so they apply to the first page load.
        initWebView();
        initNewsData();
        mScrollView.setOnScrollViewChangedListener(this);
        initCommentData();
        // The listener returns false, so the scroll view still handles every touch itself.
        // ACTION_DOWN has no effect here.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                }

                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled comment screen, are ignored.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case REQUEST_COMMENT:
                CommentModel model = (CommentModel) data.getSerializableExtra("comment");
                // Index 0 puts the new comment first. The comment count labels keep their original
                // value.
                mCommentList.add(0, model);
                mCommentAdapter.notifyDataSetChanged();
                break;
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * "start" leaves the scroll position where it is. Any value other than "start" or "comment"
     * also does nothing.
     */
    private void jumpPosition() {
        logger.i("==position: " + mPositionTag);
        switch (mPositionTag) {
            case "start":
                break;
            case "comment":
                logger.i(mCommentHeaderLayout.getTop() + "==" + mPositionTag);
                // post defers the scroll until after the pending layout pass, so getTop reflects
                // the comments just added.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.smoothScrollTo(0, mCommentHeaderLayout.getTop());
                    }
                });
                break;
        }
    }

    @Override
    public void onScrollChanged(int l, final int t, int oldl, int oldt) {
        logger.i("===top: " + t + ",oldtop: " + oldt + ",scrolly: " + mScrollView.getScrollY());
        // Show the pinned comment header once the inline one scrolls past the top
        if (mCommentHeaderLayout2.getTop() + t >= mCommentHeaderLayout.getTop()) {
            mCommentHeaderLayout2.setVisibility(View.VISIBLE);
            mCommentHeaderLayout.setVisibility(View.INVISIBLE);
        } else {
            mCommentHeaderLayout2.setVisibility(View.INVISIBLE);
            mCommentHeaderLayout.setVisibility(View.VISIBLE);
        }
        // A step of more than 10 pixels hides the menu. For example, oldt 200 and t 215 give a
        // delta of 15, which calls dismissMenu if the menu is visible and scrollY > 0. Steps
        // within ±10, and any step while an animation runs, are ignored.
        if (t - oldt > 10 && !isAnimationRunning) {
            if (isVisible && mScrollView.getScrollY() > 0) {
                logger.i("===向上");
                dismissMenu();
            }
        } else if (t - oldt < -10 && !isAnimationRunning) {
            logger.i("===向下");
            if (!isVisible) {
                // dismissMenu leaves the container GONE, so it has to be made visible again before
                // the enter animation can be seen.
                mMenuContainer.setVisibility(View.VISIBLE);
                showMenu();
            }
        }
    }

    /**
     * fillBefore and fillAfter hold the start and end transforms. isVisible becomes true only when
     * the animation ends, and until then isAnimationRunning blocks further scroll-driven changes.
     */
    private void showMenu() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.p_trends_enter_window);
        anim.setFillAfter(true);
        anim.setFillBefore(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimationRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimationRunning = false;
                isVisible = true;

            }
        });
        mMenuContainer.startAnimation(anim);
    }

    private void dismissMenu() {
        logger.i("==dismissMenu");
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.p_trends_out_window);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimationRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimationRunning = false;
                isVisible = false;
                // After the out animation the view is set to GONE and its animation is cleared, so
                // the held fill-after transform does not stay attached to the hidden view.
                mMenuContainer.setVisibility(View.GONE);
                mMenuContainer.clearAnimation();
            }
        });
        mMenuContainer.startAnimation(anim);
    }

    @Override
    public void onScrollToBottom() {
        // Shows the footer spinner and loading text before the request. The guards stop the
        // request while one is in flight and after the last page.
        if (!isLoadingMore && isHasMore) {
            mLoadingBar.setVisibility(View.VISIBLE);
            mLoadingInfoTV.setText(R.string.loading);
            isLoadingMore = true;
            initCommentData();
        }
    }

    private void initCommentData() {
        // Requests page currentPage of PAGE_SIZE items of type "dynamic" for this article id. Both
        // callbacks update the footer and the paging flags.
        mHttpManager.getDynamicComment(mQueue, "" + mNewsModel.newsId, currentPage, PAGE_SIZE, "dynamic", new IResponse<List<CommentModel>>() {
            @Override
            public void onSuccess(List<CommentModel> response) {
                isLoadingMore = false;
                if (response == null || response.isEmpty()) {
                    isHasMore = false;
                    mLoadingBar.setVisibility(View.GONE);
                    // The footer text depends on whether any comments were ever loaded: "no
                    // comment yet" for none, "no more" otherwise.
                    if (mCommentList.isEmpty()) {
                        mLoadingInfoTV.setText(R.string.no_comment_yet);
                    } else {
                        mLoadingInfoTV.setText(R.string.no_more);
                    }
                } else {
                    mLoadingBar.setVisibility(View.GONE);
                    // With PAGE_SIZE 6: a first page of 6 shows "more" and sets currentPage to 2.
                    // A second page of 4 shows "no more", clears isHasMore and sets currentPage to
                    // 3. A full last page costs one extra request, which comes back empty.
                    if (response.size() < PAGE_SIZE) {
                        mLoadingInfoTV.setText(R.string.no_more);
                        isHasMore = false;
                    } else {
                        mLoadingInfoTV.setText(R.string.more);
                        isHasMore = true;
                    }
                    currentPage++;
                    mCommentList.addAll(response);
                    mCommentAdapter.notifyDataSetChanged();
                }
                // The flag is cleared only on success, so if the first request fails, the jump
                // happens after the first later success.
                if (isCommentFirstLoad) {
                    isCommentFirstLoad = false;
                    jumpPosition();
                }
            }

            @Override
            public void onError(ResponseError error) {
                // Clears the guard so a later bottom event can retry. The footer spinner and text
                // are left as they were.
                isLoadingMore = false;
                toastCS("出错了");
                if (null == error) {
                    logger.e("error is null");
                    return;
                }
                logger.e("error info:" + error.shortDetail);
            }
        });
    }

    private void initNewsData() {
        // Both comment headers show the same count from the model.
        mForwardCommentTV.setText(getString(R.string.news_comment, mNewsModel.commentNum));
        mForwardCommentTV2.setText(getString(R.string.news_comment, mNewsModel.commentNum));
        // The avatar is loaded only for a non-empty path, and the loaded bitmap is replaced with
        // ImageUtils' rounded version.
        if (!TextUtils.isEmpty(mNewsModel.userAvatar)) {
            String url = CommonUtils.getQiniuUrl(mNewsModel.userAvatar);
            ImageLoader.getInstance().displayImage(url, mAvatarImg, avatarOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(),
                            ImageUtils.getRoundedRectBitmap(loadedImage));
                    ((ImageView) view).setImageDrawable(drawable);
                }

            });
        }
        mUsernameTV.setText(mNewsModel.userNickName);
        mTimeTV.setText(CommonUtils.getCurrentFormatTimeString(mNewsModel.updateTime));
        mContentWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Hides the progress overlay once loading reaches 100. Received titles are
                // ignored.
                if (progress >= 100) {
                    mProgressLayout.setVisibility(View.GONE);
                }
            }

        });
        // The article page URL is built from HttpManager.SERVER and the news id.
        mContentWebView.loadUrl(HttpManager.SERVER + "/controller/article/show/" + mNewsModel.newsId);
    }

    protected void initWebView() {
        WebSettings settings = mContentWebView.getSettings();
        // JavaScript is enabled because the article page calls back into the app through the
        // interface registered below.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSaveFormData(true);
        settings.setSavePassword(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setBlockNetworkImage(false);
        settings.setSupportZoom(true);
        settings.setSupportMultipleWindows(true);
        mContentWebView.setLongClickable(true);
        mContentWebView.setScrollbarFadingEnabled(true);
        mContentWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mContentWebView.setDrawingCacheEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page reaches JavaScriptNews under the name "YssAndroid". Only its methods annotated
        // with @JavascriptInterface can be called from script.
        mContentWebView.addJavascriptInterface(new JavaScriptNews(), "YssAndroid");
    }

    /**
     * Inflates a new grid cell on every call and ignores convertView. picFormat is appended to
     * each photo path before getQiniuUrl builds the URL.
     */
    private class PhotoAdapter extends BaseAdapter {
        public List<String> picList = new ArrayList<String>();
        private String picFormat = "?imageView2/2/w/80/h/80";

        public PhotoAdapter(List<String> picList) {
            super();
            this.picList = picList;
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
            View view = getLayoutInflater().inflate(R.layout.item_gridview_photo_normal, parent, false);
            ImageView photoIv = (ImageView) view.findViewById(R.id.img);
            String photo = picList.get(position);
            String url = CommonUtils.getQiniuUrl(photo + picFormat);
            ImageLoader.getInstance().displayImage(url, photoIv);
            return view;
        }
    }

    /**
     * Copies each array element, in order, as a string. An empty array gives an empty list, and
     * any JSONException from getString is passed on to the caller.
     */
    private List<String> parseJSONArray2List(JSONArray picArray) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < picArray.length(); i++) {
            list.add(picArray.getString(i));
        }
        return list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up button just finishes the activity.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_news_detail;
    }

    /**
     * The WebView calls this from script on its own thread, not the UI thread. Only the "user"
     * type opens a profile; every other type is only logged.
     */
    private class JavaScriptNews {
        @JavascriptInterface
        public void jump(String type, String nickname) {
            logger.i("jump:" + type + ",obj" + nickname);
            if ("user".equals(type)) {
                Intent intent = new Intent(getContext(),PersonalHomeActivity.class);
                intent.putExtra("nickname",nickname);
                startActivity(intent);
            }
        }
    }

    /**
     * Reads mCommentList directly, so each change to the list needs a notifyDataSetChanged call.
     */
    private class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCommentList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCommentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A holder is created only when a row is inflated; recycled rows reuse the holder
            // stored in their tag.
            if (v == null) {
                CommentHolder mHolder = new CommentHolder();
                v = getLayoutInflater().inflate(R.layout.item_comment, parent, false);
                mHolder.mAvatar = (ImageView) v.findViewById(R.id.avatar);
                mHolder.mNickNameTV = (TextView) v.findViewById(R.id.username);
                mHolder.mTimeTV = (TextView) v.findViewById(R.id.time);
                mHolder.mContentTV = (TweetTextView) v.findViewById(R.id.content);
                mHolder.mReplyBtn = (ImageButton) v.findViewById(R.id.comment_reply_btn);
                v.setTag(mHolder);
            }
            CommentHolder mHolder = (CommentHolder) v.getTag();
            final CommentModel model = mCommentList.get(position);
            // Every comment must have a non-null user, since its nickname and avatar are read
            // without a check.
            mHolder.mNickNameTV.setText(model.user.nickName);
            mHolder.mContentTV.setText(model.content);
            mHolder.mTimeTV.setText(CommonUtils.getCurrentFormatTimeString(model.createTime));
            if (!TextUtils.isEmpty(model.user.avatar)) {
                String url = CommonUtils.getQiniuUrl(model.user.avatar);
                ImageLoader.getInstance().displayImage(url, mHolder.mAvatar, avatarOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(),
                                ImageUtils.getRoundedRectBitmap(loadedImage));
                        ((ImageView) view).setImageDrawable(drawable);
                    }
                });
            }
            // The listener is set again on every bind, so it always captures the model of the row
            // now shown.
            mHolder.mReplyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replying needs a logged-in user; otherwise a toast asks the user to log in
                    // first.
                    if (!isLogin())
                        toastCS(R.string.login_first);
                    else {
                        Intent intent = new Intent(getContext(), SendCommentActivity.class);
                        // A reply carries the same target id and type as a top-level comment, plus
                        // the replied-to user's id and nickname.
                        intent.putExtra("target_id", mNewsModel.newsId);
                        intent.putExtra("reply_user_id", model.user.userId);
                        intent.putExtra("nickname", model.user.nickName);
                        intent.putExtra("type", "article");
                        startActivityForResult(intent, REQUEST_COMMENT);
                    }

                }
            });
            // Runs after setText on the content view, using the shared span.
            CommonUtils.vividTweet(mHolder.mContentTV, mImageSpan);
            return v;
        }

        private class CommentHolder {
            TextView mNickNameTV;
            TextView mTimeTV;
            ImageView mAvatar;
            TweetTextView mContentTV;
            ImageButton mReplyBtn;
        }
    }
}
