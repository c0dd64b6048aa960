/*
 * Mutable state of one device as EvribexManager tracks it. Name and address are fixed, while
 * position, the enable flag and connection status change through setters. A new device starts
 * paired, enabled and Disconnected, with battery 0, no audio jack and empty version text. paired,
 * battery, audioJackIn and version have no setters, so they keep those starting values.
 */
package com.evribex.commons.model;

public class EvribexDevice {
    private final String deviceName;
    /**
     * The address is the identity EvribexManager matches devices by.
     */
    private final String address;
    private PositionType position;
    private boolean paired = true;
    private ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
    private boolean enable = true;
    private int battery;
    private boolean audioJackIn;
    private String version = "";

    public EvribexDevice(String deviceName, String address, PositionType position) {
        this.deviceName = deviceName;
        this.address = address;
        this.position = position;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAddress() {
        return address;
    }

    public PositionType getPosition() {
        return position;
    }

    public void setPosition(PositionType position) {
        this.position = position;
    }

    public boolean isPaired() {
        return paired;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getBattery() {
        return battery;
    }

    public boolean isAudioJackIn() {
        return audioJackIn;
    }

    public String getVersion() {
        return version;
    }
}
