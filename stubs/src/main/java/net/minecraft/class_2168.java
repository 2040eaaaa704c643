// Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command (a player or the
// console), with its permission level; feedback and errors are printed to whom they reach.
package net.minecraft;

import java.util.Collection;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_3222 entity;
    private final int level;

    public class_2168(MinecraftServer server, class_3222 entity, int level) {
        this.server = server;
        this.entity = entity;
        this.level = level;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3222 method_9228() {
        return entity;
    }

    @Override
    public boolean method_9259(int level) {
        return this.level >= level;
    }

    @Override
    public Collection<String> method_9262() {
        return server.method_3760().method_14571().stream().map(p -> p.method_7334().getName()).collect(Collectors.toList());
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored, so only this source gets the feedback; the game also passes
        // it on to other operators.
        send(feedback.get());
    }

    public void method_9213(class_2561 message) {
        send(message);
    }

    private void send(class_2561 message) {
        if (entity != null) entity.method_43496(message);
        else Main.print("[CONSOLE] " + ((class_5250) message).describe());
    }
}
