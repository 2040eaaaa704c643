// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client's connection, whose chat
// commands run on the server as the local player.
package net.minecraft;

public record class_634(class_3222 serverPlayer) {
    /**
     * Runs the command here at once; the game sends it to the server as a packet.
     */
    public void method_45730(String command) {
        serverPlayer.method_5671().method_9211().method_3734().execute(serverPlayer.method_5671(), command);
    }
}
