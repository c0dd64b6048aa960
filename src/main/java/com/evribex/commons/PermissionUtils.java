/*
 * Requests BLUETOOTH_CONNECT at runtime on API level S and later, and only when it is not yet
 * granted; on older versions nothing is requested.
 */
package com.evribex.commons;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtils {

    public static void requestBluetoothPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back to the activity's onRequestPermissionsResult with this request
            // code.
            activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1001);
        }
    }
}
