/*
 * Chooses the level the enchanting table checks: a character's enchant cap from LevelData, or the
 * vanilla experience level without a character, on server or client.
 */
package dev.ixmelix;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The enchanting-table level gate, readable on both sides of the connection: on the server it
 * uses the character's {@code dnd.level} score, on the client a mirrored value.
 */
public final class EnchantGate {

    private EnchantGate() {}

    /** Client-side mirror of {@code dnd.level}. */
    public static volatile int clientLevel = 0;

    /** The gate's level for {@code p}: the real score on the server, the mirror on the client. */
    public static int level(Player p) {
        // The server reads the score directly and gives 0 for players without a created character.
        if (p instanceof ServerPlayer sp) {
            return IxmeLix.isCreated(sp) ? IxmeLix.score(sp, "dnd.level") : 0;
        }
        // Any non-server player uses the mirrored value, which stays 0 until something writes it.
        return clientLevel;
    }

    /**
     * The level the requirement check runs against: the enchant cap for the character's level,
     * or the vanilla experience level when there is none.
     */
    public static int requirementLevel(Player p) {
        int lvl = level(p);
        // A level of 0 means no character, so the experience level decides; level 5 uses
        // LevelData.enchantMax(5).
        return lvl > 0 ? LevelData.enchantMax(lvl) : p.experienceLevel;
    }
}
