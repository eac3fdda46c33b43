/*
 * Signs data with a Mac, building one from the QiNiuConstants keys when the caller passes null;
 * sign and signWithData differ only in which Mac method they call.
 */
package com.qiniu.android.uptoken;

public class DigestAuth {

    public static String sign(Mac mac, byte[] body) throws AuthException {
        if (mac == null) {
            mac = new Mac(QiNiuConstants.ACCESS_KEY, QiNiuConstants.SECRET_KEY);
        }
        return mac.sign(body);
    }


    public static String signWithData(Mac mac, byte[] data) throws AuthException {
        if (mac == null) {
            mac = new Mac(QiNiuConstants.ACCESS_KEY, QiNiuConstants.SECRET_KEY);
        }
        return mac.signWithData(data);
    }
}
