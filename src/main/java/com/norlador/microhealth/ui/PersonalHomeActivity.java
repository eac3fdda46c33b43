/*
 * Shows one user's profile page: a header with avatar, counts, introduction and follow/chat
 * buttons, a short list of the user's top schemas, and a paged feed of the user's dynamics, all
 * inside a pull-to-refresh scroll view. initView decides whether the user is looked up by numeric
 * id or by nickname. When either lookup succeeds, it stores mUserModel, redraws the header through
 * updateProfile, resets the paging state and starts loadHotSchema and loadDynamic. Later feed
 * pages come from onScrollToBottom, and a pull-down repeats the whole lookup. Every request goes
 * through HttpManager on one Volley queue, and mUserModel must be set before any schema, feed or
 * button action reads it.
 */
package com.norlador.microhealth.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.DynamicModel;
import com.norlador.microhealth.entity.SchemaModel;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.LoadingDialog;
import com.norlador.microhealth.ui.widget.ClickPreventableTextView;
import com.norlador.microhealth.ui.widget.ListViewForScrollView;
import com.norlador.microhealth.ui.widget.TweetImageSpan;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.ImageUtils;
import com.easemob.applib.utils.EMMsgUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Listens to the pull-to-refresh view for refresh gestures and to its inner scroll view for
 * reaching the bottom, which drives feed paging.
 */
