package com.jalvivex.launcher.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A sync rule that matches a file path and specifies how it should be handled.
 * Directory patterns are prefix-based: "saves/" matches all files under saves/.
 * File patterns: "options.txt" matches that path or any path ending in "/options.txt".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncRule {

    private String pattern;
    private SyncMode mode;

    public SyncRule() {}

    public SyncRule(String pattern, SyncMode mode) {
        this.pattern = pattern;
        this.mode = mode;
    }

    /**
     * Returns true if this rule applies to the given file path.
     * Directory patterns (ending with '/') match any path under that directory.
     * Other patterns match the path exactly or as its last segment(s).
     */
    public boolean matches(String filePath) {
        // A rule with no pattern never matches, so syncModeFor skips it.
        if (pattern == null || filePath == null) return false;
        String fp = filePath.replace('\\', '/');
        String pat = pattern.replace('\\', '/');
        if (pat.endsWith("/")) {
            // "saves/" matches "saves/world/level.dat" but not "mysaves/x" or "saves" itself.
            return fp.startsWith(pat);
        }
        // "options.txt" matches "config/options.txt" but not "myoptions.txt".
        return fp.equals(pat) || fp.endsWith("/" + pat);
    }

    public String getPattern() { return pattern; }
    public void setPattern(String pattern) { this.pattern = pattern; }

    public SyncMode getMode() { return mode; }
    public void setMode(SyncMode mode) { this.mode = mode; }
}
