/*
 * Builds a query string describing the currently connected devices and passes it, together with
 * the collection URL, to DefaultHttpRequestTask. The mutable static fields APP_ID, loggedIn,
 * userId and PLAYER_VERSION are shared state that callers set beforehand; logQuest reads them at
 * call time. PLATFORM is fixed once when the class initializes, from AppUtils.isQuest().
 */
package com.evribex.bhapticsmanger.utils;

import android.content.Context;
import android.util.Log;

import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DefaultHttpClient {

    private static final String WORKSPACE_URL = "https://sdk-apis.example/api/v1/haptic-definitions/workspace/latest?workspace-id=";
    public static final String TAG = DefaultHttpClient.class.getSimpleName();
    private static String url = "https://collect.example/collect";

    public static String PLAYER_VERSION = "android-sdk-v-1.35";
    public static String APP_ID = "appId";
    public static Boolean loggedIn = false;
    public static String userId = "";
    /**
     * Evaluated once during class initialization, so it does not change afterwards within the
     * process.
     */
    public static String PLATFORM = AppUtils.isQuest() ? "4" : "2";


    /**
     * Only devices with Connected status are numbered, starting at 1 in iteration order: with
     * three devices where the second is disconnected, the keys are d_1_* and d_2_*. Nothing is
     * sent when no device is connected, and any exception is logged and swallowed.
     */
    public static void logQuest(Context context, List<EvribexDevice> devices) {
        try {
            String deviceId = AppUtils.getUniqueDeviceId(context);
            Map<String, String> params = new HashMap<>();

            int count = 0;
            for (EvribexDevice device : devices) {
                if (device.getConnectionStatus() != ConnectionStatus.Connected)
                    continue;
                count++;
                params.put("d_" + count + "_id",
                        device.getAddress().toLowerCase(Locale.US).replaceAll(":", ""));
                params.put("d_" + count + "_name",
                        device.getDeviceName().toLowerCase(Locale.US));
                params.put("d_" + count + "_version", device.getVersion());
                params.put("d_" + count + "_is_wired_ath", device.isAudioJackIn() ? "true": "false");
            }

            if (count < 1) {
                return;
            }

            // userId is sent as u_id only when loggedIn is true and userId is non-empty; otherwise
            // the device id is sent and logged is "false".
            boolean hasUserId = loggedIn && userId != null && !userId.isEmpty();

            params.put("p", PLATFORM);
            params.put("u_id", hasUserId ? userId : deviceId);
            params.put("logged", hasUserId ? "true" : "false");
            params.put("a_id", APP_ID);
            params.put("p_v", PLAYER_VERSION);
            params.put("is_ath", "false");

            // HashMap has no defined iteration order, so the order of parameters in the query can
            // vary.
            String query = "?" + HttpUtils.urlEncodeUTF8(params);
            new DefaultHttpRequestTask().execute(url, query);
        } catch (Exception ex) {
            Log.e(TAG, "logQuest: " + ex.getMessage());
        }

    }
}
