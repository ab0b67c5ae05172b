package com.jalvivex.launcher.client.sync;

/**
 * Abstracted progress reporter for file synchronization.
 */
@FunctionalInterface
public interface SyncProgress {
    /**
     * @param doneFiles number of fully downloaded files
     * @param totalFiles total number of files
     * @param doneBytes bytes downloaded so far (cumulative)
     * @param totalBytes total download size in bytes
     * @param currentFile name of the file being downloaded (or null)
     */
    void update(int doneFiles, int totalFiles, long doneBytes, long totalBytes, String currentFile);
}
