/*
 * Runs the HTTP client against a local server started before each test and stopped after it, whose
 * version endpoint counts its hits, next to a URL on a port from TestHttp.closedPort() that the
 * client has to fail over from. Two tests add a "/files/" handler to the same server to check how
 * downloads treat an error status and how request paths are encoded.
 */
package com.jalvivex.launcher.client.api;

import static com.jalvivex.launcher.TestHttp.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvivex.launcher.TestHttp;
import com.jalvivex.launcher.common.net.HostResolver;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Host failover and file downloads of the HTTP client. */
class LauncherApiClientTest {

    private HttpServer server;
    private String dead;
    /**
     * Counts requests that reach the version handler, so the failover test can show that two gets
     * made exactly two requests to the live host.
     */
    private final AtomicInteger served = new AtomicInteger();

    @BeforeEach
    void setUp() throws Exception {
        server = TestHttp.start();
        server.createContext("/api/launcher/version", ex -> {
            served.incrementAndGet();
            reply(ex, 200, Map.of("version", "1"));
        });
        dead = "http://127.0.0.1:" + TestHttp.closedPort();
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    @Test
    void failsOverToTheNextHostAndStaysThere() throws Exception {
        String live = TestHttp.url(server);
        // The unreachable host is listed first, with a trailing slash, so the very first request
        // has to move on to the live one.
        LauncherApiClient client = new LauncherApiClient(List.of(dead + "/", live));

        client.get("/api/launcher/version", Map.class);
        assertEquals(live, client.getBaseUrl());
        // The second get must go straight to the live host: the client keeps the host that worked
        // instead of starting over at the head of the list.
        client.get("/api/launcher/version", Map.class);
        assertEquals(live, client.getBaseUrl());
        assertEquals(2, served.get());

        // HostResolver, probing the default path with a two-second timeout, has to pick the same
        // live host.
        assertEquals(live, HostResolver.resolve(List.of(dead, live), HostResolver.DEFAULT_PROBE_PATH,
                Duration.ofSeconds(2)));
    }

    @Test
    void failedDownloadLeavesNoPartAndKeepsTheOldFile(@TempDir Path dir) throws Exception {
        // Every file request under "/files/" answers 404, so downloadFile must throw
        // HttpStatusException carrying that status.
        server.createContext("/files/", ex -> reply(ex, 404, "missing"));
        Path dest = dir.resolve("mods/a.jar");
        Files.createDirectories(dest.getParent());
        // An existing file holding "old" shows whether a failed download overwrites the
        // destination.
        Files.writeString(dest, "old");
        LauncherApiClient client = new LauncherApiClient(TestHttp.url(server));

        HttpStatusException e = assertThrows(HttpStatusException.class,
                () -> client.downloadFile("/files/a.jar", dest));
        assertEquals(404, e.getStatus());
        // The old content survives and no "a.jar.part" remains beside it, so a failed download
        // touches neither file.
        assertEquals("old", Files.readString(dest));
        assertFalse(Files.exists(dir.resolve("mods/a.jar.part")));
    }

    @Test
    void downloadPathIsEncodedPerSegment(@TempDir Path dir) throws Exception {
        AtomicReference<String> rawPath = new AtomicReference<>();
        server.createContext("/files/", ex -> {
            rawPath.set(ex.getRequestURI().getRawPath());
            reply(ex, 200, "data");
        });
        // The name mixes a space, Cyrillic letters and, in the request path, a '+', all of which
        // need encoding.
        Path dest = dir.resolve("Мой мод.jar");
        new LauncherApiClient(TestHttp.url(server)).downloadFile("/files/b 1/Мой мод+.jar", dest);

        // Each segment is percent-encoded on its own: the slashes stay, a space becomes %20 rather
        // than '+', '+' becomes %2B and the Cyrillic letters appear as their UTF-8 bytes.
        assertEquals("/files/b%201/%D0%9C%D0%BE%D0%B9%20%D0%BC%D0%BE%D0%B4%2B.jar", rawPath.get());
        assertEquals("data", Files.readString(dest));
    }
}
