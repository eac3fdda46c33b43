/*
 * Plays one voice message at a time across all chat rows, using static fields and the
 * ChatActivity's playMsgId as the shared playback state. A tap goes through onClick, which stops
 * whatever is playing through the static currentPlayListener. Unless the tapped message was the
 * one playing, it then starts this message's local file. Stopping, whether from a tap or from the
 * player finishing, restores the still icon, releases the player and refreshes the adapter so the
 * rows redraw.
 */
package com.norlador.microhealth.ui.common;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.ChatActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;

/**
 * Plays a voice message on a tap, its icon animated meanwhile; a tap on the one playing stops it.
 * A received voice is marked listened once it plays. The activity must be a ChatActivity.
 */
public class VoicePlayClickListener implements View.OnClickListener {
	public static boolean isPlaying = false;
	/** The listener of the voice playing. */
	public static VoicePlayClickListener currentPlayListener;

	private EMMessage message;
	private ImageView voiceIconView;
	private ImageView iv_read_status;
	private BaseAdapter adapter;
	private Activity activity;
	private MediaPlayer mediaPlayer;
	private AnimationDrawable voiceAnimation;

	public VoicePlayClickListener(EMMessage message, ImageView voiceIconView, ImageView iv_read_status, BaseAdapter adapter, Activity activity, String username) {
		this.message = message;
		this.voiceIconView = voiceIconView;
		this.iv_read_status = iv_read_status;
		this.adapter = adapter;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (isPlaying) {
			// Compared before stopping, because stopPlayVoice clears playMsgId; this is how a
			// second tap on the playing message only stops it.
			boolean same = message.getMsgId().equals(((ChatActivity) activity).playMsgId);
			currentPlayListener.stopPlayVoice();
			if (same) {
				return;
			}
		}
		playVoice(((VoiceMessageBody) message.getBody()).getLocalUrl());
	}

	public void stopPlayVoice() {
		voiceAnimation.stop();
		voiceIconView.setImageResource(message.direct == EMMessage.Direct.RECEIVE ? R.drawable.chatfrom_voice_playing : R.drawable.chatto_voice_playing);
		mediaPlayer.release();
		isPlaying = false;
		((ChatActivity) activity).playMsgId = null;
		adapter.notifyDataSetChanged();
	}

	private void playVoice(String filePath) {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlayVoice();
			}
		});
		// Shared state is set only after prepare succeeds, so a file that fails to load leaves the
		// stopped state as it was.
		isPlaying = true;
		currentPlayListener = this;
		((ChatActivity) activity).playMsgId = message.getMsgId();
		mediaPlayer.start();
		voiceIconView.setImageResource(message.direct == EMMessage.Direct.RECEIVE ? R.drawable.voice_from_icon : R.drawable.voice_to_icon);
		// The icon's drawable must be an AnimationDrawable for this cast; it is kept so
		// stopPlayVoice can stop it.
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
		if (message.direct == EMMessage.Direct.RECEIVE && !message.isListened()) {
			EMChatManager.getInstance().setMessageListened(message);
			iv_read_status.setVisibility(View.INVISIBLE);
		}
	}
}
