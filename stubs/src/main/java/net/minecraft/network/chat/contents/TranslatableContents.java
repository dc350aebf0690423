// Stand-in for the game's TranslatableContents (the game isn't available here): a translation key with
// its arguments. The text is the key's translation from the loaded language (see setLanguage), else
// the fallback, else the key itself; %s and %1$s take the arguments, %% is a percent sign.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** The host loads a language (for example a mod's en_us.json) here; later keys replace earlier ones. */
    public static void setLanguage(Map<String, String> translations) {
        LANGUAGE.putAll(translations);
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public void appendPlainText(StringBuilder out) {
        String format = LANGUAGE.getOrDefault(key, fallback != null ? fallback : key);
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                appendArg(out, next++);
                i++;
            } else {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j > i + 1 && j + 2 < format.length() + 1 && format.startsWith("$s", j)) {
                    appendArg(out, Integer.parseInt(format.substring(i + 1, j)) - 1);
                    i = j + 1;
                } else {
                    out.append(c);
                }
            }
        }
    }

    private void appendArg(StringBuilder out, int index) {
        if (index < 0 || index >= args.length) return;
        Object arg = args[index];
        out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
