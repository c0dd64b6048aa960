/*
 * Tests two helpers directly under Robolectric. HapticInfo.toHapticInfo is checked on a bare
 * payload and on the same payload wrapped in a status/message envelope. BluetoothDeviceUtils is
 * checked for bond lookups and for the settings screen it opens.
 */
package com.evribex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import com.evribex.bhapticsmanger.models.HapticInfo;
import com.evribex.bhapticsmanger.models.HapticPattern;
import com.evribex.ble.utils.BluetoothDeviceUtils;
import com.evribex.stubs.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The parts called directly: HapticInfo and BluetoothDeviceUtils. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:03";

    @Test
    public void parsesHapticInfo() {
        // Single quotes keep the JSON readable and are turned into double quotes afterwards. The
        // second mapping, "bad", has a tact pattern with no position.
        String payload = ("{'workspaceId':'w','version':3,'hapticMappings':[{'key':'hit','tactFilePatterns':"
                + "[{'position':'VestFront','tactFile':{'name':'n'}}],'audioFilePatterns':[{'clip':{'c':1}}]},"
                + "{'key':'bad','tactFilePatterns':[{'tactFile':{'name':'n'}}]}]}").replace('\'', '"');
        for (String json : new String[]{payload, "{\"status\":true,\"message\":" + payload + "}"}) {
            HapticInfo info = HapticInfo.toHapticInfo(json);
            HapticPattern pattern = info.getMapping("hit").getTactFilePatterns().get(0);
            // The assertion expects one mapping of the two given, so "bad" is left out. The
            // tactFile object should come back as text wrapped under "project", and the clip as
            // its own JSON text.
            assertEquals(Arrays.asList("w", 3, 1, "VestFront", "{\"project\":{\"name\":\"n\"}}", "{\"c\":1}"),
                    Arrays.asList(info.getWorkspaceId(), info.getVersion(), info.getMapping().size(), pattern.getPosition(),
                            pattern.getTactFile(), info.getMapping("hit").getAudioFilePatterns().get(0).getClip()));
        }
        // Truncated JSON must give null rather than throw.
        assertNull(HapticInfo.toHapticInfo("{\"workspaceId\":"));
    }

    @Test
    public void findsBondedDevicesAndShowsSettings() {
        // Building a DeviceStandIn adds the address to the default adapter's bonded set, so no
        // reference needs keeping.
        new DeviceStandIn("Evribex Head", ADDRESS);
        assertEquals(ADDRESS, BluetoothDeviceUtils.getBondedDevice(ADDRESS).getAddress());
        assertFalse(BluetoothDeviceUtils.isBonded("AA:BB:CC:DD:EE:04"));
        Activity activity = Robolectric.setupActivity(Activity.class);
        BluetoothDeviceUtils.showBluetooth(activity);
        // Robolectric records the started intent instead of launching it, so its action can be
        // read back.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
