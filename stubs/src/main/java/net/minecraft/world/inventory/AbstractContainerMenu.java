// Stand-in for the game's AbstractContainerMenu (not available here): the menu behind a container
// screen. Slots and their syncing aren't modelled; each menu keeps the data its screen shows.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
