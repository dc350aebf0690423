/*
 * Implements the cleric domain features, selected by a subclass string, through the SubKit hooks:
 * ability activations, damage dealt and taken, rests, stat tags and a per-tick aura pass. Timed
 * effects live in static maps keyed by player UUID that hold an end time on the Classes.now clock,
 * and every check compares that clock against the stored value. ability writes these windows, tick
 * and the static helpers protect and corona read them, and forget must be called when a player
 * leaves so the maps do not keep stale entries. Once-per-long-rest powers use persistent player
 * flags instead, which longRest clears.
 */
package dev.ixmelix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.serialization.DataResult;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

final class ClericDomains implements SubKit {
    /**
     * Flag indices passed to Classes.flag and setFlag; a set flag blocks the matching level 17
     * power until longRest clears it.
     */
    private static final int FLAG_CORONA = 8, FLAG_FEAST = 9;

    /** Time-boxed bonuses and the conjured Touch of Death — in-memory only. */
    private static final Map<UUID, Long> SANCTUARY = new HashMap<>(), CORONA = new HashMap<>(),
            FEAST = new HashMap<>(), STEPS = new HashMap<>();
    /**
     * Holds a pending Touch of Death charge; only the presence of a key matters, since dealt
     * consumes it with remove and ability only ever stores true.
     */
    private static final Map<UUID, Boolean> TOUCH = new HashMap<>();

    /** Drops every in-memory buff window for a player who left. */
    static void forget(UUID id) {
        SANCTUARY.remove(id);
        CORONA.remove(id);
        FEAST.remove(id);
        STEPS.remove(id);
        TOUCH.remove(id);
    }

    /** Ends Steps of Night flight for a player who leaves, so it is not saved with them. */
    static void land(ServerPlayer p) {
        if (STEPS.remove(p.getUUID()) != null) setFlight(p, false);
    }

    /**
     * Every domain check goes through SubclassFeatures.is with class id 6, the same id that
     * protect compares Classes.cls against.
     */
    private static boolean sub(ServerPlayer p, String id) {
        return SubclassFeatures.is(p, 6, id);
    }

    /**
     * A window is live only while the clock is strictly below its stored end, so at exactly the
     * end time it counts as over, and a player with no entry is never active.
     */
    private static boolean active(Map<UUID, Long> m, ServerPlayer p) {
        Long until = m.get(p.getUUID());
        return until != null && Classes.now(p) < until;
    }

    @Override
    public int resMax(ServerPlayer p, String sub, int pool, int lv) {
        // Only pool 3 has a domain-specific maximum here; every other pool, and every domain not
        // listed, reports 0.
        if (pool != 3) return 0;
        return switch (sub) {
            // Clamped to at least one charge, so a modifier of -1 still yields 1.
            case "light" -> Math.max(1, Classes.mod(p, 4)); // Warding Flare
            case "twilight" -> lv >= 6 ? Classes.prof(p) : 0; // Steps of Night
            default -> 0;
        };
    }

    @Override
    public boolean handlesB(ServerPlayer p, String sub) {
        return true;
    }

