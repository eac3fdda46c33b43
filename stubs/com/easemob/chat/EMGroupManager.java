// Stand-in for the easemob chat SDK 2.x: the group manager; the app has one-to-one chats only.
package com.easemob.chat;

public class EMGroupManager {
    private static final EMGroupManager instance = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return instance;
    }

    /**
     * No group is ever made on the device, so there is nothing to load.
     */
    public void loadAllGroups() {
    }
}
