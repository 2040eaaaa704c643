// Stand-in for Minecraft's TextureManager (class_1060): registers textures under new identifiers.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<String, Integer> counters = new HashMap<>();

    // Nothing is drawn, so the texture itself is not kept: only its new identifier matters.
    public synchronized class_2960 method_4617(String prefix, class_1043 texture) {
        return new class_2960("minecraft", "dynamic/" + prefix + "_" + counters.merge(prefix, 1, Integer::sum));
    }
}
