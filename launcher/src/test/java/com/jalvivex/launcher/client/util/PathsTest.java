/*
 * Checks how SafePaths keeps server-given paths inside a base folder, and how LauncherPaths
 * chooses its directory name from settings.
 */
package com.jalvivex.launcher.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Paths from the server and from the launcher's settings. */
class PathsTest {

    @Test
    void resolveChildStaysUnderBase() {
        Path base = Path.of("/games/aurora");
        assertEquals(Path.of("/games/aurora/mods/a.jar"), SafePaths.resolveChild(base, "mods/a.jar"));
        // A ".." inside the path is normalized away, and the result is fine as long as it stays
        // under the base.
        assertEquals(Path.of("/games/aurora/b.txt"), SafePaths.resolveChild(base, "mods/../b.txt"));
        // Rejected: paths that climb above the base with '/' or '\', absolute paths, the empty
        // path, and paths that normalize to the base itself ("." and "mods/..").
        for (String bad : new String[]{"../x", "mods/../../x", "..\\x", "/etc/passwd", "", ".", "mods/.."}) {
            assertThrows(IllegalArgumentException.class, () -> SafePaths.resolveChild(base, bad), bad);
        }
    }

    @Test
    void dirNameFallsBackToDefaultUnlessOneSegment() {
        // Without settings, the name falls back to ".spirithaven".
        String def = LauncherPaths.dirNameFrom(null);
        assertEquals(".spirithaven", def);
        // The setting is trimmed; "..x" counts as an ordinary one-segment name.
        assertEquals("mylauncher", LauncherPaths.dirNameFrom(props(" mylauncher ")));
        assertEquals("..x", LauncherPaths.dirNameFrom(props("..x")));
        // Blank values, values containing a separator, and "." or ".." all fall back to the
        // default.
        for (String bad : new String[]{"", "  ", "a/b", "a\\b", ".", ".."}) {
            assertEquals(def, LauncherPaths.dirNameFrom(props(bad)), bad);
        }
    }

    private static Properties props(String dir) {
        Properties p = new Properties();
        p.setProperty("launcher.dir", dir);
        return p;
    }
}
