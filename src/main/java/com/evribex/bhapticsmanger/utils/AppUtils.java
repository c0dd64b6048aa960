/*
 * Static helpers that read the app's package name, test the device model string for a fixed
 * substring and fetch the secure-settings ANDROID_ID.
 */
package com.evribex.bhapticsmanger.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class AppUtils {

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static boolean isQuest() {
        // String.valueOf turns a null model into "null", so this never throws.
        return String.valueOf(Build.MODEL).contains("Quest");
    }

    public static String getUniqueDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
