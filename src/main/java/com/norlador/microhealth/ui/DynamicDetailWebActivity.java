/*
 * Shows one dynamic: initView reads its id from the Intent and requests its detail, and only after
 * that response arrives are the WebView, the header and the first comment page set up. Comments
 * are paged by scrolling to the bottom, with a footer row showing the loading state, and a comment
 * sent from another screen is put at the top of the list. Scrolling also swaps which of two copies
 * of the forward/comment header is visible, and slides the bottom menu out or back in. Click
 * handlers, the report dialog and the collection toggle all read the shared mDynamicModel, which
 * stays null until the detail request succeeds.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.MenuItem;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.CommentModel;
import com.norlador.microhealth.entity.DynamicModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.LoadingDialog;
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

/**
 * Also the scroll listener of mScrollView, so onScrollChanged and onScrollToBottom drive the
 * sticky header, the menu and comment paging.
 */
public class DynamicDetailWebActivity extends BaseActivity implements
		ScrollChangedScrollView.OnScrollViewChangedListener {
	/**
	 * Created in initView before any request is made, shared by every HttpManager call here, and
	 * stopped in onDestroy.
	 */
	public RequestQueue mQueue;
	public HttpManager mHttpManager = new HttpManager();
	public DisplayImageOptions options;
	/**
	 * Uses the default avatar while loading, for an empty URI and on failure; the header avatar
	 * and every comment row use it.
	 */
	public DisplayImageOptions avatarOptions;

	// header
	private final static int REQUEST_COMMENT = 0x100;
	/**
	 * Its result carries the "forward" and "chat" flags read in onActivityResult.
	 */
	private final static int REQUEST_SHARE = 0x101;

	/**
	 * Set only by the detail response; also updated in place when the collection state changes.
	 */
	private DynamicModel mDynamicModel;

	@ViewInject(R.id.no_comment_tv)
	private TextView mCommentTipTV;
	@ViewInject(R.id.avatar)
	private ImageView mAvatarImg;

	@ViewInject(R.id.username)
	private TextView mUsernameTV;

	@ViewInject(R.id.time)
	private TextView mTimeTV;

	@ViewInject(R.id.forward_comment_info)
	private TextView mForwardCommentTV;

	@ViewInject(R.id.content_webview)
	private WebView mContentWebView;

	@ViewInject(R.id.collect_status_tip)
	private TextView mCollectionTipTV;

	@ViewInject(R.id.forward_comment_info2)
	private TextView mForwardCommentTV2;

	/**
	 * Inline copy of the counts header inside the scroll content; its top is the scroll target for
	 * the "comment" position tag.
	 */
	@ViewInject(R.id.forward_comment_layout)
	private LinearLayout mCommentHeaderLayout;
	/**
	 * Second copy of the header; onScrollChanged keeps exactly one of the two visible.
	 */
	@ViewInject(R.id.forward_comment_layout2)
	private LinearLayout mCommentHeaderLayout2;
	// body
	@ViewInject(R.id.comment_listview)
	private ListViewForScrollView mCommentListView;

	@ViewInject(R.id.scroll_view)
	private ScrollChangedScrollView mScrollView;

	@ViewInject(R.id.menu_container)
	private LinearLayout mMenuContainer;

	/**
	 * Footer row of the comment list; its bar and text report loading, "more", "no more" or "no
	 * comments yet".
	 */
	private View mLoadingLayout;
	private ProgressBar mLoadingBar;
	private TextView mLoadingInfoTV;
	/**
	 * True while a comment page request is in flight, so a second bottom-scroll cannot request the
	 * same page again.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Cleared once a page comes back empty or shorter than PAGE_SIZE, which ends paging.
	 */
	private boolean isHasMore = true;

	// util
	private TweetImageSpan mImageSpan;
	private CommentAdapter mCommentAdapter;

	// webview
	@ViewInject(R.id.progress_layout)
	private FrameLayout mProgressLayout;

	/**
	 * Blocks the screen during report and collection requests; every callback of those requests
	 * dismisses it.
	 */
	private LoadingDialog mLoadingDialog;
	/**
	 * Comes from the "position_tag" extra; jumpPosition reads it once, after the first comment
	 * page.
	 */
	private String mPositionTag;

	/**
	 * Backs CommentAdapter; pages are appended at the end, and a newly sent comment is put at
	 * index 0.
	 */
	private List<CommentModel> mCommentList = new ArrayList<CommentModel>();
	/**
	 * Set for the length of a menu animation so scroll events cannot start an opposite animation
	 * halfway through.
	 */
	private boolean isAnimationRunning = false;
	/**
	 * Whether the bottom menu is shown; only flipped when an animation ends.
	 */
	private boolean isVisible = true;
	/**
	 * Makes jumpPosition run once, on the first comment response, even if that page is empty.
	 */
	private boolean isCommentFirstLoad = true;
	/**
	 * Page to request next; it only advances after a full page, so a failed request retries the
	 * same page.
	 */
	private int currentPage = 1;
	/**
	 * A response with fewer than 6 comments is taken as the last page; e.g. 4 returned sets
	 * isHasMore to false.
	 */
	private static final int PAGE_SIZE = 6;

	/**
	 * Dispatches the menu buttons and the header avatar by view id.
	 */
	@Override
	public void doOnClick(View v) {
		// Until the detail arrives there is no dynamic to act on.
		if (mDynamicModel == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.report_btn:// 举报
			report();
			break;
		case R.id.collection_btn:
			collection();
			break;

		case R.id.share_btn:// 分享
			// An empty title falls back to a fixed app text so the share screen always gets a
			// title.
			String title;
			if (!TextUtils.isEmpty(mDynamicModel.title)) {
				title = mDynamicModel.title;
			} else {
				title = "养生说-动态";
			}
			Intent shareIntent = new Intent(getContext(), ShareActivity.class);
			shareIntent.putExtra("title", title);
			shareIntent.putExtra("content", mDynamicModel.content);
			// Appended to the image name before the URL is built, both for the default splash
			// image and for the first dynamic image.
			String picFormat = "?imageView2/2/w/100/h/100";
			String imgUrl = "";
			// images holds a JSON array string and only its first entry is shared; a malformed
			// string or an empty array throws JSONException, which is caught here, leaving imgUrl
			// at its initial value.
			if (TextUtils.isEmpty(mDynamicModel.images)) {
				imgUrl = CommonUtils.getQiniuUrl("yss_default_splash.png"
						+ picFormat);
			} else {
				JSONArray partImageArray;
				try {
					partImageArray = new JSONArray(mDynamicModel.images);
					imgUrl = CommonUtils.getQiniuUrl(partImageArray
							.getString(0) + picFormat);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			shareIntent.putExtra("thumbnail", imgUrl);
			// Same page URL that initDynamicData loads into the WebView.
			shareIntent.putExtra("url", HttpManager.SERVER + "/controller/dynamic/show/" + mDynamicModel.dynamicId);
			startActivityForResult(shareIntent, REQUEST_SHARE);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;

		case R.id.comment_btn:// 评论
			Intent intent = new Intent(getContext(), SendCommentActivity.class);
			intent.putExtra("target_id", mDynamicModel.dynamicId);
			intent.putExtra("type", "dynamic");
			startActivityForResult(intent, REQUEST_COMMENT);
			break;
		// Opens the author's home page with the author's user id.
		case R.id.avatar:
			Intent personalHomePage = new Intent(getContext(),PersonalHomeActivity.class);
			personalHomePage.putExtra("userId", mDynamicModel.user.userId);
			startActivity(personalHomePage);
			break;
		}
	}

	@Override
	public void initView() {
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
		.showImageOnLoading(R.drawable.icon_default_avatar)
		.showImageForEmptyUri(R.drawable.icon_default_avatar)
		.showImageOnFail(R.drawable.icon_default_avatar)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		mImageSpan = new TweetImageSpan(getContext());
		mLoadingLayout = getLayoutInflater().inflate(R.layout.loading, null);
		mLoadingBar = (ProgressBar) mLoadingLayout.findViewById(R.id.load_bar);
		mLoadingInfoTV = (TextView) mLoadingLayout.findViewById(R.id.load_info);
		// Added before setAdapter, as a ListView on older Android versions requires.
		mCommentListView.addFooterView(mLoadingLayout);
		mCommentAdapter = new CommentAdapter();
		mCommentListView.setAdapter(mCommentAdapter);
		mScrollView.setOnScrollViewChangedListener(this);
		mLoadingDialog = new LoadingDialog(getContext());
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.setText(R.string.loading);

		// A missing extra gives -1, which is still sent to the server; a failed response then
		// closes the screen.
		int dynamicId = getIntent().getIntExtra("_id", -1);
		getDynamicDetail(dynamicId);
		// Read after the request is queued; Volley delivers responses on the main thread, so no
		// response can arrive before initView returns.
		mPositionTag = getIntent().getStringExtra("position_tag");
	}

	/**
	 * The order on success matters: initWebView adds the settings and the JavaScript bridge before
	 * initDynamicData loads the page, and initCommentData needs the dynamic id. Any error closes
	 * the activity after a toast.
	 */
	private void getDynamicDetail(int dynamicId) {
		mHttpManager.getDynamicDetail(mQueue, dynamicId,
				new IResponse<DynamicModel>() {

					@Override
					public void onSuccess(DynamicModel response) {
						mDynamicModel = response;
						initWebView();
						initDynamicData();
						initCommentData();
					}

					@Override
					public void onError(ResponseError error) {
						if (error == null) {
							toastS("加载失败");
							finish();
						} else {
							toastS(error.shortDetail);
							finish();
						}
					}
				});
	}

	/**
	 * Built on the first report and reused on later ones.
	 */
	private AlertDialog mReportDialog;
	/**
	 * Index of the chosen reason; the Chinese labels are shown and the English entry at the same
	 * index is sent, so both arrays must have the same order and length.
	 */
	private int reportWhich = 0;

	private void report() {
		String[] cnContentArray = this.getResources().getStringArray(
				R.array.report_CN_array);
		if (mReportDialog == null) {
			mReportDialog = new AlertDialog.Builder(getContext())
					.setTitle(R.string.report)
					.setSingleChoiceItems(cnContentArray, 0,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									reportWhich = which;
								}
							})
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String[] enContentArray = DynamicDetailWebActivity.this
											.getResources().getStringArray(
													R.array.report_EN_array);
									mLoadingDialog.show();
									mHttpManager.report(mQueue, "无",
											enContentArray[reportWhich],
											mDynamicModel.dynamicId,
											"dynamic", new IResponse<String>() {

												@Override
												public void onSuccess(
														String response) {
													mLoadingDialog.dismiss();
													toastS("举报成功，感谢您的配合");
												}

												@Override
												public void onError(
														ResponseError error) {
													mLoadingDialog.dismiss();
													if (error == null) {
														toastS("出错了");
													} else {
														toastS(error.shortDetail);
													}
												}
											});
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
		}
		reportWhich = 0;
		mReportDialog.show();
	}

	/**
	 * Toggles the collection state. A null or zero collectionId means not collected: collecting
	 * stores the id the server returns, and cancelling sets it back to null, so the next tap does
	 * the opposite request.
	 */
	private void collection() {
		mLoadingDialog.show();
		logger.i("===" + mDynamicModel);
		boolean isCollected = (mDynamicModel.collectionId != null && mDynamicModel.collectionId != 0);
		if (!isCollected) {
			mHttpManager.collection(mQueue, mDynamicModel.dynamicId,
					"dynamic", new IResponse<Integer>() {

						@Override
						public void onSuccess(Integer response) {
							mLoadingDialog.dismiss();
							mCollectionTipTV.setText(R.string.already_collection);
							mDynamicModel.collectionId = response;
						}

						@Override
						public void onError(ResponseError error) {
							mLoadingDialog.dismiss();
							if (error == null) {
								toastS("收藏失败");
							} else {
								toastS(error.shortDetail);
							}
						}
					});
		} else {
			mHttpManager.collectionCancel(mQueue, mDynamicModel.collectionId,
					new IResponse<String>() {

						@Override
						public void onSuccess(String response) {
							mLoadingDialog.dismiss();
							mCollectionTipTV.setText(R.string.collection);
							mDynamicModel.collectionId = null;
						}

						@Override
						public void onError(ResponseError error) {
							mLoadingDialog.dismiss();
							if (error == null) {
								toastS("收藏失败");
							} else {
								toastS(error.shortDetail);
							}
						}
					});
		}

	}

	/**
	 * Only RESULT_OK results are handled; a cancelled comment or share screen changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_COMMENT:
				CommentModel model = (CommentModel) data
						.getSerializableExtra("comment");
				// Shown at the top without reloading; currentPage and isHasMore are left as they
				// were.
				mCommentList.add(0, model);
				mCommentAdapter.notifyDataSetChanged();
				break;
			case REQUEST_SHARE:
				boolean forward = data.getBooleanExtra("forward", false);
				boolean chat = data.getBooleanExtra("chat", false);
				// Opens the forward editor with this dynamic's id, overview (an empty string
				// instead of null), author and whether it is itself a forward.
				if (forward) {
					Intent forwardIntent = new Intent(getContext(),
							SendDynamicActivity.class);
					forwardIntent.putExtra("_id", mDynamicModel.dynamicId);
					forwardIntent
							.putExtra(
									"forward_overview",
									TextUtils.isEmpty(mDynamicModel.overview) ? ""
											: mDynamicModel.overview);
					forwardIntent.putExtra("user_info", mDynamicModel.user);
					forwardIntent
							.putExtra("has_forward", mDynamicModel.forward != null);
					// For a forward of a forward, the id of the dynamic it forwards is passed on
					// as well.
					if (mDynamicModel.forward != null) {
						forwardIntent.putExtra("origin_forward_id", mDynamicModel.forward.dynamicId);
					}
					startActivity(forwardIntent);
				}
				if (chat) {
					toastS("暂不支持");
				}
				break;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Runs once, after the first comment page arrives, so that the comment header is at its final
	 * place.
	 */
	private void jumpPosition() {
		logger.i("==position: " + mPositionTag);
		switch (mPositionTag) {
		case "start":
			break;
		case "comment":
			logger.i((mCommentHeaderLayout.getTop()) + "==" + mPositionTag);
			// Posted so the scroll runs after the layout caused by notifyDataSetChanged, when
			// getTop gives the header's new position.
			mScrollView.post(new Runnable() {

				@Override
				public void run() {
					mScrollView.smoothScrollTo(0,
							mCommentHeaderLayout.getTop());
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		logger.i("===top: " + t + ",oldtop: " + oldt + ",scrolly: "
				+ mScrollView.getScrollY());
		// The second header becomes visible once the inline header reaches it; e.g. with the
		// second header's top at 0 and the inline one at 800, the swap happens at t = 800 and
		// reverses when scrolling back under 800.
		if (mCommentHeaderLayout2.getTop() + t >= mCommentHeaderLayout.getTop()) {
			mCommentHeaderLayout2.setVisibility(View.VISIBLE);
			mCommentHeaderLayout.setVisibility(View.INVISIBLE);
		} else {
			mCommentHeaderLayout2.setVisibility(View.INVISIBLE);
			mCommentHeaderLayout.setVisibility(View.VISIBLE);
		}
		// Changes of 10 pixels or less in either direction are ignored, so small scroll jitter
		// does not toggle the menu; a change while an animation runs is ignored too.
		if ((t - oldt) > 10 && !isAnimationRunning) {
			// scrollY > 0 keeps the menu shown at the very top of the content.
			if (isVisible && mScrollView.getScrollY() > 0) {
				logger.i("===向上");
				dismissMenu();
			}
		} else if ((t - oldt) < (-10) && !isAnimationRunning) {
			logger.i("===向下");
			if (!isVisible) {
				// dismissMenu left the container GONE, so it must be visible again before the
				// enter animation can be seen.
				mMenuContainer.setVisibility(View.VISIBLE);
				showMenu();
			}

		}
	}

	/**
	 * isVisible turns true only when the animation ends, so a second show is not started during
	 * the first.
	 */
	private void showMenu() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.p_trends_enter_window);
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
				isVisible = true;
			}
		});
		mMenuContainer.startAnimation(animation);
	}

	/**
	 * At the end the container is set GONE and its animation cleared, so the kept exit transform
	 * does not apply when it is shown again.
	 */
	private void dismissMenu() {
		logger.i("==dismissMenu");
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.p_trends_out_window);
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
				isVisible = false;
				mMenuContainer.setVisibility(View.GONE);
				mMenuContainer.clearAnimation();
			}
		});
		mMenuContainer.startAnimation(animation);
	}

	/**
	 * Requests the next page only when none is in flight and the last response did not end paging.
	 */
	@Override
	public void onScrollToBottom() {
		if (!isLoadingMore && isHasMore) {
			mLoadingBar.setVisibility(View.VISIBLE);
			mLoadingInfoTV.setText(R.string.loading);
			isLoadingMore = true;
			initCommentData();
		}
	}

	/**
	 * Loads page currentPage of PAGE_SIZE comments and sets the footer from the result. E.g. 6
	 * returned: page advances and the footer says "more"; 3 returned: no more; 0 on the first
	 * load: "no comments yet". On error the flag is cleared and the page stays the same, so the
	 * next bottom scroll retries it.
	 */
	private void initCommentData() {
		isLoadingMore = true;
		mHttpManager.getDynamicComment(mQueue, mDynamicModel.dynamicId + "", currentPage, PAGE_SIZE,
						"dynamic",
						new IResponse<List<CommentModel>>() {

							@Override
							public void onSuccess(List<CommentModel> response) {
								isLoadingMore = false;
								if (response == null || response.isEmpty()) {
									isHasMore = false;
									mLoadingBar.setVisibility(View.GONE);
									if (mCommentList.isEmpty()) {
										mLoadingInfoTV
												.setText(R.string.no_comment_yet);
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

								if (isCommentFirstLoad) {
									isCommentFirstLoad = false;
									jumpPosition();
								}
							}

							@Override
							public void onError(ResponseError error) {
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
	 * Both header copies get the same forward and comment counts, so the swap in onScrollChanged
	 * shows no change.
	 */
	private void initDynamicData() {
		mForwardCommentTV.setText(getString(R.string.forward_comment,
				mDynamicModel.forwardNum, mDynamicModel.commentNum));
		mForwardCommentTV2.setText(getString(R.string.forward_comment,
				mDynamicModel.forwardNum, mDynamicModel.commentNum));
		// Same collected rule as collection(): null or zero shows the "collect" text.
		mCollectionTipTV.setText(mDynamicModel.collectionId == null || mDynamicModel.collectionId == 0 ? R.string.collection : R.string.already_collection);
		if (!TextUtils.isEmpty(mDynamicModel.user.avatar)) {
			String url = CommonUtils.getQiniuUrl(mDynamicModel.user.avatar);
			// The loaded avatar is replaced with a rounded-corner bitmap made from it.
			ImageLoader.getInstance().displayImage(url, mAvatarImg,
					avatarOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							Bitmap target = ImageUtils
									.getRoundedRectBitmap(loadedImage);
							BitmapDrawable drawable = new BitmapDrawable(
									getResources(), target);
							((ImageView) view).setImageDrawable(drawable);
						}
					});
		}
		mUsernameTV.setText(mDynamicModel.user.nickName);
		// createTime is unboxed, so the detail response must carry it.
		mTimeTV.setText(CommonUtils.getCurrentFormatTimeString(
				mDynamicModel.createTime.longValue()));

		mContentWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The progress overlay is hidden once loading reaches 100 and is not shown again.
				if (newProgress >= 100) {
					mProgressLayout.setVisibility(View.GONE);
				}
			}
		});
		mContentWebView.loadUrl(HttpManager.SERVER + "/controller/dynamic/show/" + mDynamicModel.dynamicId);
	}

	/**
	 * Must run before the page is loaded, so the settings and the bridge apply to it.
	 */
	protected void initWebView() {
		WebSettings settings = mContentWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);// 设置 WebView 是否自动加载图像资源
		settings.setUseWideViewPort(true);// 支持viewport
		settings.setLoadWithOverviewMode(false);// 与viewport一起用
		settings.setSaveFormData(true);// 设置在webview中是否保存表单数据
		settings.setSavePassword(true);// 设置 WebView 是否保存密码
		settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM); // 当前默认的缩放密度
		settings.setBlockNetworkImage(false);// 不阻止加载来自网络的图片
		settings.setSupportZoom(true);// 设置 WebView 是否支持缩放
		settings.setSupportMultipleWindows(true);// 设置 WebView 是否支持多个窗口
		mContentWebView.setLongClickable(true); // 允许长按
		mContentWebView.setScrollbarFadingEnabled(true); // 滚动条是否有渐隐变色效果
		mContentWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); // 设置滚动条风格
		mContentWebView.setDrawingCacheEnabled(true); // 设置绘制缓存
		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		// Pages loaded here reach JavaScriptNews through the global object named YssAndroid.
		mContentWebView.addJavascriptInterface(new JavaScriptNews(), "YssAndroid");
	}

	private class JavaScriptNews {
		@JavascriptInterface
		public void jump(String type, int id) {
			logger.i("jump:" + type + ",obj" + id);
			if ("user".equals(type)) {
				Intent intent = new Intent(getContext(),PersonalHomeActivity.class);
				intent.putExtra("userId", Integer.valueOf(id));
				startActivity(intent);
			}else if("schema".equals(type)){
				Intent intent = new Intent(getContext(),SchemaDetailActivity.class);
				intent.putExtra("schemaId", Integer.valueOf(id));
				startActivity(intent);
			}

		}
	}

	/**
	 * The up arrow enabled in initView closes the screen; other items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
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
	public int getLayoutId() {
		return R.layout.activity_dynamic_detail_web;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the dispatcher threads of the queue created in initView.
		mQueue.stop();
	}

	/**
	 * Reads mCommentList directly, so each change to the list must be followed by
	 * notifyDataSetChanged; item ids are just positions.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentHolder mHolder = null;
			// Rows are reused; the holder is built once per new row and kept in its tag.
			if (convertView == null) {
				mHolder = new CommentHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_comment, parent,
						false);
				mHolder.mAvatar = (ImageView) convertView.findViewById(R.id.avatar);
				mHolder.mNickNameTV = (TextView) convertView
						.findViewById(R.id.username);
				mHolder.mTimeTV = (TextView) convertView.findViewById(R.id.time);
				mHolder.mContentTV = (TweetTextView) convertView
						.findViewById(R.id.content);
				mHolder.mReplyBtn = (ImageButton)convertView.findViewById(R.id.comment_reply_btn);
				convertView.setTag(mHolder);
			}
			mHolder = (CommentHolder) convertView.getTag();
			final CommentModel model = mCommentList.get(position);
			// The comment's user must be non-null, as nickname, avatar and the reply both read it.
			mHolder.mNickNameTV.setText(model.user.nickName);
			mHolder.mContentTV.setText(model.content);
			mHolder.mTimeTV.setText(CommonUtils.getCurrentFormatTimeString(
					model.createTime.longValue()));
			if (!TextUtils.isEmpty(model.user.avatar)) {
				String url = CommonUtils.getQiniuUrl(model.user.avatar);
				ImageLoader.getInstance().displayImage(url, mHolder.mAvatar,avatarOptions,new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						Bitmap target = ImageUtils.getRoundedRectBitmap(loadedImage);
						BitmapDrawable drawable = new BitmapDrawable(getResources(), target);
						((ImageView) view).setImageDrawable(drawable);
					} 
					
				});
			} else {
				// A reused row shows the default avatar, not the one of the comment it showed before.
				ImageLoader.getInstance().displayImage(null, mHolder.mAvatar, avatarOptions);
			}
			
			// Set again on every bind so the listener refers to this row's comment and not the one
			// a reused row showed before.
			mHolder.mReplyBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Replying needs a signed-in user; otherwise only a prompt is shown.
					if (!isLogin()) {
						toastCS(R.string.login_first);
						return;
					}
					Intent intent = new Intent(getContext(),SendCommentActivity.class);
					intent.putExtra("target_id", mDynamicModel.dynamicId);
					intent.putExtra("reply_user_id", model.user.userId);
					intent.putExtra("nickname", model.user.nickName);
					intent.putExtra("type", "dynamic");
					// A sent reply comes back through REQUEST_COMMENT and is put at the top like
					// any new comment.
					startActivityForResult(intent, REQUEST_COMMENT);
				}
			});

			CommonUtils.vividTweet(mHolder.mContentTV, mImageSpan);
			return convertView;
		}

		/**
		 * Row views looked up once per inflated row and kept in the row's tag.
		 */
		private class CommentHolder {
			ImageView mAvatar;
			TextView mNickNameTV;
			TextView mTimeTV;
			TweetTextView mContentTV;
			ImageButton mReplyBtn;
		}

	}

}
