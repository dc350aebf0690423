// Stand-in for the game's AbstractContainerMenu (not available here): the menu behind a container
// screen, with its type and container id. Slots and their syncing aren't modelled; each menu keeps the
// data its screen shows.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu() {
        this(null, 0);
    }

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    /** Shift-click on a slot: the stack moved elsewhere, or EMPTY when none was. */
    public abstract ItemStack quickMoveStack(Player player, int slotIndex);

    /** Whether the player may keep the menu open. */
    public abstract boolean stillValid(Player player);
}
