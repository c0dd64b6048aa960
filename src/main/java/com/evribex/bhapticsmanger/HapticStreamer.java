/*
 * Keeps a list of streaming hosts and sends frames to the hosts marked connected. The list is
 * filled from a remote JSON list only when the auto-start preference is on. Refreshing and sending
 * both run on one background thread in submission order, so a refresh queued before a frame
 * finishes before that frame is sent. connect and disconnect only flip a host's flag, and stream
 * skips hosts whose flag is off.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.HttpUtils;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.StreamHost;

import org.json.JSONArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Streams every position's frame to desktop streaming hosts over UDP: one datagram a frame, the
 * position's ordinal followed by its bytes.
 */
public class HapticStreamer {
    public static final String TAG = LogUtils.makeLogTag(HapticStreamer.class);
    /** Serves the streaming hosts as a JSON array of "ip:port". */
    public static String CANDIDATES_URL = "https://sdk-apis.example/api/v1/streaming/candidates";
    private static final String AUTO_START = "auto_start";

    /**
     * The auto-start flag lives in a private preferences file, so it persists across restarts.
     */
    private final SharedPreferences preferences;
    /**
     * Copy-on-write, so the executor can clear and fill it while other threads iterate it through
     * getHosts or canStream.
     */
    private final List<StreamHost> hosts = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public HapticStreamer(Context context) {
        preferences = context.getSharedPreferences("evribex_streaming", Context.MODE_PRIVATE);
    }

    public boolean getAutoStart() {
        return preferences.getBoolean(AUTO_START, false);
    }

    public void setAutoStart(boolean autoStart) {
        preferences.edit().putBoolean(AUTO_START, autoStart).apply();
    }

    public void refreshCandidateIps() {
        // Read on the calling thread at call time, so a later change does not affect this queued
        // refresh.
        final boolean autoStart = getAutoStart();
        executor.execute(() -> {
            // Cleared even when auto-start is off, which leaves no hosts and makes canStream
            // false.
            hosts.clear();
            if (!autoStart) {
                return;
            }
            try {
                JSONArray candidates = new JSONArray(HttpUtils.get(CANDIDATES_URL));
                for (int i = 0; i < candidates.length(); i++) {
                    String[] ipPort = candidates.getString(i).split(":");
                    // Each entry is split on ':', so "host:9000" gives ip "host" and port 9000. An
                    // entry without a port, or with a non-numeric one, throws and ends the loop;
                    // hosts added before it stay.
                    hosts.add(new StreamHost(ipPort[0], Integer.parseInt(ipPort[1]), true));
                }
            } catch (Exception e) {
                Log.e(TAG, "refreshCandidateIps: " + e.getMessage());
            }
        });
    }

    public List<StreamHost> getHosts() {
        // The live list, not a copy.
        return hosts;
    }

    public void connect(String hostId) {
        setConnected(hostId, true);
    }

    public void disconnect(String hostId) {
        setConnected(hostId, false);
    }

    public boolean canStream() {
        return hosts.stream().anyMatch(StreamHost::isConnected);
    }

    public void stream(PositionType type, byte[] status) {
        final byte[] data = new byte[status.length + 1];
        // The first byte is the enum ordinal, so VestFront (3) with a 20-byte frame gives a
        // 21-byte datagram starting with 3. The copy is made now, so later changes to status don't
        // reach the queued send.
        data[0] = (byte) type.ordinal();
        System.arraycopy(status, 0, data, 1, status.length);
        executor.execute(() -> {
            // A new socket per frame, closed by try-with-resources.
            try (DatagramSocket socket = new DatagramSocket()) {
                for (StreamHost host : hosts) {
                    if (host.isConnected()) {
                        // A lookup or send failure jumps to the catch, so the remaining hosts miss
                        // this frame.
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host.getIp()), host.getPort()));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "stream: " + e.getMessage());
            }
        });
    }

    private void setConnected(String hostId, boolean connected) {
        // Every host with a matching id is changed; an unknown id changes nothing.
        hosts.stream().filter(host -> host.getId().equals(hostId)).forEach(host -> host.setConnected(connected));
    }
}
