package com.evlanex.suaraburungciblekpikat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for a live stream's server (a Shoutcast-style radio server), which cannot be had here.
 * It serves, on 127.0.0.1, a short audio stream at "/" and its status page at "/7.html": one line
 * of current listeners, server status, peak listeners, maximum listeners, unique listeners,
 * bitrate and song title, all computed from its own state.
 *
 * Start it by hand with: java -cp target/test-classes com.evlanex.suaraburungciblekpikat.StubStreamServer [port] [song title]
 */
public final class StubStreamServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 64;

    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private volatile String songTitle;
    private int currentListeners;
    private int peakListeners;

    public StubStreamServer(int port, String songTitle) throws IOException {
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/7.html", this::status);
        server.createContext("/", this::stream);
        server.start();
    }

    /** The address of the stream, such as http://127.0.0.1:8000/. */
    public String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String statusLine() {
        return currentListeners + "," + 1 + "," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
    }

    private void status(HttpExchange exchange) throws IOException {
        String page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + statusLine() + "</body></html>";
        send(exchange, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Streams two seconds of a tone, as 8 kHz 8-bit mono WAV, to one listener. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            int samples = 16000;
            byte[] wav = new byte[44 + samples];
            header(wav, samples);
            for (int i = 0; i < samples; i++) {
                wav[44 + i] = (byte) (128 + 80 * Math.sin(2 * Math.PI * 880 * i / 8000.0));
            }
            exchange.getResponseHeaders().set("icy-name", songTitle);
            send(exchange, "audio/x-wav", wav);
        }
        finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void header(byte[] wav, int samples) {
        byte[] text = "RIFF....WAVEfmt ".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, wav, 0, 16);
        int[][] fields = {{4, 36 + samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 8000, 4},
                {32, 1, 2}, {34, 8, 2}, {40, samples, 4}};
        for (int[] field : fields) {
            for (int b = 0; b < field[2]; b++) {
                wav[field[0] + b] = (byte) (field[1] >>> (8 * b));
            }
        }
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8000;
        StubStreamServer server = new StubStreamServer(port, (args.length > 1) ? args[1] : "Morning chorus");
        System.out.println("Live stream at " + server.streamUrl() + ", status at " + server.streamUrl() + "7.html");
    }
}
