/*
 * Zips the running world into timestamped archives under a configurable backups folder, with
 * Manual, Auto, Exit and trash subfolders, and manages those archives through the bkup and bk
 * commands. onInitialize loads the shared static config, then hooks player join, server start,
 * stop and stopping, every tick, and command registration. Commands and the tick counter both
 * reach runBackup, which zips on a background future and then calls checkAndCleanStorage; that
 * method moves or deletes the oldest archives and then calls checkAndCleanTrash. The instance
 * counters are reset on each server start. When fileToRestore and targetLocation are both set at
 * server stop, that archive is unpacked into the target.
 */
package com.bk.bkups;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2540;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BkupsMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("bkups");
    /**
     * Read only by the SERVER_STOPPED handler, which acts only when both this and targetLocation
     * are non-null. Both are cleared in its finally block, so a restore that throws is not
     * attempted again at the next stop.
     */
    public static File fileToRestore = null;
    public static File targetLocation = null;
    /**
     * Assigned in onInitialize and read by nearly every method, including the static
     * getBackupsFolder. Any call that reaches config.backupPath before onInitialize has run will
     * throw a NullPointerException.
     */
    public static ModConfig config;
    /**
     * Ticks counted toward the next automatic backup. It only advances while autoEnabled is on and
     * server.method_3724() holds, and it is reset to zero when a backup fires. Turning auto off
     * does not clear it, so turning auto back on resumes from the earlier count.
     */
    private int ticks = 0;
    /**
     * Counts every tick, whatever the other conditions. At 6000 it wraps to zero and triggers a
     * trash check. With the 20 ticks per second that the other conversions in this class assume,
     * 6000 ticks is five minutes.
     */
    private int trashCheckTicks = 0;
    /**
     * Ticks since the server started, counted only while server.method_3724() holds. The reminder
     * compares it for exact equality with its target tick. The SERVER_STOPPING handler compares it
     * with minExitMinutes to decide whether an exit backup runs.
     */
    private int sessionTicks = 0;
    /**
     * Number of runBackup zips still in flight. It is raised before the async work starts and
     * lowered inside server.execute in that work's finally block. The level flag set in runBackup
     * is cleared only when this count drops back to zero.
     */
    private int runningBackups = 0;
    /**
     * Set by runBackup and cleared on server start. While it is true, the long-session reminder is
     * skipped. runBackupSync does not set it.
     */
    private boolean backupMadeThisSession = false;

    /**
     * Channel id "bkups:admin_sync". The join handler and the admin/unadmin commands send a packet
     * on it that holds one boolean, the player's current result from hasAdminPermission.
     */
    public static final class_2960 ADMIN_SYNC_ID = new class_2960("bkups", "admin_sync");

    // When config.backupPath is empty, it defaults to the root folder.
    public static File getBackupsFolder(MinecraftServer server) {
        // With no server, for example when called before one exists, the path is resolved against
        // the process working directory. A relative backupPath is resolved under the server
        // directory and an absolute one is used unchanged. Nothing is created here, so the
        // returned folder may not exist yet.
        File rootDir = (server != null) ? server.method_3831() : new File(".");
        return resolvePath(rootDir, config.backupPath);
    }

    /**
     * Creates the trash folder, and any missing parent folders including the backups root, on
     * every call. Even tab-completion through SUGGEST_TRASH can therefore create directories on
     * disk.
     */
    public static File getTrashFolder(MinecraftServer server) {
        File bkup = getBackupsFolder(server);
        File trash = new File(bkup, "trash");
        if (!trash.exists()) trash.mkdirs();
        return trash;
    }

    /**
     * An absolute pathStr ignores rootGameDir entirely. With pathStr "bkups", the result is
     * rootGameDir/bkups. Only the string is resolved; no existence check is made.
     */
    public static File resolvePath(File rootGameDir, String pathStr) {
        File f = new File(pathStr);
        if (f.isAbsolute()) return f;
        return new File(rootGameDir, pathStr);
    }

    /**
     * Offers every .zip in the Manual, Auto, Exit and trash subfolders as a double-quoted
     * "Folder/name.zip" string. The delete command takes a greedy string and executeDelete strips
     * the quotes, so a name with spaces or brackets still reaches resolveFile as one relative
     * path. Entries under "trash/" are what make executeDelete delete permanently instead of
     * moving.
     */
    private static final SuggestionProvider<class_2168> SUGGEST_BACKUPS = (context, builder) -> {
        File bkupsRoot = getBackupsFolder(context.getSource().method_9211());
        String[] subFolders = {"Manual", "Auto", "Exit", "trash"};
        for (String folder : subFolders) {
            File dir = new File(bkupsRoot, folder);
            if (dir.exists() && dir.isDirectory()) {
                // File.list returns null when the directory cannot be read, which is why the
                // result is null-checked before iterating.
                String[] files = dir.list((d, name) -> name.endsWith(".zip"));
                if (files != null) {
                    for (String file : files) builder.suggest("\"" + folder + "/" + file + "\"");
                }
            }
        }
        return builder.buildFuture();
    };

    /**
     * getTrashFolder has already created the folder, so the exists check only fails if creation
     * failed. Each suggestion carries the "trash/" prefix that executeRecover removes again.
     */
    private static final SuggestionProvider<class_2168> SUGGEST_TRASH = (context, builder) -> {
        File trashRoot = getTrashFolder(context.getSource().method_9211());
        if (trashRoot.exists() && trashRoot.isDirectory()) {
            String[] files = trashRoot.list((d, name) -> name.endsWith(".zip"));
            if (files != null) {
                for (String file : files) builder.suggest("\"trash/" + file + "\"");
            }
        }
        return builder.buildFuture();
    };

    private static final SuggestionProvider<class_2168> SUGGEST_HELP = (context, builder) -> {
        // These words are the topics accepted by "/bkup help <command>". showHelp appends the
        // chosen word, lowercased, to "text.bkups.help.detail." to form the translation key of the
        // detailed text.
        return class_2172.method_9253(new String[]{"bk", "auto", "exit", "storage", "path", "config", "delete", "admin", "status", "trash", "compression"}, builder);
    };

    @Override
    public void onInitialize() {
        // Loaded before any handler is registered, because every handler below reads the static
        // config.
        config = ModConfig.load();

        // Each player learns their admin status once on join, as a single boolean computed by the
        // same hasAdminPermission check that guards the commands. The admin and unadmin commands
        // send the same packet again when that status may have changed.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            boolean isAdmin = hasAdminPermission(handler.method_32311().method_5671());
            class_2540 buf = PacketByteBufs.create();
            buf.method_52964(isAdmin);
            sender.sendPacket(ADMIN_SYNC_ID, buf);
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // The handler runs on every server start in the same process, so counters, the pending
            // restore and the session flag from an earlier server cannot carry over into the next
            // one.
            sessionTicks = 0; ticks = 0; trashCheckTicks = 0; runningBackups = 0;
            fileToRestore = null; targetLocation = null; backupMadeThisSession = false;
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Runs only after the server has stopped, with these steps in order: unzip the archive
            // into the target, let ZipUtils.fixWorldFolderStructure adjust the unpacked layout,
            // then delete any session.lock found in the target. Any exception is logged and not
            // thrown again.
            if (fileToRestore != null && targetLocation != null) {
                try {
                    LOGGER.info("[Bkups] Restaurando backup...");
                    ZipUtils.unzip(fileToRestore.toPath(), targetLocation.toPath());
                    ZipUtils.fixWorldFolderStructure(targetLocation.toPath());
                    File lock = new File(targetLocation, "session.lock");
                    if (lock.exists()) lock.delete();
                    LOGGER.info("[Bkups] Restaurado en: " + targetLocation.getName());
                } catch (Exception e) {
                    LOGGER.error("Error crítico restaurando", e);
                } finally {
                    fileToRestore = null; targetLocation = null;
                }
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Brigadier evaluates requires for each source, so a source that fails
            // hasAdminPermission cannot run or see any subcommand below. Each subcommand returns 1
            // on success and 0 on the rejected cases.
            dispatcher.register(class_2170.method_9247("bkup")
                    .requires(this::hasAdminPermission)
                    .then(class_2170.method_9247("help")
                            .executes(context -> { showHelp(context.getSource(), null); return 1; })
                            .then(class_2170.method_9244("command", StringArgumentType.word())
                                    .suggests(SUGGEST_HELP)
                                    .executes(context -> {
                                        // The word is not checked against SUGGEST_HELP, so any
                                        // word produces a header and a lookup of the matching
                                        // detail key.
                                        showHelp(context.getSource(), StringArgumentType.getString(context, "command"));
                                        return 1;
                                    })
                            )
                    )
                    .then(class_2170.method_9247("admin")
                            .then(class_2170.method_9244("player", StringArgumentType.word())
                                    .suggests((c, b) -> class_2172.method_9265(c.getSource().method_9262(), b))
                                    .executes(context -> {
                                        String targetName = StringArgumentType.getString(context, "player");
                                        MinecraftServer server = context.getSource().method_9211();
                                        // When server.method_3724() holds, the name held by
                                        // server.method_43824() cannot be granted or revoked
                                        // through this command; the match ignores case. The
                                        // command then returns 0 with an error.
                                        if (server.method_3724() && targetName.equalsIgnoreCase(server.method_43824().getName())) {
                                            context.getSource().method_9213(getPrefix().method_10852(class_2561.method_43471("text.bkups.error.owner_protected").method_27692(class_124.field_1061)));
                                            return 0;
                                        }
                                        // Duplicates are detected without regard to case, so
                                        // "Steve" and "steve" never both end up in the list. The
                                        // name is stored exactly as typed.
                                        if (config.admins.stream().anyMatch(targetName::equalsIgnoreCase)) {
                                            context.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.admin.already", targetName)), false);
                                        } else {
                                            // Saved at once, so the grant survives restarts.
                                            // Players who are not online get their new status from
                                            // the join handler the next time they connect.
                                            config.admins.add(targetName);
                                            config.save();
                                            context.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.admin.added", targetName)), true);
                                            // Only an online player, found by exact name, is
                                            // notified and sent a fresh admin_sync packet,
                                            // followed by a call to method_9241 with that player.
                                            class_3222 target = server.method_3760().method_14566(targetName);
                                            if (target != null) {
                                                target.method_43496(getPrefix().method_10852(class_2561.method_43471("text.bkups.notify.granted")));
                                                // The status is recomputed instead of sent as true,
                                                // because hasAdminPermission also accepts other
                                                // grounds besides the admins list.
                                                boolean isAdmin = hasAdminPermission(target.method_5671());
                                                class_2540 buf = PacketByteBufs.create(); buf.method_52964(isAdmin);
                                                ServerPlayNetworking.send(target, ADMIN_SYNC_ID, buf);
                                                context.getSource().method_9211().method_3734().method_9241(target);
                                            }
                                        }
                                        return 1;
                                    })
                            )
                    )
                    .then(class_2170.method_9247("unadmin")
                            .then(class_2170.method_9244("player", StringArgumentType.word())
                                    .suggests((c, b) -> class_2172.method_9265(config.admins, b))
                                    .executes(context -> {
                                        String targetName = StringArgumentType.getString(context, "player");
                                        MinecraftServer server = context.getSource().method_9211();
                                        if (server.method_3724() && targetName.equalsIgnoreCase(server.method_43824().getName())) {
                                            context.getSource().method_9213(getPrefix().method_10852(class_2561.method_43471("text.bkups.error.owner_protected").method_27692(class_124.field_1061)));
                                            return 0;
                                        }
                                        // removeIf drops every entry that equals the name when
                                        // case is ignored. A name that matches nothing leads to
                                        // the not_found message, but the command still returns 1.
                                        if (config.admins.removeIf(targetName::equalsIgnoreCase)) {
                                            config.save();
                                            context.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.admin.removed", targetName)), true);
                                            class_3222 target = server.method_3760().method_14566(targetName);
                                            if (target != null) {
                                                target.method_43496(getPrefix().method_10852(class_2561.method_43471("text.bkups.notify.revoked")));
                                                // Being removed from the list does not by itself
                                                // make isAdmin false: a player who passes
                                                // method_9259(4) or the method_3724/method_19466
                                                // check is still reported as admin.
                                                boolean isAdmin = hasAdminPermission(target.method_5671());
                                                class_2540 buf = PacketByteBufs.create(); buf.method_52964(isAdmin);
                                                ServerPlayNetworking.send(target, ADMIN_SYNC_ID, buf);
                                                context.getSource().method_9211().method_3734().method_9241(target);
                                            }
                                        } else {
                                            context.getSource().method_9213(getPrefix().method_10852(class_2561.method_43469("text.bkups.admin.not_found", targetName).method_27692(class_124.field_1061)));
                                        }
                                        return 1;
                                    })
                            )
                    )
                    .then(class_2170.method_9247("compression")
                            .then(class_2170.method_9247("fast").executes(ctx -> {
                                // runBackup and runBackupSync pick BEST_COMPRESSION only for the
                                // exact string "heavy"; every other value zips with BEST_SPEED.
                                config.compression = "fast"; config.save();
                                ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.compression.set_fast")), false);
                                return 1;
                            }))
                            .then(class_2170.method_9247("heavy").executes(ctx -> {
                                config.compression = "heavy"; config.save();
                                ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.compression.set_heavy")), false);
                                return 1;
                            }))
                    )
                    .then(class_2170.method_9247("trash")
                            .then(class_2170.method_9247("on")
                                    .executes(ctx -> {
                                        // The bare "on" form keeps the stored trashLimit and
                                        // trashType and only turns the periodic check back on.
                                        config.trashEnabled = true;
                                        config.save();
                                        ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.trash.on_default")), false);
                                        return 1;
                                    })
                                    .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1))
                                            .then(class_2170.method_9247("hours")
                                                    .executes(ctx -> {
                                                        // integer(1) rejects amounts below 1. In "hours"
                                                        // mode, checkAndCleanTrash deletes archives whose
                                                        // lastModified is more than val hours old; for
                                                        // example, 24 gives a limit of 86,400,000 ms.
                                                        int val = IntegerArgumentType.getInteger(ctx, "amount");
                                                        config.trashEnabled = true; config.trashLimit = val; config.trashType = "hours";
                                                        config.save();
                                                        ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.trash.set_hours", val)), false);
                                                        // Applies the new rule right away on a background
                                                        // future instead of waiting up to 6000 ticks for the
                                                        // periodic check.
                                                        checkAndCleanTrash(ctx.getSource().method_9211());
                                                        return 1;
                                                    })
                                            )
                                            .then(class_2170.method_9247("backups")
                                                    .executes(ctx -> {
                                                        // In "backups" mode the trash is emptied as a batch.
                                                        // With val 5, a sixth archive arriving causes all
                                                        // six to be deleted, while five or fewer are kept.
                                                        int val = IntegerArgumentType.getInteger(ctx, "amount");
                                                        config.trashEnabled = true; config.trashLimit = val; config.trashType = "backups";
                                                        config.save();
                                                        ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.trash.set_backups_batch", val)), false);
                                                        checkAndCleanTrash(ctx.getSource().method_9211());
                                                        return 1;
                                                    })
                                                    .then(class_2170.method_9247("accumulated")
                                                            .executes(ctx -> {
                                                                // In "backups_accumulated" mode, only the oldest
                                                                // archives by lastModified go until val remain. With
                                                                // val 5 and 7 archives, the two oldest are deleted.
                                                                int val = IntegerArgumentType.getInteger(ctx, "amount");
                                                                config.trashEnabled = true; config.trashLimit = val; config.trashType = "backups_accumulated";
                                                                config.save();
                                                                ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.trash.set_backups_accumulated", val)), false);
                                                                checkAndCleanTrash(ctx.getSource().method_9211());
                                                                return 1;
                                                            })
                                                    )
                                            )
                                    )
                            )
                            .then(class_2170.method_9247("off")
                                    .executes(ctx -> {
                                        // With trash off, the periodic tick check skips cleaning,
                                        // executeDelete deletes files outright, and
                                        // checkAndCleanStorage deletes instead of moving.
                                        // checkAndCleanTrash still runs after every storage
                                        // cleanup and applies the stored trashType rule.
                                        config.trashEnabled = false; config.save();
                                        ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.trash.off")), false);
                                        return 1;
                                    })
                            )
                            .then(class_2170.method_9247("clear")
                                    .executes(ctx -> {
                                        // Deletes every entry that listFiles returns, not just
                                        // .zip files, and counts only the deletions that succeed.
                                        // A non-empty subfolder cannot be deleted by File.delete
                                        // and is not counted.
                                        File trash = getTrashFolder(ctx.getSource().method_9211());
                                        File[] files = trash.listFiles();
                                        int count = 0;
                                        if (files != null) for (File f : files) if (f.delete()) count++;
                                        final int finalCount = count;
                                        ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.trash.cleared", finalCount)), false);
                                        return 1;
                                    })
                            )
                            .then(class_2170.method_9247("recover")
                                    .then(class_2170.method_9244("file", StringArgumentType.greedyString())
                                            .suggests(SUGGEST_TRASH)
                                            .executes(ctx -> {
                                                // The argument is a greedy string, so quoted names
                                                // with spaces arrive whole; executeRecover removes
                                                // the quotes and the "trash/" prefix.
                                                executeRecover(ctx.getSource(), StringArgumentType.getString(ctx, "file"));
                                                return 1;
                                            })
                                    )
                            )
                    )
                    .then(class_2170.method_9247("auto")
                            .then(class_2170.method_9247("on")
                                    .executes(ctx -> { config.autoEnabled = true; config.backupIntervalMinutes = 60; config.save(); ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.enabled", 60)), false); return 1; })
                                    .then(class_2170.method_9244("minutes", IntegerArgumentType.integer(1))
                                            .executes(ctx -> { config.backupIntervalMinutes = IntegerArgumentType.getInteger(ctx, "minutes"); config.autoEnabled = true; config.save(); ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.enabled", config.backupIntervalMinutes)), false); return 1; })
                                    )
                            )
                            .then(class_2170.method_9247("off")
                                    .executes(ctx -> { config.autoEnabled = false; config.save(); ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.disabled")), false); return 1; })
                            )
                    )
                    .then(class_2170.method_9247("exit")
                            .then(class_2170.method_9247("on")
                                    .executes(ctx -> { config.exitEnabled = true; config.minExitMinutes = 0; config.save(); ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.exit_on_always")), false); return 1; })
                                    .then(class_2170.method_9244("minutes", IntegerArgumentType.integer(1))
                                            .executes(ctx -> { config.minExitMinutes = IntegerArgumentType.getInteger(ctx, "minutes"); config.exitEnabled = true; config.save(); ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.exit_on_min", config.minExitMinutes)), false); return 1; })
                                    )
                            )
                            .then(class_2170.method_9247("off")
                                    .executes(ctx -> { config.exitEnabled = false; config.save(); ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.exit_off")), false); return 1; })
                            )
                    )
                    .then(class_2170.method_9247("path")
                            .then(class_2170.method_9244("path_or_reset", StringArgumentType.greedyString())
                                    .executes(context -> {
                                        // Accepts either the word "reset" (any case) or a path.
                                        // Quote characters are removed so that quoted paths
                                        // containing spaces still work.
                                        String inputPath = StringArgumentType.getString(context, "path_or_reset");
                                        inputPath = inputPath.replace("\"", ""); // Safety
                                        File rootDir = context.getSource().method_9211().method_3831();

                                        // Reset always writes "bkups", which resolves relative to
                                        // the server directory, and creates the four subfolders
                                        // there.
                                        if (inputPath.equalsIgnoreCase("reset")) {
                                            config.backupPath = "bkups"; // Revert to default folder
                                            config.save();
                                            createStructure(resolvePath(rootDir, "bkups"));
                                            context.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.path_reset")), true);
                                            return 1;
                                        }

                                        // Only existence is checked, so an existing regular file
                                        // passes this test too. Archives already in the old
                                        // location are not moved.
                                        File targetDir = resolvePath(rootDir, inputPath);
                                        if (!targetDir.exists()) {
                                            context.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.error.path_not_found").method_27692(class_124.field_1061)), false);
                                            return 0;
                                        }

                                        config.backupPath = inputPath; // Save exactly what user wrote (Relative or Absolute)
                                        config.save();
                                        // Creates Manual, Auto, Exit and trash inside the new
                                        // root, so later backups and listings find their folders.
                                        createStructure(targetDir);
                                        context.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.path_set", config.backupPath)), true);
                                        return 1;
                                    })
                            )
                    )
                    .then(class_2170.method_9247("storage")
                            .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1))
                                    .then(class_2170.method_9244("type", StringArgumentType.word())
                                            .suggests((c, b) -> class_2172.method_9253(new String[]{"gb", "backups"}, b))
                                            .executes(ctx -> {
                                                // The type is lowercased before it is checked, so
                                                // "GB" and "Backups" are accepted. Any other word
                                                // returns 0 and leaves the config unchanged.
                                                int val = IntegerArgumentType.getInteger(ctx, "amount");
                                                String type = StringArgumentType.getString(ctx, "type").toLowerCase();
                                                if (!type.equals("gb") && !type.equals("backups")) {
                                                    ctx.getSource().method_9213(class_2561.method_43471("text.bkups.error.invalid_type"));
                                                    return 0;
                                                }
                                                // Saved first, then checkAndCleanStorage runs on a
                                                // background future. Lowering the limit can
                                                // therefore move or delete older archives as soon as
                                                // the command finishes.
                                                config.storageLimit = val; config.storageType = type; config.save();
                                                if(type.equals("gb")) ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.storage_set_gb", val)), false);
                                                else ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.storage_set_count", val)), false);
                                                // Cleanup runs even when the limit was raised, in
                                                // which case nothing is over the limit and only the
                                                // trash rule is applied.
                                                checkAndCleanStorage(ctx.getSource().method_9211());
                                                return 1;
                                            })
                                    )
                            )
                    )
                    .then(class_2170.method_9247("config")
                            .then(class_2170.method_9247("noti")
                                    .then(class_2170.method_9247("on")
                                            .executes(ctx -> { config.reminderEnabled = true; config.reminderHours = 3; config.save(); ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.config.noti_on", 3)), false); return 1; })
                                            .then(class_2170.method_9244("hours", IntegerArgumentType.integer(1))
                                                    .executes(ctx -> {
                                                        // The tick handler fires the reminder when
                                                        // sessionTicks equals hours × 72,000. For 3 hours
                                                        // that is tick 216,000 of the session.
                                                        int h = IntegerArgumentType.getInteger(ctx, "hours");
                                                        config.reminderEnabled = true; config.reminderHours = h; config.save();
                                                        ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.config.noti_on", h)), false);
                                                        return 1;
                                                    })
                                            )
                                    )
                                    .then(class_2170.method_9247("off")
                                            .executes(ctx -> { config.reminderEnabled = false; config.save(); ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.config.noti_off")), false); return 1; })
                                    )
                            )
                            .then(class_2170.method_9247("progress")
                                    .then(class_2170.method_9244("visibility", StringArgumentType.word())
                                            .suggests((c, b) -> class_2172.method_9253(new String[]{"hide", "show"}, b))
                                            .executes(ctx -> {
                                                // Only the exact word "hide" hides progress; "show"
                                                // or any other word turns it on.
                                                String vis = StringArgumentType.getString(ctx, "visibility").toLowerCase();
                                                boolean hide = vis.equals("hide");
                                                config.showProgress = !hide; config.save();
                                                ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.config_set", "progress", vis, "-")), false);
                                                return 1;
                                            })
                                    )
                            )
                            .then(class_2170.method_9244("category", StringArgumentType.word())
                                    .suggests((c, b) -> class_2172.method_9253(new String[]{"all", "manual", "auto"}, b))
                                    .then(class_2170.method_9244("visibility", StringArgumentType.word())
                                            .suggests((c, b) -> class_2172.method_9253(new String[]{"hide", "show"}, b))
                                            .then(class_2170.method_9244("sound", StringArgumentType.word())
                                                    .suggests((c, b) -> class_2172.method_9253(new String[]{"sound", "mute"}, b))
                                                    .executes(ctx -> {
                                                        // A category other than all, manual or auto changes
                                                        // no flag but is still saved and reported. Only the
                                                        // word "sound" enables sound; "mute" or anything
                                                        // else disables it. Choosing "all" also sets
                                                        // showProgress from the visibility word.
                                                        String cat = StringArgumentType.getString(ctx, "category").toLowerCase();
                                                        String vis = StringArgumentType.getString(ctx, "visibility").toLowerCase();
                                                        String snd = StringArgumentType.getString(ctx, "sound").toLowerCase();
                                                        boolean hide = vis.equals("hide"); boolean sound = snd.equals("sound");
                                                        if (cat.equals("all") || cat.equals("manual")) { config.hideManual = hide; config.soundManual = sound; }
                                                        if (cat.equals("all") || cat.equals("auto")) { config.hideAuto = hide; config.soundAuto = sound; }
                                                        if (cat.equals("all")) config.showProgress = !hide;
                                                        config.save();
                                                        ctx.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.config_set", cat, vis, snd)), false);
                                                        return 1;
                                                    })
                                            )
                                    )
                            )
                    )
                    .then(class_2170.method_9247("status")
                            .executes(context -> { showStatus(context.getSource()); return 1; })
                    )
                    .then(class_2170.method_9247("delete")
                            .then(class_2170.method_9244("file_path", StringArgumentType.greedyString())
                                    .suggests(SUGGEST_BACKUPS)
                                    .executes(context -> {
                                        // The path is passed on raw. executeDelete strips quotes
                                        // itself and also inspects the raw text for "trash/".
                                        executeDelete(context.getSource(), StringArgumentType.getString(context, "file_path"));
                                        return 1;
                                    })
                            )
                    )
            );

            // Uses the same permission check as /bkup. With no argument the archive name comes
            // from the world folder; otherwise the greedy custom_name is cleaned of reserved
            // filename characters in runBackup.
            dispatcher.register(class_2170.method_9247("bk")
                    .requires(this::hasAdminPermission)
                    .executes(context -> {
                        context.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.manual_start")), false);
                        runBackup(context.getSource().method_9211(), "Manual", null);
                        return 1;
                    })
                    .then(class_2170.method_9244("custom_name", StringArgumentType.greedyString())
                            .executes(context -> {
                                String customName = StringArgumentType.getString(context, "custom_name");
                                context.getSource().method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.manual_start")), false);
                                runBackup(context.getSource().method_9211(), "Manual", customName);
                                return 1;
                            })
                    )
            );
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            trashCheckTicks++;
            // Runs on every tick, whatever the other conditions, but only cleans when trash is
            // enabled; the counter wraps to zero either way.
            if (trashCheckTicks >= 6000) { trashCheckTicks = 0; if (config.trashEnabled) checkAndCleanTrash(server); }
            // Session time, the reminder and automatic backups all advance only while
            // server.method_3724() holds. Otherwise sessionTicks and ticks stay frozen.
            if (server.method_3724()) {
                sessionTicks++;
                if (config.reminderEnabled && !backupMadeThisSession && config.reminderHours > 0) {
                    // Uses long arithmetic. Because the test below is for equality, the reminder
                    // fires once per session at exactly that tick. Lowering reminderHours below
                    // the time already elapsed means it does not fire in that session.
                    long targetTicks = config.reminderHours * 60L * 60L * 20L;
                    if (sessionTicks == targetTicks) {
                        // The clickable part is yellow and underlined, and carries a click event
                        // and hover text that both hold "/bk".
                        class_2561 clickHere = class_2561.method_43471("text.bkups.warn_click").method_27694(s -> s.method_10977(class_124.field_1065).method_30938(true).method_10958(new class_2558(class_2558.class_2559.field_11750, "/bk")).method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("/bk"))));
                        class_2561 warnMsg = getPrefix().method_10852(class_2561.method_43469("text.bkups.warn_long_session", config.reminderHours).method_27692(class_124.field_1054)).method_10852(class_2561.method_43470(" ")).method_10852(clickHere);
                        for (class_3222 p : server.method_3760().method_14571()) {
                            p.method_43496(warnMsg);
                            // Each online player gets the warning and a sound at volume 1.0 and
                            // pitch 0.5.
                            p.method_17356(class_3417.field_14622.comp_349(), class_3419.field_15250, 1.0f, 0.5f);
                        }
                    }
                }
                if (config.autoEnabled) {
                    ticks++;
                    // The interval is minutes × 1,200 ticks; 60 minutes is 72,000 ticks. ticks is
                    // reset before runBackup, so a failing backup still waits a full interval
                    // before the next try.
                    if (ticks >= (config.backupIntervalMinutes * 20 * 60)) { ticks = 0; runBackup(server, "Auto", null); }
                }
            }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Exit backups need exitEnabled, server.method_3724(), and a session at least
            // minExitMinutes long; "exit on" without minutes sets 0, which always passes.
            // runBackupSync blocks this handler until the zip is written.
            if (config.exitEnabled && server.method_3724() && sessionTicks >= (config.minExitMinutes * 20 * 60)) {
                runBackupSync(server);
            }
        });
    }

    /**
     * mkdirs does nothing for folders that already exist, so calling this on an existing root only
     * fills in missing subfolders.
     */
    private void createStructure(File root) {
        if (!root.exists()) root.mkdirs();
        new File(root, "Manual").mkdirs();
        new File(root, "Auto").mkdirs();
        new File(root, "Exit").mkdirs();
        new File(root, "trash").mkdirs();
    }

    /**
     * Checks in order and stops at the first success: a source whose method_9228() is not a
     * class_3222 passes, then a player named in config.admins, then a source passing
     * method_9259(4), then a player accepted by method_19466 while method_3724() holds.
     */
    private boolean hasAdminPermission(class_2168 source) {
        if (!(source.method_9228() instanceof class_3222)) return true;
        class_3222 player = (class_3222) source.method_9228();
        // Names listed in config.admins pass regardless of operator level and capitalization.
        if (config.admins.stream().anyMatch(player.method_7334().getName()::equalsIgnoreCase)) return true;
        if (source.method_9259(4)) return true;
        if (source.method_9211().method_3724() && source.method_9211().method_19466(player.method_7334())) return true;
        return false;
    }

    /**
     * With no topic it prints the usage list framed by separator lines. With a topic, the word is
     * lowercased into the detail key and uppercased for the header; for example, "Trash" gives the
     * header " /bkup TRASH:" and the key "text.bkups.help.detail.trash".
     */
    private void showHelp(class_2168 source, String command) {
        source.method_9226(() -> class_2561.method_43470("§8§m----------------§r §f[Bkup Help] §r§8§m----------------"), false);
        source.method_9226(class_2561::method_43473, false);
        if (command == null) {
            source.method_9226(() -> class_2561.method_43470(" §e/bk [name] ").method_10852(class_2561.method_43471("text.bkups.help.bk").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup auto <on/off> [min] ").method_10852(class_2561.method_43471("text.bkups.help.auto").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup exit <on/off> [min] ").method_10852(class_2561.method_43471("text.bkups.help.exit").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup storage <num> <gb/backups> ").method_10852(class_2561.method_43471("text.bkups.help.storage").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup trash on/off ").method_10852(class_2561.method_43471("text.bkups.help.trash_toggle").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup trash on <X> hours/backups [accumulated] ").method_10852(class_2561.method_43471("text.bkups.help.trash_desc").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup trash clear ").method_10852(class_2561.method_43471("text.bkups.help.trash_clear").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup trash recover < file> ").method_10852(class_2561.method_43471("text.bkups.help.trash_recover").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup compression <fast/heavy> ").method_10852(class_2561.method_43471("text.bkups.help.compression").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup path <path_or_reset> ").method_10852(class_2561.method_43471("text.bkups.help.path").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup config <category> <show/hide> <sound/mute> ").method_10852(class_2561.method_43471("text.bkups.help.config").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup config noti <on/off> [hours] ").method_10852(class_2561.method_43471("text.bkups.help.config_noti").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup delete < file> ").method_10852(class_2561.method_43471("text.bkups.help.delete").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup admin/unadmin <player> ").method_10852(class_2561.method_43471("text.bkups.help.admin").method_27692(class_124.field_1068)), false);
            source.method_9226(() -> class_2561.method_43470(" §e/bkup status ").method_10852(class_2561.method_43471("text.bkups.help.status").method_27692(class_124.field_1068)), false);
            source.method_9226(class_2561::method_43473, false);
            source.method_9226(() -> class_2561.method_43471("text.bkups.help.footer_hint").method_27692(class_124.field_1054), false);
        } else {
            // The word is not validated, so an unknown topic prints a key that may have no
            // translation.
            String lowerCmd = command.toLowerCase();
            String key = "text.bkups.help.detail." + lowerCmd;
            source.method_9226(() -> class_2561.method_43470(" §e/bkup " + lowerCmd.toUpperCase() + ":"), false);
            source.method_9226(() -> class_2561.method_43471(key).method_27692(class_124.field_1080), false);
        }
        source.method_9226(() -> class_2561.method_43470("§8§m---------------------------------------------"), false);
    }

    /**
     * Quotes are stripped before resolving, and resolveFile returns null for any path whose
     * canonical form leaves the allowed root. Both null and missing files get the same not-found
     * message.
     */
    private void executeDelete(class_2168 source, String path) {
        String clean = path.replace("\"", "");
        File file = resolveFile(source.method_9211(), clean);
        if (file == null || !file.exists()) {
            source.method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.error.file_not_found").method_27692(class_124.field_1061)), false);
            return;
        }
        // The raw argument decides the mode. With trash on, an archive whose path lacks "trash/"
        // is moved into the trash, while one already in the trash, or any file when trash is off,
        // is deleted permanently.
        if (config.trashEnabled && !path.contains("trash/")) {
            File trashRoot = getTrashFolder(source.method_9211());
            File dest = new File(trashRoot, file.getName());
            // A same-named archive already in the trash is deleted first, so the newer copy
            // replaces it.
            if (dest.exists()) dest.delete();
            if (file.renameTo(dest)) {
                source.method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.trash.moved", file.getName())), false);
                // After a move, the trash rule runs on the larger trash and storage is checked
                // again. A permanent delete below runs neither.
                checkAndCleanTrash(source.method_9211());
                checkAndCleanStorage(source.method_9211());
            } else {
                source.method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.delete_error").method_27692(class_124.field_1061)), false);
            }
        } else {
            if (file.delete()) {
                source.method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.delete_success", file.getName())), false);
            } else {
                source.method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.delete_error").method_27692(class_124.field_1061)), false);
            }
        }
    }

    /**
     * The leading "trash/" (six characters) is removed, and the name is resolved under the trash
     * folder. isInside then rejects any name whose canonical path climbs out of it.
     */
    private void executeRecover(class_2168 source, String path) {
        String clean = path.replace("\"", "");
        File trashRoot = getTrashFolder(source.method_9211());
        String fileName = clean.startsWith("trash/") ? clean.substring(6) : clean;
        File file = new File(trashRoot, fileName);
        if (!isInside(trashRoot, file) || !file.exists()) {
            source.method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.error.file_not_found").method_27692(class_124.field_1061)), false);
            return;
        }
        String destFolder;
        // The destination comes from the type tag that runBackup places in the name, so
        // "Castle_Auto_<time>.zip" goes back to Auto. A name with no tag goes to Manual.
        if (fileName.contains("_Auto_")) destFolder = "Auto";
        else if (fileName.contains("_Exit_")) destFolder = "Exit";
        else if (fileName.contains("_Manual_")) destFolder = "Manual";
        else destFolder = "Manual";
        File targetDir = new File(getBackupsFolder(source.method_9211()), destFolder);
        if (!targetDir.exists()) targetDir.mkdirs();
        File dest = new File(targetDir, fileName);
        // An archive with the same name is never overwritten; the recovery stops and the file
        // stays in the trash.
        if (dest.exists()) {
            source.method_9226(() -> getPrefix().method_10852(class_2561.method_43470("File already exists in destination: " + destFolder).method_27692(class_124.field_1061)), false);
            return;
        }
        if (file.renameTo(dest)) {
            source.method_9226(() -> getPrefix().method_10852(class_2561.method_43469("text.bkups.trash.recovered", fileName, destFolder)), false);
            // The restored archive counts toward the storage limit again, so this check may move
            // the oldest archive back into the trash.
            checkAndCleanStorage(source.method_9211());
        } else {
            source.method_9226(() -> getPrefix().method_10852(class_2561.method_43471("text.bkups.error.move_failed").method_27692(class_124.field_1061)), false);
        }
    }

    /**
     * Runs on a background future and only reads configuration, so callers continue at once. The
     * list is sorted oldest first by lastModified. An unknown trashType deletes nothing, and an
     * empty or unreadable folder returns early.
     */
    private void checkAndCleanTrash(MinecraftServer server) {
        CompletableFuture.runAsync(() -> {
            try {
                File trashRoot = getTrashFolder(server);
                File[] files = trashRoot.listFiles(f -> f.getName().endsWith(".zip"));
                if (files == null || files.length == 0) return;
                List<File> trashFiles = new ArrayList<>(Arrays.asList(files));
                trashFiles.sort(Comparator.comparingLong(File::lastModified));
                if (config.trashType.equals("hours")) {
                    long now = System.currentTimeMillis();
                    // For example, a trashLimit of 48 hours is 172,800,000 ms. Files with exactly
                    // that age are kept, because the comparison is strictly greater.
                    long limitMillis = config.trashLimit * 3600000L;
                    for (File f : trashFiles) if (now - f.lastModified() > limitMillis) f.delete();
                } else if (config.trashType.equals("backups")) {
                    if (trashFiles.size() > config.trashLimit) for (File f : trashFiles) f.delete();
                } else if (config.trashType.equals("backups_accumulated")) {
                    while (trashFiles.size() > config.trashLimit) {
                        File oldest = trashFiles.remove(0);
                        oldest.delete();
                    }
                }
            } catch (Exception e) { LOGGER.error("Error limpiando papelera", e); }
        });
    }

    /**
     * Paths beginning with "Legacy/" are resolved under the server directory's "backups" folder;
     * every other path is resolved under the configured backups root. Any path whose canonical
     * form leaves its root returns null.
     */
    private File resolveFile(MinecraftServer server, String path) {
        if (path.startsWith("Legacy/")) {
            File root = server.method_3831();
            File legacyRoot = new File(root, "backups");
            // replace removes every "Legacy/" in the string, not only the leading one, before the
            // path is joined.
            File legacyFile = new File(root, "backups/" + path.replace("Legacy/", ""));
            return isInside(legacyRoot, legacyFile) ? legacyFile : null;
        }
        File bkupsRoot = getBackupsFolder(server);
        File file = new File(bkupsRoot, path);
        return isInside(bkupsRoot, file) ? file : null;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links first. The base itself does
     * not count as inside, and any IOException while canonicalizing counts as outside. For
     * example, "Manual/../../x.zip" resolves above the root and returns false.
     */
    private static boolean isInside(File base, File file) {
        try {
            java.nio.file.Path basePath = base.getCanonicalFile().toPath();
            java.nio.file.Path filePath = file.getCanonicalFile().toPath();
            return filePath.startsWith(basePath) && !filePath.equals(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private class_5250 getPrefix() { return class_2561.method_43471("text.bkups.prefix"); }

    /**
     * Sizes and counts are gathered on a background future, and the messages are also sent from
     * that thread. The storage line shows gigabytes or an archive count depending on storageType,
     * compared against the same storageLimit.
     */
    private void showStatus(class_2168 source) {
        CompletableFuture.runAsync(() -> {
            boolean isGB = config.storageType.equals("gb");
            long currentBytes = calculateTotalSize(source.method_9211());
            int currentCount = calculateTotalCount(source.method_9211());
            // Divides by 1024³; for example, 1,610,612,736 bytes becomes 1.5 and is shown as
            // "1.50".
            double currentGB = currentBytes / (1024.0 * 1024.0 * 1024.0);
            class_2561 on = class_2561.method_43471("text.bkups.on"); class_2561 off = class_2561.method_43471("text.bkups.off");
            class_2561 manualVis = config.hideManual ? class_2561.method_43471("text.bkups.hidden") : class_2561.method_43471("text.bkups.visible");
            class_2561 manualSndComp = config.soundManual ? class_2561.method_43471("text.bkups.sound") : class_2561.method_43471("text.bkups.mute");
            class_2561 autoVis = config.hideAuto ? class_2561.method_43471("text.bkups.hidden") : class_2561.method_43471("text.bkups.visible");
            class_2561 autoSndComp = config.soundAuto ? class_2561.method_43471("text.bkups.sound") : class_2561.method_43471("text.bkups.mute");
            class_2561 progressVis = config.showProgress ? class_2561.method_43471("text.bkups.visible") : class_2561.method_43471("text.bkups.hidden");

            source.method_9226(() -> class_2561.method_43470("§7--- ").method_10852(getPrefix()).method_27693("§7---"), false);
            source.method_9226(() -> class_2561.method_43469("text.bkups.status.auto", config.autoEnabled ? on : off, config.backupIntervalMinutes), false);
            source.method_9226(() -> class_2561.method_43469("text.bkups.status.exit", config.exitEnabled ? on : off, config.minExitMinutes), false);
            if (isGB) source.method_9226(() -> class_2561.method_43469("text.bkups.status.storage_gb", String.format("%.2f", currentGB), config.storageLimit), false);
            else source.method_9226(() -> class_2561.method_43469("text.bkups.status.storage_count", currentCount, config.storageLimit), false);
            source.method_9226(() -> class_2561.method_43469("text.bkups.status.notif_manual", manualVis, manualSndComp), false);
            source.method_9226(() -> class_2561.method_43469("text.bkups.status.notif_auto", autoVis, autoSndComp), false);
            source.method_9226(() -> class_2561.method_43469("text.bkups.status.notif_progress", progressVis), false);
            source.method_9226(() -> class_2561.method_43470("Noti: ").method_10852(config.reminderEnabled ? on : off).method_10852(class_2561.method_43470(" (" + config.reminderHours + " h)").method_27692(class_124.field_1068)), false);
            class_5250 trashInfo = class_2561.method_43470("Trash: ").method_27692(class_124.field_1068).method_10852(config.trashEnabled ? on : off);
            // The trash detail in parentheses appears only when trash is enabled, and only for the
            // three known trashType values.
            if (config.trashEnabled) {
                class_5250 details = class_2561.method_43470(" (").method_27692(class_124.field_1068);
                if (config.trashType.equals("hours")) details.method_10852(class_2561.method_43470(config.trashLimit + " h").method_27692(class_124.field_1068));
                else if (config.trashType.equals("backups")) details.method_10852(class_2561.method_43470(config.trashLimit + " backups batch").method_27692(class_124.field_1068));
                else if (config.trashType.equals("backups_accumulated")) details.method_10852(class_2561.method_43470(config.trashLimit + " backups accumulated").method_27692(class_124.field_1068));
                details.method_10852(class_2561.method_43470(")").method_27692(class_124.field_1068));
                trashInfo.method_10852(details);
            }
            source.method_9226(() -> trashInfo, false);
            source.method_9226(() -> class_2561.method_43470("§7--------------------"), false);
        });
    }

    /**
     * Sums the .zip files in Manual, Auto and Exit only, so trash is left out. "[Fav]" archives
     * are included here, although checkAndCleanStorage never removes them.
     */
    private long calculateTotalSize(MinecraftServer server) {
        File root = getBackupsFolder(server);
        if (!root.exists()) return 0;
        long total = 0; for (String t : new String[]{"Manual", "Auto", "Exit"}) { File f = new File(root, t); File[] files = f.listFiles(file -> file.getName().endsWith(".zip")); if (files != null) for (File file : files) total += file.length(); }
        return total;
    }

    /**
     * Counts the same files as calculateTotalSize, including "[Fav]" archives, so the status count
     * can exceed what checkAndCleanStorage compares against its limit.
     */
    private int calculateTotalCount(MinecraftServer server) {
        File root = getBackupsFolder(server);
        if (!root.exists()) return 0;
        int total = 0; for (String t : new String[]{"Manual", "Auto", "Exit"}) { File f = new File(root, t); File[] files = f.listFiles(file -> file.getName().endsWith(".zip")); if (files != null) total += files.length; }
        return total;
    }

    /**
     * Collects the .zip files from Manual, Auto and Exit, skipping names that start with "[Fav]",
     * so favorites neither count toward the limit nor get removed. They are sorted oldest first
     * and removed until the limit holds; afterwards the trash rule runs on whatever was moved in.
     */
    private void checkAndCleanStorage(MinecraftServer server) {
        CompletableFuture.runAsync(() -> {
            try {
                File root = getBackupsFolder(server);
                if (!root.exists()) return;
                List<File> all = new ArrayList<>();
                long currentSize = 0;
                for (String t : new String[]{"Manual", "Auto", "Exit"}) {
                    File f = new File(root, t);
                    File[] files = f.listFiles(file -> file.getName().endsWith(".zip"));
                    if (files != null) for (File file : files) { if (!file.getName().startsWith("[Fav]")) { all.add(file); currentSize += file.length(); } }
                }
                all.sort(Comparator.comparingLong(File::lastModified));
                boolean isGB = config.storageType.equals("gb");
                if (isGB) {
                    // Converts gigabytes to bytes in long arithmetic; a limit of 2 gives
                    // 2,147,483,648 bytes.
                    long limitBytes = config.storageLimit * 1024L * 1024L * 1024L;
                    // Each pass takes the oldest file off the list, so the loop ends even if files
                    // cannot be moved or deleted. In that case currentSize is not reduced and the
                    // next-oldest file is tried.
                    while (currentSize > limitBytes && !all.isEmpty()) {
                        File oldest = all.remove(0); long size = oldest.length();
                        // With trash on, the archive is moved over any same-named trash file. If
                        // the rename fails, control falls through to a plain delete of that
                        // archive.
                        if (config.trashEnabled) { File trashRoot = getTrashFolder(server); File dest = new File(trashRoot, oldest.getName()); if(dest.exists()) dest.delete(); if(oldest.renameTo(dest)) { currentSize -= size; continue; } }
                        if (oldest.delete()) currentSize -= size;
                    }
                } else {
                    int limitCount = config.storageLimit;
                    // With a limit of 3 and five non-favorite archives, the two oldest are moved
                    // to trash, or deleted when trash is off.
                    while (all.size() > limitCount) {
                        File oldest = all.remove(0);
                        if (config.trashEnabled) { File trashRoot = getTrashFolder(server); File dest = new File(trashRoot, oldest.getName()); if(dest.exists()) dest.delete(); if (oldest.renameTo(dest)) continue; }
                        oldest.delete();
                    }
                }
                checkAndCleanTrash(server);
            } catch (Exception e) { LOGGER.error("Error limpieza", e); }
        });
    }

    /**
     * Removes naming parts in a fixed order: "[Fav]" anywhere, then a trailing timestamp, then a
     * trailing type tag with an optional number, then a leading "[Rn]_", then a leading "bk_". The
     * timestamp must go first so that the type tag becomes the suffix. For example,
     * "[R2]_bk_Castle_Restored_1" becomes "Castle". A bare "." becomes "World".
     */
    public static String getCleanName(String rawName) {
        String name = rawName;
        name = name.replace("[Fav]", "");
        name = name.replaceAll("_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}$", "");
        name = name.replaceAll("_(Manual|Auto|Exit|Restored)(_\\d+)?$", "");
        name = name.replaceAll("^\\[R\\d+\\]_", "");
        if (name.startsWith("bk_")) name = name.substring(3);
        if (name.equals(".")) return "World";
        return name;
    }

    /**
     * method_39218(true, true, true) is called on the calling thread before anything else. The
     * counter and session flag are also updated there, and only the zipping, naming and cleanup
     * happen on a background future.
     */
    private void runBackup(MinecraftServer server, String type, String customName) {
        server.method_39218(true, true, true);
        // The flag is set on every level for the whole async zip and cleared only in the finally
        // block below once no other backup is zipping, so every exit path must keep that reset.
        for (class_3218 level : server.method_3738()) level.field_13957 = true;
        runningBackups++;
        backupMadeThisSession = true;

        CompletableFuture.runAsync(() -> {
            try {
                File bkupsRoot = getBackupsFolder(server);
                File typeFolder = new File(bkupsRoot, type);
                if (!typeFolder.exists()) typeFolder.mkdirs();

                // If the world path ends in "." or has no name, the name from
                // method_27728().method_150() is used instead, so the archive name never starts
                // from ".".
                String actualFolderName = server.method_27050(class_5218.field_24188).getFileName().toString();
                if (actualFolderName.equals(".") || actualFolderName.isEmpty()) actualFolderName = server.method_27728().method_150();

                String baseName;
                if (customName != null && !customName.trim().isEmpty()) {
                    // Windows-reserved filename characters are replaced by underscores; for
                    // example, "My/World?" becomes "My_World_". The R prefix below still comes
                    // from the folder name, not from the custom name.
                    baseName = customName.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
                } else {
                    baseName = getCleanName(actualFolderName);
                }

                int currentR = 0;
                // A folder named "[R1]_Castle" produces "[R2]_Castle_Manual_<time>.zip". A missing
                // prefix or "[R0]_" adds none. A number too large for an int makes parseInt throw,
                // which ends up in the catch below.
                Matcher m = Pattern.compile("^\\[R(\\d+)\\]_").matcher(actualFolderName);
                if (m.find()) currentR = Integer.parseInt(m.group(1));
                String rPrefix = (currentR > 0) ? String.format("[R%d]_", currentR + 1) : "";
                // The timestamp has one-second resolution, and the type sits between the name and
                // the time, which is the "_Auto_"-style tag that executeRecover looks for.
                String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                String zipName = String.format("%s%s_%s_%s.zip", rPrefix, baseName, type, time);
                File dest = new File(typeFolder, zipName);

                File sourceWorldDir = server.method_27050(class_5218.field_24188).toFile();

                int compressionLevel = java.util.zip.Deflater.BEST_SPEED;
                if (config.compression.equals("heavy")) compressionLevel = java.util.zip.Deflater.BEST_COMPRESSION;

                // The callback receives a percentage from the zip thread and posts each update to
                // the server thread. showProgress is re-read on every callback, so changing it
                // mid-backup takes effect at once.
                ZipUtils.zipFolder(sourceWorldDir.toPath(), dest.toPath(), compressionLevel, (percent) -> {
                    if (!config.showProgress) return;
                    server.execute(() -> {
                        class_2561 barMsg = class_2561.method_43469("text.bkups.progress", percent);
                        for (class_3222 player : server.method_3760().method_14571()) {
                            player.method_7353(barMsg, true);
                        }
                    });
                });

                // Runs after the new archive is written; being the newest file, it is the last one
                // removed when over the limit.
                checkAndCleanStorage(server);
                // The notification is built and sent through server.execute, and any type other
                // than "Manual" uses the auto settings for hiding and sound.
                server.execute(() -> {
                    boolean isManual = type.equals("Manual");
                    boolean hide = (isManual && config.hideManual) || (!isManual && config.hideAuto);
                    boolean sound = (isManual && config.soundManual) || (!isManual && config.soundAuto);

                    if (!hide) {
                        String cleanPath = dest.getAbsolutePath().replace("\\", "/");
                        class_5250 safeFileComp = class_2561.method_43470(type + "/" + dest.getName()).method_27694(s -> s.method_36139(0x55FF55));
                        // Players who pass hasAdminPermission get the underlined version, whose
                        // hover text and click event carry the absolute path with forward slashes.
                        // Everyone else gets only "Type/name.zip".
                        class_5250 adminFileComp = class_2561.method_43470(type + "/" + dest.getName())
                                .method_27694(s -> s.method_36139(0x55FF55).method_30938(true)
                                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43471("text.bkups.hover_path").method_10852(class_2561.method_43470("\n" + cleanPath).method_27692(class_124.field_1054))))
                                        .method_10958(new class_2558(class_2558.class_2559.field_21462, cleanPath))
                                );
                        class_2561 safeMsg = class_2561.method_43473().method_10852(getPrefix()).method_10852(class_2561.method_43471("text.bkups.success")).method_10852(safeFileComp);
                        class_2561 adminMsg = class_2561.method_43473().method_10852(getPrefix()).method_10852(class_2561.method_43471("text.bkups.success")).method_10852(adminFileComp);
                        for(class_3222 p : server.method_3760().method_14571()) {
                            if (hasAdminPermission(p.method_5671())) p.method_43496(adminMsg); else p.method_43496(safeMsg);
                            // Sends an empty component with true to each player, replacing the
                            // last progress message.
                            p.method_7353(class_2561.method_43473(), true);
                        }
                    }
                    if (sound) {
                        for(class_3222 player : server.method_3760().method_14571()) {
                            player.method_17356(class_3417.field_14725.comp_349(), class_3419.field_15250, 1.0f, 1.0f);
                        }
                    }
                });
            } catch (Exception e) { LOGGER.error("Error backup", e); } finally {
                // Runs after success or failure. Decrementing inside server.execute keeps the
                // counter changes on the server thread. With two overlapping backups, the first to
                // finish brings the count to 1 and leaves the flag set; the second brings it to 0
                // and clears it.
                server.execute(() -> { if (--runningBackups == 0) for (class_3218 level : server.method_3738()) level.field_13957 = false; });
            }
        });
    }

    /**
     * Exit backup that blocks the caller until the zip is written. It does not report progress,
     * touch runningBackups or the level flag, or set backupMadeThisSession. It names the archive
     * the way runBackup does, with type "Exit" and no custom name, and errors are only logged.
     */
    private void runBackupSync(MinecraftServer server) {
        try {
            server.method_39218(true, true, true);
            File bkupsRoot = getBackupsFolder(server);
            File f = new File(bkupsRoot, "Exit");
            if (!f.exists()) f.mkdirs();
            String folderName = server.method_27050(class_5218.field_24188).getFileName().toString();
            if (folderName.equals(".") || folderName.isEmpty()) folderName = server.method_27728().method_150();
            String baseName = getCleanName(folderName);
            int currentR = 0;
            Matcher m = Pattern.compile("^\\[R(\\d+)\\]_").matcher(folderName);
            if (m.find()) currentR = Integer.parseInt(m.group(1));
            String rPrefix = (currentR > 0) ? String.format("[R%d]_", currentR + 1) : "";
            String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            String zipName = String.format("%s%s_Exit_%s.zip", rPrefix, baseName, time);
            File dest = new File(f, zipName);
            File sourceWorldDir = server.method_27050(class_5218.field_24188).toFile();
            int compressionLevel = java.util.zip.Deflater.BEST_SPEED;
            if (config.compression.equals("heavy")) compressionLevel = java.util.zip.Deflater.BEST_COMPRESSION;
            // Passing null as the progress callback means no progress is reported while zipping.
            ZipUtils.zipFolder(sourceWorldDir.toPath(), dest.toPath(), compressionLevel, null);
            // Unlike the zip, this cleanup runs on a background future and is not waited for
            // before the method returns.
            checkAndCleanStorage(server);
        } catch (Exception e) { LOGGER.error("Error backup salida", e); }
    }
}
