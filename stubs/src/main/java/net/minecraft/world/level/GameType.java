// Stand-in for the game's GameType (not available here): a player's game mode.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    SPECTATOR;

    /** Sets the abilities this mode grants. */
    public void updatePlayerAbilities(Abilities abilities) {
        boolean free = this == CREATIVE || this == SPECTATOR;
        abilities.mayfly = free;
        abilities.invulnerable = free;
        abilities.instabuild = this == CREATIVE;
        abilities.mayBuild = this == SURVIVAL || this == CREATIVE;
        if (!free) abilities.flying = false;
        if (this == SPECTATOR) abilities.flying = true;
    }
}
