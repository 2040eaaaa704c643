// Stand-in for Minecraft's TextContent (class_7417): a text's own content, without siblings.
package net.minecraft;

public interface class_7417 {
    // Host side: the content as the game would show it.
    String asString();
}
