package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

public interface EvribexManagerCallback {
    /** Called after every tick that wrote the current frames to the connected devices. */
    void onChangeResponse();

    void onConnect(String device);

    void onDisconnect(String device);

    void onDeviceUpdate(List<EvribexDevice> devices);
}
