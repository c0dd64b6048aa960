/*
 * Finds bonded Bluetooth devices whose names mark them as Evribex units and opens a GATT
 * connection to each enabled one. A loop on the main looper then writes, every TICK_MILLIS, the
 * frame the HapticPlayer reports for each device's position to the motor characteristic. Device
 * objects live in devices and their open GATT handles in gatts; both are keyed by address, and
 * find looks devices up by it. gattCallback moves devices between connection states and starts the
 * service discovery that write depends on. Registered callbacks hear of every tick, connect,
 * disconnect and list change, and dispose stops the loop and closes all connections.
 */
package com.evribex.bhapticsmanger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evribex.bhapticsmanger.utils.DefaultHttpClient;
import com.evribex.ble.utils.BluetoothDeviceUtils;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Keeps the bonded Evribex devices connected and writes their position's frame every tick. */
public class EvribexManager {
    public static final UUID MOTOR_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID MOTOR_CHARACTERISTIC = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Delay between ticks: one frame per connected device about fifty times a second (1000 / 20).
     */
    public static final long TICK_MILLIS = 20;

    private final Context context;
    private final HapticPlayer player;
    /**
     * Current devices; refreshPairingInfo replaces its contents, and the tick, find and the status
     * queries all iterate it.
     */
    private final List<EvribexDevice> devices = new ArrayList<>();
    /**
     * Open GATT handle per device address; an entry here is what makes connect skip a device and
     * what write needs in order to reach it.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final List<EvribexManagerCallback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The constructor posts this first, and it re-posts itself at the end of every run, so it
     * repeats until dispose removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            for (EvribexDevice device : devices) {
                // Disabled, connecting and disconnected devices are skipped; write also does
                // nothing until services have been discovered.
                if (device.isEnable() && device.getConnectionStatus() == ConnectionStatus.Connected) {
                    write(device.getAddress(), player.getPositionStatus(device.getPosition()));
                }
            }
            // Fires once per tick whether or not any frame was written.
            callbacks.forEach(EvribexManagerCallback::onChangeResponse);
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events for addresses no longer in devices, for example after a refresh dropped them,
            // are ignored.
            EvribexDevice device = find(gatt.getDevice().getAddress());
            if (device == null) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                device.setConnectionStatus(ConnectionStatus.Connected);
                callbacks.forEach(callback -> callback.onConnect(device.getAddress()));
                DefaultHttpClient.logQuest(context, devices);
                // Discovery fills in the GATT services; until it completes, getService returns
                // null and write skips this device.
                gatt.discoverServices();
            } else {
                device.setConnectionStatus(ConnectionStatus.Disconnected);
                callbacks.forEach(callback -> callback.onDisconnect(device.getAddress()));
            }
            notifyDeviceUpdate();
        }
    };

    public EvribexManager(Context context, HapticPlayer player) {
        this.context = context;
        this.player = player;
        // Builds the device list and starts connections before the first tick is scheduled.
        refreshPairingInfo();
        handler.postDelayed(tick, TICK_MILLIS);
    }

    public void addEvribexManageCallback(EvribexManagerCallback callback) {
        callbacks.add(callback);
    }

    /** Re-reads the bonded devices named "Evribex <position>" and connects the enabled ones. */
    public void refreshPairingInfo() {
        List<EvribexDevice> bonded = new ArrayList<>();
        for (BluetoothDevice bluetoothDevice : BluetoothDeviceUtils.getBondedDevices()) {
            String name = bluetoothDevice.getName();
            // The null check must come before positionOf, which calls name.endsWith.
            PositionType position = name == null ? null : positionOf(name);
            // For example, "Evribex GloveL" passes both tests with position GloveL; a name that
            // ends in no PositionType name, or does not start with "Evribex", is skipped.
            if (position == null || !name.startsWith("Evribex")) {
                continue;
            }
            EvribexDevice known = find(bluetoothDevice.getAddress());
            // Reusing the existing object for a known address keeps its enable flag, position and
            // connection status across refreshes.
            bonded.add(known != null ? known : new EvribexDevice(name, bluetoothDevice.getAddress(), position));
        }
        // Devices no longer bonded drop out of the list here.
        devices.clear();
        devices.addAll(bonded);
        for (EvribexDevice device : devices) {
            // Only disconnected devices are connected, so a refresh does not restart a connection
            // already under way.
            if (device.isEnable() && device.getConnectionStatus() == ConnectionStatus.Disconnected) {
                connect(device);
            }
        }
        notifyDeviceUpdate();
    }

