/*
 * Client for a service in another app package, reached by an explicit bind intent. The constructor
 * binds at once and reports the outcome to Callback. It sends BOUND with the package's version
 * name, DISCONNECTED when the link drops, and NO_PLAYER when no such service exists or binding
 * fails. Every public method goes through call or send, which run the request on the current
 * binder. An absent binder or a RemoteException becomes a fixed default (null, false or 0), so
 * callers must expect those values before BOUND arrives. stopBinding ends the link.
 */
package com.evribex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.List;

/** Forwards each call to the Player app's bound service; while unbound, returns the type's default. */
public class EvribexServiceClient {
    public static final String TAG = LogUtils.makeLogTag(EvribexServiceClient.class);
    public static final String PLAYER_PACKAGE = "com.evribex.player";
    /**
     * Explicit component, so the intent reaches only this class in that package.
     */
    public static final String SERVICE_CLASS = PLAYER_PACKAGE + ".EvribexService";
    public static final String ACTION_BIND = "com.evribex.service.BIND";
    /** Bind statuses. */
    public static final int BOUND = 1, DISCONNECTED = 2, NO_PLAYER = 3;

    public interface Callback {
        void onBindChange(int status, String serviceVersion);
    }

    /**
     * Request that returns a value; send adapts Send, the void form, to it.
     */
    private interface Call<T> {
        T run(IEvribexService service) throws RemoteException;
    }

    private interface Send {
        void run(IEvribexService service) throws RemoteException;
    }

