/*
 * Listener through which EvribexManager reports each tick, connections, disconnections and
 * device-list changes, passing device addresses as strings.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

public interface EvribexManagerCallback {
    void onChangeResponse();

    void onConnect(String device);

    void onDisconnect(String device);

    void onDeviceUpdate(List<EvribexDevice> devices);
}
