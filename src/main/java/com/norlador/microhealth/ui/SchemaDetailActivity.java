/*
 * Shows the detail page of one schema: its cover, author, introduction, drug items, taking method,
 * notes and labels, a paged comment list and a horizontal row of recommended schemas. initView
 * builds the request queue, image options, header size and adapters. It then looks for the schema
 * in the local SchemaDAO, then in the launching intent, and otherwise asks getSchemaFromNetwork.
 * Once a model exists, the same sequence runs: preset the checkboxes, hide the loading layout,
 * call initSchemaInfo, initCommentData and initRecommendData, then attach the checkbox listeners.
 * Collection and drug-list checkboxes each have a twin with the suffix 2, and both twins share one
 * handler that disables them during the request and restores them on error. On back, the caller
 * gets its list position and the current collection ids.
 */
package com.norlador.microhealth.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.db.SchemaDAO;
import com.norlador.microhealth.entity.CommentModel;
import com.norlador.microhealth.entity.LabelModel;
import com.norlador.microhealth.entity.PrescriptionItemModel;
import com.norlador.microhealth.entity.SchemaModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.adapter.DrugItemAdapter;
import com.norlador.microhealth.ui.common.RecommendRecyclerDivider;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.widget.ListViewForScrollView;
import com.norlador.microhealth.ui.widget.TweetImageSpan;
import com.norlador.microhealth.ui.widget.TweetTextView;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.ImageUtils;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Registers itself as the scroll listener of the zooming scroll view and as the checked-change
 * listener of all four option checkboxes. Most methods read mSchemaModel, so they only make sense
 * after initView or getSchemaFromNetwork has set it.
 */
public class SchemaDetailActivity extends BaseActivity implements PullToZoomScrollViewEx.OnScrollViewExternalListener, CompoundButton.OnCheckedChangeListener {
    private ImageView mZoomImg;
    // 头像显示
    public DisplayImageOptions avatarOptions;
    //显示图片的配置
    public DisplayImageOptions options;
    /**
     * Request codes that let onActivityResult tell a returned comment from a returned share
     * choice.
     */
    private static final int REQUEST_COMMENT = 256;
    private static final int REQUEST_SHARE = 257;
    /**
     * Comments are fetched six per page. A page with fewer than six items is taken as the last
     * one.
     */
    private static final int PAGE_SIZE = 6;
    /**
     * Together with isHasMore, this gates onScrollToBottom so that only one page request is in
     * flight and none is sent after the last page.
     */
    private boolean isLoadingMore = false;
    private boolean isHasMore = true;
    /**
     * Backing list of CommentAdapter. Fetched pages are appended, while a comment returned from
     * SendCommentActivity is inserted at index 0.
     */
    private List<CommentModel> mCommentList = new ArrayList<>();
    public HttpManager mHttpManager = new HttpManager();

    @ViewInject(R.id.no_comment_tv)
    private TextView mCommentTipTV;
    @ViewInject(R.id.progress_layout)
    private FrameLayout mLoadingSchemaLayout;
    @ViewInject(R.id.scroll_view)
    private PullToZoomScrollViewEx mScrollView;
    /**
     * Height of the zoom header, set in initView to three quarters of the screen width.
     * onScrollChanged uses it to decide which options row is shown.
     */
    private int imageHeight;
    // 假页面
    @ViewInject(R.id.options_collection)
    private CheckBox mOptionsCollections;
    /**
     * Twin of mOptionsCollections. Either box of a pair routes to the same handler in
     * onCheckedChanged.
     */
    @ViewInject(R.id.options_collection2)
    private CheckBox mOptionsCollections2;
    @ViewInject(R.id.options_drug_list)
    private CheckBox mOptionsDrugList;
    @ViewInject(R.id.options_drug_list2)
    private CheckBox mOptionsDrugList2;
    @ViewInject(R.id.options_container)
    private LinearLayout mOptionsItemLayout;

    //悬浮的真页面
    private LinearLayout mOptionsItemLayout2;

    //页面数据
    @ViewInject(R.id.collection)
    private TextView mCollectionNumTV;
    @ViewInject(R.id.comment)
    private TextView mCommentNumTV;
    @ViewInject(R.id.drug_list)
    private ListViewForScrollView mDrugListView;

