/*
 * Implements the rogue subclass rules behind the SubKit hooks: the id-3 active ability for each
 * subclass, sneak-attack conditions and bonuses, damage dealt and taken adjustments, rest resets,
 * per-tick upkeep and attribute modifiers. Shared state lives in static maps common to all
 * players. dealt stamps footwork and spellHit entries that footwork and sneakAdvantage read later,
 * and tick prunes them every 100 ticks. ability arms shank, and dealt consumes it on the next
 * direct hit. ability fills panache, and tick keeps those mobs locked on their rogue until expiry.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Rogue subclasses: Arcane Trickster, Thief, Swashbuckler, Sculk Dweller and Assassin.
 */
public final class RogueArchetypes implements SubKit {
    /**
     * Modifier ids for the thief's jump and attack-speed bonuses. stats applies both on every
     * call, with value 0 when the bonus doesn't apply.
     */
    private static final Identifier MOD_JUMP = Identifier.fromNamespaceAndPath("dungeons_and_crafting", "thief_second_story");
    private static final Identifier MOD_REFLEX = Identifier.fromNamespaceAndPath("dungeons_and_crafting", "thief_reflexes");
    /**
     * Flag bit marking the Master Duelist use as spent. sneakAdvantage sets it, and longRest and
     * shortRest clear it.
     */
    private static final int FLAG_DUELIST = 8;

    /**
     * Owning rogue's UUID plus an expiry on the Classes.now clock. It is used by both the footwork
     * map and the panache map.
     */
    private record Footwork(UUID rogue, long until) {}

    /**
     * Keyed by the struck creature, so one creature holds at most one rogue's token, and a newer
     * hit by any swashbuckler overwrites it.
     */
    private static final Map<UUID, Footwork> footwork = new HashMap<>(); // struck target -> rogue
    /**
     * Only the key's presence matters: dealt removes it, so one arming gives one shank.
     */
    private static final Map<UUID, Boolean> shank = new HashMap<>(); // sculk dweller: next melee hit sonic-shanks
    /**
     * Combat state seen at the previous 20-tick sample, used to detect the moment combat starts.
     */
    private static final Map<UUID, Boolean> fighting = new HashMap<>(); // thief combat-start detection
    /**
     * Expiry time of the attack-speed bonus that stats applies.
     */
    private static final Map<UUID, Long> reflexes = new HashMap<>(); // thief L17: attack-speed window after entering combat
    /**
     * Entries older than 600 are dropped by tick.
     */
    private static final Map<UUID, Long> spellHit = new HashMap<>(); // arcane trickster: (target, caster) -> time of last spell hit