    @Override
    public boolean ability(ServerPlayer p, String sub, int pool) {
        if (pool != 3) return false;
        int lv = Classes.level(p);
        // Sneaking switches each domain to its secondary power; both crouch checks are read so
        // either state counts.
        boolean sneak = p.isShiftKeyDown() || p.isCrouching();
        switch (sub) {
            case "life" -> { // Preserve Life
                // A refused spend still returns true, so the activation counts as handled and
                // nothing else processes it.
                if (!Classes.spendOrSay(p, 0, 1)) return true;
                // burst is a shared healing budget of 5 per level; each ally takes from it only
                // enough to reach half of their maximum health, so later allies may get less or
                // nothing. Example: at level 4 the budget is 20, and an ally at 4 of 20 HP takes
                // 6, leaving 14.
                int burst = 5 * lv, healed = 0;
                for (ServerPlayer a : Classes.playersNear(p, 6)) {
                    int give = (int) Math.min(burst, Math.max(0,
                            a.getMaxHealth() / 2f - a.getHealth()));
                    if (give <= 0) continue;
                    a.heal(give);
                    burst -= give;
                    healed++;
                    SpellEffects.runAs(a, "dnd:class/cleric/spark_heal");
                }
                IxmeLix.runFunction(p, "dnd:class/cleric/preserve");
                // The HP total is worked back from what the loop left of the budget rather than
                // tallied separately.
                Classes.tell(p, "☀ Preserve Life: " + healed + " restored ("
                        + (5 * lv - burst) + " HP)", 0xFFE680);
            }
            case "twilight" -> {
                if (sneak) { // Steps of Night — flight from dimness
                    if (lv < 6) { Classes.tell(p, "Steps of Night unlocks at level 6.", 0xAAAAAA); return true; }
                    // Only starts in dim light or darkness.
                    if (p.level().getMaxLocalRawBrightness(p.blockPosition()) > 7) {
                        Classes.tell(p, "Steps of Night: only in dim light or darkness.", 0xAAAAAA);
                        return true;
                    }
                    if (!Classes.spendOrSay(p, 3, 1)) return true;
                    // The expiry stored here is what tick watches to take flight away again;
                    // setFlight only changes abilities.
                    STEPS.put(p.getUUID(), Classes.now(p) + 1200L);
                    setFlight(p, true);
                    IxmeLix.runFunction(p, "dnd:class/cleric/steps");
                    Classes.tell(p, "☽ Steps of Night: you fly (1 minute)", 0xB8A8E8);
                } else { // Twilight Sanctuary
                    if (!Classes.spendOrSay(p, 0, 1)) return true;
                    SANCTUARY.put(p.getUUID(), Classes.now(p) + 1200L);
                    IxmeLix.runFunction(p, "dnd:class/cleric/sanctuary");
                    Classes.tell(p, "☽ Twilight Sanctuary (1 minute)", 0xB8A8E8);
                }
            }
            case "light" -> {
                if (sneak) { // Corona of Light
                    if (lv < 17) { Classes.tell(p, "Corona of Light unlocks at level 17.", 0xAAAAAA); return true; }
                    // The flag is set before the window opens, so Corona can be lit once per long
                    // rest no matter how long it lasts.
                    if (Classes.flag(p, FLAG_CORONA)) {
                        Classes.tell(p, "✖ Corona of Light comes back with a long rest.", 0xFF7A7A);
                        return true;
                    }
                    Classes.setFlag(p, FLAG_CORONA, true);
                    CORONA.put(p.getUUID(), Classes.now(p) + 1200L);
                    IxmeLix.runFunction(p, "dnd:class/cleric/dawn");
                    Classes.tell(p, "✺ Corona of Light (1 minute)", 0xFFF2A0);
                } else { // Radiance of the Dawn
                    if (!Classes.spendOrSay(p, 0, 1)) return true;
                    radiance(p, lv);
                }
            }
            case "death" -> { // Touch of Death
                // A charge already waiting is refused before spending, so the cost is never paid
                // twice for one charge.
                if (TOUCH.getOrDefault(p.getUUID(), false)) {
                    Classes.tell(p, "Touch of Death is already waiting on your hand.", 0xAAAAAA);
                    return true;
                }
                if (!Classes.spendOrSay(p, 0, 1)) return true;
                TOUCH.put(p.getUUID(), true);
                IxmeLix.runFunction(p, "dnd:class/cleric/touch");
                Classes.tell(p, "☠ Touch of Death: your next melee hit deals +"
                        + (5 + 2 * lv) + " necrotic", 0x9CCB5A);
            }
            case "garlic_bread" -> { // Blessed Loaf
                if (sneak) { // Feast of the Faithful
                    if (lv < 17) { Classes.tell(p, "Feast of the Faithful unlocks at level 17.", 0xAAAAAA); return true; }
                    if (Classes.flag(p, FLAG_FEAST)) {
                        Classes.tell(p, "✖ The Feast comes back with a long rest.", 0xFF7A7A);
                        return true;
                    }
                    Classes.setFlag(p, FLAG_FEAST, true);
                    FEAST.put(p.getUUID(), Classes.now(p) + 1200L);
                    IxmeLix.runFunction(p, "dnd:class/cleric/loaf");
                    Classes.tell(p, "🍞 Feast of the Faithful (1 minute)", 0xF2D06B);
                } else { // bake a loaf for each ally near at hand
                    if (!Classes.spendOrSay(p, 0, 1)) return true;
                    int made = 0;
                    for (ServerPlayer a : Classes.playersNear(p, 6)) {
                        ItemStack loaf = garlicBread(p);
                        // When the inventory cannot take the loaf, it drops one block above the
                        // ally's feet. The count below includes dropped loaves.
                        if (!a.getInventory().add(loaf)) {
                            a.level().addFreshEntity(new ItemEntity(a.level(),
                                    a.getX(), a.getY() + 1, a.getZ(), loaf));
                        }
                        made++;
                    }
                    IxmeLix.runFunction(p, "dnd:class/cleric/loaf");
                    Classes.tell(p, "🍞 Blessed Loaf: Garlic Bread for " + made, 0xF2D06B);
                }
            }
            // Unknown subclass strings return false, the only path that reports the activation as
            // not handled.
            default -> { return false; }
        }
        return true;
    }

