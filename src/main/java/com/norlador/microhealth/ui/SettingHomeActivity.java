/*
 * Shows the signed-in user's profile summary from HealthApplication.PROFILE above a fixed list of
 * settings entries. Each enabled entry opens its own activity. The header is filled once in
 * initView and again when PersonalHomeActivity returns with RESULT_CANCELED. Logout signs out of
 * EMChatManager first; only when that succeeds is the app's session state cleared and the login
 * chooser opened.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.ui.common.CircleBitmapDisplayer;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.widget.ListViewForScrollView;
import com.norlador.microhealth.utils.CommonUtils;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SettingHomeActivity extends BaseActivity
{
	/**
	 * On return from PersonalHomeActivity with RESULT_CANCELED, the header is filled again from
	 * PROFILE.
	 */
	private static final int REQUEST_PERSONAL_PROFILE = 104;
	@ViewInject(R.id.username)private TextView mUsernameTV;
	@ViewInject(R.id.option_list)private ListViewForScrollView mOptionsListView;
	@ViewInject(R.id.scroll_view)private ScrollView mScrollView;
	@ViewInject(R.id.avatar)private ImageView mAvatarImg;
	@ViewInject(R.id.identification)private ImageView mIdentificationImg;
	@ViewInject(R.id.location)private TextView mLocationTV;
	@ViewInject(R.id.fans_count)private TextView mFansCountTV;
	@ViewInject(R.id.follow_count)private TextView mFollowCountTV;
	@ViewInject(R.id.dynamic_count)private TextView mDynamicCountTV;
	private OptionsAdapter mAdapter;
	private DisplayImageOptions options;
	private UserModel mProfile;
	private boolean isUpdate =false;

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_profile;
	}

	@Override
	public void doOnClick(View view)
	{
		switch (view.getId())
		{
			case R.id.personal_profile:
				{
					Intent intent = new Intent(getContext(),PersonalHomeActivity.class);
					intent.putExtra("userId",HealthApplication.PROFILE.userId);
					startActivityForResult(intent, REQUEST_PERSONAL_PROFILE);
				}
				break;
			case R.id.follow_count:
				startActivity(new Intent(getContext(), FocusActivity.class));
				break;
			case R.id.logout_btn:
				EMChatManager.getInstance().logout(new EMCallBack(){
					@Override
					public void onSuccess() {
						// Session state is cleared only after the chat logout succeeds; PROFILE
						// becomes null, which initData skips.
						HealthApplication.ACCESS_TOKEN = "";
						HealthApplication.getInstance().setAPPUsername("");
						HealthApplication.getInstance().setRefreshToken("");
						HealthApplication.getInstance().setAPPUserNickname("");
						HealthApplication.PROFILE = null;
						EMChatManager.getInstance().logout();
						startActivity(new Intent(getContext(), LoginChooseActivity.class));
						// RESULT_OK tells the opener that the user logged out.
						setResult(RESULT_OK);
						finish();
					}
					@Override
					public void onProgress(int progress, String status) {
					}
					@Override
					public void onError(int code, String message) {
						// On failure nothing is cleared and the user stays signed in.
						toastS("退出失败："+message+",请重试！");
					}
				});
				break;
		default:
			break;
		}
	}

	@Override
	public void initView()
	{
		// The default avatar covers loading, an empty URL and failure. Images are cached in memory
		// and on disk, follow EXIF orientation and are drawn round by CircleBitmapDisplayer.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_default_avatar)
				.showImageForEmptyUri(R.drawable.icon_default_avatar)
				.showImageOnFail(R.drawable.icon_default_avatar).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new CircleBitmapDisplayer(getContext())).build();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		mAdapter = new OptionsAdapter();
		mOptionsListView.setAdapter(mAdapter);
		mOptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{
				// Positions are indexes into OptionsAdapter's arrays, for example 4 opens
				// health_setting and 10 opens about. Divider rows 3 and 8 are disabled, so they
				// never reach this listener.
				switch (position)
				{
					case 0:
						Intent managerIntent = new Intent(getContext(), SchemaManagerActivity.class);
						managerIntent.putExtra("whichOne",1);
						startActivity(managerIntent);
						break;

					case 1:
						startActivity(new Intent(getContext(), DynamicCollectionActivity.class));
						break;

					case 2:
						startActivity(new Intent(getContext(), MaterialListActivity.class));
						break;

					case 5:
						startActivity(new Intent(getContext(), MessageSettingActivity.class));
						break;

					case 4:
						startActivity(new Intent(getContext(),HealthSettingActivity.class));
						break;

					case 7:
						startActivity(new Intent(getContext(),ModifyPasswordActivity.class));
						break;

					case 9:
						startActivity(new Intent(getContext(),FeedbackActivity.class));
						break;

					case 10:
						startActivity(new Intent(getContext(),AboutActivity.class));
						break;
				}
			}
		});
		mProfile =HealthApplication.PROFILE;
		initData();
		// Puts the scroll view back at the top once the header and list are filled.
		mScrollView.smoothScrollTo(0, 0);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	/**
	 * Every field is optional. Text views keep their layout text when a field is empty, and verify
	 * is null-checked before unboxing. The counts are always written; they are primitives, so they
	 * print as numbers.
	 */
	private void initData(){
		mProfile =HealthApplication.PROFILE;
		if(mProfile!=null){
			if(!TextUtils.isEmpty(mProfile.nickName)){
				mUsernameTV.setText(mProfile.nickName);
			}
			
			if(!TextUtils.isEmpty(mProfile.location)){
				mLocationTV.setText(mProfile.location);
			}
			if(!TextUtils.isEmpty(mProfile.avatar)){
				String url=CommonUtils.getQiniuUrl(mProfile.avatar);
	 			ImageLoader.getInstance().displayImage(url,mAvatarImg, options);
			}
			if(mProfile.verify!=null&&mProfile.verify){
				mIdentificationImg.setVisibility(View.VISIBLE);
			}
			
			mFansCountTV.setText(String.valueOf(mProfile.fansNum));
			mFollowCountTV.setText(String.valueOf(mProfile.subscribeNum));
			mDynamicCountTV.setText(String.valueOf(mProfile.dynamicNum));
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a cancelled return from the profile screen refreshes the header.
		if (resultCode == RESULT_CANCELED && requestCode == REQUEST_PERSONAL_PROFILE)
		{
			initData();
			isUpdate =true;
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
	    // Back finishes directly and returns true, so the key is consumed here.
	    if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
	    	finish();
	    	result = true;
	    }else {
			result = super.onKeyDown(keyCode,event);
		}
	    return result;
	}
	
	private class OptionsAdapter extends BaseAdapter
	{
		// 0 entries are divider rows between option groups
		private int logoArray[] = new int[] { R.drawable.icon_schema_collect,R.drawable.icon_dynamic_collect,
				R.drawable.icon_shop_list, 0,R.drawable.icon_setting_push, 
				R.drawable.icon_message,R.drawable.icon_setting_account,R.drawable.icon_setting_pwd,
				0, R.drawable.icon_feedback,R.drawable.icon_about};
		
		private int titleArray[] = new int[] { R.string.focus_collection,R.string.dynamic_collection,
					R.string.shop_list, 0,R.string.health_setting, 
					R.string.message_setting,R.string.account_bind,R.string.modify_pwd,
					0, R.string.feedback,R.string.about};

		@Override
		public int getCount()
		{
			return titleArray.length;
		}

		@Override
		public Object getItem(int position)
		{
			return titleArray[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// A 0 logo marks a divider, which cannot be clicked.
			return logoArray[position]==0?false:super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			// Dividers are plain 10dp gray views; other rows inflate item_setting_options with the
			// logo and title at that index.
			if(logoArray[position]==0){
				view=new View(getContext());
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) CommonUtils.getDipValue(10, getResources())));
				view.setBackgroundColor(getResources().getColor(R.color.gray_d5_light_light));
			}else {
				ViewHolder holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.item_setting_options, parent, false);
				holder.mLogoImg = (ImageView) view.findViewById(R.id.logo);
				holder.mTitleTV = (TextView) view.findViewById(R.id.title);
				holder.mLogoImg.setImageResource(logoArray[position]);
				holder.mTitleTV.setText(titleArray[position]);
			}
			return view;
		}
		
		private class ViewHolder
		{
			ImageView mLogoImg;
			TextView mTitleTV;
		}
	}
	
}