    private final Context context;
    private final Callback callback;
    /**
     * Volatile because the ServiceConnection callbacks set and clear it on the main thread, while
     * calls may come from other threads.
     */
    private volatile IEvribexService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IEvribexService.Stub.asInterface(binder);
            String version = null;
            try {
                // On lookup failure BOUND is still reported, with a null version.
                version = context.getPackageManager().getPackageInfo(PLAYER_PACKAGE, 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
                // bound, with no version to tell
            }
            callback.onBindChange(BOUND, version);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            callback.onBindChange(DISCONNECTED, null);
        }
    };

    public EvribexServiceClient(Context context, final Callback callback) {
        this.context = context;
        this.callback = callback;
        Intent intent = new Intent(ACTION_BIND).setClassName(PLAYER_PACKAGE, SERVICE_CLASS);
        // The && means bindService is tried only when resolveService finds the component.
        boolean bound = context.getPackageManager().resolveService(intent, 0) != null
                && context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // Posted, so that the caller's constructor finishes before it hears of it.
            new Handler(Looper.getMainLooper()).post(() -> callback.onBindChange(NO_PLAYER, null));
        }
    }

    public void stopBinding() {
        if (service != null) {
            service = null;
            context.unbindService(connection);
        }
    }

    private <T> T call(Call<T> call, T unbound) {
        // Read once into a local, so a concurrent disconnect can't null the field between the
        // check and the call.
        IEvribexService bound = service;
        if (bound == null) {
            return unbound;
        }
        try {
            return call.run(bound);
        } catch (RemoteException e) {
            Log.e(TAG, "call failed: " + e.getMessage(), e);
            return unbound;
        }
    }

    private void send(Send send) {
        // Wrapped as a Call that returns null; nothing reads the result.
        call(s -> {
            send.run(s);
            return null;
        }, null);
    }

    public void initialize(String apiKey, String notAllowedMessage, String id) {
        send(s -> s.initialize(apiKey, notAllowedMessage, id));
    }

    public int play(String event, String requestId) {
        // Defaults: priority 0, offset 0, interval 0, duration 1, power 1; the shorter overloads
        // fill in the same values.
        return play(event, requestId, 0, 0f, 0f, 1f, 1f);
    }

    public int play(String event, String requestId, int priority) {
        return play(event, requestId, priority, 0f, 0f, 1f, 1f);
    }

    public int play(String event, String requestId, float offset, float interval, float duration, float power) {
        return play(event, requestId, 0, offset, interval, duration, power);
    }

    public int play(String event, String requestId, int priority, float offset, float interval, float duration, float power) {
        // 0 also comes back when unbound or on failure.
        return call(s -> s.play(event, requestId, priority, offset, interval, duration, power), 0);
    }

    public int playMotors(String key, int duration, int offsetTime, int[] values) {
        return call(s -> s.playMotors(key, duration, offsetTime, values), 0);
    }

    public List<String> getEventList(String apiKey) {
        return call(s -> s.getEventList(apiKey), null);
    }

    public boolean stop(String eventOrToken, int playingId) {
        // false can mean the service said no, the service is unbound, or the call failed.
        return call(s -> s.stop(eventOrToken, playingId), false);
    }

    public boolean stopByEventId(String apiKey, String eventId) {
        return call(s -> s.stopByEventId(apiKey, eventId), false);
    }

    public boolean stopAll(String apiKey) {
        return call(s -> s.stopAll(apiKey), false);
    }

    public void registerHapticEvent(String appId, String key, String path) {
        send(s -> s.registerHapticEvent(appId, key, path));
    }

    public void registerReflectHapticEvent(String appId, String key, String projectJson) {
        send(s -> s.registerReflectHapticEvent(appId, key, projectJson));
    }

    /**
     * The send methods drop the request silently when unbound and with a log line when the remote
     * call fails.
     */
    public void hapticEventDot(String appId, String key, String position, byte[] frame, int duration) {
        send(s -> s.hapticEventDot(appId, key, position, frame, duration));
    }

    public void hapticEventPath(String appId, String key, String position, int size, float[] x, float[] y, int[] intensity, int duration) {
        send(s -> s.hapticEventPath(appId, key, position, size, x, y, intensity, duration));
    }

    public void hapticEventRegistered(String appId, String key, String altKey, float scaleOption, float rotationOption, float offsetAngleX, float offsetY) {
        send(s -> s.hapticEventRegistered(appId, key, altKey, scaleOption, rotationOption, offsetAngleX, offsetY));
    }

    public void hapticEventRegisteredByTime(String appId, String key, int startTimeMillis) {
        send(s -> s.hapticEventRegisteredByTime(appId, key, startTimeMillis));
    }

    public void hapticStopEvent(String appId, String key) {
        send(s -> s.hapticStopEvent(appId, key));
    }

    public void hapticStopAllEvent() {
        send(s -> s.hapticStopAllEvent());
    }

    public byte[] getStatus(String position) {
        // null when unbound, not an empty value; callers of getStatus, getEventList, getDeviceList
        // and getStreamingHosts must check for it.
        return call(s -> s.getStatus(position), null);
    }

    public boolean isRegistered(String appId, String key) {
        return call(s -> s.isRegistered(appId, key), false);
    }

    public boolean isPlaying(String appId, String key) {
        return call(s -> s.isPlaying(appId, key), false);
    }

    public boolean isAnythingPlaying() {
        return call(s -> s.isAnythingPlaying(), false);
    }

    public boolean isPlayingByEventId(String apiKey, String eventId) {
        return call(s -> s.isPlayingByEventId(apiKey, eventId), false);
    }

    public boolean isPlayingByRequestId(String apiKey, int requestId) {
        return call(s -> s.isPlayingByRequestId(apiKey, requestId), false);
    }

    public boolean isEvribexUser() {
        // false when unbound, so an absent service reads the same as a negative answer.
        return call(s -> s.isEvribexUser(), false);
    }

    public List<SimpleEvribexDevice> getDeviceList() {
        return call(s -> s.getDeviceList(), null);
    }

    public void enableDevice(String address, boolean enable) {
        send(s -> s.enableDevice(address, enable));
    }

    public void togglePosition(String address) {
        send(s -> s.togglePosition(address));
    }

    public void ping(String address) {
        send(s -> s.ping(address));
    }

    public void refreshPairing() {
        send(s -> s.refreshPairing());
    }

    public boolean isStreamingEnable() {
        return call(s -> s.isStreamingEnable(), false);
    }

    public void toggleStreamingEnable() {
        send(s -> s.toggleStreamingEnable());
    }

    public List<StreamHost> getStreamingHosts() {
        return call(s -> s.getStreamingHosts(), null);
    }

    public void connectStreamingHost(String hostId) {
        send(s -> s.connectStreamingHost(hostId));
    }

    public void disconnectStreamingHost(String hostId) {
        send(s -> s.disconnectStreamingHost(hostId));
    }
}
