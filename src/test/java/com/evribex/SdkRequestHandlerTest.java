/*
 * Runs every scenario twice through ParameterizedRobolectricTestRunner: with service false the
 * handler works alone, and with true PlayerServiceStandIn is installed first. start() bonds a
 * vest, optionally installs the service, builds SdkRequestHandler on a fresh activity and idles
 * the looper once. Each test then drives the handler and reads state back. Timed behaviour
 * advances through after(), which moves Robolectric's main looper clock, while work on other
 * threads (HTTP, UDP) is polled with await().
 */
package com.evribex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.evribex.bhapticsmanger.HapticStreamer;
import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.bhapticsmanger.utils.DefaultHttpClient;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;
import com.evribex.stubs.DeviceStandIn;
import com.evribex.stubs.PlayerServiceStandIn;
import com.evribex.stubs.StreamHostStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Each feature through SdkRequestHandler: stand-alone (no Player app), and in service mode. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SdkRequestHandlerTest {
    /**
     * A 500 ms project whose VestFront dots are 0 on motor 0 and 100 on motor 1, in the shape
     * ShadowCoreWrapper accepts. Tests read motor 1 as 100 while it plays.
     */
    static final String PROJECT = "{\"project\":{\"duration\":500,\"dots\":{\"VestFront\":[0,100]}}}";
    static final String VEST = "AA:BB:CC:DD:EE:01", GLOVE = "AA:BB:CC:DD:EE:02";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The value from modes(): true makes start() install PlayerServiceStandIn.
     */
    final boolean service;
    /**
     * Set by start(). Tests read the vest's last GATT write and connection state from it.
     */
    DeviceStandIn vest;
    Activity activity;
    SdkRequestHandler handler;

    public SdkRequestHandlerTest(boolean service) {
        this.service = service;
    }

    @Parameters(name = "service mode {0}")
    public static List<Object[]> modes() {
        return Arrays.asList(new Object[]{false}, new Object[]{true});
    }

    /**
     * Runs main-looper tasks due within millis and advances SystemClock.uptimeMillis by the same
     * amount. That is the clock ShadowCoreWrapper uses to expire plays and frames.
     */
    static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls up to 100 times, 50 ms apart, which is about 5 seconds. It then asserts once more, so
     * a condition that is still false fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The vest is bonded and the service installed before the handler exists. after(0) then runs
     * whatever the constructor posted to the main looper.
     */
    SdkRequestHandler start() {
        vest = new DeviceStandIn("Evribex VestFront", VEST);
        if (service) {
            PlayerServiceStandIn.install(app);
        }
        activity = Robolectric.setupActivity(Activity.class);
        handler = new SdkRequestHandler(activity);
        after(0);
        return handler;
    }

    /** Stand-alone, the handler asks for BLUETOOTH_CONNECT. */
    @Test
    public void startsAndInitializes() {
        start().initialize("key", "not allowed", "id");
        // Legacy mode is expected exactly when no service is installed.
        assertEquals(!service, handler.isLegacyMode());
        assertEquals(!service, shadowOf(activity).getLastRequestedPermission() != null);
        assertTrue(handler.isEvribexUser());
        assertNull(ShadowToast.getLatestToast());
        // An empty API key makes ShadowCoreWrapper.checkHaptics false, and the handler is expected
        // to show the not-allowed message as a toast.
        handler.initialize("", "not allowed", "id");
        assertEquals("not allowed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registersPatterns() throws Exception {
        // register takes a file path, so the project is written to app storage first.
        // registerReflected takes the JSON itself.
        File file = new File(app.getFilesDir(), "hit.tact");
        Files.write(file.toPath(), PROJECT.getBytes());
        start().register("hit", file.getPath());
        handler.registerReflected("hit2", PROJECT);
        assertEquals(Arrays.asList(true, true, false),
                Arrays.asList(handler.isRegistered("hit"), handler.isRegistered("hit2"), handler.isRegistered("other")));
        // Keys come back in registration order because ShadowCoreWrapper keeps a LinkedHashMap and
        // ignores the key argument.
        assertEquals(Arrays.asList("hit", "hit2"), handler.getEventList("key"));
    }

    @Test
    public void playsAndStops() {
        start().registerReflected("hit", PROJECT);
        // ShadowCoreWrapper hands out ids from 1 upward. Status byte 1 reads 100 because PROJECT
        // sets VestFront motor 1 to 100.
        int id = handler.play("hit", "r1");
        assertEquals(Arrays.asList(true, true, true, (byte) 100), Arrays.asList(handler.isPlaying("hit"),
                handler.isPlayingByEventId("key", "r1"), handler.isPlayingByRequestId("key", id), handler.getPositionStatus("VestFront")[1]));
        assertTrue(handler.stop("hit", id));
        assertFalse(handler.isAnythingPlaying());
        // This overload adds a priority. The next two pass offset, interval, duration and power,
        // whose values are not checked here; only stopAll clearing them is.
        handler.play("hit", "r2", 1);
        assertTrue(handler.stopByEventId("key", "r2"));
        assertFalse(handler.isPlaying("hit"));
        handler.play("hit", "r3", 0f, 0f, 1f, 1f);
        handler.play("hit", "r4", 1, 0f, 0f, 1f, 1f);
        assertTrue(handler.stopAll("key"));
        assertFalse(handler.isAnythingPlaying());
        // An unregistered event gives -1.
        assertEquals(-1, handler.play("other", "r5"));
        handler.play("hit", "r6");
        // PROJECT lasts 500 ms, so 500 ms later the play's end equals now and expired entries are
        // dropped.
        after(500);
        assertFalse(handler.isPlaying("hit"));
        // A single value of 30 for 100 ms is expected on motor 0 of Head.
        handler.playMotors("m", 100, 0, new int[]{30});
        assertEquals(30, handler.getPositionStatus("Head")[0]);
    }

    @Test
    public void submitsFrames() {
        start().registerReflected("hit", PROJECT);
        // VestBack index 0 gets 100 and index 5 gets 50. Only the first six of the 20 status bytes
        // are compared.
        handler.submitDot("dot", "VestBack", new int[]{0, 5}, new int[]{100, 50}, 1000);
        assertArrayEquals(new byte[]{100, 0, 0, 0, 0, 50}, Arrays.copyOf(handler.getPositionStatus("VestBack"), 6));
        // A frame filtered to VestBack leaves Head all zero.
        assertArrayEquals(new byte[20], handler.getPositionStatus("Head"));
        handler.turnOff("dot");
        assertArrayEquals(new byte[20], handler.getPositionStatus("VestBack"));
        // The point (1,1) falls on the last motor of the 4 by 5 grid: row round(1×4)=4 and column
        // round(1×3)=3 give 4×4+3=19.
        handler.submitPath("path", "Head", new float[]{1f}, new float[]{1f}, new int[]{70}, 1000);
        assertEquals(70, handler.getPositionStatus("Head")[19]);
        // This play is keyed by altKey "alt", so turnOff("hit") finds nothing under "hit" and
        // VestFront motor 1 still reads 100.
        handler.submitRegistered("hit", "alt", 1f, 0f, 0f, 0f);
        handler.turnOff("hit");
        assertEquals(100, handler.getPositionStatus("VestFront")[1]);
        handler.turnOffAll();
        assertFalse(handler.isAnythingPlaying());
        // Starting 400 ms into the 500 ms project leaves 500−400=100 ms, so after(100) reaches its
        // end.
        handler.submitRegisteredWithTime("hit", 400);
        after(100);
        assertFalse(handler.isPlaying("hit"));
    }

    /** A device that connects is reported by logQuest, here to 127.0.0.1. */
    @Test
    public void managesDevices() throws Exception {
        // The handler below runs on the HttpServer's threads, so the queries go into a thread-safe
        // list.
        List<String> queries = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The field is static, so it is set with a null target, pointing reports at the local
        // server on its ephemeral port.
        Field url = DefaultHttpClient.class.getDeclaredField("url");
        url.setAccessible(true);
        url.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/collect");
        // A fixed ANDROID_ID makes u_id predictable in the query.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        DefaultHttpClient.logQuest(app, Collections.singletonList(new EvribexDevice("off", VEST, null)));
        start();
        // The report is sent off the main thread, so the test polls instead of idling the looper.
        await(() -> !queries.isEmpty());
        server.stop(0);
        // Prefixing both sides with & makes each pair match only as a whole parameter, not as the
        // tail of a longer name. The address appears lower-cased without colons, and the name
        // lower-cased with + for the space.
        for (String pair : ("d_1_id=aabbccddee01 d_1_name=evribex+vestfront d_1_version= d_1_is_wired_ath=false p=2"
                + " u_id=android-id logged=false a_id= p_v= is_ath=false").split(" ")) {
            assertTrue(pair, ("&" + queries.get(0)).contains("&" + pair));
        }
        SimpleEvribexDevice d = handler.getDeviceList().get(0);
        // The vest is expected at position 3, paired, connected and enabled.
        assertEquals(Arrays.asList("Evribex VestFront", VEST, 3, true, true, true),
                Arrays.asList(d.getDeviceName(), d.getAddress(), d.getPosition(), d.isPaired(), d.isConnected(), d.isEnable()));
        handler.submitDot("dot", "VestFront", new int[]{2}, new int[]{80}, 1000);
        // The GATT write is posted, so the looper runs 20 ms before the vest's last write is read.
        // Byte 2 holds motor 2's value of 80.
        after(20);
        assertEquals(80, vest.lastWritten()[2]);
        // ping is expected to write 100 to the last motor, index 19.
        handler.ping(VEST);
        assertEquals(100, vest.lastWritten()[19]);
        handler.registerReflected("hit", PROJECT);
        // Disabling must close the vest's newest GATT connection, which DeviceStandIn.isConnected
        // reads.
        handler.enableDevice(VEST, false);
        assertFalse(vest.isConnected());
        // stand-alone, with no device connected, the handler ignores calls
        assertEquals(Arrays.asList(service, !service, service), Arrays.asList(handler.play("hit", "r1") > 0,
                handler.isRegistered("other"), handler.getPositionStatus("VestFront")[2] == 80));
        // Re-enabling opens a new GATT connection that DeviceStandIn answers, so the newest one
        // reports connected.
        handler.enableDevice(VEST, true);
        assertTrue(vest.isConnected());
        // A second bonded device appears after start. refreshPairing must pick it up before
        // togglePosition can find it and move it to position 1.
        new DeviceStandIn("Evribex GloveL", GLOVE);
        handler.refreshPairing();
        handler.togglePosition(GLOVE);
        assertTrue(handler.getDeviceList().stream().anyMatch(glove -> glove.getAddress().equals(GLOVE) && glove.getPosition() == 1));
        // After quit, stand-alone mode closes the vest connection. Service mode keeps the vest
        // connected, leaves a main-looper task scheduled later than now, and unbinds its service
        // connection.
        handler.quit();
        assertEquals(service, vest.isConnected());
        assertEquals(service, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        assertEquals(service, !shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void streamsToHosts() throws Exception {
        try (StreamHostStandIn host = new StreamHostStandIn()) {
            // The candidate URL is static and set before start, so discovery reaches the local
            // host.
            HapticStreamer.CANDIDATES_URL = host.candidatesUrl();
            start().toggleStreamingEnable();
            assertTrue(handler.isStreamingEnable());
            // Discovery runs off the main thread, so the host list is polled.
            await(() -> handler.getStreamingHosts().size() == 1);
            StreamHost listed = handler.getStreamingHosts().get(0);
            assertTrue(listed.getId().equals(host.id()) && listed.isConnected());
            // Disconnecting keeps the host listed with connected false.
            handler.disconnectSteamHost(host.id());
            assertFalse(handler.getStreamingHosts().get(0).isConnected());
            handler.connectStreamHost(host.id());
            // Only stand-alone mode checks UDP frames. A Head dot at index 4 must reach the host
            // in a frame with 2 first and 60 at offset 5.
            if (!service) {
                handler.submitDot("dot", "Head", new int[]{4}, new int[]{60}, 1000);
                after(20);
                await(() -> host.frames.stream().anyMatch(frame -> frame[0] == 2 && frame[5] == 60));
            }
            // Turning streaming off must empty the host list. Leaving the try block then stops the
            // HTTP server and closes the socket.
            handler.toggleStreamingEnable();
            await(() -> handler.getStreamingHosts().isEmpty());
        }
    }
}
