// Stand-in for the easemob chat SDK 2.x: sign-in and one-to-one chat on the device, with one message store shared by all its users.
package com.easemob.chat;

import android.content.Context;
import android.text.TextUtils;

import com.easemob.EMCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * All callbacks are called at once, on the calling thread.
 */
public class EMChatManager {
    private static final EMChatManager instance = new EMChatManager();

    private File storeFile;
    /** Each user's conversations, by user and then by the other user. */
    private HashMap<String, Hashtable<String, EMConversation>> store;
    private HashMap<String, String> passwords;
    private String currentUser;
    private Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();

    public static EMChatManager getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    void init(Context context) {
        storeFile = new File(context.getFilesDir(), "easemob_chat");
        store = new HashMap<String, Hashtable<String, EMConversation>>();
        passwords = new HashMap<String, String>();
        currentUser = null;
        conversations = new Hashtable<String, EMConversation>();
        if (storeFile.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(storeFile));
                store = (HashMap<String, Hashtable<String, EMConversation>>) in.readObject();
                passwords = (HashMap<String, String>) in.readObject();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void save() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(storeFile));
            out.writeObject(store);
            out.writeObject(passwords);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A user's first sign-in on the device sets the password; later ones must give the same.
     * The user's conversations are loaded.
     */
    public void login(String username, String password, EMCallBack callback) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)
                || (passwords.containsKey(username) && !passwords.get(username).equals(password))) {
            callback.onError(-1, "invalid username or password");
            return;
        }
        passwords.put(username, password);
        save();
        currentUser = username;
        loadAllConversations();
        callback.onSuccess();
    }

    public void logout() {
        currentUser = null;
        conversations = new Hashtable<String, EMConversation>();
    }

    public void logout(EMCallBack callback) {
        logout();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * The nick serves push notifications, which the device has none of; it needs a signed-in user.
     */
    public boolean updateCurrentUserNick(String nick) {
        return currentUser != null;
    }

    public void loadAllConversations() {
        conversations = conversationsOf(currentUser);
    }

    public Hashtable<String, EMConversation> getAllConversations() {
        return conversations;
    }

    /**
     * The conversation with username, made empty if there is none yet.
     */
    public EMConversation getConversation(String username) {
        return conversationIn(conversations, username);
    }

    public boolean deleteConversation(String username) {
        boolean deleted = conversations.remove(username) != null;
        save();
        return deleted;
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    /**
     * Delivers the message on the device: it gets status SUCCESS in the sender's conversation
     * and lands, received and unread, in the recipient's conversation with the sender. A file
     * body keeps its local path, which is also its remote url: nothing goes over the network.
     */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        if (currentUser == null) {
            message.status = EMMessage.Status.FAIL;
            callback.onError(-1, "not logged in");
            return;
        }
        message.from = currentUser;
        message.status = EMMessage.Status.SUCCESS;
        message.progress = 100;
        if (message.body instanceof FileMessageBody) {
            // The file is "uploaded" to the device itself: its remote url is where it lies.
            FileMessageBody body = (FileMessageBody) message.body;
            body.remoteUrl = body.localUrl;
        }
        EMConversation conversation = getConversation(message.to);
        if (!conversation.messages.contains(message)) {
            conversation.messages.add(message);
        }
        conversationIn(conversationsOf(message.to), currentUser).messages.add(message.receivedCopy());
        save();
        callback.onSuccess();
    }

    /**
     * Marks the message from username read, and acked in both the reader's and the sender's copy.
     */
    public void ackMessageRead(String username, String msgId) {
        EMConversation[] copies = {getConversation(username), conversationIn(conversationsOf(username), currentUser)};
        for (EMConversation conversation : copies) {
            for (EMMessage message : conversation.messages) {
                if (message.msgId.equals(msgId)) {
                    message.isAcked = true;
                    message.unread = false;
                }
            }
        }
        save();
    }

    public void setMessageListened(EMMessage message) {
        message.listened = true;
        save();
    }

    private Hashtable<String, EMConversation> conversationsOf(String username) {
        Hashtable<String, EMConversation> table = store.get(username);
        if (table == null) {
            table = new Hashtable<String, EMConversation>();
            store.put(username, table);
        }
        return table;
    }

    private static EMConversation conversationIn(Hashtable<String, EMConversation> table, String username) {
        EMConversation conversation = table.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            table.put(username, conversation);
        }
        return conversation;
    }
}
