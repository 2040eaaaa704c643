// Stand-in for Minecraft's Style (class_2583): colour, underline, formatting and click/hover events.
package net.minecraft;

public record class_2583(Integer color, Boolean underline, class_124 formatting, class_2558 clickEvent, class_2568 hoverEvent) {
    public static final class_2583 EMPTY = new class_2583(null, null, null, null, null);

    /**
     * Stores one formatting and replaces any earlier one; the game turns a colour formatting into
     * the style's colour instead.
     */
    public class_2583 method_10977(class_124 formatting) {
        return new class_2583(color, underline, formatting, clickEvent, hoverEvent);
    }

    public class_2583 method_36139(int color) {
        return new class_2583(color, underline, formatting, clickEvent, hoverEvent);
    }

    public class_2583 method_30938(Boolean underline) {
        return new class_2583(color, underline, formatting, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, underline, formatting, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, underline, formatting, clickEvent, hoverEvent);
    }
}
