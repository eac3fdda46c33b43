/*
 * Shows the followed users returned by HttpManager.getFocusedFriends in a pull-to-refresh list,
 * and decides what tapping one of them does. initView reads the option type from the launching
 * Intent, sets up the list and starts the first page load behind a progress dialog. Pulling down
 * reloads from the start; pulling up pages on from the last row's fansId. refreshList fills the
 * shared mDataList that FriendsAdapter draws from, then calls notifyDataSetChanged. The click
 * handler, chosen by mCurrentOptionType, opens a chat, opens a profile, returns the picked user to
 * the caller, or shares a schema into a chat.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.easemob.applib.utils.EMMsgUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注
 */
public class FocusActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * int型(1:关注、2：开启聊天、3：获取结果)
     */
    public static final String OPTION_TYPE = "option_type";
    /**
     * 关注
     */
    public static final int OPTION_TYPE_DETAIL = 1;
    /**
     * 开启聊天
     */
    public static final int OPTION_TYPE_CHAT = 2;
    /**
     * 获取结果
     */
    public static final int OPTION_TYPE_GET = 3;
    /**
     * Pick a user to share to; the share target is taken from OPTION_SUB_TYPE.
     */
    public static final int OPTION_TYPE_SHARE = 4;
    /**
     * Intent key for the int share target, read with -1 when absent, which matches neither share
     * sub type.
     */
    public static final String OPTION_SUB_TYPE = "option_sub_type";
    /**
     * 分享到聊天
     */
    public static final int OPTION_SHARE_SUB_SCHEMA = 1;
    /**
     * 分享到动态
     */
    public static final int OPTION_SHARE_SUB_DYNAMIC = 2;
    @ViewInject(R.id.list)
    private PullToRefreshListView mPullRefreshListView;

    private int mCursor;
    private FriendsAdapter mAdapter;
    private HttpManager mHttpManager;
    private RequestQueue mQueue;
    /**
     * Rows drawn by FriendsAdapter; changed only in refreshList's success callback, where a top
     * refresh replaces them and a page load appends to them.
     */
    private List<UserModel> mDataList;
    private DisplayImageOptions options;
    private ProgressDialog mDialog;
    /**
     * Request code for the profile screen; a RESULT_OK from it closes this list as well (see
     * onActivityResult).
     */
    private static final int REQUEST_PERSONAL_DETAIL = 0x100;
    /**
     * 跳转类型（默认详情）
     */
    private int mCurrentOptionType = OPTION_TYPE_DETAIL;
    /**
     * -1 means no share target was given.
     */
    private int mCurrentOptionSubType = -1;

    public FocusActivity() {
        mHttpManager = new HttpManager();
        mDataList = new ArrayList<UserModel>();
    }

    @Override
    public void doOnClick(View v) {

    }

    @Override
    public void initView() {
        // This screen builds its own Volley queue over SslHttpStack, and every list request goes
        // through it.
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());
        // The default avatar covers the loading, empty and failed cases; images are cached in
        // memory and on disk and drawn as a circle.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_default_avatar)          //在loading过程中
                .showImageForEmptyUri(R.drawable.icon_default_avatar) // resource or drawable
                .showImageOnFail(R.drawable.icon_default_avatar) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer(getContext()))
                .build();
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        mDialog = new ProgressDialog(getContext());
        mDialog.setMessage(getString(R.string.loging));
        mDialog.setCancelable(false);

        // Without the extras, the screen falls back to profile mode with no share target.
        Intent mIntent = getIntent();
        if (mIntent != null) {
            mCurrentOptionType = mIntent.getIntExtra(OPTION_TYPE, OPTION_TYPE_DETAIL);
            mCurrentOptionSubType = mIntent.getIntExtra(OPTION_SUB_TYPE, -1);
        }

        mPullRefreshListView.setOnRefreshListener(this);
        // 设置下拉刷新图标和文字颜色
        LoadingLayout startLabels = mPullRefreshListView.getHeaderLayout();
        startLabels.setLoadingDrawable(getResources().getDrawable(R.drawable.default_ptr_rotate));

        startLabels.setTextColor(getResources().getColor(R.color.main_green));

        mAdapter = new FriendsAdapter();
        mPullRefreshListView.setAdapter(mAdapter);

        // The dialog is shown only for this first load; pull refreshes use the list's own
        // indicator, which is why both callbacks check isShowing before dismissing.
        mDialog.show();
        refreshList(true, 0);
        mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The reported position is one row ahead of mDataList, so each lookup uses
                // position - 1; tapping the first friend gives position 1 and reads
                // mDataList.get(0).
                if (mCurrentOptionType == OPTION_TYPE_CHAT) {
                    // Chat mode opens a one-to-one chat (chatType 1) under the chat name built
                    // from the friend's zone and userName, then closes this list.
                    Intent mIntent = new Intent(getContext(), ChatActivity.class);
                    mIntent.putExtra("user_id", EMMsgUtils.getEMName(mDataList.get(position - 1).zone,mDataList.get(position - 1).userName));
                    mIntent.putExtra("nickName", mDataList.get(position - 1).nickName);
                    mIntent.putExtra("avatar", mDataList.get(position - 1).avatar);
                    mIntent.putExtra("chatType", 1);
                    startActivity(mIntent);
                    finish();
                } else if (mCurrentOptionType == OPTION_TYPE_DETAIL) {//详情
                    Intent mIntent = new Intent(getContext(), PersonalHomeActivity.class);
                    mIntent.putExtra("userId", mDataList.get(position - 1).userId);
                    // Started for a result so that onActivityResult can close this list when the
                    // profile returns RESULT_OK.
                    FocusActivity.this.startActivityForResult(mIntent, REQUEST_PERSONAL_DETAIL);
                } else if (mCurrentOptionType == OPTION_TYPE_GET) {//获取结果
                    // Picker mode hands back userId as an int plus the nickname, then finishes.
                    String nickName = mDataList.get(position - 1).nickName;
                    Intent i = new Intent();
                    i.putExtra("userId", mDataList.get(position - 1).userId.intValue());
                    i.putExtra("nickname", nickName);
                    setResult(RESULT_OK, i);
                    FocusActivity.this.finish();
                } else if (mCurrentOptionType == OPTION_TYPE_SHARE) {
                    if (mCurrentOptionSubType == OPTION_SHARE_SUB_SCHEMA) {
                        // Same chat launch as chat mode, plus the schemaId and schemaName this
                        // screen was started with, so the chat receives them.
                        Intent mIntent = new Intent(getContext(), ChatActivity.class);
                        mIntent.putExtra("user_id", EMMsgUtils.getEMName(mDataList.get(position - 1).zone,mDataList.get(position - 1).userName));
                        mIntent.putExtra("nickName", mDataList.get(position - 1).nickName);
                        mIntent.putExtra("avatar", mDataList.get(position - 1).avatar);
                        mIntent.putExtra("chatType", 1);
                        mIntent.putExtra("schemaId", getIntent().getIntExtra("schemaId", -1));
                        mIntent.putExtra("schemaName", getIntent().getStringExtra("schemaName"));
                        startActivity(mIntent);
                        finish();
                    } else if (mCurrentOptionSubType == OPTION_SHARE_SUB_DYNAMIC) {
                        //TODO 动态发布暂不实现
                    }
                }
            }

        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_focus;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        logger.i("onPullDownToRefresh====");
        // Stamps the header with the current abbreviated date and time before reloading the first
        // page.
        String label = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // 更新时间
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        refreshList(true, 0);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        logger.i("onPullUpToRefresh====");
        if (!mDataList.isEmpty()) {
            // The last row's fansId is the cursor for the next page; with nothing loaded there is
            // no cursor, so no request is sent.
            int cursorId = mDataList.get(mDataList.size() - 1).fansId;
            refreshList(false, cursorId);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the profile screen closes this list; any other result leaves it
        // open.
        if (requestCode == REQUEST_PERSONAL_DETAIL && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    private void refreshList(final boolean isTopRefresh, int cursorId) {

        // A cursor of 0 means the first page and is sent as an empty since id; any other cursor,
        // such as 57, is sent as "57".
        String mSinceId = "";
        if (cursorId != 0) {
            mSinceId = String.valueOf(cursorId);
        }
        // Asks for up to 20 users in the "back" direction from the since id; both callbacks first
        // end the list's refresh animation.
        mHttpManager.getFocusedFriends(mQueue, "", "back", mSinceId, "20", new IResponse<List<UserModel>>() {
            @Override
            public void onSuccess(List<UserModel> response) {
                mPullRefreshListView.onRefreshComplete();
                //更新数据
                if (isTopRefresh) {
                    mDataList.clear();
                    mDataList.addAll(response);
                } else {
                    mDataList.addAll(response);
                }
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ResponseError mError) {
                mPullRefreshListView.onRefreshComplete();
                // A null error gets a generic server message; otherwise a load-failed toast is
                // shown and the error's short detail is logged.
                if (mError == null) {
                    toastCS("服务器出问题了，请稍后再试");
                } else {
                    toastCS("加载失败");
                    logger.e(mError.shortDetail);
                }
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The action-bar up arrow just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated once and its views are kept in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                ViewHolder mHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_fucous_friends, parent, false);
                mHolder.mAvatarImg = (ImageView) convertView.findViewById(R.id.avatar);
                mHolder.mNickNameTV = (TextView) convertView.findViewById(R.id.nickname);
                mHolder.mDescriptionTV = (TextView) convertView.findViewById(R.id.description);
                mHolder.mFocusBtn = (ImageButton) convertView.findViewById(R.id.focus_btn);
                mHolder.mIdentifyImg = (ImageView) convertView.findViewById(R.id.identification);
                convertView.setTag(mHolder);
            }

            ViewHolder mHolder = (ViewHolder) convertView.getTag();
            UserModel mUserModel = mDataList.get(position);
            // An empty introduction shows a placeholder string instead.
            if (TextUtils.isEmpty(mUserModel.introduction)) {
                mHolder.mDescriptionTV.setText(R.string.no_introduce);
            } else {
                mHolder.mDescriptionTV.setText(mUserModel.introduction);
            }
            if (!TextUtils.isEmpty(mUserModel.avatar)) {
                String mUrl = CommonUtils.getQiniuUrl(mUserModel.avatar);
                ImageLoader.getInstance().displayImage(mUrl, mHolder.mAvatarImg, options);
            } else {
                // A null URL makes the loader show the empty-uri default avatar, which also
                // replaces any image left in a recycled row.
                ImageLoader.getInstance().displayImage(null, mHolder.mAvatarImg, options);
            }
            if (!TextUtils.isEmpty(mUserModel.nickName)) {
                mHolder.mNickNameTV.setText(mUserModel.nickName);
            } else {
                mHolder.mNickNameTV.setText("");
            }

            // verify is a Boolean: null counts as unverified, and checking for null first avoids
            // unboxing null.
            if (mUserModel.verify != null && mUserModel.verify) {
                mHolder.mIdentifyImg.setVisibility(View.VISIBLE);
            } else {
                mHolder.mIdentifyImg.setVisibility(View.GONE);
            }


            // Outside profile mode, rows show only the avatar, the name and the badge.
            if (mCurrentOptionType == OPTION_TYPE_CHAT || mCurrentOptionType == OPTION_TYPE_GET ||mCurrentOptionType==OPTION_TYPE_SHARE) {
                mHolder.mDescriptionTV.setVisibility(View.GONE);
                mHolder.mFocusBtn.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView mAvatarImg;
            TextView mNickNameTV;
            TextView mDescriptionTV;
            ImageButton mFocusBtn;
            ImageView mIdentifyImg;
        }
    }

}
