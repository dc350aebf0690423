/*
 * Provides a server-side test harness that drives simulated players through a `dndtest` command
 * tree and reports measured values as chat lines. `spawn` creates a named `TestPlayer` and stores
 * it in `PLAYERS`; every other subcommand looks that player up by name, changes or inspects it,
 * and most return 1. Two static fields carry state between commands: `target`, a single no-AI
 * zombie used as the victim of hits, spells and state checks, and `last`, the damage measured by
 * the latest `hurt` or `hit`. The `expect` branch turns each reading into a pass/fail line through
 * `report`, so a test can read outcomes from server chat.
 */
package dev.ixmelix;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;

final class TestPlayers {

	private TestPlayers() {
	}

	/**
	 * `Boolean.getBoolean` is true only when the system property `dnd.test` exists and equals
	 * "true", ignoring case; any other value or an absent property gives false.
	 */
	static final boolean ENABLED = Boolean.getBoolean("dnd.test");

	/**
	 * Simulated player built on Fabric's `FakePlayer`, with the invulnerability check forced off
	 * so damage of every kind reaches health and can be measured.
	 */
	static final class TestPlayer extends net.fabricmc.fabric.api.entity.FakePlayer {
		TestPlayer(ServerLevel level, GameProfile profile) {
			super(level, profile);
		}

