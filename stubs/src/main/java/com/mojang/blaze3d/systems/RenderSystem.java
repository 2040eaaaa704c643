// Stand-in for Minecraft's RenderSystem: there is no renderer, so every call does nothing.
package com.mojang.blaze3d.systems;

import net.minecraft.class_2960;

public final class RenderSystem {
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void setShaderTexture(int slot, class_2960 texture) {}
}
