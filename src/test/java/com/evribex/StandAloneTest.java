package com.evribex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.evribex.bhapticsmanger.HapticStreamer;
import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.commons.model.PositionType;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;
import com.evribex.stubs.DeviceStandIn;
import com.evribex.stubs.StreamHostStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Each job through SdkRequestHandler with no Player app installed. */
@RunWith(RobolectricTestRunner.class)
public class StandAloneTest {
    static final String PROJECT = "{\"project\":{\"duration\":500,\"dots\":{\"VestFront\":[0,100]}}}";
    static final String VEST = "AA:BB:CC:DD:EE:01";
    DeviceStandIn vest;
    Activity activity;
    SdkRequestHandler handler;

    static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    SdkRequestHandler start(boolean permitted) {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        }
        vest = new DeviceStandIn("Evribex VestFront", VEST);
        activity = Robolectric.setupActivity(Activity.class);
        handler = new SdkRequestHandler(activity);
        after(0);
        return handler;
    }

    @Test
    public void startsStandAloneAndInitializes() {
        start(true);
        assertTrue(handler.isLegacyMode());
        assertTrue(handler.isEvribexUser());
        handler.initialize("key", "not allowed", "id");
        assertNull(ShadowToast.getLatestToast());
        handler.initialize("", "not allowed", "id");
        assertEquals("not allowed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionAsksAndWithoutDeviceIgnoresPlays() {
        start(false);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        handler.registerReflected("hit", PROJECT);
        handler.enableDevice(VEST, false);
        assertEquals(-1, handler.play("hit", "r1"));
        assertTrue(handler.isRegistered("other"));
        assertArrayEquals(new byte[20], handler.getPositionStatus("VestFront"));
    }

    @Test
    public void registersPatterns() throws Exception {
        start(true);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hit.tact");
        Files.write(file.toPath(), PROJECT.getBytes());
        handler.register("hit", file.getPath());
        handler.registerReflected("hit2", PROJECT);
        assertTrue(handler.isRegistered("hit"));
        assertTrue(handler.isRegistered("hit2"));
        assertFalse(handler.isRegistered("other"));
        assertEquals(Arrays.asList("hit", "hit2"), handler.getEventList("key"));
    }

    @Test
    public void playsAndStops() {
        start(true).registerReflected("hit", PROJECT);
        int id = handler.play("hit", "r1");
        assertTrue(id > 0);
        assertTrue(handler.isPlaying("hit"));
        assertTrue(handler.isPlayingByEventId("key", "r1"));
        assertTrue(handler.isPlayingByRequestId("key", id));
        assertEquals(100, handler.getPositionStatus("VestFront")[1]);
        assertTrue(handler.stop("hit", id));
        assertFalse(handler.isAnythingPlaying());
        handler.play("hit", "r2", 1);
        assertTrue(handler.stopByEventId("key", "r2"));
        assertFalse(handler.isPlaying("hit"));
        handler.play("hit", "r3", 0f, 0f, 1f, 1f);
        handler.play("hit", "r4", 1, 0f, 0f, 1f, 1f);
        assertTrue(handler.stopAll("key"));
        assertFalse(handler.isAnythingPlaying());
        assertEquals(-1, handler.play("other", "r5"));
        handler.play("hit", "r6");
        after(500);
        assertFalse(handler.isPlaying("hit"));
        handler.playMotors("m", 100, 0, new int[]{30});
        assertEquals(30, handler.getPositionStatus("Head")[0]);
    }
}
