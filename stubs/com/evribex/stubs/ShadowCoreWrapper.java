/*
 * Keeps registered projects by key and a list of entries, each ending at
 * SystemClock.uptimeMillis() plus its duration. The playing checks and the status first drop
 * entries whose end has passed, so advancing the Robolectric clock ends them. A project play lasts
 * its duration minus its start time and takes the next id from 1, or gives -1 when the key is
 * unknown. A frame keeps 20 values and a regex position filter. The status takes the maximum over
 * live entries for each motor. checkHaptics holds only after initialize has received a non-empty
 * api key.
 */
package com.evribex.stubs;

import android.os.SystemClock;

import com.evribex.core.CoreWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the native renderer evribex-native-lib, as a Robolectric shadow of CoreWrapper: keeps
 * projects, plays and frames on SystemClock.uptimeMillis() and answers from them. Its project shape:
 * {"project":{"duration":ms,"dots":{"<PositionType name>":[20 values]}}}. Options are not rendered.
 */
@Implements(CoreWrapper.class)
public class ShadowCoreWrapper {
    private static final int MOTORS = 20, COLUMNS = 4, ROWS = 5;

    /** A play of a project, or a frame shown on the positions its filter matches. */
    private static class Entry {
        int id;
        String requestId = "", key, filter;
        JSONObject project;
        int[] values;
        long end;
    }

    private final Map<String, JSONObject> projects = new LinkedHashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private String apiKey = "";
    private int nextId = 1;

    @Implementation
    protected void initialize(String apiKey, String appId, String internalDir) {
        this.apiKey = apiKey;
    }

    @Implementation
    protected boolean checkHaptics() {
        return !apiKey.isEmpty();
    }

    @Implementation
    protected void registerProject(String key, String tactFileStr, int modeSize, String version) {
        try {
            JSONObject project = new JSONObject(tactFileStr).getJSONObject("project");
            project.getJSONObject("dots");
            projects.put(key, project);
        } catch (JSONException e) {
            // a project of another shape is not registered
        }
    }

    @Implementation
    protected void registerProjectReflected(String key, String tactFileStr, int modeSize, String version) {
        registerProject(key, tactFileStr, modeSize, version);
    }

    @Implementation
    protected String[] getEventList(String key) {
        return projects.keySet().toArray(new String[0]);
    }

    @Implementation
    protected boolean isRegistered(String key, String keyEvent, int pos) {
        return projects.containsKey(key);
    }

    @Implementation
    protected int play(String requestId, String key, float bias, float size, float intervalMin, float intervalMax) {
        Entry play = playProject(requestId, key, key, 0);
        return play == null ? -1 : play.id;
    }

    @Implementation
    protected void submitRegisteredWithTime(String requestId, String key, int startTimeMillis, int offsetTimeMillis) {
        playProject(requestId, key, key, startTimeMillis);
    }

    @Implementation
    protected void submitRegisteredWithOption(String requestId, String key, int startTimeMillis, String altKey,
                                              int offsetTimeMillis, float scaleOption, float rotationOption, float offsetAngleX, float offsetY) {
        playProject(requestId, key, altKey.isEmpty() ? key : altKey, startTimeMillis);
    }

    @Implementation
    protected void submitDotArray(String projectId, String msgString, int durationMillis, String regexPathFilter, int[] intensity, int mXSize) {
        submit(projectId, regexPathFilter, Arrays.copyOf(intensity, MOTORS), durationMillis);
    }

    /** Each point lights the motor nearest to it on a grid of 4 columns by 5 rows. */
    @Implementation
    protected void submitPathArray(String projectId, String msgString, int durationMillis, String regexPathFilter,
                                   float[] xAry, float[] yAry, int[] intensityAry, int mXSize) {
        int[] values = new int[MOTORS];
        for (int i = 0; i < mXSize; i++) {
            int motor = Math.round(yAry[i] * (ROWS - 1)) * COLUMNS + Math.round(xAry[i] * (COLUMNS - 1));
            values[motor] = Math.max(values[motor], intensityAry[i]);
        }
        submit(projectId, regexPathFilter, values, durationMillis);
    }

    @Implementation
    protected void turnOff(String key, int requestId) {
        entries.removeIf(e -> e.id == requestId);
    }

    @Implementation
    protected void turnOff(String projectId, String key, int type) {
        entries.removeIf(e -> e.key.equals(projectId));
    }

    @Implementation
    protected void turnOffAll() {
        entries.clear();
    }

    @Implementation
    protected void stopByEventId(String key, String eventId) {
        entries.removeIf(e -> e.requestId.equals(eventId));
    }

    @Implementation
    protected boolean isPlaying(String projectId, String eventId, int pos) {
        return any(e -> e.key.equals(projectId));
    }

    @Implementation
    protected boolean isAnythingPlaying() {
        return any(e -> true);
    }

    @Implementation
    protected boolean isPlayingByEventId(String projectId, String eventId) {
        return any(e -> e.requestId.equals(eventId));
    }

    @Implementation
    protected boolean isPlayingByRequestId(String projectId, int eventId) {
        return any(e -> e.id == eventId);
    }

    /** The strongest value on each motor of position among what is showing now. */
    @Implementation
    protected byte[] getPositionStatus(String position) {
        byte[] status = new byte[MOTORS];
        for (Entry e : live()) {
            JSONArray dots = e.project == null ? null : e.project.optJSONObject("dots").optJSONArray(position);
            boolean shown = e.project == null && position.matches(e.filter);
            for (int i = 0; i < MOTORS; i++) {
                int value = dots != null ? dots.optInt(i) : shown ? e.values[i] : 0;
                status[i] = (byte) Math.max(status[i], value);
            }
        }
        return status;
    }

    private Entry playProject(String requestId, String projectKey, String key, int startTimeMillis) {
        JSONObject project = projects.get(projectKey);
        if (project == null) {
            return null;
        }
        Entry play = add(key, project.optInt("duration") - startTimeMillis);
        play.id = nextId++;
        play.requestId = requestId;
        play.project = project;
        return play;
    }

    private void submit(String key, String filter, int[] values, int durationMillis) {
        Entry frame = add(key, durationMillis);
        frame.filter = filter;
        frame.values = values;
    }

    private Entry add(String key, int durationMillis) {
        Entry entry = new Entry();
        entry.key = key;
        entry.end = SystemClock.uptimeMillis() + durationMillis;
        entries.add(entry);
        return entry;
    }

    private List<Entry> live() {
        long now = SystemClock.uptimeMillis();
        entries.removeIf(e -> e.end <= now);
        return entries;
    }

    private boolean any(Predicate<Entry> test) {
        return live().stream().anyMatch(test);
    }
}
