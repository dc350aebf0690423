/*
 * Implements the druid class kit. Ability presses cycle or assume Wild Shape forms, summon a
 * companion fox, or fall through to subclass features. Shaping sets class state 0, a timer and the
 * dnd.wildshape tag, spawns a puppet mob tracked in a static map, applies attribute modifiers and
 * broadcasts the form to clients; revert undoes each of these steps. tick keeps the puppet on the
 * player, counts the timer down and reverts whenever the state and the tag disagree. onAttack
 * records the swing charge, and dealt consumes it to replace melee damage.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

/**
 * Druid: Wild Shape, Wild Resurgence, Wild Companion (fox), Primal Strike
 * and Evergreen Wild Shape. Wild Shape uses resource 0, state 0 marks the
 * player as shaped, and the class timer tracks the remaining duration.
 *
 * <p>On shape, a persistent, AI-less, invulnerable puppet mob of the chosen
 * form is spawned and kept at the player; the player's scale, speed and
 * step height are adjusted to the form. All of it is reversed on unshape,
 * timeout or death.
 */
final class Druid implements ClassKit {

    /** Wild Shape resource index. */
    static final int WILD = 0;

    /**
     * Flag index passed to Classes.flag and setFlag; it is set when Wild Resurgence converts a
     * slot and cleared only by longRest, so that conversion happens at most once between long
     * rests.
     */
    private static final int FLAG_RESURGENCE = 0;

    /**
     * Every modifier id below is built here, so they all share one namespace and stay stable
     * across calls.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("dungeons_and_crafting", path);
    }

    /**
     * Fixed ids, so every call to IxmeLix.modifier targets the same modifier instead of
     * stacking a new one per shape.
     */
    private static final Identifier MOD_SCALE = id("wild_shape_scale");
    private static final Identifier MOD_SPEED = id("wild_shape_speed");
    private static final Identifier MOD_STEP = id("wild_shape_step");
    private static final Identifier MOD_WARDEN = id("druid_warden");


    /**
     * One Wild Shape form. {@code circle} (when non-empty) is the circle
     * required to take the form; a moon druid may also assume a Polar Bear
     * at level 3 (see {@link #formOk}).
     */
    record Form(String name, EntityType<? extends Mob> type, int level, double scale, double speed, int n, int sides, int flat, double step, String circle) {
        /**
         * Forms built without a circle get an empty string, which formOk treats as having no
         * circle requirement.
         */
        Form(String name, EntityType<? extends Mob> type, int level, double scale, double speed, int n, int sides, int flat, double step) {
            this(name, type, level, scale, speed, n, sides, flat, step, "");
        }
    }

    /** Forms by index; the chosen index is stored in bits 4..7 of dnd.cst. */
    static final Form[] FORMS = {
            null,
            new Form("Wolf", EntityTypes.WOLF, 2, 0.5, 0.33, 1, 6, 2, 0),
            new Form("Fox", EntityTypes.FOX, 2, 0.4, 0.33, 1, 4, 2, 0),
            new Form("Spider", EntityTypes.SPIDER, 2, 0.5, 0, 1, 6, 2, 0),
            new Form("Goat", EntityTypes.GOAT, 2, 0.72, 0.33, 2, 4, 2, 0.5),
            new Form("Horse", EntityTypes.HORSE, 4, 0.9, 1, 1, 8, 3, 0.5),
            new Form("Panda", EntityTypes.PANDA, 4, 0.7, 0, 2, 6, 2, 0),
            new Form("Polar Bear", EntityTypes.POLAR_BEAR, 8, 0.8, 0.33, 2, 8, 4, 0),
            new Form("Ravager", EntityTypes.RAVAGER, 6, 0.9, 0.33, 3, 8, 4, 0.5, "moon"),
            new Form("Warden", EntityTypes.WARDEN, 10, 1.0, 0, 3, 10, 5, 0.5, "sculk"),
    };