    @ViewInject(R.id.title)
    private TextView mSchemaNameTV;
    @ViewInject(R.id.avatar)
    private ImageView mUserAvatarImg;
    @ViewInject(R.id.author)
    private TextView mUserNickNameTV;
    @ViewInject(R.id.description)
    private TextView mIntroductionTV;
    @ViewInject(R.id.forward_comment_info)
    private TextView mForwardCommentTV;
    @ViewInject(R.id.comment_listview)
    private ListViewForScrollView mCommentListView;
    @ViewInject(R.id.take_method)
    private TextView mTakeMethodTV;
    @ViewInject(R.id.take_note)
    private TextView mTakeNoteTV;
    @ViewInject(R.id.labels)
    private TextView mLabelsTV;

    @ViewInject(R.id.recommend_layout)
    private LinearLayout mRecommendLayout;
    @ViewInject(R.id.recyclerView)
    private RecyclerView mRecommendView;

    /**
     * Span helper handed to CommonUtils.vividTweet for every comment row.
     */
    private TweetImageSpan mImageSpan;
    /**
     * Footer of the comment list. Its progress bar and info text show whether a page is loading,
     * more exist, or no comments exist.
     */
    private View mLoadingLayout;
    private ProgressBar mLoadingBar;
    private TextView mLoadingInfoTV;
    private CommentAdapter mCommentAdapter;
    private RecommendAdapter mRecommendAdapter;

    private SchemaDAO mSchemaDAO ;
    private SchemaModel mSchemaModel;
    private int mSchemaId;
    /**
     * Stays -1 unless the launching intent carries "position". While it is -1, leaving the page
     * sets no result.
     */
    private int mSchemaListPosition = -1;
    /**
     * 1-based page number for the next comment request. It only advances after a non-empty page
     * arrives.
     */
    private int currentPage = 1;
    /**
     * Created in initView and stopped in onDestroy. Every HttpManager call in this class runs on
     * it.
     */
    public RequestQueue mQueue;

    private boolean isOriginCollection = false;//是否被收藏
    private boolean isOriginMaterialCollection = false;//是否被收藏

