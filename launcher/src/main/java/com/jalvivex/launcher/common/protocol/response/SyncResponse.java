package com.jalvivex.launcher.common.protocol.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalvivex.launcher.common.model.ModEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Ответ POST /api/sync/check: files to download, relative paths to delete, and whether the
 * local copy already matches.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncResponse {

    private List<ModEntry> toDownload = new ArrayList<>();
    private List<String> toDelete = new ArrayList<>();
    private boolean upToDate;

    public List<ModEntry> getToDownload() { return toDownload; }
    public void setToDownload(List<ModEntry> toDownload) { this.toDownload = toDownload; }

    public List<String> getToDelete() { return toDelete; }
    public void setToDelete(List<String> toDelete) { this.toDelete = toDelete; }

    public boolean isUpToDate() { return upToDate; }
    public void setUpToDate(boolean upToDate) { this.upToDate = upToDate; }
}
