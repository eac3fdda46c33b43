// Stand-in for the easemob chat SDK 2.x: the body of a voice message, with its length in seconds.
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {
    private int length;

    public VoiceMessageBody(File file, int length) {
        super(file);
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
