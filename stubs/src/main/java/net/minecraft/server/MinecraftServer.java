// Stand-in for Minecraft's MinecraftServer: the world's server (integrated for singleplayer, or a
// dedicated one), run tick by tick by the host's console. There is no world simulation: the world
// is its folder.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5219;

public class MinecraftServer implements Executor {
    private final File runDirectory;
    private final Path worldDir;
    private final GameProfile host;
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170();
    private final List<class_3218> worlds = List.of(new class_3218());
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    // host is the singleplayer host's name, or null for a dedicated server.
    public MinecraftServer(File runDirectory, Path worldDir, String host) {
        this.runDirectory = runDirectory;
        this.worldDir = worldDir;
        this.host = host != null ? new GameProfile(host) : null;
    }

    public File method_3831() {
        return runDirectory;
    }

    public Path method_27050(class_5218 path) {
        return worldDir.resolve(path.relativePath());
    }

    public class_5219 method_27728() {
        return () -> worldDir.getFileName().toString();
    }

    // Nothing is held in memory: the world on disk is always current.
    public boolean method_39218(boolean suppressLogs, boolean flush, boolean force) {
        return true;
    }

    public Iterable<class_3218> method_3738() {
        return worlds;
    }

    public boolean method_3724() {
        return host != null;
    }

    public GameProfile method_43824() {
        return host;
    }

    public boolean method_19466(GameProfile profile) {
        return host != null && host.getName().equals(profile.getName());
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // Host side: the console's source, with every permission.
    public class_2168 getCommandSource() {
        return new class_2168(this, null, 4);
    }

    public void start() throws IOException {
        // The lock file is written but no file lock is held on it, unlike Minecraft, which keeps
        // session.lock locked while the world is open.
        Files.writeString(worldDir.resolve("session.lock"), "☃");
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /**
     * Only END_SERVER_TICK fires here, while Fabric also fires START_SERVER_TICK and the world
     * tick events on each server tick.
     */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void join(class_3222 player) {
        playerManager.method_14571().add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), player::sendPacket, this);
    }

    public void stop() throws IOException {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        method_39218(false, true, true);
        // Players are dropped without ServerPlayConnectionEvents.DISCONNECT, which Fabric fires
        // for each player disconnected as a server stops.
        playerManager.method_14571().clear();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        Files.deleteIfExists(worldDir.resolve("session.lock"));
    }
}
