/*
 * Drives three sorcerer subclasses. ability() sends the kind-3 action to a feature chosen by
 * subclass, movement, gaze and light. tick() and the other hooks keep the passive features
 * running. Wild Magic state moves through FLAG_TIDES, flag 12 and the slotsSeen baseline:
 * ability() sets Tides, rerollSave() uses it up, and the tick sees a spent slot and calls surge(),
 * which clears Tides and refills its use. Hounds and vexes are kept in static maps keyed by
 * entity; the owner's tick() and tickVexes() prune and retarget them.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sorcerer subclass features: Wild Magic, Shadow and Illager Offspring.
 */
final class SorcererOrigins implements SubKit {
  private static boolean sub(ServerPlayer p, String s) {
    return SubclassFeatures.is(p, 8, s);
  }

  /**
   * Light level 7 or lower at the player's block counts as dark, so Shadow Walk works only there.
   */
  private static boolean dark(ServerPlayer p) {
    BlockPos pos = p.blockPosition();
    if (p.level().getMaxLocalRawBrightness(pos) <= 7) return true;
    return false;
  }

  @Override
  public boolean handlesB(ServerPlayer p, String s) {
    // Crouching claims the action for every subclass; sprinting claims it only for Illager
    // Offspring, which is what lets Ravager's Charge fire.
    return p.isShiftKeyDown() || p.isCrouching()
        || s.equals("illager_offspring") && p.isSprinting();
  }

  @Override
  public int resMax(ServerPlayer p, String s, int kind, int level) {
    // Only resource kind 3 has a maximum here: one Tides of Chaos for Wild Magic, and one Totem
    // Blood for Illager Offspring from level 14. Everything else reports 0.
    return kind != 3 ? 0
        : switch (s) {
        case "wild_magic" -> 1;               // Tides of Chaos
        case "illager_offspring" -> level >= 14 ? 1 : 0;  // Totem Blood
        default -> 0;
      };
  }

