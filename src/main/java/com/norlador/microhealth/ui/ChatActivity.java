package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.adapter.MessageAdapter;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.common.VoicePlayClickListener;
import com.easemob.applib.utils.EMMsgUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;

/**
 * One-to-one chat with the user whose chat name is the "user_id" extra, shown as "nickName" with
 * "avatar". It sends text and pictures; a "schemaId" extra sends that schema's card, named
 * "schemaName", as the chat opens.
 */
public class ChatActivity extends BaseActivity {
	private static final int REQUEST_PICTURE = 100;

	@ViewInject(R.id.list)
	private ListView mListView;
	@ViewInject(R.id.edit_msg)
	private EditText mMsgEdit;

	/** The id of the voice message playing, null when none plays. */
	public String playMsgId;

	private String toChatUsername;
	private String mNickName;
	private String mAvatar;
	private EMConversation conversation;
	private MessageAdapter adapter;

	@Override
	public int getLayoutId() {
		return R.layout.activity_chat;
	}

	@Override
	public void initView() {
		toChatUsername = getIntent().getStringExtra("user_id");
		mNickName = getIntent().getStringExtra("nickName");
		mAvatar = getIntent().getStringExtra("avatar");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(mNickName);
		conversation = EMChatManager.getInstance().getConversation(toChatUsername);
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_default_avatar)
				.showImageForEmptyUri(R.drawable.icon_default_avatar).showImageOnFail(R.drawable.icon_default_avatar)
				.cacheInMemory(true).cacheOnDisk(true).build();
		adapter = new MessageAdapter(this, toChatUsername, options);
		mListView.setAdapter(adapter);
		adapter.refreshSelectLast();
		int schemaId = getIntent().getIntExtra("schemaId", -1);
		if (schemaId != -1) {
			send(EMMsgUtils.getYssSchemaMsg(EMMessage.Type.TXT, HealthApplication.PROFILE.nickName, HealthApplication.PROFILE.avatar,
					mNickName, mAvatar, String.valueOf(schemaId)), new TextMessageBody(getIntent().getStringExtra("schemaName")));
		}
	}

	public ListView getListView() {
		return mListView;
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
			case R.id.send_btn:
				String content = mMsgEdit.getText().toString();
				if (!TextUtils.isEmpty(content)) {
					send(newMessage(EMMessage.Type.TXT), new TextMessageBody(content));
					mMsgEdit.setText("");
				}
				break;
			case R.id.picture_btn:
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICTURE);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			String path = uri.getPath();
			// A gallery's content uri names its file in the DATA column; a file uri has no provider.
			Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
			send(newMessage(EMMessage.Type.IMAGE), new ImageMessageBody(new File(path)));
		}
	}

	/**
	 * A message to the other user carrying both users' nicknames and avatars.
	 */
	private EMMessage newMessage(EMMessage.Type type) {
		return EMMsgUtils.getYssMsg(type, HealthApplication.PROFILE.nickName, HealthApplication.PROFILE.avatar, mNickName, mAvatar);
	}

	/**
	 * Adds the message to the conversation; the adapter sends it when it shows its row.
	 */
	private void send(EMMessage message, MessageBody body) {
		message.addBody(body);
		message.setReceipt(toChatUsername);
		conversation.addMessage(message);
		adapter.refreshSelectLast();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (VoicePlayClickListener.isPlaying) {
			VoicePlayClickListener.currentPlayListener.stopPlayVoice();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
