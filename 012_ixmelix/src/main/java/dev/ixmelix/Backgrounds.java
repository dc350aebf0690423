/*
 * Applies the effect of a player's chosen background during play: it records the one-time choice,
 * adjusts trades, anvil costs and outgoing damage, and handles luck points, rest resets, the
 * goat-horn song, the Healer's Kit and the Tough health bonus. The background id is read from the
 * player's "dnd.bg" score on every call rather than cached. The tick method runs periodic upkeep,
 * including the Alert check, which keeps a per-player set of the mobs seen chasing at the previous
 * check in a shared static map.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.Vec3;

public final class Backgrounds {
	private Backgrounds() {}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("dungeons_and_crafting", path);
	}

	/**
	 * Flag index that records whether the goat-horn song was used since the last rest.
	 */
	private static final int FLAG_SONG = 20;
	/**
	 * Keyed by player UUID; each value is the set of hostile mobs that were targeting that player
	 * at the last alert check. Entries stay until forget removes them.
	 */
	private static final Map<UUID, Set<UUID>> chasers = new HashMap<>();

	static void forget(UUID uuid) { chasers.remove(uuid); }

	public static int bg(ServerPlayer player) { return Background.id(Classes.score(player, "dnd.bg")); }
	static boolean is(ServerPlayer player, int bg) { return bg(player) == bg; }


	/**
	 * Refuses an invalid value and also refuses when the stored score already decodes as valid, so
	 * a background can be chosen only once. Anglers start with luck points equal to Classes.prof.
	 */
	static boolean choose(ServerPlayer player, int value) {
		if (!Background.valid(value) || Background.valid(Classes.score(player, "dnd.bg")))
			return false;
		Classes.set(player, "dnd.bg", value);
		if (Background.id(value) == Background.ENCHANTER)
			magicInitiate(player, Background.option(value));
		if (Background.id(value) == Background.ANGLER)
			Classes.set(player, "dnd.luck", Classes.prof(player));
		player.sendSystemMessage(Component.literal("✦ Background: " + Background.name(value) + " (" + Background.FEAT[Background.id(value)] + ")")
				.withStyle(s -> s.withColor(0xE6DAFF)));
		return true;
	}

	/**
	 * Every spell in the chosen list becomes known. Only the spell at position 2 gets the
	 * "dnd.freeall" and "dnd.free" bits, and names that SpellData.index cannot resolve are
	 * skipped.
	 */
	private static void magicInitiate(ServerPlayer player, int list) {
		String[] spells = Background.MI_SPELLS[list];
		for (int i = 0; i < spells.length; i++) {
			int spell = SpellData.index(spells[i]);
			if (spell < 0) continue;
			IxmeLix.setSpellBit(player, "dnd.known", spell, true);
			if (i == 2) {
				IxmeLix.setSpellBit(player, "dnd.freeall", spell, true);
				IxmeLix.setSpellBit(player, "dnd.free", spell, true);
			}
		}
		// A class that is not a caster receives an arcane focus.
		if (!ClassData.caster(Classes.cls(player)))
			IxmeLix.runFunction(player, "dnd:give/focus_arcane");
	}

	/**
	 * Returns 20 for any damageable item, sword or axe sold to a Smithy player; every other case
	 * returns 0.
	 */
	public static int offerDiscount(ServerPlayer player, MerchantOffer offer) {
		if (!is(player, Background.SMITHY)) return 0;
		ItemStack sell = offer.getResult();
		return (sell.isDamageableItem() || sell.is(ItemTags.SWORDS) || sell.is(ItemTags.AXES)) ? 20 : 0;
	}

	public static int anvilCost(ServerPlayer player, int cost) {
		// Only reduces a cost above 1, so a cost of 1 stays 1 and never drops to 0.
		return is(player, Background.SMITHY) && cost > 1 ? cost - 1 : cost;
	}

	static float dealt(ServerPlayer player, LivingEntity target, DamageSource source, float amount, boolean direct) {
		// When direct is false, the amount is returned unchanged.
		if (!direct) return amount;
		int bg = bg(player);
		if (bg == Background.BRAWLER) {
			ItemStack hand = player.getMainHandItem();
			boolean improvised = hand.isEmpty() || hand.is(Items.STICK) || hand.is(Items.BONE)
					|| hand.is(Items.BLAZE_ROD) || hand.is(ItemTags.SHOVELS) || hand.is(ItemTags.HOES)
					|| hand.is(ItemTags.PICKAXES);
			if (improvised) {
				int die = Classes.d(player, 4);
				// A first roll of 1 is rolled once more, and that second result stands even if it
				// is also 1.
				if (die == 1) die = Classes.d(player, 4);
				// This can raise the damage but never lower it. Example: incoming 1, roll 3 and
				// mod 2 give max(1, 3 + 2) = 5. A negative mod counts as 0.
				amount = Math.max(amount, die + Math.max(0, Classes.mod(player, 0)));
				if (hand.isEmpty()) {
					// The vertical part is zeroed before normalizing, so the shove is horizontal
					// at 0.5 with a fixed 0.15 lift.
					Vec3 push = target.position().subtract(player.position())
							.multiply(1, 0, 1).normalize().scale(0.5);
					target.push(push.x, 0.15, push.z);
				}
			}
		}
		// The 1.25 multiplier applies only when Classes.use returns true for the "bg.savage" key
		// with 120.
		if (bg == Background.RAID_SURVIVOR && Classes.use(player, "bg.savage", 120))
			amount *= 1.25F;
		return amount;
	}


	/**
	 * Spends one Angler luck point and reports whether one was spent; it returns false when the
	 * pool is empty or the player is not an Angler.
	 */
	static boolean lucky(ServerPlayer player) {
		if (is(player, Background.ANGLER) && Classes.score(player, "dnd.luck") > 0) {
			Classes.set(player, "dnd.luck", Classes.score(player, "dnd.luck") - 1);
			return true;
		}
		return false;
	}


	/**
	 * Refills Angler luck to the proficiency value and clears the song flag, so the goat horn can
	 * be used again.
	 */
	static void longRest(ServerPlayer player) {
		if (is(player, Background.ANGLER))
			Classes.set(player, "dnd.luck", Classes.prof(player));
		Classes.setFlag(player, FLAG_SONG, false);
		if (is(player, Background.MINSTREL)) inspire(player, "Musician");
	}

	static void shortRest(ServerPlayer player) {
		Classes.setFlag(player, FLAG_SONG, false);
	}

	public static void goatHorn(ServerPlayer player) {
		// Fires once per rest: the flag is set here and cleared only by a short or long rest.
		if (!is(player, Background.MINSTREL) || Classes.flag(player, FLAG_SONG)) return;
		Classes.setFlag(player, FLAG_SONG, true);
		inspire(player, "Encouraging Song");
	}

	/**
	 * Sets "dnd.hinsp" to 1 on every player that Classes.playersNear returns within 6.0 and
	 * reports how many were affected, choosing singular or plural from the count.
	 */
	private static void inspire(ServerPlayer player, String trait) {
		int hits = 0;
		for (ServerPlayer ally : Classes.playersNear(player, 6.0)) {
			Classes.set(ally, "dnd.hinsp", 1);
			SpellEffects.runAs(ally, "dnd:class/bard/inspire");
			hits++;
		}
		Classes.tell(player, "♪ " + trait + ": " + hits + " player" + (hits == 1 ? "" : "s") + " gain Heroic Inspiration", 0xF0A0EA);
	}


	/**
	 * Returns false only when the stack lacks the "dnd_healers_kit" tag, which leaves the item to
	 * its default use. Every other path returns true, including refusals, and the kit is used up
	 * only after a successful heal.
	 */
	public static boolean healersKit(ServerPlayer player, LivingEntity target, ItemStack stack) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null || !data.copyTag().getBooleanOr("dnd_healers_kit", false))
			return false;
		if (!is(player, Background.BREWER)) {
			Classes.tell(player, "Only a trained healer (Brewer's Assistant) knows how to use it.", 0xAAAAAA);
			return true;
		}
		if (target.getHealth() >= target.getMaxHealth()) {
			Classes.tell(player, target.getName().getString() + " isn't hurt.", 0xAAAAAA);
			return true;
		}
		if (!Classes.use(player, "bg.kit", 20)) return true;
		int die = Classes.d(player, 6);
		// A 1 counts as 2. Example: a roll of 1 at level 7 heals 2 + 4 + 7 / 2 = 2 + 4 + 3 = 9,
		// using integer division.
		if (die == 1) die = 2;
		int amount = die + 4 + (Classes.level(player) / 2);
		target.heal(amount);
		stack.shrink(1);
		SpellEffects.runAs(target, "dnd:class/cleric/spark_heal");
		Classes.tell(player, "✚ Healer's Kit: " + target.getName().getString() + " heals " + amount, 0x7FD1A8);
		return true;
	}


	static void tick(ServerPlayer player, int t) {
		int bg = bg(player);
		// Every 20 ticks the tags are added or removed to match the current background, so
		// switching away also clears the tag. Luck is reapplied only when the effect is missing.
		if (t % 20 == 0) {
			if (bg == Background.BREWER) player.addTag("dnd.healer"); else player.removeTag("dnd.healer");
			if (bg == Background.TRADER) player.addTag("dnd.skilled"); else player.removeTag("dnd.skilled");
			if (bg == Background.ANGLER && !player.hasEffect(MobEffects.LUCK))
				player.addEffect(new MobEffectInstance(MobEffects.LUCK, 400, 0, true, false, true));
		}
		if (bg == Background.NIGHT_WATCH && t % 10 == 0)
			alert(player);
	}

	/**
	 * Only mobs not present at the previous check trigger the glow, speed and message. Replacing
	 * the stored set with the current one means a mob that stops chasing and then starts again
	 * triggers a new alert.
	 */
	private static void alert(ServerPlayer player) {
		Set<UUID> was = chasers.computeIfAbsent(player.getUUID(), u -> new HashSet<>());
		Set<UUID> now = new HashSet<>();
		for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
				player.getBoundingBox().inflate(16.0),
				m -> m.getTarget() == player && m instanceof Enemy)) {
			now.add(mob.getUUID());
			if (was.contains(mob.getUUID())) continue;
			mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1, false, false, true));
			Classes.tell(player, "⚠ Alert: " + mob.getName().getString() + " is coming for you", 0xFFD86B);
		}
		was.clear();
		was.addAll(now);
	}


	private static final Identifier MOD_TOUGH = id("background_tough");

	static void stats(ServerPlayer player, boolean active) {
		// When active is false, or the player is not a Miner, the modifier is written with 0 and
		// gives no bonus.
		boolean tough = active && is(player, Background.MINER);
		int level = Classes.level(player);
		// The bonus is 2 * (1 + level / 4) with integer division: level 3 gives 2, level 4 gives 4
		// and level 20 gives 12.
		IxmeLix.modifier(player, Attributes.MAX_HEALTH, MOD_TOUGH,
				tough ? 2.0 * (1 + level / 4) : 0.0, AttributeModifier.Operation.ADD_VALUE);
	}
}
