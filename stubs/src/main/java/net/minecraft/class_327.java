// Stand-in for Minecraft's TextRenderer (class_327): measures text at 6 pixels a character.
package net.minecraft;

import java.util.List;

public class class_327 {
    public int method_1727(String text) {
        return text.replaceAll("§.", "").length() * 6;
    }

    // The tooltip is kept whole: nothing is drawn, so there is no line to fit.
    public List<class_5348> method_1728(class_5348 text, int width) {
        return List.of(text);
    }
}