    /**
     * Key for spellHit, combining the struck target and the casting rogue in that order.
     */
    private static UUID hitKey(UUID target, UUID rogue) {
        return UUID.nameUUIDFromBytes((target + ":" + rogue).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Clears the per-player maps and the player's panache entries. footwork and spellHit entries
     * are left to expire through tick.
     */
    static void forget(UUID uuid) { shank.remove(uuid); fighting.remove(uuid); reflexes.remove(uuid); panache.values().removeIf(f -> f.rogue().equals(uuid)); }

    /**
     * The static hooks receive no subclass string, so they test the player's subclass here.
     */
    private static boolean sub(ServerPlayer player, String subclass) {
        return SubclassFeatures.is(player, 4, subclass);
    }

    /**
     * Light level 7 or lower at the player's block counts as dark, and 8 or higher does not.
     */
    private static boolean dark(ServerPlayer player) {
        return player.level().getMaxLocalRawBrightness(player.blockPosition()) <= 7;
    }

    @Override
    public boolean handlesB(ServerPlayer player, String subclass) {
        // Ignores the subclass and claims the action whenever the player sneaks or crouches.
        return player.isShiftKeyDown() || player.isCrouching();
    }

    @Override
    public int resMax(ServerPlayer player, String subclass, int id, int level) {
        // Only sculk dwellers from level 13 get a pool of 1 for resource 3, which is what the
        // Sonic Shank branch spends.
        return id == 3 && subclass.equals("sculk_dweller") && level >= 13 ? 1 : 0;
    }

    @Override
    public boolean ability(ServerPlayer player, String subclass, int id) {
        // Every known subclass branch yields true even when it only prints a refusal. false means
        // another id or an unknown subclass.
        if (id != 3) return false;
        int level = Classes.level(player);
        return switch (subclass) {
            case "arcane_trickster" -> {
                // pull nearby dropped items to the player
                int got = 0;
                // Every item entity whose box meets the player's box grown by 6 blocks is moved,
                // and each one counts toward the message.
                for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class,
                        player.getBoundingBox().inflate(6.0))) {
                    item.teleportTo(player.getX(), player.getY() + 0.5, player.getZ());
                    // Clears the pickup delay so the pulled items can be collected at once.
                    item.setNoPickUpDelay();
                    got++;
                }
                IxmeLix.runFunction(player, "dnd:class/rogue/mage_hand");
                Classes.tell(player, "☽ Mage Hand Legerdemain: " + got + " item" + (got == 1 ? "" : "s") + " fetched", 0xC9A0FF);
                yield true;
            }
            case "thief" -> {
                ItemStack held = player.getMainHandItem();
                // Only stacks with a consumable component qualify. An empty hand fails the check
                // before the component lookup.
                if (held.isEmpty() || !held.has(DataComponents.CONSUMABLE)) {
                    Classes.tell(player, "Fast Hands: hold a food or potion.", 0xAAAAAA);
                    yield true;
                }
                if (!Classes.use(player, "thief.hands", 20)) yield true;
                // finishUsingItem applies the item's effects and returns what remains, such as a
                // container, which then replaces the hand item.
                ItemStack result = held.finishUsingItem(player.level(), player);
                player.setItemInHand(InteractionHand.MAIN_HAND, result); // milk buckets etc.
                Classes.tell(player, "☽ Fast Hands", 0x8FA3B8);
                yield true;
            }
            case "swashbuckler" -> {
                if (level < 9) { Classes.tell(player, "Panache unlocks at level 9.", 0xAAAAAA); yield true; }
                // The creature looked at within 12 blocks must be a Mob, because its target gets
                // overridden.
                if (!(Classes.lookTarget(player, 12.0) instanceof Mob adored)) {
                    Classes.tell(player, "Panache: look at a creature.", 0xAAAAAA);
                    yield true;
                }
                // Classes.use runs before the save, so a creature that resists still goes through
                // it.
                if (!Classes.use(player, "swash.panache", 120)) yield true;
                if (Classes.creatureSave(adored, 4, Classes.dc(player, 5), "Panache")) {
                    Classes.tell(player, "☽ Panache: it isn't taken in", 0xAAAAAA);
                    yield true;
                }
                // 1200 ticks is 60 s at 20 ticks per second, matching the message. Using Panache
                // again on the same mob replaces the earlier entry.
                panache.put(adored, new Footwork(player.getUUID(), Classes.now(player) + 1200L));
                adored.setTarget(player);
                SpellEffects.runAs(adored, "dnd:class/rogue/panache");
                Classes.tell(player, "☽ Panache: " + adored.getName().getString() + " has eyes only for you (1 minute)", 0x8FA3B8);
                yield true;
            }
            case "sculk_dweller" -> {
                if (level < 13) { Classes.tell(player, "Sonic Shank unlocks at level 13.", 0xAAAAAA); yield true; }
                // Spends 1 from the resource-3 pool that resMax sizes. If this fails, nothing is
                // armed.
                if (!Classes.spendOrSay(player, 3, 1)) yield true;
                shank.put(player.getUUID(), true);
                Classes.tell(player, "◎ Sonic Shank: your next melee hit roars", 0x2FD3C9);
                yield true;
            }
            default -> false;
        };
    }

    /**
     * Holds mob references, not UUIDs, so tick can check isRemoved and isAlive directly.
     */
    private static final Map<Mob, Footwork> panache = new HashMap<>(); // charmed mob -> rogue

    // --- hooks ---

