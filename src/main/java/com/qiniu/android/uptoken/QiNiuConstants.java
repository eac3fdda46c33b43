/*
 * Mutable static key pair that DigestAuth reads when it builds a default Mac.
 */
package com.qiniu.android.uptoken;

public  class QiNiuConstants {
    public  static String  ACCESS_KEY = "";  // 授权信息
    public  static  String SECRET_KEY = "";  // 授权秘钥
}
