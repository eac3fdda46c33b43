/*
 * Supplies one list row per chat conversation, showing the counterpart of the last message (name
 * and avatar), its time, a short text digest and the unread count. The adapter keeps its own copy
 * of the conversations, filled by the constructor and replaced by setListAgain. getView reuses
 * recycled rows through a ViewHolder stored in each view's tag. It resets the avatar, starts an
 * asynchronous load that applies its bitmap only if the row's tag still names the same avatar, and
 * builds the message text with getMessageDigest before passing it through smiley and tweet
 * formatting. Name, time, avatar and message text are filled only for conversations that hold at
 * least one message.
 */
package com.norlador.microhealth.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.common.Logger;
import com.norlador.microhealth.ui.widget.TweetImageSpan;
import com.norlador.microhealth.ui.widget.TweetTextView;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.ImageUtils;
import com.norlador.microhealth.utils.SmileUtils;
import com.easemob.applib.utils.EMMsgUtils;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatHistoryAdapter extends BaseAdapter{

	private Logger logger = new Logger(ChatHistoryAdapter.class.getSimpleName(), true);
	
	private Context mContext;
	/**
	 * Created once per adapter and shared by every row; each bind hands it to
	 * CommonUtils.vividTweet together with that row's message view.
	 */
	private TweetImageSpan mImageSpan;
	
	/**
	 * Display options passed to every avatar load.
	 */
	private DisplayImageOptions options;
	
	/**
	 * The adapter's own list: the constructor and setListAgain copy the caller's elements into it,
	 * so later edits to the caller's list reach the rows only through setListAgain.
	 */
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	
	public ChatHistoryAdapter(Context ctx,List<EMConversation> dataList, DisplayImageOptions options){
		mContext = ctx;
		conversationList.addAll(dataList);
		this.options = options;
		mImageSpan = new TweetImageSpan(ctx);
	}
	
	/**
	 * Clears and refills in place without notifying, so the caller must call notifyDataSetChanged
	 * afterwards for the list to redraw.
	 */
	public void setListAgain(List<EMConversation> conversationList){
		this.conversationList.clear();
		this.conversationList.addAll(conversationList);
		
	}

	@Override
	public int getCount() {
		return conversationList.size();
	}

	@Override
	public Object getItem(int position) {
		return conversationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so an id names a different conversation once the list is
		// replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final because the image-loading listener below reads it after getView has returned.
		final ViewHolder holder;
		
		if(null == convertView){
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chat_history, parent, false);
			
			holder.mAvatarImg = (ImageView) convertView.findViewById(R.id.avatar);
			holder.mIdentificationImg = (ImageView) convertView.findViewById(R.id.identification);
			holder.mNicknameTV = (TextView) convertView.findViewById(R.id.nickname);
			holder.mMsgTV = (TweetTextView) convertView.findViewById(R.id.msg);
			holder.mTimeTV = (TextView) convertView.findViewById(R.id.time);
			holder.mUnreadCountTV = (TextView) convertView.findViewById(R.id.unread_count);
			holder.mMessageStateImg = (ImageView) convertView.findViewById(R.id.msg_state);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		

        EMConversation conversation = conversationList.get(position);
        int unReadCount = conversation.getUnreadMsgCount();
        
        // INVISIBLE rather than GONE keeps the badge's space, so the row's layout stays the same
        // whether or not there are unread messages.
        if (unReadCount == 0) {
            holder.mUnreadCountTV.setVisibility(View.INVISIBLE);
        } else {
        	holder.mUnreadCountTV.setText(String.valueOf(unReadCount));
        	holder.mUnreadCountTV.setVisibility(View.VISIBLE);
        }
        
        // getLastMessage is only read when the conversation has at least one message.
        if (conversation.getMsgCount() != 0) {
        	// 把最后一条消息的内容作为item的message内容
        	EMMessage lastMessage = conversation.getLastMessage();
        	String nickName = null;
        	String avatar = null;
        	
        	// The direction picks the counterpart: the sender of a received message, the receiver
        	// of a sent one. If the direction is neither, both stay null, the fallback name is
        	// shown and no avatar is loaded.
        	if(lastMessage.direct == EMMessage.Direct.RECEIVE){
        		nickName = EMMsgUtils.getSenderNickName(lastMessage);
        		avatar =  EMMsgUtils.getSenderAvatar(lastMessage);
        	} else if(lastMessage.direct == EMMessage.Direct.SEND) {
        		nickName =  EMMsgUtils.getReceiverNickName(lastMessage);
            	avatar =  EMMsgUtils.getReceiverAvatar(lastMessage);
			}
        	
        	// Logs all four values whatever the direction, which helps when comparing the sender
        	// side with the receiver side.
        	logger.i("===last message avatar==" + EMMsgUtils.getSenderNickName(lastMessage) + "===" + 
        			EMMsgUtils.getSenderAvatar(lastMessage) + "===" + 
        			EMMsgUtils.getReceiverNickName(lastMessage) + 
        			"==" + EMMsgUtils.getReceiverAvatar(lastMessage));

        	// getMsgTime is a millisecond timestamp, wrapped in a Date for the library's
        	// formatter.
        	holder.mTimeTV.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
        	
        	holder.mNicknameTV.setText(nickName == null ? "未知" : nickName);
            
    		// Reset first, so a recycled row shows no other conversation's avatar; the tag names the
    		// avatar this row waits for. An empty or null avatar skips the load entirely.
    		holder.mAvatarImg.setImageResource(R.drawable.icon_default_avatar);
    		holder.mAvatarImg.setTag(avatar);
    		if(!TextUtils.isEmpty(avatar)){
                // Decoding target of 150 by 150 pixels for the avatar bitmap.
                ImageSize imageSize = new ImageSize(150, 150);
                // Final copy of the avatar for the listener to compare against the row's tag when
                // the load finishes.
                final String rowAvatar = avatar;
            	
            	// loadImage does not bind a view, so the result is set by hand, clipped to a
            	// rounded rectangle, unless the row has been bound to another avatar since.
            	ImageLoader.getInstance().loadImage(CommonUtils.getQiniuUrl(avatar), imageSize,options, new SimpleImageLoadingListener(){
            		
            		@Override
            		public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
            			super.onLoadingComplete(imageUri, view, loadedImage);
            			// rowAvatar is non-empty here, so a tag that has since been set to null or
            			// to another avatar fails the check and the bitmap is dropped.
            			if (!rowAvatar.equals(holder.mAvatarImg.getTag())) {
            				return;
            			}
            			BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), ImageUtils.getRoundedRectBitmap(loadedImage));
					holder.mAvatarImg.setImageDrawable(drawable);
            		}
            	});
    		}
            
    		// The failure marker appears only for a sent message whose status is FAIL; every other
    		// case sets GONE so a recycled row never keeps an old marker.
    		if(lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL){
				holder.mMessageStateImg.setVisibility(View.VISIBLE);
				
			}else{
				holder.mMessageStateImg.setVisibility(View.GONE);
			} 
    		
            // The digest is wrapped in a Spannable by SmileUtils, and the SPANNABLE buffer type
            // keeps those spans in the view.
            holder.mMsgTV.setText(SmileUtils.getSmiledText(mContext,getMessageDigest(lastMessage, mContext, nickName)),TextView.BufferType.SPANNABLE);
        	
        	// Runs after setText so it works on this row's new message text.
        	CommonUtils.vividTweet(holder.mMsgTV, mImageSpan);
        	
        }
        
		return convertView;
	}
	
	 /**
     * 获取消息摘要
     */
    private String getMessageDigest(EMMessage message, Context context, String nickName) {
        // Builds the preview from the message type: a type label alone, or a label followed by
        // body text. For example, an image message whose file is "a.jpg" yields the picture label
        // followed by "a.jpg". A received location uses location_recv as a format string filled
        // with nickName, so a null nickName is formatted as the text "null".
        String digest = "";
        
        switch (message.getType()) {
            case LOCATION: // 位置消息
                if (message.direct == EMMessage.Direct.RECEIVE) {
                    digest = getString(context, R.string.location_recv);
                    digest = String.format(digest, nickName);
                } else {
                    digest = getString(context, R.string.location_prefix);
                }
                break;
            case IMAGE: // 图片消息
                ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
                digest = getString(context, R.string.picture) + imageBody.getFileName();
                break;
            case VOICE:// 语音消息
                digest = getString(context, R.string.voice);
                break;
            case VIDEO: // 视频消息
                digest = getString(context, R.string.video);
                break;
            case TXT: // 文本消息
                // The flags are tested in this order and the first true one wins; a plain text
                // message returns its body unchanged.
                if (message.getBooleanAttribute("is_voice_call",false)){
                    TextMessageBody txtBody = (TextMessageBody) message.getBody();
                    digest = getString(context, R.string.voice_call) + txtBody.getMessage();
                }else if (message.getBooleanAttribute("is_video_call",false)){
                    TextMessageBody txtBody = (TextMessageBody) message.getBody();
                    digest = getString(context, R.string.video_call) + txtBody.getMessage();
                }else if(message.getBooleanAttribute("is_schema", false)){
					TextMessageBody txtBody = (TextMessageBody) message.getBody();
					digest = getString(context, R.string.schema_) + txtBody.getMessage();
                	
                }else{
                    TextMessageBody txtBody = (TextMessageBody) message.getBody();
                    digest = txtBody.getMessage();
                }
                break;
            case FILE: // 普通文件消息
                digest = getString(context, R.string.file);
                break;
            // Types not listed here are logged and produce an empty preview.
            default:
                logger.e( "error, unknow type");
                return "";
        }
        
        return digest;
    }

	private String getString(Context context, int resId){
        return context.getResources().getString(resId);
    }

	/**
	 * Holds the row's child views, looked up once when the row is inflated and reused on every
	 * later bind of that view.
	 */
	private class ViewHolder{
		private ImageView mAvatarImg,mIdentificationImg,mMessageStateImg;
		private TextView mNicknameTV,mTimeTV,mUnreadCountTV;
		private TweetTextView mMsgTV;
	}
}
