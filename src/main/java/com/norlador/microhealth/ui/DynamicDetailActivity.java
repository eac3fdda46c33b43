/*
 * Shows one post with its author, text, images, an optional forwarded post and a paged comment
 * list. The post is read from the local DAO by the "_id" extra, or else fetched from the server by
 * the "dynamicId" extra. Once it is in hand, the header, content and image views are filled and
 * the first comment page is requested. Scrolling does three things: it swaps between two copies of
 * the comment header, it slides the bottom menu out or in, and at the bottom it requests the next
 * page. The menu's comment, share, collect and report actions all act on mDynamicModel, so they
 * depend on it having been loaded first.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.norlador.microhealth.db.DynamicDAO;
import com.norlador.microhealth.entity.CommentModel;
import com.norlador.microhealth.entity.DynamicModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.LoadingDialog;
import com.norlador.microhealth.ui.widget.ClickPreventableTextView;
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

public class DynamicDetailActivity extends BaseActivity implements ScrollChangedScrollView.OnScrollViewChangedListener{
	/**
	 * A page that returns fewer comments than this is taken as the last one.
	 */
	private static final int PAGE_SIZE = 6;
	/**
	 * Request codes are passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_COMMENT = 256;
	private static final int REQUEST_SHARE = 257;
	/**
	 * Created in initView and stopped in onDestroy; every HttpManager call in this class goes
	 * through it.
	 */
	public RequestQueue mQueue;
	public HttpManager mHttpManager = new HttpManager();
	@ViewInject(R.id.scroll_view)
	private ScrollChangedScrollView mScrollView;
	@ViewInject(R.id.avatar)
	private ImageView mAvatarImg;
	@ViewInject(R.id.username)
	private TextView mUsernameTV;
	@ViewInject(R.id.time)
	private TextView mTimeTV;
	@ViewInject(R.id.progress_layout)
	private FrameLayout mWaitingLayout;
	@ViewInject(R.id.forward_comment_layout)
	private LinearLayout mCommentHeaderLayout;
	@ViewInject(R.id.forward_comment_layout2)
	private LinearLayout mCommentHeaderLayout2;
	@ViewInject(R.id.forward_comment_info)
	private TextView mForwardCommentTV;
	@ViewInject(R.id.forward_comment_info2)
	private TextView mForwardCommentTV2;
	@ViewInject(R.id.comment_listview)
	private ListViewForScrollView mCommentListView;
	@ViewInject(R.id.no_comment_tv)
	private TextView mCommentTipTV;
	@ViewInject(R.id.part1_content_tv)
	private ClickPreventableTextView mPart1ContentTV;
	@ViewInject(R.id.part1_img_layout)
	private FrameLayout mPart1ImagesLayout;
	@ViewInject(R.id.part1_pic_gridview)
	private GridView mPart1GridView;
	@ViewInject(R.id.part1_single_img)
	private ImageView mPart1SingleImg;
	@ViewInject(R.id.part2_container_ll)
	private LinearLayout mPart2ContainerLayout;
	@ViewInject(R.id.part2_content_tv)
	private ClickPreventableTextView mPart2ContentTV;
	@ViewInject(R.id.part2_img_layout)
	private FrameLayout mPart2ImagesLayout;
	@ViewInject(R.id.part2_pic_gridview)
	private GridView mPart2GridView;
	@ViewInject(R.id.part2_single_img)
	private ImageView mPart2SingleImg;
	@ViewInject(R.id.menu_container)
	private LinearLayout mMenuContainer;
	@ViewInject(R.id.collect_status_tip)
	private TextView mCollectionTipTV;

	/**
	 * The footer views are inflated in initView and appended to the comment list; they show the
	 * paging state.
	 */
	private TextView mLoadingInfoTV;
	private View mLoadingLayout;
	private ProgressBar mLoadingBar;
	/**
	 * Set when a comment request starts and cleared in both callbacks, so onScrollToBottom cannot
	 * start a second request while one is pending.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Cleared once a page comes back empty or shorter than PAGE_SIZE; after that, reaching the
	 * bottom does nothing.
	 */
	private boolean isHasMore = true;
	
	private DynamicDAO mDynamicDao;
	/**
	 * Stays null until the DAO lookup or the server request succeeds; the click handlers and
	 * comment loading dereference it.
	 */
	private DynamicModel mDynamicModel;
	/**
	 * Shared with CommentAdapter: pages are appended to it and newly posted comments are inserted
	 * at index 0.
	 */
	private List<CommentModel> mCommentList = new ArrayList<CommentModel>();
	private CommentAdapter mCommentAdapter;
	/**
	 * A single span object is shared by every comment row in vividTweet.
	 */
	private TweetImageSpan mImageSpan;
	/**
	 * Built on the first report and reused afterwards.
	 */
	private AlertDialog mReportDialog;
	public DisplayImageOptions options ;
	public DisplayImageOptions avatarOptions;
	/**
	 * Blocks a new menu animation from starting while one is still playing.
	 */
	private boolean isAnimationRunning = false;
	/**
	 * Reflects the menu state after the last animation finished, not while it is moving.
	 */
	private boolean isVisible = true;	//默认可见标志
	/**
	 * Ensures jumpPosition runs only after the first comment response.
	 */
	private boolean isCommentFirstLoad = true;
	/**
	 * The 1-based page that the next comment request fetches; it advances only after a full page.
	 */
	private int currentPage = 1;
	/**
	 * Read from the intent; only "comment" changes the scroll position.
	 */
	private String mPositionTag;
	/**
	 * The chosen index is used to look up both report arrays, so they must have the same length
	 * and order.
	 */
	private int reportWhich = 0;
	/**
	 * Created at the end of initView; only the collect and report actions use it.
	 */
	private LoadingDialog mLoadingDialog;
	
	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.avatar:
			Intent personalHomePage = new Intent(getContext(), PersonalHomeActivity.class);
			personalHomePage.putExtra("userId", mDynamicModel.user.userId);
			startActivity(personalHomePage);
			break;
		case R.id.part2_container_ll:
			Intent intent = new Intent(getContext(),DynamicDetailWebActivity.class);
			intent.putExtra("_id", mDynamicModel.dynamicId);
			intent.putExtra("position_tag", "start");
			startActivity(intent);
			break;
		case R.id.comment_btn:
			Intent commentIntent = new Intent(getContext(), SendCommentActivity.class);
			commentIntent.putExtra("target_id", mDynamicModel.dynamicId);
			commentIntent.putExtra("type", "dynamic");
			startActivityForResult(commentIntent, REQUEST_COMMENT);
			break;
		case R.id.share_btn:
			// Falls back to a fixed title when the post has none.
			String title;
			if(!TextUtils.isEmpty(mDynamicModel.title)) {
				title = mDynamicModel.title;
			} else {
				title = "养生说-动态";
			}
			Intent shareIntent = new Intent(getContext(), ShareActivity.class);
			shareIntent.putExtra("title", title);
			shareIntent.putExtra("content",mDynamicModel.content);
			// The thumbnail is the first entry of the post's JSON image array with this suffix
			// appended, or a default image name when there are no images. If the JSON cannot be
			// parsed, imgUrl stays "" and is sent as it is.
			String picFormat = "?imageView2/2/w/100/h/100";
			String imgUrl = "";
			if(TextUtils.isEmpty(mDynamicModel.images)) {
				imgUrl = CommonUtils.getQiniuUrl("yss_default_splash.png" + picFormat);
			} else {
				try {
					JSONArray partImageArray = new JSONArray(mDynamicModel.images);
					imgUrl = CommonUtils.getQiniuUrl(partImageArray.getString(0) + picFormat);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			shareIntent.putExtra("thumbnail", imgUrl);
			// The share link is the HttpManager.SERVER base followed by the post id.
			shareIntent.putExtra("url", HttpManager.SERVER + "/controller/dynamic/show/"+mDynamicModel.dynamicId);
			startActivityForResult(shareIntent, REQUEST_SHARE);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case R.id.collection_btn:
			collection();
			break;
		case R.id.report_btn:
			report();
			break;
		}
	}
	
	/**
	 * The dialog shows the entries of the CN array, but the confirm button sends the entry at the
	 * same index from the EN array. The dialog is built only once, so the array read here is used
	 * only on that first call.
	 */
	private void report() {
		String[] cnContentArray = getResources().getStringArray(R.array.report_CN_array);
		if(mReportDialog == null) {
			mReportDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.report)
					.setSingleChoiceItems(cnContentArray, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							reportWhich = which;
						}
					})
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String[] enContentArray = getResources().getStringArray(R.array.report_EN_array);
							// Shown before the request and dismissed in both callbacks, which
							// keeps the user from starting another action meanwhile.
							mLoadingDialog.show();
							mHttpManager.report(mQueue, "无", enContentArray[reportWhich], mDynamicModel.dynamicId, "dynamic", new IResponse<String>() {
								@Override
								public void onSuccess(String response) {
									mLoadingDialog.dismiss();
									toastS("举报成功，感谢您的配合");
								}
								
								@Override
								public void onError(ResponseError error) {
									mLoadingDialog.dismiss();
									if(error == null) {
										toastS("出错了");
									} else {
										toastS(error.shortDetail);
									}
								}
							});
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
		}
		// Reset before each show, so confirming without tapping an item sends index 0, matching
		// the initially checked item.
		reportWhich = 0;
		mReportDialog.show();
	}

	/**
	 * Toggles the collected state. A non-null, non-zero collectionId means the post is collected.
	 * Success on adding stores the id the server returns, for example 42, and the next tap cancels
	 * using 42. Success on cancelling sets the id back to null, so the next tap adds again.
	 */
	private void collection() {
		mLoadingDialog.show();
		logger.i("===" + mDynamicModel);
		boolean isCollected = mDynamicModel.collectionId != null && mDynamicModel.collectionId != 0;
		if(!isCollected) {
			mHttpManager.collection(mQueue, mDynamicModel.dynamicId, "dynamic", new IResponse<Integer>() {
				@Override
				public void onSuccess(Integer response) {
					mLoadingDialog.dismiss();
					mCollectionTipTV.setText(R.string.already_collection);
					mDynamicModel.collectionId = response;
				}
				@Override
				public void onError(ResponseError error) {
					mLoadingDialog.dismiss();
					if(error == null) {
						toastS("收藏失败");
					} else {
						toastS(error.shortDetail);
					}
				}
			});
		} else {
			mHttpManager.collectionCancel(mQueue, mDynamicModel.collectionId, new IResponse<String>() {
				@Override
				public void onSuccess(String response) {
					mLoadingDialog.dismiss();
					mCollectionTipTV.setText(R.string.collection);
					mDynamicModel.collectionId = null;
				}
				@Override
				public void onError(ResponseError error) {
					mLoadingDialog.dismiss();
					if(error == null) {
						toastS("收藏失败");
					} else {
						toastS(error.shortDetail);
					}
				}
			});
		}
	}

	@Override
	public void initView() {
		// The queue must exist before the lookup below, because getDynamicDetail and
		// initCommentData send through it.
		mQueue = Volley.newRequestQueue(this, new SslHttpStack());
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		
		options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
		avatarOptions = new DisplayImageOptions.Builder()
		    .showImageOnLoading(R.drawable.icon_default_avatar)  	//设置图片在下载期间显示的图片
		    .showImageForEmptyUri(R.drawable.icon_default_avatar)	//设置图片Uri为空或是错误的时候显示的图片
		    .showImageOnFail(R.drawable.icon_default_avatar)		//设置图片加载/解码过程中错误时候显示的图片
		    .cacheInMemory(true)									//设置下载的图片是否缓存在内存中
		    .cacheOnDisk(true)										//设置下载的图片是否缓存在SD卡中
		    .considerExifParams(true)								//是否考虑JPEG图像EXIF参数（旋转，翻转）
		    .build();
		
		mLoadingLayout = getLayoutInflater().inflate(R.layout.loading, null);
		mLoadingBar = (ProgressBar) mLoadingLayout.findViewById(R.id.load_bar);
		mLoadingInfoTV = (TextView) mLoadingLayout.findViewById(R.id.load_info);
		// The footer is added before setAdapter; on older platform versions ListView only accepts
		// footers added before the adapter is set.
		mCommentListView.addFooterView(mLoadingLayout);
		mScrollView.setOnScrollViewChangedListener(this);
		mCommentAdapter = new CommentAdapter();
		mCommentListView.setAdapter(mCommentAdapter);
		mImageSpan = new TweetImageSpan(getContext());
		
		// With "_id" present and found in the DAO, the post is shown at once from local data.
		// Otherwise "dynamicId" is tried and fetched from the server. If neither extra is present,
		// the activity finishes. For example, an intent that carries only dynamicId=15 reads "_id"
		// as -1, falls through and fetches post 15.
		int dynamicId = getIntent().getIntExtra("_id", -1);
		mPositionTag = getIntent().getStringExtra("position_tag");
		mDynamicModel = getDynamicDao().getById(dynamicId);
		if(dynamicId == -1 || mDynamicModel == null) {
			dynamicId = getIntent().getIntExtra("dynamicId", -1);
			if(dynamicId == -1) {
				finish();
			} else {
				getDynamicDetail(dynamicId);
			}
		} else {
			logger.i("model detail: " + mDynamicModel);
			// Local data needs no wait, so the progress layout is hidden before filling the views.
			mWaitingLayout.setVisibility(View.GONE);
			initDynamicData();
			initCommentData();
		}
		mLoadingDialog = new LoadingDialog(getContext());
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.setText(R.string.loading);
	}

	/**
	 * On success, the model is assigned before initDynamicData and initCommentData run, because
	 * both read it. On error only a toast is shown.
	 */
	private void getDynamicDetail(int dynamicId) {
		mHttpManager.getDynamicDetail(mQueue, dynamicId, new IResponse<DynamicModel>() {
			@Override
			public void onSuccess(DynamicModel response) {
				mWaitingLayout.setVisibility(View.GONE);
				mDynamicModel = response;
				initDynamicData();
				initCommentData();
			}
			
			@Override
			public void onError(ResponseError error) {
				if(error == null) {
					toastS("加载失败");
				} else {
					toastS(error.shortDetail);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_COMMENT:
				// The new comment from SendCommentActivity is put at the top, so it shows above
				// comments already loaded.
				CommentModel model = (CommentModel) data.getSerializableExtra("comment");
				mCommentList.add(0, model);
				mCommentAdapter.notifyDataSetChanged();
				break;
			case REQUEST_SHARE:
				// The share screen reports which action was picked. Forwarding opens
				// SendDynamicActivity with this post's id and overview ("" when empty) and its
				// author. It also passes whether this post itself forwards another, and if so that
				// inner post's id.
				boolean forward = data.getBooleanExtra("forward", false);
				boolean chat = data.getBooleanExtra("chat", false);
				if(forward) {
					Intent intent = new Intent(getContext(), SendDynamicActivity.class);
					intent.putExtra("_id", mDynamicModel.dynamicId);
					intent.putExtra("forward_overview", TextUtils.isEmpty(mDynamicModel.overview)?"":mDynamicModel.overview);
					intent.putExtra("user_info",mDynamicModel.user);
					intent.putExtra("has_forward",mDynamicModel.forward != null);
					if(mDynamicModel.forward != null) {
						intent.putExtra("origin_forward_id", mDynamicModel.forward.dynamicId);
					}
					startActivity(intent);
				}
				if(chat) {
					toastS("暂不支持");
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Runs once after the first comment response. By then the comment list has rows, so the header
	 * position is settled.
	 */
	private void jumpPosition() {
		logger.i("==position: " + mPositionTag);
		// no position tag passed: stay at the top
		if (mPositionTag == null) {
			return;
		}
		switch (mPositionTag) {
		case "comment":
			logger.i(mCommentHeaderLayout.getTop() + "==" + mPositionTag);
			// The scroll is posted so it runs after the pending layout pass, when getTop() returns
			// the laid-out position.
			mScrollView.post(new Runnable() {
				@Override
				public void run() {
					mScrollView.smoothScrollTo(0, mCommentHeaderLayout.getTop());
				}
			});
			break;
		case "start":
			break;
		}
	}
	
	@Override
	public void onScrollChanged(int x, int y, int oldx, int oldy) {
		logger.i("===top: " + y + ",oldtop: " + oldy + ",scrolly: " + mScrollView.getScrollY());
		if(mCommentHeaderLayout2.getTop() + y >= mCommentHeaderLayout.getTop()) {
			mCommentHeaderLayout2.setVisibility(View.VISIBLE);
			mCommentHeaderLayout.setVisibility(View.INVISIBLE);
		} else {
			mCommentHeaderLayout2.setVisibility(View.INVISIBLE);
			mCommentHeaderLayout.setVisibility(View.VISIBLE);
		}
		
		// Only moves of more than 10 px per event count, so small jitter does not toggle the menu.
		// Content moving up hides the menu, unless the view is back at the very top; content
		// moving down shows it again.
		if ((y - oldy > 10) && (!isAnimationRunning)) {
            if(isVisible && mScrollView.getScrollY() > 0){
            	logger.i("===向上");
            	dismissMenu();
            }
        } else if ((y - oldy < -10) && (!isAnimationRunning)) {
        	logger.i("===向下");
            if (!isVisible) {
            	// The container is made visible first, because dismissMenu leaves it GONE.
            	mMenuContainer.setVisibility(View.VISIBLE);
                showMenu();
            }
        }
	}
	/**
	 * Slides the menu in. Fill-after keeps the end position, and isVisible becomes true only when
	 * the animation ends.
	 */
	private void showMenu() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.p_trends_enter_window);
        animation.setFillAfter(true);
        animation.setFillBefore(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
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
				isVisible = true;	//菜单可见
			}
		});
        mMenuContainer.startAnimation(animation);
	}
	/**
	 * Slides the menu out. At the end it sets the container to GONE and clears the animation, so
	 * the kept end transform does not affect the next showMenu.
	 */
	private void dismissMenu() {
		logger.i("==dismissMenu");
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.p_trends_out_window);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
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
				isVisible = false;	//菜单不可见
				mMenuContainer.setVisibility(View.GONE);
				mMenuContainer.clearAnimation();
			}
		});
        mMenuContainer.startAnimation(animation);
	}
	@Override
	public void onScrollToBottom() {
		if (isLoadingMore || !isHasMore)
			return;
		mLoadingBar.setVisibility(View.VISIBLE);
		mLoadingInfoTV.setText(R.string.loading);
		isLoadingMore = true;
		initCommentData();
	}
	
	/**
	 * Requests currentPage with PAGE_SIZE rows. With a PAGE_SIZE of 6, replies of 6, 6 and 3 move
	 * currentPage from 1 to 2 to 3 and then stop paging with 15 comments. An empty reply stops
	 * paging too, and the footer then says there are no comments or no more, depending on whether
	 * the list is empty. On error, currentPage and isHasMore stay unchanged, so the next scroll to
	 * the bottom retries the same page.
	 */
	private void initCommentData() {
		isLoadingMore = true;
		mHttpManager.getDynamicComment(mQueue, mDynamicModel.dynamicId + "", currentPage, PAGE_SIZE, "dynamic", new IResponse<List<CommentModel>>() {

			@Override
			public void onSuccess(List<CommentModel> response) {
				isLoadingMore = false;
				if (response == null || response.isEmpty()) {
					isHasMore = false;
					mLoadingBar.setVisibility(View.GONE);
					if(mCommentList.isEmpty()) {
						mLoadingInfoTV.setText(R.string.no_comment_yet);
					} else {
						mLoadingInfoTV.setText(R.string.no_more);
					}
				} else {
					mLoadingBar.setVisibility(View.GONE);
					if (response.size() < PAGE_SIZE) {
						mLoadingInfoTV.setText(R.string.no_more);
						isHasMore = false;
					} else {
						currentPage ++;
						mLoadingInfoTV.setText(R.string.more);
						isHasMore = true;
					}
					mCommentList.addAll(response);
					mCommentAdapter.notifyDataSetChanged();
				}
				// Checked after both success branches, so the jump happens even when the post has
				// no comments.
				if(isCommentFirstLoad) {
					isCommentFirstLoad = false;
					jumpPosition();
				}
			}

			@Override
			public void onError(ResponseError error) {
				isLoadingMore = false;
				toastCS("出错了");
				if(error == null) {
					logger.e("error is null");
				} else {
					logger.e("error info:"+error.shortDetail);
				}
			}
		});
	}
	
	/**
	 * Fills the post views from mDynamicModel. Both header copies get the same counts so that
	 * swapping them in onScrollChanged shows no change.
	 */
	private void initDynamicData() {
		mForwardCommentTV.setText(getString(R.string.forward_comment,mDynamicModel.forwardNum, mDynamicModel.commentNum));
		mForwardCommentTV2.setText(getString(R.string.forward_comment,mDynamicModel.forwardNum, mDynamicModel.commentNum));
		mCollectionTipTV.setText(mDynamicModel.collectionId == null || mDynamicModel.collectionId == 0 ? R.string.collection : R.string.already_collection);
		if (!TextUtils.isEmpty(mDynamicModel.overview)) {
			// LinkMovementMethod is what makes the user and schema spans in the formatted text
			// respond to taps.
			mPart1ContentTV.setMovementMethod(LinkMovementMethod.getInstance());
			mPart1ContentTV.setText(
					CommonUtils.getFormatText(getContext(), mDynamicModel.overview, new CommonUtils.IFormatText() {
						@Override
						public void onAtUserClick(int userId) {
							Intent intent = new Intent(getContext(), PersonalHomeActivity.class);
							intent.putExtra("userId", userId);
							startActivity(intent);
						}
						@Override
						public void onAtSchemaClick(int schemaId) {
							Intent intent = new Intent(getContext(),SchemaDetailActivity.class);
							intent.putExtra("schemaId", schemaId);
							startActivity(intent);
						}})
					);
		}
		if(!TextUtils.isEmpty(mDynamicModel.user.avatar)) {
			String url = CommonUtils.getQiniuUrl(mDynamicModel.user.avatar);
			// The loaded avatar is replaced by a rounded copy; while it loads, or when it fails,
			// avatarOptions shows the default avatar.
			ImageLoader.getInstance().displayImage(url, mAvatarImg, avatarOptions, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					BitmapDrawable drawable = new BitmapDrawable(getResources(), ImageUtils.getRoundedRectBitmap(loadedImage));
					((ImageView)view).setImageDrawable(drawable);
				}
			});
		}
		
		mUsernameTV.setText(mDynamicModel.user.nickName);
		mTimeTV.setText(CommonUtils.getCurrentFormatTimeString(mDynamicModel.createTime));
		
		// The post's own images are shown only when it is not a forward; a forward shows the
		// images of the forwarded post below instead.
		if(!TextUtils.isEmpty(mDynamicModel.images) && mDynamicModel.forward == null) {
			try {
				JSONArray partImageArray = new JSONArray(mDynamicModel.images);
				if(partImageArray.length() == 1){
					mPart1GridView.setVisibility(View.GONE);
					mPart1SingleImg.setVisibility(View.VISIBLE);
					String picFormat = "?imageView2/2/w/250/h/250";
					String url = CommonUtils.getQiniuUrl(partImageArray.get(0) + picFormat);
					// The single image is sized to a fixed width from resources, with the height
					// taken from the bitmap's aspect ratio. For example, a 500x250 bitmap with a
					// width of 300 px gives a ratio of 2.0 and a height of 150.
					ImageLoader.getInstance().displayImage(url, mPart1SingleImg,options, new SimpleImageLoadingListener(){
						@Override
						public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							int width = loadedImage.getWidth();
							int height = loadedImage.getHeight();
							logger.i("origin　w:"+width + ",h:"+height);
							float ratio = (float)width/height;
							int resultWidth = getResources().getDimensionPixelSize(R.dimen.dynamic_single_img_width);
							int resultHeight = (int) (resultWidth / ratio);
							logger.i("result　w:"+resultWidth + ",h:"+resultHeight);
							ImageView imgView = (ImageView) view;
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imgView.getLayoutParams();
							params.width = resultWidth;
							params.height = resultHeight;
							imgView.setLayoutParams(params);
							imgView.setImageBitmap(loadedImage);
						}});
				} else {
					// Two or more images go into the grid; a JSON error skips the images and
					// leaves both views as laid out.
					mPart1GridView.setVisibility(View.VISIBLE);
					mPart1SingleImg.setVisibility(View.GONE);
					PhotoAdapter adapter = new PhotoAdapter(parseJSONArray2List(partImageArray));
					mPart1GridView.setAdapter(adapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(mDynamicModel.forward != null) {
			mPart2ContainerLayout.setVisibility(View.VISIBLE);
			// The forwarded text starts with the wrapped author mention and " :", so the author
			// name becomes a tappable user link.
			String forwardContent = CommonUtils.wrapAtUserHtml(mDynamicModel.forward.user.nickName, mDynamicModel.forward.user.userId) + " :" + mDynamicModel.forward.overview;
			mPart2ContentTV.setMovementMethod(LinkMovementMethod.getInstance());
	        mPart2ContentTV.setText(
	        		CommonUtils.getFormatText(getContext(), forwardContent, new CommonUtils.IFormatText() {
						@Override
						public void onAtUserClick(int userId) {
							Intent intent = new Intent(getContext(), PersonalHomeActivity.class);
							intent.putExtra("userId", userId);
							startActivity(intent);
						}
						@Override
						public void onAtSchemaClick(int schemaId) {
							Intent intent = new Intent(getContext(),SchemaDetailActivity.class);
							intent.putExtra("schemaId", schemaId);
							startActivity(intent);
						}})
					);
	        
	        // The same listener is set on the text view and on its container, so tapping the text
	        // outside a link also opens the forwarded post.
	        View.OnClickListener part2ClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(),DynamicDetailWebActivity.class);
					intent.putExtra("_id", mDynamicModel.forward.dynamicId);
					intent.putExtra("user", mDynamicModel.forward.user);
					intent.putExtra("position_tag", "start");
					startActivity(intent);
				}
		    };
	        mPart2ContentTV.setOnClickListener(part2ClickListener);
	        mPart2ContainerLayout.setOnClickListener(part2ClickListener);
	        
	        if(!TextUtils.isEmpty(mDynamicModel.forward.images)) {
	        	try {
					JSONArray partImageArray = new JSONArray(mDynamicModel.forward.images);
					if(partImageArray.length() == 1){
						mPart2GridView.setVisibility(View.GONE);
						mPart2SingleImg.setVisibility(View.VISIBLE);
						String picFormat = "?imageView2/2/w/250/h/250";
						String url = CommonUtils.getQiniuUrl(partImageArray.get(0) + picFormat);
						// Unlike the top part, the forwarded single image keeps the view's layout
						// size.
						ImageLoader.getInstance().displayImage(url, mPart2SingleImg, options, new SimpleImageLoadingListener(){
							@Override
							public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view, loadedImage);
								((ImageView) view).setImageBitmap(loadedImage);
							}});
					} else {
						mPart2GridView.setVisibility(View.VISIBLE);
						mPart2SingleImg.setVisibility(View.GONE);
						PhotoAdapter adapter = new PhotoAdapter(parseJSONArray2List(partImageArray));
						mPart2GridView.setAdapter(adapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
		} else {
			mPart2ContainerLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads each entry with getString. A JSONException propagates to the caller's catch, which
	 * then skips the images.
	 */
	private List<String> parseJSONArray2List(JSONArray array) throws JSONException {
		List<String> result = new ArrayList<String>();
		for(int index = 0; index < array.length(); index ++) {
			result.add(array.getString(index));
		}
		return result;
	}
	/**
	 * Binds image names to grid cells, appending a size suffix to each. A new cell is inflated on
	 * every getView call.
	 */
	private class PhotoAdapter extends BaseAdapter {
		public List<String> picList = new ArrayList<String>();
		private String picFormat = "?imageView2/2/w/80/h/80";
		public PhotoAdapter(List<String> urlList){
			picList = urlList;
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
			View view = getLayoutInflater().inflate(R.layout.item_gridview_photo_normal, parent,false);
			final ImageView imageView = (ImageView)view.findViewById(R.id.img);
			String item = picList.get(position);
			String url = CommonUtils.getQiniuUrl(item+picFormat);
			ImageLoader.getInstance().displayImage(url, imageView);
			return view;
		}
	}
	
	/**
	 * Reads mCommentList directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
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
			CommentHolder mHolder;
			// Recycled rows keep their child views in the CommentHolder tag, which avoids repeated
			// findViewById lookups.
			if(convertView == null) {
				mHolder = new CommentHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_comment, parent, false);
				mHolder.mAvatar = (ImageView) convertView.findViewById(R.id.avatar);
				mHolder.mNickNameTV = (TextView) convertView.findViewById(R.id.username);
				mHolder.mTimeTV = (TextView) convertView.findViewById(R.id.time);
				mHolder.mContentTV = (TweetTextView) convertView.findViewById(R.id.content);
				mHolder.mReplyBtn = (ImageButton) convertView.findViewById(R.id.comment_reply_btn);
	            convertView.setTag(mHolder);
			} else {
				mHolder = (CommentHolder) convertView.getTag();
			}
        	final CommentModel model = mCommentList.get(position);
        	mHolder.mNickNameTV.setText(model.user.nickName);
        	mHolder.mContentTV.setText(model.content);
        	mHolder.mTimeTV.setText(CommonUtils.getCurrentFormatTimeString(model.createTime));
        	if(!TextUtils.isEmpty(model.user.avatar)) {
    			String url = CommonUtils.getQiniuUrl(model.user.avatar);
    			ImageLoader.getInstance().displayImage(url, mHolder.mAvatar, avatarOptions, new SimpleImageLoadingListener(){
    				@Override
    				public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
    					super.onLoadingComplete(imageUri, view, loadedImage);
    					BitmapDrawable drawable = new BitmapDrawable(getResources(), ImageUtils.getRoundedRectBitmap(loadedImage));
    					((ImageView)view).setImageDrawable(drawable);
    				}});
    		} else {
    			// A reused row shows the default avatar, not the one of the comment it showed before.
    			ImageLoader.getInstance().displayImage(null, mHolder.mAvatar, avatarOptions);
    		}
        	// A fresh listener is set on each bind so that it captures this row's model and not
        	// the one the recycled row showed before. Replies reuse REQUEST_COMMENT, so the posted
        	// reply is inserted at the top like a new comment.
        	mHolder.mReplyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!isLogin()){
						toastCS(R.string.login_first);
					} else {
						Intent intent = new Intent(getContext(), SendCommentActivity.class);
						intent.putExtra("target_id", mDynamicModel.dynamicId);
						intent.putExtra("reply_user_id", model.user.userId);
						intent.putExtra("nickname", model.user.nickName);
						intent.putExtra("type", "dynamic");
						startActivityForResult(intent, REQUEST_COMMENT);
					}
				}
			});
        	// Runs after setText, since it works on the content already in the view.
        	CommonUtils.vividTweet(mHolder.mContentTV, mImageSpan);
			return convertView;
		}
		private class CommentHolder{
			ImageView mAvatar;
			TextView mNickNameTV;
			TweetTextView mContentTV;
			TextView mTimeTV;
			ImageButton mReplyBtn;
			
		}
	}
	
	/**
	 * Created on first use from the activity's database helper and reused afterwards.
	 */
	public DynamicDAO getDynamicDao() {
		if (mDynamicDao == null) {
			mDynamicDao = new DynamicDAO(getDBHelper());
		}
		return mDynamicDao;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow, enabled in initView, simply closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_dynamic_detail;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue created in initView, so its dispatchers no longer process requests after
		// the activity is gone.
		mQueue.stop();
	}
}
