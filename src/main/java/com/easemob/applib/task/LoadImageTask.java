package com.easemob.applib.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.norlador.microhealth.ui.ShowBigImageActivity;
import com.easemob.applib.utils.ImageCache;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.util.ImageUtils;

import java.io.File;

/**
 * Decodes a chat picture's thumbnail off the UI thread, caches it under the thumbnail path, shows it
 * and opens the picture big on a tap. Its arguments: thumbnail path, local full-size path, remote
 * url, chat type, image view, activity, message.
 */
public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
    private String thumbnailPath;
    private String localFullSizePath;
    private String remotePath;
    private EMMessage.ChatType chatType;
    private ImageView iv;
    private Activity activity;
    private EMMessage message;

    @Override
    protected Bitmap doInBackground(Object... args) {
        thumbnailPath = (String) args[0];
        localFullSizePath = (String) args[1];
        remotePath = (String) args[2];
        chatType = (EMMessage.ChatType) args[3];
        iv = (ImageView) args[4];
        activity = (Activity) args[5];
        message = (EMMessage) args[6];
        // Without the thumbnail or the picture on the device, it is read at its remote url: the
        // chat SDK keeps the files it sends on the device, where that url points.
        String path = new File(thumbnailPath).exists() ? thumbnailPath
                : new File(localFullSizePath).exists() ? localFullSizePath : remotePath;
        return path == null ? null : ImageUtils.decodeScaleImage(path, 160, 160);
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        // A picture that can't be decoded leaves the placeholder.
        if (image == null) {
            return;
        }
        iv.setImageBitmap(image);
        ImageCache.getInstance().put(thumbnailPath, image);
        iv.setClickable(true);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ShowBigImageActivity.class);
                File file = new File(localFullSizePath);
                if (file.exists()) {
                    intent.putExtra("uri", Uri.fromFile(file));
                } else {
                    intent.putExtra("secret", ((ImageMessageBody) message.getBody()).getSecret());
                    intent.putExtra("remotepath", remotePath);
                }
                if (message.direct == EMMessage.Direct.RECEIVE && !message.isAcked && chatType != EMMessage.ChatType.GroupChat) {
                    EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
                    message.isAcked = true;
                }
                activity.startActivity(intent);
            }
        });
    }
}
