package com.evribex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.evribex.bhapticsmanger.HapticStreamer;
import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.commons.model.PositionType;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;
import com.evribex.stubs.DeviceStandIn;
import com.evribex.stubs.PlayerServiceStandIn;
import com.evribex.stubs.StreamHostStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Each job through SdkRequestHandler: stand-alone (no Player app), and in service mode. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SdkRequestHandlerTest {
    static final String PROJECT = "{\"project\":{\"duration\":500,\"dots\":{\"VestFront\":[0,100]}}}";
    static final String VEST = "AA:BB:CC:DD:EE:01", GLOVE = "AA:BB:CC:DD:EE:02";
    final boolean service;
    final Application app = RuntimeEnvironment.getApplication();
    DeviceStandIn vest;
    Activity activity;
    SdkRequestHandler handler;

    @Parameters(name = "service mode {0}")
    public static List<Object[]> modes() {
        return Arrays.asList(new Object[]{false}, new Object[]{true});
    }

    public SdkRequestHandlerTest(boolean service) {
        this.service = service;
    }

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
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        }
        vest = new DeviceStandIn("Evribex VestFront", VEST);
        if (service) {
            PlayerServiceStandIn.install(app);
        }
        activity = Robolectric.setupActivity(Activity.class);
        handler = new SdkRequestHandler(activity);
        after(0);
        return handler;
    }

    @Test
    public void startsAndInitializes() {
        start(true);
        assertEquals(!service, handler.isLegacyMode());
        assertTrue(handler.isEvribexUser());
        handler.initialize("key", "not allowed", "id");
        assertNull(ShadowToast.getLatestToast());
        handler.initialize("", "not allowed", "id");
        assertEquals("not allowed", ShadowToast.getTextOfLatestToast());
    }

    /** Stand-alone, the handler asks for the permission and ignores plays with no device. */
    @Test
    public void withoutPermissionOrDevice() {
        start(false).registerReflected("hit", PROJECT);
        assertEquals(!service, shadowOf(activity).getLastRequestedPermission() != null);
        handler.enableDevice(VEST, false);
        assertEquals(service, handler.play("hit", "r1") > 0);
        assertEquals(service, !handler.isRegistered("other"));
        assertEquals(service, handler.getPositionStatus("VestFront")[1] == 100);
    }

    @Test
    public void registersPatterns() throws Exception {
        start(true);
        File file = new File(app.getFilesDir(), "hit.tact");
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

    @Test
    public void submitsFrames() {
        start(true).registerReflected("hit", PROJECT);
        handler.submitDot("dot", "VestBack", new int[]{0, 5}, new int[]{100, 50}, 1000);
        assertArrayEquals(new byte[]{100, 0, 0, 0, 0, 50}, Arrays.copyOf(handler.getPositionStatus("VestBack"), 6));
        assertArrayEquals(new byte[20], handler.getPositionStatus("Head"));
        handler.turnOff("dot");
        assertArrayEquals(new byte[20], handler.getPositionStatus("VestBack"));
        handler.submitPath("path", "Head", new float[]{1f}, new float[]{1f}, new int[]{70}, 1000);
        assertEquals(70, handler.getPositionStatus("Head")[19]);
        handler.submitRegistered("hit", "alt", 1f, 0f, 0f, 0f);
        handler.turnOff("hit");
        assertEquals(100, handler.getPositionStatus("VestFront")[1]);
        handler.turnOffAll();
        assertFalse(handler.isAnythingPlaying());
        handler.submitRegisteredWithTime("hit", 400);
        after(100);
        assertFalse(handler.isPlaying("hit"));
    }

    @Test
    public void managesDevices() {
        start(true);
        SimpleEvribexDevice device = handler.getDeviceList().get(0);
        assertEquals(Arrays.asList("Evribex VestFront", VEST, PositionType.VestFront.ordinal(), true, true, true),
                Arrays.asList(device.getDeviceName(), device.getAddress(), device.getPosition(),
                        device.isPaired(), device.isConnected(), device.isEnable()));
        handler.submitDot("dot", "VestFront", new int[]{2}, new int[]{80}, 1000);
        after(20);
        assertEquals(80, vest.lastWritten()[2]);
        handler.ping(VEST);
        assertEquals(100, vest.lastWritten()[19]);
        handler.enableDevice(VEST, false);
        assertFalse(vest.isConnected());
        handler.enableDevice(VEST, true);
        assertTrue(vest.isConnected());
        new DeviceStandIn("Evribex GloveL", GLOVE);
        handler.refreshPairing();
        handler.togglePosition(GLOVE);
        assertEquals(PositionType.GloveR.ordinal(), handler.getDeviceList().stream()
                .filter(d -> d.getAddress().equals(GLOVE)).findFirst().get().getPosition());
        handler.quit();
        assertEquals(service, vest.isConnected());
    }

    @Test
    public void streamsToHosts() throws Exception {
        try (StreamHostStandIn host = new StreamHostStandIn()) {
            HapticStreamer.CANDIDATES_URL = host.candidatesUrl();
            start(true);
            assertFalse(handler.isStreamingEnable());
            handler.toggleStreamingEnable();
            assertTrue(handler.isStreamingEnable());
            await(() -> handler.getStreamingHosts().size() == 1);
            StreamHost listed = handler.getStreamingHosts().get(0);
            assertEquals(host.id(), listed.getId());
            assertTrue(listed.isConnected());
            handler.disconnectSteamHost(host.id());
            assertFalse(handler.getStreamingHosts().get(0).isConnected());
            handler.connectStreamHost(host.id());
            if (!service) {
                handler.submitDot("dot", "Head", new int[]{4}, new int[]{60}, 1000);
                after(20);
                await(() -> host.frames.stream().anyMatch(f -> f[0] == PositionType.Head.ordinal() && f[5] == 60));
            }
            handler.toggleStreamingEnable();
            await(() -> handler.getStreamingHosts().isEmpty());
        }
    }
}