    /**
     * Index of the Warden entry in FORMS.
     */
    static final int WARDEN = 9;

    /** Whether a player may assume the form (level + circle gating). */
    static boolean formOk(ServerPlayer player, int i) {
        // Callers pass an index in 1..FORMS.length-1; index 0 would dereference the null entry.
        Form form = FORMS[i];
        // A form with a circle is refused outright unless the player has that subclass, whatever
        // their level.
        if (!form.circle().isEmpty() && !SubclassFeatures.is(player, 12, form.circle())) return false;

        // The Polar Bear normally needs level 8, but a moon-circle druid may take it from level 3.
        // The match is by display name, so renaming the entry would silently drop this exception.
        int need = form.name().equals("Polar Bear") && SubclassFeatures.is(player, 12, "moon") ? 3 : form.level();
        return Classes.level(player) >= need;
    }


    /** Puppet mob per shaped player. */
    private static final Map<UUID, Mob> puppets = new HashMap<>();
    /** Wild Companion fox per player. */
    private static final Map<UUID, Mob> companions = new HashMap<>();
    /** Per-player pending melee attack charge (for full-swing strikes). */
    private static final Map<UUID, Float> charge = new HashMap<>();
    /** Evergreen Wild Shape combat transition watcher per player. */
    private static final Map<UUID, Boolean> fighting = new HashMap<>();
    /** Form picked while shaped, applied when the current shape ends. */
    private static final Map<UUID, Integer> pending = new HashMap<>();

    /**
     * Clears every per-player map entry and discards the player's puppet and fox, so no entity
     * outlives its owner's tracking.
     */
    static void forget(UUID id) {
        Mob puppet = puppets.remove(id);
        if (puppet != null) puppet.discard();

        Mob fox = companions.remove(id);
        if (fox != null) fox.discard();

        charge.remove(id);
        fighting.remove(id);
        pending.remove(id);
    }

    /**
     * Class id 12 is the one this kit passes to Classes and SubclassFeatures throughout.
     */
    static boolean is(ServerPlayer player) {
        return Classes.is(player, 12);
    }

    static boolean shaped(ServerPlayer player) {
        // Both the class check and state bit 0 must hold, so a stale state bit left on a non-druid
        // does not count as shaped.
        return Classes.is(player, 12) && Classes.state(player, 0);
    }

    /** Chosen form in bits 4..7 of dnd.cst; bits 0..3 hold the class state. */
    static int chosen(ServerPlayer player) {
        // Takes bits 4..7 and clamps the result to 1..9. For example, dnd.cst 0x31 gives 3, a raw
        // 0 gives 1, and a raw 12 gives 9, so a valid form index always comes back.
        return Math.max(1, Math.min(FORMS.length - 1, (Classes.score(player, "dnd.cst") >> 4) & 0xF));
    }

    private static void setChosen(ServerPlayer player, int value) {
        int mask = 0xF << 4;
        int current = Classes.score(player, "dnd.cst");
        // Java precedence makes this (current & ~mask) | ((value & 0xF) << 4), so the low state
        // bits survive. For example, current 0x21 with value 5 becomes 0x51.
        Classes.set(player, "dnd.cst", current & ~mask | (value & 0xF) << 4);
    }

    /** Currently assumed form (0 if not shaped). */
    static int form(ServerPlayer player) {
        return shaped(player) ? chosen(player) : 0;
    }

    /** Druid option from dnd.opts. */
    static boolean opt(ServerPlayer player, String opt) {
        // Returns false for non-druids even if dnd.opts carries the option bit.
        return is(player) && ClassData.hasOpt(Classes.score(player, "dnd.opts"), 12, opt);
    }


