package com.jalvivex.launcher.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Single source of truth for the launcher's base directory name.
 *
 * <p>Reads {@code launcher.properties} from the classpath. Falls back to
 * {@link #DEFAULT_DIR} if missing or invalid. The base directory is
 * {@code ~/&lt;launcher-dir&gt;}.</p>
 */
public final class LauncherPaths {

    private static final String DEFAULT_DIR = ".spirithaven";
    /**
     * Read once when the class loads; editing launcher.properties later has no effect until
     * restart.
     */
    private static final String DIR_NAME = resolveDirName();

    private LauncherPaths() {}

    public static String dirName() {
        return DIR_NAME;
    }

    public static Path baseDir() {
        // user.home is guaranteed non-null by the JVM; no fallback.
        return Paths.get(System.getProperty("user.home"), DIR_NAME);
    }

    public static Path resolve(String child) {
        return baseDir().resolve(child);
    }

    /** Validates the configured dir name, falling back to the default. */
    static String dirNameFrom(Properties props) {
        String v = props != null ? props.getProperty("launcher.dir") : null;
        if (v == null) return DEFAULT_DIR;
        v = v.trim();
        if (v.isEmpty()) return DEFAULT_DIR;
        // Path traversal guard: dir name must be a single segment (no /, \, ., ..)
        String normalized = v.replace('\\', '/');
        // Only a single path segment is allowed: "a/b" and "a\b" fall back, while "..x" passes as
        // a plain name.
        if (normalized.contains("/") || v.equals(".") || v.equals("..")) {
            return DEFAULT_DIR;
        }
        return v;
    }

    private static String resolveDirName() {
        Properties props = new Properties();
        try (InputStream in = LauncherPaths.class.getResourceAsStream("/launcher.properties")) {
            // A missing resource leaves props empty, so dirNameFrom returns the default.
            if (in != null) props.load(in);
        } catch (IOException ignored) {}
        // A load IOException is swallowed and whatever props holds is still validated.
        return dirNameFrom(props);
    }
}
