/*
 * Listens on a free loopback port and records each accepted connection as one string, which tests
 * poll for. The constructor binds the socket and starts a daemon accept thread. That thread either
 * reads a connection to end of stream or, in HTTP mode, parses one request and writes a reply
 * before the socket closes. Test threads read the shared synchronized list through await or
 * awaitContaining, and close ends the accept loop by closing the server socket.
 */
package com.telvenor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A listener on this machine's loopback that records what arrives: the raw bytes of each
 * connection (the thermal printer), or each HTTP request, answered 200 with a JSON body (the
 * analytics server).
 */
public final class Loopback implements Closeable {
    private final ServerSocket server;
    private final boolean http;
    /**
     * The accept thread writes this list and test threads read it. Iterating a synchronized list
     * must hold the list's own lock, which is why both readers synchronize on it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public Loopback(boolean http) throws IOException {
        this.http = http;
        // Port 0 lets the system pick a free port, so each listener gets its own. The backlog is
        // 50, and only the loopback interface is bound.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "loopback-" + server.getLocalPort());
        // A daemon thread, so a listener that is still blocked in accept does not keep the JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public String url() {
        return "http://" + address() + "/";
    }

    /** What has arrived so far, once at least [count] connections have, or after [timeoutMs]. */
    public List<String> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 20 ms. On timeout it still returns whatever arrived, which may be fewer than
        // count, so callers must check the size or index carefully.
        while (received.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        synchronized (received) {
            // The copy is taken under the lock, so later arrivals do not change the list the
            // caller holds.
            return new ArrayList<>(received);
        }
    }

    /** The first connection whose content holds [text], waiting up to [timeoutMs]; null if none came. */
    public String awaitContaining(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The do-while checks at least once, so a timeout of 0 still finds an entry that has
        // already been recorded.
        do {
            synchronized (received) {
                for (String each : received) {
                    if (each.contains(text)) return each;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void acceptLoop() {
        // Once close() shuts the socket, accept throws, the catch swallows it, and this condition
        // then ends the thread. An I/O error on a single connection is also dropped, and the loop
        // waits for the next one.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                // Raw mode reads until the client closes its side. ISO-8859-1 maps each byte to
                // exactly one char, so control bytes come through unchanged.
                received.add(http ? readHttp(socket) : new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private String readHttp(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time up to the blank line that ends the headers, so no body byte is
        // consumed early. It stops early at end of stream.
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) break;
            head.write(b);
        }
        String headers = head.toString(StandardCharsets.ISO_8859_1);
        int length = 0;
        for (String line : headers.split("\r\n")) {
            // 15 is the length of "content-length:", so the rest of the line is the number.
            // Without that header length stays 0 and no body is read; a non-numeric value throws,
            // and acceptLoop drops the connection.
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        byte[] answer = "{\"statusCode\":\"200\",\"message\":\"recorded\",\"error\":\"\"}".getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer);
        out.flush();
        // Recorded as the request line, a newline, then the body, e.g. "POST /x HTTP/1.1\n{...}".
        // Other headers are not kept.
        return headers.split("\r\n")[0] + "\n" + body;
    }

    @Override
    public void close() throws IOException {
        // Closing makes the blocked accept throw, which ends acceptLoop.
        server.close();
    }
}
