// Stand-in for Minecraft's TranslatableTextContent (class_2588): a translation key and its
// arguments, translated through every assets/<mod id>/lang/en_us.json on the class path.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

public class class_2588 implements class_7417 {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> language;
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String method_11022() {
        return key;
    }

    @Override
    public String asString() {
        // A missing key shows the key itself, as in the game.
        String format = language().getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        Matcher m = ARG.matcher(format);
        int next = 0, last = 0;
        while (m.find()) {
            out.append(format, last, m.start());
            if (m.group(2).equals("%")) out.append('%');
            else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments gives an empty string here; the game fails the
                // translation and shows the raw format string instead.
                Object arg = index < args.length ? args[index] : "";
                out.append(arg instanceof class_2561 text ? text.getString() : String.valueOf(arg));
            }
            last = m.end();
        }
        return out.append(format.substring(last)).toString();
    }

    private static synchronized Map<String, String> language() {
        // Loaded once and only for en_us; the game reloads the selected language.
        if (language == null) {
            language = new HashMap<>();
            for (String namespace : FabricLoader.getInstance().getNamespaces()) {
                InputStream in = class_2588.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json");
                if (in == null) continue;
                language.putAll(new Gson().<Map<String, String>>fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType()));
            }
        }
        return language;
    }
}
