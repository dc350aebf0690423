/*
 * Runs the druid circle features (moon, shepherd, sculk) behind the SubKit hooks: ability() spends
 * resource 3 to start an active effect, while dealt, taken, saveBonus, fearless, longRest and tick
 * adjust combat and upkeep for each circle. Per-druid state lives in two static maps keyed by
 * player UUID: a placed totem and a pending moonlit hit. The totem map is read by the static hawk,
 * bear and unicorn helpers and is pruned in tick(). forget() should be called when a player leaves
 * so neither map keeps the entry.
 */
package dev.ixmelix;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Druid circles: moon (Moonlight Step), shepherd (Spirit Totem, Faithful Summons),
 *  sculk (Shrieker's Call, Warden's Echo), and the totem auras (Bear/Hawk/Unicorn). */
final class DruidCircles implements SubKit {

	/**
	 * Flag indexes for Classes.flag/setFlag: FLAG_SUMMONS is cleared on each long rest, and
	 * FLAG_BOOM is cleared by tick() once the druid is no longer shaped.
	 */
	private static final int FLAG_SUMMONS = 8;
	private static final int FLAG_BOOM = 9;
	private record Totem(ServerLevel level, Vec3 at, int kind, java.util.UUID druid,
			int druidLevel, long until) {}
	/**
	 * One totem per druid: placing a new one replaces the old entry, and it is shared with every
	 * other player's aura checks.
	 */
	private static final java.util.Map<java.util.UUID, Totem> totems = new java.util.HashMap<>();
	private static final java.util.Map<java.util.UUID, Boolean> moonlit = new java.util.HashMap<>();

	static void forget(java.util.UUID id) { totems.remove(id); moonlit.remove(id); }

	/**
	 * Lets onDeath, which is handed no circle name, test a nearby player's circle directly.
	 */
	private static boolean sub(ServerPlayer player, String sub) {
		return SubclassFeatures.is(player, 12, sub);
	}


/** 0 bear, 1 hawk, 2 unicorn. */
static final String[] TOTEM = {"Bear", "Hawk", "Unicorn"};

/**
 * The totem choice is held in bits 8–9 of the dnd.cst score, and the raw value 3 is clamped to 2.
 * For example, a score of 0x2A5 gives (0x2A5 >> 8) & 3 = 2, which is unicorn.
 */
private static int totemKind(ServerPlayer player) {
	return Math.min(2, (Classes.score(player, "dnd.cst") >> 8) & 3);
}

/**
 * Only resource 3 has a pool. For moon at level 10 or higher, the pool is Classes.mod(p, 4)
 * floored at 1, so a modifier of -1 still gives one use.
 */
@Override public int resMax(ServerPlayer p, String sub, int id, int lv) {
	if (id != 3) return 0;
	return switch (sub) {
		case "moon" -> lv >= 10 ? Math.max(1, Classes.mod(p, 4)) : 0;
		case "shepherd" -> 1;
		case "sculk" -> lv >= 6 ? 1 : 0;
		default -> 0;
	};
}

@Override public boolean handlesB(ServerPlayer p, String sub) { return true; }

@Override public boolean ability(ServerPlayer player, String sub, int id) {
	if (id != 3) return false;
	int lv = Classes.level(player);
	boolean shift = player.isShiftKeyDown() || player.isCrouching();
	switch (sub) {
		case "moon" -> {
			if (lv < 10) { Classes.tell(player, "Moonlight Step unlocks at level 10.", 0xAAAAAA); return true; }
			if (!Classes.spendOrSay(player, 3, 1)) return true;
			blink(player, 6);
			moonlit.put(player.getUUID(), true);
			Classes.tell(player, "\u263d Moonlight Step: your next hit lands true",
				0xD8E8FF);
		}
		case "shepherd" -> {
			if (shift) { // switch totem
				// Cycles bear → hawk → unicorn → bear without spending a use. The write clears the
				// 0x300 bits and stores the new index, so the other bits of dnd.cst are kept.
				int next = (totemKind(player) + 1) % TOTEM.length;
				Classes.set(player, "dnd.cst", (Classes.score(player, "dnd.cst") & ~0x300) | (next << 8));
				Classes.tell(player, "\u2740 Spirit Totem: " + TOTEM[next], 0x8FE38A);
				return true;
			}
			if (!Classes.spendOrSay(player, 3, 1)) return true;
			if (!(player.level() instanceof ServerLevel sl)) return true;
			int kind = totemKind(player);
			// until is Classes.now + 1200; tick() removes the entry once Classes.now reaches it.
			totems.put(player.getUUID(), new Totem(sl, player.position(),
				kind, player.getUUID(), lv, Classes.now(player) + 1200));
			// The bear totem's temporary HP (5 + druid level) is granted once, when the totem is
			// placed, and tick() never refreshes it.
			if (kind == 0) for (ServerPlayer n : Classes.playersNear(player, 6)) Classes.tempHp(n, 5 + lv, 1200);
			IxmeLix.runFunction(player, "dnd:class/druid/totem");
			Classes.tell(player, "\u2740 Spirit Totem: the " + TOTEM[kind].toLowerCase() + " spirit (1 minute)",
				0x8FE38A);
		}
		case "sculk" -> {
			// While shaped into form 9, the sonic boom fires for free once per shaping; FLAG_BOOM
			// blocks repeats until tick() clears it after the shape ends.
			if (Druid.shaped(player) && Druid.chosen(player) == 9 && !Classes.flag(player, FLAG_BOOM)) {
				Classes.setFlag(player, FLAG_BOOM, true);
				sonicBoom(player);
				return true;
			}
			if (lv < 6) { Classes.tell(player, "Shrieker's Call unlocks at level 6.", 0xAAAAAA); return true; }
			if (!Classes.spendOrSay(player, 3, 1)) return true;
			int n = 0;
			for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
					player.getBoundingBox().inflate(6), e -> SpellEffects.foe(player, e))) {
				e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
					net.minecraft.world.effect.MobEffects.DARKNESS, 200, 0, false, true, true));
				e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
					net.minecraft.world.effect.MobEffects.BLINDNESS, 200, 0, false, true, true));
				// Dropping the target means a mob that was chasing the druid loses its current
				// aggro as well as its sight.
				if (e instanceof net.minecraft.world.entity.Mob m) m.setTarget(null);
				n++;
			}
			IxmeLix.runFunction(player, "dnd:class/druid/shriek");
			Classes.tell(player, "\u25c9 Shrieker's Call: " + n + " lost in the dark", 0x2FD3C9);
		}
		default -> { return false; }
	}
	return true;
}

