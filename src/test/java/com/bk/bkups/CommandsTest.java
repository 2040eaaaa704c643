/*
 * Checks the chat commands end to end: each test builds a game folder, runs a console script
 * through Host.run in a child JVM and checks the printed output and the zips left under bkups.
 * Scripts mix commands with console directives such as tick, wait, quit, join, as, tab and key;
 * the waits give a started backup time to finish before the next step or the closing exit. The
 * @TempDir is new for each test, so each starts with default settings and no backups, while a
 * second run inside one test reuses the folder and the config the first run saved.
 */
package com.bk.bkups;

import static com.bk.bkups.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir
    Path game;

    @Test
    void manualBackupZipsTheWorld() throws Exception {
        world(game, "Farm");
        // Plain /bk names the zip after the world; /bk my/base uses the argument, with the slash
        // turned into an underscore.
        String out = run(game, "/bk\nwait 2\n/bk my/base\nwait 2", "--world", "Farm");
        List<String> zips = zips(game, "Manual");
        assertEquals(2, zips.size(), out);
        assertTrue(zips.get(0).matches("Farm_Manual_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.zip"), zips.get(0));
        assertTrue(zips.get(1).startsWith("my_base_Manual_"), zips.get(1));
        // Entries sit at the zip's root; session.lock is not written by Host.world, so it comes
        // from the world being open while it is zipped.
        assertEquals(List.of("level.dat", "region/r.0.0.mca", "session.lock"), entries(game.resolve("bkups/Manual").resolve(zips.get(0))));
        assertTrue(out.contains("[CHAT] [Bkups] Starting manual backup..."), out);
        assertTrue(out.contains("[ACTION BAR] Backing up... 100%"), out);
        assertTrue(out.contains("[CHAT] [Bkups] Backup saved: Manual/" + zips.get(0)), out);
        assertTrue(out.contains("[SOUND] block.note_block.chime master 1.0 1.0"), out);
    }

    @Test
    void autoBackupsRunEveryIntervalUntilOff() throws Exception {
        world(game, "Farm");
        // One minute is 1200 ticks at 20 ticks a second: after 1199 ticks no backup should start,
        // and the one extra tick reaches the interval. After auto off, 2400 ticks, two full
        // intervals, must add nothing, so exactly one Auto zip remains.
        String out = run(game, "/bkup auto on 1\ntick 1199\nwait 0.5\ntick 1\nwait 2\n/bkup auto off\ntick 2400\nwait 1", "--world", "Farm");
        assertTrue(out.contains("Auto backups on: every 1 minutes."), out);
        List<String> zips = zips(game, "Auto");
        assertEquals(1, zips.size(), out);
        assertTrue(zips.get(0).startsWith("Farm_Auto_"));
        // Matches soundAuto defaulting to false in ModConfig.
        assertFalse(out.contains("[SOUND]"), "auto backups are muted by default");
    }

    @Test
    void exitBackupIsNamedAfterTheWorld() throws Exception {
        world(game, "Farm");
        run(game, "/bkup exit on\nquit", "--world", "Farm");
        List<String> zips = zips(game, "Exit");
        assertEquals(1, zips.size());
        assertTrue(zips.get(0).startsWith("Farm_Exit_"), zips.get(0));
        // Quitting removes the lock file the open world held.
        assertFalse(Files.exists(game.resolve("saves/Farm/session.lock")));
        // The minimum is now 5 minutes, and a session that quits straight away never reaches it.
        run(game, "/bkup exit on 5\nquit", "--world", "Farm");
        assertEquals(1, zips(game, "Exit").size(), "a session shorter than the minimum makes no exit backup");
    }

    @Test
    void storageLimitMovesTheOldestToTrashAndKeepsFavourites() throws Exception {
        world(game, "Farm");
        zip(game, "Manual", "[Fav]Farm_Manual_2020-01-01_00-00-00.zip", 50);
        zip(game, "Manual", "Farm_Manual_2020-01-02_00-00-00.zip", 40);
        zip(game, "Auto", "Farm_Auto_2020-01-03_00-00-00.zip", 30);
        zip(game, "Exit", "Farm_Exit_2020-01-04_00-00-00.zip", 20);
        zip(game, "Manual", "Farm_Manual_2020-01-05_00-00-00.zip", 10);
        // The first two commands are rejected, for an unknown unit and for a count below 1. With a
        // limit of 2, the favourite is not counted and the rest are taken across Manual, Auto and
        // Exit by age: the 10- and 20-minute-old zips stay, and the 30- and 40-minute-old ones go
        // to the trash.
        String out = run(game, "/bkup storage 2 bytes\n/bkup storage 0 backups\n/bkup storage 2 backups\nwait 1", "--world", "Farm");
        assertTrue(out.contains("[CHAT] Invalid type. Use gb or backups."), out);
        assertTrue(out.contains("[CHAT] Integer must not be less than 1, found 0"), out);
        assertTrue(out.contains("Storage limit set to 2 backups."), out);
        assertEquals(List.of("Farm_Auto_2020-01-03_00-00-00.zip", "Farm_Manual_2020-01-02_00-00-00.zip"), zips(game, "trash"));
        assertEquals(List.of("Farm_Manual_2020-01-05_00-00-00.zip", "[Fav]Farm_Manual_2020-01-01_00-00-00.zip"), zips(game, "Manual"));
        assertEquals(List.of("Farm_Exit_2020-01-04_00-00-00.zip"), zips(game, "Exit"));
    }

    @Test
    void storageLimitInGigabytes() throws Exception {
        world(game, "Farm");
        for (int i = 1; i <= 3; i++) {
            Path zip = zip(game, "Manual", "Farm_Manual_" + i + ".zip", 0);
            try (var file = new java.io.RandomAccessFile(zip.toFile(), "rw")) {
                file.setLength(600L * 1024 * 1024); // sparse: large by length, empty on disk
            }
            Files.setLastModifiedTime(zip, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() - (10 - i) * 60000L));
        }
        String out = run(game, "/bkup trash off\n/bkup storage 1 gb\nwait 1\n/bkup status\nwait 1", "--world", "Farm");
        assertEquals(List.of("Farm_Manual_3.zip"), zips(game, "Manual"), out);
        assertTrue(out.contains("Storage: 0.59 GB / 1 GB"), out);
    }

    @Test
    void trashModesClearAndRecover() throws Exception {
        world(game, "Farm");
        zip(game, "trash", "Farm_Manual_old.zip", 3 * 60);
        zip(game, "trash", "Farm_Auto_mid.zip", 30);
        zip(game, "trash", "Farm_Exit_new.zip", 20);
        zip(game, "trash", "Farm_new.zip", 10);
        // Hours mode removes the 180-minute-old file, older than 2 hours. Accumulated backup mode
        // then keeps the newest 2 of the 3 left, dropping the 30-minute-old one.
        String out = run(game, "/bkup trash on 2 hours\nwait 1\n/bkup trash on 2 backups accumulated\nwait 1", "--world", "Farm");
        assertTrue(out.contains("Trash on: only the newest 2 backups are kept."), out);
        assertEquals(List.of("Farm_Exit_new.zip", "Farm_new.zip"), zips(game, "trash"));
        // Recover takes a quoted trash/ path or a bare name and picks the folder from the name:
        // _Exit_ goes to Exit and an untagged name to Manual. A ../ path is refused as not found.
        out = run(game, "/bkup trash recover \"trash/Farm_Exit_new.zip\"\n/bkup trash recover Farm_new.zip\n/bkup trash recover ../Manual/x.zip", "--world", "Farm");
        assertTrue(out.contains("Recovered Farm_Exit_new.zip to Exit."), out);
        assertTrue(out.contains("Recovered Farm_new.zip to Manual."), out);
        assertTrue(out.contains("[CHAT] [Bkups] File not found."), out);
        assertEquals(List.of("Farm_Exit_new.zip"), zips(game, "Exit"));
        zip(game, "trash", "Farm_Auto_a.zip", 10);
        zip(game, "trash", "Farm_Auto_b.zip", 5);
        // After one of the two trashed zips is recovered, clear deletes only the one left, hence
        // the count of 1.
        out = run(game, "/bkup trash recover Farm_Auto_a.zip\n/bkup trash clear", "--world", "Farm");
        assertEquals(List.of("Farm_Auto_a.zip"), zips(game, "Auto"));
        assertTrue(out.contains("Trash emptied: 1 files deleted."), out);
        assertEquals(List.of(), zips(game, "trash"));
    }

    @Test
    void trashBatchModeEmptiesTheWholeTrash() throws Exception {
        world(game, "Farm");
        zip(game, "trash", "a.zip", 30);
        zip(game, "trash", "b.zip", 20);
        // Plain backup mode, unlike accumulated, empties the whole trash once the count passes the
        // limit, and leaves it alone at exactly the limit.
        run(game, "/bkup trash on 2 backups\nwait 1", "--world", "Farm");
        assertEquals(2, zips(game, "trash").size(), "at the limit nothing goes");
        zip(game, "trash", "c.zip", 10);
        run(game, "/bkup trash on 2 backups\nwait 1", "--world", "Farm");
        assertEquals(List.of(), zips(game, "trash"));
    }

    @Test
    void deleteMovesToTrashThenDeletesForGood() throws Exception {
        world(game, "Farm");
        zip(game, "Manual", "a.zip", 10);
        zip(game, "Auto", "b.zip", 10);
        Files.writeString(game.resolve("outside.zip"), "x");
        // Deleting from Manual moves to the trash and deleting from the trash is final; the ../
        // path is refused and the outside file survives. With the trash off, deleting from Auto is
        // final too.
        String out = run(game, "/bkup delete \"Manual/a.zip\"\nwait 1\n/bkup delete trash/a.zip\n/bkup delete ../outside.zip\n/bkup trash off\n/bkup delete Auto/b.zip", "--world", "Farm");
        assertTrue(out.contains("Moved a.zip to the trash."), out);
        assertTrue(out.contains("Deleted a.zip permanently."), out);
        assertTrue(out.contains("Deleted b.zip permanently."), out);
        assertTrue(out.contains("[CHAT] [Bkups] File not found."), out);
        assertTrue(Files.exists(game.resolve("outside.zip")));
        assertEquals(List.of(), zips(game, "trash"));
        assertEquals(List.of(), zips(game, "Auto"));
    }

    @Test
    void pathMustExistAndGetsTheSubfolders() throws Exception {
        world(game, "Farm");
        Files.createDirectories(game.resolve("elsewhere"));
        // A missing folder is refused. Once the backup folder is set, all four subfolders are
        // created, and reset saves bkups back to the config file.
        String out = run(game, "/bkup path missing\n/bkup path elsewhere\n/bk\nwait 2\n/bkup path reset", "--world", "Farm");
        assertTrue(out.contains("That folder doesn't exist. Create it first."), out);
        assertTrue(out.contains("Backup folder set to: elsewhere"), out);
        assertTrue(out.contains("Backup folder reset to the default (bkups)."), out);
        for (String folder : new String[]{"Manual", "Auto", "Exit", "trash"}) assertTrue(Files.isDirectory(game.resolve("elsewhere").resolve(folder)));
        try (var files = Files.list(game.resolve("elsewhere/Manual"))) {
            assertEquals(1, files.count());
        }
        assertTrue(Files.readString(game.resolve("config/bkups.json")).contains("\"backupPath\": \"bkups\""));
    }

    @Test
    void heavyCompressionMakesSmallerZips() throws Exception {
        Path world = world(game, "Farm");
        StringBuilder text = new StringBuilder();
        java.util.Random random = new java.util.Random(1);
        // Random letters from an eight-letter alphabet, seeded so every run writes the same data;
        // this replaces the repeated text Host.world writes, so the two levels give zips of
        // different sizes.
        for (int i = 0; i < 200000; i++) text.append("abcdefgh".charAt(random.nextInt(8)));
        Files.writeString(world.resolve("region/r.0.0.mca"), text);
        run(game, "/bkup compression fast\n/bk fast\nwait 2\n/bkup compression heavy\n/bk heavy\nwait 2", "--world", "Farm");
        List<String> zips = zips(game, "Manual");
        assertEquals(2, zips.size());
        long fast = Files.size(game.resolve("bkups/Manual").resolve(zips.get(0)));
        long heavy = Files.size(game.resolve("bkups/Manual").resolve(zips.get(1)));
        assertTrue(heavy < fast, heavy + " < " + fast);
    }

    @Test
    void configHidesMutesAndSetsTheReminder() throws Exception {
        world(game, "Farm");
        // Turning the reminder off keeps its hours, which status still shows as 2 h.
        String out = run(game, "/bkup config manual hide mute\n/bkup config progress hide\n/bk\nwait 2\n/bkup config noti on 2\n/bkup config noti off\n/bkup status\nwait 1", "--world", "Farm");
        assertEquals(1, zips(game, "Manual").size());
        assertFalse(out.contains("Backup saved"), out);
        assertFalse(out.contains("[SOUND]"), out);
        assertFalse(out.contains("Backing up"), out);
        assertTrue(out.contains("Settings updated: manual = hide / mute"), out);
        assertTrue(out.contains("Reminder on: you'll be reminded after 2 hours without a backup."), out);
        assertTrue(out.contains("[CHAT] Noti: OFF (2 h)"), out);
        assertTrue(out.contains("[CHAT] Manual messages: Hidden, Muted"), out);
    }

    @Test
    void reminderComesOnceAfterTheHoursSet() throws Exception {
        world(game, "Farm");
        // One hour is 72000 ticks: after 71999 the screen still shows none and no reminder is
        // printed, and the next tick brings it. A further 80000 ticks, more than another hour,
        // must not repeat it, as the lastIndexOf check shows.
        String out = run(game, "/bkup config noti on 1\ntick 71999\nscreen\ntick 1\ntick 80000", "--world", "Farm");
        int first = out.indexOf("You've played for 1 hours without a backup. [Back up now] [click: run_command /bk]");
        assertTrue(first > out.indexOf("[SCREEN] none"), out);
        assertEquals(first, out.lastIndexOf("You've played for"), out);
        assertTrue(out.contains("[SOUND] block.note_block.pling master 1.0 0.5"), out);
    }

    @Test
    void statusAndHelp() throws Exception {
        world(game, "Farm");
        zip(game, "Manual", "a.zip", 1);
        String out = run(game, "/bkup status\nwait 1\n/bkup help\n/bkup help trash", "--world", "Farm");
        // These lines show the defaults in ModConfig: 60 minutes, a 0-minute exit minimum, 10
        // backups and a 24-hour trash.
        for (String line : new String[]{"[CHAT] Auto: OFF (every 60 min)", "[CHAT] Exit: OFF (min. 0 min)", "[CHAT] Storage: 1 / 10 backups",
                "[CHAT] Progress: Visible", "[CHAT] Trash: ON (24 h)", "[CHAT]  /bkup storage <num> <gb/backups> Limit backups by size or count.",
                "[CHAT] Use /bkup help <command> for details.", "[CHAT]  /bkup TRASH:", "[CHAT] /bkup trash on|off turns the trash on or off."}) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
        // No raw translation key may show up in place of its text.
        assertFalse(out.contains("text.bkups"), out);
    }

    @Test
    void adminsAreAllowedAndTold() throws Exception {
        world(game, "Farm");
        // The console acts as the world owner, named player, whose admin status can't be changed.
        // Alex is refused first, allowed after admin, refused again after unadmin, and allowed
        // after admin alex in lower case.
        String out = run(game, "join Alex\nas Alex /bk\n/bkup admin Alex\nas Alex /bkup status\nwait 1\n/bkup unadmin Alex\nas Alex /bkup status\n/bkup admin player\n/bkup unadmin Bob"
                + "\n/bkup admin alex\nas Alex /bkup status\nwait 1\n/bkup unadmin ALEX", "--world", "Farm");
        assertTrue(out.contains("[PACKET Alex] bkups:admin_sync [false]"), out);
        assertTrue(out.contains("[TO Alex] [CHAT] Unknown or incomplete command"), out);
        assertTrue(out.contains("[CHAT] [Bkups] Alex is now a backup admin."), out);
        assertTrue(out.contains("[TO Alex] [CHAT] [Bkups] You can now use the backup commands."), out);
        assertTrue(out.contains("[PACKET Alex] bkups:admin_sync [true]"), out);
        // Splitting with limit -1 gives one more piece than there are matches, so 2 means Alex saw
        // the status line twice.
        assertEquals(2, out.split("\\[TO Alex\\] \\[CHAT\\] Auto: OFF \\(every 60 min\\)", -1).length - 1, "names match in any case\n" + out);
        assertTrue(out.contains("[TO Alex] [CHAT] [Bkups] You can no longer use the backup commands."), out);
        assertEquals(2, out.split("\\[TO Alex\\] \\[CHAT\\] Unknown or incomplete command", -1).length - 1, out);
        assertTrue(out.contains("[CHAT] [Bkups] You can't change the admin status of the world owner."), out);
        assertTrue(out.contains("[CHAT] [Bkups] Bob is not on the admin list."), out);
        // At the end the config file holds no form of the name.
        assertFalse(Files.readString(game.resolve("config/bkups.json")).toLowerCase().contains("alex"));
    }

    @Test
    void tabCompletesBackupsTrashAndTopics() throws Exception {
        world(game, "Farm");
        zip(game, "Manual", "a b.zip", 1);
        zip(game, "trash", "t.zip", 1);
        // Delete offers backups from every folder, quoted because of the space; recover offers
        // only the trash; help completes the typed prefix to topic names.
        String out = run(game, "tab /bkup delete \ntab /bkup trash recover \ntab /bkup help st", "--world", "Farm");
        assertTrue(out.contains("[TAB] \"Manual/a b.zip\"\n[TAB] \"trash/t.zip\"\n[TAB] \"trash/t.zip\"\n[TAB] storage\n[TAB] status\n"), out);
    }

    @Test
    void quickBackupKey() throws Exception {
        world(game, "Farm");
        // The key binding starts the same manual backup as /bk.
        String out = run(game, "key key.bkups.quick_backup\nwait 2", "--world", "Farm");
        assertTrue(out.contains("Starting manual backup..."), out);
        assertEquals(1, zips(game, "Manual").size());
    }
}
