package com.jalvivex.launcher.client.sync;

import com.jalvivex.launcher.common.util.HashUtil;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

/**
 * Walks a directory and computes SHA-256 hashes for a sync diff.
 */
public class FileVerifier {

    private final Path gameDir;

    public FileVerifier(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Computes a {relative-path → SHA-256} map for everything under
     * {@code gameDir}. Returns an empty map if {@code gameDir} doesn't exist
     * yet (fresh install — everything will be downloaded).
     */
    public Map<String, String> computeHashes() throws IOException {
        Map<String, String> hashes = new HashMap<>();
        // A missing path, or one that is not a directory, gives an empty map.
        if (!Files.isDirectory(gameDir)) {
            return hashes;
        }

        // visitFile only sees non-directory entries, so directories get no keys. An IOException
        // while hashing one file aborts the whole walk.
        Files.walkFileTree(gameDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Separators become '/', so mods\a.jar and mods/a.jar give the same key on every
                // OS.
                String rel = gameDir.relativize(file).toString().replace('\\', '/');
                hashes.put(rel, HashUtil.sha256(file));
                return FileVisitResult.CONTINUE;
            }
        });

        return hashes;
    }

    /** Verifies a single file against its expected hash. */
    public boolean verify(Path file, String expectedHash) throws IOException {
        // A missing file returns false instead of throwing.
        if (!Files.exists(file)) return false;
        return HashUtil.sha256(file).equalsIgnoreCase(expectedHash);
    }
}
