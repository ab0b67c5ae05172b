package com.jalvivex.launcher.common.model;

/**
 * Controls how a file from the profile is handled during sync.
 */
public enum SyncMode {
    /** Always download/update the file (default, e.g. mods). */
    REQUIRED,
    /** Download only if missing — never overwrite (e.g. options.txt). */
    ONCE,
    /** Never download — managed entirely by the user (e.g. saves, logs). */
    IGNORE
}
