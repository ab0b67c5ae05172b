package com.jalvivex.launcher.client.sync;

import com.jalvivex.launcher.client.api.SyncApi;
import com.jalvivex.launcher.client.util.SafePaths;
import com.jalvivex.launcher.common.model.ModEntry;
import com.jalvivex.launcher.common.util.HashUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.LongConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a list of {@link ModEntry} manifests in parallel, verifying the
 * downloaded file against the manifest's hash, with one re-download retry.
 * Uses a bounded thread pool and surfaces any failure instead of silently
 * skipping it.
 */
public class FileDownloader {

    private static final Logger log = LoggerFactory.getLogger(FileDownloader.class);

    private final SyncApi syncApi;
    private final Path gameDir;
    private final int parallelism;

    /** Set by {@link #cancel()}; stops scheduling of new downloads. */
    private volatile boolean cancelled;
    /** The pool currently running a download, so {@link #cancel()} can interrupt it. */
    private volatile ExecutorService running;

    public FileDownloader(SyncApi syncApi, Path gameDir, int parallelism) {
        this.syncApi = syncApi;
        this.gameDir = gameDir;
        this.parallelism = parallelism;
    }

    public void cancel() {
        cancelled = true;
        ExecutorService ex = running;
        if (ex != null) {
            ex.shutdownNow(); // interrupts workers blocked inside downloadFile
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Downloads all entries, reporting {@code (completed, total)} from worker
     * threads (for progress UI).
     *
     * @throws IOException if any file ultimately failed to download or verify
     */
    public void downloadAll(List<ModEntry> entries, BiConsumer<Integer, Integer> progress)
            throws InterruptedException, IOException {
        downloadAll(entries, (doneFiles, totalFiles, doneBytes, totalBytes, file) ->
                progress.accept(doneFiles, totalFiles));
    }

    /**
     * Downloads all entries, reporting byte-level progress via {@link SyncProgress}
     * (each worker reports as it streams in the file body).
     *
     * @throws IOException if any file ultimately failed to download or verify
     */
    public void downloadAll(List<ModEntry> entries, SyncProgress progress)
            throws InterruptedException, IOException {
        int total = entries.size();
        if (total == 0) {
            progress.update(0, 0, 0, 0, null);
            return;
        }
        if (cancelled) {
            throw new CancellationException("Загрузка отменена");
        }

        long totalBytes = 0L;
        for (ModEntry e : entries) {
            // Negative sizes count as zero, so sizes 100, -1 and 50 give a total of 150.
            totalBytes += Math.max(0L, e.getSize());
        }
        final long totalBytesF = totalBytes;

        // Pool size is capped at the entry count, so 2 entries with parallelism 4 start 2 threads.
        // total is at least 1 here; a parallelism of 0 or less makes newFixedThreadPool throw
        // IllegalArgumentException.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(parallelism, total));
        running = executor;
        // Every submitted task counts down in its finally block, whether it was skipped, failed or
        // succeeded. If submission is rejected, the latch never reaches zero, and only the
        // cancelled check ends the wait.
        CountDownLatch latch = new CountDownLatch(total);
        AtomicInteger completed = new AtomicInteger();
        AtomicLong bytes = new AtomicLong();
        AtomicReference<String> current = new AtomicReference<>();
        List<String> failures = Collections.synchronizedList(new ArrayList<>());

        try {
            for (ModEntry entry : entries) {
                executor.submit(() -> {
                    try {
                        if (cancelled) return; // skip queued files after a cancel
                        current.set(entry.getName()); // currently-started file
                        progress.update(completed.get(), total, bytes.get(), totalBytesF, entry.getName());
                        // current is shared by all workers and holds the most recently started
                        // name, so byte updates report that file, not necessarily the one
                        // streaming. Bytes from a hash-retry download are added again, so
                        // doneBytes can exceed totalBytes.
                        downloadAndVerify(entry, n -> progress.update(completed.get(), total,
                                bytes.addAndGet(n), totalBytesF, current.get()));
                    } catch (Exception e) {
                        // Errors after a cancel are usually interruptions caused by shutdownNow,
                        // so they are not recorded as failures.
                        if (!cancelled) {
                            log.error("Failed to download {}: {}", entry.getName(), e.getMessage());
                            failures.add(entry.getName() + " (" + e.getMessage() + ")");
                        }
                    } finally {
                        // Skipped and failed files also count as completed, so doneFiles reaches
                        // total even when some files failed.
                        int done = completed.incrementAndGet();
                        if (!cancelled) {
                            progress.update(done, total, bytes.get(), totalBytesF, current.get());
                        }
                        latch.countDown();
                    }
                });
            }
        } catch (RejectedExecutionException ignored) {
            // pool shut down by cancel(); the wait below stops on the cancelled flag
        }

        try {
            // Wait for completion, but stop waiting promptly once cancelled.
            while (!latch.await(200, TimeUnit.MILLISECONDS)) {
                if (cancelled) break;
            }
        } finally {
            executor.shutdownNow();
            running = null;
        }

        // Cancellation takes precedence over any recorded failures.
        if (cancelled) {
            // Gives interrupted workers up to 5 seconds to exit before throwing. The result is
            // ignored, so workers may still be running.
            executor.awaitTermination(5, TimeUnit.SECONDS);
            throw new CancellationException("Загрузка отменена");
        }
        if (!failures.isEmpty()) {
            // Lists at most five failures: 7 failures show the first five followed by " …".
            int shown = Math.min(failures.size(), 5);
            String sample = String.join(", ", failures.subList(0, shown));
            if (failures.size() > shown) sample += " …";
            throw new IOException("Не удалось загрузить " + failures.size()
                    + " файл(ов): " + sample);
        }
    }

    /** Downloads one file and verifies its hash, re-downloading once on mismatch. */
    private void downloadAndVerify(ModEntry entry, LongConsumer onBytes)
            throws IOException, InterruptedException {
        // A path that escapes gameDir throws here and counts as a failure for this entry.
        Path dest = SafePaths.resolveChild(gameDir, entry.getPath());
        syncApi.downloadFile(entry.getUrl(), dest, onBytes);
        // Hashes are compared case-insensitively, so upper- and lower-case hex both match.
        if (HashUtil.sha256(dest).equalsIgnoreCase(entry.getHash())) {
            return;
        }
        log.warn("Hash mismatch after download: {} — re-downloading", entry.getName());
        // Deleted before retrying so the second download starts from an empty file. After a second
        // mismatch the file stays on disk and the entry fails.
        Files.deleteIfExists(dest);
        syncApi.downloadFile(entry.getUrl(), dest, onBytes);
        if (!HashUtil.sha256(dest).equalsIgnoreCase(entry.getHash())) {
            throw new IOException("проверка целостности не пройдена");
        }
    }
}
