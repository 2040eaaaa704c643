// Stand-in for Minecraft's MutableText (class_5250): a Text whose siblings and style can change.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    public class_5250(class_7417 content) {
        this.content = content;
    }

    @Override
    public class_7417 method_10851() {
        return content;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(content);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27693(String string) {
        return method_10852(class_2561.method_43470(string));
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.method_10977(formatting);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(content.asString());
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    // Host side: the shown string, each click action that a part carries noted after it.
    public String describe() {
        StringBuilder out = new StringBuilder(content.asString());
        if (style.clickEvent() != null) out.append(" [click: ").append(style.clickEvent()).append(']');
        for (class_2561 sibling : siblings) out.append(sibling instanceof class_5250 m ? m.describe() : sibling.getString());
        return out.toString();
    }
}
