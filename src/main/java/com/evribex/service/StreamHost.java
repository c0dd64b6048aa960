/*
 * Holds one streaming host's ip and port, which are fixed once built, and a connected flag that
 * can change. It crosses process boundaries as a Parcelable: writeToParcel writes ip, then port,
 * then connected, and CREATOR reads the three back in that same order.
 */
package com.evribex.service;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamHost implements Parcelable {
    private final String ip;
    private final int port;
    private boolean connected;

    public StreamHost(String ip, int port, boolean connected) {
        this.ip = ip;
        this.port = port;
        this.connected = connected;
    }

    public String getId() {
        return ip + ":" + port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeInt(port);
        dest.writeInt(connected ? 1 : 0);
    }

    public static final Creator<StreamHost> CREATOR = new Creator<StreamHost>() {
        @Override
        public StreamHost createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order. Any
            // int other than 1 reads back as not connected.
            return new StreamHost(in.readString(), in.readInt(), in.readInt() == 1);
        }

        @Override
        public StreamHost[] newArray(int size) {
            return new StreamHost[size];
        }
    };
}
