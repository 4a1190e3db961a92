package net.ixvoro.musiic.song.ncs;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.NotSupportedException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the music host that serves the sample playlist's tracks, which can't be had here: a
 * small static server on localhost:8642 (the port that res/values/arrays.xml names) with three short
 * sample tracks made at start from silent MPEG audio frames. morning.mp3 and night.mp3 open with an
 * ID3v2 tag giving artist, album and genre; evening.mp3 has none. "/" answers an HTML index of the
 * tracks, any other path 404.
 */
public final class MusicHost {
    static final int PORT = 8642;

    /** 128 kbit/s, 44.1 kHz, mono: 417 bytes a frame, about 26 ms of sound. */
    private static final int FRAME_BYTES = 417;
    private static final int FRAMES = 40;

    static final Map<String, byte[]> TRACKS = new LinkedHashMap<>();

    private static HttpServer server;

    private MusicHost() {
    }

    static String url(String name) {
        return "http://localhost:" + PORT + "/" + name;
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        TRACKS.put("morning.mp3", track("Morning", "Sample Artist", "Sample Album", "Ambient"));
        TRACKS.put("evening.mp3", silence());
        TRACKS.put("night.mp3", track("Night", "Other Artist", "Other Album", "Jazz"));
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException e) {
            // Another class loader of this JVM (a second Robolectric sandbox) serves the same tracks.
            return;
        }
        server.createContext("/", MusicHost::serve);
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        if (name.isEmpty()) {
            StringBuilder index = new StringBuilder("<html><body>");
            for (String track : TRACKS.keySet()) {
                index.append("<a href=\"").append(track).append("\">").append(track).append("</a><br>");
            }
            body = index.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
        } else if (TRACKS.containsKey(name)) {
            body = TRACKS.get(name);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = new byte[0];
            exchange.sendResponseHeaders(404, -1);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] track(String title, String artist, String album, String genre) {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setGenreDescription(genre);
        try {
            byte[] header = tag.toBytes();
            byte[] audio = silence();
            byte[] bytes = new byte[header.length + audio.length];
            System.arraycopy(header, 0, bytes, 0, header.length);
            System.arraycopy(audio, 0, bytes, header.length, audio.length);
            return bytes;
        } catch (NotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] silence() {
        byte[] bytes = new byte[FRAME_BYTES * FRAMES];
        for (int i = 0; i < bytes.length; i += FRAME_BYTES) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) 0x90;
            bytes[i + 3] = (byte) 0xC0;
        }
        return bytes;
    }
}
