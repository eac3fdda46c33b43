// Stand-in for the easemob chat SDK 2.x: the body of a message that carries a file.
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.io.File;

/**
 * Keeps the local path; once sent, the remote url is that same path: nothing is uploaded or
 * downloaded.
 */
public abstract class FileMessageBody extends MessageBody {
    String fileName;
    String localUrl;
    String remoteUrl;

    FileMessageBody(File file) {
        fileName = file.getName();
        localUrl = file.getAbsolutePath();
    }

    public String getFileName() {
        return fileName;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    /**
     * Files on the device need no access secret, so there is none.
     */
    public String getSecret() {
        return null;
    }

    /**
     * Files stay on the device, so no download runs and the callback is never called.
     */
    public void setDownloadCallback(EMCallBack callback) {
    }
}
