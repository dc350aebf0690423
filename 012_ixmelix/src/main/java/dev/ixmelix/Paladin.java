/*
 * Implements the paladin's class kit: resource caps per level, ability dispatch, a direct-hit
 * damage bonus and a one-time grant of a free spell. ability routes index 1 to healing or poison
 * curing, index 2 to Divine Sense or Abjure Foes, and every other index to the subclass or to the
 * steed summon. Spending goes through Classes resources 0 to 2, whose caps come from resMax. The
 * static steeds map links each player to one summoned horse; summonSteed writes it and forget
 * clears it. auraBonus and courage are static helpers that scan nearby paladins.
 */
package dev.ixmelix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Paladin: Lay on Hands (a pool equal to 5x level, heals OR cures poison),
 * Channel Divinity (Divine Sense - undead/fiend glow, or Abjure Foes), Faithful Steed
 * (a real mount), a free Divine Smite from level 2, and Improved Divine Smite at 11.
 *
 * Aura of Protection gives the best nearby paladin's CHA mod as a bonus.
 */
final class Paladin implements ClassKit {
    /** Did our grant of the free divine_smite go through? */
    private static final int FLAG_SMITE_GRANTED = 0;
    /**
     * Checked together with the vanilla undead tag in fiendOrUndead, which both Divine Sense and
     * outside callers use.
     */
    static final TagKey<EntityType<?>> FIEND = TagKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("dnd", "fiend"));

    /** Our summoned steeds (player -> horse), so a re-summon replaces. */
    private static final Map<UUID, UUID> steeds = new HashMap<>();

    /** Forget a quit player's mount. */
    static void forget(UUID player) {
        // Only the map entry is dropped; the horse entity stays in the world.
        steeds.remove(player);
    }

    static boolean is(ServerPlayer player) {
        return Classes.is(player, 10);
    }

    /** CHA modifier, floored at 1. */
    static int chaBonus(ServerPlayer player) {
        // The floor of 1 means Abjure Foes always tries at least one foe, and a qualifying aura
        // always gives at least +1.
        return Math.max(1, Classes.mod(player, 5));
    }

    /** Resources: 0 = Lay on Hands pool, 1 = Channel Divinity, 2 = Faithful Steed. */
    @Override
    public int resMax(ServerPlayer player, int res, int level, int sub) {
        // Example: level 5 gives a pool of 25, 2 Channel Divinity charges and 1 steed; level 11
        // gives 55, 3 and 1; level 2 gives 10, 0 and 0.
        return switch (res) {
            case 0 -> 5 * level;
            case 1 -> level >= 11 ? 3 : level >= 3 ? 2 : 0;
            case 2 -> level >= 5 ? 1 : 0;
            // Any other resource index is answered by the subclass, passing the class id 10.
            default -> SubclassFeatures.resMax(player, 10, res, level, sub);
        };
    }

    @Override
    public void ability(ServerPlayer player, int index) {
        int level = Classes.level(player);
        boolean sneaking = player.isShiftKeyDown() || player.isCrouching();
        if (index == 1) {
            // The target must be within 3 blocks; with no target, or one that is not an ally, the
            // paladin treats themselves.
            LivingEntity target = Classes.lookTarget(player, 3.0);
            if (target == null || !Cleric.ally(player, target)) target = player;
            if (sneaking) cure(player, target, level);
            else layOnHands(player, target);
            return;
        }
        if (index == 2) {
            // Channel Divinity is a feature: level 3, and Abjure Foes at 9.
            if (level < 3) { Classes.tell(player, "Channel Divinity unlocks at level 3.", 0xAAAAAA); return; }
            if (sneaking && level < 9) { Classes.tell(player, "Abjure Foes unlocks at level 9.", 0xAAAAAA); return; }
            if (!Classes.spendOrSay(player, 1, 1)) return;
            if (sneaking) abjureFoes(player);
            else divineSense(player);
            return;
        }
        // Any index other than 1 or 2 lands here, and an active subclass that claims it takes
        // priority over Faithful Steed.
        if (Classes.sub(player) > 0 && SubclassFeatures.handlesB(player)) { SubclassFeatures.ability(player, 10, index); return; }
        if (level < 5) { Classes.tell(player, "Faithful Steed unlocks at level 5.", 0xAAAAAA); return; }
        if (!Classes.spendOrSay(player, 2, 1)) return;
        // Spell level 2 gives the steed 5 + 10 * 2 = 25 HP.
        summonSteed(player, 2);
    }

    /** Heal an ally (or yourself) from the lay-on-hands pool - touch, one action. */
    static void layOnHands(ServerPlayer player, LivingEntity target) {
        int pool = Classes.res(player, 0);
        // Missing health is rounded up: max 20 and health 13.5 give 6.5, which becomes 7.
        int hurt = (int) Math.ceil(target.getMaxHealth() - target.getHealth());
        if (hurt <= 0) {
            Classes.tell(player, "\u271a " + target.getName().getString() + " isn't hurt (sneak + R cures poison).", 0xAAAAAA);
            return;
        }
        // The pool is checked only after the hurt check, so an unhurt target reports that fact
        // even when the pool is empty.
        if (pool <= 0) {
            Classes.tell(player, "\u2716 Lay on Hands is spent (recovers with a long rest)", 0xFF7A7A);
            return;
        }
        // The heal is capped by whichever is smaller: pool 25 and hurt 7 heal 7 and leave 18,
        // while pool 4 and hurt 7 heal 4 and leave 0.
        int healed = Math.min(pool, hurt);
        Classes.spend(player, 0, healed);
        target.heal(healed);
        SpellEffects.runAs(target, "dnd:class/paladin/lay_on_hands");
        Classes.tell(player, "\u271a Lay on Hands: " + target.getName().getString() + " heals " + healed
                + " (" + (pool - healed) + " left)", 0xFFE680);
    }

    private static final List<Holder<MobEffect>> LESSER_CONDITIONS = List.of(
            MobEffects.BLINDNESS, MobEffects.NAUSEA, MobEffects.WEAKNESS, MobEffects.SLOWNESS,
            MobEffects.WITHER, MobEffects.DARKNESS);

    /** Spend 5 pool to cure poison; at 14 (Restoring Touch) it also clears the lesser conditions. */
    static void cure(ServerPlayer player, LivingEntity target, int level) {
        // The cost is a flat 5 from the pool whether or not the target is poisoned; if that fails,
        // nothing is removed.
        if (!Classes.spendOrSay(player, 0, 5)) return;
        target.removeEffect(MobEffects.POISON);
        if (level >= 14) {
            for (var effect : LESSER_CONDITIONS) target.removeEffect(effect);
            // The entangled state is kept as an entity tag rather than an effect, so it is cleared
            // separately.
            target.removeTag("dnd.entangled");
        }
        SpellEffects.runAs(target, "dnd:class/paladin/lay_on_hands");
        Classes.tell(player, "\u271a Lay on Hands: " + target.getName().getString()
                + (level >= 14 ? " is cleansed (Restoring Touch)" : " is cured of poison"), 0xFFE680);
    }

    static boolean fiendOrUndead(LivingEntity entity) {
        // Tags are tested on the entity type's registry holder.
        Holder<EntityType<?>> type = entity.getType().builtInRegistryHolder();
        return type.is(EntityTypeTags.UNDEAD) || type.is(FIEND);
    }

    /** Glow every undead/fiend within 60 ft for a minute. */
    static void divineSense(ServerPlayer player) {
        IxmeLix.runFunction(player, "dnd:class/paladin/sense");
        int found = 0;
        // inflate(12) makes a box reaching 12 blocks on each side, so creatures in the corners
        // beyond 60 ft are also found.
        for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(12), e -> e.isAlive() && fiendOrUndead(e))) {
            // 20 * 60 ticks is one minute; the three false flags make the glow non-ambient and
            // hide its particles and icon.
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 20 * 60, 0, false, false, false));
            found++;
        }
        Classes.tell(player, "\u2600 Divine Sense: "
                + (found == 0 ? "no undead or fiends within 60 ft" : found + " undead or fiends revealed (1 minute)"), 0xFFE680);
    }

    /**
     * Abjure Foes (1 charge): the nearest foes within 60 ft in line of sight make a
     * WIS save or are frightened for a minute; up to CHA-mod creatures.
     */
    static void abjureFoes(ServerPlayer player) {
        IxmeLix.runFunction(player, "dnd:class/paladin/abjure");
        int dc = Classes.dc(player, 5);
        int limit = chaBonus(player);
        int frightened = 0;
        // Players are excluded even when counted as foes, and only creatures in line of sight
        // qualify.
        List<LivingEntity> foes = player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(12), e -> e != player && e.isAlive()
                        && SpellEffects.foe(player, e) && !(e instanceof ServerPlayer)
                        && player.hasLineOfSight(e));
        // Nearest first, so the limit reaches the closest foes.
        foes.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));
        for (LivingEntity foe : foes) {
            // The limit counts foes that rolled, not foes frightened: with CHA 3 and five foes,
            // only the three nearest roll, and a success still uses a slot.
            if (limit-- <= 0) break;
            // A foe that succeeds on the save is skipped.
            if (Classes.creatureSave(foe, 4, dc, "Abjure Foes")) continue;
            SpellEffects.turn(player, foe, 20 * 60);
            SpellEffects.runAs(foe, "dnd:class/cleric/turned");
            frightened++;
        }
        Classes.tell(player, "\u2600 Abjure Foes: " + frightened + " frightened", 0xFFE680);
    }

    /** Summon (or replace) a Faithful Steed: a horse that is yours, saddled and barded. */
    static void summonSteed(ServerPlayer player, int spellLevel) {
        // Only a server level can spawn the horse; elsewhere nothing happens and no charge is
        // returned.
        if (!(player.level() instanceof ServerLevel level)) return;
        // The old entry is removed first and every dimension is searched, because the old horse
        // may have travelled or changed dimension.
        UUID previous = steeds.remove(player.getUUID());
        if (previous != null && level.getServer() != null) {
            for (ServerLevel world : level.getServer().getAllLevels()) {
                Entity old = world.getEntity(previous);
                if (old != null) {
                    SpellEffects.runAs(old, "dnd:class/paladin/steed_fade");
                    old.discard();
                }
            }
        }
        Horse horse = EntityTypes.HORSE.create(level, EntitySpawnReason.MOB_SUMMONED);
        // If creation fails, the previous steed is already gone and the map has no entry for the
        // player.
        if (horse == null) return;
        // The horse is placed 1.5 blocks ahead along the horizontal look direction, at the
        // player's feet height.
        horse.setPos(player.getX() + player.getLookAngle().x * 1.5, player.getY(),
                player.getZ() + player.getLookAngle().z * 1.5);
        horse.setTamed(true);
        horse.setOwner(player);
        horse.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
        horse.setItemSlot(EquipmentSlot.BODY, new ItemStack(Items.GOLDEN_HORSE_ARMOR));
        // The floor of 2 means spell levels 0 to 2 all give 25 HP, while level 3 gives 35.
        double hp = 5 + 10 * Math.max(2, spellLevel);
        horse.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
        horse.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.30);
        horse.getAttribute(Attributes.JUMP_STRENGTH).setBaseValue(0.9);
        // This runs after the max health is raised, because setHealth clamps to the current
        // maximum.
        horse.setHealth((float) hp);
        horse.setCustomName(Component.literal(player.getName().getString() + "'s Steed")
                .withStyle(style -> style.withColor(0xF2D06B)));
        horse.addTag("dnd.steed");
        level.addFreshEntity(horse);
        // The UUID is stored only after the horse is added, so the map never points at an entity
        // that was not spawned.
        steeds.put(player.getUUID(), horse.getUUID());
        SpellEffects.runAs(horse, "dnd:class/paladin/steed");
        Classes.tell(player, "\u265e Your celestial steed answers the call (" + (int) hp + " HP)", 0xF2D06B);
    }

    /** Aura of Protection: the best CHA mod among level 6+ paladins whose aura covers this player (0 if none). */
    static int auraBonus(ServerPlayer player) {
        int best = 0;
        // auraPaladins reads the server's player list, so with no server the bonus is 0.
        if (player.level().getServer() == null) return 0;
        for (ServerPlayer mate : auraPaladins(player)) {
            // Paladins below level 6 can still appear in the list but add nothing here.
            if (Classes.level(mate) >= 6) best = Math.max(best, chaBonus(mate));
        }
        return best;
    }

    /** Aura of Courage: a level 10+ paladin's aura covers this player. */
    static boolean courage(ServerPlayer player) {
        for (ServerPlayer mate : auraPaladins(player)) {
            if (Classes.level(mate) >= 10) return true;
        }
        return false;
    }

    /** Living, playing paladins of this player's dimension whose aura reaches them: us, online real ones, and test bots. */
    private static List<ServerPlayer> auraPaladins(ServerPlayer player) {
        List<ServerPlayer> out = new ArrayList<>();
        // The player list is copied so that test bots can be appended without changing the
        // server's own list.
        List<ServerPlayer> pool = new ArrayList<>(
                player.level().getServer().getPlayerList().getPlayers());
        if (TestPlayers.ENABLED) pool.addAll(TestPlayers.all());
        for (ServerPlayer mate : pool) {
            // A candidate must share the player's level object, be a paladin, be playing, and be
            // alive.
            if (mate.level() != player.level() || !is(mate) || !Classes.playing(mate)
                    || mate.isDeadOrDying()) continue;
            // The aura reaches 2 blocks, or 6 blocks from level 18; the player themselves always
            // counts, whatever the distance.
            double reach = Classes.level(mate) >= 18 ? 6 : 2;
            if (mate != player && mate.distanceTo(player) > reach) continue;
            out.add(mate);
        }
        return out;
    }

    @Override
    public float dealt(ServerPlayer source, LivingEntity target, DamageSource cause, float amount, boolean direct) {
        // L11 Improved Divine Smite. (L2 Divine Smite itself goes through the spell system.)
        if (direct && Classes.level(source) >= 11 && SpellEffects.weaponHit(cause, source)) amount += Classes.d(source, 8);
        return amount;
    }

    @Override
    public void tick(ServerPlayer player, int tick) {
        // Checked once a second; once the flag is set, the grant never runs again.
        if (tick % 20 != 0 || Classes.level(player) < 2 || Classes.flag(player, FLAG_SMITE_GRANTED)) return;
        int smite = SpellData.index("divine_smite");
        // If the spell is not found, the flag stays unset, so the grant retries every second.
        if (smite < 0) return;
        Classes.setFlag(player, FLAG_SMITE_GRANTED, true);
        // Both free-spell bit sets are marked for the same spell index.
        IxmeLix.setSpellBit(player, "dnd.freeall", smite, true);
        IxmeLix.setSpellBit(player, "dnd.free", smite, true);
    }
}
