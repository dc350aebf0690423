/*
 * Implements the bard's subclass kit: slot-3 abilities for five colleges, plus hooks the caller
 * invokes on damage dealt and taken, rests, resource limits, ticks and attribute refresh. Several
 * features span more than one hook. Blade Flourish's choice lives in bits 4..5 of the dnd.cst
 * score; Defensive Flourish's roll is stored in a map, turned into armor by stats and cleared by
 * taken. Static maps keyed by player UUID hold per-player timers and charges; forget drops them.
 * Animated golems are tracked in a map shared by all players and pruned from tick.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.tag.convention.v2.ConventionalBlockTags;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Bard colleges: Eloquence, Swords, Creation, Mining & Crafting and Testificates,
 * plus the Mote and Infectious Inspiration helpers used by the bard.
 */
public final class BardColleges implements SubKit {

	/**
	 * Builds identifiers in the mod's namespace; used for the attribute modifier keys below.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("dungeons_and_crafting", path);
	}

	/**
	 * Attribute modifier key for the Swords attack-speed bonus; stats sets it to 0.5 or 0 on every
	 * refresh.
	 */
	private static final Identifier MOD_SWORDS_SPEED = id("bard_swords_extra_attack");

	// Flag bits used by this class's subclasses.
	private static final int FLAG_TRADERS = 8;
	/**
	 * Both flags mean "already used". FLAG_TRADERS is cleared only by longRest; FLAG_MASTERWORK is
	 * cleared by shortRest and by longRest.
	 */
	private static final int FLAG_MASTERWORK = 9;

	/** Blade Flourish options, indexed by bits 4..5 of dnd.cst. */
	static final String[] FLOURISH = {"Off", "Defensive", "Slashing", "Mobile"};

	/**
	 * Asks SubclassFeatures whether the player has the named subclass under class index 9.
	 */
	private static boolean sub(ServerPlayer player, String sub) {
		return SubclassFeatures.is(player, 9, sub);
	}

	/** Defensive/Slashing/Mobile, off unless picked (bits 4..5 of class score). */
	private static int flourish(ServerPlayer player) {
		// Shifts out the low four bits and masks two, giving 0..3 as an index into FLOURISH; e.g.
		// a score of 53 (binary 110101) gives 3, Mobile.
		return (Classes.score(player, "dnd.cst") >> 4) & 3;
	}

	/** Every subclass here is handled. */
	@Override
	public boolean handlesB(ServerPlayer player, String sub) {
		// Returns true for any subclass name, so this kit is always offered the calls.
		return true;
	}

