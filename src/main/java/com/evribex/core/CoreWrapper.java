/*
 * Java face of the native library "evribex-native-lib": the static block loads it once when the
 * class initializes, and every instance method is a JNI call implemented in that library. Only the
 * signatures are fixed here; all behavior, including any required call order, lives in native
 * code. A load failure is only logged, so the class still initializes and the first native call
 * then fails with UnsatisfiedLinkError.
 */
package com.evribex.core;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

public class CoreWrapper {

    public static final String TAG = LogUtils.makeLogTag(CoreWrapper.class);

    static {
        Log.v(TAG,"evribex-native-lib loading. ");
        try {
            System.loadLibrary("evribex-native-lib");
            Log.w(TAG,"evribex-native-lib loaded. ");
        }
        catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "evribex-native-lib failed to load. ", e);
        }
    }
    /**
     * JNI binds each native method by class, name and signature, so renaming or changing
     * parameters here without matching the native side makes the call throw UnsatisfiedLinkError.
     */
    public native void initialize(String apiKey, String appId, String internalDir);
    public native void registerProject(String key, String tactFileStr, int modeSize, String version);
    public native void registerProjectReflected(String key, String tactFileStr, int modeSize, String version) ;
    public native String[] getEventList(String key);
    public native int play(String requestId, String key, float bias, float size, float intervalMin, float intervalMax);
    public native void submitRegisteredWithTime(String requestId, String key, int startTimeMillis, int offsetTimeMillis);
    public native void submitRegisteredWithOption(String requestId, String key, int startTimeMillis, String altKey, int offsetTimeMillis, float scaleOption, float rotationOption, float offsetAngleX, float offsetY);
    public native void submitPathArray(String projectId, String msgString, int durationMillis, String regexPathFilter, float[] xAry, float[] yAry, int[] intensityAry, int mXSize );
    public native void submitDotArray(String projectId, String msgString, int durationMillis, String regexPathFilter, int[] intensity, int mXSize ) ;
    /**
     * Two turnOff overloads, (String, int) and (String, String, int), are told apart only by their
     * parameter types, so both native symbols must exist.
     */
    public native void turnOff(String key, int requestId);
    public native void turnOff(String projectId, String key, int type);
    public native void turnOffAll();
    public native boolean isPlaying(String projectId, String eventId, int pos);
    public native boolean isAnythingPlaying();
    public native boolean isPlayingByEventId(String projectId, String eventId);
    public native boolean isPlayingByRequestId(String projectId, int eventId);
    public native boolean isRegistered(String key, String keyEvent, int pos);
    public native boolean checkHaptics();
    public native void startModule(String module);
    public native void stopModule();
    public native byte[] getPositionStatus(String key);
    public native void stopByEventId(String key, String eventId);
}
