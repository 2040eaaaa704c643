// Stand-in for Minecraft's SoundEvents (class_3417): the sounds the code plays.
package net.minecraft;

public final class class_3417 {
    public static final class_6880<class_3414> field_14725 = new class_6880<>(new class_3414(new class_2960("block.note_block.chime")));
    public static final class_6880<class_3414> field_14622 = new class_6880<>(new class_3414(new class_2960("block.note_block.pling")));
}
