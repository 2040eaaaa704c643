/*
 * Calls BkupsMod.getCleanName and the ZipUtils zip, unzip and folder-structure steps directly,
 * without starting the host.
 */
package com.bk.bkups;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @TempDir
    Path dir;

    @Test
    void cleanNameDropsMarkersTagsAndTimestamps() {
        // Markers such as [Fav] and [R2]_, a leading bk_, and a trailing type tag with its
        // timestamp or a Restored number are dropped; a type word inside the name, or a date with
        // no time, stays.
        assertEquals("Farm", BkupsMod.getCleanName("[Fav]Farm_Manual_2020-01-02_03-04-05"));
        assertEquals("Farm", BkupsMod.getCleanName("[R2]_bk_Farm_Auto_2020-01-02_03-04-05"));
        assertEquals("Farm", BkupsMod.getCleanName("[R1]_Farm_Restored_3"));
        assertEquals("My_Exit_World", BkupsMod.getCleanName("My_Exit_World"));
        assertEquals("Farm_2020-01-02", BkupsMod.getCleanName("Farm_2020-01-02"));
        // A bare "." gives the name World.
        assertEquals("World", BkupsMod.getCleanName("."));
    }

    @Test
    void zipRoundTripWithProgress() throws Exception {
        Path world = Host.world(dir, "Farm");
        Files.createDirectories(world.resolve("data"));
        Files.writeString(world.resolve("data/a.txt"), "a");
        List<Integer> progress = new ArrayList<>();
        Path zip = dir.resolve("w.zip");
        // Three files give progress (i + 1) * 100 / 3: 33, 66, then 100. The "." mirrors the path
        // form the game passes.
        ZipUtils.zipFolder(world.resolve("."), zip, 9, progress::add);
        assertEquals(List.of(33, 66, 100), progress);
        assertEquals(List.of("data/a.txt", "level.dat", "region/r.0.0.mca"), Host.entries(zip));
        Path target = dir.resolve("out");
        ZipUtils.unzip(zip, target);
        // level.dat already sits at the root here, so this step changes nothing.
        ZipUtils.fixWorldFolderStructure(target);
        assertEquals("a", Files.readString(target.resolve("data/a.txt")));
        assertEquals(Files.readString(world.resolve("region/r.0.0.mca")), Files.readString(target.resolve("region/r.0.0.mca")));
    }

    @Test
    void wrappedWorldIsMovedUpOnlyWhenItIsTheOnlyOne() throws Exception {
        Path saves = dir.resolve("saves");
        // Zipping the saves folder wraps the world in Farm/, which the unzip and folder-structure
        // steps must lift into target.
        ZipUtils.zipFolder(Host.world(dir, "Farm").getParent(), dir.resolve("wrapped.zip"), 1, null);
        Path target = dir.resolve("restored");
        ZipUtils.unzip(dir.resolve("wrapped.zip"), target);
        ZipUtils.fixWorldFolderStructure(target);
        assertTrue(Files.exists(target.resolve("level.dat")) && Files.exists(target.resolve("region/r.0.0.mca")));
        assertFalse(Files.exists(target.resolve("Farm")));

        Host.world(dir, "Mine");
        Path two = dir.resolve("two");
        // With two worlds holding a level.dat, neither is moved up.
        ZipUtils.zipFolder(saves, dir.resolve("two.zip"), 1, null);
        ZipUtils.unzip(dir.resolve("two.zip"), two);
        ZipUtils.fixWorldFolderStructure(two);
        assertTrue(Files.exists(two.resolve("Farm/level.dat")) && Files.exists(two.resolve("Mine/level.dat")));
    }
}
