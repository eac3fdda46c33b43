/*
 * Binds the messages of one chat conversation to list rows, choosing one of five row layouts for
 * each message and drawing it as an incoming (left) or outgoing (right) bubble. The adapter keeps
 * an array snapshot of the conversation that is rebuilt only when a refresh message reaches its
 * Handler, so getCount, getItem and getView read that snapshot, not the live conversation. getView
 * inflates or reuses a row, fills a ViewHolder, sets the avatar and time stamp, then hands off by
 * direction and type to a show method. Those show methods also start network work: some outgoing
 * messages are sent from inside the render, and in-progress uploads and downloads register
 * callbacks that post back to the UI thread to update the row or redraw the list. The hosting
 * context must be an Activity; list scrolling happens only when it is a ChatActivity, and voice
 * rows cast it to one.
 */
package com.norlador.microhealth.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlador.microhealth.R;
import com.norlador.microhealth.common.Logger;
import com.norlador.microhealth.ui.ChatActivity;
import com.norlador.microhealth.ui.SchemaDetailActivity;
import com.norlador.microhealth.ui.ShowBigImageActivity;
import com.norlador.microhealth.ui.common.VoicePlayClickListener;
import com.norlador.microhealth.ui.widget.TweetImageSpan;
import com.norlador.microhealth.ui.widget.TweetTextView;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.ImageUtils;
import com.easemob.EMCallBack;
import com.easemob.applib.task.LoadImageTask;
import com.easemob.applib.utils.EMMsgUtils;
import com.easemob.applib.utils.ImageCache;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.DateUtils;
import com.easemob.util.EMLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Rows are recycled per view type, and most view state is rebuilt on each bind because a reused
 * row still carries the visibility and images of the message it last showed.
 */
public class MessageAdapter extends BaseAdapter {

    /**
     * Passed by showRightImage as the remote location when a sent image's local file no longer
     * exists, so the full-size viewer gets it as its remote path.
     */
    public static final String IMAGE_DIR = "chat/image/";
    public static final String VIDEO_DIR = "chat/video";
    public static final String VOICE_DIR = "chat/audio/";

    /**
     * All three codes go to the single handler below and are handled in the order sent, which
     * refreshSelectLast and refreshSeekTo rely on.
     */
    private static final int HANDLER_MESSAGE_REFRESH_LIST = 0;
    private static final int HANDLER_MESSAGE_SELECT_LAST = 1;
    private static final int HANDLER_MESSAGE_SEEK_TO = 2;

    /**
     * These values double as Android view types, so each must stay within 0 to getViewTypeCount()
     * minus one; the highest, 5, fits under the count of 6.
     */
    private static final int CHAT_TYPE_TXT = 1;
    private static final int CHAT_TYPE_IMG = 2;
    private static final int CHAT_TYPE_AUDIO = 3;
    private static final int CHAT_TYPE_VOICE_VIDEO = 4;
    private static final int CHAT_TYPE_SCHEMA = 5;

    /**
     * Conversation id used to look up the conversation once and handed to every
     * VoicePlayClickListener.
     */
    private String username;

    private EMConversation conversation;
    private Context context;
    private Activity activity;

    private DisplayImageOptions imgOptions;

    /**
     * Null until the first refresh runs, so getCount reports 0 before then. Each refresh replaces
     * the whole array instead of editing it in place.
     */
    private EMMessage[] messages = null;

    /**
     * One polling Timer per outgoing image that is in progress, created in showRightImage. Entries
     * stay in the map after the timer cancels itself, so a given message id gets at most one timer
     * over this adapter's life. The containsKey check keeps each redraw of the same row from
     * starting another timer.
     */
    private Map<String, Timer> timers = new Hashtable<String, Timer>();

    /**
     * One span helper built from the context and shared by every text row through
     * CommonUtils.vividTweet.
     */
    private TweetImageSpan mImageSpan;

    private Logger logger = new Logger(MessageAdapter.class.getSimpleName(), true);

    /**
     * The context is cast to Activity, so any other kind of Context throws ClassCastException
     * here. No snapshot is taken yet, so the list stays empty until refresh or one of its variants
     * is called.
     */
    public MessageAdapter(Context context, String username, DisplayImageOptions imgOptions) {
        this.username = username;
        this.context = context;
        this.conversation = EMChatManager.getInstance().getConversation(username);
        this.activity = (Activity) context;
        this.imgOptions = imgOptions;
        mImageSpan = new TweetImageSpan(context);
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates the adapter, and every refresh and selection runs there. Because refreshList
     * calls notifyDataSetChanged, the adapter has to be created on the UI thread.
     */
    private Handler handler = new Handler() {
        private void refreshList() {
            // Copies the conversation's current messages into a new array sized from a second
            // getAllMessages call; every adapter method then works from this copy until the next
            // refresh.
            messages = conversation.getAllMessages().toArray(new EMMessage[conversation.getAllMessages().size()]);
            // Fetches each message by index through the conversation; the returned value is not
            // used, so the loop matters only for what getMessage itself does.
            for (int i = 0; i < messages.length; i++) {
                conversation.getMessage(i);
            }
            // Redraws only after the new array is in place, so getCount and getView see the same
            // snapshot.
            notifyDataSetChanged();
        }

        public void handleMessage(Message message) {
            switch (message.what) {
                case HANDLER_MESSAGE_REFRESH_LIST:
                    refreshList();
                    break;
                // Scrolls to the last row of the snapshot: with 3 messages it selects index 2, and
                // an empty snapshot leaves the list alone. This reads messages without a null
                // check, which holds when a refresh was handled first, as refreshSelectLast
                // arranges.
                case HANDLER_MESSAGE_SELECT_LAST:
                    if (activity instanceof ChatActivity) {
                        ListView listView = ((ChatActivity) activity).getListView();
                        if (messages.length > 0) {
                            listView.setSelection(messages.length - 1);
                        }
                    }
                    break;
                case HANDLER_MESSAGE_SEEK_TO:
                    // arg1 carries the row index given to refreshSeekTo; the refresh queued ahead
                    // of this message has already rebuilt the snapshot by the time the selection
                    // is applied.
                    int position = message.arg1;
                    if (activity instanceof ChatActivity) {
                        ListView listView = ((ChatActivity) activity).getListView();
                        listView.setSelection(position);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Coalesces requests: if a refresh is already waiting in the queue, no second one is added,
     * because the pending one reads the conversation when it runs and so also picks up anything
     * newer.
     */
    public void refresh() {
        if (!handler.hasMessages(HANDLER_MESSAGE_REFRESH_LIST)) {
            Message msg = handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST);
            handler.sendMessage(msg);
        }
    }

    /**
     * Unlike refresh, always queues a refresh even if one is pending, then a select-last. Since
     * the handler processes messages in the order sent, the snapshot is rebuilt before the last
     * index is computed.
     */
    public void refreshSelectLast() {
        handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST));
        handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_SELECT_LAST));
    }

