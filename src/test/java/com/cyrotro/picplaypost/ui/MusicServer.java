package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The music server of the tests, on 127.0.0.1: answers a path (with its query) with the body put
 * for it, 500 for a null body, 404 for any other path. The app is pointed at it by its setting.
 */
class MusicServer {
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    final Map<String, byte[]> bodies = new HashMap<>();
    final Map<String, CountDownLatch> held = new HashMap<>();
    final HttpServer server;
    final String url;

    MusicServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            CountDownLatch hold = held.get(path);
            try {
                if (hold != null) hold.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = bodies.get(path);
            exchange.sendResponseHeaders(!bodies.containsKey(path) ? 404 : body == null ? 500 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("picplaypost.itunes.url", url);
    }

    MusicServer put(String path, String body) {
        bodies.put(path, body == null ? null : body.getBytes());
        return this;
    }

    /**
     * Holds the answers for the path until the returned latch is counted down.
     */
    CountDownLatch hold(String path) {
        held.put(path, new CountDownLatch(1));
        return held.get(path);
    }

    /**
     * A track as the iTunes Search API gives it, with its files on this server.
     */
    String item(int id, String name) {
        return String.format("{\"trackId\":%d,\"trackCensoredName\":\"%s\",\"artistName\":\"Artist %s\","
                + "\"collectionCensoredName\":\"Album %s\",\"previewUrl\":\"%s/p%d.m4a\",\"trackViewUrl\":\"%s/store/%d\","
                + "\"artworkUrl60\":\"%s/a60.png\",\"artworkUrl100\":\"%s/a%d/100x100bb.png\"}",
                id, name, name, name, url, id, url, id, url, url, id);
    }

    void stop() {
        server.stop(0);
    }

    /**
     * Runs the main looper until done holds; the app's requests run on Rx's io threads meanwhile.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
