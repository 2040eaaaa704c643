// Stand-in for Minecraft's SaveProperties (class_5219): the world's saved properties.
package net.minecraft;

public interface class_5219 {
    String method_150(); // getLevelName
}