/** Short blink toward where you look. */
static void blink(ServerPlayer player, double max) {
	net.minecraft.world.phys.Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
	net.minecraft.world.phys.Vec3 dest = player.position();
	// Samples the look ray every half block from 1 to max, stopping at the first solid point. dest
	// keeps the last sample whose block 1.5 below and the block above that are both air, taking
	// that lower block's Y. If no sample qualifies, the teleport targets the player's current
	// position.
	for (double d = 1; d <= max; d += 0.5) {
		net.minecraft.world.phys.Vec3 p = eye.add(look.scale(d));
		net.minecraft.core.BlockPos ground = net.minecraft.core.BlockPos.containing(p.x, p.y - 1.5, p.z);
		if (!player.level().getBlockState(net.minecraft.core.BlockPos.containing(p)).isAir()) break;
		if (player.level().getBlockState(ground).isAir() && player.level().getBlockState(ground.above()).isAir())
			dest = new net.minecraft.world.phys.Vec3(p.x, ground.getY(), p.z);
	}
	// The effect function runs once before the teleport and once after it, so it plays at both the
	// departure and arrival points.
	SpellEffects.runAs(player, "dnd:class/druid/moonstep");
	player.teleportTo(dest.x, dest.y, dest.z);
	SpellEffects.runAs(player, "dnd:class/druid/moonstep");
}

/** Sonic boom — a 12-block line dealing 4d10 thunder, ignoring cover. */
private static void sonicBoom(ServerPlayer player) {
	int hit = 0;
	net.minecraft.world.phys.Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
	java.util.Set<LivingEntity> done = new java.util.HashSet<>();
	// Twelve probes, one per block, each with a 2×2×2 box around the ray point. The done set stops
	// an entity that overlaps several probes from being hit twice, and each victim gets its own
	// 4d10 roll.
	for (double d = 1; d <= 12; d += 1) {
		net.minecraft.world.phys.Vec3 p = eye.add(look.scale(d));
		for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
				new net.minecraft.world.phys.AABB(p, p).inflate(1.0),
				e -> SpellEffects.foe(player, e) && !done.contains(e))) {
			done.add(e);
			SpellEffects.spellDamage(player, e, Classes.dice(player, 4, 10), "thunder");
			hit++;
		}
		if (player.level() instanceof ServerLevel sl)
			sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SONIC_BOOM, p.x, p.y, p.z, 1, 0, 0, 0, 0);
	}
	IxmeLix.runFunction(player, "dnd:class/druid/boom");
	Classes.tell(player, "\u25c9 Warden's Echo: sonic boom, " + hit + " struck", 0x2FD3C9);
}

