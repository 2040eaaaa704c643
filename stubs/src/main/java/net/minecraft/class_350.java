// Stand-in for Minecraft's EntryListWidget (class_350): a list of entries, one of them selected.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_350<E extends class_350.class_351<E>> extends class_339 {
    protected final class_310 field_22740; // client
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private E focused;
    private double scrollAmount;

    public class_350(class_310 client, int width, int height, int y, int itemHeight) {
        // itemHeight is dropped, whereas the game keeps it to place rows and to scroll.
        super(0, y, width, height, class_2561.method_43473());
        this.field_22740 = client;
    }

    protected void method_25339() {
        entries.clear();
        selected = null;
    }

    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public void method_25307(double amount) {
        // Stored unclamped, whereas the game clamps the amount between zero and the list's maximum
        // scroll.
        scrollAmount = amount;
    }

    public void method_25313(E entry) {
        selected = entry;
    }

    public E method_25334() {
        return selected;
    }

    public int method_25322() {
        return 220;
    }

    protected int method_25329() {
        return field_22758 / 2 + 124;
    }

    public List<E> method_25396() {
        return entries;
    }

    public E method_25336() {
        return focused;
    }

    public class_364 method_25399() {
        return method_25336();
    }

    // Host side: a click on an entry, which takes the focus when it handles the click.
    public void clickEntry(int index) {
        E entry = entries.get(index);
        if (entry.method_25402(0, 0, 0)) focused = entry;
    }

    public abstract static class class_351<E extends class_351<E>> implements class_364 {
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta);
    }
}
