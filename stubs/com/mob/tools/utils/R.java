// Stand-in for the Mob SDK's resource helper: looks the app's resources up by name.
package com.mob.tools.utils;

import android.content.Context;

public class R {

    public static int getStyleRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    public static int getLayoutRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
