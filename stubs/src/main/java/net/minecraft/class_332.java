// Stand-in for Minecraft's DrawContext (class_332): keeps the text drawn, so the console can print a
// screen; shapes and textures draw nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();

    public void method_25300(class_327 renderer, String text, int x, int y, int color) {
        drawn.add(text);
    }

    public void method_27534(class_327 renderer, class_2561 text, int x, int y, int color) {
        drawn.add(text.getString());
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        drawn.add(text);
        // The returned end x uses class_327's fixed six pixels a character, whereas the game's
        // glyph widths vary.
        return x + renderer.method_1727(text);
    }

    public void method_51438(class_327 renderer, class_2561 text, int x, int y) {
        drawn.add(text.getString());
    }

    public void method_51447(class_327 renderer, List<class_5348> lines, int x, int y) {
        for (class_5348 line : lines) drawn.add(((class_2561) line).getString());
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_49601(int x, int y, int width, int height, int color) {
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }
}
