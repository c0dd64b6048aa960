/*
 * Routes every haptic request from the app to one of two backends: a bound service client, or an
 * in-process stack built from a manager, a player and a streamer. A single mode flag picks the
 * branch in each public method. The flag starts false, so calls go to the service client. It turns
 * true once the bind callback reports that no player is available, and from then on every call
 * goes to the local objects. In local mode most play, submit and query calls first check for a
 * connected device and return a neutral value when there is none. The app id is read once at
 * construction and sent with the service's registration and event calls.
 */
package com.evribex.bhapticsmanger;

import android.app.Activity;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.AppUtils;
import com.evribex.bhapticsmanger.utils.DefaultHttpClient;
import com.evribex.commons.PermissionUtils;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.EvribexServiceClient;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import java.util.ArrayList;
import java.util.List;

public class SdkRequestHandler {
    /**
     * Log tag shared by every log call in this class, including the anonymous callbacks.
     */
    public static final String TAG = LogUtils.makeLogTag(SdkRequestHandler.class);
    /**
     * Created in the constructor and used by every non-legacy branch; quit sets it to null in
     * service mode, so no request method may run after quit there.
     */
    private EvribexServiceClient evribexServiceClient;
    /**
     * Read at the top of nearly every public method to pick the backend; in this class it is only
     * ever set to true, never back to false.
     */
    private boolean legacyMode = false;
    /**
     * Filled from AppUtils in the constructor. It is passed as the first argument to the service's
     * register, submit and status calls, and copied to DefaultHttpClient.APP_ID when legacy mode
     * starts.
     */
    private String appId = "";

    public boolean isLegacyMode() {
        return legacyMode;
    }

    /**
     * Must run before any legacy branch is used, because evribexManager, player and
     * hapticStreamer stay null until it does. The app id is set on DefaultHttpClient before
     * EvribexModule.initialize, so that setup already sees it.
     */
    private void initializeLegacyMode(Activity activity) {
        Log.w(TAG, "SdkRequestHandler: working as legacy mode.");

        legacyMode = true;
        DefaultHttpClient.APP_ID = appId;

        // Bluetooth permission is requested before the module is set up, since the local manager
        // works with Bluetooth devices directly.
        PermissionUtils.requestBluetoothPermission(activity);

        EvribexModule.initialize(activity);
        evribexManager = EvribexModule.getEvribexManager();
        player = EvribexModule.getHapticPlayer();
        hapticStreamer = EvribexModule.getHapticStreamer();

        // When auto-start streaming is already on, the candidate host list is refreshed now, so
        // streaming can begin without a toggle.
        if (hapticStreamer.getAutoStart()) {
            hapticStreamer.refreshCandidateIps();
        }

        // Registered once per legacy start; the only callback that does work is onChangeResponse,
        // and the connect and disconnect callbacks just log.
        evribexManager.addEvribexManageCallback(new EvribexManagerCallback() {
            @Override
            public void onChangeResponse() {
                // On each change response with streaming possible, the current motor status of
                // each position in TYPES is pushed to the streamer, so remote hosts see the local
                // state; the player is read through EvribexModule here rather than the field.
                if (hapticStreamer.canStream()) {
                    for (PositionType type : TYPES) {
                        byte[] status = EvribexModule.getHapticPlayer().getPositionStatus(type);
                        hapticStreamer.stream(type, status);
                    }
                }
            }

            @Override
            public void onConnect(String device) {
                Log.v(TAG, "[stand-alone-mode] onConnect: " + device);
            }

            @Override
            public void onDisconnect(String device) {
                Log.v(TAG, "[stand-alone-mode] onDisconnect: " + device);
            }

            @Override
            public void onDeviceUpdate(List<EvribexDevice> devices) {

            }
        });
    }

    /**
     * These three fields are null until initializeLegacyMode runs and are only read on legacy
     * branches.
     */
    private EvribexManager evribexManager;
    private HapticPlayer player;
    private HapticStreamer hapticStreamer;

    /**
     * The seven positions whose status is streamed, in this order, on each change response.
     */
    private PositionType[] TYPES = new PositionType[]{
            PositionType.GloveL,
            PositionType.GloveR,
            PositionType.Head,
            PositionType.VestFront,
            PositionType.VestBack,
            PositionType.ForearmL,
            PositionType.ForearmR
    };

    /**
     * MOTOR_COUNT zero bytes, returned by getPositionStatus in legacy mode when no device is
     * connected; the same array instance is returned on each such call.
     */
    byte[] emptyFrame = new byte[HapticPlayer.MOTOR_COUNT];

