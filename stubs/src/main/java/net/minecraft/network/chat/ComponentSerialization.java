// Stand-in for the game's ComponentSerialization (the game isn't available here): the text component
// codec. Reads a plain string, a list (the first component with the rest appended) or a map with
// "text" or "translate" (+ "with", "fallback"), the style keys (color, bold, italic, underlined,
// strikethrough, obfuscated) and "extra" siblings. Writes a plain literal as a string, others as maps.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component value) {
            return encode(ops, value);
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            return decode(ops, input).map(c -> (Component) c);
        }
    };

    private ComponentSerialization() {
    }

    private static <T> DataResult<MutableComponent> decode(DynamicOps<T> ops, T input) {
        DataResult<String> text = ops.getStringValue(input);
        if (text.isSuccess()) return DataResult.success(Component.literal(text.getOrThrow()));
        DataResult<List<T>> list = ops.getList(input);
        if (list.isSuccess()) {
            List<T> items = list.getOrThrow();
            if (items.isEmpty()) return DataResult.error("Empty component list");
            DataResult<MutableComponent> first = decode(ops, items.get(0));
            for (int i = 1; i < items.size(); i++) {
                T item = items.get(i);
                first = first.flatMap(c -> decode(ops, item).map(c::append));
            }
            return first;
        }
        DataResult<T> literal = ops.getMapValue(input, "text");
        if (literal.isError()) return DataResult.error("Not a text component: " + input);
        MutableComponent out;
        if (literal.getOrThrow() != null) {
            DataResult<String> s = ops.getStringValue(literal.getOrThrow());
            if (s.isError()) return DataResult.error(s.errorMessage().orElseThrow());
            out = Component.literal(s.getOrThrow());
        } else {
            // Only "text" and "translate" contents are read here. The game's codec also reads
            // keybind, score, selector and nbt components, which this stub cannot decode.
            T key = ops.getMapValue(input, "translate").getOrThrow();
            if (key == null) return DataResult.error("Component needs \"text\" or \"translate\": " + input);
            String k = ops.getStringValue(key).result().orElse(null);
            if (k == null) return DataResult.error("\"translate\" is not a string: " + input);
            T fb = ops.getMapValue(input, "fallback").getOrThrow();
            String fallback = fb == null ? null : ops.getStringValue(fb).result().orElse(null);
            List<Object> args = new ArrayList<>();
            T with = ops.getMapValue(input, "with").getOrThrow();
            if (with != null) {
                for (T arg : ops.getList(with).result().orElse(List.of())) {
                    Optional<Number> n = ops.getNumberValue(arg).result();
                    if (n.isPresent()) {
                        args.add(n.get());
                        continue;
                    }
                    DataResult<MutableComponent> c = decode(ops, arg);
                    if (c.isError()) return c;
                    args.add(c.getOrThrow());
                }
            }
            out = MutableComponent.create(new TranslatableContents(k, fallback, args.toArray()));
        }
        Style style = Style.EMPTY;
        // Only color and the five flags are read as style keys. The game's style codec also takes
        // keys such as font, insertion and click and hover events, which this stub ignores.
        T color = ops.getMapValue(input, "color").getOrThrow();
        if (color != null) {
            DataResult<TextColor> c = TextColor.CODEC.parse(ops, color);
            if (c.isError()) return DataResult.error(c.errorMessage().orElseThrow());
            style = style.withColor(c.getOrThrow());
        }
        style = style.withBold(flag(ops, input, "bold")).withItalic(flag(ops, input, "italic"))
                .withUnderlined(flag(ops, input, "underlined")).withStrikethrough(flag(ops, input, "strikethrough"))
                .withObfuscated(flag(ops, input, "obfuscated"));
        out.setStyle(style);
        T extra = ops.getMapValue(input, "extra").getOrThrow();
        if (extra != null) {
            for (T item : ops.getList(extra).result().orElse(List.of())) {
                DataResult<MutableComponent> c = decode(ops, item);
                if (c.isError()) return c;
                out.append(c.getOrThrow());
            }
        }
        return DataResult.success(out);
    }

    private static <T> Boolean flag(DynamicOps<T> ops, T input, String key) {
        T value = ops.getMapValue(input, key).getOrThrow();
        return value == null ? null : ops.getBooleanValue(value).result().orElse(null);
    }

    private static <T> DataResult<T> encode(DynamicOps<T> ops, Component c) {
        Style style = c.getStyle();
        if (c.getContents() instanceof PlainTextContents p && style.isEmpty() && c.getSiblings().isEmpty())
            return DataResult.success(ops.createString(p.text()));
        T map = ops.emptyMap();
        if (c.getContents() instanceof PlainTextContents p) {
            map = ops.mergeToMap(map, "text", ops.createString(p.text())).getOrThrow();
        } else if (c.getContents() instanceof TranslatableContents t) {
            map = ops.mergeToMap(map, "translate", ops.createString(t.getKey())).getOrThrow();
            if (t.getFallback() != null) map = ops.mergeToMap(map, "fallback", ops.createString(t.getFallback())).getOrThrow();
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object a : t.getArgs())
                    args.add(a instanceof Component ac ? encode(ops, ac).getOrThrow() : ops.createString(String.valueOf(a)));
                map = ops.mergeToMap(map, "with", ops.createList(args.stream())).getOrThrow();
            }
        } else {
            // This stub can write only literal text and translations. The game's codec writes each
            // of its built-in content types.
            return DataResult.error("Can't write component contents " + c.getContents());
        }
        if (style.getColor() != null) map = ops.mergeToMap(map, "color", ops.createString(style.getColor().serialize())).getOrThrow();
        map = putFlag(ops, map, "bold", style.boldValue());
        map = putFlag(ops, map, "italic", style.italicValue());
        map = putFlag(ops, map, "underlined", style.underlinedValue());
        map = putFlag(ops, map, "strikethrough", style.strikethroughValue());
        map = putFlag(ops, map, "obfuscated", style.obfuscatedValue());
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component s : c.getSiblings()) {
                DataResult<T> e = encode(ops, s);
                if (e.isError()) return e;
                extra.add(e.getOrThrow());
            }
            map = ops.mergeToMap(map, "extra", ops.createList(extra.stream())).getOrThrow();
        }
        return DataResult.success(map);
    }

    private static <T> T putFlag(DynamicOps<T> ops, T map, String key, Boolean value) {
        return value == null ? map : ops.mergeToMap(map, key, ops.createBoolean(value)).getOrThrow();
    }
}
