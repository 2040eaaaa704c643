package com.bk.bkups;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips every file under source with entry names relative to it, so a world's level.dat sits at
     * the zip's root. Progress, when given, gets each percentage once, ending with 100.
     */
    public static void zipFolder(Path source, Path zip, int level, IntConsumer progress) throws IOException {
        // The game gives the world path as "<folder>/.", which is normalised before relativizing.
        Path root = source.toAbsolutePath().normalize();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Sorting keeps the entry order, and so the progress steps, the same on every run.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        int lastPercent = -1;
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.setLevel(level);
            for (int i = 0; i < files.size(); i++) {
                Path file = files.get(i);
                // Zip entry names use '/' only, so a zip made on Windows unzips the same
                // elsewhere. Example: "region/r.0.0.mca".
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
                // Example: with 3 files this gives 33, 66, 100. With more than 100 files, integer
                // division repeats a value, which the lastPercent check holds back.
                int percent = (i + 1) * 100 / files.size();
                if (progress != null && percent != lastPercent) progress.accept(percent);
                lastPercent = percent;
            }
        }
        // An empty world still reports that it is done.
        if (progress != null && lastPercent != 100) progress.accept(100);
    }

    /**
     * Each entry goes to target by its stored name. Files already there are overwritten.
     */
    public static void unzip(Path zip, Path target) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path dest = target.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(dest);
                    continue;
                }
                // Parents are made for each file, because a zip need not list its folders and
                // zipFolder writes no folder entries.
                Files.createDirectories(dest.getParent());
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = Files.newOutputStream(dest)) {
                    in.transferTo(out);
                }
            }
        }
    }

    /**
     * Backups that wrap the world in its own folder unzip one level too deep; that folder's
     * contents are moved up into worldDir when it is the only one holding a level.dat.
     */
    public static void fixWorldFolderStructure(Path worldDir) throws IOException {
        // Already a world at the top level, so nothing is moved.
        if (Files.exists(worldDir.resolve("level.dat"))) return;
        List<Path> worlds;
        try (Stream<Path> children = Files.list(worldDir)) {
            worlds = children.filter(p -> Files.exists(p.resolve("level.dat"))).collect(Collectors.toList());
        }
        // With no candidate, or several worlds, the unzipped layout is left as it is.
        if (worlds.size() != 1) return;
        Path inner = worlds.get(0);
        try (Stream<Path> children = Files.list(inner)) {
            // Children are collected before moving, so the folder is not changed while it is being
            // listed. A move fails if worldDir already holds that name.
            for (Path child : children.collect(Collectors.toList())) Files.move(child, worldDir.resolve(child.getFileName()));
        }
        // The inner folder is empty by now, which Files.delete needs for a folder.
        Files.delete(inner);
    }
}
