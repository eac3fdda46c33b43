/*
 * sign computes an HMAC-SHA1 of the bytes under the secret key and puts the access key in front.
 * signWithData first encodes the data in urlsafe base64, signs that encoded text and appends it to
 * the signature. Both throw AuthException for an empty key or for any failure while signing.
 */
package com.qiniu.android.uptoken;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.spec.SecretKeySpec;

/**
 * Signs with HMAC-SHA1 under a secret key, in Qiniu's "accessKey:urlsafeBase64(sign)" form.
 */
public class Mac {

    public final String accessKey;
    private final String secretKey;

    public Mac(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String sign(byte[] data) throws AuthException {
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey)) {
            throw new AuthException("empty access key or secret key");
        }
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
            return accessKey + ":" + encode(mac.doFinal(data));
        } catch (Exception e) {
            throw new AuthException("signing failed", e);
        }
    }

    /**
     * An upload token: "accessKey:urlsafeBase64(sign(encoded)):encoded", encoded being the
     * urlsafe base64 of data (the put policy).
     */
    public String signWithData(byte[] data) throws AuthException {
        String encoded = encode(data);
        // The encoded string, not the raw data, is what gets signed.
        return sign(encoded.getBytes()) + ":" + encoded;
    }

    private static String encode(byte[] data) {
        // NO_WRAP keeps the encoded text on one line, since it goes inside a single token string.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
