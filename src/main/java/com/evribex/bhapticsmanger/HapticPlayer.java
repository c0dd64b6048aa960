/*
 * Wraps a CoreWrapper, to which every method forwards. The core holds the registered projects, the
 * playing events and each position's current motor frame. Callers initialize with an API key
 * first, then register projects from a file or a JSON string, then play, submit or stop them by
 * key. getPositionStatus reads back a position's frame, and EvribexManager calls it every tick to
 * feed the devices. The stop methods and playMotors report success without regard to what the core
 * did.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.evribex.commons.BuildConfig;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.core.CoreWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class HapticPlayer {
    public static final String TAG = LogUtils.makeLogTag(HapticPlayer.class);
    /**
     * Motors per frame: the size of the frames built by submitDot and by EvribexManager.ping.
     */
    public static final int MOTOR_COUNT = 20;
    /**
     * Fixed value passed along with the app's version name on every project registration.
     */
    private static final int MODE_SIZE = 1;

    private final Context context;
    private final CoreWrapper core = new CoreWrapper();

    public HapticPlayer(Context context) {
        this.context = context;
    }

    public void initialize(String apiKey, String notAllowedMessage, String id) {
        // The core gets the app's private files directory as its working path.
        core.initialize(apiKey, id, context.getFilesDir().getAbsolutePath());
        if (!core.checkHaptics()) {
            // When the core refuses haptics, the given message is shown as a long toast; nothing
            // else changes.
            Toast.makeText(context, notAllowedMessage, Toast.LENGTH_LONG).show();
        }
    }

    public void registerProject(String key, String path) {
        try {
            // The whole file is read into memory as UTF-8 text before registration.
            String project = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            core.registerProject(key, project, MODE_SIZE, BuildConfig.VERSION_NAME);
        } catch (IOException e) {
            // An unreadable file is only logged: nothing is registered for this call and no
            // exception reaches the caller.
            Log.e(TAG, "registerProject: " + path + " can't be read. ", e);
        }
    }

    public void registerProjectReflected(String key, String projectJson) {
        core.registerProjectReflected(key, projectJson, MODE_SIZE, BuildConfig.VERSION_NAME);
    }

    public List<String> getEventList(String apiKey) {
        // Arrays.asList gives a fixed-size view of the core's array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(core.getEventList(apiKey));
    }

    public int play(String key, String requestId) {
        // Defaults: offset 0, interval 0, duration 1 and power 1.
        return play(key, requestId, 0f, 0f, 1f, 1f);
    }

    /** The core has no priority: plays overlap. */
    public int play(String key, String requestId, int priority) {
        return play(key, requestId);
    }

    public int play(String key, String requestId, int priority, float offset, float interval, float duration, float power) {
        // priority is dropped here as well.
        return play(key, requestId, offset, interval, duration, power);
    }

    public int play(String key, String requestId, float offset, float interval, float duration, float power) {
        // The core takes requestId first and key second, the reverse of this method's order.
        return core.play(requestId, key, offset, interval, duration, power);
    }

    /** Raw motor values on every position for duration ms; 0 when handed to the core. */
    public int playMotors(String key, int duration, int offsetTime, int[] values) {
        // values.length is passed as the count, so the whole array is submitted.
        core.submitDotArray(key, "", duration, ".*", values, values.length);
        return 0;
    }

    public boolean stop(String key, int playingId) {
        core.turnOff(key, playingId);
        return true;
    }

    public boolean stopByEventId(String key, String eventId) {
        core.stopByEventId(key, eventId);
        return true;
    }

    public boolean stopAll() {
        core.turnOffAll();
        return true;
    }

    public void submitDot(String key, String position, int[] index, int[] input, int duration) {
        int[] frame = new int[MOTOR_COUNT];
        // Scatters sparse input into a full frame: index {0, 5} with input {80, 40} sets motor 0
        // to 80 and motor 5 to 40 and leaves the rest at 0. An index outside 0..19, or an input
        // shorter than index, throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < index.length; i++) {
            frame[index[i]] = input[i];
        }
        core.submitDotArray(key, "", duration, position, frame, MOTOR_COUNT);
    }

    public void submitPath(String key, String position, float[] x, float[] y, int[] intensity, int duration) {
        // x.length is passed as the point count for all three arrays.
        core.submitPathArray(key, "", duration, position, x, y, intensity, x.length);
    }

    public void submitRegistered(String key, String altKey, float scaleOption, float rotationOption, float offsetAngleX, float offsetY) {
        // key is passed twice, with fixed zeros in the remaining slots.
        core.submitRegisteredWithOption(key, key, 0, altKey, 0, scaleOption, rotationOption, offsetAngleX, offsetY);
    }

    public void submitRegisteredWithTime(String key, int startTimeMillis) {
        core.submitRegisteredWithTime(key, key, startTimeMillis, 0);
    }

    public void turnOff(String key) {
        // Unlike stop, which passes a playing id, this passes key twice and id 0.
        core.turnOff(key, key, 0);
    }

    public void turnOffAll() {
        core.turnOffAll();
    }

    public byte[] getPositionStatus(PositionType type) {
        // The enum constant's name is the core's position key; the returned frame is what
        // EvribexManager writes to the devices at that position.
        return core.getPositionStatus(type.name());
    }

    public boolean isRegistered(String key) {
        return core.isRegistered(key, "", 0);
    }

    public boolean isPlaying(String key) {
        return core.isPlaying(key, "", 0);
    }

    public boolean isAnythingPlaying() {
        return core.isAnythingPlaying();
    }

    public boolean isPlayingByEventId(String key, String eventId) {
        return core.isPlayingByEventId(key, eventId);
    }

    public boolean isPlayingByRequestId(String key, int requestId) {
        return core.isPlayingByRequestId(key, requestId);
    }
}
