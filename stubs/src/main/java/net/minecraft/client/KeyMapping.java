// Stand-in for the game's KeyMapping (not available here): a named key binding with its default key (a
// number kept as given), its category and its held/click state; the host presses and releases it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.category = category;
    }

    public String getName() {
        return name;
    }

    /** Whether the key press is of this mapping's key (mappings keep their default key here). */
    public boolean matches(KeyEvent event) {
        return event.key() == defaultKey.getValue();
    }

    public boolean isDown() {
        return isDown;
    }

    /** Takes one counted press; false once every press has been taken. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Host: the key goes down and one click is counted. */
    public void press() {
        setDown(true);
        clickCount++;
    }

    /** Host: the key comes up. */
    public void release() {
        setDown(false);
    }

    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();
        public static final Category INVENTORY = register(Identifier.withDefaultNamespace("inventory"));

        /** A new category; an id can be registered once. */
        public static Category register(Identifier id) {
            synchronized (CATEGORIES) {
                for (Category c : CATEGORIES)
                    if (c.id().equals(id)) throw new IllegalArgumentException("Category '" + id + "' is already registered.");
                Category category = new Category(id);
                CATEGORIES.add(category);
                return category;
            }
        }
    }
}
