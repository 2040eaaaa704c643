/*
 * Shared helpers for the command and screen tests: run starts HostLauncher in a child JVM with
 * this JVM's classpath and the given game folder, feeds it a script and returns everything it
 * printed; world, zip, zips and entries build and read the saves and bkups trees under that
 * folder.
 */
package com.bk.bkups;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/** Drives the stand-in host's console in a child JVM on a game folder, as the README's start command does. */
final class Host {
    static String run(Path game, String script, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.HostLauncher", "--gameDir", game.toString()));
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The appended exit ends the child's console, and closing its input right after marks the
        // script's end.
        process.getOutputStream().write((script + "\nexit\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // Output is read to the end before waiting, so the child can't stall on a full pipe; the
        // 3-minute wait then fails the test with that output as its message.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(3, TimeUnit.MINUTES), out);
        return out;
    }

    /** A world folder with a level.dat and a compressible region file. */
    static Path world(Path game, String name) throws IOException {
        // createDirectories returns the region folder, so getParent gives the world folder.
        Path world = Files.createDirectories(game.resolve("saves").resolve(name).resolve("region")).getParent();
        Files.writeString(world.resolve("level.dat"), name);
        // 50000 copies of a six-character word, 300000 characters in all.
        Files.writeString(world.resolve("region/r.0.0.mca"), "chunk ".repeat(50000));
        return world;
    }

    /** An empty zip in bkups/FOLDER, modified the given minutes ago. */
    static Path zip(Path game, String folder, String name, int minutesAgo) throws IOException {
        Path zip = Files.createDirectories(game.resolve("bkups").resolve(folder)).resolve(name);
        Files.write(zip, new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Tests that rank backups by age rely on this time.
        Files.setLastModifiedTime(zip, FileTime.fromMillis(System.currentTimeMillis() - minutesAgo * 60000L));
        return zip;
    }

    /** The zip names in bkups/FOLDER, sorted. */
    static List<String> zips(Path game, String folder) throws IOException {
        Path dir = game.resolve("bkups").resolve(folder);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            // Only .zip names count, sorted by character code, so a name starting with [Fav] comes
            // after names starting with a capital letter.
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".zip")).sorted().toList();
        }
    }

    static List<String> entries(Path zip) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            // Sorted so comparisons don't depend on the order entries were written in.
            return file.stream().map(e -> e.getName()).sorted().toList();
        }
    }
}
