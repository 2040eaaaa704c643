// Stand-in for Minecraft's MinecraftClient (class_310): the client's world, player, open screen and
// task queue, run tick by tick by the host's console.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 implements Executor {
    private static class_310 instance;
    public class_638 field_1687; // world
    public final File field_1697; // runDirectory
    public class_746 field_1724; // player
    public final class_327 field_1772 = new class_327(); // textRenderer
    public class_437 currentScreen;
    public boolean integratedServerRunning;
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(File runDirectory) {
        this.field_1697 = runDirectory;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public boolean method_1496() {
        return integratedServerRunning;
    }

    // As in the game, no screen outside a world means the title screen.
    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) screen = new class_442();
        currentScreen = screen;
        if (screen != null) screen.method_25423(this, 480, 270);
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
