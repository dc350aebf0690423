/*
 * Tracks whether a player is wearing and channeling a spell-focus book. TRINKETS is fixed when the
 * class loads, and every path into TrinketsCompat checks it first, so that class is never linked
 * without the mod. tick refreshes slot visibility once a second, writes the worn book's spell
 * index into dnd.tfocus, and while key has marked the player as holding the cast key, runs the
 * channel function and applies a movement slow. CASTING is shared state, filled by key(true) and
 * emptied by key(false) or forget.
 */
package dev.ixmelix;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Worn Spell Focus: casting with a spell-book trinket in a gear slot. The trinkets API is
 * optional; every touch of Trinkets code lives in {@link TrinketsCompat}, which is only reached
 * behind {@link #TRINKETS}.
 *
 * <p>{@code dnd.tfocus} holds the worn book's 1-based spell index, 0 when nothing usable is worn.
 */
final class Worn {
    private Worn() {}

    /**
     * Evaluated once at class load; it never changes while the game runs.
     */
    static final boolean TRINKETS = FabricLoader.getInstance().isModLoaded("trinkets");

    /** Who is currently holding the cast key. */
    private static final Set<UUID> CASTING = new HashSet<>();

    static void init() {
        // Without the mod, no predicate is registered and TrinketsCompat stays unloaded.
        if (TRINKETS) TrinketsCompat.init();
    }

    /** A created character whose class or subclass has a spell list, or with a positive dnd.maxlvl. */
    static boolean caster(ServerPlayer player) {
        // The isCreated check runs first, so an uncreated character is rejected before any
        // spell-list lookup.
        return IxmeLix.isCreated(player) && (SpellLists.listClass(
            Classes.cls(player), Classes.sub(player)) != 0 || Classes.score(player, "dnd.maxlvl") > 0);
    }

    /** The worn focus book, or empty when none is worn or Trinkets is absent. */
    static ItemStack focus(ServerPlayer player) {
        return TRINKETS ? TrinketsCompat.worn(player) : ItemStack.EMPTY;
    }

    /** Records whether the cast key is held. */
    static void key(ServerPlayer player, boolean held) {
        if (held) CASTING.add(player.getUUID()); else CASTING.remove(player.getUUID());
    }

    /** Drops the player's cast-key state. */
    static void forget(UUID id) {
        CASTING.remove(id);
    }

    /** Per-tick upkeep: slot visibility, worn-spell sync and channeling. */
    static void tick(ServerPlayer player, int ticks) {
        if (!TRINKETS) return;
        // Caster status is rechecked every 20 ticks, so the slot opens or closes within a second
        // of the player gaining or losing it.
        if (ticks % 20 == 0) TrinketsCompat.updateSlot(player, caster(player));
        // 1-based spell index of the worn book, 0 when none.
        ItemStack book = focus(player);
        int tfocus = 0;
        if (!book.isEmpty()) {
            CustomData cd = book.get(DataComponents.CUSTOM_DATA);
            // The +1 keeps 0 free to mean "no usable focus", matching the dnd.tfocus convention.
            if (cd != null) tfocus = SpellData.index(cd.copyTag().getStringOr(
                "dnd_spell", "")) + 1;
        }
        // The score is written only when it changes, not on every tick.
        if (Classes.score(player, "dnd.tfocus") != tfocus) Classes.set(player, "dnd.tfocus", tfocus);
        // Holding the cast key with a prepared worn focus channels the spell.
        boolean channeling = CASTING.contains(player.getUUID()) && tfocus > 0
            && player.isAlive() && !player.isUsingItem() && caster(player);
        // The reminder fires only while the key is held with a book worn that has no spell, and at
        // most once every 40 ticks.
        if (channeling) IxmeLix.runFunction(player, "dnd:cast/channel");
        else if (CASTING.contains(player.getUUID()) && tfocus == 0 && ticks % 40 == 0 && !book.isEmpty())
            Classes.tell(player, "Your worn focus has no spell prepared: open the Spells page (K).", 11184810);
        // Channeling slows movement by a quarter unless the player has feat 5.
        boolean encumber = channeling && !IxmeLix.hasFeat(player, FeatData.WAR_CASTER);
        // The modifier is rewritten every tick: -0.25 with ADD_MULTIPLIED_TOTAL scales final speed
        // to 75% while channeling, and 0 otherwise.
        IxmeLix.modifier(player, Attributes.MOVEMENT_SPEED, MOD_CHANNEL_SLOW,
            encumber ? -0.25 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Declared after tick but, as a static final, it is set when the class initializes, before
     * tick can run.
     */
    private static final Identifier MOD_CHANNEL_SLOW = Identifier.fromNamespaceAndPath(
        "dungeons_and_crafting", "worn_focus_channel");
}