public class PersonalHomeActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2,
        PullToRefreshScrollView.OnScrollViewChangedListener {

    /**
     * Fields marked with ViewInject are taken from the layout by the given ids and are used from
     * initView on.
     */
    @ViewInject(R.id.avatar)
    private ImageView mAvatarImg;
    @ViewInject(R.id.nickname)
    private TextView mNickNameTV;
    @ViewInject(R.id.location)
    private TextView mLocationTV;
    @ViewInject(R.id.focus_count)
    private TextView mFocusCountTV;
    @ViewInject(R.id.follow_count)
    private TextView mFollowCountTV;
    @ViewInject(R.id.identification)
    private ImageView mVerifyImg;
    @ViewInject(R.id.introduce)
    private TextView mIntroductionTV;
    @ViewInject(R.id.add_focus_btn)
    private Button mFocusBtn;
    @ViewInject(R.id.communicate_btn)
    private Button mCommunicateBtn;
    @ViewInject(R.id.communicate_focus_layout)
    private LinearLayout mCommunicateFocusLayout;
    @ViewInject(R.id.loading_bar)
    private ProgressBar mLoadingBar;

    /**
     * Footer of the feed list, inflated in initView; its text and spinner report the loading
     * state, whether more rows exist, or that there are none.
     */
    private View mLoadingLayout;
    private TextView mLoadingInfoTV;
    private ProgressBar mLoadingDynamicBar;
    @ViewInject(R.id.dynamic_list)
    private ListViewForScrollView mDynamicListView;
    @ViewInject(R.id.schema_list)
    private ListViewForScrollView mSchemaListView;

    @ViewInject(R.id.pull_refresh_scrollview)
    private PullToRefreshScrollView mPulltoRefreshView;

    /**
     * Shared by every request of this page, together with mQueue.
     */
    public HttpManager mHttpManager = new HttpManager();
    public RequestQueue mQueue;
    /**
     * Avatar display options: the default avatar is shown while loading, for an empty uri and on
     * failure, and loaded images are cached in memory and on disk.
     */
    public DisplayImageOptions options;

    /**
     * Page size of the feed; an answer shorter than this ends paging. With 4, an answer of 4 items
     * advances currentPage, while an answer of 3 sets isHasMore to false.
     */
    private final static int PAGE_SIZE = 4;
    /**
     * 1-based number of the next feed page; reset to 1 on each successful profile load and
     * advanced only after a full page.
     */
    private int currentPage = 1;
    /**
     * Nickname used for the lookup when no id is given; it starts as "-" and is replaced from the
     * intent data or the nickname extra.
     */
    private String mNickName = "-";
    private String mUserName = "";
    /**
     * Rows of the feed; each page is appended, and the list is cleared on every successful profile
     * load.
     */
    private List<DynamicModel> mDynamicList = new ArrayList<DynamicModel>();
    private DynamicAdapter mDynamicAdapter;
    /**
     * Replaced wholesale by the schema response, so its order matches the rows of the schema list
     * adapter.
     */
    private List<SchemaModel> mSchemaList = new ArrayList<SchemaModel>();
    private LoadingDialog mDialog;
    /**
     * Null until a profile lookup succeeds; replaced by the logged-in profile after that profile
     * is edited.
     */
    private UserModel mUserModel;
    /**
     * True while a feed request is outstanding; together with isHasMore it gates onScrollToBottom.
     */
    private boolean isLoadingMore = false;
    /**
     * Number of the latest dynamics request. A reload can start one while an earlier page is in
     * flight, and the earlier page's answer is then dropped.
     */
    private int dynamicRequest = 0;
    /**
     * Becomes false once a page comes back short or empty, which stops scroll-driven loads until
     * the next profile load.
     */
    private boolean isHasMore = true;
    private TweetImageSpan mImageSpan;
    /**
     * Id from the "userId" extra, or -1 when the page is opened by nickname; this choice decides
     * which lookup initView and a pull-down use.
     */
    private int userId;
    /**
     * Request code for the edit-profile screen, matched in onActivityResult.
     */
    private static final int REQUEST_UPDATE_PROFILE = 100;

    /**
     * Central click handler for the views of this layout, chosen by view id.
     */
    @Override
    public void doOnClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.edit_profile:
                Intent intent = new Intent(getContext(), ModifyProfileActivity.class);
                startActivityForResult(intent, REQUEST_UPDATE_PROFILE);
                break;
            case R.id.communicate_btn:
                // Chatting and following need a logged-in user; without a profile, a toast asks
                // the user to log in and nothing else happens.
                if (HealthApplication.PROFILE == null) {
                    toastS(R.string.login_first);
                    return;
                }
                Intent chatIntent = new Intent(this, ChatActivity.class);
                // The chat peer id is built by EMMsgUtils from the user's zone and user name; the
                // nickname and avatar go along for display in the chat.
                chatIntent.putExtra("user_id", EMMsgUtils.getEMName(mUserModel.zone, mUserModel.userName));
                chatIntent.putExtra("chatType", 1);
                chatIntent.putExtra("nickName", mUserModel.nickName);
                chatIntent.putExtra("avatar", mUserModel.avatar);
                startActivity(chatIntent);
                // Reports RESULT_OK to the caller and finishes this page, so going back from the
                // chat skips this profile.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.add_focus_btn:
                if (HealthApplication.PROFILE == null) {
                    toastS(R.string.login_first);
                    return;
                }
                // The dialog is dismissed in each callback of both requests.
                mDialog.show();
                // The button's selected state mirrors mUserModel.isFocus as drawn by
                // updateProfile, so it decides between follow and unfollow.
                boolean isFocus = mFocusBtn.isSelected();
                if (!isFocus) {
                    mHttpManager.focusSomebody(mQueue, mUserModel.userId + "", new IResponse<String>() {
                        @Override
                        public void onSuccess(String response) {
                            PersonalHomeActivity.this.mDialog.dismiss();
                            // On success the local flag and fans count are changed, and
                            // updateProfile redraws them without refetching the profile.
                            PersonalHomeActivity.this.mUserModel.isFocus = true;
                            PersonalHomeActivity.this.mUserModel.fansNum += 1;
                            updateProfile();
                        }

                        @Override
                        public void onError(ResponseError error) {
                            // A null error gets a generic server message; otherwise the short
                            // detail is shown and logged.
                            if (error == null) {
                                toastCS("服务器出问题了，请稍后再试");
                            } else {
                                toastCS(error.shortDetail);
                                logger.e(error.shortDetail);
                            }
                            // Dismissed only if it is still showing.
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        }
                    });
                } else {
                    mHttpManager.unfocusSomebody(mQueue, mUserModel.userId + "", new IResponse<String>() {
                        @Override
                        public void onSuccess(String response) {
                            PersonalHomeActivity.this.mDialog.dismiss();
                            // Mirror of the follow branch: clear the flag and take one off the
                            // fans count before redrawing.
                            PersonalHomeActivity.this.mUserModel.isFocus = false;
                            PersonalHomeActivity.this.mUserModel.fansNum -= 1;
                            updateProfile();
                        }

                        @Override
                        public void onError(ResponseError error) {
                            if (error == null) {
                                toastCS("服务器出问题了，请稍后再试");
                            } else {
                                toastCS(error.shortDetail);
                                logger.e(error.shortDetail);
                            }
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        }
                    });
                }
                break;
            case R.id.schema_more:
                // Opens the full schema list of this user, passed by numeric id.
                Intent moreIntent = new Intent(getContext(), SchemaUserListActivity.class);
                moreIntent.putExtra("userId", mUserModel.userId);
                startActivity(moreIntent);
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_personal_home;
    }

    @Override
    public void initView() {
        mImageSpan = new TweetImageSpan(this);
        mDialog = new LoadingDialog(getContext());
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setText(R.string.please_wait);
        // One Volley queue per activity, built on SslHttpStack, carries every request of this
        // page.
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_avatar)
                .showImageForEmptyUri(R.drawable.icon_default_avatar)
                .showImageOnFail(R.drawable.icon_default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // The loading footer is inflated without a parent and attached to the feed list, so the
        // load state shows below the last row.
        mLoadingLayout = getLayoutInflater().inflate(R.layout.loading, null);
        mLoadingDynamicBar = (ProgressBar) mLoadingLayout.findViewById(R.id.load_bar);
        mLoadingInfoTV = (TextView) mLoadingLayout.findViewById(R.id.load_info);
        mDynamicListView.addFooterView(mLoadingLayout);
        mDynamicAdapter = new DynamicAdapter();
        mDynamicListView.setAdapter(mDynamicAdapter);
        // Restyles the pull-down header with its own spinner drawable and green text.
        LoadingLayout layout = mPulltoRefreshView.getHeaderLayout();
        layout.setLoadingDrawable(getResources().getDrawable(R.drawable.default_ptr_rotate));
        layout.setTextColor(getResources().getColor(R.color.main_green));
        // The activity receives refresh gestures and, through the inner scroll view, the
        // scroll-to-bottom events that drive paging.
        mPulltoRefreshView.setOnRefreshListener(this);
        ((PullToRefreshScrollView.InternalScrollViewSDK9) mPulltoRefreshView.getRefreshableView()).setOnScrollViewChangedListener(this);
        Intent intent = getIntent();
        // -1 means the page was opened without an id, so the user is found by nickname.
        userId = intent.getIntExtra("userId", -1);
        if (userId == -1) {
            String uri = intent.getDataString();
            if (!TextUtils.isEmpty(uri)) {
                mNickName = uri.replace("com.norlador.microhealth://profiles/", "");
            }
            String nicknameExtra = intent.getStringExtra("nickname");
            if (!TextUtils.isEmpty(nicknameExtra)) {
                mNickName = nicknameExtra;
            }
            // The nickname is shown at once, before the lookup returns.
            mNickNameTV.setText(mNickName);
            mUserName = intent.getStringExtra("username");
            getUserInfo(mNickName);
        } else {
            // With an id, the buttons are shown up front: chat and follow for another user's page,
            // edit for one's own page, and neither when nobody is logged in. updateProfile repeats
            // this after the load.
            if (HealthApplication.PROFILE != null
                    && HealthApplication.PROFILE.userId.intValue() != userId) {
                findViewById(R.id.communicate_focus_layout).setVisibility(View.VISIBLE);
                mCommunicateFocusLayout.setVisibility(View.VISIBLE);
            }
            if (HealthApplication.PROFILE != null
                    && HealthApplication.PROFILE.userId.intValue() == userId) {
                findViewById(R.id.edit_profile).setVisibility(View.VISIBLE);
            }
            getUserInfoById(userId);
        }
    }

    @Override
    public void onInternalScrollChanged(int l, int t, int oldl, int oldt) {

    }

    @Override
    public void onScrollToBottom() {
        // Starts the next page only when no request is running and the last page was full.
        if (!isLoadingMore && isHasMore) {
            loadDynamic();
        }
    }

    /**
     * Looks the user up by nickname; both callbacks end the pull-down animation and hide the
     * header spinner.
     */
    private void getUserInfo(String nickname) {
        logger.i("===user info: " + nickname);
        mHttpManager.getUserInfoByNickname(mQueue, nickname, new IResponse<UserModel>() {
            @Override
            public void onSuccess(UserModel response) {
                mPulltoRefreshView.onRefreshComplete();
                mLoadingBar.setVisibility(View.GONE);
                // A null answer means the user does not exist: a toast is shown and the feed and
                // schemas are left untouched.
                if (response == null) {
                    toastCS("用户不存在");
                } else {
                    mUserModel = response;
                    updateProfile();
                    // Resets paging for a fresh feed: page 1, more expected, list emptied and the
                    // adapter notified before the first page request. isLoadingMore is raised
                    // first, so a bottom-reached event fired while the list shrinks cannot start a
                    // second load.
                    currentPage = 1;
                    isHasMore = true;
                    isLoadingMore = true;
                    mDynamicList.clear();
                    mSchemaList.clear();
                    mDynamicAdapter.notifyDataSetChanged();
                    loadHotSchema();
                    loadDynamic();
                }
            }

            @Override
            public void onError(ResponseError error) {
                mPulltoRefreshView.onRefreshComplete();
                toastCS("获取用户资料失败");
                if (error != null) {
                    logger.i("error: " + error.shortDetail);
                }
                mLoadingBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same flow as getUserInfo, but the user is looked up by numeric id.
     */
    private void getUserInfoById(int id) {
        logger.i("===user info: " + id);
        mHttpManager.getUserInfoById(mQueue, id, new IResponse<UserModel>() {
            @Override
            public void onSuccess(UserModel response) {
                mPulltoRefreshView.onRefreshComplete();
                mLoadingBar.setVisibility(View.GONE);
                if (response == null) {
                    toastCS("用户不存在");
                } else {
                    mUserModel = response;
                    updateProfile();
                    currentPage = 1;
                    isHasMore = true;
                    isLoadingMore = true;
                    mDynamicList.clear();
                    mSchemaList.clear();
                    mDynamicAdapter.notifyDataSetChanged();
                    loadHotSchema();
                    loadDynamic();
                }
            }

            @Override
            public void onError(ResponseError error) {
                mPulltoRefreshView.onRefreshComplete();
                toastCS("获取用户资料失败");
                if (error != null) {
                    logger.i("error: " + error.shortDetail);
                }
                mLoadingBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadHotSchema() {
        // Requests page 1 of the user's schemas, three items, with the "hot" ordering key, and
        // lists their names.
        mHttpManager.queryUserSchema(mQueue, mUserModel.userId, 1, 3, "hot", new IResponse<List<SchemaModel>>() {
            @Override
            public void onSuccess(List<SchemaModel> response) {
                // The response replaces mSchemaList, so the click handler's position indexes the
                // same list that the names were built from.
                mSchemaList = response;
                String[] content = new String[mSchemaList.size()];
                int index = 0;
                for (SchemaModel model : mSchemaList) {
                    content[index++] = model.name;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_schema_name, content);
                mSchemaListView.setAdapter(adapter);
                mSchemaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getContext(), SchemaDetailActivity.class);
                        intent.putExtra("schemaId", mSchemaList.get(position).schemaId);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onError(ResponseError error) {
                // Failure is reported only with a toast; the schema list keeps its previous
                // adapter.
                if (error == null) {
                    toastS("加载方案失败");
                } else {
                    toastS(error.shortDetail);
                }
            }
        });
    }

    /**
     * Renders each dynamic as a row: the author header, the post's own text and images (part 1),
     * and, for a forward, the forwarded post's text and images (part 2).
     */
    private class DynamicAdapter extends BaseAdapter {

        /**
         * Keeps a row's child views on the row through setTag, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView mAvatarImg;
            TextView mUsernameTV;
            TextView mTimeTV;
            ClickPreventableTextView mPart1ContentTV;
            FrameLayout mPart1ImagesLayout;
            ImageView mPart1SingleImg;
            GridView mPart1GridView;

            LinearLayout mPart2ContainerLayout;
            ClickPreventableTextView mPart2ContentTV;
            FrameLayout mPart2ImagesLayout;
            ImageView mPart2SingleImg;
            GridView mPart2GridView;

            TextView mForwardTV;
            TextView mCommentTV;
            FrameLayout mForwardLayout;
            FrameLayout mCommentLayout;
            LinearLayout mPart1ContainerLayout;
        }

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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Only a new row is inflated and given a holder; a recycled convertView brings its
            // holder back through getTag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_fragment_dynamic, parent, false);
                holder.mAvatarImg = (ImageView) convertView.findViewById(R.id.avatar);
                holder.mUsernameTV = (TextView) convertView.findViewById(R.id.username);
                holder.mTimeTV = (TextView) convertView.findViewById(R.id.time);
                holder.mPart1ContentTV = (ClickPreventableTextView) convertView.findViewById(R.id.part1_content_tv);
                holder.mPart1ImagesLayout = (FrameLayout) convertView.findViewById(R.id.part1_img_layout);
                holder.mPart1SingleImg = (ImageView) convertView.findViewById(R.id.part1_single_img);
                holder.mPart1GridView = (GridView) convertView.findViewById(R.id.part1_pic_gridview);
                holder.mPart1ContainerLayout = (LinearLayout) convertView.findViewById(R.id.part1_container_ll);

                holder.mPart2ContainerLayout = (LinearLayout) convertView.findViewById(R.id.part2_container_ll);
                holder.mPart2ContentTV = (ClickPreventableTextView) convertView.findViewById(R.id.part2_content_tv);
                holder.mPart2ImagesLayout = (FrameLayout) convertView.findViewById(R.id.part2_img_layout);
                holder.mPart2SingleImg = (ImageView) convertView.findViewById(R.id.part2_single_img);
                holder.mPart2GridView = (GridView) convertView.findViewById(R.id.part2_pic_gridview);
                holder.mForwardTV = (TextView) convertView.findViewById(R.id.forward);
                holder.mCommentTV = (TextView) convertView.findViewById(R.id.comment);
                holder.mForwardLayout = (FrameLayout) convertView.findViewById(R.id.forward_fl);
                holder.mCommentLayout = (FrameLayout) convertView.findViewById(R.id.comment_fl);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            final DynamicModel model = mDynamicList.get(position);
            // CommonUtils.getFormatText formats the overview with callbacks for @user and @schema
            // spans, which open a profile by id or a schema detail; LinkMovementMethod makes those
            // spans clickable.
            if (!TextUtils.isEmpty(model.overview)) {
                holder.mPart1ContentTV.setMovementMethod(LinkMovementMethod.getInstance());
                holder.mPart1ContentTV.setText(CommonUtils.getFormatText(getContext(), model.overview, new CommonUtils.IFormatText() {
                    @Override
                    public void onAtUserClick(int id) {
                        Intent intent = new Intent(getContext(), PersonalHomeActivity.class);
                        intent.putExtra("userId", id);
                        startActivity(intent);
                    }

                    @Override
                    public void onAtSchemaClick(int id) {
                        Intent intent = new Intent(getContext(), SchemaDetailActivity.class);
                        intent.putExtra("schemaId", id);
                        startActivity(intent);
                    }
                }));
            } else {
                // Clears text left over from a recycled row.
                holder.mPart1ContentTV.setText("");
            }
            // The author avatar is loaded from its storage url and redrawn as a rounded bitmap
            // once it arrives.
            if (!TextUtils.isEmpty(model.user.avatar)) {
                String url = CommonUtils.getQiniuUrl(model.user.avatar);
                ImageLoader.getInstance().displayImage(url, holder.mAvatarImg, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), ImageUtils.getRoundedRectBitmap(loadedImage));
                        ((ImageView) view).setImageDrawable(drawable);
                    }
                });
            }
            holder.mUsernameTV.setText(model.user.nickName);
            holder.mTimeTV.setText(CommonUtils.getCurrentFormatTimeString(model.createTime));
            holder.mCommentTV.setText(String.valueOf(model.commentNum));
            holder.mForwardTV.setText(String.valueOf(model.forwardNum));

            // Part 1 images are drawn only for an original post; a forward shows its images in
            // part 2 instead. The images field holds a JSON array of image keys.
            if (!TextUtils.isEmpty(model.images) && model.forward == null) {  // 第一部分图片
                try {
                    JSONArray partImageArray = new JSONArray(model.images);
                    // Exactly one image gets a single scaled view; any other count, zero included,
                    // goes to the grid.
                    if (partImageArray.length() == 1) {
                        holder.mPart1GridView.setVisibility(View.GONE);
                        holder.mPart1SingleImg.setVisibility(View.VISIBLE);
                        // Size parameters are appended to the key before CommonUtils turns it into
                        // a url.
                        String picFormat = "?imageView2/2/w/250/h/250";
                        String url = CommonUtils.getQiniuUrl(partImageArray.get(0) + picFormat);
                        ImageLoader.getInstance().displayImage(url, holder.mPart1SingleImg, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                int width = loadedImage.getWidth();
                                int height = loadedImage.getHeight();
                                logger.i("origin　w:" + width + ",h:" + height);
                                // Keeps the aspect ratio at a fixed width: a 500×250 bitmap has
                                // scale 2.0, so a width dimension of 200 px gives a height of 100
                                // px.
                                float scale = ((float) width) / height;
                                int resultWidth = getResources().getDimensionPixelSize(R.dimen.dynamic_single_img_width);
                                int resultHeight = (int) (resultWidth / scale);
                                logger.i("result　w:" + resultWidth + ",h:" + resultHeight);
                                ImageView imgView = (ImageView) view;
                                FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) imgView.getLayoutParams();
                                params.width = resultWidth;
                                params.height = resultHeight;
                                imgView.setLayoutParams(params);
                                imgView.setImageBitmap(loadedImage);
                            }
                        });
                    } else {
                        holder.mPart1GridView.setVisibility(View.VISIBLE);
                        holder.mPart1SingleImg.setVisibility(View.GONE);
                        // The grid shows every key of the array through PhotoAdapter.
                        PhotoAdapter adapter = new PhotoAdapter(parseJSONArray2List(partImageArray));
                        holder.mPart1GridView.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                holder.mPart1GridView.setVisibility(View.GONE);
                holder.mPart1SingleImg.setVisibility(View.GONE);
            }
            // Part 2 shows the forwarded post as "@nickname :content" with its own images, split
            // by the same one-versus-many rule as part 1.
            if (model.forward != null) {                            // 第二部分内容
                holder.mPart2ContainerLayout.setVisibility(View.VISIBLE);
                String content = "@" + model.forward.user.nickName + " :" + model.forward.content;
                holder.mPart2ContentTV.setText(content);
                if (!TextUtils.isEmpty(model.forward.images)) {
                    try {
                        JSONArray partImageArray = new JSONArray(model.forward.images);
                        if (partImageArray.length() == 1) {
                            holder.mPart2GridView.setVisibility(View.GONE);
                            holder.mPart2SingleImg.setVisibility(View.VISIBLE);
                            String picFormat = "?imageView2/2/w/250/h/250";
                            String url = CommonUtils.getQiniuUrl(partImageArray.get(0) + picFormat);
                            ImageLoader.getInstance().displayImage(url, holder.mPart2SingleImg, options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // The forwarded single image is shown as loaded, with no
                                    // resizing.
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    ((ImageView) view).setImageBitmap(loadedImage);
                                }
                            });
                        } else {
                            holder.mPart2GridView.setVisibility(View.VISIBLE);
                            holder.mPart2SingleImg.setVisibility(View.GONE);
                            PhotoAdapter adapter = new PhotoAdapter(parseJSONArray2List(partImageArray));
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
                // Hidden for original posts.
                holder.mPart2ContainerLayout.setVisibility(View.GONE);
            }

            // Part 1 clicks open a forward in DynamicDetailActivity by dynamicId and an original
            // in DynamicDetailWebActivity by _id plus the author; "start" tells the detail page
            // where to open.
            final View.OnClickListener mPart1ClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (model.forward != null) {
                        Intent intent = new Intent(getContext(), DynamicDetailActivity.class);
                        intent.putExtra("dynamicId", model.dynamicId);
                        intent.putExtra("position_tag", "start");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getContext(), DynamicDetailWebActivity.class);
                        intent.putExtra("_id", model.dynamicId);
                        intent.putExtra("user", model.user);
                        intent.putExtra("position_tag", "start");
                        startActivity(intent);
                    }
                }
            };
            holder.mPart1ContentTV.setOnClickListener(mPart1ClickListener);
            holder.mPart1ContainerLayout.setOnClickListener(mPart1ClickListener);

            // Part 2 clicks always open the forwarded post's web detail, with the forwarded post's
            // own id and author.
            View.OnClickListener mPart2ClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), DynamicDetailWebActivity.class);
                    intent.putExtra("_id", model.forward.dynamicId);
                    intent.putExtra("user", model.forward.user);
                    intent.putExtra("position_tag", "start");
                    startActivity(intent);
                }
            };

            holder.mPart2ContentTV.setOnClickListener(mPart2ClickListener);
            holder.mPart2ContainerLayout.setOnClickListener(mPart2ClickListener);

            // Opens the author's page by nickname, so the new page takes the nickname lookup path.
            holder.mAvatarImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent personalHomePage = new Intent(getContext(), PersonalHomeActivity.class);
                    personalHomePage.putExtra("nickname", model.user.nickName);
                    startActivity(personalHomePage);
                }
            });
            // The forward button opens SendDynamicActivity with this post's id.
            holder.mForwardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), SendDynamicActivity.class);
                    intent.putExtra("_id", model.dynamicId);
                    startActivity(intent);
                }
            });
            // Uses the same forward/original split as part 1, but with the "comment" position; the
            // web branch passes no user.
            holder.mCommentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (model.forward != null) {
                        Intent intent = new Intent(getContext(), DynamicDetailActivity.class);
                        intent.putExtra("dynamicId", model.dynamicId);
                        intent.putExtra("position_tag", "comment");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getContext(), DynamicDetailWebActivity.class);
                        intent.putExtra("_id", model.dynamicId);
                        intent.putExtra("position_tag", "comment");
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }

        /**
         * Copies each array element as a string in order; getString failures propagate as
         * JSONException to the caller's catch.
         */
        private List<String> parseJSONArray2List(JSONArray array) throws JSONException {
            List<String> result = new ArrayList<String>();
            for (int index = 0; index < array.length(); index++) {
                result.add(array.getString(index));
            }
            return result;
        }
    }

    /**
     * Grid adapter for multi-image posts; each cell loads the 80 by 80 variant of its key.
     */
    private class PhotoAdapter extends BaseAdapter {

        public List<String> picList = new ArrayList<String>();
        private String picFormat = "?imageView2/2/w/80/h/80";

        public PhotoAdapter(List<String> urlList) {
            this.picList = urlList;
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
            // A new cell is inflated on every call; convertView is not reused.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_gridview_photo_normal, parent, false);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
            String item = picList.get(position);
            String url = CommonUtils.getQiniuUrl(item + picFormat);
            // Loaded without the avatar options, so no default placeholder is set.
            ImageLoader.getInstance().displayImage(url, imageView);
            return convertView;
        }
    }

    private void loadDynamic() {
        logger.i("从服务器获得动态数据");
        // Set before the request and cleared in both callbacks of the latest one.
        isLoadingMore = true;
        // Numbers this request, and a callback whose number is no longer the latest is ignored.
        // Example: page 2 goes out as request 3, a pull-down then sends page 1 as request 4, and
        // when request 3 answers, 3 != 4, so its rows are not added to the freshly cleared list.
        final int request = ++dynamicRequest;
        mHttpManager.queryUserDynamic(mQueue, mUserModel.userId, currentPage, PAGE_SIZE, new IResponse<List<DynamicModel>>() {
            @Override
            public void onSuccess(List<DynamicModel> response) {
                if (request != dynamicRequest) {
                    return;
                }
                isLoadingMore = false;
                // The footer spinner is hidden after the first answer and is not shown again.
                mLoadingDynamicBar.setVisibility(View.GONE);
                // An empty or null page ends paging; the footer says there is nothing at all if
                // the list is still empty, and that there is no more otherwise.
                if (response == null || response.isEmpty()) {
                    isHasMore = false;
                    if (mDynamicList.isEmpty()) {
                        mLoadingInfoTV.setText(R.string.no_comment_yet);
                    } else {
                        mLoadingInfoTV.setText(R.string.no_more);
                    }
                } else {
                    // A short page ends paging; only a full page advances currentPage for the next
                    // request.
                    if (response.size() < PAGE_SIZE) {
                        mLoadingInfoTV.setText(R.string.no_more);
                        isHasMore = false;
                    } else {
                        currentPage += 1;
                        mLoadingInfoTV.setText(R.string.more);
                        isHasMore = true;
                    }
                    // Rows are appended after the footer text is chosen, and the adapter is then
                    // notified.
                    mDynamicList.addAll(response);
                    mDynamicAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(ResponseError error) {
                if (request != dynamicRequest) {
                    return;
                }
                // An error leaves currentPage and isHasMore unchanged, so the next bottom scroll
                // retries the same page.
                isLoadingMore = false;
                toastCS("出错了");
                if (error == null) {
                    logger.e("error is null");
                } else {
                    logger.e("error info:" + error.shortDetail);
                }
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Stamps the header with the current date and time in abbreviated form before reloading.
        String label = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        logger.i("onPullDownToRefresh");
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // a profile opened by id has no nickname to look up
        if (userId == -1) {
            // On success the lookup reloads the schemas and the feed from page 1.
            getUserInfo(mNickName);
        } else {
            getUserInfoById(userId);
        }
    }

    /**
     * Does nothing; further pages come from onScrollToBottom instead.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
    }

    // compares user ids by value rather than by reference
    private static boolean isSameUser(Integer first, Integer second) {
        // Boxed Integer == compares references and can fail for equal values outside the small
        // cached range, so equals is used; two nulls count as the same user.
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Redraws the header from mUserModel; called after each lookup, after a follow change and
     * after an edit.
     */
    private void updateProfile() {
        if (!TextUtils.isEmpty(mUserModel.avatar)) {
            String url = CommonUtils.getQiniuUrl(mUserModel.avatar);
            // The avatar is loaded at 150 by 150 with no target view, and the listener sets
            // mAvatarImg to a rounded bitmap with a white border.
            ImageSize size = new ImageSize(150, 150);
            ImageLoader.getInstance().loadImage(url, size, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), ImageUtils.getRoundedRectBitmapWithBorder(loadedImage, Color.WHITE));
                    mAvatarImg.setImageDrawable(drawable);
                }
            });
        }
        mNickNameTV.setText(mUserModel.nickName);
        // Location and introduction are written only when present; otherwise the view keeps its
        // earlier text.
        if (!TextUtils.isEmpty(mUserModel.location)) {
            mLocationTV.setText("(" + mUserModel.location + ")");
        }
        mFocusCountTV.setText(getString(R.string.focus_count, mUserModel.subscribeNum));
        mFollowCountTV.setText(getString(R.string.fans_count, mUserModel.fansNum));
        if (!TextUtils.isEmpty(mUserModel.introduction)) {
            mIntroductionTV.setText(mUserModel.introduction);
        }
        // The main container becomes visible only after the first successful draw.
        findViewById(R.id.container).setVisibility(View.VISIBLE);
        // For another user, while someone is logged in, the follow button's selected state and
        // label follow isFocus, and null counts as not followed.
        if (HealthApplication.PROFILE != null
                && !isSameUser(HealthApplication.PROFILE.userId, mUserModel.userId)) {
            if (mUserModel.isFocus != null && mUserModel.isFocus) {
                mFocusBtn.setSelected(true);
                mFocusBtn.setText(R.string.already_focus);
            } else {
                mFocusBtn.setSelected(false);
                mFocusBtn.setText(R.string.add_focus);
            }
            mCommunicateFocusLayout.setVisibility(View.VISIBLE);
        }
        if (HealthApplication.PROFILE != null
                && isSameUser(HealthApplication.PROFILE.userId, mUserModel.userId)) {
            // The edit button appears only on the logged-in user's own page.
            findViewById(R.id.edit_profile).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK
                && requestCode == REQUEST_UPDATE_PROFILE) {
            // After a successful edit, the logged-in profile becomes the shown model and is
            // redrawn without a network call.
            mUserModel = HealthApplication.PROFILE;
            updateProfile();
        }
    }
}
