// Stand-in for the game's Item (the game isn't available here): a kind of item with its id and its
// default components (stack size, durability, consumable, ...), which every new stack starts from.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

public class Item {
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    private final Map<DataComponentType<?>, Object> components;
    private final ResourceKey<Item> id;
    private String descriptionId;

    public Item(Properties properties) {
        this.components = Collections.unmodifiableMap(new LinkedHashMap<>(properties.components));
        this.id = properties.id;
    }

    /** The components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    public Holder<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    public int getDefaultMaxStackSize() {
        Object size = components.get(DataComponents.MAX_STACK_SIZE);
        return size instanceof Integer i ? i : DEFAULT_MAX_STACK_SIZE;
    }

    /** "item.<namespace>.<path>" ("block...." for block items), from the item's id. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            Identifier key = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
            descriptionId = key == null ? "item.unregistered" : key.toLanguageKey(descriptionPrefix());
        }
        return descriptionId;
    }

    String descriptionPrefix() {
        return "item";
    }

    /** Called when an entity finishes using (eating, drinking) a stack; gives back what remains. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.onConsume(level, entity, stack) : stack;
    }

    @Override
    public String toString() {
        Identifier key = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return key == null ? super.toString() : key.toString();
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private ResourceKey<Item> id;

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        /** A damageable item: one per stack, with this many uses. */
        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
    }
}
