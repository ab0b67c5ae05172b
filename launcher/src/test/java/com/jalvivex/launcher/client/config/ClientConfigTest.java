/*
 * Covers how ClientConfig picks its server hosts, saves and reloads settings, and clamps memory
 * sizes.
 */
package com.jalvivex.launcher.client.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Settings: the server list, save and load, and the memory rules. */
class ClientConfigTest {

    @Test
    void serverOverrideIsTakenAsItIsWithoutProbe() {
        // The override holds two comma-separated hosts with surrounding spaces and one trailing
        // slash; both are trimmed and the slash is dropped.
        System.setProperty("launcher.server", " http://a.test:1/ , http://b.test:2");
        try {
            // Neither host exists: a probe would fail over to the first one, after a wait.
            assertEquals(List.of("http://a.test:1", "http://b.test:2"), ClientConfig.effectiveHosts("http://c.test"));
        } finally {
            // Clearing the property in finally keeps the override from reaching other tests, such
            // as the reload check that expects the default host.
            System.clearProperty("launcher.server");
        }
    }

    @Test
    void savedSettingsAreLoadedBack() throws Exception {
        // load and save use the real settings location, so what save writes is what the second
        // load reads back.
        ClientConfig config = ClientConfig.load();
        config.setMaxMemoryMb(6144);
        config.setMinMemoryMb(3072);
        config.setGameDir("/games/test");
        config.setCloseOnLaunch(false);
        config.setFullscreenByDefault(true);
        config.save();

        ClientConfig loaded = ClientConfig.load();
        assertEquals(6144, loaded.getMaxMemoryMb());
        assertEquals(3072, loaded.getMinMemoryMb());
        assertEquals("/games/test", loaded.getGameDir());
        assertEquals(false, loaded.isCloseOnLaunch());
        assertEquals(true, loaded.isFullscreenByDefault());
        assertEquals(List.of("http://localhost:8080"), loaded.getServerHosts());
    }

    @Test
    void memoryBounds() {
        // Results read as {min, max}: 100 and 100 are raised to the floors of 256 and 512.
        assertArrayEquals(new int[]{256, 512}, ClientConfig.sanitizeMemory(100, 100));
        // A min of 4096 above a max of 511: the max is raised to 512 and the min is then capped at
        // that max, giving {512, 512}.
        assertArrayEquals(new int[]{512, 512}, ClientConfig.sanitizeMemory(4096, 511));
        assertArrayEquals(new int[]{256, 512}, ClientConfig.sanitizeMemory(256, 512));
        assertArrayEquals(new int[]{2048, 4096}, ClientConfig.sanitizeMemory(2048, 4096));

        // The initial heap for a given maximum: 512 stays 512, 3071 gives 1024, and from 4096 up
        // it is half the maximum.
        assertEquals(512, ClientConfig.xmsMbForXmxMb(512));
        assertEquals(1024, ClientConfig.xmsMbForXmxMb(3071));
        assertEquals(2048, ClientConfig.xmsMbForXmxMb(4096));
        assertEquals(4096, ClientConfig.xmsMbForXmxMb(8192));
    }
}
