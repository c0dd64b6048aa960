/*
 * Listens on free loopback UDP and HTTP ports: a thread records each datagram, cut to 64 bytes,
 * until close, and /candidates returns a JSON array holding the id.
 */
package com.evribex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for a desktop streaming host on 127.0.0.1: records UDP frames, serves the candidate list. */
public class StreamHostStandIn implements AutoCloseable {
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    public StreamHostStandIn() throws IOException {
        http.createContext("/candidates", exchange -> {
            byte[] body = ("[\"" + id() + "\"]").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            try {
                while (true) {
                    socket.receive(packet);
                    frames.add(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            } catch (IOException closed) {
                // the stand-in was closed
            }
        }).start();
    }

    public String id() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public String candidatesUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/candidates";
    }

    @Override
    public void close() {
        http.stop(0);
        socket.close();
    }
}
