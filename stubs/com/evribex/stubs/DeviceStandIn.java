/*
 * Adds a named, bonded device to the default adapter's bonded set through Robolectric shadows;
 * each GATT connection gets the motor service and reports connected, and the queries read only the
 * newest GATT.
 */
package com.evribex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.evribex.bhapticsmanger.EvribexManager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for a bonded Evribex LE device: answers each GATT connection, offers the motor service. */
public class DeviceStandIn {
    public final String address;
    private final BluetoothDevice device;

    public DeviceStandIn(String name, String address) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(EvribexManager.MOTOR_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(EvribexManager.MOTOR_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(address);
        });
    }

    public byte[] lastWritten() {
        return newest().getLatestWrittenBytes();
    }

    public boolean isConnected() {
        return !newest().isClosed();
    }

    private ShadowBluetoothGatt newest() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return shadowOf(gatts.get(gatts.size() - 1));
    }
}
