/*
 * Builds chat messages that carry profile attributes and reads them back. getYssMsg creates an
 * outgoing message tagged with both sides' nickname and avatar. getYssSchemaMsg extends it with a
 * schema id and an is_schema flag, while getReceiveYssMsg tags an incoming message with the sender
 * only. The getters read each attribute with null as the default, and getEMName builds chat
 * account names from a login zone and a username.
 */
package com.easemob.applib.utils;

import android.text.TextUtils;

import com.easemob.chat.EMMessage;

public class EMMsgUtils {
	
	/**
	 * These keys are shared by the builders and the getters, so renaming one stops the getters
	 * from finding values on messages written with the old key.
	 */
	public static final String EM_ATTRIBUTE_SCHEMA_ID = "yss_schema_id";
	public static final String EM_ATTRIBUTE_SENDER_NICKNAME = "yss_sender_nickname";
	public static final String EM_ATTRIBUTE_SENDER_AVATAR = "yss_sender_avatar";
	public static final String EM_ATTRIBUTE_RECEIVER_NICKNAME = "yss_receiver_nickname";
	public static final String EM_ATTRIBUTE_RECEIVER_AVATAR = "yss_receiver_avatar";

	public static EMMessage getYssMsg(EMMessage.Type type, String sendNickname, String senderAvatar,
									  String receiveNickname, String receiverAvatar){
		EMMessage message = EMMessage.createSendMessage(type);
		message.setAttribute(EM_ATTRIBUTE_SENDER_NICKNAME, sendNickname);
        message.setAttribute(EM_ATTRIBUTE_SENDER_AVATAR, senderAvatar);
        message.setAttribute(EM_ATTRIBUTE_RECEIVER_NICKNAME, receiveNickname);
        message.setAttribute(EM_ATTRIBUTE_RECEIVER_AVATAR, receiverAvatar);
        System.out.println("---msg===="+sendNickname+"==="+senderAvatar+"==="+receiveNickname+"==="+receiverAvatar);
		return message;
	}

	/**
	 * Only the sender keys are set here, so getReceiverNickName and getReceiverAvatar return null
	 * for messages built this way.
	 */
	public static EMMessage getReceiveYssMsg(EMMessage.Type type, String username, String userAvatar){
		EMMessage message = EMMessage.createReceiveMessage(type);
		message.setAttribute(EM_ATTRIBUTE_SENDER_NICKNAME, username);
		message.setAttribute(EM_ATTRIBUTE_SENDER_AVATAR, userAvatar);
		return message;
	}
	
	public static EMMessage getYssSchemaMsg(EMMessage.Type type, String sendNickname, String senderAvatar,
			String receiveNickname, String receiverAvatar, String schemaId){
		EMMessage message = getYssMsg(type, sendNickname, senderAvatar, receiveNickname, receiverAvatar);
		message.setAttribute(EM_ATTRIBUTE_SCHEMA_ID, schemaId);
		// The flag is stored as a boolean, and no getter in this class reads it.
		message.setAttribute("is_schema", true);
		return message;
	}
	
	public static String getSchemaId(EMMessage message){
		return message.getStringAttribute(EM_ATTRIBUTE_SCHEMA_ID, null);
	}
	public static String getSenderNickName(EMMessage message){
		return message.getStringAttribute(EM_ATTRIBUTE_SENDER_NICKNAME, null);
	}
	public static String getReceiverNickName(EMMessage message){
		return message.getStringAttribute(EM_ATTRIBUTE_RECEIVER_NICKNAME, null);
	}
	public static String getSenderAvatar(EMMessage message){
		return message.getStringAttribute(EM_ATTRIBUTE_SENDER_AVATAR, null);
	}
	public static String getReceiverAvatar(EMMessage message){
		return message.getStringAttribute(EM_ATTRIBUTE_RECEIVER_AVATAR, null);
	}
	
	/**
	 * A null or empty zone falls back to 86: zone "" with user "bob" gives "em_ysshuo86_bob",
	 * while zone "1" gives "em_ysshuo1_bob".
	 */
	public static String getEMName(String loginZone, String username){
		return TextUtils.isEmpty(loginZone)?"em_ysshuo86"+"_"+username:"em_ysshuo"+loginZone+"_"+username;
	}
	
	/**
	 * Same format with a boxed zone, but only null takes the 86 default, so zone 0 with user "bob"
	 * gives "em_ysshuo0_bob".
	 */
	public static String getEMName(Integer loginZone, String username){
		return loginZone==null?"em_ysshuo86"+"_"+username:"em_ysshuo"+loginZone+"_"+username;
	}
	
}
