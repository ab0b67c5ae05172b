package com.jalvivex.launcher.client.sync;

import com.jalvivex.launcher.client.api.SyncApi;
import com.jalvivex.launcher.client.util.SafePaths;
import com.jalvivex.launcher.common.protocol.response.SyncResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-level orchestrator: hash the local install, ask the server for the
 * diff, delete stale files, download the changed ones.
 */
public class FileSyncManager {

    private static final Logger log = LoggerFactory.getLogger(FileSyncManager.class);

    private final SyncApi syncApi;
    private final FileVerifier verifier;
    private final FileDownloader downloader;
    private final Path gameDir;

    /**
     * Once set, this flag stays set for this instance, and so does the downloader's, so later sync
     * calls throw at the first check.
     */
    private volatile boolean cancelled;

    public FileSyncManager(SyncApi syncApi, Path gameDir) {
        this.syncApi = syncApi;
        this.gameDir = gameDir;
        this.verifier = new FileVerifier(gameDir);
        // Downloads always use at most 4 parallel workers.
        this.downloader = new FileDownloader(syncApi, gameDir, 4);
    }

    /**
     * @param progress receives (completed files, total files) from worker
     *                 threads as each file download finishes
     */
    public void sync(String clientId, BiConsumer<Integer, Integer> progress)
            throws IOException, InterruptedException {
        sync(clientId, (doneFiles, totalFiles, doneBytes, totalBytes, file) ->
                progress.accept(doneFiles, totalFiles));
    }

    /** Cancels an in-flight sync; the sync methods then throw {@link CancellationException}. */
    public void cancel() {
        cancelled = true;
        downloader.cancel(); // interrupts workers blocked inside the download stream
    }

    private void checkCancelled() {
        if (cancelled) {
            throw new CancellationException("Загрузка отменена");
        }
    }

    /**
     * Full sync for one client — reports byte-level progress via {@link SyncProgress}.
     * @throws InterruptedException if it was interrupted while waiting during the download
     */
    public void sync(String clientId, SyncProgress progress) throws IOException, InterruptedException {
        log.info("Starting sync for client: {}", clientId);
        // Hashing and the diff request do not react to cancel, so cancel only takes effect at
        // these checks.
        checkCancelled();

        // 1. Local files
        Map<String, String> localHashes = verifier.computeHashes();
        log.info("Local files: {}", localHashes.size());
        checkCancelled();

        // 2. Server diff
        SyncResponse diff = syncApi.getFileDiff(clientId, localHashes);
        checkCancelled();
        log.info("To download: {}, to delete: {}", diff.getToDownload().size(), diff.getToDelete().size());

        // 3. Remove stale files first
        for (String path : diff.getToDelete()) {
            // never trust a server path that escapes the game directory
            Path file;
            try {
                // An unsafe path surfaces as IllegalArgumentException; such an entry is skipped,
                // not fatal.
                file = SafePaths.resolveChild(gameDir, path);
            } catch (IllegalArgumentException e) {
                log.warn("Skipping unsafe delete path from server: {}", path);
                continue;
            }
            // A file that is already absent is not an error.
            if (Files.deleteIfExists(file)) {
                log.info("Deleted: {}", path);
            }
        }

        // 4. Download changed files
        if (!diff.getToDownload().isEmpty()) {
            downloader.downloadAll(diff.getToDownload(), progress);
        } else {
            // An empty diff still sends one all-zero update so progress listeners can finish.
            progress.update(0, 0, 0, 0, null);
        }
        // Catches a cancel that arrived after downloadAll returned normally.
        checkCancelled();

        log.info("Sync complete for client: {}", clientId);
    }

    /** Quick check — true if the local install is already up to date. */
    public boolean isUpToDate(String clientId) throws IOException, InterruptedException {
        // Does not check the cancelled flag.
        Map<String, String> localHashes = verifier.computeHashes();
        SyncResponse diff = syncApi.getFileDiff(clientId, localHashes);
        return diff.isUpToDate();
    }
}
