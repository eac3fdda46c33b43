package com.qiniu.android.uptoken;

/**
 * Thrown when a Mac cannot sign: a key is empty or the signing itself fails.
 */
public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
