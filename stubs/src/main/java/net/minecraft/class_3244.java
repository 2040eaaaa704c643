// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): a joined player's connection.
package net.minecraft;

public record class_3244(class_3222 method_32311) {
}
