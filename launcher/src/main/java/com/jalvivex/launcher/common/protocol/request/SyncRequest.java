package com.jalvivex.launcher.common.protocol.request;

import java.util.List;

/** Тело POST /api/sync/check: локальные файлы клиента {@code clientId} с их хэшами. */
public record SyncRequest(String clientId, List<FileEntry> files) {

    /** Path is relative to the build's folder, with '/' separators; hash is SHA-256 hex. */
    public record FileEntry(String path, String hash) {
    }
}
