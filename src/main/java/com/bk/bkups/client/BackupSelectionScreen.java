/*
 * Lists backup zip files from the configured backup folder and a fixed legacy "backups" folder,
 * and lets the user favourite, trash, recover, delete or restore them. method_25426 builds the
 * widgets and a BackupList. Each action that changes files ends by calling reloadBackups with the
 * current search text, filterMode, showingTrash and isTreeView, and usually also
 * updateStorageText. A restore runs performRestore on its own thread; isRestoring blocks the other
 * actions and closing until the result comes back through field_22787.execute. Icon textures read
 * from each zip's icon.png live in static caches that are released when the screen closes.
 */
package com.bk.bkups.client;

import com.bk.bkups.BkupsMod;
import com.bk.bkups.ZipUtils;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5244;
import net.minecraft.class_526;
import net.minecraft.class_7919;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class BackupSelectionScreen extends class_437 {
    /**
     * The screen to go back to in method_25419. When it is a class_526, a fresh class_526 over a
     * new class_442 is opened instead of this instance.
     */
    private final class_437 parent;
    /**
     * When false, method_25426 clears field_22787.field_1687 before it builds the widgets.
     */
    private final boolean fromInGame;
    private BackupList list;
    private class_4185 restoreButton, deleteButton, favoriteButton;
    private class_342 searchBox;
    private class_4185 filterButton;
    private class_4185 trashButton;
    private class_4185 treeButton;
    /**
     * Cycles through 0 to 4: 0 means every folder, 1 Manual, 2 Auto, 3 Exit and 4 the legacy
     * "backups" folder. getFilterText and shouldCheck both depend on this mapping, so they must
     * change together.
     */
    private int filterMode = 0; 
    /**
     * Set by startRestoreProcess and cleared only in the worker's callbacks. While it is true, the
     * button handlers, the double-click path and method_25419 all do nothing.
     */
    private boolean isRestoring = false;
    /**
     * In trash mode the list shows only the "trash" folder, the primary button recovers instead of
     * restoring, the filter button is disabled and the favourite button stays off.
     */
    private boolean showingTrash = false;
    private boolean isTreeView = true; 

    /**
     * These three strings are rebuilt by updateStorageText and drawn as they are by method_25394,
     * so they show stale values until the next recount.
     */
    private String storageText = "";
    private String favoritesText = "";
    private String trashCountText = ""; 
    private int trashCount = 0; 

    /**
     * Gives two fixed decimals, so 1.5 GB is shown as "1.50".
     */
    private static final DecimalFormat DF = new DecimalFormat("0.00");
    /**
     * Keyed by absolute file path. Both maps are static, so every instance of the screen shares
     * them until method_25419 clears them. iconCache also stores DEFAULT_ICON for zips without a
     * usable icon. textureCache holds only the textures actually created, so that they can be
     * closed.
     */
    private static final Map<String, class_2960> iconCache = new HashMap<>();
    private static final Map<String, class_1043> textureCache = new HashMap<>();
    /**
     * The fallback icon, used when a zip has no icon.png, fails to open or has an icon that cannot
     * be read.
     */
    private static final class_2960 DEFAULT_ICON = new class_2960("textures/misc/unknown_server.png");

    
    /**
     * Defaults fromInGame to false, so method_25426 will clear field_22787.field_1687.
     */
    public BackupSelectionScreen(class_437 parent) { this(parent, false); }
    public BackupSelectionScreen(class_437 parent, boolean fromInGame) {
        super(class_2561.method_43471("text.bkups.gui.title"));
        this.parent = parent;
        this.fromInGame = fromInGame;
    }

    @Override
    protected void method_25426() {
        if (!fromInGame) {
            this.field_22787.field_1687 = null; 
        }
        
        this.searchBox = new class_342(this.field_22793, this.field_22789 / 2 - 95, 30, 140, 20, class_2561.method_43471("text.bkups.gui.search"));
        // Every text change reloads the list with the new search text. The responder reads
        // this.list only when it fires, so it depends on the list being assigned further down in
        // this method before the text can change.
        this.searchBox.method_1863(text -> this.list.reloadBackups(text, filterMode, showingTrash, isTreeView));
        this.method_37063(this.searchBox);

        this.filterButton = this.method_37063(class_4185.method_46430(getFilterText(), btn -> {
                    // Steps the mode forward and wraps it, so from 4 (legacy) the next click gives
                    // 0 (all).
                    this.filterMode = (this.filterMode + 1) % 5; 
                    btn.method_25355(getFilterText());
                    this.list.reloadBackups(this.searchBox.method_1882(), filterMode, showingTrash, isTreeView);
                }).method_46434(this.field_22789 / 2 + 55, 30, 100, 20).method_46431());

        this.trashButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("🗑"), 
                button -> {
                    // Switching views keeps the search text and filterMode. reloadBackups ignores
                    // the type filter in trash view, which is why the filter button is disabled
                    // and shows "---" there.
                    showingTrash = !showingTrash;
                    if (showingTrash) {
                        this.filterButton.field_22763 = false;
                        this.filterButton.method_25355(class_2561.method_43470("---"));
                    } else {
                        this.filterButton.field_22763 = true;
                        this.filterButton.method_25355(getFilterText());
                    }
                    this.list.reloadBackups(this.searchBox.method_1882(), filterMode, showingTrash, isTreeView);
                    // Relabels the primary button to recover or restore and recomputes which
                    // buttons are enabled for the new view.
                    updateButtonStatus();
                }).method_46434(this.field_22789 / 2 + 160, 30, 20, 20).method_46431());

        class_4185 folderBtn = class_4185.method_46430(class_2561.method_43471("text.bkups.gui.open_folder"), button -> {
            File rootGameDir = this.field_22787.field_1697;
            // Falls back to "bkups" when no config is loaded, the same way reloadBackups and
            // recoverFile do. updateStorageText instead returns early in that case.
            String configPath = BkupsMod.config != null ? BkupsMod.config.backupPath : "bkups";
            File bkupsDir = BkupsMod.resolvePath(rootGameDir, configPath);
            // The folder is created first, so the open request always has a directory to show.
            if (!bkupsDir.exists()) bkupsDir.mkdirs();
            class_156.method_668().method_673(bkupsDir.toURI());
        }).method_46434(this.field_22789 / 2 + 185, 30, 20, 20).method_46431();
        folderBtn.field_22763 = true;
        this.method_37063(folderBtn);

        // Registered with method_25429 rather than method_37063, and drawn explicitly near the
        // start of method_25394, before the status text and the overlay.
        this.list = new BackupList(this.field_22787);
        this.method_25429(this.list);

        this.favoriteButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("⭐"), button -> {
                    BackupEntry selected = this.list.method_25334();
                    if (selected != null && !isRestoring) toggleFavorite(selected);
                }).method_46434(this.field_22789 / 2 - 180, this.field_22790 - 32, 20, 20).method_46431());
        this.favoriteButton.method_47400(class_7919.method_47407(class_2561.method_43471("text.bkups.tooltip.favorite")));
        this.favoriteButton.field_22763 = false;

        this.restoreButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("text.bkups.gui.restore"), button -> {
                    BackupEntry selected = this.list.method_25334();
                    // Header rows carry no file, so they are excluded. In trash view the same
                    // button moves the file back instead of restoring it.
                    if (selected != null && !(selected instanceof HeaderEntry) && !isRestoring) {
                        if (showingTrash) recoverFile(selected.file);
                        else startRestoreProcess(selected.file, button);
                    }
                }).method_46434(this.field_22789 / 2 - 155, this.field_22790 - 32, 100, 20).method_46431());
        // The bottom action buttons start disabled and are enabled only by updateButtonStatus once
        // a real entry is selected.
        this.restoreButton.field_22763 = false;

        this.deleteButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("text.bkups.gui.delete"), button -> {
                    BackupEntry selected = this.list.method_25334();
                    if (selected != null && !isRestoring) confirmDelete(selected);
                }).method_46434(this.field_22789 / 2 - 50, this.field_22790 - 32, 100, 20).method_46431());
        this.deleteButton.field_22763 = false;

        this.method_37063(class_4185.method_46430(class_2561.method_43471("text.bkups.gui.back"), button -> {
                    // method_25419 repeats the isRestoring check, so Escape is blocked during a
                    // restore as well.
                    if (!isRestoring) this.method_25419();
                }).method_46434(this.field_22789 / 2 + 55, this.field_22790 - 32, 100, 20).method_46431());

        this.treeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("🌳"), 
                button -> {
                    isTreeView = !isTreeView;
                    this.list.reloadBackups(this.searchBox.method_1882(), filterMode, showingTrash, isTreeView);
                }).method_46434(this.field_22789 / 2 + 160, this.field_22790 - 32, 20, 20).method_46431());
        this.treeButton.method_47400(class_7919.method_47407(class_2561.method_43471("text.bkups.tooltip.tree_view")));

        // Matters when the same instance is shown again, as after the confirm dialog in
        // confirmDelete: the widgets are rebuilt, but showingTrash keeps its value, so they must
        // match trash mode.
        if (showingTrash) {
            this.filterButton.field_22763 = false;
            this.filterButton.method_25355(class_2561.method_43470("---"));
            this.restoreButton.method_25355(class_2561.method_43471("text.bkups.gui.recover"));
            this.favoriteButton.field_22763 = false;
        }

        // The list is rebuilt with an empty search because the search box is recreated empty on
        // every init; the filter button shows the kept filter mode, so the list uses it too.
        this.list.reloadBackups("", filterMode, showingTrash, isTreeView);
        updateStorageText(); 
    }

    /**
     * Counts only the zips in Manual, Auto and Exit under the configured root; legacy and trash
     * files are left out of the storage figure. Does nothing when no config is loaded, so the
     * previous texts stay. For example, 1610612736 bytes in "gb" mode with a limit of 10 gives
     * "1.50 GB / 10 GB". Seven files in any other mode gives "7 BK / 10 BK".
     */
    private void updateStorageText() {
        if (BkupsMod.config == null) return;
        File rootGameDir = this.field_22787.field_1697;
        String configPath = BkupsMod.config.backupPath;
        File bkupsRoot = BkupsMod.resolvePath(rootGameDir, configPath);
        
        long totalBytes = 0;
        int totalFiles = 0;
        int favCount = 0;
        // Reset before the scan, so a missing root or trash folder shows 0 instead of an older
        // count.
        trashCount = 0; 
        
        if (bkupsRoot.exists()) {
            for (String type : new String[]{"Manual", "Auto", "Exit"}) {
                File dir = new File(bkupsRoot, type);
                if (dir.exists()) {
                    // listFiles returns null when the folder cannot be read, hence the null check.
                    File[] files = dir.listFiles((d, name) -> name.endsWith(".zip"));
                    if (files != null) {
                        for (File f : files) {
                            totalBytes += f.length();
                            totalFiles++;
                            // Favourites are recognised only by the "[Fav]" file name prefix that
                            // toggleFavorite adds.
                            if (f.getName().startsWith("[Fav]")) favCount++;
                        }
                    }
                }
            }

            File trashDir = new File(bkupsRoot, "trash");
            if (trashDir.exists()) {
                File[] tFiles = trashDir.listFiles((d, name) -> name.endsWith(".zip"));
                if (tFiles != null) trashCount = tFiles.length;
            }
        }

        // Any storageType other than "gb", whatever its letter case, falls through to the file
        // count mode.
        if (BkupsMod.config.storageType.equalsIgnoreCase("gb")) {
            double currentGB = totalBytes / (1024.0 * 1024.0 * 1024.0);
            this.storageText = String.format("%s GB / %d GB", DF.format(currentGB), BkupsMod.config.storageLimit);
        } else {
            this.storageText = String.format("%d BK / %d BK", totalFiles, BkupsMod.config.storageLimit);
        }
        this.favoritesText = favCount + " ⭐";
        this.trashCountText = trashCount + " BK"; 
    }

    /**
     * Any filterMode outside 1 to 4 gets the uncoloured "all" label.
     */
    private class_2561 getFilterText() {
        class_2561 prefix = class_2561.method_43471("text.bkups.filter.prefix");
        class_2561 typeText;
        switch (this.filterMode) {
            case 1: typeText = class_2561.method_43471("text.bkups.filter.manual").method_27694(s -> s.method_36139(0x55FF55)); break;
            case 2: typeText = class_2561.method_43471("text.bkups.filter.auto").method_27694(s -> s.method_36139(0x55FFFF)); break;
            case 3: typeText = class_2561.method_43471("text.bkups.filter.exit").method_27694(s -> s.method_36139(0xFF5555)); break;
            case 4: typeText = class_2561.method_43471("text.bkups.filter.legacy").method_27694(s -> s.method_36139(0xAAAAAA)); break;
            default: typeText = class_2561.method_43471("text.bkups.filter.all"); break;
        }
        return prefix.method_27661().method_10852(typeText);
    }

    @Override
    public void method_25419() {
        // The screen stays open while a restore is running, whether closed by Back or by Escape.
        if (isRestoring) return;
        // Every texture created by loadIcon is closed before the maps are cleared. The next time
        // the screen opens, the icons are read again from the zips.
        for (class_1043 tex : textureCache.values()) tex.close();
        textureCache.clear();
        iconCache.clear();
        
        if (this.parent instanceof class_526) {
            this.field_22787.method_1507(new class_526(new class_442()));
        } else {
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * Drawing order: background, list, title, status lines at the top left, then the restore
     * overlay, and the superclass call last.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        this.list.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 10, 0xFFFFFF);

        // The status text starts 230 pixels left of centre, left of the search box that begins at
        // centre minus 95.
        int leftAlignX = this.field_22789 / 2 - 230; 
        int topY = 30;
        
        if (showingTrash) {
            int colorTrash = 0xFF5555; 
            guiGraphics.method_25303(this.field_22793, this.trashCountText, leftAlignX, topY + 6, colorTrash);
            
            int trashW = this.field_22793.method_1727(this.trashCountText);
            // The hover area is the text's measured width by 12 pixels, starting at topY although
            // the trash text is drawn 6 pixels lower.
            if (mouseX >= leftAlignX && mouseX <= leftAlignX + trashW && mouseY >= topY && mouseY <= topY + 12) {
                guiGraphics.method_51438(this.field_22793, class_2561.method_43471("text.bkups.gui.trash_tooltip"), mouseX, mouseY);
            }
        } else {
            int colorStorage = 0xAAAAAA; 
            int colorFav = 0xFFAA00; 

            guiGraphics.method_25303(this.field_22793, this.storageText, leftAlignX, topY, colorStorage);
            guiGraphics.method_25303(this.field_22793, this.favoritesText, leftAlignX, topY + 12, colorFav);

            int storageW = this.field_22793.method_1727(this.storageText);
            // The storage line reacts to rows topY to topY+10 and the favourites line to rows
            // topY+12 to topY+22, so the two tooltips never show together.
            if (mouseX >= leftAlignX && mouseX <= leftAlignX + storageW && mouseY >= topY && mouseY <= topY + 10) {
                guiGraphics.method_51438(this.field_22793, class_2561.method_43471("text.bkups.tooltip.storage_hint"), mouseX, mouseY);
            }

            int favW = this.field_22793.method_1727(this.favoritesText);
            if (mouseX >= leftAlignX && mouseX <= leftAlignX + favW && mouseY >= topY + 12 && mouseY <= topY + 22) {
                // The favourites hint is passed through method_1728 with 200 before method_51447
                // draws it, unlike the single-call tooltips above.
                guiGraphics.method_51447(this.field_22793, 
                    this.field_22793.method_1728(class_2561.method_43471("text.bkups.tooltip.favorites_hint"), 200), mouseX, mouseY);
            }
        }

        if (isRestoring) {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("text.bkups.gui.restoring_overlay"), this.field_22789 / 2, this.field_22790 / 2, 0xFFFF55);
        }
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Called after a click selects an entry, after the trash toggle and after a restore finishes.
     * All three action buttons need a non-header selection and no running restore. In trash view
     * the favourite button is then forced off again.
     */
    public void updateButtonStatus() {
        BackupEntry selected = this.list.method_25334();
        boolean hasSelection = selected != null && !(selected instanceof HeaderEntry);
        this.restoreButton.field_22763 = hasSelection && !isRestoring;
        this.deleteButton.field_22763 = hasSelection && !isRestoring;
        this.favoriteButton.field_22763 = hasSelection && !isRestoring;
        if (showingTrash) {
            this.restoreButton.method_25355(class_2561.method_43471("text.bkups.gui.recover"));
            this.favoriteButton.field_22763 = false; 
        } else {
            this.restoreButton.method_25355(class_2561.method_43471("text.bkups.gui.restore"));
        }
    }

    /**
     * Adds or removes the five-character "[Fav]" prefix by renaming the file in its own folder, so
     * "MyWorld.zip" becomes "[Fav]MyWorld.zip" and back. If the rename fails, neither the list nor
     * the counts are refreshed.
     */
    private void toggleFavorite(BackupEntry entry) {
        if (entry instanceof HeaderEntry) return;
        File file = entry.file;
        String name = file.getName();
        String newName;
        if (name.startsWith("[Fav]")) newName = name.substring(5); 
        else newName = "[Fav]" + name;
        File dest = new File(file.getParentFile(), newName);
        if (file.renameTo(dest)) {
            this.list.reloadBackups(this.searchBox.method_1882(), filterMode, showingTrash, isTreeView);
            updateStorageText();
        }
    }

    /**
     * Asks for confirmation first. When the trash is enabled and the file is not already in a
     * folder named "trash", the file is moved there; otherwise it is deleted for good. The dialog
     * callback shows this screen again whatever the answer.
     */
    private void confirmDelete(BackupEntry entry) {
        if (entry instanceof HeaderEntry) return;
        boolean trashEnabled = BkupsMod.config != null && BkupsMod.config.trashEnabled;
        // Trash membership is decided only by the parent folder's name, so any folder called
        // "trash" counts.
        boolean isInTrash = entry.file.getParentFile().getName().equals("trash");

        class_2561 title = class_2561.method_43471("text.bkups.gui.confirm_delete_title");
        class_2561 message;
        if (trashEnabled && !isInTrash) message = class_2561.method_43469("text.bkups.gui.confirm_delete_trash_desc", entry.file.getName());
        else message = class_2561.method_43469("text.bkups.gui.confirm_delete_desc", entry.file.getName());

        class_410 confirmScreen = new class_410(confirmed -> {
            if (confirmed) {
                if (trashEnabled && !isInTrash) {
                    // The trash folder is the configured backup folder's, for legacy backups too. A
                    // same-named file already in the trash is replaced.
                    File trashDir = new File(BkupsMod.resolvePath(this.field_22787.field_1697, BkupsMod.config.backupPath), "trash");
                    if (!trashDir.exists()) trashDir.mkdirs();
                    File dest = new File(trashDir, entry.file.getName());
                    if (dest.exists()) dest.delete(); 
                    // The list and counts are refreshed only when the move succeeds; otherwise the
                    // file stays where it was.
                    if (entry.file.renameTo(dest)) {
                        this.list.reloadBackups(this.searchBox.method_1882(), filterMode, showingTrash, isTreeView);
                        updateStorageText();
                    }
                } else {
                    if (entry.file.delete()) {
                        this.list.reloadBackups(this.searchBox.method_1882(), filterMode, showingTrash, isTreeView);
                        updateStorageText();
                    }
                }
            }
            this.field_22787.method_1507(this);
        }, title, message, class_5244.field_24336, class_5244.field_24337);
        this.field_22787.method_1507(confirmScreen);
    }

    /**
     * Chooses the target folder from a marker in the name: "_Auto_", "_Exit_" or "_Manual_",
     * checked in that order. Names with none of these go to Manual. Nothing happens when a file of
     * the same name already exists there, so recovering never overwrites a backup.
     */
    private void recoverFile(File file) {
        String name = file.getName();
        String destFolder = "Manual";
        if (name.contains("_Auto_")) destFolder = "Auto";
        else if (name.contains("_Exit_")) destFolder = "Exit";
        else if (name.contains("_Manual_")) destFolder = "Manual";
        
        File rootGameDir = this.field_22787.field_1697;
        String configPath = BkupsMod.config != null ? BkupsMod.config.backupPath : "bkups";
        File bkupsRoot = BkupsMod.resolvePath(rootGameDir, configPath);
        File destDir = new File(bkupsRoot, destFolder);
        if (!destDir.exists()) destDir.mkdirs();
        File destFile = new File(destDir, name);
        if (destFile.exists()) return;
        if (file.renameTo(destFile)) {
            this.list.reloadBackups(this.searchBox.method_1882(), filterMode, showingTrash, isTreeView);
            updateStorageText();
        }
    }

    /**
     * The flag is set and the buttons disabled on the calling thread before the worker starts.
     * Both outcomes are handed back through field_22787.execute, so the flag and the widgets
     * change there and not on the worker. On failure the exception message is shown in a dialog
     * whose button returns to this screen.
     */
    private void startRestoreProcess(File backupFile, class_4185 button) {
        this.isRestoring = true;
        button.method_25355(class_2561.method_43471("text.bkups.gui.restoring_btn"));
        button.field_22763 = false;
        this.deleteButton.field_22763 = false;
        this.favoriteButton.field_22763 = false;

        new Thread(() -> {
            try {
                performRestore(backupFile);
                this.field_22787.execute(() -> {
                    this.isRestoring = false;
                    button.method_25355(class_2561.method_43471("text.bkups.gui.restore"));
                    // updateButtonStatus enables the buttons again only if an entry is still
                    // selected.
                    this.updateButtonStatus();
                });
            } catch (Exception e) {
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    this.isRestoring = false;
                    button.method_25355(class_2561.method_43471("text.bkups.gui.restore"));
                    this.updateButtonStatus();
                    this.field_22787.method_1507(new class_410(b -> this.field_22787.method_1507(this), 
                            class_2561.method_43471("text.bkups.gui.error_title"), 
                            class_2561.method_43469("text.bkups.gui.error_restore", e.getMessage()), 
                            class_5244.field_44914, class_5244.field_24335));
                });
            }
        }).start();
    }

    /**
     * Derives the name of a new world folder from the zip name, then extracts into it. For
     * example, "[R2]_bk_MyWorld_Manual.zip" gives R level 2, suffix "_Manual" and base "MyWorld",
     * so the folder is "[R2]_MyWorld_Manual". If that folder exists, "[R3]_MyWorld_Manual" is
     * tried next, and so on.
     */
    private void performRestore(File backupFile) throws Exception {
        // Every "[Fav]" marker is dropped before parsing, so the favourite state has no effect on
        // the restored folder name.
        String filename = backupFile.getName().replace(".zip", "");
        filename = filename.replace("[Fav]", "");

        int rLevelInZip = 0;
        Matcher m = Pattern.compile("^\\[R(\\d+)\\]_").matcher(filename);
        if (m.find()) {
            rLevelInZip = Integer.parseInt(m.group(1));
        }
        
        // A zip without an "[Rn]_" prefix starts at R1.
        int targetR = (rLevelInZip == 0) ? 1 : rLevelInZip; 

        String baseName = filename;
        // Removes a trailing "_YYYY-MM-DD_HH-MM-SS" style timestamp, if present, before the type
        // tag is looked for at the end.
        baseName = baseName.replaceAll("_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}$", "");
        
        String suffix = "_Restored";
        // Because contains is also checked on the full name, a type tag anywhere in it decides the
        // suffix, with Manual tested before Auto and Exit. A name with none of them gets
        // "_Restored".
        if (baseName.endsWith("_Manual") || filename.contains("_Manual")) suffix = "_Manual";
        else if (baseName.endsWith("_Auto") || filename.contains("_Auto")) suffix = "_Auto";
        else if (baseName.endsWith("_Exit") || filename.contains("_Exit")) suffix = "_Exit";

        // Also strips an optional numeric tail after the type, such as "_Auto_3", along with a
        // trailing "_Restored".
        baseName = baseName.replaceAll("_(Manual|Auto|Exit|Restored)(_\\d+)?$", "");
        baseName = baseName.replaceAll("^\\[R\\d+\\]_", "");
        if (baseName.startsWith("bk_")) baseName = baseName.substring(3);

        File savesDir = new File(this.field_22787.field_1697, "saves");
        
        int currentRCheck = targetR;
        File targetDir;
        // Raises the R number until it finds a folder name not yet taken under saves, so a restore
        // never writes into an existing world.
        do {
            String folderName = String.format("[R%d]_%s%s", currentRCheck, baseName, suffix);
            targetDir = new File(savesDir, folderName);
            if (targetDir.exists()) {
                currentRCheck++;
            }
        } while (targetDir.exists());
        
        ZipUtils.unzip(backupFile.toPath(), targetDir.toPath());
        ZipUtils.fixWorldFolderStructure(targetDir.toPath());
        // Any session.lock copied from the archive is removed from the new folder. The delete
        // result is ignored, so a missing lock does no harm.
        new File(targetDir, "session.lock").delete();
        
        // No disconnect/reopen here; the restore is applied on disk.
    }

    @Environment(EnvType.CLIENT)
    class BackupList extends class_4280<BackupEntry> {
        public BackupList(class_310 minecraft) { super(minecraft, BackupSelectionScreen.this.field_22789, BackupSelectionScreen.this.field_22790 - 105, 60, 36); }
        
        /**
         * Clears the rows, gathers matching zips, then adds them newest first, either flat or
         * grouped. The search is a case-insensitive substring match on the whole file name,
         * "[Fav]" prefix and extension included. The order the folders are scanned in does not
         * matter, because everything is sorted afterwards.
         */
        public void reloadBackups(String filterText, int typeFilter, boolean showTrash, boolean treeView) {
            this.method_25339(); 
            File rootGameDir = this.field_22740.field_1697;
            String configPath = BkupsMod.config != null ? BkupsMod.config.backupPath : "bkups";
            File bkupsRoot = BkupsMod.resolvePath(rootGameDir, configPath);
            // The legacy folder is always "backups" directly under the game directory, whatever
            // backupPath is configured.
            File legacyRoot = new File(rootGameDir, "backups");
            List<File> found = new ArrayList<>();
            String lowerFilter = filterText.toLowerCase();
            
            if (bkupsRoot.exists()) {
                if (showTrash) {
                    addFilesFromDir(new File(bkupsRoot, "trash"), found, lowerFilter);
                } else {
                    for (String type : new String[]{"Manual", "Exit", "Auto"}) {
                        if (shouldCheck(type, typeFilter)) addFilesFromDir(new File(bkupsRoot, type), found, lowerFilter);
                    }
                }
            }
            
            // Legacy zips appear only outside trash view, and only for filter 0 or 4.
            if (!showTrash && shouldCheck("Legacy", typeFilter)) addFilesFromDir(legacyRoot, found, lowerFilter);

            if (treeView) {
                // Groups files by BkupsMod.getCleanName of the name without ".zip". The HashMap
                // has no order of its own; the sort below alone decides group order.
                Map<String, List<File>> groups = new HashMap<>();
                for (File f : found) {
                    String cleanName = BkupsMod.getCleanName(f.getName().replace(".zip", ""));
                    groups.computeIfAbsent(cleanName, k -> new ArrayList<>()).add(f);
                }

                List<Map.Entry<String, List<File>>> sortedGroups = new ArrayList<>(groups.entrySet());
                // Groups are ordered by their newest file's modification time, newest group first.
                // An empty group would count as 0, but every group holds at least one file.
                sortedGroups.sort((e1, e2) -> {
                    long max1 = e1.getValue().stream().mapToLong(File::lastModified).max().orElse(0);
                    long max2 = e2.getValue().stream().mapToLong(File::lastModified).max().orElse(0);
                    return Long.compare(max2, max1);
                });

                for (Map.Entry<String, List<File>> entry : sortedGroups) {
                    // Each group's header row comes before its files, and those file rows are
                    // built indented.
                    this.method_25321(new HeaderEntry(entry.getKey()));
                    entry.getValue().sort((f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
                    for (File f : entry.getValue()) {
                        this.method_25321(new BackupEntry(f, true)); 
                    }
                }
            } else {
                found.sort((f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
                for (File f : found) {
                    this.method_25321(new BackupEntry(f, false));
                }
            }
            
            this.method_25307(0.0); 
        }

        /**
         * Maps filterMode to folder types the same way getFilterText labels them. A filter value
         * outside 0 to 4 matches nothing.
         */
        private boolean shouldCheck(String type, int filter) {
            if (filter == 0) return true;
            if (filter == 1 && type.equals("Manual")) return true;
            if (filter == 2 && type.equals("Auto")) return true;
            if (filter == 3 && type.equals("Exit")) return true;
            if (filter == 4 && type.equals("Legacy")) return true;
            return false;
        }

        private void addFilesFromDir(File dir, List<File> list, String filter) {
            if (dir.exists()) {
                // Only the file name is lowercased here; the caller has already lowercased the
                // filter.
                File[] files = dir.listFiles((d, name) -> name.endsWith(".zip") && name.toLowerCase().contains(filter));
                if (files != null) Collections.addAll(list, files);
            }
        }
        
        @Override public int method_25322() { return 300; }
        @Override protected int method_25329() { return field_22758 / 2 + 160; }
        
        @Override
        @Nullable
        public class_364 method_25399() {
            return super.method_25336();
        }
    }

    @Environment(EnvType.CLIENT)
    class HeaderEntry extends BackupEntry {
        private final String headerName;

        public HeaderEntry(String name) {
            super(null, false);
            this.headerName = name;
        }

        @Override
        public void method_25343(class_332 graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
            graphics.method_25294(left, top + 2, left + width, top + height - 2, 0x44000000);
            // "§l" is the Minecraft formatting code for bold, put in front of the group name.
            graphics.method_25300(class_310.method_1551().field_1772, "§l" + headerName, left + width / 2, top + (height - 8) / 2, 0xFFFFFF);
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) { return false; }
    }

    @Environment(EnvType.CLIENT)
    class BackupEntry extends class_4280.class_4281<BackupEntry> {
        final File file; 
        private final String line1; 
        private String line2; 
        private final int color; 
        /**
         * Each row keeps its own click time, and rows are recreated on every reload, so a pending
         * double-click does not survive a reload.
         */
        private long lastClickTime;
        private class_2960 icon;
        private final boolean indented;

        public BackupEntry(File file, boolean indented) {
            this.file = file;
            this.indented = indented;
            
            if (file == null) {
                this.line1 = ""; this.line2 = ""; this.color = 0;
                return;
            }

            // Looked up by absolute path, so reloads reuse loaded icons. A favourite toggle
            // changes the path, so the renamed file loads its icon again.
            if (iconCache.containsKey(file.getAbsolutePath())) {
                this.icon = iconCache.get(file.getAbsolutePath());
            } else {
                loadIcon();
            }

            String typeLabel = class_2561.method_43471("text.bkups.type.unknown").getString();
            String path = file.getParent();
            // The type comes from how the parent path ends, with "trash" checked first. Any other
            // folder, including the legacy "backups" folder, is shown as LEGACY.
            if (path.endsWith("trash")) { typeLabel = "TRASH"; color = 0xAA0000; }
            else if (path.endsWith("Manual")) { typeLabel = "MANUAL"; color = 0x55FF55; }
            else if (path.endsWith("Exit")) { typeLabel = "EXIT"; color = 0xFF5555; }
            else if (path.endsWith("Auto")) { typeLabel = "AUTO"; color = 0x55FFFF; }
            else { typeLabel = "LEGACY"; color = 0xAAAAAA; }

            // The file's modification time is shown as day/month/two-digit year, hours and
            // minutes.
            String dateStr = new SimpleDateFormat("dd/MM/yy HH:mm").format(new Date(file.lastModified()));
            String rawName = file.getName().replace(".zip", "");
            boolean isFav = rawName.startsWith("[Fav]");
            String nameForParsing = rawName.replace("[Fav]", "");
            
            long sizeBytes = file.length();
            String sizeStr;
            // Sizes of 1 GiB and more get two decimals, so 1610612736 bytes shows "1.50 GB".
            // Smaller sizes use whole MiB rounded down, so 524288000 bytes shows "500 MB" and
            // anything under 1 MiB shows "0 MB".
            if (sizeBytes >= 1024 * 1024 * 1024) {
                double sizeGB = sizeBytes / (1024.0 * 1024.0 * 1024.0);
                sizeStr = String.format("%.2f GB", sizeGB);
            } else {
                long sizeMB = sizeBytes / (1024 * 1024);
                sizeStr = String.format("%d MB", sizeMB);
            }

            String cleanName = nameForParsing.replaceAll("_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}$", "");
            cleanName = cleanName.replaceAll("_(Manual|Auto|Exit)$", "");
            cleanName = cleanName.replaceAll("^\\[R\\d+\\]_", "");
            
            // "§6" colours the star and "§r" resets the formatting before the name.
            this.line1 = (isFav ? "§6⭐§r " : "") + cleanName;
            this.line2 = String.format("[%s] %s - %s", typeLabel, dateStr, sizeStr);

            Matcher m = Pattern.compile("^\\[R(\\d+)\\]_").matcher(nameForParsing);
            if (m.find()) this.line2 += " | R" + m.group(1);
        }

        /**
         * Reads "icon.png" from the zip's root and registers it as a texture under "backupicon/"
         * plus the hash of the file name. Any failure, whether opening the zip or reading the
         * image, falls back to DEFAULT_ICON. That fallback is cached too, so the zip is not read
         * again until the caches are cleared.
         */
        private void loadIcon() {
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry entry = zip.getEntry("icon.png");
                if (entry != null) {
                    try (InputStream is = zip.getInputStream(entry)) {
                        class_1011 image = class_1011.method_4309(is);
                        class_1043 texture = new class_1043(image);
                        class_2960 location = class_310.method_1551().method_1531()
                            .method_4617("backupicon/" + file.getName().hashCode(), texture);
                        this.icon = location;
                        iconCache.put(file.getAbsolutePath(), location);
                        textureCache.put(file.getAbsolutePath(), texture);
                    }
                } else {
                    this.icon = DEFAULT_ICON;
                    iconCache.put(file.getAbsolutePath(), DEFAULT_ICON);
                }
            } catch (Exception e) {
                this.icon = DEFAULT_ICON;
                iconCache.put(file.getAbsolutePath(), DEFAULT_ICON);
            }
        }

        @Override
        public void method_25343(class_332 graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
            // Header rows draw themselves in HeaderEntry, so this body is skipped for them.
            if (file == null) return; 

            if (hovering) graphics.method_49601(left, top, width, height, 0xFF00FFFF);
            // Selection is compared with equals, meaning the same absolute path, not the same
            // object.
            if (Objects.equals(BackupSelectionScreen.this.list.method_25334(), this)) {
                RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); 
                graphics.method_25294(left, top, left + width, top + height, 0x80FFFFFF);
                graphics.method_49601(left, top, width, height, 0xFFFFFFFF); 
                RenderSystem.disableBlend();
            }
            
            // Rows in tree view are shifted 20 pixels right under their header. The text starts 35
            // pixels after the icon's left edge, past the 32-pixel icon.
            int xOffset = indented ? 20 : 0;

            class_2960 iconToDraw = (icon != null) ? icon : DEFAULT_ICON;
            RenderSystem.setShaderTexture(0, iconToDraw); 
            RenderSystem.enableBlend();
            graphics.method_25290(iconToDraw, left + xOffset, top, 0, 0, 32, 32, 32, 32);
            RenderSystem.disableBlend();
            
            graphics.method_25303(class_310.method_1551().field_1772, this.line1, left + xOffset + 35, top + 2, 0xFFFFFF);
            graphics.method_25303(class_310.method_1551().field_1772, this.line2, left + xOffset + 35, top + 14, this.color);
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            if (file == null) return false; 
            
            BackupSelectionScreen.this.list.method_25313(this);
            BackupSelectionScreen.this.updateButtonStatus();
            
            // A second click within 250 ms counts as a double-click
            if (System.currentTimeMillis() - lastClickTime < 250L) {
                if (!isRestoring) {
                    if (BackupSelectionScreen.this.showingTrash) recoverFile(file);
                    else startRestoreProcess(file, BackupSelectionScreen.this.restoreButton);
                }
                return true;
            }
            // The time is stored only on a click that did not complete a double-click.
            lastClickTime = System.currentTimeMillis(); 
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BackupEntry that = (BackupEntry) o;
            return Objects.equals(file.getAbsolutePath(), that.file.getAbsolutePath());
        }

        @Override
        public int hashCode() {
            return Objects.hash(file.getAbsolutePath());
        }

        @Override
        public class_2561 method_37006() { return class_2561.method_43470(this.line1); }
    }
}
