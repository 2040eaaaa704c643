// Stand-in for Minecraft's SelectWorldScreen (class_526): lists the worlds in saves/.
package net.minecraft;

import java.io.File;
import java.util.Arrays;

public class class_526 extends class_437 {
    private final class_437 parent;

    public class_526(class_437 parent) {
        super(class_2561.method_43471("selectWorld.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_5244.field_24335, button -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 + 82, field_22790 - 28, 72, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Save folder names are drawn as plain text, while Minecraft's SelectWorldScreen shows a
        // selectable world list with its own buttons.
        File[] worlds = new File(field_22787.field_1697, "saves").listFiles(f -> new File(f, "level.dat").exists());
        if (worlds == null) return;
        Arrays.sort(worlds);
        for (int i = 0; i < worlds.length; i++) context.method_25303(field_22793, worlds[i].getName(), field_22789 / 2 - 100, 40 + 36 * i, 0xFFFFFF);
    }
}
