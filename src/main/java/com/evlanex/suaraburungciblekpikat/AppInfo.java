package com.evlanex.suaraburungciblekpikat;

import android.content.Context;

/**
 * The app's label, which is shared when there is nothing more telling to share.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return (labelId > 0) ? context.getString(labelId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
