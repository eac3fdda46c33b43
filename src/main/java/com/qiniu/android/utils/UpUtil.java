package com.qiniu.android.utils;

import android.content.Context;

import com.qiniu.android.uptoken.AuthException;
import com.qiniu.android.uptoken.DigestAuth;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Makes the upload token that UploadManager.put takes.
 */
public class UpUtil {

    /** A token stays valid for an hour. */
    private static final long EXPIRES_SECONDS = 3600;

    /**
     * Signs the put policy {scope, deadline} with the QiNiuConstants keys. The scope is the app's
     * package name. Returns null when it cannot be signed (for example empty keys), which the
     * upload then reports as an invalid token.
     */
    public static String getToken(Context context) {
        try {
            JSONObject policy = new JSONObject();
            policy.put("scope", context.getPackageName());
            policy.put("deadline", System.currentTimeMillis() / 1000 + EXPIRES_SECONDS);
            return DigestAuth.signWithData(null, policy.toString().getBytes("UTF-8"));
        } catch (AuthException | JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
