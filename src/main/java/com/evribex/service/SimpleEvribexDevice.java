/*
 * Immutable snapshot of a device, passed across the binder boundary as a Parcelable. writeToParcel
 * and CREATOR must use the same field order: device name, address, position, a four-flag boolean
 * array, then battery. battery and audioJackIn have no getters, so they travel in the parcel but
 * can't be read from the object.
 */
package com.evribex.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.evribex.commons.model.PositionType;

/**
 * A device as the Player app's service reports it; position is a PositionType ordinal.
 */
public class SimpleEvribexDevice implements Parcelable {
    private final String deviceName;
    private final String address;
    private final int position;
    private final boolean paired;
    private final boolean connected;
    private final boolean enable;
    private final int battery;
    private final boolean audioJackIn;

    public SimpleEvribexDevice(String deviceName, String address, int position, boolean paired,
                               boolean connected, boolean enable, int battery, boolean audioJackIn) {
        this.deviceName = deviceName;
        this.address = address;
        this.position = position;
        this.paired = paired;
        this.connected = connected;
        this.enable = enable;
        this.battery = battery;
        this.audioJackIn = audioJackIn;
    }

    public static int stringToPosition(String position) {
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for null; "Head" gives 2.
        return PositionType.valueOf(position).ordinal();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAddress() {
        return address;
    }

    public int getPosition() {
        return position;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(address);
        dest.writeInt(position);
        // Flag order paired, connected, enable, audioJackIn is the order createFromParcel indexes.
        dest.writeBooleanArray(new boolean[]{paired, connected, enable, audioJackIn});
        dest.writeInt(battery);
    }

    public static final Creator<SimpleEvribexDevice> CREATOR = new Creator<SimpleEvribexDevice>() {
        @Override
        public SimpleEvribexDevice createFromParcel(Parcel in) {
            String deviceName = in.readString();
            String address = in.readString();
            int position = in.readInt();
            boolean[] flags = new boolean[4];
            // readBooleanArray needs an array of the written length, 4, or it throws.
            in.readBooleanArray(flags);
            // Java evaluates arguments left to right, so this readInt reads battery, the last
            // value written, after the flags are already in hand.
            return new SimpleEvribexDevice(deviceName, address, position, flags[0], flags[1], flags[2], in.readInt(), flags[3]);
        }

        @Override
        public SimpleEvribexDevice[] newArray(int size) {
            return new SimpleEvribexDevice[size];
        }
    };
}