    /**
     * Same pairing as refreshSelectLast, but the second message carries an explicit row index in
     * arg1 instead of selecting the last row.
     */
    public void refreshSeekTo(int position) {
        handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST));
        Message msg = handler.obtainMessage(HANDLER_MESSAGE_SEEK_TO);
        msg.arg1 = position;
        handler.sendMessage(msg);
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.length;
    }

    @Override
    public EMMessage getItem(int position) {
        // Returns null when no snapshot exists yet or the position is past its end.
        return messages != null && position < messages.length ? messages[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The schema flag is checked before the call flags, so a text message carrying both shows as a
     * schema row. Message types other than text, image and voice fall back to the plain text
     * layout. The same order is repeated in showLeftMessage and showRightMessage, and the three
     * must agree because each layout fills different holder fields.
     */
    public int getItemViewType(int position) {
        EMMessage message = getItem(position);
        // 根据消息类型设置不同的item布局
        int type = CHAT_TYPE_TXT;
        switch (message.getType()) {
            case TXT:
                if (message.getBooleanAttribute("is_schema", false)) {
                    type = CHAT_TYPE_SCHEMA;
                } else if (message.getBooleanAttribute("is_voice_call", false) || message.getBooleanAttribute("is_video_call", false)) {
                    type = CHAT_TYPE_VOICE_VIDEO;
                } else {
                    type = CHAT_TYPE_TXT;
                }
                break;
            case IMAGE:
                type = CHAT_TYPE_IMG;
                break;
            case VOICE:
                type = CHAT_TYPE_AUDIO;
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Android requires every getItemViewType result to lie in 0 to count minus one; the values
        // used are 1 to 5, all below 6, and 0 is never returned.
        return 6;
    }

    /**
     * ListView only hands back a convertView that was inflated for the same view type, so the
     * holder stored in its tag always matches the layout this method would choose. The row is
     * bound in a fixed order: holder, avatar, time stamp, then the left or right half.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final EMMessage message = getItem(position);
        int chatViewType = getItemViewType(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Each layout fills only the holder fields its views provide; any field not assigned
            // in its case stays null. The show methods for a type therefore touch only those
            // fields: only the audio case sets the unread voice markers, and the voice or video
            // call case sets no status views.
            switch (chatViewType) {
                case CHAT_TYPE_TXT:
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_text, parent, false);
                    holder.mLeftContentTV = (TweetTextView) convertView.findViewById(R.id.left_msg_tv);
                    holder.mRightContentTV = (TweetTextView) convertView.findViewById(R.id.right_msg_tv);
                    holder.mLeftMsgStatusLayout = (LinearLayout) convertView.findViewById(R.id.left_msg_status_layout);
                    holder.mRightMsgStatusLayout = (LinearLayout) convertView.findViewById(R.id.right_msg_status_layout);
                    holder.mRightMsgStatusProgressBar = (ProgressBar) convertView.findViewById(R.id.right_msg_status_progress);
                    holder.mRightMsgStatusImg = (ImageView) convertView.findViewById(R.id.right_msg_status_img);
                    holder.mRightMsgStatusSendProgress = (TextView) convertView.findViewById(R.id.right_msg_send_progress);
                    holder.mLeftMsgStatusProgressBar = (ProgressBar) convertView.findViewById(R.id.left_msg_status_progress);
                    holder.mLeftMsgStatusImg = (ImageView) convertView.findViewById(R.id.left_msg_status_img);
                    holder.mLeftMsgStatusSendProgress = (TextView) convertView.findViewById(R.id.left_msg_send_progress);
                    break;
                case CHAT_TYPE_IMG:
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_img, parent, false);
                    holder.mLeftImg = (ImageView) convertView.findViewById(R.id.left_imge);
                    holder.mRightImg = (ImageView) convertView.findViewById(R.id.right_imge);
                    holder.mLeftMsgStatusLayout = (LinearLayout) convertView.findViewById(R.id.left_msg_status_layout);
                    holder.mRightMsgStatusLayout = (LinearLayout) convertView.findViewById(R.id.right_msg_status_layout);
                    holder.mRightMsgStatusProgressBar = (ProgressBar) convertView.findViewById(R.id.right_msg_status_progress);
                    holder.mRightMsgStatusImg = (ImageView) convertView.findViewById(R.id.right_msg_status_img);
                    holder.mRightMsgStatusSendProgress = (TextView) convertView.findViewById(R.id.right_msg_send_progress);
                    holder.mLeftMsgStatusProgressBar = (ProgressBar) convertView.findViewById(R.id.left_msg_status_progress);
                    holder.mLeftMsgStatusImg = (ImageView) convertView.findViewById(R.id.left_msg_status_img);
                    holder.mLeftMsgStatusSendProgress = (TextView) convertView.findViewById(R.id.left_msg_send_progress);
                    break;
                case CHAT_TYPE_AUDIO:
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_audio, parent, false);
                    holder.mLeftImg = (ImageView) convertView.findViewById(R.id.left_imge);
                    holder.mRightImg = (ImageView) convertView.findViewById(R.id.right_imge);
                    holder.mLeftContentTV = (TweetTextView) convertView.findViewById(R.id.left_msg_tv);
                    holder.mRightContentTV = (TweetTextView) convertView.findViewById(R.id.right_msg_tv);
                    holder.mLeftMsgStatusLayout = (LinearLayout) convertView.findViewById(R.id.left_msg_status_layout);
                    holder.mRightMsgStatusLayout = (LinearLayout) convertView.findViewById(R.id.right_msg_status_layout);
                    holder.mRightMsgStatusProgressBar = (ProgressBar) convertView.findViewById(R.id.right_msg_status_progress);
                    holder.mRightMsgStatusImg = (ImageView) convertView.findViewById(R.id.right_msg_status_img);
                    holder.mRightMsgStatusSendProgress = (TextView) convertView.findViewById(R.id.right_msg_send_progress);
                    holder.mLeftMsgStatusProgressBar = (ProgressBar) convertView.findViewById(R.id.left_msg_status_progress);
                    holder.mLeftMsgStatusImg = (ImageView) convertView.findViewById(R.id.left_msg_status_img);
                    holder.mLeftMsgStatusSendProgress = (TextView) convertView.findViewById(R.id.left_msg_send_progress);
                    holder.mLeftVoiceUnreadStatusImg = (ImageView) convertView.findViewById(R.id.left_voice_status_imge);
                    holder.mRightVoiceUnreadStatusImg = (ImageView) convertView.findViewById(R.id.right_voice_status_imge);
                    break;
                case CHAT_TYPE_VOICE_VIDEO:
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_voice_video_call, parent, false);
                    holder.mLeftImg = (ImageView) convertView.findViewById(R.id.left_imge);
                    holder.mRightImg = (ImageView) convertView.findViewById(R.id.right_imge);
                    holder.mLeftContentTV = (TweetTextView) convertView.findViewById(R.id.left_msg_tv);
                    holder.mRightContentTV = (TweetTextView) convertView.findViewById(R.id.right_msg_tv);
                    break;
                case CHAT_TYPE_SCHEMA:
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_schema, parent, false);
                    holder.mLeftImg = (ImageView) convertView.findViewById(R.id.left_imge);
                    holder.mRightImg = (ImageView) convertView.findViewById(R.id.right_imge);
                    holder.mLeftSchemaLayout = (LinearLayout) convertView.findViewById(R.id.left_schema_msg_layout);
                    holder.mRightSchemaLayout = (LinearLayout) convertView.findViewById(R.id.right_schema_msg_layout);
                    holder.mLeftContentTV = (TweetTextView) convertView.findViewById(R.id.left_msg_tv);
                    holder.mRightContentTV = (TweetTextView) convertView.findViewById(R.id.right_msg_tv);
                    holder.mLeftMsgStatusLayout = (LinearLayout) convertView.findViewById(R.id.left_msg_status_layout);
                    holder.mRightMsgStatusLayout = (LinearLayout) convertView.findViewById(R.id.right_msg_status_layout);
                    holder.mRightMsgStatusProgressBar = (ProgressBar) convertView.findViewById(R.id.right_msg_status_progress);
                    holder.mRightMsgStatusImg = (ImageView) convertView.findViewById(R.id.right_msg_status_img);
                    holder.mRightMsgStatusSendProgress = (TextView) convertView.findViewById(R.id.right_msg_send_progress);
                    holder.mLeftMsgStatusProgressBar = (ProgressBar) convertView.findViewById(R.id.left_msg_status_progress);
                    holder.mLeftMsgStatusImg = (ImageView) convertView.findViewById(R.id.left_msg_status_img);
                    holder.mLeftMsgStatusSendProgress = (TextView) convertView.findViewById(R.id.left_msg_send_progress);
                    break;
                default:
                    break;
            }
            // Looked up for every type; findViewById returns null for any id a layout lacks.
            holder.mLeftContentLayout = (LinearLayout) convertView.findViewById(R.id.left_content_layout);
            holder.mRightContentLayout = (LinearLayout) convertView.findViewById(R.id.right_content_layout);
            holder.mLeftAvatarImg = (ImageView) convertView.findViewById(R.id.left_avatar);
            holder.mRightAvatarImg = (ImageView) convertView.findViewById(R.id.right_avatar);
            holder.mLeftMsgLayout = (LinearLayout) convertView.findViewById(R.id.left_msg_layout);
            holder.mRightMsgLayout = (RelativeLayout) convertView.findViewById(R.id.right_msg_layout);
            holder.mTimeTV = (TextView) convertView.findViewById(R.id.time_stamp);
            convertView.setTag(holder);
        }
        // Read back from the tag for both new and recycled rows, so the code below does not depend
        // on which path built the holder.
        holder = (ViewHolder) convertView.getTag();

        showAvatar(message, holder);

        // The first row always shows its time. A later row hides its time when
        // DateUtils.isCloseEnough judges it close to the message above, so a burst of messages
        // shares one header; otherwise it shows its own time. Visibility is set in every branch
        // because a recycled row may carry the previous row's state.
        if (position == 0) {
            holder.mTimeTV.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
            holder.mTimeTV.setVisibility(View.VISIBLE);
        } else {
            EMMessage prevMessage = getItem(position - 1);
            if (prevMessage != null && DateUtils.isCloseEnough(message.getMsgTime(), prevMessage.getMsgTime())) {
                holder.mTimeTV.setVisibility(View.GONE);
            } else {
                holder.mTimeTV.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
                holder.mTimeTV.setVisibility(View.VISIBLE);
            }
        }

        // Incoming messages use the left half and outgoing ones the right; the other half is
        // hidden first so a recycled row never shows both. A message with neither direction keeps
        // whatever halves the recycled row had.
        if (message.direct == EMMessage.Direct.RECEIVE) {
            hideRight(holder);
            showLeftMessage(message, holder);
        } else if (message.direct == EMMessage.Direct.SEND) {
            hideLeft(holder);
            showRightMessage(message, holder);
        }

        return convertView;
    }

    /**
     * The text, schema, image and voice branches hide the status area first, and voice or image
     * may turn it back on later. The call branch leaves it alone because its layout provides no
     * status views.
     */
    private void showLeftMessage(EMMessage message, ViewHolder holder) {
        switch (message.getType()) {
            case TXT:
                if (message.getBooleanAttribute("is_schema", false)) {
                    holder.mLeftMsgStatusLayout.setVisibility(View.GONE);
                    showLeftSchema(message, holder);
                } else if (message.getBooleanAttribute("is_voice_call", false) || message.getBooleanAttribute("is_video_call", false)) {
                    showLeftVideoVoiceText(message, holder);
                } else {
                    holder.mLeftMsgStatusLayout.setVisibility(View.GONE);
                    showLeftText(message, holder);
                }
                break;
            case IMAGE:
                holder.mLeftMsgStatusLayout.setVisibility(View.GONE);
                showLeftImage(message, holder);
                break;
            case VOICE:
                holder.mLeftMsgStatusLayout.setVisibility(View.GONE);
                showLeftVoice(message, holder);
                break;
            default:
                break;
        }
    }

    /**
     * Same routing for outgoing messages; after the status area is hidden, each method sets it
     * from the message's send status.
     */
    private void showRightMessage(EMMessage message, ViewHolder holder) {
        switch (message.getType()) {
            case TXT:
                if (message.getBooleanAttribute("is_schema", false)) {
                    holder.mRightMsgStatusLayout.setVisibility(View.GONE);
                    showRightSchema(message, holder);
                } else if (message.getBooleanAttribute("is_voice_call", false) || message.getBooleanAttribute("is_video_call", false)) {
                    showRightVideoVoiceText(message, holder);
                } else {
                    holder.mRightMsgStatusLayout.setVisibility(View.GONE);
                    showRightText(message, holder);
                }
                break;
            case IMAGE:
                holder.mRightMsgStatusLayout.setVisibility(View.GONE);
                showRightImage(message, holder);
                break;
            case VOICE:
                holder.mRightMsgStatusLayout.setVisibility(View.GONE);
                showRightVoice(message, holder);
                break;
            default:
                break;
        }
    }

    /**
     * Casts the activity to ChatActivity to read playMsgId, so voice rows need a ChatActivity
     * host. The label is the voice length followed by a double quote, so a length of 7 shows as
     * 7".
     */
    private void showLeftVoice(final EMMessage message, final ViewHolder holder) {
        VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
        holder.mLeftContentTV.setText(voiceBody.getLength() + "\"");
        holder.mLeftMsgStatusLayout.setVisibility(View.VISIBLE);
        holder.mLeftMsgStatusProgressBar.setVisibility(View.GONE);
        holder.mLeftMsgStatusSendProgress.setVisibility(View.GONE);
        holder.mLeftMsgStatusImg.setVisibility(View.GONE);
        holder.mLeftVoiceUnreadStatusImg.setVisibility(View.VISIBLE);

        // A new listener is attached on each bind because the row may have been recycled from
        // another message; it also receives the unread marker so playback can update it.
        holder.mLeftContentLayout.setOnClickListener(new VoicePlayClickListener(message, holder.mLeftImg, holder.mLeftVoiceUnreadStatusImg, this, activity, username));
        // 播放动画
        if (((ChatActivity) activity).playMsgId != null && ((ChatActivity) activity).playMsgId.equals(message.getMsgId()) && VoicePlayClickListener.isPlaying) {
            if (message.direct == EMMessage.Direct.RECEIVE) {
                holder.mLeftImg.setImageResource(R.drawable.voice_from_icon);
            } else {
                holder.mLeftImg.setImageResource(R.drawable.voice_to_icon);
            }
            // The icons set above are used as AnimationDrawable here, so the cast fails if either
            // resource is not one. Only the row whose message matches playMsgId while playback is
            // active animates; every other row gets the static icon, which also resets a recycled
            // row that was animating.
            AnimationDrawable voiceAnimation = (AnimationDrawable) holder.mLeftImg.getDrawable();
            voiceAnimation.start();
        } else if (message.direct == EMMessage.Direct.RECEIVE) {
            holder.mLeftImg.setImageResource(R.drawable.chatfrom_voice_playing);
        } else {
            holder.mLeftImg.setImageResource(R.drawable.chatto_voice_playing);
        }

        // Visibility is set both ways because a recycled row may hold another message's marker
        // state; INVISIBLE keeps the marker's space in the layout where GONE would drop it.
        if (message.isListened()) {
            // 隐藏自己未播放这条语音消息的标志
            holder.mLeftVoiceUnreadStatusImg.setVisibility(View.INVISIBLE);
        } else {
            holder.mLeftVoiceUnreadStatusImg.setVisibility(View.VISIBLE);
        }

        System.err.println("it is receive msg");
        // While the voice file is still downloading, the spinner and progress text show and a
        // download callback is set on the body. Success redraws the whole list so the row is
        // rebound with its final status; an error hides the status area. Each bind while the
        // download is in progress sets a new callback on the same body.
        if (message.status == EMMessage.Status.INPROGRESS) {
            System.out.println("======INPROGRESS");
            holder.mLeftMsgStatusLayout.setVisibility(View.VISIBLE);
            holder.mLeftMsgStatusProgressBar.setVisibility(View.VISIBLE);
            holder.mLeftMsgStatusImg.setVisibility(View.GONE);
            holder.mLeftMsgStatusSendProgress.setVisibility(View.VISIBLE);
            System.err.println("!!!! back receive");
            ((FileMessageBody) message.getBody()).setDownloadCallback(new EMCallBack() {

                @Override
                public void onSuccess() {
                    // The SDK callback is posted through runOnUiThread so the adapter is touched
                    // only on the UI thread, whatever thread the callback arrives on.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onProgress(int progress, String status) {
                }

                @Override
                public void onError(int code, String message) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            holder.mLeftMsgStatusLayout.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            // Any other status leaves the status area visible with whichever child views were last
            // set in it.
            holder.mLeftMsgStatusLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Outgoing voice rows hide the unread marker in every branch. The default branch covers any
     * status other than success, failure and in progress, and starts the send from inside this
     * render through sendMsgInBackground.
     */
    private void showRightVoice(EMMessage message, ViewHolder holder) {
        VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
        holder.mRightContentTV.setText(voiceBody.getLength() + "\"");
        holder.mRightVoiceUnreadStatusImg.setVisibility(View.GONE);
        holder.mRightContentLayout.setOnClickListener(new VoicePlayClickListener(message, holder.mRightImg, holder.mRightVoiceUnreadStatusImg, this, activity, username));
        // 播放动画
        if (((ChatActivity) activity).playMsgId != null && ((ChatActivity) activity).playMsgId.equals(message.getMsgId()) && VoicePlayClickListener.isPlaying) {
            if (message.direct == EMMessage.Direct.RECEIVE) {
                holder.mRightImg.setImageResource(R.drawable.voice_from_icon);
            } else {
                holder.mRightImg.setImageResource(R.drawable.voice_to_icon);
            }
            AnimationDrawable voiceAnimation = (AnimationDrawable) holder.mRightImg.getDrawable();
            voiceAnimation.start();
        } else if (message.direct == EMMessage.Direct.RECEIVE) {
            holder.mRightImg.setImageResource(R.drawable.chatfrom_voice_playing);
        } else {
            holder.mRightImg.setImageResource(R.drawable.chatto_voice_playing);
        }

        // Failure shows only the error icon, and in progress shows the spinner without a
        // percentage, since voice sends report no progress through sendMsgInBackground.
        switch (message.status) {
            case SUCCESS:
                holder.mRightMsgStatusLayout.setVisibility(View.GONE);
                break;
            case FAIL:
                holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusImg.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusProgressBar.setVisibility(View.GONE);
                holder.mRightMsgStatusSendProgress.setVisibility(View.GONE);
                holder.mRightVoiceUnreadStatusImg.setVisibility(View.GONE);
                break;
            case INPROGRESS:
                holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusImg.setVisibility(View.GONE);
                holder.mRightMsgStatusProgressBar.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusSendProgress.setVisibility(View.GONE);
                holder.mRightVoiceUnreadStatusImg.setVisibility(View.GONE);
                break;
            default:
                holder.mRightVoiceUnreadStatusImg.setVisibility(View.GONE);
                sendMsgInBackground(message, holder);
        }
    }

    /**
     * Incoming plain text has no status handling; the text is set, then passed with the shared
     * span to CommonUtils.vividTweet for further formatting.
     */
    private void showLeftText(final EMMessage message, ViewHolder holder) {
        TextMessageBody messageBody = (TextMessageBody) message.getBody();
        holder.mLeftContentTV.setText(messageBody.getMessage());
        CommonUtils.vividTweet(holder.mLeftContentTV, mImageSpan);
    }

    /**
     * The schema id is read from the message when the bubble is tapped, not at bind time. An empty
     * or missing id does nothing; otherwise it is parsed with Integer.valueOf, which throws
     * NumberFormatException for a non-numeric id, and sent as the integer extra schemaId.
     */
    private void showLeftSchema(final EMMessage message, final ViewHolder holder) {
        TextMessageBody messageBody = (TextMessageBody) message.getBody();
        holder.mLeftContentTV.setText(messageBody.getMessage());
        holder.mLeftContentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String schemaId = EMMsgUtils.getSchemaId(message);
                if (!TextUtils.isEmpty(schemaId)) {
                    Intent intent = new Intent(context, SchemaDetailActivity.class);
                    intent.putExtra("schemaId", Integer.valueOf(schemaId));
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Tapping behaves as in the incoming version; the outgoing version adds the same send status
     * switch as plain text rows.
     */
    private void showRightSchema(final EMMessage message, final ViewHolder holder) {
        TextMessageBody messageBody = (TextMessageBody) message.getBody();
        holder.mRightContentTV.setText(messageBody.getMessage());
        holder.mRightContentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String schemaId = EMMsgUtils.getSchemaId(message);
                if (!TextUtils.isEmpty(schemaId)) {
                    Intent intent = new Intent(context, SchemaDetailActivity.class);
                    intent.putExtra("schemaId", Integer.valueOf(schemaId));
                    context.startActivity(intent);
                }
            }
        });

        switch (message.status) {
            case SUCCESS:
                holder.mRightMsgStatusLayout.setVisibility(View.GONE);
                break;
            case FAIL:
                holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusImg.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusProgressBar.setVisibility(View.GONE);
                holder.mRightMsgStatusSendProgress.setVisibility(View.GONE);
                break;
            case INPROGRESS:
                holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusImg.setVisibility(View.GONE);
                holder.mRightMsgStatusProgressBar.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusSendProgress.setVisibility(View.GONE);
                break;
            default:
                sendMsgInBackground(message, holder);
        }
    }

    /**
     * Success hides the status area, failure shows the error icon, in progress shows the spinner,
     * and any other status starts sending the message from this render. Later renders then follow
     * whatever status the SDK reports.
     */
    private void showRightText(EMMessage message, ViewHolder holder) {
        TextMessageBody messageBody = (TextMessageBody) message.getBody();
        holder.mRightContentTV.setText(messageBody.getMessage());
        CommonUtils.vividTweet(holder.mRightContentTV, mImageSpan);

        switch (message.status) {
            case SUCCESS:
                holder.mRightMsgStatusLayout.setVisibility(View.GONE);
                break;
            case FAIL:
                holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusImg.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusProgressBar.setVisibility(View.GONE);
                holder.mRightMsgStatusSendProgress.setVisibility(View.GONE);
                break;
            case INPROGRESS:
                holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusImg.setVisibility(View.GONE);
                holder.mRightMsgStatusProgressBar.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusSendProgress.setVisibility(View.GONE);
                break;
            default:
                sendMsgInBackground(message, holder);
        }
    }

    /**
     * Only the call icon and text are set. The icon stays as it was when neither flag is true, but
     * showLeftMessage routes a message here only when one of the flags is set.
     */
    private void showLeftVideoVoiceText(EMMessage message, ViewHolder holder) {
        TextMessageBody txtBody = (TextMessageBody) message.getBody();

        // 语音通话
        if (message.getBooleanAttribute("is_voice_call", false)) {
            holder.mLeftImg.setImageResource(R.drawable.chat_voice_call_receive);
        } else if (message.getBooleanAttribute("is_video_call", false)) {
            holder.mLeftImg.setImageResource(R.drawable.chat_video_call_receive);
        }

        holder.mLeftContentTV.setText(txtBody.getMessage());
    }

    /**
     * Outgoing call records use the same receive icons as incoming ones, and send status is not
     * shown because this layout has no status views.
     */
    private void showRightVideoVoiceText(EMMessage message, ViewHolder holder) {
        TextMessageBody txtBody = (TextMessageBody) message.getBody();

        // 语音通话
        if (message.getBooleanAttribute("is_voice_call", false)) {
            holder.mRightImg.setImageResource(R.drawable.chat_voice_call_receive);
            // 视频通话
        } else if (message.getBooleanAttribute("is_video_call", false)) {
            holder.mRightImg.setImageResource(R.drawable.chat_video_call_receive);
        }

        holder.mRightContentTV.setText(txtBody.getMessage());
    }

    /**
     * When the local file exists, null is passed as the remote location because the image can be
     * read from disk; otherwise IMAGE_DIR is passed so the viewer opened on tap gets it as its
     * remote path. In both cases the thumbnail path is derived from the local path.
     */
    private void showRightImage(EMMessage message, ViewHolder holder) {
        holder.mRightImg.setVisibility(View.VISIBLE);
        ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
        String filePath = imgBody.getLocalUrl();
        if (filePath != null && new File(filePath).exists()) {
            showImageView(ImageUtils.getThumbnailImagePath(filePath), holder.mRightImg, filePath, null, message);
        } else {
            showImageView(ImageUtils.getThumbnailImagePath(filePath), holder.mRightImg, filePath, IMAGE_DIR, message);
        }

        switch (message.status) {
            case SUCCESS:
                holder.mRightMsgStatusLayout.setVisibility(View.GONE);
                break;
            case FAIL:
                holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusSendProgress.setVisibility(View.GONE);
                holder.mRightMsgStatusProgressBar.setVisibility(View.GONE);
                holder.mRightMsgStatusImg.setVisibility(View.VISIBLE);
                break;
            case INPROGRESS:
                holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusSendProgress.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusProgressBar.setVisibility(View.VISIBLE);
                holder.mRightMsgStatusImg.setVisibility(View.GONE);
                if (!timers.containsKey(message.getMsgId())) {
                    // poll the send progress every 500 ms until the message succeeds or fails
                    final Timer timer = new Timer();
                    timers.put(message.getMsgId(), timer);
                    // The task runs on the Timer's own thread, starting at once and repeating
                    // every 500 ms, so each tick posts its view changes to the UI thread. It
                    // writes to the holder captured at bind time and shows message.progress, so a
                    // value of 40 displays as 40%.
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.mRightMsgStatusProgressBar.setVisibility(View.VISIBLE);
                                    holder.mRightMsgStatusSendProgress.setVisibility(View.VISIBLE);
                                    holder.mRightMsgStatusSendProgress.setText(message.progress + "%");
                                    if (message.status == EMMessage.Status.SUCCESS) {
                                        holder.mRightMsgStatusLayout.setVisibility(View.GONE);
                                        holder.mRightMsgStatusProgressBar.setVisibility(View.GONE);
                                        holder.mRightMsgStatusSendProgress.setVisibility(View.GONE);
                                        timer.cancel();
                                    } else if (message.status == EMMessage.Status.FAIL) {
                                        holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
                                        holder.mRightMsgStatusProgressBar.setVisibility(View.GONE);
                                        holder.mRightMsgStatusSendProgress.setVisibility(View.GONE);
                                        holder.mRightMsgStatusImg.setVisibility(View.VISIBLE);
                                        Toast.makeText(
                                                activity,
                                                activity.getString(R.string.send_fail)
                                                        + activity.getString(R.string.connect_failuer_toast),
                                                Toast.LENGTH_SHORT).show();
                                        timer.cancel();
                                    }
                                }
                            });
                        }
                    }, 0, 500);
                }
                break;
            default:
                // Any other status sends the image from this render, with progress shown through
                // the send callbacks instead of a polling timer.
                sendPictureMessage(message, holder);
                break;
        }
    }

    /**
     * Shows the status area at 0% before sending, then the SDK callbacks drive it: progress
     * updates the percentage, success hides the area, and error shows the error icon with a toast.
     * Each callback posts to the UI thread. An exception thrown while starting the send is
     * printed, and the row stays in its sending state.
     */
    private void sendPictureMessage(EMMessage message, final ViewHolder holder) {
        try {

            String to = message.getTo();
            holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
            holder.mRightImg.setVisibility(View.VISIBLE);
            holder.mRightMsgStatusImg.setVisibility(View.GONE);
            holder.mRightMsgStatusProgressBar.setVisibility(View.VISIBLE);
            holder.mRightMsgStatusSendProgress.setVisibility(View.VISIBLE);
            holder.mRightMsgStatusSendProgress.setText("0%");
            long start = System.currentTimeMillis();
            EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

                @Override
                public void onSuccess() {
                    logger.d("send image message successfully");
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            holder.mRightMsgStatusLayout.setVisibility(View.GONE);
                        }
                    });

                }

                @Override
                public void onError(int code, String error) {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
                            holder.mRightMsgStatusSendProgress.setVisibility(View.GONE);
                            holder.mRightMsgStatusProgressBar.setVisibility(View.GONE);
                            holder.mRightMsgStatusImg.setVisibility(View.VISIBLE);
                            Toast.makeText(activity, activity.getString(R.string.send_fail) + activity.getString(R.string.connect_failuer_toast),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onProgress(final int progress, String status) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
                            holder.mRightMsgStatusSendProgress.setVisibility(View.VISIBLE);
                            holder.mRightMsgStatusSendProgress.setText(progress + "%");
                        }
                    });
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The placeholder is set in both branches so a recycled row never shows another message's
     * picture while this one loads or downloads.
     */
    private void showLeftImage(EMMessage message, final ViewHolder holder) {
        ImageMessageBody body = (ImageMessageBody) message.getBody();
        // 正在接收图片
        if (message.status == EMMessage.Status.INPROGRESS) {
            holder.mLeftMsgStatusLayout.setVisibility(View.VISIBLE);
            holder.mLeftMsgStatusProgressBar.setVisibility(View.VISIBLE);
            holder.mLeftImg.setImageResource(R.drawable.ic_default_image_placeholder_light);
            showDownloadImageProgress(message, holder);
        } else {
            holder.mLeftMsgStatusLayout.setVisibility(View.GONE);
            holder.mLeftImg.setImageResource(R.drawable.ic_default_image_placeholder_light);
            ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
            // When the body has no local URL nothing more is loaded and the placeholder stays.
            // Otherwise the full-size and thumbnail paths are both derived from the remote URLs
            // through ImageUtils, not from the local URL, and the full remote URL is passed as the
            // remote location for the viewer.
            if (imgBody.getLocalUrl() != null) {
                String remotePath = imgBody.getRemoteUrl();
                String filePath = ImageUtils.getImagePath(remotePath);
                String thumbRemoteUrl = imgBody.getThumbnailUrl();
                String thumbnailPath = ImageUtils.getThumbnailImagePath(thumbRemoteUrl);
                showImageView(thumbnailPath, holder.mLeftImg, filePath, imgBody.getRemoteUrl(), message);
            }
        }

    }

    /**
     * On a cache hit the thumbnail is shown at once and a tap opens ShowBigImageActivity. On a
     * miss all inputs go to LoadImageTask, which takes over loading into this view, so the tap
     * listener below is wired only on the cache path. The result is always true.
     */
    private boolean showImageView(final String thumbnailPath, final ImageView iv, final String localFullSizePath, String remoteDir, final EMMessage message) {
        final String remote = remoteDir;
        EMLog.d("###", "=====local = " + localFullSizePath + " remote: " + remote);
        // first check if the thumbnail image already loaded into cache
        Bitmap bitmap = ImageCache.getInstance().get(thumbnailPath);
        if (bitmap != null) {
            // thumbnail image is already loaded, reuse the drawable
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            logger.i("====thumbernail width,height" + width + "," + height);
            iv.setImageBitmap(bitmap);
            iv.setClickable(true);
            // The viewer gets a file Uri when the full-size file exists locally; otherwise it gets
            // the body's secret and the remote location so it can fetch the file itself.
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    System.err.println("image view on click");
                    Intent intent = new Intent(activity, ShowBigImageActivity.class);
                    File file = new File(localFullSizePath);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        intent.putExtra("uri", uri);
                        System.err.println("here need to check why download everytime");

                    } else {
                        // The local full size pic does not exist yet.
                        // ShowBigImage needs to download it from the server
                        // first
                        intent.putExtra("secret", ((ImageMessageBody) message.getBody()).getSecret());
                        intent.putExtra("remotepath", remote);

                    }
                    // Incoming one-to-one messages are acknowledged as read the first time their
                    // image is opened. isAcked is set only after ackMessageRead returns, so if it
                    // throws the flag stays false and a later tap tries again. Group messages are
                    // never acknowledged here.
                    if (message != null && message.direct == EMMessage.Direct.RECEIVE
                            && !message.isAcked && message.getChatType() != EMMessage.ChatType.GroupChat) {
                        try {
                            EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
                            message.isAcked = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    activity.startActivity(intent);
                }
            });

        } else {
            // Argument order here is thumbnail path, full-size path, remote location, chat type,
            // target view, activity and message.
            new LoadImageTask().execute(thumbnailPath, localFullSizePath, remote, message.getChatType(), iv, activity, message);
        }
        return true;
    }

    /**
     * Sets a download callback on the file body. Success hides the whole status area for image
     * messages and redraws the list so the row rebinds with the finished image; progress updates
     * the percentage text for image messages; an error changes nothing in the view.
     */
    private void showDownloadImageProgress(final EMMessage message, final ViewHolder holder) {
        System.err.println("!!! show download image progress");
        FileMessageBody msgbody = (FileMessageBody) message.getBody();
        holder.mLeftMsgStatusLayout.setVisibility(View.VISIBLE);
        holder.mLeftMsgStatusProgressBar.setVisibility(View.VISIBLE);
        holder.mLeftMsgStatusImg.setVisibility(View.GONE);
        holder.mLeftMsgStatusSendProgress.setText("0%");
        msgbody.setDownloadCallback(new EMCallBack() {

            @Override
            public void onSuccess() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (message.getType() == EMMessage.Type.IMAGE) {
                            holder.mLeftMsgStatusLayout.setVisibility(View.GONE);
                            holder.mLeftMsgStatusProgressBar.setVisibility(View.GONE);
                            holder.mLeftMsgStatusSendProgress.setVisibility(View.GONE);
                            holder.mLeftMsgStatusImg.setVisibility(View.GONE);
                        }
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onProgress(final int progress, String status) {
                if (message.getType() == EMMessage.Type.IMAGE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.mLeftMsgStatusSendProgress.setText(progress + "%");
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the spinner without a percentage, then sends asynchronously through the SDK. Success
     * and error both call updateSendedView, which redraws the list so the row picks up the
     * message's new status from the switch that called this; progress reports are ignored.
     */
    public void sendMsgInBackground(final EMMessage message, final ViewHolder holder) {
        holder.mRightMsgStatusLayout.setVisibility(View.VISIBLE);
        holder.mRightMsgStatusImg.setVisibility(View.GONE);
        holder.mRightMsgStatusProgressBar.setVisibility(View.VISIBLE);
        holder.mRightMsgStatusSendProgress.setVisibility(View.GONE);
        long start = System.currentTimeMillis();
        // 调用sdk发送异步发送方法
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

            @Override
            public void onSuccess() {
                updateSendedView(message, holder);
            }

            @Override
            public void onError(int code, String error) {
                updateSendedView(message, holder);
            }

            @Override
            public void onProgress(int progress, String status) {
            }

        });

    }

    /**
     * Both arguments go unused: the whole list is redrawn on the UI thread, and each show method
     * then reads the message's current status.
     */
    private void updateSendedView(final EMMessage message, final ViewHolder holder) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Skips loading when the sender has no avatar URL, leaving whatever drawable the recycled view
     * already holds. Otherwise the URL is passed through CommonUtils.getQiniuUrl, loaded at 150 by
     * 150 with the shared display options, rounded by ImageUtils, and set asynchronously on the
     * left avatar for incoming messages or the right one for outgoing.
     */
    private void showAvatar(EMMessage message, final ViewHolder holder) {
        String avatarUrl = EMMsgUtils.getSenderAvatar(message);
        logger.i("sender avatar url: " + avatarUrl);
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageSize size = new ImageSize(150, 150);
            if (message.direct == EMMessage.Direct.RECEIVE) {
                ImageLoader.getInstance().loadImage(CommonUtils.getQiniuUrl(avatarUrl), size, imgOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), ImageUtils.getRoundedRectBitmap(loadedImage));
                        holder.mLeftAvatarImg.setImageDrawable(drawable);
                    }
                });

            } else if (message.direct == EMMessage.Direct.SEND) {
                ImageLoader.getInstance().loadImage(CommonUtils.getQiniuUrl(avatarUrl), size, imgOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), ImageUtils.getRoundedRectBitmap(loadedImage));
                        holder.mRightAvatarImg.setImageDrawable(drawable);
                    }
                });
            }
        }
    }

    /**
     * Shows only the outgoing half; getView calls this before filling the right side so a recycled
     * row cannot show both halves.
     */
    private void hideLeft(ViewHolder holder) {
        holder.mLeftMsgLayout.setVisibility(View.GONE);
        holder.mRightMsgLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the incoming half, the counterpart of hideLeft.
     */
    private void hideRight(ViewHolder holder) {
        holder.mRightMsgLayout.setVisibility(View.GONE);
        holder.mLeftMsgLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Caches the view lookups for one recycled row. Which fields are set depends on the view type
     * that inflated the row, as assigned in getView; the rest stay null.
     */
    private class ViewHolder {

        LinearLayout mLeftContentLayout;
        LinearLayout mRightContentLayout;
        LinearLayout mLeftSchemaLayout;
        LinearLayout mRightSchemaLayout;

        ImageView mLeftAvatarImg;
        ImageView mRightAvatarImg;
        ImageView mLeftImg;
        ImageView mRightImg;

        TweetTextView mLeftContentTV;
        TweetTextView mRightContentTV;

        LinearLayout mLeftMsgStatusLayout;
        LinearLayout mRightMsgStatusLayout;
        LinearLayout mLeftMsgLayout;
        RelativeLayout mRightMsgLayout;

        ProgressBar mRightMsgStatusProgressBar;
        ImageView mRightMsgStatusImg;
        TextView mRightMsgStatusSendProgress;

        ProgressBar mLeftMsgStatusProgressBar;
        ImageView mLeftMsgStatusImg;
        ImageView mLeftVoiceUnreadStatusImg;
        ImageView mRightVoiceUnreadStatusImg;

        TextView mLeftMsgStatusSendProgress;
        TextView mTimeTV;
    }
}
