// Stand-in for the easemob chat SDK 2.x: the messages between the signed-in user and one other user.
package com.easemob.chat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EMConversation implements Serializable {
    private String username;
    List<EMMessage> messages = new ArrayList<EMMessage>();

    EMConversation(String username) {
        this.username = username;
    }

    /**
     * The other user's chat name.
     */
    public String getUserName() {
        return username;
    }

    /**
     * Oldest first.
     */
    public List<EMMessage> getAllMessages() {
        return messages;
    }

    /**
     * Returns the message at position and marks it read.
     */
    public EMMessage getMessage(int position) {
        EMMessage message = messages.get(position);
        if (message.unread) {
            message.unread = false;
            EMChatManager.getInstance().save();
        }
        return message;
    }

    public int getMsgCount() {
        return messages.size();
    }

    public int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.unread) {
                count++;
            }
        }
        return count;
    }

    public void resetUnreadMsgCount() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
        EMChatManager.getInstance().save();
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * Adds a message, e.g. one about to be sent, and keeps it on the device.
     */
    public void addMessage(EMMessage message) {
        if (!messages.contains(message)) {
            messages.add(message);
        }
        EMChatManager.getInstance().save();
    }
}
