// Stand-in for the easemob chat SDK 2.x: the SDK entry that the app initialises with its context.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat instance = new EMChat();

    public static EMChat getInstance() {
        return instance;
    }

    /**
     * Opens the device's message store in the app's files dir. Called once from the
     * Application's onCreate, before any sign-in.
     */
    public void init(Context context) {
        EMChatManager.getInstance().init(context);
    }
}