    private static ItemStack garlicBread(ServerPlayer p) {
        int lv = Classes.level(p);
        List<String> fx = new ArrayList<>();
        // Effect entries are built as SNBT strings and spliced into the consumable component
        // below. Regeneration lasts 40 plus 20 per positive modifier point, so a modifier of 3
        // gives 100.
        fx.add("{id:\"minecraft:instant_health\",duration:1,amplifier:0}");
        fx.add("{id:\"minecraft:regeneration\",duration:"
                + (40 + 20 * Math.max(0, Classes.mod(p, 4))) + ",amplifier:1}");
        // Absorption starts at level 6, with amplifier lv/4 capped at 4: level 10 gives 2, and
        // level 20 gives 5, clamped to 4.
        if (lv >= 6) fx.add("{id:\"minecraft:absorption\",duration:2400,amplifier:"
                + Math.min(4, lv / 4) + "}");
        ItemStack loaf = new ItemStack(Items.BREAD);
        try {
            String patch = "{\"minecraft:item_name\":{\"text\":\"Garlic Bread\",\"color\":\"#F2D06B\"},"
                    + "\"minecraft:consumable\":{consume_seconds:1.2f,on_consume_effects:["
                    + "{type:\"minecraft:apply_effects\",effects:[" + String.join(",", fx) + "]},"
                    + "{type:\"minecraft:remove_effects\",effects:\"minecraft:poison\"}]},"
                    + "\"minecraft:food\":{nutrition:7,saturation:9f,can_always_eat:true}}";
            // The SNBT is parsed to a compound and decoded with the registry-aware NBT codec; a
            // parse or decode failure throws into the catch.
            DataResult<DataComponentPatch> decoded = DataComponentPatch.CODEC.parse(
                    p.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                    TagParser.parseCompoundFully(patch));
            loaf.applyComponents(decoded.getOrThrow());
        } catch (Exception ignored) {
            // On any failure the loaf keeps only a plain custom name, so it is still named but
            // carries none of the custom effects or food values.
            loaf.set(DataComponents.CUSTOM_NAME, Component.literal("Garlic Bread"));
        }
        // The marker tag is written after the try, so both the full and the fallback loaf carry
        // dnd_garlic_bread.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("dnd_garlic_bread", true);
        loaf.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return loaf;
    }

