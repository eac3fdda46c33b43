// Stand-in for the easemob chat SDK 2.x: the body of an image message.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
    public ImageMessageBody(File file) {
        super(file);
    }

    /**
     * The thumbnail is served from the image's own remote url.
     */
    public String getThumbnailUrl() {
        return remoteUrl;
    }
}
