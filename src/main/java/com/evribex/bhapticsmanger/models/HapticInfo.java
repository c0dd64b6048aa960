/*
 * Parses a JSON haptic definition into a workspace id, a version and a list of event mappings,
 * each holding tactile patterns and audio clips. toHapticInfo accepts either the bare definition
 * or a wrapper object with a "status" key, in which case the definition is read from its "message"
 * object. getMapping(String) then looks up a parsed mapping by event key. A failure inside one
 * mapping entry drops only that entry, while a failure in the top-level fields makes the whole
 * parse return null.
 */
package com.evribex.bhapticsmanger.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HapticInfo {

    public static final String TAG = HapticInfo.class.getSimpleName();

    private String workspaceId;
    private int version;
    /**
     * Starts as an empty list so lookups work on an instance built with the no-arg constructor;
     * the getter hands out this live list, so callers that modify it change this object.
     */
    private List<HapticMapping> mapping = new ArrayList<>();

    public HapticInfo() {

    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<HapticMapping> getMapping() {
        return mapping;
    }

    /**
     * Scans the list in order and returns the first mapping whose key equals eventName, so with
     * duplicate keys the earlier entry wins; returns null when nothing matches or the list is
     * empty, and logs every key it compares.
     */
    public HapticMapping getMapping(String eventName) {
        Log.i(TAG, "getHapticMapping: "  + eventName);
        for(HapticMapping mapping : this.mapping) {
            Log.i(TAG, "getHapticMapping: "  + mapping.getKey());
            if(eventName.equals(mapping.getKey()))
                return mapping;
        }
        return null;
    }

    public void setMapping(List<HapticMapping> mapping) {
        this.mapping = mapping;
    }

    /**
     * Returns null for null input and for any exception outside the per-mapping loop, such as
     * malformed JSON or a missing workspaceId, version or hapticMappings field.
     */
    public static HapticInfo toHapticInfo(String jsonString){
        if(jsonString == null) {
            return null;
        }

        try{
            JSONObject json = new JSONObject(jsonString);


            // Only the presence of "status" is checked, not its value: {"status":...,
            // "message":{...}} is unwrapped to the inner object.
            if(json.has("status")) {
                json = json.getJSONObject("message");
            }

            String workspaceId = json.getString("workspaceId");
            Log.i(TAG, "toHapticInfo: " + workspaceId);

            int version = json.getInt("version");
            Log.i(TAG, "toHapticInfo: " + version);

            JSONArray array = json.getJSONArray("hapticMappings");

            HapticInfo info = new HapticInfo();
            info.setWorkspaceId(workspaceId);
            info.setVersion(version);

            for(int i = 0; i < array.length(); ++i) {
                // Per-entry try so that one bad entry, e.g. a tact pattern without "position", is
                // logged and skipped while the remaining entries are still parsed.
                try {
                    HapticMapping mapping = new HapticMapping();
                    JSONObject mappingJson = array.getJSONObject(i);
                    mapping.setKey(mappingJson.getString("key"));

                    // Both lists are set before the optional arrays are read, so a mapping lacking
                    // either key ends up with an empty list rather than null.
                    mapping.setAudioFilePatterns(new ArrayList<AudioPattern>());
                    mapping.setTactFilePatterns(new ArrayList<HapticPattern>());

                    if(mappingJson.has("tactFilePatterns")) {
                        JSONArray patternsArray = mappingJson.getJSONArray("tactFilePatterns");

                        for (int j = 0; j < patternsArray.length(); ++j) {
                            JSONObject o = patternsArray.getJSONObject(j);

                            JSONObject projectJson = o.getJSONObject("tactFile");
                            String tactFileName = projectJson.getString("name");
                            String position = o.getString("position");

                            // The stored tact file is the "tactFile" object re-wrapped under a
                            // "project" key, e.g. {"project":{"name":"hit",...}}, serialized to a
                            // string.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("project", projectJson);
                            String tactFile = jsonObject.toString();

                            HapticPattern pattern = new HapticPattern();
                            pattern.setName(tactFileName);
                            pattern.setPosition(position);
                            pattern.setTactFile(tactFile);

                            mapping.getTactFilePatterns().add(pattern);
                        }
                    }

                    if(mappingJson.has("audioFilePatterns")) {
                        JSONArray audioPatternsArray = mappingJson.getJSONArray("audioFilePatterns");

                        for (int j = 0; j < audioPatternsArray.length(); j++) {
                            JSONObject audioPatternJson = audioPatternsArray.getJSONObject(j);
                            JSONObject clipJson = audioPatternJson.getJSONObject("clip");
                            AudioPattern audioPattern = new AudioPattern();
                            audioPattern.setClip(clipJson.toString());
                            mapping.getAudioFilePatterns().add(audioPattern);
                        }
                    }

                    // Added only after every pattern parsed; an exception midway discards the
                    // whole mapping rather than keeping it partly filled.
                    info.mapping.add(mapping);
                }
                catch (Exception e) {
                    Log.e(TAG, "initialize: parsing failed. ", e);
                }
            }

            // May hold fewer mappings than the JSON array when some entries failed.
            return info;
        }
        catch (Exception e) {
            Log.e(TAG, "parse: failed." + e.getMessage(), e);
        }

        return null;
    }
}
