// Stand-in for Minecraft's ServerWorld (class_3218): one dimension of the running world.
package net.minecraft;

public class class_3218 {
    public boolean field_13957; // savingDisabled
}