    /**
     * Starts in service mode. Every call goes to evribexServiceClient until the bind callback
     * reports status 3.
     */
    public SdkRequestHandler(final Activity context) {
        Log.i(TAG, "SdkRequestHandler: ");
        // Read before the service client is created, so appId is already set if the bind callback
        // starts legacy mode.
        this.appId = AppUtils.getAppId(context);

        // The bind callback can fire after the constructor returns; until it reports NO_PLAYER,
        // legacyMode stays false and calls go to the service client.
        evribexServiceClient = new EvribexServiceClient(context, new EvribexServiceClient.Callback() {
            @Override
            public void onBindChange(int status, String serviceVersion) {
                Log.i(TAG, "SdkRequestHandler onBindChange: " + status + ", " + serviceVersion);
                // Bind status 3 switches to the stand-alone (legacy) mode
                if (status == EvribexServiceClient.NO_PLAYER) {
                    initializeLegacyMode(context);
                    legacyMode = true;
                }
            }
        });

        // Goes through whichever mode is current when this line runs.
        Log.i(TAG, "SdkRequestHandler: isEvribexUser " + isEvribexUser());
    }

    /**
     * Legacy mode hands the key, message and id to the local player; otherwise the service client
     * receives them.
     */
    public void initialize(String apiKey, String notAllowedMessage, String id) {
        if (legacyMode) {
            player.initialize(apiKey, notAllowedMessage, id);
        } else {
            evribexServiceClient.initialize(apiKey, notAllowedMessage, id);
        }
    }