    public List<EvribexDevice> getDeviceList() {
        // A new list on each call, so callers can't change devices; the EvribexDevice objects
        // inside are the same ones the manager mutates.
        return new ArrayList<>(devices);
    }

    public boolean isAnyDeviceConnected() {
        return devices.stream().anyMatch(device -> device.getConnectionStatus() == ConnectionStatus.Connected);
    }

    public boolean isAnyDevicePaired() {
        // paired starts true and has no setter, so this is true whenever the list is non-empty.
        return devices.stream().anyMatch(EvribexDevice::isPaired);
    }

    public void enable(String address, boolean enable) {
        // An unknown address returns without notifying; otherwise the flag is stored, the device
        // is connected or disconnected to match, and listeners get the new list.
        EvribexDevice device = find(address);
        if (device == null) {
            return;
        }
        device.setEnable(enable);
        if (enable) {
            connect(device);
        } else {
            disconnect(device);
        }
        notifyDeviceUpdate();
    }

    public void togglePosition(String address) {
        EvribexDevice device = find(address);
        if (device == null) {
            return;
        }
        String name = device.getPosition().name();
        // Swaps a trailing L or R: GloveL becomes GloveR and ForearmR becomes ForearmL. Positions
        // without a side, such as Head, keep their value, but listeners are still notified.
        String side = name.endsWith("L") ? "R" : name.endsWith("R") ? "L" : null;
        if (side != null) {
            device.setPosition(PositionType.valueOf(name.substring(0, name.length() - 1) + side));
        }
        notifyDeviceUpdate();
    }

    public void ping(String address) {
        // One MOTOR_COUNT-byte frame with every motor at the same value, written once. It is gated
        // only on an open GATT with discovered services, not on the enable flag.
        byte[] frame = new byte[HapticPlayer.MOTOR_COUNT];
        Arrays.fill(frame, (byte) 100);
        write(address, frame);
    }

    public void dispose() {
        // Stopping the loop first keeps ticks from writing to connections that are being closed.
        handler.removeCallbacks(tick);
        for (EvribexDevice device : devices) {
            disconnect(device);
        }
    }

    private void connect(EvribexDevice device) {
        BluetoothDevice bluetoothDevice = BluetoothDeviceUtils.getBondedDevice(device.getAddress());
        // If the device is no longer bonded, or a handle already exists for this address, no
        // second connectGatt is started.
        if (bluetoothDevice == null || gatts.containsKey(device.getAddress())) {
            return;
        }
        device.setConnectionStatus(ConnectionStatus.Connecting);
        // With autoConnect false the connection is attempted directly; the state change arrives
        // later in gattCallback.
        gatts.put(device.getAddress(), bluetoothDevice.connectGatt(context, false, gattCallback));
    }

    private void disconnect(EvribexDevice device) {
        // Removing the handle lets a later connect open a new one. The status is set to
        // Disconnected even when no handle existed.
        BluetoothGatt gatt = gatts.remove(device.getAddress());
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        device.setConnectionStatus(ConnectionStatus.Disconnected);
    }

    private void write(String address, byte[] frame) {
        BluetoothGatt gatt = gatts.get(address);
        // With no handle, or with services not yet discovered, the frame is dropped silently.
        BluetoothGattService service = gatt == null ? null : gatt.getService(MOTOR_SERVICE);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(MOTOR_CHARACTERISTIC);
        characteristic.setValue(frame);
        // The boolean that writeCharacteristic returns is not checked.
        gatt.writeCharacteristic(characteristic);
    }

    private EvribexDevice find(String address) {
        // Linear search by address, returning null when absent; every caller checks for that.
        return devices.stream().filter(device -> device.getAddress().equals(address)).findFirst().orElse(null);
    }

    private static PositionType positionOf(String name) {
        // Returns the first constant in declaration order whose name ends the device name, or null
        // if none does.
        return Arrays.stream(PositionType.values()).filter(type -> name.endsWith(type.name())).findFirst().orElse(null);
    }

    private void notifyDeviceUpdate() {
        // Each listener gets its own fresh copy of the list.
        callbacks.forEach(callback -> callback.onDeviceUpdate(getDeviceList()));
    }
}
