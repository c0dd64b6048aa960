/*
 * Runs one scripted session through SdkRequestHandlerTest.start, once without and once with the
 * Player service installed. Each run initializes, registers an inline VestFront project, plays it,
 * and idles the main looper 20 ms. It then prints the play id, the playing state, the VestFront
 * status, the bytes last written to the vest and the first listed device.
 */
package com.evribex;

import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.service.SimpleEvribexDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The start (mvn test -Dtest=Example): SdkRequestHandlerTest.start's host, without and with the Player app. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void standAlone() {
        run(false);
    }

    @Test
    public void serviceMode() {
        run(true);
    }

    static void run(boolean playerApp) {
        SdkRequestHandlerTest host = new SdkRequestHandlerTest(playerApp);
        SdkRequestHandler handler = host.start();
        handler.initialize("example-key", "Haptics are not allowed", "example");
        handler.registerReflected("hit", "{\"project\":{\"duration\":500,\"dots\":{\"VestFront\":[100,0,60]}}}");
        int id = handler.play("hit", "request-1");
        // Idling moves the looper clock and runs posted work, so a write has reached the vest
        // before lastWritten reads it.
        SdkRequestHandlerTest.after(20);
        // get(0) expects at least one listed device; an empty list throws here.
        SimpleEvribexDevice device = handler.getDeviceList().get(0);
        System.out.println((playerApp ? "service mode" : "stand-alone mode") + ": play id " + id
                + ", isPlaying " + handler.isPlaying("hit")
                + "\n  getPositionStatus(VestFront) " + Arrays.toString(handler.getPositionStatus("VestFront"))
                + "\n  device received " + Arrays.toString(host.vest.lastWritten())
                + "\n  device " + device.getDeviceName() + " " + device.getAddress() + " connected " + device.isConnected());
    }
}
