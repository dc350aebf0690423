/*
 * Accessor mixin: casting an ItemCombinerMenu to this interface gives other code read access to
 * the menu's player field.
 */
package dev.ixmelix.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ItemCombinerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the player of an item combiner menu. */
@Mixin(ItemCombinerMenu.class)
public interface ItemCombinerMenuAccessor {
    /**
     * With remap off, the field is looked up by the literal name "player".
     */
    @Accessor(value = "player", remap = false)
    Player dnd$player();
}