  @Override
  public boolean ability(ServerPlayer p, String s, int kind) {
    if (kind != 3) return false;
    var level = Classes.level(p);
    switch (s) {
      case "illager_offspring" -> {
        // - Sprinting: Ravager's Charge (level 18, back with a short rest).
        if (p.isSprinting()) {
          if (level < 18) {
            Classes.tell(p, "Ravager's Charge unlocks at level 18.", 0xAAAAAA);
            return true;
          }
          if (Classes.flag(p, FLAG_CHARGE)) {
            Classes.tell(p, "\u2716 Ravager's Charge comes back with a short rest.", 0xFF7A7A);
            return true;
          }
          Classes.setFlag(p, FLAG_CHARGE, true);
          charge(p);
          return true;
        }
        // - Looking up: Vex Swarm (3 points).
        if (p.getXRot() < -45 && level >= 6) {
          if (!spendPoints(p, 3)) return true;
          vexSwarm(p);
          return true;
        }
        // - Otherwise: Evoker's Fangs (1 point).
        if (!spendPoints(p, 1)) return true;
        fangs(p);
        return true;
      }
      case "wild_magic" -> {
        if (Classes.flag(p, FLAG_TIDES)) {
          Classes.tell(p, "Tides of Chaos is already with you.", 0xAAAAAA);
          return true;
        }
        // Tides costs the single kind-3 use. surge() later gives it back by refilling the resource
        // to its maximum.
        if (!Classes.spendOrSay(p, 3, 1)) return true;
        Classes.setFlag(p, FLAG_TIDES, true);
        IxmeLix.runFunction(p, "dnd:class/barbarian/surge_aura");
        Classes.tell(p, "\u273a Tides of Chaos: luck is with you (your next failed save rolls again)",
            0xFFD86B);
        return true;
      }
      case "shadow" -> {
        // - Hound of Ill Omen on a foe in sight (3 points), or Shadow Walk in the dark.
        var prey = Classes.lookTarget(p, 24);
        // Order matters: a foe in sight takes the Hound. Shadow Walk needs no target at all, which
        // makes it free of points, and anything else falls to Darkness.
        if (prey != null && level >= 6 && SpellEffects.foe(p, prey)) {
          if (!spendPoints(p, 3)) return true;
          houndOfIllOmen(p, prey);
          return true;
        }
        if (prey == null && level >= 14 && dark(p)) {
          DruidCircles.blink(p, 24);
          Classes.tell(p, "\u263e Shadow Walk", 0x8A6AB8);
          return true;
        }
        // - Darkness (2 points).
        if (!spendPoints(p, 2)) return true;
        // The cloud is centred 8 blocks along the gaze from the eyes. Foes inside a 3-block box
        // around that point get Darkness and Blindness for 200 ticks, and mobs drop their current
        // target.
        var at = p.getEyePosition().add(p.getLookAngle().scale(8));
        for (var c : p.level().getEntitiesOfClass(LivingEntity.class,
            new AABB(at, at).inflate(3), c -> SpellEffects.foe(p, c))) {
          c.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0, false, true, true));
          c.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200, 0, false, true, true));
          if (c instanceof Mob m) m.setTarget(null);
        }
        if (p.level() instanceof ServerLevel sl) {
          sl.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 80, 2, 1, 2, 0.02);
        }
        Classes.tell(p, "\u263e Darkness", 0x8A6AB8);
        return true;
      }
    }
    return false;
  }

  // --- Wild surge -------------------------------------------------------

  private static final int FLAG_TIDES = 8,
      FLAG_GRAVE = 9,
      FLAG_TOTEM = 10,
      FLAG_CHARGE = 11;  // Ravager's Charge used
  /**
   * SURGES is indexed directly by the surge roll, so each name's position must match its case
   * number in surge().
   */
  static final String[] SURGES = {
      "", "Wellspring", "Wild Blink",
      "Fireball at Your Feet", "Fading",
      "Floating", "Life Drain", "Rain of Flowers", "Bolt from the Blue"};

  // Last seen total of the spell slot scores, per player
  private static final Map<UUID, Integer> slotsSeen = new HashMap<>();

  private static void surge(ServerPlayer p) {
    int n = Classes.d(p, 8);
    if (Classes.level(p) >= 14) {
      // A second roll replaces the first when it lands on 1, 4, 6 or 8
      int again = Classes.d(p, 8);
      if (again == 1 || again == 4 || again == 6 || again == 8) n = again;
    }
    // A surge ends Tides of Chaos and refills kind 3, so Tides can be called again.
    Classes.setFlag(p, FLAG_TIDES, false);
    Classes.setRes(p, 3, Classes.resMax(p, 3));
    IxmeLix.runFunction(p, "dnd:class/barbarian/surge");
    Classes.tell(p, "\u273a Wild Magic Surge: " + SURGES[n], 0xFF8AE0);
    switch (n) {
      case 1 -> p.heal(Classes.dice(p, 2, 10));
      case 2 -> {
        double a = p.getRandom().nextDouble() * Math.PI * 2;
        // Moves the player 8 blocks in a random horizontal direction and 0.5 up, with 3 seconds of
        // slow falling to soften any drop.
        p.teleportTo(p.getX() + Math.cos(a) * 8, p.getY() + 0.5, p.getZ() + Math.sin(a) * 8);
        p.addEffect(new MobEffectInstance(
            MobEffects.SLOW_FALLING, 60, 0, false, false, true));
      }
      case 3 -> {
        int dmg = Classes.dice(p, 3, 6);
        // The only filter is being alive, so the caster inside the 3-block box is caught as well.
        // Each creature that passes the save takes half of the one shared 3d6 roll.
        for (var c : p.level().getEntitiesOfClass(LivingEntity.class,
            p.getBoundingBox().inflate(3), LivingEntity::isAlive)) {
          SpellEffects.spellDamage(p, c, Classes.creatureSave(c, 1, Classes.dc(p, 5), "the surge") ? dmg / 2.0f : dmg, "fire");
        }
      }
      case 4 -> p.addEffect(new MobEffectInstance(
          MobEffects.INVISIBILITY, 1200, 0, false, true, true));
      case 5 -> p.addEffect(new MobEffectInstance(
          MobEffects.LEVITATION, 60, 0, false, true, true));
      case 6 -> {
        int tot = 0;
        for (var c : p.level().getEntitiesOfClass(LivingEntity.class,
            p.getBoundingBox().inflate(6), c -> SpellEffects.foe(p, c))) {
          int d = Classes.d(p, 10);
          SpellEffects.spellDamage(p, c, d, "necrotic");
          tot += d;
        }
        p.heal(tot);
      }
      case 7 -> {
        if (p.level() instanceof ServerLevel sl) {
          sl.sendParticles(ParticleTypes.CHERRY_LEAVES,
              p.getX(), p.getY() + 2, p.getZ(), 80, 3, 1, 3, 0);
        }
      }
      case 8 -> {
        LivingEntity target = null;
        // Takes whichever foe the query returns first and stops, then deals 4d10 lightning to it.
        for (var c : p.level().getEntitiesOfClass(LivingEntity.class,
            p.getBoundingBox().inflate(6), c -> SpellEffects.foe(p, c))) {
          target = c;
          break;
        }
        if (target != null) {
          SpellEffects.spellDamage(p, target, Classes.dice(p, 4, 10), "lightning");
        }
      }
    }
  }

  // Bend Luck.
  static boolean bendLuck(ServerPlayer victim, int shortfall) {
    // Only shortfalls from 1 to 4 can be bent. The first nearby Wild Magic sorcerer of level 6 or
    // higher with at least 2 of resource 0 pays 2, and true means the save holds.
    if (shortfall > 4 || shortfall <= 0) return false;
    for (var m : Classes.playersNear(victim, 6)) {
      if (sub(m, "wild_magic") && Classes.level(m) >= 6 && Classes.res(m, 0) >= 2) {
        Classes.spend(m, 0, 2);
        Classes.tell(m, "\u273a Bend Luck: " + (m == victim ? "your" : victim.getName().getString() + "'s")
            + " save holds", 0xFF8AE0);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean rerollSave(ServerPlayer p, String s, int stat) {
    // The reroll is granted only while Tides is active and flag 12 is clear. Setting flag 12 both
    // blocks a second reroll and makes the next spent slot in tick() surge without a d20.
    if (!s.equals("wild_magic") || !Classes.flag(p, FLAG_TIDES) || Classes.flag(p, 12)) return false;
    Classes.setFlag(p, 12, true);
    return true;
  }

  // -- Hound of Ill Omen -------------------------------------

  private record Hound(UUID sorcerer, LivingEntity prey, long until) {
  }

  /**
   * Maps each summoned wolf to its owner, its prey and the game time at which it expires.
   */
  private static final Map<Mob, Hound> hounds = new HashMap<>();

  private static void houndOfIllOmen(ServerPlayer p, LivingEntity prey) {
    if (!(p.level() instanceof ServerLevel sl)) return;
    Wolf wolf = EntityTypes.WOLF.create(sl, EntitySpawnReason.MOB_SUMMONED);
    if (wolf == null) return;
    // Spawns 2 blocks behind the way the prey faces, at the prey's height.
    var spot = prey.position().add(prey.getLookAngle().multiply(-2, 0, -2));
    wolf.snapTo(spot.x, prey.getY(), spot.z, 0, 0);
    wolf.tame(p);
    // Health is half the sorcerer's level plus 10; at level 7 that is 13.5.
    double hp = Classes.level(p) / 2.0 + 10;
    wolf.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
    wolf.setHealth((float) hp);
    wolf.setCustomName(Component.literal("Hound of Ill Omen")
        .withStyle(s -> s.withColor(0x8A6AB8)));
    wolf.addEffect(new MobEffectInstance(
        MobEffects.INVISIBILITY, 6000, 0, false, false, false));
    wolf.addTag("dnd.summoned");
    sl.addFreshEntity(wolf);
    // The target is set after the wolf joins the world. It expires 6000 ticks later, matching its
    // invisibility and the prey's unsettle time.
    wolf.setTarget(prey);
    hounds.put(wolf, new Hound(p.getUUID(), prey, Classes.now(p) + 6000L));
    SpellEffects.unsettle(prey, 6000);
    SpellEffects.runAs(wolf, "dnd:class/monk/shadow_arts");
    Classes.tell(p, "\u263e Hound of Ill Omen hunts " + prey.getName().getString(), 0x8A6AB8);
  }

  // Evoker's Fangs.
  private static void fangs(ServerPlayer p) {
    if (!(p.level() instanceof ServerLevel sl)) return;
    // Flattens the gaze to a horizontal unit vector. The 8 fangs sit 1.25 blocks apart, reaching
    // 10 blocks, and the loop index serves as each fang's warmup delay, so they erupt in order
    // outward.
    var d = p.getLookAngle().multiply(1, 0, 1).normalize();
    float yRot = (float) Math.atan2(d.z, d.x);
    for (int i = 1; i <= 8; i++) {
      var spot = p.position().add(d.scale(1.25 * i));
      sl.addFreshEntity(new EvokerFangs(sl, spot.x, Math.floor(p.getY()), spot.z, yRot, i, p));
    }
    Classes.tell(p, "\u2737 Evoker's Fangs", 0x9CCB5A);
  }

  /**
   * Maps each ally vex to its summoner's UUID, so that tickVexes() can find the owner.
   */
  private static final Map<Vex, UUID> vexes = new HashMap<>();

  /**
   * Drops the per-player maps keyed by UUID and dismisses the player's hounds. Vex entries are
   * keyed by entity and are cleared elsewhere.
   */
  static void forget(UUID u) {
    slotsSeen.remove(u);
    lastHit.remove(u);
    hounds.entrySet().removeIf(en -> {
      if (!en.getValue().sorcerer().equals(u)) return false;
      en.getKey().discard();
      return true;
    });
  }

  /**
   * Removing the baseline makes the next tick record a fresh total instead of comparing against
   * the old one, so no surge roll is made on that tick.
   */
  static void resync(ServerPlayer p) { slotsSeen.remove(p.getUUID()); }

  private static void vexSwarm(ServerPlayer p) {
    if (!(p.level() instanceof ServerLevel sl)) return;
    for (int i = 0; i < 2; i++) {
      // Places one vex 1 block to each side along x and 1.5 blocks up. Each lives 1200 ticks, one
      // minute.
      allyVex(p, sl, p.position().add(i == 0 ? 1 : -1, 1.5, 0),
          p.getName().getString() + "'s Vex", 1200);
    }
    Classes.tell(p, "\u2737 Vex Swarm: two vexes at your command (1 minute)", 0x9CCB5A);
  }

  /**
   * Summons a vex allied to the player for the given number of ticks.
   */
  static void allyVex(ServerPlayer p, ServerLevel sl, Vec3 spot,
                      String name, int ticks) {
    Vex v = EntityTypes.VEX.create(sl, EntitySpawnReason.MOB_SUMMONED);
    if (v == null) return;
    v.snapTo(spot.x, spot.y, spot.z, 0, 0);
    // Once its limited life runs out the vex expires, and the next tickVexes() pass then drops its
    // entry.
    v.setLimitedLife(ticks);
    v.addTag("dnd.summoned");
    v.setCustomName(Component.literal(name).withStyle(s -> s.withColor(0x9FB0C8)));
    sl.addFreshEntity(v);
    vexes.put(v, p.getUUID());
  }

  /**
   * Keeps ally vexes on the nearest enemy, or near their summoner when no enemy
   * is around; drops dead vexes and discards those whose summoner is gone.
   */
  static void tickVexes(MinecraftServer server) {
    if (vexes.isEmpty()) return;
    vexes.entrySet().removeIf(en -> {
      var v = en.getKey();
      var p = server.getPlayerList().getPlayer(en.getValue());
      // Falls back to the test roster when the owner is not in the player list, before deciding
      // whether the owner is gone.
      if (p == null && TestPlayers.ENABLED) p = TestPlayers.byUuid(en.getValue());
      if (v.isRemoved() || !v.isAlive()) return true;
      if (p == null) {
        v.discard();
        return true;
      }
      var t = v.getTarget();
      // Picks a new target when the vex has none, or when it is aimed at a player or another ally
      // vex. The starting best of 400 is 20 blocks squared, but only enemies inside the 16-block
      // box are considered.
      if (t == null || t instanceof ServerPlayer || vexes.containsKey(t)) {
        Mob near = null;
        double best = 400;
        for (var m : v.level().getEntitiesOfClass(Mob.class,
            v.getBoundingBox().inflate(16), m -> m.isAlive()
                && !(m instanceof Vex) && m instanceof Enemy)) {
          double dd = m.distanceToSqr(v);
          if (dd < best) {
            best = dd;
            near = m;
          }
        }
        v.setTarget(near);
        // With no enemy nearby, a vex more than 4 blocks away flies back to 2 blocks above its
        // owner.
        if (near == null && v.distanceTo(p) > 4) {
          v.getMoveControl().setWantedPosition(p.getX(), p.getY() + 2, p.getZ(), 1.0);
        }
      }
      return false;
    });
  }

  /**
   * Ravager's Charge: dash forward, dealing 4d10 bludgeoning to every foe
   * within 6 blocks along the path and flinging each aside.
   */
  private static void charge(ServerPlayer p) {
    var d = p.getLookAngle().multiply(1, 0, 1).normalize();
    var hit = new HashSet<LivingEntity>();
    // Samples the path every half block from 1 to 6 blocks, 11 boxes each 2 tall. The set ensures
    // each foe is hit once, and all of them share one 4d10 roll.
    for (double s = 1; s <= 6; s += 0.5) {
      var spot = p.position().add(d.scale(s));
      hit.addAll(p.level().getEntitiesOfClass(LivingEntity.class,
          new AABB(spot, spot.add(0, 2, 0)).inflate(0.8), c -> SpellEffects.foe(p, c)));
    }
    int dmg = Classes.dice(p, 4, 10);
    for (var c : hit) {
      SpellEffects.spellDamage(p, c, dmg, "bludgeoning");
      // Fling sideways, to a random side of the charge
      double side = p.getRandom().nextBoolean() ? 1.2 : -1.2;
      var push = new Vec3(-d.z, 0.4, d.x)
          .multiply(side, 1.2, side);
      c.push(push.x, push.y, push.z);
    }
    p.setDeltaMovement(d.scale(2.2).add(0, 0.2, 0));
    // Flags the player so that the new motion set by the server is synced to them.
    p.needsSync = true;
    IxmeLix.runFunction(p, "dnd:class/sorcerer/ravager");
    Classes.tell(p, "\u2737 Ravager's Charge: " + dmg + " to " + hit.size(), 0x9CCB5A);
  }

  // Last damage taken by shadow sorcerers, for the Strength of the Grave DC.
  private static final Map<UUID, Float> lastHit = new HashMap<>();

  @Override
  public float taken(ServerPlayer p, String s, DamageSource src, float amount,
                     Entity by) {
    // Records the most recent incoming amount, unchanged, and passes the damage on untouched.
    if (s.equals("shadow")) lastHit.put(p.getUUID(), amount);
    return amount;
  }

  @Override
  public boolean cheatDeath(ServerPlayer p, String s) {
    if (s.equals("shadow") && !Classes.flag(p, FLAG_GRAVE)) {
      Classes.setFlag(p, FLAG_GRAVE, true);
      // The DC is 5 plus the last hit rounded, for example 12.4 gives 12 and DC 17. With no
      // recorded hit the default of 10 gives DC 15. The flag is set before the save, so a failure
      // still uses up the once-per-long-rest chance.
      var last = Math.round(lastHit.getOrDefault(p.getUUID(), 10f));
      if (Fighter.save(p, 5, 5 + last, "Strength of the Grave")) {
        p.setHealth(1);
        SpellEffects.runAs(p, "dnd:class/monk/shadow_arts");
        Classes.chat(p, "\u263e Strength of the Grave: you cling on at 1 HP", 0x8A6AB8);
        return true;
      }
    }
    // Totem Blood spends the single kind-3 use, which only exists from level 14, then clears every
    // effect before granting regeneration, absorption and fire resistance.
    if (s.equals("illager_offspring") && Classes.level(p) >= 14 && Classes.spend(p, 3, 1)) {
      p.setHealth(1);
      p.removeAllEffects();
      p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
      p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
      p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
      IxmeLix.runFunction(p, "dnd:class/cleric/intervention");
      Classes.chat(p, "\u265b Totem Blood: you will not die today", 0xFFD86B);
      return true;
    }
    return false;
  }

  @Override
  public boolean fearless(ServerPlayer p, String s) {
    return s.equals("shadow");
  }

  @Override
  public void longRest(ServerPlayer p, String s) {
    // Long rest resets Strength of the Grave, the totem flag and Ravager's Charge. Tides of Chaos
    // is not reset here.
    for (int i : new int[] {FLAG_GRAVE, FLAG_TOTEM, FLAG_CHARGE})
      Classes.setFlag(p, i, false);
  }

  @Override
  public boolean shortRestPending(ServerPlayer p, String s) {
    return s.equals("illager_offspring") && Classes.flag(p, FLAG_CHARGE);
  }

  @Override
  public String shortRest(ServerPlayer p, String s) {
    // A short rest restores only Ravager's Charge, and returns its name for reporting, or an empty
    // string when nothing was pending.
    if (!shortRestPending(p, s)) return "";
    Classes.setFlag(p, FLAG_CHARGE, false);
    return "Ravager's Charge";
  }

  @Override
  public void tick(ServerPlayer p, String s, int t) {
    UUID u = p.getUUID();
    // Spending a spell slot rolls a d20; a 20, or a surge left pending by
    // Tides of Chaos, sets off a Wild Magic Surge.
    if (s.equals("wild_magic") && t % 5 == 0) {
      // Runs every 5 ticks. The first sample only sets the baseline, and a rising total, such as
      // slots regained on rest, never triggers a roll.
      int now = 0;
      for (int i = 1; i <= 9; i++) now += Classes.score(p, "dnd.slot" + i);
      var before = slotsSeen.put(u, now);
      if (before != null && now < before && (Classes.flag(p, 12) || Classes.d(p, 20) == 20)) {
        Classes.setFlag(p, 12, false);
        surge(p);
      }
    }
    // Shadow sorcerers shrug off Darkness.
    if (s.equals("shadow") && t % 10 == 0) {
      p.removeEffect(MobEffects.DARKNESS);
    }
    // This sorcerer's hounds: dismissed when dead, expired or their prey is dead,
    // otherwise kept on their prey.
    if (!hounds.isEmpty() && t % 10 == 0) {
      hounds.entrySet().removeIf(en -> {
        // Each player's tick touches only their own hounds, every 10 ticks. A hound is discarded
        // once it is dead or removed, once its prey dies, or once the game time reaches its end
        // time.
        if (!en.getValue().sorcerer().equals(u)) return false;
        var m = en.getKey();
        if (m.isRemoved() || !m.isAlive() || !en.getValue().prey().isAlive()
            || Classes.now(p) >= en.getValue().until()) {
          m.discard();
          return true;
        }
        if (m.getTarget() != en.getValue().prey()) m.setTarget(en.getValue().prey());
        return false;
      });
    }
  }

  private static boolean spendPoints(ServerPlayer p, int amount) {
    // Sorcery points are resource 0. A shortfall tells the player the cost and stops the feature.
    if (Classes.spend(p, 0, amount)) return true;
    Classes.tell(p, "\u2716 That needs " + amount + " sorcery points", 0xFF7A7A);
    return false;
  }

}
