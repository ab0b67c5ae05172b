package com.jalvivex.launcher.client.storage;

import com.jalvivex.launcher.client.util.LauncherPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Which builds were fully synced, and at which server index hash. Kept in a small
 * {@code installs.properties} file (build id → index hash) resolved via {@link LauncherPaths},
 * so a build synced before still shows as installed after a restart.
 */
public class InstallState {

    private static final Logger log = LoggerFactory.getLogger(InstallState.class);

    private static final Path STATE_FILE = LauncherPaths.resolve("installs.properties");

    private final Properties synced = new Properties();

    /** Reads the recorded syncs; a missing or unreadable file means none. */
    public InstallState() {
        if (!Files.exists(STATE_FILE)) return;
        try (InputStream in = Files.newInputStream(STATE_FILE)) {
            synced.load(in);
        } catch (IOException e) {
            log.warn("Could not read {}: {}", STATE_FILE, e.getMessage());
        }
    }

    /** Index hash of the last complete sync of {@code id}, or null if none was recorded. */
    public synchronized String syncedIndexHash(String id) {
        return id != null ? synced.getProperty(id) : null;
    }

    /**
     * Records a complete sync. A failed write only loses the record for the next start; the
     * sync itself stays done.
     */
    public synchronized void recordSynced(String id, String indexHash) {
        if (id == null) return;
        if (indexHash != null) synced.setProperty(id, indexHash);
        else synced.remove(id);
        try {
            Files.createDirectories(STATE_FILE.getParent());
            try (OutputStream out = Files.newOutputStream(STATE_FILE)) {
                synced.store(out, "Synced builds: id = server index hash");
            }
        } catch (IOException e) {
            log.warn("Could not write {}: {}", STATE_FILE, e.getMessage());
        }
    }
}