// ── beast totems ─────────────────────────────────────────────────────────────

/** Hawk — +1d4 to weapon hits on targets inside an active hawk totem's aura. */
static float hawk(ServerPlayer player, LivingEntity target, DamageSource source, float dealt) {
	// Any druid's hawk totem counts, not only the attacker's. The first active totem within 6
	// blocks of the target adds 1 + nextInt(4), which is 1 to 4, so overlapping totems do not
	// stack.
	if (totems.isEmpty() || !SpellEffects.weaponHit(source, player)) return dealt;
	for (Totem t : totems.values()) {
		if (t.kind() != 1 || t.level() != target.level()
				|| player.level().getGameTime() >= t.until()) continue;
		if (target.position().distanceTo(t.at()) > 6) continue;
		return dealt + 1 + player.getRandom().nextInt(4);
	}
	return dealt;
}

/** Bear — whether the player stands inside an active bear totem's aura (kind 0 only). */
static boolean bear(ServerPlayer player, int kind) {
	// Callers pass the kind they care about, and any kind other than 0 short-circuits to false.
	if (kind != 0 || totems.isEmpty()) return false;
	for (Totem t : totems.values()) {
		if (t.kind() != 0 || t.level() != player.level()
				|| player.level().getGameTime() >= t.until()) continue;
		if (player.position().distanceTo(t.at()) > 6) continue;
		return true;
	}
	return false;
}

/** Unicorn — players near the druid's own totem heal by the druid's level. */
static void unicorn(ServerPlayer player) {
	Totem t = totems.get(player.getUUID());
	if (t == null || t.kind() != 2 || player.level().getGameTime() >= t.until()) return;
	// Candidates are gathered within 64 blocks of the druid and then filtered to those within 6 of
	// the totem. Healing uses druidLevel stored at placement, not the druid's current level.
	for (ServerPlayer ally : Classes.playersNear(player, 64)) {
		if (ally.level() != t.level() || ally.position().distanceTo(t.at()) > 6) continue;
		ally.heal(t.druidLevel());
	}
}

// ── sculk circle: harvest the dead near you ──────────────────────────────────

static void onDeath(LivingEntity dead) {
	if (!(dead.level() instanceof ServerLevel sl) || dead instanceof ServerPlayer) return;
	// Only the first qualifying shaped sculk druid within 6 blocks benefits, because the return
	// ends the loop after one player.
	for (ServerPlayer p : Classes.playersNear(dead, 6)) {
		if (!sub(p, "sculk") || !Druid.shaped(p)) continue;
		p.heal(1 + p.getRandom().nextInt(6)); // 1d6
		net.minecraft.core.BlockPos bp = dead.blockPosition().below();
		// The block under the corpse becomes sculk only if it renders as solid and the space above
		// it can be replaced.
		if (sl.getBlockState(bp).isSolidRender() && sl.getBlockState(bp.above()).canBeReplaced())
			sl.setBlockAndUpdate(bp, net.minecraft.world.level.block.Blocks.SCULK.defaultBlockState());
		sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
			dead.getX(), dead.getY() + 0.5, dead.getZ(), 8, 0.3, 0.3, 0.3, 0.02);
		return;
	}
}

// ── folds ────────────────────────────────────────────────────────────────────

@Override public float dealt(ServerPlayer p, String s, LivingEntity t, DamageSource ds, float v, boolean direct) {
	if (s.equals("moon") && direct) {
		// remove() both reads and consumes the moonlit mark, so only the first hit with direct set
		// after Moonlight Step gets the extra d8.
		if (moonlit.remove(p.getUUID()) != null) v += Classes.d(p, 8);
		// Shaped, level 14: an extra 2d10, rate-limited through Classes.use.
		if (Druid.shaped(p) && Classes.level(p) >= 14 && Classes.use(p, "moon.lunar", 120)) {
			v += Classes.dice(p, 2, 10);
			SpellEffects.runAs(t, "dnd:class/druid/lunar");
		}
	}
	return v;
}

