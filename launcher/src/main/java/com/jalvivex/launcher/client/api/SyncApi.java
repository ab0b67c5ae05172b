package com.jalvivex.launcher.client.api;

import com.jalvivex.launcher.common.protocol.request.SyncRequest;
import com.jalvivex.launcher.common.protocol.response.SyncResponse;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.stream.Collectors;

/**
 * Синхронизация файлов клиента.
 */
public class SyncApi {

    private final LauncherApiClient client;

    public SyncApi(LauncherApiClient client) {
        this.client = client;
    }

    /**
     * POST /api/sync/check — отправляет локальные {relativePath -> hash} клиента {@code clientId}
     * и получает расхождения с сервером.
     */
    public SyncResponse getFileDiff(String clientId, Map<String, String> localHashes) throws IOException, InterruptedException {
        // Map keys are unique, so each relative path is sent once, in the map's iteration order.
        List<SyncRequest.FileEntry> entries = localHashes.entrySet().stream()
                .map(e -> new SyncRequest.FileEntry(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
        SyncRequest request = new SyncRequest(clientId, entries);
        // The server answers with the differences, not the full file list.
        return client.post("/api/sync/check", request, SyncResponse.class);
    }

    /**
     * Скачивает бинарник (jar/bat и т.п.) в указанный путь. При 401 клиент сам пробует
     * обновить токен через refresh-коллбэк.
     */
    public void downloadFile(String urlPath, Path destination) throws IOException, InterruptedException {
        // On a non-2xx response nothing is left at destination, and an existing file stays in
        // place.
        client.downloadFile(urlPath, destination);
    }

    /**
     * onBytes receives increments, not totals; null turns progress reporting off.
     */
    public void downloadFile(String urlPath, Path destination, LongConsumer onBytes)
            throws IOException, InterruptedException {
        client.downloadFile(urlPath, destination, onBytes);
    }
}
