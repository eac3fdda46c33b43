/*
 * Lets the user write a comment on the item whose id arrives as the "target_id" extra, optionally
 * as a reply to the user named by the "nickname" extra. The text box can take @mentions picked in
 * FocusActivity, which are coloured blue, and emotion images picked from a paged grid of
 * TweetImageSpan.EMOTIONS. The send menu item posts the text through HttpManager on a Volley queue
 * that lives as long as the activity. On success the returned CommentModel goes back to the caller
 * as the result and the activity finishes.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.CommentModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.widget.TweetImageSpan;
import com.norlador.microhealth.ui.widget.TweetURLSpan;
import com.norlador.microhealth.utils.CommonUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendCommentActivity extends BaseActivity
{

	/**
	 * Request codes keep the two pick results apart in onActivityResult.
	 */
	private static final int REQUEST_FRIENDS = 100;
	private static final int REQUEST_IMAGES = 101;
	@ViewInject(R.id.also_forward)private CheckBox mAlsoForwardCheck;
	@ViewInject(R.id.dynamic_content)private EditText mContentET;
	@ViewInject(R.id.face_container)private LinearLayout mFaceContainerLayout;
	@ViewInject(R.id.indicator)private CirclePageIndicator mIndicator;
	@ViewInject(R.id.face_viewpager)private ViewPager mFacePager;
	@ViewInject(R.id.add_face)private ImageView mFaceImg;
	/**
	 * Passed to AlbumActivity as "selectedItem" and replaced by the list it returns, so it holds
	 * whatever that activity last reported.
	 */
	private ArrayList<String> mSelectedUriStringList= new ArrayList<String>();
	private HttpManager mHttpManager = new HttpManager();
	private ProgressDialog mDialog;
	private RequestQueue mQueue;
	private String mNickName;
	private String type;

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_send_dynamic_comment;
	}

	@Override
	public void doOnClick(View view)
	{
		switch (view.getId())
		{
			case R.id.add_img:
				// Empty entries are pruned before the list is handed to the album picker.
				removeEmptyFromList();
				Intent intent = new Intent(getContext(), AlbumActivity.class);
				intent.putStringArrayListExtra("selectedItem",mSelectedUriStringList);
				startActivityForResult(intent, REQUEST_IMAGES);
				break;

			case R.id.add_at:
				Intent friendsIntent = new Intent(getContext(), FocusActivity.class);
				friendsIntent.putExtra("option_type", FocusActivity.OPTION_TYPE_GET);
				startActivityForResult(friendsIntent, REQUEST_FRIENDS);
				break;

			case R.id.add_face:
				// Toggles the emotion panel. The keyboard call below receives true when the panel
				// has just been hidden and false when it has just been shown.
				mFaceContainerLayout.setVisibility(mFaceContainerLayout.getVisibility() ==View.VISIBLE ? View.GONE : View.VISIBLE);
				CommonUtils.hideOrShowSoftInput(this,mFaceContainerLayout.getVisibility() != View.VISIBLE);
				mFaceImg.setSelected(mFaceContainerLayout.getVisibility() != View.VISIBLE ? false:true);
				break;
		}
	}
	
	@Override
	public void initView()
	{
		// Requests go through SslHttpStack; the queue is stopped in onDestroy.
		mQueue = Volley.newRequestQueue(this, new SslHttpStack());
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);

		// Must exist before getAtUser runs, because the @friend result rebuilds the text through
		// it.
		mImageSpan = new TweetImageSpan(getContext());
		
		initFaceGrid();
		
		mDialog = new ProgressDialog(getContext());
		mDialog.setCancelable(false);
		mDialog.setMessage("正在提交");
		
		Intent intent = getIntent();
		mNickName = intent.getStringExtra("nickname");
		type = intent.getStringExtra("type");
		// A "schema" target hides the also-forward option; its checked state is still read when
		// sending.
		if ("schema".equals(type)) 
		{
			mAlsoForwardCheck.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(mNickName))
		{
			actionBar.setTitle(getString(R.string.reply_user, mNickName));
		}
	}
	
	private void initFaceGrid()
	{
		mFacePager.setAdapter(new FacePagerAdapter());
		mIndicator.setViewPager(mFacePager);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mQueue.stop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_send_dynamic, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		else if (item.getItemId() == R.id.send)
		{
			sendComment();
		}else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	private void sendComment()
	{
		String content = mContentET.getText().toString();
		if (TextUtils.isEmpty(content))
		{
			toastCL("写点什么呢");
			return;
		}
		
		if (!TextUtils.isEmpty(mNickName))
		{
			//@ 评论者
			content = getString(R.string.reply_user_at, mNickName) + " " + content;
		}
		// -1 means no reply target and is sent as null.
		int replyId= getIntent().getIntExtra("reply_user_id", -1);
		mDialog.show();
		logger.i("===target id: "+getIntent().getIntExtra("target_id", -1));
		// A missing "target_id" extra is sent as the string "-1". The dialog cannot be cancelled,
		// so both callbacks must dismiss it.
		mHttpManager.sendComment(mQueue,"" + getIntent().getIntExtra("target_id", -1),content,null,
				replyId == -1? null : String.valueOf(replyId),type,mAlsoForwardCheck.isChecked(),new IResponse<CommentModel>()
				{
					@Override
					public void onSuccess(CommentModel response)
					{
						mDialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra("comment",response);
						// The caller reads the new comment from the "comment" extra.
						setResult(RESULT_OK,intent);
						finish();
					}

					@Override
					public void onError(ResponseError error)
					{
						mDialog.dismiss();
						if(error == null){
							toastS("出错了");
						}else{
							toastS(error.shortDetail);
						}			
					}
				});
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_FRIENDS && resultCode == RESULT_OK)
		{
			// 选择@好友
			int cursor = mContentET.getSelectionStart();
			// Inserts "@nickname " at the cursor, then rebuilds the whole text so that emotion
			// images and mention colours are applied again. Setting the text resets the cursor, so
			// it is moved to the end afterwards.
			mContentET.getText().insert(cursor,"@" + data.getStringExtra("nickname") + " ");
			mContentET.setText(getAtUser());
			mContentET.requestFocus();
			mContentET.setSelection(mContentET.getText().toString().length());
		}
		if (requestCode == REQUEST_IMAGES && resultCode == RESULT_OK)
		{
			mSelectedUriStringList = data.getStringArrayListExtra("selectedItem");
		}
	}
	
	private void removeEmptyFromList()
	{
		if (!mSelectedUriStringList.isEmpty())
		{
			// Walks backwards so that removing an entry does not shift entries that have not been
			// checked yet.
			for (int index = mSelectedUriStringList.size() - 1; index >= 0; index--)
			{
				String uriString = mSelectedUriStringList.get(index);
				if (TextUtils.isEmpty(uriString))
				{
					mSelectedUriStringList.remove(index);
				}
			}
		}
	}
	
	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
	private TweetImageSpan mImageSpan;
	
	private Spannable getAtUser()
	{
		// Runs the current text through mImageSpan.getImageSpan, then copies the result into a new
		// Spannable so colour spans can be added.
		Spannable dest =spannableFactory.newSpannable(mImageSpan.getImageSpan(mContentET.getText()));
		updateAtUserColor(getContext(), dest);
		return dest;
	}
	
	private boolean updateAtUserColor(Context context, Spannable text)
	{
	    boolean hasChanges = false;
	    // A mention is '@' followed by CJK ideographs (U+4E00 to U+9FA5), ASCII letters, digits,
	    // '_' or '-'. In "hi @Tom_1 ok" the match is "@Tom_1", stopping at the space.
	    Pattern  mentionPattern =
	            Pattern.compile("@[\\u4e00-\\u9fa5a-zA-Z0-9_-]+");
	    Matcher matcher = mentionPattern.matcher(text);
	    while (matcher.find()) 
	    {
	        boolean ok = true;
	        // A colour span reaching outside the match is left alone and that match stays
	        // uncoloured. Spans lying inside it are removed, so repeated runs do not stack spans.
	        // The result is true if any match was coloured.
	        for (ForegroundColorSpan span : text.getSpans(matcher.start(), matcher.end(), ForegroundColorSpan.class)) 
	        {
	            if (text.getSpanStart(span) < matcher.start() ||text.getSpanEnd(span) > matcher.end()) 
	            {
	                ok = false;
	                break;
	              
	            }
	            else 
	            {
	                text.removeSpan(span);
	            }
	        }
	        
	        if (ok) 
	        {
	            hasChanges = true;
	            text.setSpan(new ForegroundColorSpan(Color.BLUE),matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	    }
	    return hasChanges;
	}
	
	private void removeLinkUnderline(EditText tv)
	{
		// Replaces each URLSpan with a TweetURLSpan for the same URL over the same range, then
		// puts the rebuilt text back into the view.
		Spannable s = Spannable.Factory.getInstance().newSpannable(tv.getText());
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for(URLSpan span:spans)
		{
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new TweetURLSpan(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		tv.setText(s);
	}
	
	public SpannableString text2Emotion(Context context, String str)
	{
		SpannableString spannableString = new SpannableString(str);
		// Looks up the drawable id stored for this emotion key and sizes the drawable to a
		// face_img_size square.
		int emotionId = TweetImageSpan.EMOTIONS.get(str);
		Drawable drawable = getResources().getDrawable(emotionId);
		int height = getResources().getDimensionPixelSize(R.dimen.face_img_size);
		drawable.setBounds(0, 0, height, height);
		if (drawable != null)
		{
			ImageSpan emotionSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			spannableString.setSpan(emotionSpan, 0, str.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);// 把图片插入的位置替换掉提交的表情字符
		}
		return spannableString;
	}
	
	private class FacePagerAdapter extends PagerAdapter
	{
		/**
		 * Emotions per page. The page count uses integer division, so 105 emotions give 5 pages.
		 */
		private final int LENGTH= 21;
		private final int TOTAL_COUNT = TweetImageSpan.EMOTIONS.size();
		private final int TOTAL_PAGER = TOTAL_COUNT/LENGTH;
		
		@Override
		public int getCount()
		{
			return TOTAL_PAGER;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position)
		{
			GridView gridView =  (GridView) LayoutInflater.from(getContext()).inflate(R.layout.item_face_gridview, null);
			container.addView(gridView);
			// Each page shows a slice of the emotion list, end exclusive and clamped to the total.
			// Page 2 covers indexes 42 to 62.
			int start= position * LENGTH;
			int end = start + LENGTH;
			end = end >= TOTAL_COUNT ? TOTAL_COUNT: end;
			gridView.setAdapter(new FaceAdatper(start, end));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id)
				{
					// getItem returns the global index into EMOTION_KEYS, not the cell's position;
					// cell 3 on page 1 gives 24.
					Integer pos = (Integer) parent.getItemAtPosition(position);
					String s = TweetImageSpan.EMOTION_KEYS[pos];
					int cursor = mContentET.getSelectionStart();
					// The key text is inserted with an image span over it, so the key is kept in
					// the text but shown as a picture.
					mContentET.getText().insert(cursor, text2Emotion(getContext(), TweetImageSpan.EMOTION_KEYS[pos]));
					mContentET.requestFocus();
				}
			});
			return gridView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object)
		{
			// The page object is the GridView itself, which is why isViewFromObject compares by
			// identity.
			container.removeView((View) object);
		}
		
	}
	
	/**
	 * Serves the emotions with indexes from start up to end, end excluded. Each cell is inflated
	 * new and shows the drawable mapped to its key.
	 */
	private class FaceAdatper extends BaseAdapter
	{
		private int start = 0;
		private int end = 0;
		public FaceAdatper(int s, int e)
		{
			start = s;
			end = e;
		}
		
		@Override
		public int getCount()
		{
			return end - start;
		}

		@Override
		public Object getItem(int position)
		{
			return (start+position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = LayoutInflater.from(SendCommentActivity.this.getContext()).inflate(R.layout.item_face_item, parent, false);
			ImageView img = (ImageView) view.findViewById(R.id.face_item);
			int emotionId = TweetImageSpan.EMOTIONS.get(TweetImageSpan.EMOTION_KEYS[start+position]);
			img.setImageResource(emotionId);
			return view;
		}
		
	}
}
