/*
 * Covers how sync rules match paths, which mode a profile picks for a path, and what the build's
 * index hash depends on.
 */
package com.jalvivex.launcher.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules a sync rests on: rule matching, sync modes, and the build's index hash. */
class SyncRulesTest {

    @Test
    void ruleMatching() {
        // A pattern ending in '/' matches paths inside that folder with either separator, but
        // neither a folder that merely ends with that name nor the bare name.
        SyncRule dir = new SyncRule("saves/", SyncMode.IGNORE);
        assertTrue(dir.matches("saves/world/level.dat"));
        assertTrue(dir.matches("saves\\world\\level.dat"));
        assertFalse(dir.matches("mysaves/x"));
        assertFalse(dir.matches("saves"));

        // A file pattern matches the whole path or its last segment, not a longer name ending with
        // it; a null pattern matches nothing.
        SyncRule file = new SyncRule("options.txt", SyncMode.ONCE);
        assertTrue(file.matches("options.txt"));
        assertTrue(file.matches("config/options.txt"));
        assertFalse(file.matches("myoptions.txt"));
        assertFalse(new SyncRule(null, SyncMode.ONCE).matches("options.txt"));
    }

    @Test
    void firstMatchWinsThenProtectedDefaults() {
        // With no rules of its own, a profile ignores logs, syncs options.txt once, and requires
        // mods.
        ClientProfile p = new ClientProfile();
        assertEquals(SyncMode.IGNORE, p.syncModeFor("logs/latest.log"));
        assertEquals(SyncMode.ONCE, p.syncModeFor("options.txt"));
        assertEquals(SyncMode.REQUIRED, p.syncModeFor("mods/a.jar"));

        // The first matching rule wins, so "mods/" (ONCE) comes before the more specific
        // "mods/a.jar" (IGNORE).
        p.setSyncRules(List.of(new SyncRule("options.txt", SyncMode.REQUIRED),
                new SyncRule("mods/", SyncMode.ONCE), new SyncRule("mods/a.jar", SyncMode.IGNORE)));
        assertEquals(SyncMode.REQUIRED, p.syncModeFor("options.txt"));
        assertEquals(SyncMode.ONCE, p.syncModeFor("mods/a.jar"));
        // Profile rules that don't match still leave the protected defaults in force.
        assertEquals(SyncMode.IGNORE, p.syncModeFor("saves/w/level.dat"));

        // A null rule list falls back to the defaults, which ignore screenshots.
        p.setSyncRules(null);
        assertEquals(SyncMode.IGNORE, p.syncModeFor("screenshots/a.png"));
    }

    @Test
    void indexHashIgnoresOrderSeparatorsAndHashCase() {
        ClientProfile a = new ClientProfile();
        // Profile b lists the same files in reverse order, with '\' separators, different hash
        // case and different URLs, yet the index hash is the same, so none of these enter it.
        a.setFiles(new ArrayList<>(List.of(new ModEntry("a", "mods/a.jar", "/f/a", "AB12", 10),
                new ModEntry("b", "config/b.txt", "/f/b", "cd34", 20))));
        ClientProfile b = new ClientProfile();
        b.setFiles(new ArrayList<>(List.of(new ModEntry("b", "config\\b.txt", "/x", "CD34", 20),
                new ModEntry("a", "mods\\a.jar", "/y", "ab12", 10))));
        assertEquals(a.computeIndexHash(), b.computeIndexHash());

        // Changing one file's size from 20 to 21 changes the hash, so size is part of it.
        b.getFiles().get(0).setSize(21);
        assertNotEquals(a.computeIndexHash(), b.computeIndexHash());
    }
}
