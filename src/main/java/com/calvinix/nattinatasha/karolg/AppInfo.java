/*
 * Static helpers that read the app's label resource id from its ApplicationInfo and turn an id
 * into a string.
 */
package com.calvinix.nattinatasha.karolg;

import android.content.Context;

/**
 * The app's name.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The resource id of the app's label. */
    static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int id) {
        return context.getString(id);
    }
}
