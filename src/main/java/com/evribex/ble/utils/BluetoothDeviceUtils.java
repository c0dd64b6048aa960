/*
 * Static wrappers over the default BluetoothAdapter for looking up bonded devices by address and
 * for opening the system Bluetooth settings. isBonded calls getBondedDevice, which scans
 * getBondedDevices, so all three share the same error handling.
 */
package com.evribex.ble.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.Collections;
import java.util.Set;

public class BluetoothDeviceUtils {

    public static final String TAG = LogUtils.makeLogTag(BluetoothDeviceUtils.class);

    /**
     * Unlike getBondedDevices, exceptions here, e.g. IllegalArgumentException for a malformed
     * address, reach the caller.
     */
    public static BluetoothDevice getRemoteDevice(String address) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * Any exception, such as a missing adapter or permission, yields an empty set, so the lookups
     * below simply find nothing.
     */
    public static Set<BluetoothDevice> getBondedDevices() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter.getBondedDevices();
        }
        catch (Exception e) {
            Log.e(TAG, "getBondedDevices: " + e.getMessage(), e);
        }

        return Collections.emptySet();
    }

    public static boolean isBonded(String address) {
        return getBondedDevice(address) != null;
    }

    /**
     * Exact, case-sensitive string match on the address; returns null when the device is not
     * bonded or the bonded set could not be read.
     */
    public static BluetoothDevice getBondedDevice(String address) {

        Set<BluetoothDevice> devices = getBondedDevices();

        for (BluetoothDevice device : devices) {
            if (address.equals(device.getAddress())) {
                return device;
            }
        }

        return null;
    }

    /**
     * A failure to start the settings activity is logged and ignored.
     */
    public static void showBluetooth(Context context) {
        try{
            Intent setIntent = new Intent();
            setIntent.setAction( Settings.ACTION_BLUETOOTH_SETTINGS);
            context.startActivity(setIntent);
        }
        catch (Exception e) {
            Log.e(TAG, "showBluetooth: ", e);
        }
    }
}
