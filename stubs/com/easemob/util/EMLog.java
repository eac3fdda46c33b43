// Stand-in for the easemob chat SDK 2.x: the SDK's log, written to the Android log.
package com.easemob.util;

import android.util.Log;

public class EMLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
