// Stand-in for Minecraft's ClickableWidget (class_339): a widget's place, size, label, tooltip and
// whether it is active; it draws nothing, the console prints it.
package net.minecraft;

public abstract class class_339 implements class_364 {
    private final int x, y;
    protected int field_22758; // width
    protected final int height;
    public boolean field_22763 = true; // active
    private class_2561 message;
    private class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_25368() {
        return field_22758;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public class_7919 getTooltip() {
        return tooltip;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }
}
