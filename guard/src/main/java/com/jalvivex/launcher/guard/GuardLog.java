package com.jalvivex.launcher.guard;

/**
 * The agent's log: one line each on the game's standard error, prefixed so that it stands
 * apart from the game's own output.
 */
final class GuardLog {

    private static final String PREFIX = "[inject-guard] ";

    private GuardLog() {}

    static void info(String message) {
        System.err.println(PREFIX + message);
    }

    static void warn(String message) {
        System.err.println(PREFIX + "WARN " + message);
    }
}