    /**
     * Click entry point for the back button and for both copies of the comment and share buttons.
     */
    @Override
    public void doOnClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // A result is returned only when a list position was supplied and the schema has
                // arrived. Null ids are sent as -1 so the caller can tell the item is not collected.
                if(mSchemaListPosition != -1 && mSchemaModel != null) {
                    // The result carries the list position plus both ids, so the calling list can
                    // update its row for the collection state that was changed here.
                    Intent intent = new Intent();
                    intent.putExtra("position", mSchemaListPosition);
                    intent.putExtra("collection_id",mSchemaModel.collection_id == null ? -1 : mSchemaModel.collection_id);
                    intent.putExtra("material_id",mSchemaModel.collect_prescription_id == null ? -1 : mSchemaModel.collect_prescription_id);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
            case R.id.options_comment2:
            case R.id.options_comment:
                // Layout of the zoom view is switched off while SendCommentActivity is on top.
                // onResume turns it back on 300 ms after returning.
                mScrollView.setCanLayout(false);
                Intent commentIntent = new Intent(getContext(), SendCommentActivity.class);
                commentIntent.putExtra("target_id", mSchemaModel.schemaId);
                // The reply to this request comes back in onActivityResult as a serialized
                // CommentModel.
                commentIntent.putExtra("type", "schema");
                startActivityForResult(commentIntent, REQUEST_COMMENT);
                break;
            case R.id.options_share2:
            case R.id.options_share:
                Intent shareIntent = new Intent(getContext(), ShareActivity.class);
                shareIntent.putExtra("title", mSchemaModel.name);
                shareIntent.putExtra("content", mSchemaModel.introduction);
                // The cover path gets a fixed image-processing suffix before being turned into a
                // full URL. The share thumbnail uses 100/100 here, while the header uses 250/250.
                String picFormat = "?imageView2/2/w/100/h/100";
                String imageUrl = CommonUtils.getQiniuUrl(mSchemaModel.cover+picFormat);
                shareIntent.putExtra("thumbnail", imageUrl);
                // Link to the web page of this schema, built from the server base and the schema
                // id.
                shareIntent.putExtra("url", HttpManager.SERVER + "/controller/schema/show/" + mSchemaModel.schemaId);
                startActivityForResult(shareIntent, REQUEST_SHARE);
                // ShareActivity only reports a choice. onActivityResult acts on it and opens the
                // forward or chat screen.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    /**
     * Hardware back repeats the result logic of the back button and returns true, so the default
     * back handling is not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same rule as the back button: a result is sent only with a known list position and a
            // loaded schema.
            if(mSchemaListPosition != -1 && mSchemaModel != null) {
                Intent intent = new Intent();
                intent.putExtra("position", mSchemaListPosition);
                intent.putExtra("collection_id",mSchemaModel.collection_id == null ? -1 : mSchemaModel.collection_id);
                intent.putExtra("material_id",mSchemaModel.collect_prescription_id == null ? -1 : mSchemaModel.collect_prescription_id);
                setResult(RESULT_OK, intent);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created with the activity on its main thread, so posted runnables touch views on that
     * thread.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        // Undoes setCanLayout(false) from doOnClick. It runs on every resume, including the first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run () {
                mScrollView.setCanLayout(true);
                mScrollView.postInvalidate();
            }
        }, 300);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Handles results from SendCommentActivity, reached from doOnClick or a comment's reply
     * button, and from ShareActivity. Only RESULT_OK is acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_COMMENT) {
            // The new comment goes to index 0 so it shows first. currentPage and the footer text
            // are left as they are.
            CommentModel model = (CommentModel) data.getSerializableExtra("comment");
            if (model != null) {
                logger.i("=======model==" + String.valueOf(model));
                mCommentList.add(0, model);
                mCommentAdapter.notifyDataSetChanged();
            }
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_SHARE) {
            boolean forward = data.getBooleanExtra("forward", false);
            boolean chat = data.getBooleanExtra("chat", false);

            // Forward opens SendDynamicActivity with the schema id and name. If both flags are
            // true, chat also opens after it.
            if(forward) {
                //转发
                Intent intent = new Intent(getContext(),SendDynamicActivity.class);
                intent.putExtra("schema_id", mSchemaModel.schemaId);
                intent.putExtra("schema_name", mSchemaModel.name);
                startActivity(intent);
            }
            if(chat) {
                // Opens FocusActivity in its share mode with the schema sub-type, so a friend can
                // be chosen to receive this schema.
                Intent friendsIntent = new Intent(getContext(), FocusActivity.class);
                friendsIntent.putExtra("option_type", FocusActivity.OPTION_TYPE_SHARE);
                friendsIntent.putExtra("schemaId", mSchemaModel.schemaId);
                friendsIntent.putExtra("schemaName", mSchemaModel.name);
                friendsIntent.putExtra("option_sub_type", FocusActivity.OPTION_SHARE_SUB_SCHEMA);
                startActivity(friendsIntent);
            }
        }
    }

    /**
     * Both twins of each checkbox pair lead to the same request method, with the new checked state
     * as its argument.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.options_collection2:
            case R.id.options_collection:
                collectionSchema(isChecked);
                break;
            case R.id.options_drug_list2:
            case R.id.options_drug_list:
                collectionMaterialList(isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Adds or removes the drug list of this schema from the user's collection. Without a login,
     * only a toast is shown and the boxes are re-enabled. Otherwise both boxes are disabled until
     * the reply, which keeps a second request from starting. Adding stores the returned id in
     * collect_prescription_id, and removing sends that stored id, then clears it.
     */
    private void collectionMaterialList(boolean isLove) {
        if (HealthApplication.PROFILE == null) {
            mOptionsDrugList.setEnabled(true);
            mOptionsDrugList2.setEnabled(true);
            toastS(R.string.login_first);
        } else {
            mOptionsDrugList.setEnabled(false);
            mOptionsDrugList2.setEnabled(false);
            if (isLove) {
                mHttpManager.collectionMaterial(mQueue, mSchemaModel.schemaId, new IResponse<Integer>() {
                    @Override
                    public void onSuccess(Integer response) {
                        toastS(R.string.collection_add);
                        // Kept on the model so that a later uncheck can cancel this entry, and so
                        // the id reaches the caller on back.
                        mSchemaModel.collect_prescription_id = response;
                        mOptionsDrugList.setEnabled(true);
                        mOptionsDrugList2.setEnabled(true);
                    }

                    @Override
                    public void onError(ResponseError error) {
                        toastS("操作失败22");
                        mOptionsDrugList.setEnabled(true);
                        mOptionsDrugList2.setEnabled(true);
                        // The listeners are detached before the box is unchecked again. Otherwise
                        // setChecked would fire onCheckedChanged and start a new request. Both
                        // twins are reset, so either copy shows the unchanged state.
                        mOptionsDrugList.setOnCheckedChangeListener(null);
                        mOptionsDrugList2.setOnCheckedChangeListener(null);
                        mOptionsDrugList.setChecked(false);
                        mOptionsDrugList2.setChecked(false);
                        mOptionsDrugList.setOnCheckedChangeListener(SchemaDetailActivity.this);
                        mOptionsDrugList2.setOnCheckedChangeListener(SchemaDetailActivity.this);
                    }
                });
            } else {

                // Uses the id stored when the page loaded or by the last successful add.
                mHttpManager.collectionMaterialCancel(mQueue, mSchemaModel.collect_prescription_id, new IResponse<String>() {
                    @Override
                    public void onSuccess(String response) {
                        toastS(R.string.delete_collection_success);
                        mOptionsDrugList.setEnabled(true);
                        mOptionsDrugList2.setEnabled(true);
                        mSchemaModel.collect_prescription_id = null;
                    }

                    @Override
                    public void onError(ResponseError error) {
                        mOptionsDrugList.setEnabled(true);
                        mOptionsDrugList2.setEnabled(true);
                        toastS(R.string.delete_collection_fail);
                        mOptionsDrugList.setOnCheckedChangeListener(null);
                        mOptionsDrugList2.setOnCheckedChangeListener(null);
                        // On a failed removal both boxes are put back to checked, again with the
                        // listeners detached.
                        mOptionsDrugList.setChecked(true);
                        mOptionsDrugList2.setChecked(true);
                        mOptionsDrugList.setOnCheckedChangeListener(SchemaDetailActivity.this);
                        mOptionsDrugList2.setOnCheckedChangeListener(SchemaDetailActivity.this);
                    }
                });
            }
        }
    }

    /**
     * Same flow as collectionMaterialList, but for the schema itself. The type "schema" is sent,
     * and collection_id holds the returned id that a later cancel sends.
     */
    private void collectionSchema(boolean isLove) {
        if(HealthApplication.PROFILE == null) {
            mOptionsCollections.setEnabled(true);
            mOptionsCollections2.setEnabled(true);
            toastS(R.string.login_first);
        } else {
            mOptionsCollections.setEnabled(false);
            mOptionsCollections2.setEnabled(false);
            if (isLove) {
                mHttpManager.collection(mQueue,mSchemaModel.schemaId,"schema", new IResponse<Integer>() {
                    @Override
                    public void onSuccess(Integer response) {
                        toastS(R.string.collection_add);
                        mOptionsCollections.setEnabled(true);
                        mOptionsCollections2.setEnabled(true);
                        // Saved on the model so a later uncheck can cancel it and the back result
                        // can report it.
                        mSchemaModel.collection_id = response;
                    }

                    @Override
                    public void onError(ResponseError error) {
                        toastS(R.string.connection_failure);
                        mOptionsCollections.setEnabled(true);
                        mOptionsCollections2.setEnabled(true);
                        mOptionsCollections.setOnCheckedChangeListener(null);
                        mOptionsCollections2.setOnCheckedChangeListener(null);
                        // Reverts both twins to unchecked with the listeners detached, so no new
                        // add request is sent.
                        mOptionsCollections.setChecked(false);
                        mOptionsCollections2.setChecked(false);
                        mOptionsCollections.setOnCheckedChangeListener(SchemaDetailActivity.this);
                        mOptionsCollections2.setOnCheckedChangeListener(SchemaDetailActivity.this);
                    }
                });
            } else {
                // Removal relies on collection_id set when loading or by the last successful add.
                mHttpManager.collectionCancel(mQueue, mSchemaModel.collection_id, new IResponse<String>() {
                    @Override
                    public void onSuccess(String response) {
                        toastS(R.string.delete_collection_success);
                        mOptionsCollections.setEnabled(true);
                        mOptionsCollections2.setEnabled(true);
                        mSchemaModel.collection_id = null;
                    }

                    @Override
                    public void onError(ResponseError error) {
                        mOptionsCollections.setEnabled(true);
                        mOptionsCollections2.setEnabled(true);
                        toastS(R.string.delete_collection_fail);
                        mOptionsCollections.setOnCheckedChangeListener(null);
                        mOptionsCollections2.setOnCheckedChangeListener(null);
                        // Restores the checked state on both twins without re-entering
                        // onCheckedChanged.
                        mOptionsCollections.setChecked(true);
                        mOptionsCollections2.setChecked(true);
                        mOptionsCollections.setOnCheckedChangeListener(SchemaDetailActivity.this);
                        mOptionsCollections2.setOnCheckedChangeListener(SchemaDetailActivity.this);
                    }
                });
            }
        }
    }

    /**
     * Order matters here. The queue must exist before any request, and the footer and adapter must
     * be in place before initCommentData can update them. Checkbox listeners are attached only
     * after the preset checks, so loading an already collected schema sends no request.
     */
    @Override
    public void initView() {
        // 初始化请求队列
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());

        // Cover and recommendation images use a gray placeholder for the loading, empty-URI and
        // failed states. Avatars use the default avatar instead.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_gray_yss)
                .showImageForEmptyUri(R.drawable.icon_gray_yss)
                .showImageOnFail(R.drawable.icon_gray_yss)
                .cacheInMemory(true).cacheOnDisk(true)// 启用内存缓存和本地缓存
                .considerExifParams(true)
                .build();

        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_avatar)
                .showImageForEmptyUri(R.drawable.icon_default_avatar)
                .showImageOnFail(R.drawable.icon_default_avatar)
                .cacheInMemory(true).cacheOnDisk(true)// 启用内存缓存和本地缓存
                .considerExifParams(true)
                .build();

        // The second options row is looked up inside the pull root view rather than injected.
        mOptionsItemLayout2 = (LinearLayout)mScrollView.getPullRootView().findViewById(R.id.options_container2);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;

        // Width times 12/16: for example, a screen 1080 px wide gives 810 px. The header is given
        // that same height on the next line, so onScrollChanged measures against the real header.
        imageHeight = (int)(screenWidth / 16.0F * 12.0F);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(screenWidth,(int)(screenWidth / 16.0F * 12.0F));
        mScrollView.setHeaderLayoutParams(headerParams);
        mScrollView.setOnScrollViewExternalLister(this);



        mImageSpan = new TweetImageSpan(getContext());

        mLoadingLayout = getLayoutInflater().inflate(R.layout.loading, null);
        mLoadingBar = (ProgressBar) mLoadingLayout.findViewById(R.id.load_bar);
        mLoadingInfoTV = (TextView) mLoadingLayout.findViewById(R.id.load_info);

        // The footer is added before setAdapter, an order that older ListView versions require.
        mCommentListView.addFooterView(mLoadingLayout);
        mCommentAdapter = new CommentAdapter();
        mCommentListView.setAdapter(mCommentAdapter);


        mSchemaDAO = new SchemaDAO(getDBHelper());

        // 推荐方案列表
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecommendView.setLayoutManager(manager);

        mRecommendView.addItemDecoration(new RecommendRecyclerDivider(this,LinearLayoutManager.HORIZONTAL));


        if (getIntent() != null) {
            // Both extras default to -1 when absent. With schemaId -1 the lookups below find
            // nothing and the network request is sent for id -1.
            mSchemaListPosition = getIntent().getIntExtra("position",-1);
            mSchemaId = getIntent().getIntExtra("schemaId", -1);
            // 从本地库中获取
            mSchemaModel = mSchemaDAO.getBySchemaId(mSchemaId);
            logger.i("schema model: "+mSchemaModel);
            if (mSchemaModel == null) {
                mSchemaModel = (SchemaModel)getIntent().getSerializableExtra("schemaModel");
            }
        }
        logger.i("===recy view　　"+mRecommendView);
        // With no model yet, the page stays on the loading layout until getSchemaFromNetwork
        // answers.
        if (mSchemaModel == null) {
            getSchemaFromNetwork(mSchemaId);
        } else {
            // The boxes are checked before their listeners are attached at the end of this block,
            // so presetting them does not send a collection request.
            if(mSchemaModel.collection_id != null ) {
                isOriginCollection = true;
                mOptionsCollections.setChecked(true);
                mOptionsCollections2.setChecked(true);
            }

            if(mSchemaModel.collect_prescription_id != null ) {
                isOriginMaterialCollection = true;
                mOptionsDrugList.setChecked(true);
                mOptionsDrugList2.setChecked(true);
            }
            mLoadingSchemaLayout.setVisibility(View.GONE);
            initSchemaInfo();
            initCommentData();
            initRecommendData();
            mOptionsCollections.setOnCheckedChangeListener(this);
            mOptionsCollections2.setOnCheckedChangeListener(this);

            mOptionsDrugList.setOnCheckedChangeListener(this);
            mOptionsDrugList2.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Loads the schema by id when no local copy exists. Success runs the same setup as the local
     * branch of initView, and failure shows a toast and closes the page.
     */
    private void getSchemaFromNetwork(int schemaId) {
        logger.i("getSchemaFromNetwork== schemaId:"+schemaId);
        mHttpManager.getSchemaDetail(mQueue, String.valueOf(schemaId), new IResponse<SchemaModel>() {
            @Override
            public void onSuccess(SchemaModel response) {
                mSchemaModel = response;
                logger.i("=====model===="+String.valueOf(mSchemaModel));
                // Presets the boxes from the fetched ids while no listener is attached yet, as in
                // initView.
                if(mSchemaModel.collection_id != null ) {
                    isOriginCollection = true;
                    mOptionsCollections.setChecked(true);
                    mOptionsCollections2.setChecked(true);
                }
                if(mSchemaModel.collect_prescription_id != null ) {
                    isOriginMaterialCollection = true;
                    mOptionsDrugList.setChecked(true);
                    mOptionsDrugList2.setChecked(true);
                }
                mLoadingSchemaLayout.setVisibility(View.GONE);
                initSchemaInfo();
                initCommentData();
                initRecommendData();
                // The listeners are attached last so that the preset checks above do not fire
                // requests.
                mOptionsCollections.setOnCheckedChangeListener(SchemaDetailActivity.this);
                mOptionsCollections2.setOnCheckedChangeListener(SchemaDetailActivity.this);

                mOptionsDrugList.setOnCheckedChangeListener(SchemaDetailActivity.this);
                mOptionsDrugList2.setOnCheckedChangeListener(SchemaDetailActivity.this);
            }

            @Override
            public void onError(ResponseError error) {
                toastS("加载方案详情失败");
                // With no model, the page cannot show anything, so it is closed.
                finish();
            }
        });
    }

    private void initRecommendData() {
        Gson gson = new Gson();
        // labels holds a JSON list of labels. Each label id is sent as a repeated "label"
        // parameter, and up to 5 recommendations are asked for; the label names are shown too. With
        // null or empty labels the recommend section is hidden without a request.
        if(!TextUtils.isEmpty(mSchemaModel.labels)) {
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("pageSize", "5"));
            // Parsed with Gson into LabelModel objects. Each label adds its own "label" parameter,
            // so a schema with two labels sends pageSize plus two label entries.
            List<LabelModel> labelList = gson.fromJson(mSchemaModel.labels,new TypeToken<List<LabelModel>>() {}.getType());
            String labelNames = "";
            for(LabelModel labelModel : labelList) {
                params.add(new BasicNameValuePair("label", labelModel.labelId+""));
                labelNames += labelModel.name + "  ";
            }
            // Names are joined with two spaces, and trim drops the trailing pair. For example,
            // labels A and B show as "A  B".
            mLabelsTV.setText(labelNames.trim());
            mHttpManager.getRecommendSchema(mQueue, params, new IResponse<List<SchemaModel>>() {
                @Override
                public void onSuccess(List<SchemaModel> response) {
                    logger.i("====="+response.size());
                    // A new adapter is built for each response. It copies the list it is given.
                    RecommendAdapter adapter = new RecommendAdapter(response);
                    mRecommendView.setAdapter(adapter);
                }

                @Override
                public void onError(ResponseError error) {
                    // On failure the whole recommend section is hidden instead of showing an empty
                    // row.
                    mRecommendLayout.setVisibility(View.GONE);
                    logger.i("get recommend data error"+(error== null ? "" : error.shortDetail));
                }
            });
        } else {
            mRecommendLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches page currentPage of PAGE_SIZE comments of type "schema". It is called once after the
     * model is set and again from onScrollToBottom. The footer text, isHasMore and isLoadingMore
     * are updated from the reply.
     */
    private void initCommentData() {
        mHttpManager.getDynamicComment(mQueue, "" + mSchemaModel.schemaId, currentPage, PAGE_SIZE, "schema", new IResponse<List<CommentModel>>() {
            @Override
            public void onSuccess(List<CommentModel> response) {
                isLoadingMore = false;
                // A null or empty page ends paging. The footer then reads "no comment yet" if
                // nothing was ever loaded, or "no more" otherwise.
                if (response == null || response.isEmpty()) {
                    isHasMore = false;
                    mLoadingBar.setVisibility(View.GONE);
                    if (mCommentList.isEmpty()) {
                        mLoadingInfoTV.setText(R.string.no_comment_yet);
                    } else {
                        mLoadingInfoTV.setText(R.string.no_more);
                    }
                } else {
                    mLoadingBar.setVisibility(View.GONE);
                    // A full page of 6 leaves paging open and shows "more", while a page of 4
                    // shows "no more" and sets isHasMore to false.
                    if (response.size() < PAGE_SIZE) {
                        mLoadingInfoTV.setText(R.string.no_more);
                        isHasMore = false;
                    } else {
                        mLoadingInfoTV.setText(R.string.more);
                        isHasMore = true;
                    }
                    // The page is appended and currentPage advances only here, so a failed or
                    // empty request repeats the same page number next time.
                    mCommentList.addAll(response);
                    mCommentAdapter.notifyDataSetChanged();
                    // 下次加载下一页
                    currentPage++;
                }
            }
            @Override
            public void onError(ResponseError error) {
                // The flag is cleared and currentPage is kept, so the next scroll to the bottom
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

    /**
     * Fills the header and body views from mSchemaModel and scrolls back to the top. It expects
     * mSchemaModel to be non-null.
     */
    private void initSchemaInfo() {
        // 查找到要缩放的ImageView控件
        ImageView  imageView= (ImageView)mScrollView.getZoomView().findViewById(R.id.iv_zoom);
        // The placeholder is centered inside the view. Once the cover loads, the listener switches
        // to CENTER_CROP so the real image fills the header.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(R.drawable.test_img);
        String picFormat = "?imageView2/2/w/250/h/250";

        // The cover URL gets the same kind of suffix as the share thumbnail, with 250/250 instead
        // of 100/100.
        String url = CommonUtils.getQiniuUrl(mSchemaModel.cover+picFormat);
        ImageLoader.getInstance().displayImage(url,
                imageView,
                options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ((ImageView) view).setImageBitmap(loadedImage);
                    }
                });

        mSchemaNameTV.setText(mSchemaModel.name);
        mUserNickNameTV.setText(mSchemaModel.userName);

        //头像显示
        if(!TextUtils.isEmpty(mSchemaModel.userAvatar)) {
            // The avatar is loaded at 150 by 150 without a target view. The listener rounds the
            // bitmap and sets it on mUserAvatarImg itself. An empty avatar leaves the layout's
            // image in place.
            String avatarUrl = CommonUtils.getQiniuUrl(mSchemaModel.userAvatar);
            ImageSize size = new ImageSize(150, 150);
            ImageLoader.getInstance().loadImage(avatarUrl, size, avatarOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(),
                            ImageUtils.getRoundedRectBitmap(loadedImage));
                    mUserAvatarImg.setImageDrawable(drawable);
                }
            });
        }

        // Counts are turned into strings, because setText with an int would be read as a resource
        // id.
        mCollectionNumTV.setText(mSchemaModel.collectionNum+"");
        mCommentNumTV.setText(mSchemaModel.commentNum+"");
        mIntroductionTV.setText(mSchemaModel.introduction);
        // The forward/comment line is formatted from the news_comment string with the comment
        // count.
        mForwardCommentTV.setText(getString(R.string.news_comment, mSchemaModel.commentNum));

        Gson gson = new Gson();
        // prescriptionItems holds a JSON list that Gson turns into PrescriptionItemModel objects
        // for DrugItemAdapter.
        List<PrescriptionItemModel> result = gson.fromJson(mSchemaModel.prescriptionItems, new TypeToken<List<PrescriptionItemModel>>(){}.getType());
        DrugItemAdapter drugItemAdapter = new DrugItemAdapter(result,getContext());
        mDrugListView.setAdapter(drugItemAdapter);

        mTakeMethodTV.setText(mSchemaModel.method);
        mTakeNoteTV.setText(mSchemaModel.attention);
        // 滚动到顶部
        ScrollView sv = mScrollView.getPullRootView();
        // Without this scroll the page could open partway down after the content is filled.
        sv.smoothScrollTo(0, 0);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_schema_detail_scrollview;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue created in initView when the activity is destroyed.
        mQueue.stop();
    }


    /**
     * Each scroll event shows exactly one of the two options rows. The first row is shown once top
     * minus imageHeight plus its own top reaches the top of the second row. For example, with
     * imageHeight 810, a first-row top of 50 and a second-row top of 900, scrolling to 1660 gives
     * 900, so the first row is shown from there on.
     */
    @Override
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        if(top - imageHeight + mOptionsItemLayout.getTop() >= mOptionsItemLayout2.getTop() ) {
            mOptionsItemLayout.setVisibility(View.VISIBLE);
            mOptionsItemLayout2.setVisibility(View.INVISIBLE);
        } else {
            mOptionsItemLayout.setVisibility(View.INVISIBLE);
            mOptionsItemLayout2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the next comment page only when no request is pending and the last page was full. The
     * footer switches to its loading state first.
     */
    @Override
    public void onScrollToBottom() {
        if(!isLoadingMore && isHasMore) {
            mLoadingBar.setVisibility(View.VISIBLE);
            mLoadingInfoTV.setText(R.string.loading);
            isLoadingMore = true;
            initCommentData();
        }
    }

    /**
     * Lists mCommentList in the comment ListView. Each row shows the commenter, the formatted time
     * and the rich content, plus a reply button.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and their child views are cached in a CommentHolder tag, then
            // reused for later positions.
            if (convertView == null) {
                CommentHolder mHolder = new CommentHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_comment, parent, false);
                mHolder.mAvatar = (ImageView) convertView.findViewById(R.id.avatar);
                mHolder.mNickNameTV = (TextView) convertView.findViewById(R.id.username);
                mHolder.mTimeTV = (TextView) convertView.findViewById(R.id.time);
                mHolder.mContentTV = (TweetTextView) convertView.findViewById(R.id.content);
                mHolder.mReplyBtn = (ImageButton)convertView.findViewById(R.id.comment_reply_btn);
                convertView.setTag(mHolder);
            }
            CommentHolder mHolder = (CommentHolder) convertView.getTag();
            final CommentModel model = mCommentList.get(position);
            mHolder.mNickNameTV.setText(model.user.nickName);
            mHolder.mContentTV.setText(model.content);
            // The raw createTime is formatted by CommonUtils for display.
            mHolder.mTimeTV.setText(CommonUtils.getCurrentFormatTimeString(model.createTime));

            if(!TextUtils.isEmpty(model.user.avatar)) {
                String url = CommonUtils.getQiniuUrl(model.user.avatar);
                // The avatar is shown through a listener that replaces the loaded bitmap with a
                // rounded one.
                ImageLoader.getInstance().displayImage(url,mHolder.mAvatar,avatarOptions,new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(),
                                ImageUtils.getRoundedRectBitmap(loadedImage));
                        ((ImageView) view).setImageDrawable(drawable);
                    }
                });
            } else {
                // A reused row shows the default avatar, not the one of the comment it showed before.
                ImageLoader.getInstance().displayImage(null, mHolder.mAvatar, avatarOptions);
            }

            // The listener is replaced on every bind, so a reused row replies to its current
            // comment. Without a login, only a toast is shown.
            mHolder.mReplyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //回复评论
                    if (!isLogin()) {
                        toastCS(R.string.login_first);
                    } else {
                        Intent intent = new Intent(getContext(), SendCommentActivity.class);
                        intent.putExtra("target_id", mSchemaModel.schemaId);
                        intent.putExtra("reply_user_id",model.user.userId);
                        intent.putExtra("nickname", model.user.nickName);
                        intent.putExtra("type", "schema");
                        // The reply travels the same path as a new comment: the result is caught
                        // by REQUEST_COMMENT and added at the top of the list.
                        startActivityForResult(intent, REQUEST_COMMENT);
                    }
                }
            });

            // Runs after setText, so the span formatting applies to this comment's content.
            CommonUtils.vividTweet(mHolder.mContentTV, mImageSpan);
            return convertView;
        }

        private class CommentHolder {
            ImageView mAvatar;
            TextView mNickNameTV;
            TextView mTimeTV;
            TweetTextView mContentTV;
            ImageButton mReplyBtn;
        }
    }

    /**
     * Horizontal list of recommended schemas. It copies the given list, so later changes to the
     * response list do not affect it.
     */
    private class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.RecommendHolder> {
        public List<SchemaModel> modelList = new ArrayList<>();

        public RecommendAdapter(List<SchemaModel>data) {
            modelList.addAll(data);
        }

        @Override
        public RecommendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = getLayoutInflater().inflate(R.layout.item_schema_recommend,parent,false);
            logger.i("===height: "+rootView.getHeight());
            return new RecommendHolder(rootView);
        }

        @Override
        public void onBindViewHolder(RecommendHolder holder, final int position) {
           SchemaDetailActivity.this.logger.i("onBindViewHolder");
            SchemaModel model = modelList.get(position);
           String picFormat = "?imageView2/2/w/100/h/100";

            String url = CommonUtils.getQiniuUrl(model.cover+picFormat);
            ImageLoader.getInstance().displayImage(url,
                    holder.mCoverImg,
                    options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            ((ImageView) view).setImageBitmap(loadedImage);
                        }
                    });

            holder.mNickNameTV.setText(model.userName);
            holder.mSchemaNameTV.setText(model.name);
            holder.mRootView.setClickable(true);
            holder.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only schemaId is passed. The new page therefore looks in the database first
                    // and then the network, and with no "position" extra it sets no result on
                    // back.
                    Intent intent = new Intent(getContext(), SchemaDetailActivity.class);
                    intent.putExtra("schemaId", modelList.get(position).schemaId);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return modelList.size();
        }

        /**
         * Caches the cover, name and nickname views of one recommendation card, plus its root view
         * for click handling.
         */
        public class RecommendHolder extends RecyclerView.ViewHolder {
            public ImageView mCoverImg;
            public TextView mSchemaNameTV;
            public TextView mNickNameTV;
            public View mRootView;

            public RecommendHolder(View rootView) {
                super(rootView);

                mCoverImg = (ImageView) rootView.findViewById(R.id.cover_img);
                mSchemaNameTV = (TextView)rootView.findViewById(R.id.schema_name_tv);
                mNickNameTV = (TextView)rootView.findViewById(R.id.nickname);
                mRootView = rootView;
            }
        }
    }
}
