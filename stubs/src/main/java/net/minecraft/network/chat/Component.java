// Stand-in for the game's Component (the game isn't available here): chat text as a tree of contents,
// style and sibling components. getString() gives the plain text.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The plain text of this component and its siblings, translations resolved. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        appendPlainText(this, out);
        return out.toString();
    }

    private static void appendPlainText(Component c, StringBuilder out) {
        c.getContents().appendPlainText(out);
        for (Component s : c.getSiblings()) appendPlainText(s, out);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }
}
