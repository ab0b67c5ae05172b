package com.jalvivex.launcher.client.sync;

import static com.jalvivex.launcher.TestHttp.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvivex.launcher.TestHttp;
import com.jalvivex.launcher.client.api.LauncherApiClient;
import com.jalvivex.launcher.client.api.SyncApi;
import com.jalvivex.launcher.common.model.ModEntry;
import com.jalvivex.launcher.common.protocol.request.SyncRequest;
import com.jalvivex.launcher.common.protocol.response.SyncResponse;
import com.jalvivex.launcher.common.util.HashUtil;
import com.jalvivex.launcher.common.util.JsonUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File sync: the diff from the server, downloads with hash checks, deletes, progress, cancel. */
class FileSyncManagerTest {

    @TempDir
    Path root;
    private Path gameDir;
    private HttpServer server;
    private SyncApi syncApi;
    /**
     * A concurrent map because the server's handlers update it; each count is the number of
     * requests for that file name.
     */
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();
    /**
     * Set in setUp and replaced by a test before it syncs, since the check handler reads it on
     * every request.
     */
    private List<ModEntry> toDownload;

    @BeforeEach
    void setUp() throws Exception {
        gameDir = root.resolve("game");
        server = TestHttp.start();
        server.createContext("/api/sync/check", ex -> {
            SyncRequest req = JsonUtil.fromJson(TestHttp.body(ex), SyncRequest.class);
            SyncResponse resp = new SyncResponse();
            // The build counts as synced only when the request lists mods/a.jar with exactly the
            // hash string HashUtil gives for "AAA".
            boolean synced = req.files().contains(new SyncRequest.FileEntry("mods/a.jar", sha("AAA")));
            if (!synced) {
                resp.setToDownload(toDownload);
                // "../outside.txt" resolves outside the game folder, so the manager must not
                // delete it.
                resp.setToDelete(List.of("stale.txt", "../outside.txt"));
            }
            resp.setUpToDate(synced);
            reply(ex, 200, resp);
        });
        // "b" is corrupt on its first download only; "bad" always.
        server.createContext("/files/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/files/".length());
            // The count goes up before the content is chosen, so "b" gets "XXX" on its first
            // request and "BBB" from the second on.
            int n = downloads.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
            String content = switch (name) {
                case "a" -> "AAA";
                case "b" -> n == 1 ? "XXX" : "BBB";
                default -> "garbage";
            };
            reply(ex, 200, content);
        });
        syncApi = new SyncApi(new LauncherApiClient(TestHttp.url(server)));
        toDownload = List.of(entry("a", "mods/a.jar", "AAA"), entry("b", "config/b.txt", "BBB"));
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    private static ModEntry entry(String name, String path, String content) {
        // Entries advertise the hash in upper case, so the manager's check must not depend on hash
        // case; the size is the content length.
        return new ModEntry(name, path, "/files/" + name, sha(content).toUpperCase(), content.length());
    }

    private static String sha(String s) {
        return HashUtil.sha256(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void syncDownloadsVerifiesAndDeletes() throws Exception {
        Files.createDirectories(gameDir);
        Files.writeString(gameDir.resolve("stale.txt"), "old");
        Files.writeString(root.resolve("outside.txt"), "keep");
        FileSyncManager manager = new FileSyncManager(syncApi, gameDir);
        assertFalse(manager.isUpToDate("aurora"));

        // Holds the highest done count seen and the latest total reported.
        int[] last = new int[2];
        manager.sync("aurora", (done, total) -> {
            last[0] = Math.max(last[0], done);
            last[1] = total;
        });

        assertEquals("AAA", Files.readString(gameDir.resolve("mods/a.jar")));
        assertEquals("BBB", Files.readString(gameDir.resolve("config/b.txt")));
        // "b" was fetched twice: the first copy failed its hash check and one retry got the good
        // content.
        assertEquals(2, downloads.get("b").get());
        assertFalse(Files.exists(gameDir.resolve("stale.txt")));
        assertTrue(Files.exists(root.resolve("outside.txt")));
        // Progress ends at 2 of 2, one step for each downloaded file.
        assertEquals(2, last[0]);
        assertEquals(2, last[1]);
        assertTrue(manager.isUpToDate("aurora"));
    }

    @Test
    void secondHashMismatchFailsTheSync() {
        // "bad" is always served as "garbage", so both the first try and the retry fail the hash
        // check.
        toDownload = List.of(entry("bad", "mods/bad.jar", "good"));
        FileSyncManager manager = new FileSyncManager(syncApi, gameDir);

        IOException e = assertThrows(IOException.class, () -> manager.sync("aurora", (d, t) -> { }));
        // The error message names the file, and exactly two requests were made, so the manager
        // retries only once.
        assertTrue(e.getMessage().contains("bad"));
        assertEquals(2, downloads.get("bad").get());
    }

    @Test
    void cancelledSyncThrows() {
        FileSyncManager manager = new FileSyncManager(syncApi, gameDir);
        // Cancelling before sync makes it throw CancellationException before any file is
        // requested.
        manager.cancel();
        assertThrows(CancellationException.class, () -> manager.sync("aurora", (d, t) -> { }));
        assertTrue(downloads.isEmpty());
    }
}
