// Stand-in for Minecraft's ClickEvent (class_2558): what clicking a chat text does.
package net.minecraft;

public record class_2558(class_2559 action, String value) {
    public enum class_2559 {
        field_11750("run_command"),
        field_21462("copy_to_clipboard");

        private final String name;

        class_2559(String name) {
            this.name = name;
        }
    }

    @Override
    public String toString() {
        return action.name + " " + value;
    }
}
