/*
 * Saves, reloads and clears the stored session, and shows that a non-persistent session deletes
 * its file when saved.
 */
package com.jalvivex.launcher.client.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvivex.launcher.client.util.LauncherPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The saved session: save, load, clear, and "remember me" off. */
class LocalStorageTest {

    /**
     * The real session file under the launcher directory, shared by both tests, rather than a temp
     * file.
     */
    private final Path file = LauncherPaths.resolve("session.properties");

    @Test
    void sessionIsSavedLoadedAndCleared() throws Exception {
        UUID uuid = UUID.randomUUID();
        LocalStorage s = new LocalStorage();
        s.setToken("t");
        s.setRefreshToken("r");
        s.setUsername("Steve");
        s.setUuid(uuid);
        s.save();

        LocalStorage loaded = LocalStorage.load();
        assertTrue(loaded.hasSession());
        assertEquals("t", loaded.getToken());
        assertEquals("r", loaded.getRefreshToken());
        assertEquals("Steve", loaded.getUsername());
        assertEquals(uuid, loaded.getUuid());

        // clear removes the file as well as the in-memory fields, so a fresh load then finds no
        // session.
        loaded.clear();
        assertFalse(Files.exists(file));
        assertNull(loaded.getToken());
        assertFalse(LocalStorage.load().hasSession());
    }

    @Test
    void sessionThatIsNotPersistentDeletesItsFile() throws Exception {
        LocalStorage s = new LocalStorage();
        s.setToken("t");
        s.save();
        assertTrue(Files.exists(file));

        // With persistence off, save deletes the existing file instead of writing it.
        s.setPersistent(false);
        s.save();
        assertFalse(Files.exists(file));
    }
}
