/*
 * Implements three ranger subclass kits behind the SubKit hooks: a lava-walking, fire-resistant
 * one, an arrow-and-teleport one, and one that summons and commands a tamed wolf. The B ability,
 * damage hooks, tick and long rest all share three static maps keyed by player UUID, holding lava
 * expiry times, marked rift points and live companions. Per-player counters, flags and state bits
 * are kept through Classes. Flags set when a once-per-rest feature is used are cleared only by
 * longRest, and forget must be called to drop a player's entries and despawn their wolf.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/** Ranger subclasses: Nether Wanderer, Ender Winder and Beast Master. */
public final class RangerConclaves implements SubKit {
	/**
	 * FLAG_RIFT is a Classes flag index and LAVA a Classes state index; LAVA also fixes the bit
	 * that state reports.
	 */
	private static final int FLAG_RIFT = 8, LAVA = 12;
	/**
	 * Maps a player to the Classes.now value at which Lava Strider ends; tick clears it once that
	 * time is reached.
	 */
	private static final Map<UUID, Long> lava = new HashMap<>();
	private record Rift(ServerLevel level, Vec3 at) {}
	/**
	 * At most one marked rift per player; the level is kept so the return teleport can cross
	 * dimensions.
	 */
	private static final Map<UUID, Rift> rifts = new HashMap<>();
	/**
	 * The live companion per player; entries are dropped by forget or by tick when the wolf dies,
	 * is removed other than by chunk unloading, or changes level.
	 */
	private static final Map<UUID, Wolf> companions = new HashMap<>();

	static void forget(UUID uuid) {
		lava.remove(uuid);
		rifts.remove(uuid);
		// The wolf is discarded as well as unmapped so no companion stays in the world without an
		// owner entry.
		Wolf w = companions.remove(uuid);
		if (w != null) w.discard();
	}

	private static boolean sub(ServerPlayer player, String subclass) {
		return SubclassFeatures.is(player, 5, subclass);
	}

	@Override
	public int resMax(ServerPlayer player, String subclass, int resource, int level) {
		// Only resource 3 is scaled here; Nether Wanderer gets at least 1 even when Classes.mod is
		// zero or negative, and Ender Winder gets Classes.prof.
		if (resource != 3) return 0;
		return switch (subclass) {
			case "nether_wanderer" -> Math.max(1, Classes.mod(player, 4));
			case "ender_winder" -> Classes.prof(player);
			default -> 0;
		};
	}

	@Override
	public boolean handlesB(ServerPlayer player, String subclass) { return true; }