    /** Wild Shape uses: 2 from level 2, 3 from level 6, 4 from level 17. */
    @Override
    public int resMax(ServerPlayer player, int slot, int level, int sub) {
        // For example, level 5 gets 2 uses and level 6 gets 3. Below level 2 there are 0, which
        // matches the ability gates.
        if (slot == WILD) return level >= 17 ? 4 : level >= 6 ? 3 : level >= 2 ? 2 : 0;

        // Every other resource slot is delegated to the subclass.
        return SubclassFeatures.resMax(player, 12, slot, level, sub);
    }

    @Override
    public int state(ServerPlayer player) {
        // Only the low four bits are class state; the chosen form lives above them.
        return Classes.score(player, "dnd.cst") & 15;
    }


    /**
     * Scans dnd.slot1 to dnd.slot9 in ascending order and removes one from the first positive
     * count, so the cheapest available slot is always the one consumed. Returns false when every
     * count is zero or below.
     */
    private static boolean spendLowestSlot(ServerPlayer player) {
        for (int i = 1; i <= 9; i++) {
            int score = Classes.score(player, "dnd.slot" + i);

            if (score > 0) {
                Classes.set(player, "dnd.slot" + i, score - 1);
                return true;
            }
        }
        return false;
    }


    @Override
    public void ability(ServerPlayer player, int which) {
        // Here sneak is a 0/1 flag, not a form index. Sneaking while pressing ability 1
        // picks the next form instead of shaping.
        int level = Classes.level(player), sneak = player.isShiftKeyDown() || player.isCrouching() ? 1 : 0;
        if (which == 1 && sneak != 0) {
            if (level < 2) {
                Classes.tell(player, "Wild Shape unlocks at level 2.", 0xAAAAAA);
                return;
            }
            int next = pending.getOrDefault(player.getUUID(), chosen(player));
            // Advances cyclically through 1..9, for example 9 % 9 + 1 = 1 and 3 % 9 + 1 = 4,
            // skipping forms formOk rejects. The loop ends because the Wolf has no circle and
            // needs only level 2, which the gate above guarantees.
            do {
                next = next % (FORMS.length - 1) + 1;
            } while (!formOk(player, next));
            if (shaped(player)) pending.put(player.getUUID(), next);
            else setChosen(player, next);
            Classes.tell(player, "❀ Wild Shape form: " + FORMS[next].name() + (shaped(player) ? " (next time)" : ""), 0x8FE38A);
            return;
        }


        if (which == 1) {
            if (level < 2) {
                Classes.tell(player, "Wild Shape unlocks at level 2.", 0xAAAAAA);
                return;
            }
            // Pressing while shaped always reverts and never spends a use.
            if (shaped(player)) {
                revert(player, "You return to your own form.");
                return;
            }
            // spendLowestSlot comes last in the condition, so a spell slot is only consumed once
            // the player is out of uses, is at least level 5 and has not yet used Resurgence. The
            // granted use is then spent immediately below.
            if (Classes.res(player, WILD) <= 0 && level >= 5 && !Classes.flag(player, FLAG_RESURGENCE) && spendLowestSlot(player)) {
                Classes.setFlag(player, FLAG_RESURGENCE, true);
                Classes.setRes(player, WILD, 1);
                Classes.tell(player, "❀ Wild Resurgence: a spell slot becomes a Wild Shape", 0x8FE38A);
            }
            // Falls back to the Wolf when the stored form is no longer allowed, for example after
            // the circle changed, so shape never receives a gated form.
            if (!formOk(player, chosen(player))) setChosen(player, 1);
            // The use is spent before any shaping; if spending fails, nothing changes.
            if (!Classes.spendOrSay(player, WILD, 1)) return;
            shape(player, chosen(player));
            return;
        }


        if (which == 2) {
            if (level < 2) {
                Classes.tell(player, "Wild Companion unlocks at level 2.", 0xAAAAAA);
                return;
            }

            // The companion costs a Wild Shape use, the same resource as shaping.
            if (!Classes.spendOrSay(player, WILD, 1)) return;
            companion(player);


        } else SubclassFeatures.ability(player, 12, which);
    }