	/**
	 * Only slot 3 is handled; other slots and unknown subclasses return false. Once a known
	 * college is matched, the result is true even when the action is refused, so the refusal
	 * message ends the handling.
	 */
	@Override
	public boolean ability(ServerPlayer player, String sub, int slot) {
		if (slot != 3) return false;
		int level = Classes.level(player);
		boolean sneaking = player.isShiftKeyDown() || player.isCrouching();
		switch (sub) {
			case "eloquence" -> { // Unsettling Words: an enemy falters at its saves.
				LivingEntity target = Classes.lookTarget(player, 12);
				if (target == null) {
					Classes.tell(player, "Unsettling Words: look at a creature within 60 ft.", 0xAAAAAA);
					return true;
				}
				// Spends one unit of resource 0; a failed spend still returns true, leaving the
				// slot handled.
				if (!Classes.spendOrSay(player, 0, 1)) return true;
				// dnd.sdis: disadvantage on saves.
				target.addTag("dnd.sdis");
				SpellEffects.unsettle(target, 120);
				SpellEffects.runAs(target, "dnd:class/bard/unsettle");
				Classes.tell(player, "\u266A Unsettling Words: " + target.getName().getString()
						+ " falters (saves with disadvantage)", 0xE07FD9);
			}
			case "swords" -> { // Blade Flourish: cycle the gesture; it rides your hits from now on.
				// Cycles Off, Defensive, Slashing, Mobile and wraps around: from 3 the next value
				// is (3+1)%4 = 0, Off.
				int next = (flourish(player) + 1) % FLOURISH.length;
				// Clears bits 4..5 with ~0x30 and writes the new choice there, leaving the other
				// bits of dnd.cst intact; e.g. 53 with next 0 becomes 5.
				Classes.set(player, "dnd.cst", (Classes.score(player, "dnd.cst") & ~0x30) | (next << 4));
				Classes.tell(player, "\u2694 Blade Flourish: " + FLOURISH[next]
						+ (next > 0 ? (level >= 14 ? " (Master's Flourish: free d6)" : " (a Bardic Inspiration on a hit)") : ""), 0xE07FD9);
			}
			case "creation" -> {
				if (sneaking) { // Animating Performance: a dancing metal ally, 1h.
					if (level < 6) {
						Classes.tell(player, "Animating Performance unlocks at level 6.", 0xAAAAAA);
						return true;
					}
					// Animating Performance and Performance of Creation share resource 3, which
					// resMax caps at 1.
					if (!Classes.spendOrSay(player, 3, 1)) return true;
					animate(player);
					break;
				}
				if (!Classes.spendOrSay(player, 3, 1)) return true;
				// The charge is spent before create runs, so a miss puts one unit of resource 3
				// back.
				if (!create(player)) { // Regain the charge on a miss.
					Classes.setRes(player, 3, Classes.res(player, 3) + 1);
					break;
				}
			}
			case "mining_crafting" -> { // Masterwork: mend a held item; Song of the Forge: Haste+luck AOE.
				if (sneaking) {
					if (level < 6) {
						Classes.tell(player, "Masterwork unlocks at level 6.", 0xAAAAAA);
						return true;
					}
					if (Classes.flag(player, FLAG_MASTERWORK)) {
						Classes.tell(player, "\u2716 Masterwork comes back with a short rest.", 0xFF7A7A);
						return true;
					}
					var held = player.getMainHandItem();
					// Tools that take no damage or are already undamaged are refused before the
					// flag is set, so the use is not lost.
					if (!held.isDamageableItem() || held.getDamageValue() == 0) {
						Classes.tell(player, "Masterwork: hold something worn to repair.", 0xAAAAAA);
						return true;
					}
					// The flag goes up before the repair, making Masterwork once per short rest.
					Classes.setFlag(player, FLAG_MASTERWORK, true);
					held.setDamageValue(0);
					IxmeLix.runFunction(player, "dnd:class/bard/forge");
					Classes.tell(player, "\u2692 Masterwork: as good as new", 0xE07FD9);
					break;
				}
				if (!Classes.spendOrSay(player, 0, 1)) return true;
				// Haste II (amplifier 1) and Luck for 1200 ticks for each player playersNear
				// returns within radius 6.
				for (ServerPlayer ally : Classes.playersNear(player, 6)) {
					ally.addEffect(new MobEffectInstance(MobEffects.HASTE, 1200, 1, false, true, true));
					ally.addEffect(new MobEffectInstance(MobEffects.LUCK, 1200, 0, false, true, true));
				}
				IxmeLix.runFunction(player, "dnd:class/bard/forge");
				Classes.tell(player, "\u2692 Song of the Forge: Haste II and luck for you and your crew (1 minute)", 0xE07FD9);
			}
			case "testificates" -> {
				if (sneaking) { // Trader's Tongue: instantly well-stocked; once per long rest.
					if (level < 6) {
						Classes.tell(player, "Trader's Tongue unlocks at level 6.", 0xAAAAAA);
						return true;
					}
					if (!(Classes.lookTarget(player, 6) instanceof Villager villager)) {
						Classes.tell(player, "Trader's Tongue: look at a villager.", 0xAAAAAA);
						return true;
					}
					if (Classes.flag(player, FLAG_TRADERS)) {
						Classes.tell(player, "\u2716 Trader's Tongue comes back with a long rest.", 0xFF7A7A);
						return true;
					}
					Classes.setFlag(player, FLAG_TRADERS, true);
					villager.restock();
					SpellEffects.runAs(villager, "dnd:class/bard/hmm");
					Classes.tell(player, "\u266A Trader's Tongue: fresh stock!", 0xE07FD9);
					break;
				}
				if (!Classes.spendOrSay(player, 0, 1)) return true; // Hmm-sona.
				// Stores an absolute expiry 6000 ticks ahead, matching the effect length; taken
				// reads it to set golems on attackers.
				golemGuard.put(player.getUUID(), Classes.now(player) + 6000L); // nearby iron golems defend you until then
				player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 6000, 0, false, true, true));
				for (Villager villager : player.level().getEntitiesOfClass(Villager.class,
						player.getBoundingBox().inflate(6))) SpellEffects.runAs(villager, "dnd:class/bard/hmm");
				Classes.tell(player, "\u266A Hmm-sona: the village takes your side (5 minutes)", 0xE07FD9);
			}
			default -> { return false; }
		}
		return true;
	}

	/** Things you can't create out of anything. */
	private static final Set<Item> PRICELESS = Set.of(
			Items.DIAMOND_BLOCK, Items.EMERALD_BLOCK, Items.NETHERITE_BLOCK, Items.GOLD_BLOCK, Items.IRON_BLOCK,
			Items.ANCIENT_DEBRIS, Items.DIAMOND_ORE, Items.DEEPSLATE_DIAMOND_ORE, Items.EMERALD_ORE,
			Items.DEEPSLATE_EMERALD_ORE, Items.BEACON, Items.SPAWNER, Items.BEDROCK, Items.COMMAND_BLOCK,
			Items.CHAIN_COMMAND_BLOCK, Items.REPEATING_COMMAND_BLOCK, Items.STRUCTURE_BLOCK, Items.JIGSAW,
			Items.BARRIER, Items.END_PORTAL_FRAME, Items.REINFORCED_DEEPSLATE, Items.DRAGON_EGG,
			Items.CONDUIT, Items.HEAVY_CORE, Items.TRIAL_SPAWNER, Items.VAULT,
			Items.LAPIS_BLOCK, Items.RAW_GOLD_BLOCK, Items.RAW_IRON_BLOCK, Items.RAW_COPPER_BLOCK,
			Items.SHULKER_BOX, Items.LIGHT);

	/**
	 * Copies the looked-at block into stacks. Returns false on any refusal so ability can refund
	 * the charge.
	 */
	private static boolean create(ServerPlayer player) {
		var hit = player.pick(5, 1, false);
		if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
			Classes.tell(player, "Performance of Creation: look at a block.", 0xAAAAAA);
			return false;
		}
		var state = player.level().getBlockState(blockHit.getBlockPos());
		Item item = state.getBlock().asItem();
		// Blocks without an item form give AIR and are refused, as are the PRICELESS set,
		// conventional ores and shulker boxes.
		if (item == Items.AIR || PRICELESS.contains(item) || state.is(ConventionalBlockTags.ORES)
				|| state.is(BlockTags.SHULKER_BOXES)) {
			Classes.tell(player, "Performance of Creation: that's beyond your art.", 0xAAAAAA);
			return false;
		}
		// One stack below level 14; from 14 on, one stack per point of modifier 5, at least one.
		// Modifier 3 gives 3 stacks, modifier -1 gives 1.
		int count = Classes.level(player) >= 14 ? Math.max(1, Classes.mod(player, 5)) : 1;
		for (int i = 0; i < count; i++) {
			// Each stack holds the bard's level in items, capped at the item's stack size: level
			// 10 gives 10 of a 64-stack block.
			ItemStack stack = new ItemStack(item, Math.min(item.getDefaultMaxStackSize(), Classes.level(player)));
			CompoundTag extra = new CompoundTag();
			// This marker is what longRest looks for to delete the created items.
			extra.putBoolean("dnd_created", true);
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(extra));
			stack.set(DataComponents.LORE, new ItemLore(List.of(Component.literal(
					"Created by Bardic magic: fades at your next long rest")
					.withStyle(s -> s.withColor(0xE07FD9).withItalic(false)))));
			// Whatever does not fit in the inventory is dropped as an item entity one block above
			// the player's feet.
			if (!player.getInventory().add(stack)) {
				player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY() + 1, player.getZ(), stack));
			}
		}
		IxmeLix.runFunction(player, "dnd:class/bard/create");
		Classes.tell(player, "\u266A Performance of Creation: " + count + " x "
				+ Component.translatable(item.getDescriptionId()).getString(), 0xE07FD9);
		return true;
	}

	/** Level 6: a dancing item, a half-size iron golem, for an hour. */
	private static void animate(ServerPlayer player) {
		// Summoning needs a server level; on any other level nothing is spent back, the charge is
		// already gone.
		if (!(player.level() instanceof ServerLevel level)) return;
		var golem = EntityTypes.IRON_GOLEM.create(level, EntitySpawnReason.MOB_SUMMONED);
		if (golem == null) return;
		// Places the golem 1.5 blocks ahead along the horizontal look direction, at the player's
		// height.
		Vec3 at = player.position().add(player.getLookAngle().multiply(1.5, 0, 1.5));
		golem.snapTo(at.x, player.getY(), at.z, player.getYRot(), 0);
		golem.setPlayerCreated(true);
		golem.getAttribute(Attributes.SCALE).setBaseValue(0.5);
		// Health scales with level: 10 + 5 per level, so level 6 gives 40 and level 20 gives 110.
		double hp = 10 + 5 * Classes.level(player);
		golem.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
		golem.setHealth((float) hp);
		golem.addTag("dnd.animated");
		golem.setCustomName(Component.literal("Dancing Item")
				.withStyle(s -> s.withColor(0xE07FD9)));
		golem.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false, false));
		level.addFreshEntity(golem);
		// Expiry is 72,000 ticks ahead; tick discards the golem once Classes.now reaches it.
		animated.put(golem, Classes.now(player) + 72_000L);
		SpellEffects.runAs(golem, "dnd:class/bard/create");
		Classes.tell(player, "\u266A Animating Performance: an item dances to your side (1 hour)", 0xE07FD9);
	}

	/**
	 * Shared by every player, keyed by entity; entries leave it in tick when the golem is removed
	 * or expires.
	 */
	private static final Map<IronGolem, Long> animated = new HashMap<>();

	/** Trade discount from the player's own college, or from a Testificates bard nearby. */
	public static int tradeDiscount(ServerPlayer player) {
		// Checks run in order and the first match wins: own Testificates 20, own Eloquence 15, any
		// other Testificates bard within 32 gives 10.
		if (!IxmeLix.isCreated(player)) return 0;
		if (sub(player, "testificates")) return 20;
		if (sub(player, "eloquence")) return 15;
		for (ServerPlayer ally : Classes.playersNear(player, 32)) {
			if (ally != player && sub(ally, "testificates")) return 10;
		}
		return 0;
	}

	/** Mote thunder: damages every foe close around the target. */
	static void moteAttack(ServerPlayer player, LivingEntity target, int damage) {
		// Hits every foe whose box meets the target's box grown by 1.5, the target included when
		// it counts as a foe.
		for (LivingEntity foe : target.level().getEntitiesOfClass(LivingEntity.class,
				target.getBoundingBox().inflate(1.5), e -> SpellEffects.foe(player, e))) {
			SpellEffects.spellDamage(player, foe, damage, "thunder");
		}
		SpellEffects.runAs(target, "dnd:class/bard/mote");
	}

	/**
	 * Absolute tick until which Hmm-sona's golem defence holds, per player.
	 */
	private static final java.util.Map<UUID, Long> golemGuard = new java.util.HashMap<>();
	/** Infectious Inspiration charges left per bard. */
	private static final java.util.Map<UUID, Integer> infectious = new java.util.HashMap<>();
	/** Defensive Flourish's armor, which fades with the next blow the bard takes. */
	private static final java.util.Map<UUID, Integer> defensive = new java.util.HashMap<>();

	/** Drops the per-player state kept here. */
	static void forget(UUID id) {
		// Clears all three UUID-keyed maps; the animated golem map is not keyed by player and is
		// left alone.
		golemGuard.remove(id);
		infectious.remove(id);
		defensive.remove(id);
	}

	/** Mote of Valor: temporary hit points, the base plus the caster's modifier. */
	static void moteSave(ServerPlayer player, int base, ServerPlayer caster) {
		// Lasts 1200 ticks; a negative modifier is floored at 0, so base 4 with modifier -1 gives
		// 4, with modifier 3 gives 7.
		Classes.tempHp(player, base + Math.max(0, Classes.mod(caster, 5)), 1200);
	}

	/** Infectious Inspiration: spends one of {@code bard}'s charges on the nearest player around {@code player} without a die. */
	static void infect(ServerPlayer player, ServerPlayer bard) {
		// With no entry yet the bard starts at max(1, modifier) charges; the entry is written
		// only after a successful pass.
		int left = infectious.getOrDefault(bard.getUUID(), Math.max(1, Classes.mod(bard, 5)));
		if (left <= 0) return;
		ServerPlayer to = null;
		// 145 is a squared distance just over 144 = 12 squared, so anyone playersNear returns
		// within 12 blocks qualifies.
		double best = 145; // 12 blocks; and a mote goes to someone who can use it
		for (ServerPlayer near : Classes.playersNear(player, 12)) {
			// Skips the source player and anyone who already holds a die, then keeps the closest.
			if (near == player || Bard.holds(near)) continue;
			double d = near.distanceToSqr(player);
			if (d < best) { best = d; to = near; }
		}
		if (to == null) return;
		// A charge is spent only when someone is found; with no candidate the count is unchanged.
		infectious.put(bard.getUUID(), left - 1);
		// The die is sized by the bard's level.
		Bard.give(bard, to, Bard.die(Classes.level(bard)));
	}

	/**
	 * Only melee hits by a Swords bard are changed; all other damage passes through untouched.
	 */
	@Override
	public float dealt(ServerPlayer player, String sub, LivingEntity target, DamageSource source, float damage, boolean melee) {
		if (!sub.equals("swords") || !melee) return damage;
		// Blade Flourish: a Bardic Inspiration die on a hit, on a cooldown.
		if (player.getMainHandItem().is(ItemTags.SWORDS) && player.getOffhandItem().isEmpty()) {
			// Main-hand sword with an empty off hand adds a flat 2 before any flourish.
			damage += 2; // +2 with a lone sword
		}
		int style = flourish(player);
		// Costs a die below level 14; from 14 on the die is a free d6.
		if (style > 0 && Classes.use(player, "bard.flourish", 120)) {
			int level = Classes.level(player);
			boolean free = level >= 14;
			// At level 14 the short-circuit skips the spend entirely; below it, no resource 0
			// means no flourish.
			if (free || Classes.spend(player, 0, 1)) {
				int roll = Classes.d(player, free ? 6 : Bard.die(level));
				switch (style) {
					case 1 -> { // Defensive: the roll becomes armor.
						// Overwrites any earlier roll; stats turns it into twice that much armor,
						// and taken clears it on the next hit from a living attacker.
						defensive.put(player.getUUID(), roll);
						Classes.tell(player, "\u2694 Defensive Flourish: +" + roll + " armor", 0xE07FD9);
					}
					case 2 -> { // Slashing: the die hits the target and every other foe near you.
						damage += roll;
						for (LivingEntity near : player.level().getEntitiesOfClass(LivingEntity.class,
								player.getBoundingBox().inflate(2), e -> e != target && SpellEffects.foe(player, e))) {
							SpellEffects.spellDamage(player, near, roll, "slashing");
						}
						Classes.tell(player, "\u2694 Slashing Flourish: +" + roll + " all around", 0xE07FD9);
					}
					case 3 -> { // Mobile: the foe is pushed back and you speed up.
						damage += roll;
						// Horizontal push away from the bard, stronger with the roll: a roll of 4
						// gives 0.6 + 0.4 = 1.0.
						Vec3 away = target.position().subtract(player.position()).multiply(1, 0, 1).normalize()
								.scale(0.6 + roll * 0.1);
						target.push(away.x, 0.2, away.z);
						player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1, false, false, true));
						Classes.tell(player, "\u2694 Mobile Flourish: +" + roll + ", pushed back", 0xE07FD9);
					}
					default -> {}
				}
				IxmeLix.runFunction(player, "dnd:class/bard/flourish");
			}
		}
		return damage;
	}

	@Override
	public float taken(ServerPlayer player, String sub, DamageSource source, float damage, Entity attacker) {
		// Runs before the guard check so any living attacker but the bard itself ends Defensive
		// Flourish's armor.
		if (attacker instanceof LivingEntity && attacker != player) defensive.remove(player.getUUID());
		// Hmm-sona: nearby iron golems turn on whoever hits you.
		Long until = golemGuard.get(player.getUUID());
		// Only non-player living attackers are targeted, and only while the stored expiry is still
		// ahead.
		if (until != null && Classes.now(player) < until && attacker instanceof LivingEntity living
				&& !(living instanceof ServerPlayer)) {
			// Every iron golem within 16 blocks of the bard is set on the attacker, not only
			// animated ones.
			for (var golem : player.level().getEntitiesOfClass(
					IronGolem.class, player.getBoundingBox().inflate(16))) {
				golem.setTarget(living);
			}
		}
		return damage;
	}

	@Override
	public void longRest(ServerPlayer player, String sub) {
		Classes.setFlag(player, FLAG_TRADERS, false);
		Classes.setFlag(player, FLAG_MASTERWORK, false);
		// Removing the entry restores the default count at the next infect.
		infectious.remove(player.getUUID());
		// Creation fades.
		Inventory inv = player.getInventory();
		// Walks every inventory slot and empties those carrying the dnd_created marker set by
		// create.
		for (int i = 0; i < inv.getContainerSize(); i++) {
			var stack = inv.getItem(i);
			var data = stack.get(DataComponents.CUSTOM_DATA);
			if (data != null && data.copyTag().getBooleanOr("dnd_created", false)) {
				inv.setItem(i, ItemStack.EMPTY);
			}
		}
	}

	@Override
	public boolean shortRestPending(ServerPlayer player, String sub) {
		// Reports a pending short-rest refresh only while Masterwork has been used.
		return sub.equals("mining_crafting") && Classes.flag(player, FLAG_MASTERWORK);
	}

	@Override
	public String shortRest(ServerPlayer player, String sub) {
		// Returns the recovered feature's name, or an empty string when nothing was restored.
		if (!sub.equals("mining_crafting") || !Classes.flag(player, FLAG_MASTERWORK)) return "";
		Classes.setFlag(player, FLAG_MASTERWORK, false);
		return "Masterwork";
	}

	@Override
	public int resMax(ServerPlayer player, String sub, int res, int level) {
		// Ignores the level: resource 3 is capped at 1 for Creation and 0 otherwise.
		return res == 3 && sub.equals("creation") ? 1 : 0; // Performance of Creation: 1/rest.
	}

	@Override
	public void tick(ServerPlayer player, String sub, int tick) {
		int level = Classes.level(player);
		// All work below runs once every 20 ticks.
		if (tick % 20 != 0) return;
		if (sub.equals("testificates") && level >= 14) {
			// Raiders near you get slowness and weakness.
			for (var raider : player.level().getEntitiesOfClass(Raider.class,
					player.getBoundingBox().inflate(6))) {
				raider.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, true, true));
				raider.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0, false, true, true));
			}
		}
		// Sneaking underground shows nearby ores to the player.
		if (sub.equals("mining_crafting") && level >= 6 && (player.isShiftKeyDown() || player.isCrouching())
				&& player.getY() < 62 && tick % 200 == 0 && player.level() instanceof ServerLevel sl) {
			BlockPos base = player.blockPosition();
			for (BlockPos pos : BlockPos.betweenClosed(base.offset(-8, -8, -8), base.offset(8, 8, 8))) {
				if (sl.getBlockState(pos).is(ConventionalBlockTags.ORES)) {
					// Particles are sent to this player alone, at each ore block's centre.
					sl.sendParticles(player, ParticleTypes.WAX_ON, true, true,
							pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.0);
				}
			}
		}
		// Pruned on every player's tick using that player's clock; removed golems drop out,
		// expired ones are discarded first.
		if (!animated.isEmpty()) animated.entrySet().removeIf(entry -> {
			if (entry.getKey().isRemoved()) return true;
			if (Classes.now(player) >= entry.getValue()) {
				entry.getKey().discard();
				return true;
			}
			return false;
		});
	}

	@Override
	public void stats(ServerPlayer player, String sub, boolean applied) {
		// Swords bards from level 6 swing half again as fast.
		boolean swords = applied && sub.equals("swords") && Classes.level(player) >= 6;
		// Passing 0 when the condition fails keeps the modifier in step each refresh; 0.5 with
		// ADD_MULTIPLIED_BASE adds half the base speed.
		IxmeLix.modifier(player, Attributes.ATTACK_SPEED, MOD_SWORDS_SPEED,
				swords ? 0.5 : 0,
				AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		// Defensive Flourish's armor, while it lasts.
		boolean def = applied && sub.equals("swords");
		// No stored roll, applied false, or a non-Swords bard gives 0; a roll of 5 gives 10 armor.
		Integer plate = def ? defensive.get(player.getUUID()) : null;
		IxmeLix.modifier(player, Attributes.ARMOR, MOD_FLOURISH,
				plate == null ? 0 : 2 * plate, AttributeModifier.Operation.ADD_VALUE);
	}

	/**
	 * Attribute modifier key for Defensive Flourish's armor, written by stats.
	 */
	private static final Identifier MOD_FLOURISH = id("bard_defensive_flourish");

	// ---- Level 14 college passives ----------------------------------------

	/** Re-entrancy guard for {@link #resonantPick}. */
	private static boolean breaking = false;

	/*
	 * Resonant Pickaxe (mining college, level 14): sneaking with a pickaxe
	 * breaks a 3x3 square instead of a single block.
	 */

	/** When a level 14 mining bard sneaks with a pickaxe, also break the eight blocks around {@code pos} in the plane facing the player. */
	public static void resonantPick(ServerPlayer player, BlockPos pos) {
		// The breaking flag stops a call made while breakAround is running from spreading the
		// square again.
		if (breaking || !sub(player, "mining_crafting") || Classes.level(player) < 14
				|| !(player.isShiftKeyDown() || player.isCrouching())) return;
		if (!player.getMainHandItem().is(ItemTags.PICKAXES)) return;
		if (!(player.level() instanceof ServerLevel level)) return;
		// The plane is the one perpendicular to the look axis.
		Vec3 look = player.getLookAngle();
		// A steep look picks the Y axis; otherwise the larger horizontal part wins. Look (0.1,
		// -0.9, 0.4) gives Y, a flat square; (0.8, 0, 0.6) gives X.
		Direction.Axis axis = Math.abs(look.y) > 0.7 ? Direction.Axis.Y
				: Math.abs(look.x) > Math.abs(look.z) ? Direction.Axis.X : Direction.Axis.Z;
		// Set before breaking and reset in finally, so an exception cannot leave the guard stuck
		// on.
		breaking = true;
		try {
			breakAround(player, level, pos, axis);
		} finally {
			breaking = false;
		}
	}

	/** The eight blocks around {@code pos} in the plane perpendicular to {@code axis}. */
	private static void breakAround(ServerPlayer player, ServerLevel level, BlockPos pos, Direction.Axis axis) {
		for (int a = -1; a <= 1; a++) {
			for (int b = -1; b <= 1; b++) {
				// The centre block is the one already being broken by the caller.
				if (a == 0 && b == 0) continue; // the centre block is skipped
				// The two loop offsets run along the two axes other than the look axis.
				BlockPos next = switch (axis) {
					case X -> pos.offset(0, a, b);
					case Y -> pos.offset(a, 0, b);
					case Z -> pos.offset(a, b, 0);
				};
				BlockState state = level.getBlockState(next);
				// Skips air, blocks with negative destroy speed (unbreakable) and anything harder
				// than 50.
				if (state.isAir() || state.getDestroySpeed(level, next) < 0 || state.getDestroySpeed(level, next) > 50) continue;
				// Breaks through the player's game mode, so the held tool decides the drops.
				player.gameMode.destroyBlock(next);
			}
		}
	}

}