    /** Radiance of the Dawn: one radiant burst, darkness swept away. */
    private static void radiance(ServerPlayer p, int lv) {
        IxmeLix.runFunction(p, "dnd:class/cleric/dawn");
        // Darkness is lifted from nearby players before the damage pass.
        for (ServerPlayer a : Classes.playersNear(p, 6)) a.removeEffect(MobEffects.DARKNESS);
        int seared = 0;
        int dc = Classes.dc(p, 4); // save DC; a success halves the damage
        for (LivingEntity foe : p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(6), e -> SpellEffects.foe(p, e))) {
            // Each foe rolls its own damage. Example: rolls totalling 7 at level 5 give 12, or 6
            // after the floating-point halving on a successful save.
            int hit = Classes.dice(p, 2, 10) + lv;
            SpellEffects.spellDamage(p, foe,
                    Classes.creatureSave(foe, 2, dc, "Radiance of the Dawn") ? hit / 2f : hit, "radiant");
            seared++;
        }
        Classes.tell(p, "✺ Radiance of the Dawn: " + seared + " seared", 0xFFF2A0);
    }

    /* ------------------------------------------------ bonus healing */

    /** Life Domain: healing spells restore 2 + slot level more; from level 6,
     *  healing someone else mends the cleric by the same amount. */
    static int healBonus(ServerPlayer p, LivingEntity target, int slot, int heal) {
        // Only slotted healing (slot 1 or more) gets the bonus, and only for Life clerics.
        // Example: slot 3 turns 10 healing into 15.
        if (slot >= 1 && sub(p, "life")) {
            int total = heal + (2 + slot);
            // The self-heal applies only when the target is a different entity from the healer, by
            // reference, and only from level 6.
            if (target != p && Classes.level(p) >= 6) p.heal(2 + slot);
            return total;
        }
        return heal;
    }

    /* ------------------------------------------------------ damage */

    @Override
    public float dealt(ServerPlayer p, String sub, LivingEntity target, DamageSource src,
                       float d, boolean melee) {
        if (sub.equals("death")) {
            // Touch of Death: the conjured charge lands on the next melee blow.
            if (melee && TOUCH.remove(p.getUUID()) != null) {
                int bonus = 5 + 2 * Classes.level(p);
                d += bonus;
                SpellEffects.runAs(target, "dnd:class/cleric/touch");
                Classes.tell(p, "☠ Touch of Death: +" + bonus + " necrotic", 0x9CCB5A);
            }
            // Reaper sees the damage with any Touch bonus already added.
            reaper(p, target, src, d);
        }
        return d;
    }

    /** Guards against the Reaper's own spell damage triggering it again. */
    private static boolean REAPING = false;

    /** Death Domain — Reaper: Necromancy spell damage also strikes one more
     *  foe within 2 blocks of the first target. */
    static void reaper(ServerPlayer p, LivingEntity first, DamageSource src, float d) {
        if (!sub(p, "death") || !SpellEffects.spellSource(src) || REAPING) return;
        // The score holds a 1-based spell index, so 0 or an out-of-range value means no usable
        // spell and exits here.
        int spellIdx = Classes.score(p, "dnd.spell") - 1;
        if (spellIdx < 0 || spellIdx >= SpellData.count() || !SpellData.SCHOOL[spellIdx].contains("Necromancy"))
            return; // reaping rides Necromancy spells only
        int spellLevel = SpellData.LEVEL[spellIdx];
        // Level 0 spells always pass; levels 1 to 5 need cleric level 17; anything above 5 never
        // reaps. Example: a level 3 spell at cleric level 12 returns here.
        if (spellLevel > 0 && (Classes.level(p) < 17 || spellLevel > 5)) return; // cantrips always; levels 1-5 from level 17
        // Classes.use, keyed "death.reaper" with 10, must succeed before any target is chosen; a
        // refusal ends the reap.
        if (!Classes.use(p, "death.reaper", 10)) return;
        // The second target is never the first one.
        for (LivingEntity target : first.level().getEntitiesOfClass(LivingEntity.class,
                first.getBoundingBox().inflate(2), e -> e != first && SpellEffects.foe(p, e))) {
            REAPING = true;
            try {
                // The second hit repeats the same amount, with the damage type taken from the
                // source's message id minus its first four characters. The finally block resets
                // REAPING even if the damage call throws.
                SpellEffects.spellDamage(p, target, d, src.getMsgId().substring(4));
            } finally {
                REAPING = false;
            }
            SpellEffects.runAs(target, "dnd:class/cleric/touch");
            // Returning inside the loop limits the reap to the first qualifying foe the query
            // yields.
            return;
        }
    }

    @Override
    public float taken(ServerPlayer p, String sub, DamageSource src, float d, Entity attacker) {
        // Self-flare needs a living attacker other than the player, positive damage, a pool 3
        // charge, and Classes.use under "light.flare" with 120; the charge is spent only after all
        // of these pass.
        if (sub.equals("light") && attacker instanceof LivingEntity ea && ea != p && d > 0
                && Classes.res(p, 3) > 0 && Classes.use(p, "light.flare", 120)) {
            Classes.spend(p, 3, 1);
            d *= 0.5F;
            flare(p, p, ea);
        }
        return d;
    }

    /** Light Domain — Warding Flare body. p casts and pays; ally is the one shielded. */
    private static void flare(ServerPlayer p, ServerPlayer ally, LivingEntity ea) {
        // Blindness lasts 30 ticks, and a mob attacker also loses its current target.
        ea.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, true, true));
        if (ea instanceof Mob m) m.setTarget(null);
        SpellEffects.runAs(ea, "dnd:class/cleric/flare");
        if (Classes.level(p) >= 6) // from level 6 the shielded player also gains temporary HP
            Classes.tempHp(ally, Classes.dice(p, 2, 6) + Math.max(0, Classes.mod(p, 4)), 1200);
        Classes.tell(p, "✺ Warding Flare" + (ally == p ? "" : " for " + ally.getName().getString()),
                0xFFF2A0);
    }

    /** Light Domain — Warding Flare shields any ally within 6 blocks, and the
     *  Sanctuary mantle trims whatever gets through. */
    static float protect(ServerPlayer p, DamageSource src, float d) {
        Entity attacker = src.getEntity();
        for (ServerPlayer a : Classes.playersNear(p, 6)) {
            // The loop skips the protected player and anyone whose class id is not 6; a qualifying
            // ally must also be Light, level 6 or higher, and have a charge.
            if (a == p || Classes.cls(a) != 6) continue; // a fellow cleric's ward
            if (sub(a, "light") && Classes.level(a) >= 6 && attacker instanceof LivingEntity ea
                    && ea != p && d > 0 && Classes.res(a, 3) > 0
                    && Classes.use(a, "light.flare", 120)) {
                Classes.spend(a, 3, 1);
                // Each qualifying ally halves the damage again, so two wards turn 20 into 5 before
                // the Sanctuary cut.
                d *= 0.5F;
                flare(a, p, ea); // blinds and calms the attacker too
            }
        }
        // The Twilight mantle turns aside a fifth of what gets through.
        if (inSanctuary(p, 17)) d *= 0.8f;
        return d;
    }

    /** Is this player warded by an ally's Sanctuary mantle (close enough)? */
    private static boolean inSanctuary(ServerPlayer p, int minLevel) {
        for (ServerPlayer a : Classes.playersNear(p, 6))
            if (sub(a, "twilight") && Classes.level(a) >= minLevel && active(SANCTUARY, a)) return true;
        return false;
    }

    /** Is an active Corona of Light within 12 blocks? */
    static boolean corona(LivingEntity e) {
        // Exits early when no Corona window has been recorded, and also when there is no server to
        // look players up from.
        if (CORONA.isEmpty() || e.level().getServer() == null) return false;
        for (ServerPlayer p : Classes.playersNear(e, 12))
            if (active(CORONA, p)) return true;
        return false;
    }

    /* ------------------------------------------------------- no hooks */

    @Override
    public boolean fearless(ServerPlayer p, String sub) {
        return false;
    }

    /* ----------------------------------------------------- lifecycle */

    @Override
    public void longRest(ServerPlayer p, String sub) {
        // Clearing both flags is what lets Corona and the Feast be used again; their timed windows
        // are left as they are.
        Classes.setFlag(p, FLAG_CORONA, false);
        Classes.setFlag(p, FLAG_FEAST, false);
    }

    @Override
    public boolean shortRestPending(ServerPlayer p, String sub) {
        // Reports a pending refill only for Light clerics from level 6 whose pool 3 is below its
        // maximum.
        return sub.equals("light") && Classes.level(p) >= 6 && Classes.res(p, 3) < Classes.resMax(p, 3);
    }

    /** Light Domain — from level 6, Warding Flare refills on a short rest. */
    @Override
    public String shortRest(ServerPlayer p, String sub) {
        // The empty string means nothing was restored; otherwise the pool is filled to its maximum
        // and the feature name is returned.
        if (!shortRestPending(p, sub)) return "";
        Classes.setRes(p, 3, Classes.resMax(p, 3));
        return "Warding Flare";
    }

    @Override
    public void stats(ServerPlayer p, String sub, boolean on) {
        // Any call with on false removes the tag, whatever the subclass.
        boolean maxHeal = on && sub.equals("life") && Classes.level(p) >= 17;
        if (maxHeal) p.addTag("dnd.maxheal");
        else p.removeTag("dnd.maxheal");
    }

    @Override
    public void tick(ServerPlayer p, String sub, int tick) {
        UUID id = p.getUUID();
        int lv = Classes.level(p);
        switch (sub) {
            case "twilight" -> {
                // 120 ticks is 6 seconds at the standard 20 ticks per second. Each pass gives
                // every nearby player temporary HP lasting 200 ticks, so the buff is renewed
                // before it runs out.
                if (active(SANCTUARY, p) && tick % 120 == 0) { // every 6 s
                    for (ServerPlayer a : Classes.playersNear(p, 6)) {
                        a.removeEffect(MobEffects.DARKNESS);
                        Classes.tempHp(a, Classes.d(p, 6) + lv, 200);
                    }
                }
                // Sanctuary aura visuals every half second.
                if (active(SANCTUARY, p) && tick % 10 == 0)
                    IxmeLix.runFunction(p, "dnd:class/cleric/sanctuary_aura");
                // The expiry check runs on every Twilight tick, even without an active Sanctuary,
                // so flight from Steps of Night always ends once the clock passes its stored end.
                Long st = STEPS.get(id);
                if (st != null && Classes.now(p) >= st) { // the night lets go
                    STEPS.remove(id);
                    setFlight(p, false);
                }
            }
            case "garlic_bread" -> { // Blessed Loaf
                // The undead scan runs every 20 ticks; because 120 is a multiple of 20, the burn
                // inside fires on every sixth scan.
                if (tick % 20 == 0) { // undead within 6 blocks
                    for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                            p.getBoundingBox().inflate(6),
                            e -> e.isAlive() && e.getType().builtInRegistryHolder()
                                    .is(EntityTypeTags.UNDEAD))) {
                        // Close undead are weakened, and every 6 s burned.
                        if (e.distanceTo(p) <= 2.5) {
                            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0,
                                    false, true, true));
                            if (tick % 120 == 0)
                                SpellEffects.spellDamage(p, e, Classes.d(p, 6), "radiant");
                        }
                        // zombies, drowned and husks flee from the garlic
                        if (e.getType() == EntityTypes.ZOMBIE || e.getType() == EntityTypes.DROWNED
                                || e.getType() == EntityTypes.HUSK)
                            Cleric.flee(e, p.position());
                    }
                }
                // Regeneration lasts 40 ticks but is reapplied every 20, so allies who stay in
                // range keep it without a gap.
                if (active(FEAST, p) && tick % 20 == 0) { // Feast of the Faithful aura
                    for (ServerPlayer a : Classes.playersNear(p, 6)) {
                        a.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 1,
                                false, true, true));
                        a.removeEffect(MobEffects.POISON);
                        a.removeEffect(MobEffects.DARKNESS);
                    }
                }
            }
            case "light" -> { // Corona of Light
                // Every 20 ticks, foes within 12 blocks are unsettled and the aura function runs.
                if (active(CORONA, p) && tick % 20 == 0) {
                    for (LivingEntity foe : p.level().getEntitiesOfClass(LivingEntity.class,
                            p.getBoundingBox().inflate(12), e -> SpellEffects.foe(p, e)))
                        SpellEffects.unsettle(foe, 30);
                    IxmeLix.runFunction(p, "dnd:class/cleric/corona_aura");
                }
            }
        }
    }

    /* ------------------------------------------------------------- utils */

    /** Grants or removes survival flight; losing it gives slow falling. */
    private static void setFlight(ServerPlayer p, boolean fly) {
        // Creative and spectator players are never touched, and a call that matches the current
        // mayfly state does nothing, so the repeated expiry path is harmless.
        if (p.isCreative() || p.isSpectator() || p.getAbilities().mayfly == fly) return;
        p.getAbilities().mayfly = fly;
        if (!fly) {
            // Flying is switched off along with mayfly, and 200 ticks of slow falling cover the
            // drop; onUpdateAbilities then pushes the change to the client.
            p.getAbilities().flying = false;
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, true, true));
        }
        p.onUpdateAbilities();
    }
}