    /** Assume a form: spawn its puppet, apply its stats, and start the duration timer. */
    static void shape(ServerPlayer player, int form) {
        Form f = FORMS[form];
        int level = Classes.level(player);

        // The state and timer are set before spawnPuppet and broadcast, because broadcast reads
        // form(player), which is 0 until the state bit is on.
        Classes.setState(player, 0, true);
        // Duration is (level / 2) * 72000 with integer division, so level 3 gives 72000 and level
        // 5 gives 144000. tick decrements it once per call.
        Classes.setTimer(player, (level / 2) * 72000);
        player.addTag("dnd.wildshape");

        spawnPuppet(player, f);

        // A moon druid gets three times the level as temporary HP, for example 12 at level 4;
        // others get the level itself.
        int temp = SubclassFeatures.is(player, 12, "moon") ? 3 * level : level;
        Classes.tempHp(player, temp, (level / 2) * 72000);

        // Index 3 is the Spider; tick refreshes this effect every 200 ticks.
        if (form == 3) player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false, false));

        IxmeLix.runFunction(player, "dnd:class/druid/shape");

        stats(player, f);
        broadcast(player);
        Classes.tell(player, "❀ Wild Shape: you become a " + f.name().toLowerCase() + " (R to return)", 0x8FE38A);
    }

    /** Drop form effects, despawn the puppet, and optionally tell the player. */
    static void revert(ServerPlayer player, String msg) {
        // Each step of shape is undone in turn. Clearing the state first lets broadcast below send
        // form 0.
        Classes.setState(player, 0, false);
        Classes.setTimer(player, 0);
        player.removeTag("dnd.wildshape");
        Integer next = pending.remove(player.getUUID());
        if (next != null) setChosen(player, next);

        Mob puppet = puppets.remove(player.getUUID());
        if (puppet != null) {
            // The unshape function runs as the puppet before discard, so it executes at the
            // puppet's location and entity.
            SpellEffects.runAs(puppet, "dnd:class/druid/unshape");
            puppet.discard();
        }

        // A null form sets all three modifiers to 0.
        stats(player, null);
        broadcast(player);
        if (msg != null) Classes.tell(player, "❀ " + msg, 0x8FE38A);
    }

    /**
     * Persistent, silent, invulnerable, AI-less puppet body of {@code f}'s
     * type, placed on the non-colliding "dnd.puppets" team.
     */
    private static void spawnPuppet(ServerPlayer player, Form f) {
        // Any previous puppet is dropped first, so each player has at most one.
        Mob old = puppets.remove(player.getUUID());
        if (old != null) old.discard();

        if (!(player.level() instanceof ServerLevel level)) return;

        Mob puppet = f.type().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (puppet == null) return;
        puppet.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
        puppet.setNoAi(true);
        puppet.setSilent(true);
        puppet.setPermanentlyInvulnerable(true);
        puppet.setPersistenceRequired();
        puppet.addTag("dnd.puppet");
        // The puppet is put in the map before it joins the world, so onLoad, which discards tagged
        // puppets missing from the map, already finds it tracked.
        puppets.put(player.getUUID(), puppet);
        level.addFreshEntity(puppet);

        // The team is created once with collision disabled and reused afterwards; each new puppet
        // is added to it by scoreboard name.
        Scoreboard board = level.getServer().getScoreboard();
        PlayerTeam team = board.getPlayerTeam("dnd.puppets");
        if (team == null) {
            team = board.addPlayerTeam("dnd.puppets");
            team.setCollisionRule(Team.CollisionRule.NEVER);
        }
        board.addPlayerToTeam(puppet.getScoreboardName(), team);
    }

    /** Resolves a puppet entity to its wild-shaped player, or null. */
    static ServerPlayer owner(LivingEntity e) {
        // The tag check skips the map scan for ordinary mobs. The scan compares by identity, so
        // only the exact tracked instance matches.
        if (!e.entityTags().contains("dnd.puppet")) return null;

        for (Map.Entry<UUID, Mob> en : puppets.entrySet())
            if (en.getValue() == e) {
                ServerPlayer p = e.level().getServer().getPlayerList().getPlayer(en.getKey());
                // When the player list has no such UUID and TestPlayers is enabled, the test
                // registry is tried instead.
                return p == null && TestPlayers.ENABLED ? TestPlayers.byUuid(en.getKey()) : p;
            }
        return null;
    }

    /** Discards loaded puppets and companions that are no longer tracked. */
    static void onLoad(Entity e) {
        // Puppets and companions are persistent, but the maps are only in memory. Any tagged mob
        // that loads without a matching map entry, such as one saved before a restart, is
        // therefore removed.
        if (e instanceof Mob m) {
            if (m.entityTags().contains("dnd.puppet") && !puppets.containsValue(m)) m.discard();
            if (m.entityTags().contains("dnd.companion") && !companions.containsValue(m)) m.discard();
        }
    }

    /** Apply/remove the form's size, speed and step-height modifiers. Flight is never touched. */
    private static void stats(ServerPlayer player, Form f) {
        // The scale value is the form scale minus 1, applied multiplied-total. For example, the
        // Wolf's 0.5 becomes -0.5 and halves the player's size.
        IxmeLix.modifier(player, Attributes.SCALE, MOD_SCALE, f == null ? 0 : f.scale() - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // Speed is added as a fraction of base speed, so 0.33 gives about one third faster. Step
        // height is added as a flat value.
        IxmeLix.modifier(player, Attributes.MOVEMENT_SPEED, MOD_SPEED, f == null ? 0 : f.speed(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        IxmeLix.modifier(player, Attributes.STEP_HEIGHT, MOD_STEP, f == null ? 0 : f.step(), AttributeModifier.Operation.ADD_VALUE);
    }

    private static void broadcast(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return;

        // form(player) is 0 when not shaped, which is how clients learn that a shape ended.
        int form = form(player);
        Net.WildShapePayload payload = new Net.WildShapePayload(player.getId(), form);

        // Only players whose connection accepts this payload type are sent it, so clients without
        // the channel are skipped.
        for (ServerPlayer other : server.getPlayerList().getPlayers())
            if (ServerPlayNetworking.canSend(other, Net.WildShapePayload.TYPE)) ServerPlayNetworking.send(other, payload);
    }

    /** Sync every currently shaped player to the given player. */
    static void syncTo(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return;
        // Only currently shaped players are sent; unshaped players need no entry.
        if (!ServerPlayNetworking.canSend(player, Net.WildShapePayload.TYPE)) return;

        for (ServerPlayer other : server.getPlayerList().getPlayers())
            if (shaped(other)) ServerPlayNetworking.send(player, new Net.WildShapePayload(other.getId(), form(other)));
    }


    /** Wild Companion: conjure a fey fox at the player's side. */
    static void companion(ServerPlayer player) {
        // Any previous fox is discarded, so each player has one companion at most.
        Mob old = companions.remove(player.getUUID());
        if (old != null) old.discard();

        if (!(player.level() instanceof ServerLevel level)) return;

        Mob fox = EntityTypes.FOX.create(level, EntitySpawnReason.MOB_SUMMONED);

        if (fox == null) return;

        // The look vector's vertical part is zeroed without renormalising, so the fox lands 1.5
        // blocks ahead when looking level and closer when looking up or down.
        Vec3 at = player.position().add(player.getLookAngle().multiply(1.5, 0, 1.5));
        fox.snapTo(at.x, player.getY(), at.z, player.getYRot(), 0);
        fox.setPersistenceRequired();
        fox.addTag("dnd.companion");
        fox.setCustomName(Component.literal(player.getName().getString() + "'s Companion").withStyle(o -> o.withColor(0x8FE38A)));

        // Brief slow falling softens the landing, since the spawn keeps the player's height but
        // not the ground below the offset.
        fox.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false, false));

        // Shepherd circle from druid level 6: the companion's HP is 10 + 2 per level.
        if (SubclassFeatures.is(player, 12, "shepherd") && Classes.level(player) >= 6) {
            // For example, level 6 gives 22 HP. Health is set along with max health, so the fox
            // starts full.
            double hp = 10 + 2 * Classes.level(player);
            fox.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
            fox.setHealth((float) hp);
        }

        // The fox is registered before it is added, for the same onLoad reason as the puppet.
        companions.put(player.getUUID(), fox);
        level.addFreshEntity(fox);
        SpellEffects.runAs(fox, "dnd:class/druid/companion");

        Classes.tell(player, "❀ Wild Companion: a fey fox joins you (until your next long rest)", 0x8FE38A);
    }

    /** Melee, track the strike charge so {@link #dealt} scales damage with the swing. */
    @Override
    public void onAttack(ServerPlayer player, Entity target) {
        // Records the attack-strength fraction, 0 to 1, at swing time; dealt reads it later and
        // removes it.
        charge.put(player.getUUID(), player.getAttackStrengthScale(0.5f));
    }

    /** Scale melee damage by the pending charge while shaped; Primal Strike riders. */
    @Override
    public float dealt(ServerPlayer player, LivingEntity target, DamageSource src, float amount, boolean melee) {
        int level = Classes.level(player);
        // Wild Shape replaces your melee damage: the form's natural-weapon dice
        // are the whole strike (partially charged attacks deal less); the
        // spider poisons what it hits and the goat knocks it away.
        if (melee && shaped(player)) {
            Form form = FORMS[chosen(player)];
            // Defaults to full strength when no swing was recorded. The entry is removed so a
            // later hit cannot reuse it.
            float strength = charge.getOrDefault(player.getUUID(), 1.0f);
            charge.remove(player.getUUID());
            // The incoming amount is discarded and replaced. The multiplier is 0.2 + 0.8·s², so s
            // = 1 gives 1, s = 0.5 gives 0.4 and s = 0 gives 0.2. A Wolf rolling 4 on 1d6+2 deals
            // 6 at full charge and 2.4 at half.
            amount = (Classes.dice(player, form.n(), form.sides()) + form.flat()) * (0.2f + strength * strength * 0.8f);

            // Form 3 is the Spider; the poison lasts 80 ticks.
            if (chosen(player) == 3) target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0, false, true, true));

            if (chosen(player) == 4) {
                // Knockback goes horizontally away from the player at 0.9, plus 0.3 upward; this
                // is the Goat.
                Vec3 away = target.position().subtract(player.position()).multiply(1, 0, 1).normalize().scale(0.9);
                target.push(away.x, 0.3, away.z);
            }
        }

        // Primal Strike: from level 7, a shaped melee strike or a weapon hit
        // deals an extra 1d8 (2d8 at 15+), limited by the "druid.primal" use.
        if (level >= 7 && (melee && shaped(player) || SpellEffects.weaponHit(src, player)) && Classes.use(player, "druid.primal", 120)) {
            amount += Classes.dice(player, level >= 15 ? 2 : 1, 8);
            IxmeLix.runFunction(player, "dnd:class/druid/primal");
        }

        return amount;
    }

    /** Long rest clears once-per-day resurgence and dismisses the companion. */
    @Override
    public void longRest(ServerPlayer player) {
        // Re-enables Wild Resurgence for the next time uses run out.
        Classes.setFlag(player, FLAG_RESURGENCE, false);

        Mob fox = companions.remove(player.getUUID());
        if (fox != null) {
            // The unshape function runs on the fox before it is discarded, as in revert.
            SpellEffects.runAs(fox, "dnd:class/druid/unshape");
            fox.discard();
        }
    }

    /** Keeps the puppet and companion with the player, runs the shape timer and Evergreen Wild Shape. */
    @Override
    public void tick(ServerPlayer player, int ticks) {
        UUID id = player.getUUID();
        boolean tagged = player.entityTags().contains("dnd.wildshape");

        if (shaped(player)) {
            Mob puppet = puppets.get(id);
            // A missing tag or a dying player ends the shape. The message is suppressed on death.
            if (!tagged || player.isDeadOrDying()) {
                revert(player, player.isDeadOrDying() ? null : "Your Wild Shape ends.");
                return;
            }

            // The puppet is respawned if it is gone or in another level than the player, for
            // example after a dimension change. It is rebroadcast because the new puppet is a
            // different entity.
            if (puppet == null || puppet.isRemoved() || puppet.level() != player.level()) {
                spawnPuppet(player, FORMS[chosen(player)]);
                puppet = puppets.get(id);
                broadcast(player);
            }

            if (puppet != null) {
                // The puppet's position, rotation and velocity are copied every tick, since it has
                // no AI of its own.
                puppet.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
                puppet.setYHeadRot(player.getYHeadRot());
                puppet.setYBodyRot(player.getYRot());
                puppet.setDeltaMovement(player.getDeltaMovement());
            }

            // Counts down once per call, and the shape reverts once the count reaches 0 or below.
            int left = Classes.timer(player) - 1;
            Classes.setTimer(player, left);
            if (left <= 0) revert(player, "Your Wild Shape ends.");

            // The 400-tick effect is refreshed every 200 ticks, so it never lapses while the
            // Spider form lasts.
            if (ticks % 200 == 0 && chosen(player) == 3)
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false, false));

        } else if (tagged) revert(player, null);

        Mob fox = companions.get(id);

        // Every 20 ticks, a dead or removed fox is dropped from the map. One in another level or
        // over 24 blocks away is teleported to the player, and one over 5 blocks away walks back
        // at speed 1.4.
        if (fox != null && ticks % 20 == 0) {
            if (fox.isRemoved() || !fox.isAlive()) companions.remove(id);
            else if (fox.level() != player.level()) companion(player);
            else if (fox.distanceTo(player) > 24) fox.snapTo(player.getX(), player.getY(), player.getZ(), fox.getYRot(), 0);
            else if (fox.distanceTo(player) > 5) fox.getNavigation().moveTo(player, 1.4);
        }

        if (ticks % 20 == 0) {
            // Compares combat state with the previous check to catch only the start of combat;
            // missing entries count as not fighting.
            boolean now = Fighter.inCombat(player);
            boolean before = fighting.getOrDefault(id, false);
            fighting.put(id, now);

            // At level 20, entering combat with no Wild Shape uses left restores exactly one.
            // Later checks during the same fight do nothing.
            if (now && !before && Classes.level(player) >= 20 && Classes.res(player, WILD) == 0) {
                Classes.setRes(player, WILD, 1);
                Classes.tell(player, "❀ Evergreen Wild Shape", 0x8FE38A);
            }
        }
    }

    /** Armor bonus for the "warden" option, and shape cleanup once the player is no longer a druid. */
    @Override
    public void stats(ServerPlayer player, boolean ownClass) {
        // The armor bonus applies only when the ownClass argument is true, the "warden" option is
        // set and the chest slot is filled; otherwise the modifier is set to 0.
        boolean wardenArmor = ownClass
                && opt(player, "warden")
                && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty();

        IxmeLix.modifier(player, Attributes.ARMOR, MOD_WARDEN, wardenArmor ? 2.0 : 0, AttributeModifier.Operation.ADD_VALUE);
        // If the player stopped being a druid while still tagged, the shape is reverted silently.
        if (!ownClass && player.entityTags().contains("dnd.wildshape") && !is(player)) revert(player, null);
    }
}
