// Stand-in for the game's main class: starts the mods, opens a world or the title screen, then runs
// the host's text console (one line a command, from standard input) and prints what a person would see.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_350;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_526;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

public class Main {
    private static File gameDir = new File("run");
    private static String username = "Player";
    private static boolean multiplayer;
    private static class_310 client;
    private static MinecraftServer server;

    public static synchronized void print(String line) {
        System.out.println(line.replaceAll("§.", ""));
    }

    public static void main(String[] args) throws Exception {
        String world = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = new File(args[++i]);
                case "--world" -> world = args[++i];
                case "--username" -> username = args[++i];
                case "--multiplayer" -> multiplayer = true;
                // Any unknown argument stops the program here, while Minecraft's own main ignores
                // options it does not recognize.
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        FabricLoader.getInstance().setGameDir(gameDir.toPath());
        for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
        client = new class_310(gameDir);
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) mod.onInitializeClient();
        if (world != null) play(world);
        else client.method_1507(null);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Lines from standard input take the place of Minecraft's render loop, so this loop ticks
        // nothing between lines unless a tick, wait or key line asks for it.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("exit"); ) {
            try {
                run(line.stripLeading());
            } catch (Exception e) {
                print("[ERROR] " + e.getMessage());
            }
        }
        if (server != null) quit();
        System.exit(0);
    }

    private static void run(String line) throws Exception {
        if (line.isBlank()) return;
        if (line.startsWith("/")) {
            server();
            client.field_1724.field_3944.method_45730(line.substring(1));
            return;
        }
        String word = line.split(" ", 2)[0];
        // Tab completion keeps the line's trailing space: it asks for the next word.
        String partial = line.substring(word.length()).stripLeading();
        String rest = partial.strip();
        switch (word) {
            case "as" -> {
                String name = rest.split(" ", 2)[0];
                class_3222 player = server().method_3760().method_14566(name);
                if (player == null) throw new IllegalStateException(name + " is not in the world");
                server.method_3734().execute(player.method_5671(), rest.substring(name.length()).trim().substring(1));
            }
            case "console" -> server().method_3734().execute(server.getCommandSource(), rest);
            case "tab" -> {
                CommandDispatcher<class_2168> dispatcher = server().method_3734().getDispatcher();
                for (Suggestion s : dispatcher.getCompletionSuggestions(dispatcher.parse(partial.substring(1), client.field_1724.field_3944.serverPlayer().method_5671())).get().getList()) print("[TAB] " + s.getText());
            }
            case "join" -> server().join(new class_3222(server, rest, false));
            // The player is taken off the list without ServerPlayConnectionEvents.DISCONNECT,
            // which Fabric fires when a player really leaves.
            case "leave" -> server().method_3760().method_14571().removeIf(p -> p.method_7334().getName().equals(rest));
            case "tick" -> {
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) tick();
            }
            case "wait" -> {
                long start = System.currentTimeMillis();
                for (long n = 0; n < Double.parseDouble(rest) * 20; n++) {
                    Thread.sleep(Math.max(0, start + n * 50 - System.currentTimeMillis()));
                    tick();
                }
            }
            case "key" -> {
                KeyBindingHelper.BINDINGS.stream().filter(k -> k.translationKey.equals(rest)).findFirst()
                        .orElseThrow(() -> new IllegalStateException("No key binding " + rest)).press();
                client.tick();
            }
            case "esc" -> {
                if (client.currentScreen == null && client.field_1687 != null) client.method_1507(new class_433(true));
                else if (client.currentScreen != null && client.currentScreen.shouldCloseOnEsc()) client.currentScreen.method_25419();
            }
            case "screen" -> printScreen();
            case "click" -> {
                List<class_339> widgets = widgets();
                class_339 widget = rest.matches("\\d+") ? widgets.get(Integer.parseInt(rest) - 1)
                        : widgets.stream().filter(w -> w.method_25369().getString().equals(rest)).findFirst().orElseThrow(() -> new IllegalStateException("No button " + rest));
                // Minecraft ignores clicks on inactive widgets without a word, while here the
                // click is reported and dropped.
                if (!widget.field_22763) print("[SCREEN] inactive: " + widget.method_25369().getString());
                else if (widget instanceof class_4185 button) button.method_25306();
            }
            case "type" -> ((class_342) widgets().stream().filter(w -> w instanceof class_342).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No text field"))).method_1852(rest);
            case "select", "dclick" -> {
                class_350<?> list = list();
                list.clickEntry(Integer.parseInt(rest) - 1);
                if (word.equals("dclick")) list.clickEntry(Integer.parseInt(rest) - 1);
            }
            case "quit" -> {
                server();
                quit();
            }
            case "worlds" -> client.method_1507(new class_526(client.currentScreen));
            case "play" -> play(rest);
            default -> throw new IllegalArgumentException("Unknown line: " + line);
        }
    }

    private static MinecraftServer server() {
        if (server == null) throw new IllegalStateException("Not in a world");
        return server;
    }

    private static void tick() {
        if (server != null) server.tick();
        client.tick();
    }

    private static void play(String name) throws IOException {
        if (server != null) throw new IllegalStateException("Already in a world");
        Path worldDir = gameDir.toPath().resolve("saves").resolve(name);
        if (!Files.exists(worldDir.resolve("level.dat"))) {
            Files.createDirectories(worldDir);
            // The name is written as plain text, while Minecraft's level.dat holds compressed NBT
            // data.
            Files.writeString(worldDir.resolve("level.dat"), name);
        }
        // A dedicated server has no host: the local player joins it as an ordinary player.
        server = new MinecraftServer(gameDir, worldDir, multiplayer ? null : username);
        server.start();
        client.integratedServerRunning = !multiplayer;
        client.field_1687 = new class_638();
        class_3222 player = new class_3222(server, username, true);
        client.field_1724 = new class_746(new class_634(player));
        server.join(player);
        client.method_1507(null);
    }

    private static void quit() throws IOException {
        // The server stops even with multiplayer set, while in Minecraft a client that leaves a
        // dedicated server leaves it running.
        server.stop();
        server = null;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.field_1724.field_3944, client);
        client.field_1724 = null;
        client.field_1687 = null;
        client.integratedServerRunning = false;
        client.method_1507(new class_442());
    }

    private static List<class_339> widgets() {
        List<class_339> widgets = new ArrayList<>();
        if (client.currentScreen != null) for (class_364 child : client.currentScreen.method_25396()) {
            if (child instanceof class_339 widget && !(child instanceof class_350)) widgets.add(widget);
        }
        return widgets;
    }

    private static class_350<?> list() {
        for (class_364 child : client.currentScreen.method_25396()) if (child instanceof class_350<?> list) return list;
        throw new IllegalStateException("No list on this screen");
    }

    private static void printScreen() {
        class_437 screen = client.currentScreen;
        if (screen == null) {
            print("[SCREEN] none");
            return;
        }
        print("[SCREEN] " + screen.getTitle().getString());
        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0);
        for (String text : context.drawn) print("[SCREEN] text: " + text);
        List<class_339> widgets = widgets();
        for (int i = 0; i < widgets.size(); i++) {
            class_339 w = widgets.get(i);
            print("[SCREEN] widget " + (i + 1) + ": " + w.method_25369().getString()
                    + (w instanceof class_342 field ? " \"" + field.method_1882() + "\"" : "")
                    + (w.field_22763 ? "" : " (inactive)")
                    + (w.getTooltip() != null ? " tooltip: " + w.getTooltip().text().getString() : "")
                    + " [x=" + w.method_46426() + " y=" + w.method_46427() + "]");
        }
        for (class_364 child : screen.method_25396()) {
            if (!(child instanceof class_350<?> list)) continue;
            for (int i = 0; i < list.method_25396().size(); i++) {
                class_350.class_351<?> entry = list.method_25396().get(i);
                class_332 row = new class_332();
                entry.method_25343(row, i, 0, 0, list.method_25322(), 36, -1, -1, false, 0);
                print("[SCREEN] entry " + (i + 1) + ": " + String.join(" | ", row.drawn) + (entry == list.method_25334() ? " (selected)" : ""));
            }
        }
    }
}