	@Override
	public boolean ability(ServerPlayer player, String subclass, int slot) {
		// Returning true marks the press as handled even when a message refuses it; only the
		// default branch and other slots return false.
		if (slot != 3) return false;
		int level = Classes.level(player);
		boolean sneak = player.isShiftKeyDown() || player.isCrouching();
		switch (subclass) {
			case "nether_wanderer" -> {
				if (!Classes.spendOrSay(player, 3, 1)) return true;
				lava.put(player.getUUID(), Classes.now(player) + 200L);
				Classes.setState(player, LAVA, true);
				player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 240, 0, false, true, true));
				IxmeLix.runFunction(player, "dnd:class/ranger/lava");
				Classes.tell(player, "♨ Lava Strider: walk on lava (10 s)", 0xFF8C42);
			}
			case "ender_winder" -> {
				if (sneak) {
					if (level < 15) { Classes.tell(player, "Rift Walker unlocks at level 15.", 0xAAAAAA); return true; }
					Rift r = rifts.get(player.getUUID());
					if (r == null) {
						// The flag is checked only when marking, so a spot already marked can
						// still be returned to; the flag is set on return.
						if (Classes.flag(player, FLAG_RIFT)) { Classes.tell(player, "✖ Rift Walker comes back with a long rest.", 0xFF7A7A); return true; }
						if (player.level() instanceof ServerLevel sl) rifts.put(player.getUUID(), new Rift(sl, player.position()));
						IxmeLix.runFunction(player, "dnd:class/ranger/rift");
						Classes.tell(player, "◈ Rift Walker: this spot is marked (sneak + B to return)", 0xC9A0FF);
					} else {
						rifts.remove(player.getUUID());
						Classes.setFlag(player, FLAG_RIFT, true);
						// The function runs before and after the teleport so its effect plays at
						// both the departure point and the arrival point.
						IxmeLix.runFunction(player, "dnd:class/ranger/rift");
						player.teleportTo(r.level(), r.at().x, r.at().y, r.at().z, Set.of(), player.getYRot(), player.getXRot(), false);
						IxmeLix.runFunction(player, "dnd:class/ranger/rift");
						Classes.tell(player, "◈ Rift Walker: back through the rift", 0xC9A0FF);
					}
				} else {
					if (!Classes.spendOrSay(player, 3, 1)) return true;
					DruidCircles.blink(player, 6.0);
					Classes.tell(player, "◈ Void Step", 0xC9A0FF);
				}
			}
			case "beast_master" -> {
				Wolf w = companions.get(player.getUUID());
				if (w != null && w.isAlive() && !w.isRemoved()) {
					var target = Classes.lookTarget(player, 24);
					// The companion itself is not a valid target, so looking at it gives the same
					// prompt as looking at nothing.
					if (target == null || target == w) {
						Classes.tell(player, "➶ Your companion awaits a target (look at one)", 0xAAAAAA);
						return true;
					}
					w.setTarget(target);
					// Clearing the sit order lets a sitting wolf get up and chase the new target.
					w.setOrderedToSit(false);
					Classes.tell(player, "➶ Your companion attacks " + target.getName().getString(), 0x8FE38A);
				} else {
					// Flag 9 is set by tick when the companion falls and cleared by longRest, so a
					// fallen wolf cannot be resummoned before then.
					if (Classes.flag(player, 9)) { Classes.tell(player, "✖ Your companion returns after a long rest.", 0xFF7A7A); return true; }
					if (w != null && w.getRemovalReason() == Entity.RemovalReason.UNLOADED_TO_CHUNK) { Classes.tell(player, "✖ Your companion is too far away.", 0xFF7A7A); return true; }
					summon(player);
				}
			}
			default -> { return false; }
		}
		return true;
	}

	private static void summon(ServerPlayer player) {
		if (!(player.level() instanceof ServerLevel level)) return;
		Wolf wolf = EntityTypes.WOLF.create(level, EntitySpawnReason.MOB_SUMMONED);
		if (wolf == null) return;
		// The y factor of 0 keeps the offset horizontal, placing the wolf 1.5 blocks ahead at the
		// player's feet height.
		Vec3 pos = player.position().add(player.getLookAngle().multiply(1.5, 0, 1.5));
		wolf.snapTo(pos.x, player.getY(), pos.z, player.getYRot(), 0);
		wolf.tame(player);
		// Health grows with level, for example level 3 gives 5 + 15 = 20; attack damage is 4 plus
		// proficiency, so 6 at proficiency 2.
		double hp = 5 + 5 * Classes.level(player);
		wolf.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
		wolf.setHealth((float) hp);
		wolf.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(4 + Classes.prof(player));
		// The tag is how companion recognises primal wolves when scaling damage.
		wolf.addTag("dnd.primal");
		wolf.setPersistenceRequired();
		wolf.setCustomName(Component.literal("Primal Companion").withStyle(s -> s.withColor(0x8FE38A)));
		wolf.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false, false));
		level.addFreshEntity(wolf);
		companions.put(player.getUUID(), wolf);
		SpellEffects.runAs(wolf, "dnd:class/druid/companion");
		Classes.tell(player, "➶ Primal Companion: a beast of the land joins you (B sends it at what you look at)", 0x8FE38A);
	}

	// ---- Lava Strider ----
	public static volatile boolean clientLavaWalk = false;

	/**
	 * Sneaking or a non-lava fluid always returns false so the player can sink. The client trusts
	 * clientLavaWalk for the local player only, while the server checks the LAVA state and the
	 * subclass.
	 */
	public static boolean lavaWalk(LivingEntity e, FluidState fs) {
		// do not lava-walk while sneaking (crouch down into lava)
		if (!(e instanceof Player p) || p.isShiftKeyDown() || !fs.is(FluidTags.LAVA)) return false;
		if (e.level().isClientSide()) {
			return p.isLocalPlayer() && clientLavaWalk;
		}
		return e instanceof ServerPlayer s && Classes.state(s, LAVA) && sub(s, "nether_wanderer");
	}

	// ---- Nether Wanderer helpers ----
	private static boolean withering(LivingEntity e) {
		EntityType<?> t = e.getType();
		return t == EntityTypes.WITHER || t == EntityTypes.WITHER_SKELETON;
	}

	private static boolean nether(LivingEntity e) {
		EntityType<?> t = e.getType();
		return t == EntityTypes.PIGLIN || t == EntityTypes.PIGLIN_BRUTE || t == EntityTypes.HOGLIN
			|| t == EntityTypes.ZOMBIFIED_PIGLIN || t == EntityTypes.BLAZE || t == EntityTypes.GHAST
			|| t == EntityTypes.MAGMA_CUBE || t == EntityTypes.WITHER_SKELETON || t == EntityTypes.ZOGLIN
			|| t == EntityTypes.STRIDER;
	}

	@Override
	public float dealt(ServerPlayer player, String subclass, LivingEntity target, DamageSource damageSource, float damage, boolean direct) {
		int level = Classes.level(player);
		// Counts only arrows whose owner is this player, not other projectiles or other players'
		// arrows.
		boolean fromArrow = damageSource.getDirectEntity() instanceof AbstractArrow a && a.getOwner() == player;
		switch (subclass) {
			case "nether_wanderer" -> {
				if (fromArrow && level >= 7) {
					damage += Classes.d(player, 6);
					target.igniteForSeconds(4);
				}
				if (level >= 15 && withering(target) && SpellEffects.weaponHit(damageSource, player))
					damage += Classes.d(player, 8);
			}
			case "ender_winder" -> {
				if (fromArrow && level >= 7) damage += Classes.d(player, 6);
				// Levitation amplifier 1 for 20 ticks is applied only when Classes.use grants the
				// ender.shulker key with 120.
				if (fromArrow && level >= 11 && Classes.use(player, "ender.shulker", 120))
					target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 20, 1, false, true, true));
			}
		}
		return damage;
	}

	@Override
	public float taken(ServerPlayer player, String subclass, DamageSource damageSource, float damage, Entity attacker) {
		// Fire damage is halved, so 8 becomes 4.
		if (subclass.equals("nether_wanderer") && damageSource.is(DamageTypeTags.IS_FIRE))
			damage *= 0.5f;
		return damage;
	}

	/** Scales damage dealt by a primal companion (owner level 11+) and taken by one (owner level 7+). */
	static float companion(LivingEntity target, DamageSource damageSource, float damage) {
		// Skips the tag and owner checks entirely while no companion exists. A primal wolf's hit
		// of 10 becomes 15 at owner level 11, and 10 taken by one becomes 7.5 at owner level 7; a
		// primal wolf hitting another gets both, giving 11.25.
		if (companions.isEmpty()) return damage;
		if (damageSource.getEntity() instanceof Wolf w && w.entityTags().contains("dnd.primal")
			&& w.getOwner() instanceof ServerPlayer op && Classes.level(op) >= 11)
			damage *= 1.5f;
		if (target instanceof Wolf w && w.entityTags().contains("dnd.primal")
			&& w.getOwner() instanceof ServerPlayer op && Classes.level(op) >= 7)
			damage *= 0.75f;
		return damage;
	}

	/** The living companion of a level 15+ Beast Master within 6 blocks, or null. */
	static LivingEntity shareSpells(ServerPlayer player) {
		if (!sub(player, "beast_master") || Classes.level(player) < 15) return null;
		Wolf w = companions.get(player.getUUID());
		// distanceTo is measured in blocks, so the wolf must be alive and no farther than 6 from
		// the player.
		return w != null && w.isAlive() && w.distanceTo(player) <= 6 ? w : null;
	}

	@Override
	public int state(ServerPlayer player, String subclass) {
		// Reports bit 12, the LAVA index, while Lava Strider is active.
		return Classes.state(player, LAVA) ? 1 << LAVA : 0;
	}

	@Override
	public void longRest(ServerPlayer player, String subclass) {
		Classes.setFlag(player, FLAG_RIFT, false);
		Classes.setFlag(player, 9, false);
	}

	@Override
	public void tick(ServerPlayer player, String subclass, int tick) {
		UUID id = player.getUUID();
		int level = Classes.level(player);
		Long until = lava.get(id);
		// Expiry is checked every tick, before the 20-tick gate, so the lava state ends without
		// delay.
		if (until != null && Classes.now(player) >= until) {
			lava.remove(id);
			Classes.setState(player, LAVA, false);
		}
		if (tick % 20 != 0) return;
		if (subclass.equals("nether_wanderer")) {
			// A 30-tick Weakness refreshed every 20 ticks stays on nether mobs within 2 blocks of
			// the player's box while they remain near.
			if (level >= 11)
				for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
						player.getBoundingBox().inflate(2), RangerConclaves::nether))
					e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0, false, true, true));
			if (level >= 15) player.removeEffect(MobEffects.WITHER);
		}
		if (subclass.equals("beast_master")) {
			Wolf w = companions.get(id);
			// An unloaded wolf stays tracked and is replaced by its reloaded instance once back.
			if (w != null && w.getRemovalReason() == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
				if (w.level() instanceof ServerLevel wl && wl.getEntity(w.getUUID()) instanceof Wolf back) companions.put(id, back);
			// A dead or removed wolf counts as fallen and sets flag 9 until the next long rest.
			} else if (w != null && (w.isRemoved() || !w.isAlive())) {
				companions.remove(id);
				Classes.setFlag(player, 9, true);
				Classes.tell(player, "➶ Your companion has fallen (it returns after a long rest)", 0xAAAAAA);
			} else if (w != null && w.level() != player.level()) {
				w.discard();
				companions.remove(id);
				summon(player);
			}
		}
	}
}
