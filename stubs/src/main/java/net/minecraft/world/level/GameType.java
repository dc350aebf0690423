// Stand-in for the game's GameType (not available here): a player's game mode.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL(0),
    CREATIVE(1),
    SPECTATOR(3);

    private final int id;

    GameType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The mode of that id; survival for an unknown one. */
    public static GameType byId(int id) {
        for (GameType type : values()) if (type.id == id) return type;
        return SURVIVAL;
    }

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
