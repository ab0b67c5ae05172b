package com.jalvivex.launcher.client.util;

import java.nio.file.Path;

/** Resolves server-given relative paths so that they can never leave their base folder. */
public final class SafePaths {

    private SafePaths() {}

    /**
     * Returns {@code relative} resolved under {@code base}.
     *
     * @throws IllegalArgumentException if the path is absolute, or leaves or is {@code base}
     */
    public static Path resolveChild(Path base, String relative) {
        if (relative == null || relative.isBlank()) {
            throw new IllegalArgumentException("Empty path");
        }
        // Backslashes count as separators too, so "..\\x" can't escape on Windows-made lists.
        String rel = relative.replace('\\', '/');
        // Path.of throws InvalidPathException, an IllegalArgumentException, on invalid names.
        if (rel.startsWith("/") || Path.of(rel).isAbsolute()) {
            throw new IllegalArgumentException("Absolute path: " + relative);
        }
        Path root = base.toAbsolutePath().normalize();
        Path child = root.resolve(rel).normalize();
        if (!child.startsWith(root) || child.equals(root)) {
            throw new IllegalArgumentException("Path leaves its folder: " + relative);
        }
        return child;
    }
}