    /**
     * All four play overloads behave alike: in legacy mode they return -1 without a connected
     * device, else they return the chosen backend's result unchanged.
     */
    public int play(String event, String requestId, int priority) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] play: device is not connected and ignored.");
                return -1;
            }

            return player.play(event, requestId, priority);
        }

        return evribexServiceClient.play(event, requestId, priority);
    }

    public int play(String event, String requestId) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] play: device is not connected and ignored.");
                return -1;
            }

            return player.play(event, requestId);
        }

        return evribexServiceClient.play(event, requestId);
    }

    /**
     * Same as the other overloads, with timing and power values passed through untouched.
     */
    public int play(String event, String requestId, float offset, float interval, float duration, float power) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] play: device is not connected and ignored.");
                return -1;
            }

            return player.play(event, requestId, offset, interval, duration, power);
        }

        return evribexServiceClient.play(event, requestId, offset, interval, duration, power);
    }

    public int play(String event, String requestId, int priority, float offset, float interval, float duration, float power) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] play: device is not connected and ignored.");
                return -1;
            }

            return player.play(event, requestId, priority, offset, interval, duration, power);
        }

        return evribexServiceClient.play(event, requestId, priority, offset, interval, duration, power);
    }

    /**
     * Not gated on a connected device in legacy mode, unlike play.
     */
    public List<String> getEventList(String apiKey) {
        if (legacyMode) {
            return player.getEventList(apiKey);
        }

        Log.d(TAG, "getEventList().");
        return evribexServiceClient.getEventList(apiKey);
    }

    /**
     * Stops by event or token plus playing id; neither branch checks for a device.
     */
    public boolean stop(String eventOrToken, int playingId) {
        if (legacyMode) {
            return player.stop(eventOrToken, playingId);
        }

        return evribexServiceClient.stop(eventOrToken, playingId);
    }

    public boolean stopByEventId(String apiKey, String eventId) {
        Log.i(TAG, "stopByEventId: " + apiKey + ", " + eventId);
        if (legacyMode) {
            return player.stopByEventId(apiKey, eventId);
        }

        return evribexServiceClient.stopByEventId(apiKey, eventId);
    }

    /**
     * apiKey is only used by the service branch; the legacy player stops everything it is playing.
     */
    public boolean stopAll(String apiKey) {
        if (legacyMode) {
            return player.stopAll();
        }

        return evribexServiceClient.stopAll(apiKey);
    }

    /**
     * The service branch adds appId to the registration; the legacy player is keyed by key alone.
     */
    public void register(String key, String path) {
        if (legacyMode) {
            player.registerProject(key, path);
        } else {
            evribexServiceClient.registerHapticEvent(appId, key, path);
        }
    }

    public void registerReflected(String key, String projectJson) {
        if (legacyMode) {
            player.registerProjectReflected(key, projectJson);
        } else {
            evribexServiceClient.registerReflectHapticEvent(appId, key, projectJson);
        }
    }

    /**
     * Precondition for the service branch: every index must lie in 0..MOTOR_COUNT-1 and input must
     * be at least as long as index, or the array access throws. When an index repeats, the later
     * input wins.
     */
    public void submitDot(String key, String position, int[] index, int[] input, int duration) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }
            player.submitDot(key, position, index, input, duration);
        } else {
            // A fresh zeroed frame per call, so motors not listed in index are sent as 0.
            byte[] frame = new byte[HapticPlayer.MOTOR_COUNT];
            // Example: index {0, 5} and input {100, 50} give frame[0] = 100 and frame[5]
            // = 50, with all other bytes 0. Values are narrowed to a byte, so 300 becomes 44.
            for (int i = 0; i < index.length; i++) {
                frame[index[i]] = (byte) input[i];
            }

            evribexServiceClient.hapticEventDot(appId, key, position, frame, duration);
        }
    }

    public void submitPath(String key, String position, float[] x, float[] y, int[] intensity, int duration) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] submitPath: device is not connected and ignored.");
                return;
            }

            player.submitPath(key, position, x, y, intensity, duration);
        } else {
            // x.length is sent as the point count, so x decides how many points the service reads
            // from y and intensity.
            evribexServiceClient.hapticEventPath(appId, key, position, x.length, x, y, intensity, duration);
        }
    }

    /**
     * Legacy mode skips without a device; the service branch prefixes appId and forwards every
     * value as given.
     */
    public void submitRegistered(String key, String altKey, float offset, float duration, float rotationOffset, float power) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] submitRegistered: device is not connected and ignored.");
                return;
            }

            player.submitRegistered(key, altKey, offset, duration, rotationOffset, power);
        } else {
            evribexServiceClient.hapticEventRegistered(appId, key, altKey, offset, duration, rotationOffset, power);
        }
    }

    /**
     * Plays a registered key from startTimeMillis; the same device check and appId prefix apply.
     */
    public void submitRegisteredWithTime(String key, int startTimeMillis) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] submitRegisteredWithTime: device is not connected and ignored.");
                return;
            }

            player.submitRegisteredWithTime(key, startTimeMillis);
        } else {
            evribexServiceClient.hapticEventRegisteredByTime(appId, key, startTimeMillis);
        }
    }

    /**
     * Stops one key; in legacy mode nothing happens when no device is connected.
     */
    public void turnOff(String key) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] turnOff: device is not connected and ignored.");
                return;
            }
            player.turnOff(key);
        } else {
            evribexServiceClient.hapticStopEvent(appId, key);
        }
    }

    /**
     * The service branch stops all events without appId.
     */
    public void turnOffAll() {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] turnOffAll: device is not connected and ignored.");
                return;
            }
            player.turnOffAll();
        } else {
            evribexServiceClient.hapticStopAllEvent();
        }
    }

    public byte[] getPositionStatus(String key) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return emptyFrame;
            }
            // PositionType.valueOf needs the exact enum constant name, such as "VestFront"; any
            // other key throws IllegalArgumentException, whereas the service branch passes the
            // string through.
            return player.getPositionStatus(PositionType.valueOf(key));
        }

        return evribexServiceClient.getStatus(key);
    }

    public boolean isRegistered(String key) {
        // Unlike the other queries, the no-device case answers true rather than false.
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] submitPath: device is not connected and ignored.");
                return true; // return true if dummy mode
            }
            return player.isRegistered(key);
        }

        return evribexServiceClient.isRegistered(appId, key);
    }

    /**
     * Reports false without a connected device in legacy mode; otherwise asks the backend with
     * appId.
     */
    public boolean isPlaying(String key) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return false;
            }
            return player.isPlaying(key);
        }

        return evribexServiceClient.isPlaying(appId, key);
    }

    /**
     * Legacy answer is false when nothing is connected, whatever the player holds.
     */
    public boolean isAnythingPlaying() {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return false;
            }
            return player.isAnythingPlaying();
        }

        return evribexServiceClient.isAnythingPlaying();
    }

    /**
     * Legacy quit disposes only the manager and leaves player and streamer assigned; service quit
     * ends the binding and drops the client.
     */
    public void quit() {
        if (legacyMode) {
            evribexManager.dispose();
        } else {
            evribexServiceClient.stopBinding();
            evribexServiceClient = null;
        }
    }

    /**
     * Not gated on a connected device; the key goes to the backend as is.
     */
    public void togglePosition(String key) {
        if (legacyMode) {
            Log.e(TAG, "togglePosition:[legacyMode]");
            evribexManager.togglePosition(key);
        } else {
            evribexServiceClient.togglePosition(key);
        }
    }

    public void ping(String address) {
        if (legacyMode) {
            evribexManager.ping(address);
        } else {
            evribexServiceClient.ping(address);
        }
    }

    /**
     * Converts legacy devices to the service's SimpleEvribexDevice shape. Only
     * ConnectionStatus.Connected counts as connected; any other status maps to false.
     */
    public List<SimpleEvribexDevice> getDeviceList() {
        if (legacyMode) {
            // The result is a new list in the manager's order; each position is converted by its
            // toString text through SimpleEvribexDevice.stringToPosition.
            List<EvribexDevice> devices = evribexManager.getDeviceList();
            List<SimpleEvribexDevice> result = new ArrayList<>();
            for (EvribexDevice d : devices) {
                result.add(new SimpleEvribexDevice(d.getDeviceName(), d.getAddress(),
                        SimpleEvribexDevice.stringToPosition(d.getPosition().toString()),
                        d.isPaired(), d.getConnectionStatus() == ConnectionStatus.Connected,
                        d.isEnable(), d.getBattery(), d.isAudioJackIn()));
            }
            return result;
        }

        return evribexServiceClient.getDeviceList();
    }

    public List<StreamHost> getStreamingHosts() {
        if (legacyMode) {
            // Copies the streamer's hosts into a new list, so the caller's list is separate from
            // the streamer's.
            return new ArrayList<>(hapticStreamer.getHosts());
        }

        return evribexServiceClient.getStreamingHosts();
    }

    public boolean isStreamingEnable() {
        if (legacyMode) {
            // In legacy mode, streaming counts as enabled exactly when the streamer's auto-start
            // flag is on.
            return hapticStreamer.getAutoStart();
        }

        return evribexServiceClient.isStreamingEnable();
    }

    public void toggleStreamingEnable() {
        if (legacyMode) {
            // Flips auto-start, then refreshes candidate hosts whatever the new value is.
            hapticStreamer.setAutoStart(!hapticStreamer.getAutoStart());
            hapticStreamer.refreshCandidateIps();
        } else {
            evribexServiceClient.toggleStreamingEnable();
        }
    }

    /**
     * Legacy mode refreshes the manager's pairing info; otherwise the service does the refresh.
     */
    public void refreshPairing() {
        if (legacyMode) {
            evribexManager.refreshPairingInfo();
        } else {
            evribexServiceClient.refreshPairing();
        }
    }

    /**
     * Enables or disables one device by address on the chosen backend.
     */
    public void enableDevice(String address, boolean enable) {
        Log.i(TAG, "enableDevice: " + address + ", " + enable);
        if (legacyMode) {
            evribexManager.enable(address, enable);
        } else {
            evribexServiceClient.enableDevice(address, enable);
        }
    }

    public boolean isEvribexUser() {
        Log.i(TAG, "SdkRequestHandler isEvribexUser()  legacyMode: " + legacyMode);

        if (legacyMode) {
            // In legacy mode a user counts as one with any paired device, connected or not.
            return evribexManager.isAnyDevicePaired();
        }

        return evribexServiceClient.isEvribexUser();
    }

    /**
     * Neither this nor isPlayingByRequestId checks for a connected device in legacy mode.
     */
    public boolean isPlayingByEventId(String apiKey, String eventId) {
        if (legacyMode) {
            return player.isPlayingByEventId(apiKey, eventId);
        }
        return evribexServiceClient.isPlayingByEventId(apiKey, eventId);
    }

    public boolean isPlayingByRequestId(String apiKey, int requestId){
        if (legacyMode){
            return player.isPlayingByRequestId(apiKey,requestId);
        }
        return evribexServiceClient.isPlayingByRequestId(apiKey,requestId);
    }

    /**
     * Unlike play, the legacy branch calls the player even when no device is connected, and
     * returns its result.
     */
    public int playMotors(String key, int duration, int offsetTime, int[] values) {
        if (legacyMode) {
            return player.playMotors(key, duration, offsetTime, values);
        }

        return evribexServiceClient.playMotors(key, duration, offsetTime, values);
    }

    /**
     * Connects to a streaming host by id through the streamer or the service.
     */
    public void connectStreamHost(String hostId) {
        if (legacyMode) {
            hapticStreamer.connect(hostId);
        } else {
            evribexServiceClient.connectStreamingHost(hostId);
        }
    }

    /**
     * Disconnect mirrors connectStreamHost, with the same host id on the same backend.
     */
    public void disconnectSteamHost(String hostId) {
        if (legacyMode) {
            hapticStreamer.disconnect(hostId);
        } else {
            evribexServiceClient.disconnectStreamingHost(hostId);
        }
    }
}
