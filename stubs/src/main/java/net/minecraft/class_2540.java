// Stand-in for Minecraft's PacketByteBuf (class_2540): the values written, read back in order.
package net.minecraft;

import java.util.ArrayDeque;

public class class_2540 {
    private final ArrayDeque<Object> values = new ArrayDeque<>();

    public class_2540 method_52964(boolean value) {
        values.add(value);
        return this;
    }

    public boolean readBoolean() {
        return (Boolean) values.remove();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
