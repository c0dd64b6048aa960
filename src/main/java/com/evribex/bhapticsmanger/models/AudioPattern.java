/*
 * Holds the name of one audio clip belonging to a haptic mapping.
 */
package com.evribex.bhapticsmanger.models;

public class AudioPattern {
    private String clip;

    public String getClip() {
        return clip;
    }

    public void setClip(String clip) {
        this.clip = clip;
    }
}
