/*
 * Binds each feed post (DynamicModel) to a list row: author avatar and name, time, comment and
 * forward counts, the post text with clickable user and schema mentions, and its images. For a
 * forward, the row also shows a second block with the forwarded post's author, text and images.
 * The adapter keeps the caller's LinkedList itself rather than a copy, so changes to that list
 * show once the adapter is notified. Image lists arrive as JSON array strings: a single entry goes
 * into one ImageView, several go into a GridView backed by DynamicPhotoAdapter. Click listeners
 * are rebuilt on every bind around that row's model. They open profile, schema, detail or send
 * screens, with forwards going to DynamicDetailActivity and original posts to
 * DynamicDetailWebActivity.
 */
package com.norlador.microhealth.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.common.Logger;
import com.norlador.microhealth.entity.DynamicModel;
import com.norlador.microhealth.ui.DynamicDetailActivity;
import com.norlador.microhealth.ui.DynamicDetailWebActivity;
import com.norlador.microhealth.ui.PersonalHomeActivity;
import com.norlador.microhealth.ui.SchemaDetailActivity;
import com.norlador.microhealth.ui.SendDynamicActivity;
import com.norlador.microhealth.ui.widget.ClickPreventableTextView;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DynamicAdapter extends BaseAdapter{

	private Context mContext;
	private Logger logger = new Logger(DynamicAdapter.class.getSimpleName(),true);
	
	/**
	 * The constructor replaces this reference with the caller's list, so the empty list created
	 * here is only a placeholder until then.
	 */
	private LinkedList<DynamicModel> mDynamicList = new LinkedList<DynamicModel>();
	

	/**
	 * Options for avatar loads; normalImageOptions below is used for post pictures.
	 */
	public DisplayImageOptions options;
	public DisplayImageOptions normalImageOptions;
	
	public DynamicAdapter(LinkedList<DynamicModel> dynamicList, Context context, DisplayImageOptions options, DisplayImageOptions normalImageOptions) {
		mDynamicList = dynamicList;
		mContext = context;
		this.options = options;
		this.normalImageOptions = normalImageOptions;
	}

	@Override
	public int getCount() {
		return mDynamicList.size();
	}

	@Override
	public Object getItem(int position) {
		// Indexed access on a LinkedList walks from the nearer end, so each call costs time
		// proportional to how far the position is from that end.
		return mDynamicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(null == convertView){
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_fragment_dynamic, parent, false);
			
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
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Final so the click and mention listeners created below can capture it.
		final DynamicModel model = mDynamicList.get(position);
		
		// LinkMovementMethod lets the mention spans from getFormatText receive taps. The else
		// branch clears the text so a recycled row shows no earlier post.
		if(!TextUtils.isEmpty(model.overview)){
			holder.mPart1ContentTV.setMovementMethod(LinkMovementMethod.getInstance());
			// getFormatText turns mentions in the text into clickable spans: a user mention opens
			// PersonalHomeActivity with "userId", and a schema mention opens SchemaDetailActivity
			// with "schemaId".
			holder.mPart1ContentTV.setText(CommonUtils.getFormatText(mContext, model.overview, new CommonUtils.IFormatText() {
				
				@Override
				public void onAtUserClick(int userId) {
					Intent intent = new Intent(mContext, PersonalHomeActivity.class);
					intent.putExtra("userId", userId);
					mContext.startActivity(intent);
				}

				@Override
				public void onAtSchemaClick(int schemaId) {
					Intent intent = new Intent(mContext, SchemaDetailActivity.class);
					intent.putExtra("schemaId", schemaId);
					mContext.startActivity(intent);
				}
			}));
		} else {
			holder.mPart1ContentTV.setText("");
		}
		
		// model.user is read without a null check, so every post must carry an author.
		if(!TextUtils.isEmpty(model.user.avatar)){
			final String url = CommonUtils.getQiniuUrl(model.user.avatar);

			ImageLoader.getInstance().displayImage(url, holder.mAvatarImg, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							// Replaces the square bitmap that displayImage set with a
							// rounded-rectangle copy of it.
							BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(),ImageUtils.getRoundedRectBitmap(loadedImage));
							((ImageView) view).setImageDrawable(drawable);	
						}
					});
		} else {
			// An empty uri shows the options' empty-uri image and drops any load still pending for
			// this recycled view, so no other user's avatar stays or arrives.
			ImageLoader.getInstance().displayImage(null, holder.mAvatarImg, options);
		}
        
		holder.mUsernameTV.setText(model.user.nickName);
		holder.mTimeTV.setText(CommonUtils.getCurrentFormatTimeString(model.createTime));
		holder.mCommentTV.setText(String.valueOf(model.commentNum));
		holder.mForwardTV.setText(String.valueOf(model.forwardNum));
		
		
		// Only an original post shows images in part 1; a forward shows the forwarded post's
		// images in part 2 instead.
		if(!TextUtils.isEmpty(model.images) && model.forward == null){
			try {
				holder.mPart1ImagesLayout.setVisibility(View.VISIBLE);
				
				// images holds a JSON array of image paths. A parse failure is only printed, after
				// the layout has already been made visible.
				JSONArray partImageArray = new JSONArray(model.images);
				
				if(partImageArray.length() == 1) {
					holder.mPart1GridView.setVisibility(View.GONE);
					holder.mPart1SingleImg.setVisibility(View.VISIBLE);
		            // The query string is appended to the path before getQiniuUrl builds the full
		            // URL.
		            String picFormat = "?imageView2/2/w/250/h/250";
					String url = CommonUtils.getQiniuUrl(partImageArray.get(0) + picFormat);
					
					ImageLoader.getInstance().displayImage(url, holder.mPart1SingleImg, normalImageOptions, new SimpleImageLoadingListener(){

						@Override
						public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							int originW = loadedImage.getWidth();
							int originH = loadedImage.getHeight();
							logger.i("origin　w:" + originW + ",h:" + originH);
							
							// 按原图宽高比缩放到固定宽度
							float aspectRatio = (originW + 0.0F)/originH;
							// Scales the picture to a fixed width and keeps its shape. Example: a
							// 500 by 250 bitmap gives a ratio of 2.0, and with a width of 300 px
							// the height is 300/2.0 = 150. The 0.0F forces float division; integer
							// division would turn 400/250 into 1 instead of 1.6.
							int resultW = mContext.getResources().getDimensionPixelSize(R.dimen.dynamic_single_img_width);
							int resultH =  (int)(resultW/aspectRatio);
							
							logger.i("result　w:" + resultW + ",h:" + resultH);
							
							ImageView imgView = (ImageView) view;
							// The cast requires the single-image view to sit directly in a
							// FrameLayout.
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)imgView.getLayoutParams();
							params.width = resultW;
							params.height = resultH;
							imgView.setLayoutParams(params);

							imgView.setImageBitmap(loadedImage);
						}
					});
				} else {
					holder.mPart1GridView.setVisibility(View.VISIBLE);
					holder.mPart1SingleImg.setVisibility(View.GONE);
					// A new DynamicPhotoAdapter is created on every bind, with the paths taken
					// from the array in order.
					DynamicPhotoAdapter adapter = new DynamicPhotoAdapter(parseJSONArray2List(partImageArray),mContext);
					holder.mPart1GridView.setAdapter(adapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			holder.mPart1ImagesLayout.setVisibility(View.GONE);
		}
		
		if(model.forward != null) {
			holder.mPart2ContainerLayout.setVisibility(View.VISIBLE);
			
			// Puts mention markup for the forwarded post's author, then " :", then the forwarded
			// text, so getFormatText makes the author's name a clickable user mention.
			String forwardContent = CommonUtils.wrapAtUserHtml(model.forward.user.nickName, model.forward.user.userId) + " :" + model.forward.overview;
			
			holder.mPart2ContentTV.setMovementMethod(LinkMovementMethod.getInstance());
			holder.mPart2ContentTV.setText(CommonUtils.getFormatText(mContext, forwardContent, new CommonUtils.IFormatText() {
				
				@Override
				public void onAtUserClick(int userId) {
					Intent intent = new Intent(mContext, PersonalHomeActivity.class);
					intent.putExtra("userId", userId);
					mContext.startActivity(intent);
				}

				@Override
				public void onAtSchemaClick(int schemaId) {
					Intent intent = new Intent(mContext, SchemaDetailActivity.class);
					intent.putExtra("schemaId", schemaId);
					mContext.startActivity(intent);
				}
			}));
			
			
			if(!TextUtils.isEmpty(model.forward.images)) {
				try {
					holder.mPart2ImagesLayout.setVisibility(View.VISIBLE);
					
					JSONArray partImageArray = new JSONArray(model.forward.images);
					logger.i(position + "====iamge arrary===" + partImageArray.toString());
					if(partImageArray.length() == 1){
						holder.mPart2GridView.setVisibility(View.GONE);
						holder.mPart2SingleImg.setVisibility(View.VISIBLE);
			            String picFormat = "?imageView2/2/w/250/h/250";
						// getString(0) here, where part 1 concatenates the element from get(0);
						// both give the path as text for a string entry.
						String url = CommonUtils.getQiniuUrl(partImageArray.getString(0) + picFormat);
						
						ImageLoader.getInstance().displayImage(url, holder.mPart2SingleImg, normalImageOptions, new SimpleImageLoadingListener(){
	
							@Override
							public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
								// Shows the bitmap at the view's existing size; unlike part 1, no
								// resizing by aspect ratio is done.
								super.onLoadingComplete(imageUri, view, loadedImage);
								((ImageView)view).setImageBitmap(loadedImage);
							}
						});
					} else {
						holder.mPart2GridView.setVisibility(View.VISIBLE);
						holder.mPart2SingleImg.setVisibility(View.GONE);
						DynamicPhotoAdapter adapter = new DynamicPhotoAdapter(parseJSONArray2List(partImageArray),mContext);
						holder.mPart2GridView.setAdapter(adapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				holder.mPart2ImagesLayout.setVisibility(View.GONE);
			}
			
		} else {
			// Hides the grid and the single image as well as the container, so a recycled row that
			// showed a forward carries nothing over.
			holder.mPart2ContainerLayout.setVisibility(View.GONE);
			holder.mPart2GridView.setVisibility(View.GONE);
			holder.mPart2SingleImg.setVisibility(View.GONE);
		}
		
		// A forward opens DynamicDetailActivity keyed by "dynamicId"; an original opens
		// DynamicDetailWebActivity keyed by "_id" and also passes the author. Both pass "start" as
		// the position tag.
		View.OnClickListener mPart1ClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(model.forward != null) {
					Intent intent = new Intent(mContext, DynamicDetailActivity.class);
					intent.putExtra("dynamicId", model.dynamicId);
					intent.putExtra("position_tag", "start");
					mContext.startActivity(intent);
				} else {
					Intent intent = new Intent(mContext, DynamicDetailWebActivity.class);
					intent.putExtra("_id", model.dynamicId);
					intent.putExtra("user", model.user);
					intent.putExtra("position_tag", "start");
					mContext.startActivity(intent);
				}
			}
		};
		
		holder.mPart1ContentTV.setOnClickListener(mPart1ClickListener);
		holder.mPart1ContainerLayout.setOnClickListener(mPart1ClickListener);
		
		
		// Always opens the forwarded post in DynamicDetailWebActivity, using the forwarded post's
		// id and author. model.forward is read without a check when clicked.
		View.OnClickListener mPart2ClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, DynamicDetailWebActivity.class);
				intent.putExtra("_id", model.forward.dynamicId);
				intent.putExtra("user", model.forward.user);
				intent.putExtra("position_tag", "start");
				mContext.startActivity(intent);
			}
		};

		holder.mPart2ContentTV.setOnClickListener(mPart2ClickListener);
		holder.mPart2ContainerLayout.setOnClickListener(mPart2ClickListener);
		
		holder.mAvatarImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent personalHomePage = new Intent(
							mContext, PersonalHomeActivity.class);
					personalHomePage.putExtra("userId",
							model.user.userId);
					mContext.startActivity(personalHomePage);
			}
		});
		
		// Opens SendDynamicActivity to forward this post. It passes the post id, its text (empty
		// string when missing), its author and whether the post is itself a forward, plus the
		// inner post's id in that case.
		holder.mForwardLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,SendDynamicActivity.class);
				intent.putExtra("_id", model.dynamicId);
				intent.putExtra("forward_overview", TextUtils.isEmpty(model.overview)?"":model.overview);
				intent.putExtra("user_info", model.user);
				intent.putExtra("has_forward", model.forward != null);
				
				if(model.forward != null) {
					intent.putExtra("origin_forward_id", model.forward.dynamicId);
				}
				mContext.startActivity(intent);
			}
		});
		
		//点击评论图标，跳转到详情页的评论位置
		holder.mCommentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same split as the part-1 listener, but with "comment" as the position tag, and
				// the web branch here passes no author.
				if(model.forward != null) {
					Intent intent = new Intent(mContext, DynamicDetailActivity.class);
					intent.putExtra("dynamicId", model.dynamicId);
					intent.putExtra("position_tag", "comment");
					mContext.startActivity(intent);
				} else {
					Intent intent = new Intent(mContext, DynamicDetailWebActivity.class);
					intent.putExtra("_id", model.dynamicId);
					intent.putExtra("position_tag", "comment");
					mContext.startActivity(intent);
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Converts each element to a String in array order. A JSONException goes to the caller, whose
	 * catch only prints it.
	 */
	private List<String> parseJSONArray2List(JSONArray array) throws JSONException{
		List<String> result = new ArrayList<String>();
		
		for(int i = 0 ; i < array.length();i++){
			result.add(array.getString(i));
		}
		
		return result;
	}
	
	/**
	 * Holds every child view of a feed row, found once at inflation. Both content views are
	 * ClickPreventableTextView so the mention spans and the row-level click listeners share the
	 * same text.
	 */
	private class ViewHolder {
      ImageView mAvatarImg;
      TextView mUsernameTV,mTimeTV;

      ClickPreventableTextView mPart1ContentTV;
      ClickPreventableTextView mPart2ContentTV;

      FrameLayout mPart1ImagesLayout;
      ImageView mPart1SingleImg;
      GridView mPart1GridView;
      
      LinearLayout mPart1ContainerLayout;
      
      FrameLayout mPart2ImagesLayout;
      ImageView mPart2SingleImg;
      GridView mPart2GridView;
      LinearLayout mPart2ContainerLayout;
      
      TextView mForwardTV,mCommentTV;
      
      FrameLayout mForwardLayout;
      FrameLayout mCommentLayout;
	}
}
