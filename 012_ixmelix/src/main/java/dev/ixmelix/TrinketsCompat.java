/*
 * Bridges the spell focus to the Trinkets API. init registers a predicate that admits only stacks
 * passing IxmeLix.isBook, and for server players only when Worn.caster also accepts them.
 * updateSlot opens or closes the focus slot by adding or removing a one-slot count modifier on the
 * "offhand/spell_focus" inventory, which slotInventory resolves first by combined id and then
 * through the nested group and slot maps. worn and writeBack both go through wornAccess, which
 * searches every trinket slot for the first book, so reads and writes land on the same slot. The
 * remaining methods are test hooks that inspect or fill the slot directly.
 */
package dev.ixmelix;

import eu.pb4.trinkets.api.SlotType;
import eu.pb4.trinkets.api.TrinketAttachment;
import eu.pb4.trinkets.api.TrinketInventory;
import eu.pb4.trinkets.api.TrinketSlotAccess;
import eu.pb4.trinkets.api.TrinketsApi;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

/**
 * The optional trinkets-API bridge, isolated so the Trinkets classes only link when that mod is
 * installed: nothing else calls into this except behind a {@link Worn#TRINKETS} check.
 */
final class TrinketsCompat {
    private TrinketsCompat() {}

    /**
     * GROUP and SLOT are joined as "offhand/spell_focus" for the id lookup in inventory, and used
     * separately as keys in the nested-map fallback.
     */
    static final String GROUP = "offhand";
    static final String SLOT = "spell_focus";

    private static final Identifier PREDICATE =
        Identifier.fromNamespaceAndPath("dungeons_and_crafting", "spell_focus");
    /** Slot-count modifier that opens the focus slot while present. */
    private static final Identifier SLOT_MOD =
        Identifier.fromNamespaceAndPath("dungeons_and_crafting", "spellcaster_focus_slot");

    static void init() {
        // Entities that are not server players only need the book test; a server player must also
        // pass Worn.caster, so non-casters cannot equip a book here.
        TrinketsApi.registerTrinketPredicate(PREDICATE,
            (stack, access, entity) -> IxmeLix.isBook(stack)
                && (!(entity instanceof ServerPlayer sp) || Worn.caster(sp)));
    }

    /** The focus slot's inventory looked up by its "group/slot" id. */
    private static TrinketInventory inventory(LivingEntity entity) {
        // A missing attachment yields null, and every caller treats null as "no slot".
        TrinketAttachment a = TrinketsApi.getAttachment(entity);
        return a == null ? null : a.getInventory(GROUP + "/" + SLOT);
    }

    /**
     * Show or hide the slot. Idempotent: the modifier exists exactly when the slot is visible.
     */
    static void updateSlot(ServerPlayer player, boolean visible) {
        TrinketInventory inv = slotInventory(player);
        if (inv == null) {
            return;
        }
        // Presence is checked by the modifier's id, so repeated calls never stack it. The first
        // visible call adds 1 to the slot count, and later calls see it present and do nothing
        // until visible turns false.
        boolean present = inv.getSlotCountModifier(SLOT_MOD) != null;
        if (visible && !present) {
            inv.addSlotCountModifier(new AttributeModifier(SLOT_MOD, 1, AttributeModifier.Operation.ADD_VALUE));
        } else if (!visible && present) {
            inv.removeSlotCountModifier(SLOT_MOD);
        }
    }

    /**
     * Where the focus sits: the first trinket slot holding a book, found by containment rather
     * than by a fixed group.
     */
    static Optional<TrinketSlotAccess> wornAccess(LivingEntity entity) {
        TrinketAttachment a = TrinketsApi.getAttachment(entity);
        // findFirst scans every group and slot, so a book worn in a slot other than the focus slot
        // is still treated as the focus.
        return a == null ? Optional.empty() : a.findFirst(IxmeLix::isBook);
    }

    /** The focus slot's inventory, by id or else through the group then slot maps. */
    private static TrinketInventory slotInventory(LivingEntity entity) {
        TrinketInventory inv = inventory(entity);
        if (inv != null) {
            return inv;
        }
        // Fall back to the nested group -> slot map.
        TrinketAttachment a = TrinketsApi.getAttachment(entity);
        // The containsKey guard keeps get(GROUP) from returning null and failing on the chained
        // get; the inner get may still return null when the slot itself is absent.
        if (a != null && a.getInventory().containsKey(GROUP)) {
            return a.getInventory().get(GROUP).get(SLOT);
        }
        return null;
    }

    /** Test hook: reflectively invokes the attachment's rebuild method, ignoring failures. */
    static void buildForTest(LivingEntity entity) {
        TrinketAttachment a = TrinketsApi.getAttachment(entity);
        if (a == null) {
            return;
        }
        try {
            // rebuild is looked up by name at run time; if it is missing or throws, the
            // ReflectiveOperationException is swallowed and the call does nothing.
            a.getClass().getMethod("rebuild").invoke(a);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /** Test hook: what wired, and what the API sees. */
    static String describe(LivingEntity entity) {
        TrinketAttachment a = TrinketsApi.getAttachment(entity);
        if (a == null) {
            return "no attachment";
        }
        // Output lists the group keys, then each group/slot with its container size, then whether
        // the id lookup succeeded, then the player-slot and all-slot keys for the entity's level.
        StringBuilder s = new StringBuilder("groups=" + a.getGroups().keySet() + " inv=");
        a.getInventory().forEach((g, m) -> m.forEach((sl, inv) ->
            s.append(g).append('/').append(sl).append(':').append(inv.getContainerSize()).append(' ')));
        s.append(" byId=").append(inventory(entity) != null);
        s.append(" playerSlots=").append(TrinketsApi.getPlayerSlots(entity.level()).keySet());
        s.append(" allSlots=").append(SlotType.getAllSlots(entity.level()).keySet());
        return s.toString();
    }

    /** Test hook: how many slots the API sees under our node, 0 if none. */
    static int slots(LivingEntity entity) {
        TrinketInventory inv = slotInventory(entity);
        // Counts capacity, empty slots included, not worn items.
        return inv == null ? 0 : inv.getContainerSize();
    }

    /** Test hook: place a stack directly, bypassing every predicate. */
    static boolean wear(LivingEntity entity, ItemStack stack) {
        TrinketInventory inv = slotInventory(entity);
        // Refuses when there is no slot or it has no capacity; otherwise index 0 is overwritten,
        // replacing whatever was there.
        if (inv == null || inv.getContainerSize() == 0) {
            return false;
        }
        inv.setItem(0, stack);
        return true;
    }

    /** Write a stack back into the slot holding the worn book. */
    static void writeBack(LivingEntity entity, ItemStack stack) {
        // Does nothing when no book is found, so it can only replace an already-worn book, never
        // fill an empty slot.
        wornAccess(entity).ifPresent(access -> access.set(stack));
    }

    /** The worn book, or empty. */
    static ItemStack worn(LivingEntity entity) {
        return wornAccess(entity).map(TrinketSlotAccess::get).orElse(ItemStack.EMPTY);
    }
}
