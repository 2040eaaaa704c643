/*
 * Holds the mod's settings as public fields that Gson writes to and reads from bkups.json in the
 * Fabric config folder, pretty-printed with each field name as a key. load writes the defaults out
 * when no file exists yet and otherwise returns what the file holds; callers change fields and
 * then call save to keep them.
 */
package com.bk.bkups;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String backupPath = "bkups";
    public List<String> admins = new ArrayList<>();
    public String compression = "fast";
    public boolean autoEnabled = false;
    public int backupIntervalMinutes = 60;
    public boolean exitEnabled = false;
    public int minExitMinutes = 0;
    /**
     * Read as a count of backups or a size in gigabytes according to storageType, which the
     * commands accept as "backups" or "gb".
     */
    public int storageLimit = 10;
    public String storageType = "backups";
    public boolean trashEnabled = true;
    /**
     * A number of hours or of backups according to trashType, "hours" or "backups".
     */
    public int trashLimit = 24;
    public String trashType = "hours";
    public boolean reminderEnabled = true;
    public int reminderHours = 3;
    public boolean showProgress = true;
    public boolean hideManual = false;
    public boolean soundManual = true;
    public boolean hideAuto = false;
    public boolean soundAuto = false;
    public int pauseButtonLayout = 0;

    private static File getFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("bkups.json").toFile();
    }

    public static ModConfig load() {
        File file = getFile();
        if (!file.exists()) {
            ModConfig config = new ModConfig();
            config.save();
            return config;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return GSON.fromJson(reader, ModConfig.class);
        } catch (Exception e) {
            BkupsMod.LOGGER.error("Error leyendo config", e);
            return new ModConfig();
        }
    }

    public void save() {
        File file = getFile();
        // Creates the config folder first so the writer can open the file on a fresh install.
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            GSON.toJson(this, writer);
        } catch (Exception e) {
            BkupsMod.LOGGER.error("Error guardando config", e);
        }
    }
}
