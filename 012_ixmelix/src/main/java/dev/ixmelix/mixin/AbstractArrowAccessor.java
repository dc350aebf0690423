/*
 * Mixin accessor that reads the baseDamage field of any AbstractArrow cast to this interface, with
 * the field name used unmapped.
 */
package dev.ixmelix.mixin;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads AbstractArrow's per-entity baseDamage. */
@Mixin(AbstractArrow.class)
public interface AbstractArrowAccessor {
    @Accessor(value = "baseDamage", remap = false) double dnd$getBaseDamage();
}