    /** Whether the subclass grants sneak attack against the target. */
    static boolean sneakAdvantage(ServerPlayer player, LivingEntity target) {
        // Swashbuckler: sneak attack applies if no foe other than the target stands within 2
        // blocks and the target is within 2.5 blocks.
        if (sub(player, "swashbuckler")) {
            // no other foe within 2 blocks and the target within melee reach
            boolean otherFoe = !player.level().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(2.0), a -> a != player && a != target && SpellEffects.foe(player, a)).isEmpty();
            if (!otherFoe && target.distanceTo(player) <= 2.5) return true;
            // L17: once per rest, sneak attack without the condition
            if (Classes.level(player) >= 17 && !Classes.flag(player, FLAG_DUELIST)) {
                Classes.setFlag(player, FLAG_DUELIST, true);
                return true;
            }
        }
        if (sub(player, "arcane_trickster") && Classes.level(player) >= 13) {
            Long hit = spellHit.get(hitKey(target.getUUID(), player.getUUID()));
            // Arcane trickster 13: the target was hit by the player's spell less than 120 ticks (6
            // s) ago, as recorded by dealt.
            if (hit != null && Classes.now(player) - hit < 120L) return true;
        }
        return false;
    }

    static int extraSneakDice(ServerPlayer player, LivingEntity target) {
        // One extra die for sculk dwellers in the dark, as judged by dark().
        return sub(player, "sculk_dweller") && dark(player) ? 1 : 0;
    }

    static float onSneakAttack(ServerPlayer player, LivingEntity target, float amount) {
        // Example: level 9 with N sneak dice gives Assassinate an extra Nd6 + 9.
        int level = Classes.level(player);
        // Assassinate: a mob not yet targeting the rogue takes extra sneak dice plus the level
        if (sub(player, "assassin") && target instanceof Mob mob
                && mob.getTarget() != player && Classes.use(player, "assassin.first", 600)) {
            amount += Classes.dice(player, Rogue.sneakDice(level), 6) + level;
            // A failed save doubles the whole running amount, including the damage passed in.
            if (level >= 17 && !Classes.creatureSave(target, 2, Classes.dc(player, 1), "Death Strike")) amount *= 2.0f;
            SpellEffects.runAs(target, "dnd:class/rogue/assassinate");
            Classes.tell(player, "☽ Assassinate!", 0xC9D6E8);
        }
        // The 2d6 poison is dealt as its own spell damage and is not added to the returned amount.
        if (sub(player, "assassin") && level >= 13 && Rogue.strike(player) == 1) {
            SpellEffects.spellDamage(player, target, Classes.dice(player, 2, 6), "poison");
        }
        return amount;
    }

    @Override
    public float dealt(ServerPlayer player, String subclass, LivingEntity target, DamageSource source, float amount, boolean direct) {
        // spell hits tag the target for the arcane trickster's sneak window
        if (subclass.equals("arcane_trickster") && SpellEffects.spellSource(source)) {
            // Stamped on every spell hit by an arcane trickster, whatever their level. Only
            // sneakAdvantage checks the level.
            spellHit.put(hitKey(target.getUUID(), player.getUUID()), Classes.now(player));
            // L9: +25% spell damage while unseen
            if (Classes.level(player) >= 9 && (player.isInvisible() || Classes.state(player, Rogue.HIDDEN))) amount *= 1.25f;
        }
        if (subclass.equals("swashbuckler") && direct) {
            // 20 ticks gives the struck creature one second during which footwork() cancels its
            // damage to this rogue.
            footwork.put(target.getUUID(), new Footwork(player.getUUID(), Classes.now(player) + 20L)); // 1 second
        }
        // remove returns non-null only if Sonic Shank was armed, so one arming fires once.
        if (subclass.equals("sculk_dweller") && direct && shank.remove(player.getUUID()) != null) {
            sonicShank(player, target);
        }
        return amount;
    }

    /** Line out to 6 blocks along the look direction: thunder damage to every foe along it. */
    private static void sonicShank(ServerPlayer player, LivingEntity primary) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Set<LivingEntity> hit = new HashSet<>();
        // Samples 11 points from 1 to 6 blocks at half-block steps. Each point tests a 1.6-block
        // cube, and the set removes foes caught at several points.
        for (double d = 1.0; d <= 6.0; d += 0.5) {
            Vec3 point = eye.add(look.scale(d));
            hit.addAll(player.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(point, point).inflate(0.8), a -> SpellEffects.foe(player, a)));
            // d takes only exact binary values, so the test holds at 1.5, 3, 4.5 and 6, giving
            // four particles.
            if (player.level() instanceof ServerLevel level && d % 1.5 == 0)
                level.sendParticles(ParticleTypes.SONIC_BOOM, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
        // One roll is shared by every foe on the line.
        int total = Classes.dice(player, 4, 10); // 4d10
        for (LivingEntity victim : hit) SpellEffects.spellDamage(player, victim, total, "thunder");
        IxmeLix.runFunction(player, "dnd:class/druid/boom");
        Classes.tell(player, "◎ Sonic Shank: " + total + " thunder, " + hit.size() + " struck", 0x2FD3C9);
    }

    /** Cancels damage to the rogue from a creature it struck within the last second. */
    static float footwork(LivingEntity target, DamageSource source, float amount) {
        Entity by = source.getEntity();
        // A player is only protected from entity-caused damage. The map check skips the lookup
        // when no tokens exist.
        if (by == null || !(target instanceof ServerPlayer rogue) || footwork.isEmpty()) return amount;
        Footwork token = footwork.get(by.getUUID());
        // Only the rogue named in the token is protected, and only before its expiry. Other
        // players hit by the same creature take full damage.
        if (token != null && token.rogue().equals(rogue.getUUID()) && Classes.now(rogue) < token.until()) return 0f;
        return amount;
    }

    @Override
    public float taken(ServerPlayer player, String subclass, DamageSource source, float amount, Entity by) {
        // sculk dweller L17: immune to thunder
        if (subclass.equals("sculk_dweller") && Classes.level(player) >= 17
                && source.getMsgId().equals("dnd.thunder")) return 0f;
        return amount;
    }

    @Override
    public boolean fearless(ServerPlayer player, String subclass) {
        // Granted at every sculk dweller level.
        return subclass.equals("sculk_dweller");
    }

    @Override
    public void longRest(ServerPlayer player, String subclass) {
        // Cleared for every subclass, whether or not it was set.
        Classes.setFlag(player, FLAG_DUELIST, false);
    }
    @Override
    public boolean shortRestPending(ServerPlayer player, String subclass) {
        return subclass.equals("swashbuckler") && Classes.flag(player, FLAG_DUELIST);
    }
    @Override
    public String shortRest(ServerPlayer player, String subclass) {
        // An empty string means this subclass had nothing to restore.
        if (!shortRestPending(player, subclass)) return "";
        Classes.setFlag(player, FLAG_DUELIST, false);
        return "Master Duelist";
    }

    @Override
    public void tick(ServerPlayer player, String subclass, int time) {
        UUID uuid = player.getUUID();
        int level = Classes.level(player);
        boolean sneaking = player.isShiftKeyDown() || player.isCrouching();

        // Removing Darkness every 10 ticks keeps any applied copy short.
        if (subclass.equals("sculk_dweller") && time % 10 == 0) {
            player.removeEffect(MobEffects.DARKNESS); // immune to Darkness
            if (level >= 9 && sneaking && dark(player))
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 30, 0, false, false, true));
        }

        if (subclass.equals("thief") && time % 20 == 0) {
            if (level >= 9 && sneaking) {
                // A sneaking thief from level 9 sheds mobs within 24 blocks that target them from
                // more than 8 blocks away. Closer mobs keep their target.
                for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
                        player.getBoundingBox().inflate(24), m -> m.getTarget() == player && m.distanceTo(player) > 8))
                    mob.setTarget(null);
            }
            boolean now = Fighter.inCombat(player);
            boolean was = fighting.getOrDefault(uuid, false);
            fighting.put(uuid, now);
            // Fires on the rising edge only. Because the sample runs every 20 ticks, the start can
            // be seen up to 19 ticks late.
            if (now && !was && level >= 17)
                reflexes.put(uuid, Classes.now(player) + 120L); // 6 seconds
        }

        if (!panache.isEmpty() && time % 10 == 0) {
            // keep charmed mobs on their rogue; drop dead, removed or expired ones
            panache.entrySet().removeIf(e -> {
                // Each player's tick handles only its own charmed mobs and leaves other rogues'
                // entries untouched.
                if (!e.getValue().rogue().equals(uuid)) return false;
                if (e.getKey().isRemoved() || !e.getKey().isAlive() || Classes.now(player) >= e.getValue().until())
                    return true;
                // Re-aimed every 10 ticks, so a charmed mob that switches targets is pulled back.
                if (e.getKey().getTarget() != player) e.getKey().setTarget(player);
                return false;
            });
        }
        if (time % 100 == 0) { // prune expired pairings so neither map lives forever
            // Footwork tokens outlive their expiry by 100 ticks before removal. Spell stamps go
            // once older than 600 ticks.
            footwork.values().removeIf(f -> Classes.now(player) >= f.until() + 100L);
            spellHit.values().removeIf(t -> Classes.now(player) - t > 600L);
        }
    }

    @Override
    public void stats(ServerPlayer player, String subclass, boolean full) {
        // Writing 0 when the bonus doesn't apply takes away any earlier value, for example after a
        // subclass change or when full is false.
        IxmeLix.modifier(player, Attributes.JUMP_STRENGTH, MOD_JUMP,
                full && subclass.equals("thief") ? 0.10 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        Long until = reflexes.get(player.getUUID());
        // A multiplied-total bonus of 1.0 doubles attack speed while the reflexes window is open.
        // It only turns off on a later stats call.
        IxmeLix.modifier(player, Attributes.ATTACK_SPEED, MOD_REFLEX,
                full && subclass.equals("thief") && until != null && Classes.now(player) < until ? 1.0 : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Client side: whether the local player may climb walls. */
    public static volatile boolean clientClimb = false;

    /** Thieves climb walls while sneaking against them. */
    public static boolean climbs(LivingEntity entity) {
        // Climbing needs a player pressed against a wall while holding shift.
        if (!(entity instanceof Player player) || !player.horizontalCollision || !player.isShiftKeyDown()) return false;
        // The client relies on the volatile flag, and only for its own local player. The server
        // checks the thief subclass itself.
        return entity.level().isClientSide() ? player.isLocalPlayer() && clientClimb
                : entity instanceof ServerPlayer who && sub(who, "thief");
    }
}
