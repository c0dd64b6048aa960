/*
 * Plain mutable holder for one pattern's name, position text and tact file reference; nothing
 * validates the values, and unset fields stay null.
 */
package com.evribex.bhapticsmanger.models;

public class HapticPattern {
    private String name;
    private String position;
    private String tactFile;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getTactFile() {
        return tactFile;
    }

    public void setTactFile(String tactFile) {
        this.tactFile = tactFile;
    }
}
