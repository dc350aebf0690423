/*
 * Mixin accessor that exposes the protected leftPos and topPos of a container screen, meaning its
 * window's top-left corner, on the screen cast to this interface.
 */
package dev.ixmelix.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a container screen's (protected) window origin. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {
    @Accessor(value = "leftPos", remap = false)
    int dnd$leftPos();

    @Accessor(value = "topPos", remap = false)
    int dnd$topPos();
}
