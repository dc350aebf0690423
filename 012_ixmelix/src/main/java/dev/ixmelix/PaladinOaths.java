/*
 * Implements the paladin Channel Divinity options and the passive features of five oaths, chosen
 * by the subclass key string passed into each hook. ability spends a use and runs the chosen
 * option. frighten is shared by two oaths, and Control Undead adds mobs to the thralls map. dealt
 * and taken change damage in flight, and guardian is called separately for damage aimed at other
 * players. tick runs oath auras once per second and also drives the thralls of the ticking
 * paladin. The thralls and rebuke maps are static and shared by all players.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.raid.Raider;

final class PaladinOaths implements SubKit {

    // set once the golem oath has summoned its golem, cleared on a long rest
    private static final int FLAG_GOLEM = 8;

    private static Identifier id(String s) { return Identifier.fromNamespaceAndPath("dungeons_and_crafting", s); }

    private static final Identifier MOD_ALACRITY = id("paladin_aura_of_alacrity");

    /**
     * Records which paladin owns the thrall and the game time at which control ends, compared
     * against Classes.now.
     */
    private record Thrall(UUID paladin, long until) {}
    // Control Undead thralls: mob -> controlling paladin and expiry
    private static final Map<Mob, Thrall> thralls = new HashMap<>();
    /**
     * Holds one pending Rebuke the Violent per paladin; guardian removes the entry when it fires,
     * so a single charge answers only one hit.
     */
    private static final Map<UUID, Long> rebuke = new HashMap<>(); // paladin -> until tick

    static void forget(UUID uuid) { rebuke.remove(uuid); thralls.values().removeIf(t -> t.paladin().equals(uuid)); }

    private static boolean sub(ServerPlayer p, String key) {
        return SubclassFeatures.is(p, 10, key);
    }

    /**
     * Clamped to at least 1, so the aura bonus, retaliation damage and damage reduction that use
     * it never come out zero or negative.
     */
    private static int cha(ServerPlayer p) { return Math.max(1, Classes.mod(p, 5)); }
    private static int dc(ServerPlayer p) { return Classes.dc(p, 5); }

    @Override
    public boolean handlesB(ServerPlayer player, String aSub) {
        // Returns true whenever the player sneaks or crouches, whatever the subclass is.
        return player.isShiftKeyDown() || player.isCrouching();
    }

    @Override
    public boolean ability(ServerPlayer p, String aSub, int slot) {
        // Only slot 3 belongs here; returning false for other slots leaves them to other handlers.
        if (slot != 3) return false;
        if (Classes.level(p) < 3) {
            Classes.tell(p, "Channel Divinity unlocks at level 3.", 0xAAAAAA);
            // Returns true after the message so the press counts as handled even though nothing
            // was spent.
            return true;
        }
        switch (aSub) {
            case "conquest" -> {
                // When spending fails the method still returns true, so a failed spend is not
                // passed on to another handler.
                if (!Classes.spendOrSay(p, 1, 1)) return true;
                frighten(p, "Conquering Presence");
            }
            case "oathbreaker" -> {
                LivingEntity t = Classes.lookTarget(p, 12);
                // Control Undead needs a Mob (for setTarget) in the undead tag; any other look
                // target, including none, falls through to Dreadful Aspect.
                if (t instanceof Mob m && t.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD)) {
                    if (!Classes.spendOrSay(p, 1, 1)) return true;
                    if (!Classes.creatureSave(t, 4, dc(p), "Control Undead")
                            && Fighter.dcBonus(t) < 4) {
                        // 72000 ticks at 20 ticks per second is the one hour in the message;
                        // clearing the target stops the mob from continuing its current attack.
                        thralls.put(m, new Thrall(p.getUUID(), Classes.now(p) + 72000));
                        m.setTarget(null);
                        SpellEffects.runAs(m, "dnd:class/paladin/control");
                        Classes.tell(p, "☠ Control Undead: " + m.getName().getString() + " serves you (1 hour)", 0x9CCB5A);
                    } else {
                        Classes.tell(p, "☠ Control Undead: it resists your will", 0xAAAAAA);
                    }
                } else {
                    if (!Classes.spendOrSay(p, 1, 1)) return true;
                    frighten(p, "Dreadful Aspect");
                }
            }
            case "glory" -> {
                if (!Classes.spendOrSay(p, 1, 1)) return true;
                p.addEffect(new MobEffectInstance(MobEffects.SPEED, 12000, 0, false, true, true));
                p.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 12000, 1, false, true, true));
                IxmeLix.runFunction(p, "dnd:class/paladin/glory");
                Classes.tell(p, "☀ Peerless Athlete (10 minutes)", 0xF2D06B);
            }
            case "redemption" -> {
                if (!Classes.spendOrSay(p, 1, 1)) return true;
                rebuke.put(p.getUUID(), Classes.now(p) + 1200);
                IxmeLix.runFunction(p, "dnd:class/paladin/sense");
                Classes.tell(p, "☀ Rebuke the Violent: the next creature to hurt a friend near you pays for it (1 minute)", 0xF2D06B);
            }
            case "villagers" -> {
                if (!Classes.spendOrSay(p, 1, 1)) return true;
                int warded = 0;
                // Counts villagers and iron golems inside the player's box grown by 12 blocks, and
                // gives each one minute (1200 ticks) of Resistance and Regeneration.
                for (LivingEntity v : p.level().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(12), e -> e instanceof Villager || e instanceof IronGolem)) {
                    v.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 0, false, true, true));
                    v.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 0, false, true, true));
                    warded++;
                }
                IxmeLix.runFunction(p, "dnd:class/paladin/glory");
                Classes.tell(p, "☀ Hearth Ward: " + warded + " villagers and golems shielded (1 minute)", 0xF2D06B);
            }
            // Unknown subclass keys return false so the slot is not marked as handled.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Hits every foe within 6 blocks except players and the caster; each one saves separately, and
     * only those that fail are turned for 1200 ticks and counted in the message.
     */
    private static void frighten(ServerPlayer p, String name) {
        IxmeLix.runFunction(p, "dnd:class/paladin/abjure");
        int n = 0;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(6),
                e -> e != p && SpellEffects.foe(p, e) && !(e instanceof ServerPlayer))) {
            if (Classes.creatureSave(e, 4, dc(p), name)) continue;
            SpellEffects.turn(p, e, 1200);
            n++;
        }
        Classes.tell(p, "☀ " + name + ": " + n + " frightened", 0xF2D06B);
    }

    /** Oath of Glory — Inspiring Smite: nearby players share temp HP after a smite. */
    static void inspiringSmite(ServerPlayer p) {
        if (!sub(p, "glory")) return;
        List<ServerPlayer> allies = Classes.playersNear(p, 6);
        // The rolled pool is split evenly among nearby players, for example 2d8 rolling 9 at level
        // 5 gives 14, which three allies share as 4 each; both max calls guard against division by
        // zero and a zero share.
        int tempHp = Math.max(1, (Classes.dice(p, 2, 8) + Classes.level(p)) / Math.max(1, allies.size()));
        for (ServerPlayer a : allies) Classes.tempHp(a, tempHp, 1200);
        Classes.tell(p, "☀ Inspiring Smite: " + tempHp + " temporary HP each", 0xF2D06B);
    }

    /** Oath of Redemption paladins near the victim — Rebuke the Violent retaliates; from level 7
     *  Aura of the Guardian takes the blow in the victim's place. Returns the damage left to take. */
    static float guardian(ServerPlayer victim, DamageSource source, float damage) {
        // Only hits from a living attacker other than the victim, with positive damage, can
        // trigger either feature.
        if (!(source.getEntity() instanceof LivingEntity foe) || foe == victim || damage <= 0) return damage;
        for (ServerPlayer p : Classes.playersNear(victim, 6)) {
            if (p == victim || !sub(p, "redemption")) continue;
            Long r = rebuke.get(p.getUUID());
            if (r != null && Classes.now(p) < r) {
                rebuke.remove(p.getUUID());
                // Retaliates with the full incoming damage as radiant, halved when the attacker
                // saves; the victim's damage is not reduced by this.
                SpellEffects.spellDamage(p, foe, Classes.creatureSave(foe, 4, dc(p), "Rebuke the Violent")
                        ? damage / 2 : damage, "radiant");
                Classes.tell(p, "☀ Rebuke the Violent", 0xF2D06B);
            }
            // The first qualifying paladin within 2.5 blocks takes the whole hit as magic damage
            // and the victim takes none, so later paladins in the list are not checked;
            // Classes.use keys the cooldown on "redemption.guardian".
            if (Classes.level(p) >= 7 && p.distanceTo(victim) <= 2.5
                    && Classes.use(p, "redemption.guardian", 120)
                    && p.level() instanceof ServerLevel sl) {
                p.hurtServer(sl, p.damageSources().magic(), damage);
                Classes.tell(p, "☀ Aura of the Guardian: you take the blow for " + victim.getName().getString(), 0xF2D06B);
                return 0;
            }
        }
        return damage;
    }

    @Override
    public float dealt(ServerPlayer p, String aSub, LivingEntity target, DamageSource src, float amount, boolean melee) {
        // Aura of Hate adds the clamped modifier only to melee hits at level 7 and above.
        if (aSub.equals("oathbreaker") && melee && Classes.level(p) >= 7) amount += cha(p); // Aura of Hate
        return amount;
    }

    @Override
    public float taken(ServerPlayer player, String aSub, DamageSource source, float amount, Entity attacker) {
        int level = Classes.level(player);
        boolean foe = attacker instanceof LivingEntity && attacker != player;
        // Each level-15 branch checks a different oath, so at most one applies for a given
        // subclass.
        if (aSub.equals("oathbreaker") && level >= 15 && SpellEffects.physical(source, player))
            amount *= 0.5f;
        if (aSub.equals("conquest") && level >= 15 && foe)
            SpellEffects.spellDamage(player, (LivingEntity) attacker, cha(player), "psychic");
        if (aSub.equals("glory") && level >= 15 && foe
                && Classes.use(player, "glory.defense", 120))
            amount = Math.max(0, amount - cha(player));
        // Golem Oath fires once per long rest, in combat, when this hit would drop health below
        // half, for example 14 of 20 health taking 5 leaves 9, which is under 10.
        if (aSub.equals("villagers") && level >= 15 && foe
                && Fighter.inCombat(player) && !Classes.flag(player, FLAG_GOLEM)
                && player.getHealth() - amount < player.getMaxHealth() / 2.0f
                && player.level() instanceof ServerLevel sl) {
            // The flag is set before creation, so if the golem cannot be created the use is still
            // spent until the next long rest.
            Classes.setFlag(player, FLAG_GOLEM, true);
            IronGolem g = EntityTypes.IRON_GOLEM.create(sl, EntitySpawnReason.MOB_SUMMONED);
            if (g != null) {
                g.snapTo(player.getX() + 1.5, player.getY(), player.getZ(), player.getYRot(), 0);
                g.setPlayerCreated(true);
                g.addTag("dnd.summoned");
                // Targeting is set after the golem is added to the level, and the cast is safe
                // because foe already proved the attacker is a LivingEntity.
                sl.addFreshEntity(g);
                g.setTarget((LivingEntity) attacker);
                Classes.tell(player, "☀ Golem Oath: an iron golem answers your call", 0xF2D06B);
            }
        }
        return amount;
    }

    @Override
    public void longRest(ServerPlayer player, String aSub) {
        Classes.setFlag(player, FLAG_GOLEM, false);
    }

    @Override
    public void tick(ServerPlayer player, String aSub, int ticks) {
        int level = Classes.level(player);
        // Everything below, the thrall loop included, runs only on ticks that are multiples of 20;
        // level is read before this check.
        if (ticks % 20 != 0) return;
        double range = level >= 18 ? 6 : 2;
        switch (aSub) {
            case "conquest" -> {
                if (level < 7) break;
                for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(range), SpellEffects::turned)) {
                    // Amplifier 9 slowness is refreshed every 20 ticks with a 30-tick duration, so
                    // turned creatures stay held; since 120 is a multiple of 20, the psychic
                    // damage lands every 120 ticks, e.g. 5 at level 10.
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 9, false, true, true));
                    if (ticks % 120 == 0) SpellEffects.spellDamage(player, e, Math.max(1, level / 2), "psychic");
                }
            }
            case "glory" -> {
                if (level >= 7) {
                    for (ServerPlayer ally : Classes.playersNear(player, range))
                        if (ally != player)
                            ally.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 0, false, false, true));
                }
            }
            case "redemption" -> {
                if (level >= 15 && ticks % 120 == 0 && player.getHealth() < player.getMaxHealth() / 2.0f)
                    player.heal(Classes.d(player, 6) + level / 2.0f);
            }
            case "villagers" -> {
                // Needs at least three villagers within 32 blocks; the 60-tick effect outlasts the
                // 20-tick refresh so it does not flicker.
                if (player.level().getEntitiesOfClass(Villager.class,
                        player.getBoundingBox().inflate(32)).size() >= 3)
                    player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 60, 0, true, false, true));
                if (level >= 7) {
                    for (Raider enemy : player.level().getEntitiesOfClass(Raider.class,
                            player.getBoundingBox().inflate(range)))
                        enemy.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0, false, true, true));
                }
            }
            default -> { }
        }
        // thralls hunt the nearest enemy or follow their paladin; expired or dead ones are dropped
        if (!thralls.isEmpty()) {
            // Each paladin's tick only touches its own entries, so other paladins' thralls expire
            // on their owners' ticks.
            thralls.entrySet().removeIf(en -> {
                Mob m = en.getKey();
                if (!en.getValue().paladin().equals(player.getUUID())) return false;
                if (m.isRemoved() || !m.isAlive() || Classes.now(player) >= en.getValue().until()) return true;
                // A thrall is retargeted when it has no target, is aimed at a player, or is aimed
                // at another thrall.
                if ((m.getTarget() == null || m.getTarget() instanceof ServerPlayer
                        || thralls.containsKey(m.getTarget()))) {
                    // The starting bound of 400 is a squared distance, so only Enemy mobs within
                    // 20 blocks are chosen, even though the search box reaches its corners farther
                    // than that.
                    Mob best = null; double bestDist = 400;
                    for (Mob e : m.level().getEntitiesOfClass(Mob.class,
                            m.getBoundingBox().inflate(16), e -> e != m && e.isAlive()
                                    && !thralls.containsKey(e) && e instanceof Enemy)) {
                        double d = e.distanceToSqr(m);
                        if (d < bestDist) { bestDist = d; best = e; }
                    }
                    m.setTarget(best);
                    // With no enemy found the target stays cleared, and the thrall walks back when
                    // more than 6 blocks from its paladin.
                    if (best == null && m.distanceTo(player) > 6)
                        m.getNavigation().moveTo(player, 1.1);
                }
                return false;
            });
        }
    }

    @Override
    public void stats(ServerPlayer p, String aSub, boolean applied) {
        boolean active = applied && aSub.equals("glory") && Classes.level(p) >= 7;
        // Passing 0 when inactive resets the same modifier id, so leaving the oath or dropping
        // below level 7 removes the bonus third of base speed.
        IxmeLix.modifier(p, Attributes.MOVEMENT_SPEED, MOD_ALACRITY,
                active ? 1.0 / 3.0 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }
}
