/*
 * Plain mutable holder tying a key to a list of haptic patterns and a list of audio patterns. The
 * setters store the lists as given and the getters return them, so callers share the same list
 * objects.
 */
package com.evribex.bhapticsmanger.models;

import java.util.List;

public class HapticMapping {
    private String key;
    private List<HapticPattern> tactFilePatterns;
    private List<AudioPattern> audioFilePatterns;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<HapticPattern> getTactFilePatterns() {
        return tactFilePatterns;
    }

    public void setTactFilePatterns(List<HapticPattern> tactFilePatterns) {
        this.tactFilePatterns = tactFilePatterns;
    }

    public List<AudioPattern> getAudioFilePatterns() {
        return audioFilePatterns;
    }

    public void setAudioFilePatterns(List<AudioPattern> audioFilePatterns) {
        this.audioFilePatterns = audioFilePatterns;
    }
}
