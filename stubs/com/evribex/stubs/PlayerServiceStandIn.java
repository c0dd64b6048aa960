/*
 * Registers the Player package and its bind-action service with Robolectric, so binding reaches a
 * new instance that initializes EvribexModule with the app and keeps its player, manager and
 * streamer. Each AIDL method forwards to one of those three, and every appId argument is dropped.
 * Dot frames are widened so that motor i gets byte i as a signed int. Device entries become
 * SimpleEvribexDevice, marked connected only when their status is Connected. install must run
 * before the client binds.
 */
package com.evribex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.evribex.bhapticsmanger.EvribexManager;
import com.evribex.bhapticsmanger.EvribexModule;
import com.evribex.bhapticsmanger.HapticPlayer;
import com.evribex.bhapticsmanger.HapticStreamer;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;
import com.evribex.service.EvribexServiceClient;
import com.evribex.service.IEvribexService;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Player app's bound service, running the SDK's own module (EvribexModule). */
public class PlayerServiceStandIn extends IEvribexService.Stub {
    private final HapticPlayer player;
    private final EvribexManager manager;
    private final HapticStreamer streamer;

    private PlayerServiceStandIn(Application app) {
        EvribexModule.initialize(app);
        player = EvribexModule.getHapticPlayer();
        manager = EvribexModule.getEvribexManager();
        streamer = EvribexModule.getHapticStreamer();
    }

    public static void install(Application app) {
        ComponentName component = new ComponentName(EvribexServiceClient.PLAYER_PACKAGE, EvribexServiceClient.SERVICE_CLASS);
        PackageInfo info = new PackageInfo();
        info.packageName = EvribexServiceClient.PLAYER_PACKAGE;
        info.versionName = "2.0.0";
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        packages.addServiceIfNotPresent(component);
        packages.addIntentFilterForService(component, new IntentFilter(EvribexServiceClient.ACTION_BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(EvribexServiceClient.ACTION_BIND).setComponent(component), component, new PlayerServiceStandIn(app));
    }

    public void initialize(String apiKey, String notAllowedMessage, String id) { player.initialize(apiKey, notAllowedMessage, id); }
    public int play(String event, String requestId, int priority, float offset, float interval, float duration, float power) {
        return player.play(event, requestId, priority, offset, interval, duration, power);
    }
    public int playMotors(String key, int duration, int offsetTime, int[] values) { return player.playMotors(key, duration, offsetTime, values); }
    public List<String> getEventList(String apiKey) { return player.getEventList(apiKey); }
    public boolean stop(String eventOrToken, int playingId) { return player.stop(eventOrToken, playingId); }
    public boolean stopByEventId(String apiKey, String eventId) { return player.stopByEventId(apiKey, eventId); }
    public boolean stopAll(String apiKey) { return player.stopAll(); }
    public void registerHapticEvent(String appId, String key, String path) { player.registerProject(key, path); }
    public void registerReflectHapticEvent(String appId, String key, String json) { player.registerProjectReflected(key, json); }
    public void hapticEventDot(String appId, String key, String position, byte[] frame, int duration) {
        int[] index = new int[frame.length], input = new int[frame.length];
        for (int i = 0; i < frame.length; i++) {
            index[i] = i;
            input[i] = frame[i];
        }
        player.submitDot(key, position, index, input, duration);
    }
    public void hapticEventPath(String appId, String key, String position, int size, float[] x, float[] y, int[] intensity, int duration) {
        player.submitPath(key, position, x, y, intensity, duration);
    }
    public void hapticEventRegistered(String appId, String key, String altKey, float scale, float rotation, float angleX, float offsetY) {
        player.submitRegistered(key, altKey, scale, rotation, angleX, offsetY);
    }
    public void hapticEventRegisteredByTime(String appId, String key, int startTimeMillis) { player.submitRegisteredWithTime(key, startTimeMillis); }
    public void hapticStopEvent(String appId, String key) { player.turnOff(key); }
    public void hapticStopAllEvent() { player.turnOffAll(); }
    public byte[] getStatus(String position) { return player.getPositionStatus(PositionType.valueOf(position)); }
    public boolean isRegistered(String appId, String key) { return player.isRegistered(key); }
    public boolean isPlaying(String appId, String key) { return player.isPlaying(key); }
    public boolean isAnythingPlaying() { return player.isAnythingPlaying(); }
    public boolean isPlayingByEventId(String apiKey, String eventId) { return player.isPlayingByEventId(apiKey, eventId); }
    public boolean isPlayingByRequestId(String apiKey, int requestId) { return player.isPlayingByRequestId(apiKey, requestId); }
    public boolean isEvribexUser() { return manager.isAnyDevicePaired(); }
    public List<SimpleEvribexDevice> getDeviceList() {
        List<SimpleEvribexDevice> result = new ArrayList<>();
        for (EvribexDevice d : manager.getDeviceList()) {
            result.add(new SimpleEvribexDevice(d.getDeviceName(), d.getAddress(),
                    SimpleEvribexDevice.stringToPosition(d.getPosition().name()), d.isPaired(),
                    d.getConnectionStatus() == ConnectionStatus.Connected, d.isEnable(), d.getBattery(), d.isAudioJackIn()));
        }
        return result;
    }
    public void enableDevice(String address, boolean enable) { manager.enable(address, enable); }
    public void togglePosition(String address) { manager.togglePosition(address); }
    public void ping(String address) { manager.ping(address); }
    public void refreshPairing() { manager.refreshPairingInfo(); }
    public boolean isStreamingEnable() { return streamer.getAutoStart(); }
    public void toggleStreamingEnable() {
        streamer.setAutoStart(!streamer.getAutoStart());
        streamer.refreshCandidateIps();
    }
    public List<StreamHost> getStreamingHosts() { return new ArrayList<>(streamer.getHosts()); }
    public void connectStreamingHost(String hostId) { streamer.connect(hostId); }
    public void disconnectStreamingHost(String hostId) { streamer.disconnect(hostId); }
}