		@Override
		public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
			return false;
		}
	}

	/**
	 * Test players keyed by the name given to `spawn`; the `LinkedHashMap` keeps spawn order, so
	 * `all()` lists players in the order they were created. Spawning an existing name replaces
	 * that entry.
	 */
	private static final java.util.Map<String, TestPlayer> PLAYERS = new java.util.LinkedHashMap<>();

	/**
	 * Returns a fresh list, so callers can change it without touching the registry.
	 */
	static java.util.List<ServerPlayer> all() {
		return new java.util.ArrayList<>(PLAYERS.values());
	}

	/**
	 * Linear scan over the registered players; returns null when no test player has that UUID.
	 */
	static ServerPlayer byUuid(java.util.UUID id) {
		for (TestPlayer p : PLAYERS.values())
			if (p.getUUID().equals(id))
				return p;
		return null;
	}

	/**
	 * Shared dummy zombie created by `target` and removed by `untarget` or by the next `target`.
	 * `hit`, `face`, `spell` and many `expect state` checks act on it when it is set.
	 */
	private static Zombie target = null;
	/**
	 * Health lost in the latest `hurt` or `hit`, read back by `info` and `expect last`.
	 */
	private static double last = 0;

	private static RequiredArgumentBuilder<CommandSourceStack, String> word(String name) {
		return argument(name, StringArgumentType.word());
	}

	private static RequiredArgumentBuilder<CommandSourceStack, Integer> num(String name) {
		return argument(name, IntegerArgumentType.integer());
	}

	/**
	 * Appends the `min max label` tail that every `expect` command ends with; `report` reads
	 * exactly these three argument names, so an `expect` branch built without this helper would
	 * fail when `report` looks them up.
	 */
	private static RequiredArgumentBuilder<CommandSourceStack, Integer> range(Command<CommandSourceStack> run) {
		return num("min").then(num("max").then(word("label").executes(run)));
	}

	static void register(CommandDispatcher<CommandSourceStack> d) {
		LiteralArgumentBuilder<CommandSourceStack> dndtest = literal("dndtest");
		dndtest.then(literal("spawn").then(word("name").executes(TestPlayers::spawn)));
		// Two entry points share `setup`: without the optional `sub` argument the subclass is
		// passed as 0.
		dndtest.then(literal("setup")
				.then(word("name").then(num("cls").then(num("level")
						.executes(ctx -> setup(ctx, 0))
						.then(num("sub").executes(ctx -> setup(ctx, IntegerArgumentType.getInteger(ctx, "sub"))))))));
		dndtest.then(literal("set").then(word("name").then(word("obj").then(num("value").executes(TestPlayers::setScore)))));
		dndtest.then(literal("ability").then(word("name").then(num("n").executes(TestPlayers::ability))));
		dndtest.then(literal("tick").then(word("name").then(num("ticks").executes(TestPlayers::tick))));
		dndtest.then(literal("hurt").then(word("name").then(argument("amount", DoubleArgumentType.doubleArg(0))
				.then(word("kind").executes(TestPlayers::hurt)))));
		dndtest.then(literal("hit").then(word("name").then(argument("amount", DoubleArgumentType.doubleArg(0))
				.executes(TestPlayers::hit))));
		dndtest.then(literal("heal").then(word("name").executes(TestPlayers::heal)));
		// The greedy string takes the rest of the input as an item id, which `Identifier.parse`
		// turns into an identifier for the item registry lookup.
		dndtest.then(literal("hold").then(word("name").then(argument("item", StringArgumentType.greedyString())
				.executes(ctx -> {
					net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier
							.parse(StringArgumentType.getString(ctx, "item"));
					player(ctx).setItemInHand(InteractionHand.MAIN_HAND,
							new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
									.getValue(id)));
					return 1;
				}))));
		dndtest.then(literal("wear").then(word("name").then(argument("item", StringArgumentType.greedyString())
				.executes(ctx -> {
					net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier
							.parse(StringArgumentType.getString(ctx, "item"));
					player(ctx).setItemSlot(EquipmentSlot.CHEST,
							new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
									.getValue(id)));
					return 1;
				}))));
		// Only the value 1 turns crouching on; any other integer turns it off.
		dndtest.then(literal("crouch").then(word("name").then(num("on").executes(ctx -> {
			player(ctx).setShiftKeyDown(IntegerArgumentType.getInteger(ctx, "on") == 1);
			return 1;
		}))));
		dndtest.then(literal("target").then(word("name").executes(ctx -> {
			// Discarding the previous dummy first keeps at most one shared target alive.
			if (target != null)
				target.discard();
			TestPlayer player = player(ctx);
			target = dummy(player.level(), player);
			// With 1000 max health and zero armor, damage is not reduced by armor and a single hit
			// cannot kill the dummy.
			target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
			target.setHealth(1000);
			target.getAttribute(Attributes.ARMOR).setBaseValue(0);
			return 1;
		})));
		dndtest.then(literal("untarget").executes(ctx -> {
			if (target != null)
				target.discard();
			target = null;
			return 1;
		}));
		dndtest.then(literal("background").then(word("name").then(num("bg").executes(ctx -> {
			Backgrounds.choose(player(ctx), IntegerArgumentType.getInteger(ctx, "bg"));
			return 1;
		}))));
		dndtest.then(literal("face").then(word("name").executes(ctx -> {
			TestPlayer p = player(ctx);
			// Without a target the command does nothing and still reports success.
			if (target != null)
				p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
			return 1;
		})));
		dndtest.then(literal("spell").then(word("name").then(word("key").then(num("slot").executes(ctx -> {
			TestPlayer p = player(ctx);
			int spell = SpellData.index(StringArgumentType.getString(ctx, "key"));
			java.util.List<net.minecraft.world.entity.LivingEntity> targets = new java.util.ArrayList<>();
			// The spell always gets exactly one target: the shared zombie if present, otherwise
			// the caster.
			targets.add(target != null ? target : p);
			SpellEffects.apply(p, spell, IntegerArgumentType.getInteger(ctx, "slot"), targets);
			return 1;
		})))));
		dndtest.then(literal("focus").then(word("name").executes(ctx -> {
			TestPlayer p = player(ctx);
			// Clears the inventory first, so the book found below must come from the
			// `dnd:give/focus` function.
			p.getInventory().clearContent();
			IxmeLix.runFunction(p, "dnd:give/focus");
			for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
				ItemStack st = p.getInventory().getItem(i);
				if (IxmeLix.isBook(st)) {
					p.setItemInHand(InteractionHand.MAIN_HAND, st.copy());
					// The main-hand item is the item in the selected slot, so when the book
					// already sits there, clearing slot `i` would erase the copy just placed in
					// the hand; any other slot is cleared so only one book remains.
					if (i != p.getInventory().getSelectedSlot())
						p.getInventory().setItem(i, ItemStack.EMPTY);
					break;
				}
			}
			return 1;
		})));
		dndtest.then(literal("wearfocus").then(word("name").executes(ctx -> {
			TestPlayer p = player(ctx);
			// The hand is emptied only when `wear` reports success, so a failed attempt leaves the
			// item held.
			if (Worn.TRINKETS && TrinketsCompat.wear(p, p.getMainHandItem().copy()))
				p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			return 1;
		})));
		dndtest.then(literal("trinkets").then(word("name").executes(ctx -> {
			say(ctx.getSource(), "TRINKETS " + (Worn.TRINKETS ? TrinketsCompat.describe(player(ctx)) : "not installed"));
			return 1;
		})));
		dndtest.then(literal("castkey").then(word("name").then(num("down").executes(ctx -> {
			Worn.key(player(ctx), IntegerArgumentType.getInteger(ctx, "down") == 1);
			return 1;
		}))));
		dndtest.then(literal("prepare").then(word("name").then(word("key").executes(ctx -> {
			IxmeLix.prepare(player(ctx), SpellData.index(StringArgumentType.getString(ctx, "key")));
			return 1;
		}))));
		dndtest.then(literal("option").then(word("name").then(word("key").executes(ctx -> {
			TestPlayer p = player(ctx);
			IxmeLix.classOption(p,
					ClassData.optIndex(IxmeLix.score(p, "dnd.class"), StringArgumentType.getString(ctx, "key")));
			return 1;
		}))));
		dndtest.then(literal("select").then(word("name").then(num("delta").executes(ctx -> {
			IxmeLix.selectSpell(player(ctx), IntegerArgumentType.getInteger(ctx, "delta"));
			return 1;
		}))));
		dndtest.then(literal("info").then(word("name").executes(ctx -> {
			TestPlayer p = player(ctx);
			say(ctx.getSource(), "INFO health=" + p.getHealth() + "/" + p.getMaxHealth() + " abs=" + p.getAbsorptionAmount()
					+ " inv=" + p.getInvulnerableTime() + " dead=" + p.isDeadOrDying() + " mode=" + p.gameMode() + " last=" + last
					+ " effects=" + p.getActiveEffects().size() + " cst=" + IxmeLix.score(p, "dnd.cst"));
			return 1;
		})));
		// Each `expect` reading is multiplied by 100 before `report` rounds it, so ranges are
		// written in hundredths: health 17.5 becomes 1750.
		LiteralArgumentBuilder<CommandSourceStack> expect = literal("expect");
		expect.then(literal("score").then(word("name").then(word("obj").then(range(TestPlayers::expectScore)))));
		expect.then(literal("last").then(range(ctx -> report(ctx, last * 100))));
		expect.then(literal("health").then(word("name").then(range(ctx -> report(ctx, player(ctx).getHealth() * 100)))));
		expect.then(literal("attr").then(word("name").then(word("attr").then(range(TestPlayers::expectAttr)))));
		expect.then(literal("state").then(word("name").then(word("what").then(range(ctx -> {
			TestPlayer p = player(ctx);
			String what = StringArgumentType.getString(ctx, "what");
			double v = switch (what) {
				// The concentration value is shifted up by one before scaling.
				case "conc" -> SpellEffects.concentrating(p) + 1;
				case "rider" -> SpellEffects.riderReady(p) ? 1 : 0;
				case "absorb" -> p.getAbsorptionAmount();
				// Target-dependent checks read 0 when no target exists, rather than failing.
				case "held" -> target != null && SpellEffects.held(target) ? 1 : 0;
				case "turned" -> target != null && SpellEffects.turned(target) ? 1 : 0;
				case "stunned" -> target != null && SpellEffects.stunned(target) ? 1 : 0;
				case "banished" -> target != null && SpellEffects.banished(target) ? 1 : 0;
				case "blind" -> target != null && target.hasEffect(MobEffects.BLINDNESS) ? 1 : 0;
				case "burning" -> target != null && target.isOnFire() ? 1 : 0;
				case "aura" -> Paladin.auraBonus(p);
				case "countercharm" -> Bard.countercharmed(p) ? 1 : 0;
				case "fearless" -> Classes.fearless(p) ? 1 : 0;
				case "surge" -> BarbarianPaths.surge(p);
				case "sdis" -> target != null && target.entityTags().contains("dnd.sdis") ? 1 : 0;
				case "discount" -> BardColleges.tradeDiscount(p);
				case "animated" -> p.level()
						.getEntitiesOfClass(net.minecraft.world.entity.animal.golem.IronGolem.class,
								p.getBoundingBox().inflate(24), g -> g.entityTags().contains("dnd.animated"))
						.size();
				case "glowing" -> target != null && target.hasEffect(MobEffects.GLOWING) ? 1 : 0;
				case "puppet" -> p.level().getEntitiesOfClass(net.minecraft.world.entity.Mob.class, p.getBoundingBox().inflate(10),
						m -> m.entityTags().contains("dnd.puppet")).size();
				case "companion" -> p.level()
						.getEntitiesOfClass(net.minecraft.world.entity.Mob.class, p.getBoundingBox().inflate(10),
								m -> m.entityTags().contains("dnd.companion"))
						.size();
				case "steed" -> p.level()
						.getEntitiesOfClass(net.minecraft.world.entity.animal.equine.Horse.class, p.getBoundingBox().inflate(10),
								h -> h.entityTags().contains("dnd.steed"))
						.size();
				case "divine" -> p.entityTags().contains("dnd.divine") ? 1 : 0;
				case "fly" -> p.getAbilities().mayfly ? 1 : 0;
				case "focusslot" -> Worn.TRINKETS ? TrinketsCompat.slots(p) : -1;
				case "worn" -> Worn.focus(p).isEmpty() ? 0 : 1;
				case "prepared" -> IxmeLix.isBook(p.getMainHandItem()) ? IxmeLix.prepOf(p.getMainHandItem()).length
						: -1;
				// The held item's custom data is read as a spell key; the result is the spell
				// index plus one, and 0 when the item has no custom data.
				case "selected" -> {
					net.minecraft.world.item.component.CustomData data = p.getMainHandItem()
							.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
					yield data == null ? 0 : SpellData.index(data.copyTag().getStringOr("dnd_spell", "")) + 1;
				}
				case "marked" -> target != null && SpellEffects.marked(p, target) ? 1 : 0;
				case "slowed" -> {
					// Reports the Slowness level as amplifier plus one (amplifier 0 reads 1), and
					// 0 with no target or no effect.
					net.minecraft.world.effect.MobEffectInstance e = target == null ? null : target.getEffect(MobEffects.SLOWNESS);
					yield e == null ? 0 : e.getAmplifier() + 1;
				}
				// Prefixed keys carry an argument after the dot, and each `substring` offset
				// equals its prefix length ("tagged_self." is 12 characters). `save.` parses the
				// rest as an integer, so non-numeric text throws `NumberFormatException`.
				// `effect.` resolves in the default `minecraft` namespace and yields -1 for an
				// unknown effect. Any unrecognised key also yields -1, which is -100 after
				// scaling.
				default -> what.startsWith("buff.") ? SpellEffects.hasBuff(p, what.substring(5)) ? 1 : 0
						: what.startsWith("free.")
								? IxmeLix.spellBit(p, "dnd.free", SpellData.index(what.substring(5))) ? 1 : 0
						: what.startsWith("save.") ? Fighter.saveBonus(p, Integer.parseInt(what.substring(5)))
						: what.startsWith("tagged_self.") ? p.entityTags().contains(what.substring(12)) ? 1 : 0
						: what.startsWith("tagged.") ? p.level().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
								p.getBoundingBox().inflate(24), e -> e.entityTags().contains(what.substring(7))).size()
						: what.startsWith("effect.")
								? BuiltInRegistries.MOB_EFFECT
										.get(net.minecraft.resources.Identifier.withDefaultNamespace(what.substring(7)))
										.map(e -> p.hasEffect(e) ? 1 : 0).orElse(-1)
						: what.startsWith("canprep.") ? canPrepare(p, SpellData.index(what.substring(8))) ? 1 : 0 : -1;
			};
			return report(ctx, v * 100);
		})))));
		dndtest.then(expect);
		d.register(dndtest);
	}

	/**
	 * Collects the player's class, subclass, level, `dnd.maxlvl`, `dnd.opts` and the spell's
	 * `dnd.known` and `dnd.freeall` bits, and leaves the decision to `SpellLists.available`.
	 */
	private static boolean canPrepare(ServerPlayer player, int spell) {
		return SpellLists.available(Classes.cls(player), Classes.sub(player), Classes.level(player),
				IxmeLix.score(player, "dnd.maxlvl"), IxmeLix.spellBit(player, "dnd.known", spell),
				IxmeLix.spellBit(player, "dnd.freeall", spell), spell, IxmeLix.score(player, "dnd.opts"));
	}

	/**
	 * Every player-targeted command resolves its `name` argument here; a name that was never
	 * spawned throws `IllegalArgumentException` naming it.
	 */
	private static TestPlayer player(CommandContext<CommandSourceStack> ctx) {
		TestPlayer p = PLAYERS.get(StringArgumentType.getString(ctx, "name"));
		if (p == null)
			throw new IllegalArgumentException("no test player " + StringArgumentType.getString(ctx, "name"));
		return p;
	}

	/**
	 * Sends the line through the vanilla `say` command using the server's own command source, so
	 * it is broadcast to server chat where tests can read it.
	 */
	private static void say(CommandSourceStack source, String line) {
		net.minecraft.server.MinecraftServer server = source.getServer();
		server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "say " + line);
	}

	private static int spawn(CommandContext<CommandSourceStack> ctx) {
		String name = StringArgumentType.getString(ctx, "name");
		ServerLevel level = ctx.getSource().getServer().overworld();
		// `nameUUIDFromBytes` derives a name-based UUID from "dndtest:" plus the name, so the same
		// name always maps to the same UUID and `byUuid` can find it again.
		TestPlayer player = new TestPlayer(level,
				new GameProfile(java.util.UUID.nameUUIDFromBytes(("dndtest:" + name).getBytes()), name));
		// The player is only positioned here; it is not added to the level through
		// `addFreshEntity`.
		player.setPos(0.5, 300, 0.5);
		if (Worn.TRINKETS)
			TrinketsCompat.buildForTest(player);
		PLAYERS.put(name, player);
		return 1;
	}

	private static int setup(CommandContext<CommandSourceStack> ctx, int sub) {
		TestPlayer player = player(ctx);
		int cls = IntegerArgumentType.getInteger(ctx, "cls");
		int level = IntegerArgumentType.getInteger(ctx, "level");
		// Every ability score named in `Sheet.ABILITY_OBJ` is set to 14, so the resulting
		// modifiers are the same for every test.
		for (String s : Sheet.ABILITY_OBJ)
			IxmeLix.setScore(player, s, 14);
		IxmeLix.setScore(player, "dnd.rolled", 1);
		IxmeLix.setScore(player, "dnd.class", cls);
		IxmeLix.setScore(player, "dnd.level", level);
		IxmeLix.setScore(player, "dnd.sub", sub);
		IxmeLix.setScore(player, "dnd.race", 4);
		IxmeLix.setScore(player, "dnd.height", 72);
		IxmeLix.setScore(player, "dnd.cst", 0);
		IxmeLix.setScore(player, "dnd.ctm", 0);
		IxmeLix.setScore(player, "dnd.cflags", 0);
		// The scores above are written before the `dnd:level/apply` function runs so that it sees
		// them; health is refilled last, against the max health as it stands after that function
		// and the long rest.
		IxmeLix.runFunction(player, "dnd:level/apply");
		Classes.longRest(player);
		player.setHealth(player.getMaxHealth());
		return 1;
	}

	private static int setScore(CommandContext<CommandSourceStack> ctx) {
		IxmeLix.setScore(player(ctx), StringArgumentType.getString(ctx, "obj"),
				IntegerArgumentType.getInteger(ctx, "value"));
		return 1;
	}

	private static int ability(CommandContext<CommandSourceStack> ctx) {
		Classes.ability(player(ctx), IntegerArgumentType.getInteger(ctx, "n"));
		return 1;
	}

	private static int tick(CommandContext<CommandSourceStack> ctx) {
		TestPlayer player = player(ctx);
		int n = IntegerArgumentType.getInteger(ctx, "ticks");
		// Each step ticks world spell effects, then the player with a pre-incremented
		// `IxmeLix.testTick`, so the counter advances once per tick and persists across
		// commands. Zero or a negative count does nothing.
		for (int i = 0; i < n; i++) {
			SpellEffects.tickWorld(ctx.getSource().getServer());
			IxmeLix.tickPlayer(player, ++IxmeLix.testTick);
		}
		return 1;
	}

	/**
	 * Places a no-AI zombie one block along +X from the player so it stays where it is spawned.
	 */
	private static Zombie dummy(ServerLevel level, ServerPlayer player) {
		Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
		zombie.setPos(player.getX() + 1, player.getY(), player.getZ());
		zombie.setNoAi(true);
		level.addFreshEntity(zombie);
		return zombie;
	}

	private static int hurt(CommandContext<CommandSourceStack> ctx) {
		TestPlayer player = player(ctx);
		ServerLevel level = player.level();
		float amount = (float) DoubleArgumentType.getDouble(ctx, "amount");
		String kind = StringArgumentType.getString(ctx, "kind");
		DamageSource source;
		Zombie temp = null;
		// Named kinds map to environmental damage sources; any other word builds a temporary
		// zombie and uses it as the attacker, then discards it afterwards.
		switch (kind) {
			case "fall" -> source = level.damageSources().fall();
			case "fire" -> source = level.damageSources().inFire();
			case "explosion" -> source = level.damageSources().explosion(null, null);
			case "magic" -> source = level.damageSources().magic();
			default -> {
				temp = dummy(level, player);
				source = level.damageSources().mobAttack(temp);
			}
		}
		// Health plus absorption is measured before and after, so damage soaked by absorption
		// still counts: with health 20, absorption 4 and 6 damage landing in full, the player ends
		// at health 18, absorption 0, and `last` is 6.
		float before = player.getHealth() + player.getAbsorptionAmount();
		player.setInvulnerableTime(0);
		player.damageCooldownTime = 0; // clear cooldowns so the hit always lands
		player.hurtServer(level, source, amount);
		last = before - (player.getHealth() + player.getAbsorptionAmount());
		if (temp != null)
			temp.discard();
		return 1;
	}

	private static int hit(CommandContext<CommandSourceStack> ctx) {
		TestPlayer player = player(ctx);
		ServerLevel level = player.level();
		// Uses the shared target when set, otherwise a throwaway dummy; both are reset to 1000
		// health and zero armor so `1000 - health` afterwards is exactly the damage taken.
		Zombie victim = target != null ? target : dummy(level, player);
		victim.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
		victim.setHealth(1000);
		victim.getAttribute(Attributes.ARMOR).setBaseValue(0);
		victim.setInvulnerableTime(0);
		victim.damageCooldownTime = 0; // clear cooldowns so the hit always lands
		float amount = (float) DoubleArgumentType.getDouble(ctx, "amount");
		victim.hurtServer(level, level.damageSources().playerAttack(player), amount);
		// If the zombie ends at 992.5, `last` is 7.5 and `expect last` reports 750.
		last = 1000 - victim.getHealth();
		// The shared target is refilled to 1000 instead of being removed, so every `hit` measures
		// from the same starting health.
		if (victim != target)
			victim.discard();
		else
			victim.setHealth(1000);
		return 1;
	}

	private static int heal(CommandContext<CommandSourceStack> ctx) {
		TestPlayer player = player(ctx);
		// Clears absorption and effects as well as health, so buffs from one test do not carry
		// into the next.
		player.setAbsorptionAmount(0);
		player.removeAllEffects();
		player.setHealth(player.getMaxHealth());
		return 1;
	}

	private static int expectScore(CommandContext<CommandSourceStack> ctx) {
		return report(ctx, IxmeLix.score(player(ctx), StringArgumentType.getString(ctx, "obj")) * 100.0);
	}

	private static int expectAttr(CommandContext<CommandSourceStack> ctx) {
		TestPlayer player = player(ctx);
		// namespace separator is written as a dot: minecraft.armor -> minecraft:armor
		net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier
				.parse(StringArgumentType.getString(ctx, "attr").replace('.', ':'));
		Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute = BuiltInRegistries.ATTRIBUTE.get(id)
				.orElseThrow();
		return report(ctx, player.getAttributeValue(attribute) * 100.0);
	}

	private static int report(CommandContext<CommandSourceStack> ctx, double value) {
		int min = IntegerArgumentType.getInteger(ctx, "min");
		int max = IntegerArgumentType.getInteger(ctx, "max");
		String label = StringArgumentType.getString(ctx, "label");
		// Rounds to the nearest integer and checks the inclusive range `min..max`: 1750 with range
		// 1700 1800 and label hp prints "hp_OK", while with range 1800 1900 it prints "hp_FAIL got
		// 1750". The command returns 1 either way, so only the chat line shows the outcome.
		long rounded = Math.round(value);
		boolean ok = rounded >= min && rounded <= max;
		say(ctx.getSource(), label + (ok ? "_OK" : "_FAIL") + (ok ? "" : " got " + rounded));
		return 1;
	}
}