@Override public float taken(ServerPlayer p, String s, DamageSource ds, float amount, Entity attacker) {
	// Halving happens before the Faithful Summons check, so the threshold test sees the reduced
	// damage.
	if (s.equals("sculk") && Classes.level(p) >= 14
			&& ds.getMsgId().equals("dnd.thunder"))
		amount *= 0.5f; // halve thunder damage
	// Faithful Summons — dropping below a quarter HP calls four wolves, once per long rest.
	if (s.equals("shepherd") && Classes.level(p) >= 14 && !Classes.flag(p, FLAG_SUMMONS)
			&& p.getHealth() - amount < p.getMaxHealth() / 4f && p.level() instanceof ServerLevel sl) {
		Classes.setFlag(p, FLAG_SUMMONS, true);
		for (int i = 0; i < 4; i++) {
			net.minecraft.world.entity.animal.wolf.Wolf w =
					net.minecraft.world.entity.EntityTypes.WOLF.create(sl,
					net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED);
			if (w == null) continue;
			// The wolves are placed at 90° steps on a 1.5-block circle around the player: +X, +Z,
			// −X, then −Z. Each one faces outward along its angle.
			double ang = i * Math.PI / 2;
			w.snapTo(p.getX() + Math.cos(ang) * 1.5, p.getY(), p.getZ() + Math.sin(ang) * 1.5,
				(float) Math.toDegrees(ang), 0);
			w.tame(p);
			// The dnd.summoned tag lets tick() include these wolves in the totem's periodic heal.
			w.addTag("dnd.summoned");
			sl.addFreshEntity(w);
			// Wolves attack the damage source only when it is a living entity; otherwise they
			// spawn without a target.
			if (attacker instanceof LivingEntity le) w.setTarget(le);
		}
		IxmeLix.runFunction(p, "dnd:class/druid/summons");
		Classes.tell(p, "\u2740 Faithful Summons: four wolves leap to your side", 0x8FE38A);
	}
	return amount;
}

@Override public int saveBonus(ServerPlayer p, String s, int ab) {
	// Adds Classes.mod(p, 4), but never a negative amount, to saves with ability index 2 for
	// shaped moon druids of level 6 or higher.
	return s.equals("moon") && ab == 2 && Classes.level(p) >= 6 && Druid.shaped(p)
			? Math.max(0, Classes.mod(p, 4)) : 0;
}

@Override public boolean fearless(ServerPlayer p, String s) {
	return s.equals("sculk") && Classes.level(p) >= 14;
}

/**
 * Re-arms Faithful Summons for every circle, since only the flag is reset.
 */
@Override public void longRest(ServerPlayer p, String s) { Classes.setFlag(p, FLAG_SUMMONS, false); }

@Override public void tick(ServerPlayer p, String s, int t) {
	// Level 14 sculk druids shake off darkness and blindness.
	if (s.equals("sculk") && Classes.level(p) >= 14 && t % 10 == 0) {
		p.removeEffect(net.minecraft.world.effect.MobEffects.DARKNESS);
		p.removeEffect(net.minecraft.world.effect.MobEffects.BLINDNESS);
	}
	if (s.equals("sculk") && !Druid.shaped(p) && Classes.flag(p, FLAG_BOOM))
		Classes.setFlag(p, FLAG_BOOM, false);
	Totem tot = totems.get(p.getUUID());
	if (tot == null) return;
	// Expiry is checked every tick, before the 10-tick throttle, so an expired totem is removed
	// promptly and stops counting for the aura helpers.
	if (Classes.now(p) >= tot.until()) { totems.remove(p.getUUID()); return; }
	if (t % 10 != 0) return;
	net.minecraft.core.particles.SimpleParticleType col = tot.kind() == 0
		? net.minecraft.core.particles.ParticleTypes.CRIMSON_SPORE
		: tot.kind() == 1 ? net.minecraft.core.particles.ParticleTypes.CLOUD
		: net.minecraft.core.particles.ParticleTypes.END_ROD;
	tot.level().sendParticles(col, tot.at().x, tot.at().y + 1, tot.at().z, 6, 0.4, 0.7, 0.4, 0.01);
	tot.level().sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
		tot.at().x, tot.at().y + 0.2, tot.at().z, 4, 5.0, 0.1, 5.0, 0.0);
	// At level 10+, companions and summons near the totem heal periodically.
	if (t % 120 == 0 && Classes.level(p) >= 10) {
		for (LivingEntity ally : tot.level().getEntitiesOfClass(LivingEntity.class,
				new net.minecraft.world.phys.AABB(tot.at(), tot.at()).inflate(6),
				e -> e.entityTags().contains("dnd.companion") || e.entityTags().contains("dnd.summoned")))
			ally.heal(Classes.level(p) / 2f);
	}
}
}
