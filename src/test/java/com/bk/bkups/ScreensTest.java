/*
 * Drives the mod's screens through the host's console: esc opens the game menu, screen prints the
 * current widgets and entries with their positions and tooltips, click presses a widget by its
 * label, select and dclick pick list entries by number, and type fills the search box. Each test
 * checks that printed text and the zips or worlds left behind, and a second run in one test starts
 * from the config the first one saved.
 */
package com.bk.bkups;

import static com.bk.bkups.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreensTest {
    @TempDir
    Path game;

    @Test
    void multiplayerButtonsNeedAdmin() throws Exception {
        world(game, "Farm");
        // With --multiplayer both pause buttons stay inactive until the console makes Player an
        // admin; the menu is then reopened to show them active.
        String out = run(game, "esc\nscreen\nesc\nconsole bkup admin Player\ntick\nesc\nscreen", "--world", "Farm", "--multiplayer");
        assertTrue(out.contains("widget 3: 📂 (inactive) tooltip: You need backup admin rights to use this."), out);
        assertTrue(out.contains("widget 4: ⚡ (inactive) tooltip: You need backup admin rights to use this."), out);
        assertTrue(out.contains("[CHAT] [Bkups] You can now use the backup commands."), out);
        assertTrue(out.contains("widget 3: 📂 [x"), out);
        assertTrue(out.contains("widget 4: ⚡ tooltip: Quick backup (/bk) [x"), out);
    }

    @Test
    void pauseMenuLayoutQuickBackupAndManager() throws Exception {
        world(game, "Farm");
        // By default ⚡ sits at x=346 y=99; clicking 🔃 moves it to x=114 y=75, left of Back to
        // Game, and saves pauseButtonLayout 1. Clicking ⚡ then makes one manual backup.
        String out = run(game, "esc\nscreen\nclick 🔃\nscreen\nclick ⚡\nwait 2", "--world", "Farm");
        assertTrue(out.contains("widget 1: Back to Game [x=138 y=75]"), out);
        assertTrue(out.contains("widget 4: ⚡ tooltip: Quick backup (/bk) [x=346 y=99]"), out);
        assertTrue(out.contains("widget 4: ⚡ tooltip: Quick backup (/bk) [x=114 y=75]"), out);
        assertEquals(1, zips(game, "Manual").size(), out);
        assertTrue(Files.readString(game.resolve("config/bkups.json")).contains("\"pauseButtonLayout\": 1"));
        // The new run opens with the saved layout, ⚡ at 114,75, and after 🔃 the 📂 button takes
        // that spot.
        out = run(game, "esc\nscreen\nclick 🔃\nscreen\nclick 📂\nscreen", "--world", "Farm");
        assertTrue(out.contains("widget 4: ⚡ tooltip: Quick backup (/bk) [x=114 y=75]"), out);
        assertTrue(out.contains("widget 3: 📂 [x=114 y=75]"), out);
        assertTrue(out.contains("[SCREEN] Backups"), out);
    }

    @Test
    void managerListsFiltersAndCounts() throws Exception {
        world(game, "Farm");
        zip(game, "Manual", "[Fav]Farm_Manual_2020-01-01_00-00-00.zip", 40);
        zip(game, "Auto", "Farm_Auto_2020-01-02_00-00-00.zip", 30);
        zip(game, "Exit", "Mine_Exit_2020-01-03_00-00-00.zip", 20);
        zip(game, "trash", "Old_Manual_2020-01-04_00-00-00.zip", 10);
        Files.createDirectories(game.resolve("backups"));
        Files.copy(zip(game, "x", "legacy.zip", 5), game.resolve("backups/2020-01-05_Cave.zip"));
        // The views are split on the Backups heading. The first is grouped by world, newest first,
        // with a header entry before each group: 3 backups in Manual, Auto and Exit, the legacy
        // zip not counted, and 1 favourite. 🌳 then lists them flat, type mine filters by name, the
        // empty type clears it, Filter cycles to Manual, 🗑 shows the trash with the filter off,
        // and 📁 opens the bkups folder.
        String out = run(game, "esc\nclick 📂\nscreen\nclick 🌳\nscreen\ntype mine\nscreen\ntype \nclick Filter: All\nscreen\nclick 🗑\nscreen\nclick 📁", "--world", "Farm");
        String[] views = out.split("\\[SCREEN\\] Backups\n");
        assertTrue(views[1].contains("text: 3 BK / 10 BK\n[SCREEN] text: 1 ⭐"), views[1]);
        assertTrue(views[1].contains("entry 1: 2020-01-05_Cave\n[SCREEN] entry 2: 2020-01-05_Cave | [LEGACY]"), views[1]);
        assertTrue(views[1].contains("entry 3: Mine\n[SCREEN] entry 4: Mine | [EXIT]"), views[1]);
        assertTrue(views[1].contains("entry 5: Farm\n[SCREEN] entry 6: Farm | [AUTO]"), views[1]);
        assertTrue(views[2].contains("entry 1: 2020-01-05_Cave | [LEGACY]") && views[2].contains("entry 4: ⭐ Farm | [MANUAL]"), views[2]);
        assertFalse(views[2].contains("entry 5"), views[2]);
        assertTrue(views[3].contains("entry 1: Mine | [EXIT]") && !views[3].contains("entry 2"), views[3]);
        assertTrue(views[4].contains("widget 2: Filter: Manual") && views[4].contains("entry 1: ⭐ Farm | [MANUAL]") && !views[4].contains("entry 2"), views[4]);
        assertTrue(views[5].contains("text: 1 BK\n") && views[5].contains("widget 2: --- (inactive)") && views[5].contains("entry 1: Old | [TRASH]"), views[5]);
        assertTrue(out.contains("[OPEN] " + game.resolve("bkups").toFile().toURI()), out);
    }

    @Test
    void favouriteToggles() throws Exception {
        world(game, "Farm");
        zip(game, "Manual", "Farm_Manual_2020-01-01_00-00-00.zip", 10);
        // In the flat list entry 1 is the only zip; ⭐ adds the [Fav] prefix to its file name, and
        // the second run's ⭐ takes it off.
        String out = run(game, "esc\nclick 📂\nclick 🌳\nselect 1\nclick ⭐\nscreen", "--world", "Farm");
        assertEquals(List.of("[Fav]Farm_Manual_2020-01-01_00-00-00.zip"), zips(game, "Manual"));
        assertTrue(out.contains("text: 1 ⭐") && out.contains("entry 1: ⭐ Farm | [MANUAL]"), out);
        run(game, "esc\nclick 📂\nclick 🌳\nselect 1\nclick ⭐", "--world", "Farm");
        assertEquals(List.of("Farm_Manual_2020-01-01_00-00-00.zip"), zips(game, "Manual"));
    }

    @Test
    void deleteAsksFirst() throws Exception {
        world(game, "Farm");
        zip(game, "Manual", "a.zip", 10);
        // Entry 2 is picked because entry 1 is the world header in the grouped list. The first
        // Delete is refused with No; the second moves the zip to the trash, and deleting it again
        // from the trash view removes it for good.
        String out = run(game, "esc\nclick 📂\nselect 2\nclick Delete\nscreen\nclick No\nselect 2\nclick Delete\nclick Yes\nclick 🗑\nselect 2\nclick Delete\nscreen\nclick Yes\nscreen", "--world", "Farm");
        assertTrue(out.contains("[SCREEN] Delete backup?\n[SCREEN] text: Delete backup?\n[SCREEN] text: \"a.zip\" will be moved to the trash."), out);
        assertTrue(out.contains("text: \"a.zip\" will be deleted permanently. This can't be undone.\n[SCREEN] widget 1: Yes"), out);
        assertTrue(out.endsWith("[SCREEN] widget 9: 🌳 tooltip: Group by world [x=400 y=238]\n"), out);
        assertEquals(List.of(), zips(game, "Manual"));
        assertEquals(List.of(), zips(game, "trash"));
        Files.createDirectories(game.resolve("backups"));
        Files.copy(zip(game, "x", "legacy.zip", 5), game.resolve("backups/Cave.zip"));
        // A zip from the backups folder ends up in bkups/trash too.
        run(game, "esc\nclick 📂\nselect 2\nclick Delete\nclick Yes", "--world", "Farm");
        assertEquals(List.of("Cave.zip"), zips(game, "trash"), "a legacy backup goes to the listed trash");
    }

    @Test
    void recoverFromTheTrashView() throws Exception {
        world(game, "Farm");
        zip(game, "trash", "Farm_Auto_2020-01-01_00-00-00.zip", 10);
        zip(game, "trash", "Farm_Exit_2020-01-01_00-00-00.zip", 20);
        // In the trash view the Recover button appears; the flat list puts the 10-minute-old Auto
        // zip first, and once it is recovered a double-click recovers the Exit zip back to Exit.
        String out = run(game, "esc\nclick 📂\nclick 🗑\nclick 🌳\nselect 1\nscreen\nclick Recover\ndclick 1", "--world", "Farm");
        assertTrue(out.contains("widget 6: Recover [x"), out);
        assertEquals(List.of("Farm_Auto_2020-01-01_00-00-00.zip"), zips(game, "Auto"));
        assertEquals(List.of("Farm_Exit_2020-01-01_00-00-00.zip"), zips(game, "Exit"));
    }

    @Test
    void restoreByButtonThenByDoubleClick() throws Exception {
        world(game, "Farm");
        // Restoring twice gives worlds prefixed [R1] and [R2]. The backup holds session.lock, yet
        // the restored worlds don't, and Esc during the restore leaves the wait screen up.
        String out = run(game, "/bk\nwait 2\nesc\nclick 📂\nselect 2\nclick Restore\nesc\nscreen\nwait 1\ndclick 2\nwait 1", "--world", "Farm");
        assertTrue(out.contains("[SCREEN] text: Restoring backup, please wait..."), "Esc doesn't close the screen mid-restore\n" + out);
        for (String restored : new String[]{"[R1]_Farm_Manual", "[R2]_Farm_Manual"}) {
            Path dir = game.resolve("saves").resolve(restored);
            assertEquals(Files.readString(game.resolve("saves/Farm/region/r.0.0.mca")), Files.readString(dir.resolve("region/r.0.0.mca")));
            assertTrue(Files.exists(dir.resolve("level.dat")));
            assertFalse(Files.exists(dir.resolve("session.lock")));
        }
    }

    @Test
    void managerFromTheWorldList() throws Exception {
        world(game, "Farm");
        run(game, "/bk\nwait 2", "--world", "Farm");
        // Without --world the run starts outside any world; the restored world then shows in the
        // world list and opens, and its level.dat holds the text Host.world wrote for Farm.
        String out = run(game, "worlds\nclick 📂\nscreen\nselect 2\nclick Restore\nwait 1\nclick Back\nscreen\nplay [R1]_Farm_Manual\nesc\nscreen");
        assertTrue(out.contains("[SCREEN] Backups"), out);
        assertTrue(out.contains("[SCREEN] Select World\n[SCREEN] text: Farm\n[SCREEN] text: [R1]_Farm_Manual\n"), out);
        assertTrue(out.contains("[SCREEN] Game Menu"), out);
        assertEquals("Farm", Files.readString(game.resolve("saves/[R1]_Farm_Manual/level.dat")));
    }
}
