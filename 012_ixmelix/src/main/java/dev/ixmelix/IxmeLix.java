/*
 * Runs the server side of a tabletop-style character system. Each player's character lives in
 * "dnd.*" scoreboard objectives, which score and set read and write. Client requests arrive as
 * numbered ActionPayloads and are moved onto the server thread. They change scores or the custom
 * data of a spellcasting focus item, and most of them then push a full int-array sheet back to the
 * client. Every server tick walks all players: uncreated characters are frozen with attribute
 * modifiers and are sent the creation sheet again from time to time, while created ones get
 * Strength and Dexterity modifiers, focus reconciliation and the per-tick work of the other
 * subsystems. A smaller HUD array goes out every fourth tick, but only when it differs from the
 * copy cached per UUID in lastHud.
 */
package dev.ixmelix;

import static dev.ixmelix.Net.ActionPayload.*;

import dev.ixmelix.mixin.AbstractArrowAccessor;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.scores.ReadOnlyScoreInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Dungeons & Crafting. Players roll ability scores and gain levels; the character
 *  state lives in the "dnd.*" scoreboard objectives and is pushed to the client sheet. */
public class IxmeLix implements ModInitializer {

    /**
     * Namespace for every modifier identifier built by id(), and the mod id used to look up this
     * mod's version for the data pack check.
     */
    public static final String MOD_ID = "dungeons_and_crafting";
    /**
     * Logger for the data pack warning and for the ASI and feat requests written to the server
     * log.
     */
    private static final Logger LOG = LoggerFactory.getLogger("Dungeons & Crafting");

    /**
     * Fixed identifiers give each attribute modifier one stable slot. mod() can then find, update
     * or remove the same modifier every tick instead of stacking new copies.
     */
    private static final Identifier MOD_STR_DMG = id("str_damage");
    private static final Identifier MOD_STR_KB = id("str_knockback");
    private static final Identifier MOD_STR_MINE = id("str_mining");
    private static final Identifier MOD_DEX_SPEED = id("dex_speed");
    /**
     * Modifiers that freeze movement and jumping while a survival player has no character yet;
     * applyLock adds them and clearLock removes them.
     */
    private static final Identifier MOD_LOCK_MOVE = id("creation_lock_move");
    private static final Identifier MOD_LOCK_JUMP = id("creation_lock_jump");
    private static final Identifier MOD_WAR_CASTER = id("war_caster");
    private static final Identifier MOD_MAGE_ARMOR = id("mage_armor");

    /**
     * Counts server ticks since start; tickPlayer uses it with modulo checks (every 4, 10 and 100
     * ticks) to schedule periodic work.
     */
    private static int tickCounter = 0;
    /**
     * Last HUD array sent to each player, keyed by UUID. sendHud skips the send when the new array
     * equals this one, so removing an entry forces the next HUD send.
     */
    private static final java.util.Map<java.util.UUID, int[]> lastHud = new java.util.HashMap<>();
    static int testTick = 0;

    /**
     * Builds an identifier in the MOD_ID namespace, for example id("str_damage") gives
     * dungeons_and_crafting:str_damage.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Wires every hook once at mod start. Payload types are registered before the receivers and
     * sends that use them, because Fabric networking rejects payload types it doesn't know.
     */
    @Override
    public void onInitialize() {
        PayloadTypeRegistry.clientboundPlay().register(Net.SheetPayload.TYPE, Net.SheetPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Net.HudPayload.TYPE, Net.HudPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Net.WildShapePayload.TYPE, Net.WildShapePayload.CODEC);
        // The one serverbound action channel; its receiver below dispatches on the action number.
        PayloadTypeRegistry.serverboundPlay().register(Net.ActionPayload.TYPE, Net.ActionPayload.CODEC);
        Worn.init();
        // Runs after any living entity dies, players included, and hands the dead entity to both
        // death hooks.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            DruidCircles.onDeath(entity);
            WarlockPatrons.onDeath(entity);
        });
        // Only created server players trigger the broken-block hook; it gets the position of the
        // block that was just broken.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, be) -> {
            if (player instanceof ServerPlayer sp && isCreated(sp)) BardColleges.resonantPick(sp, pos);
        });
        PayloadTypeRegistry.clientboundPlay().register(Net.GateMenuPayload.TYPE, Net.GateMenuPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Net.GateNamePayload.TYPE, Net.GateNamePayload.CODEC);
        // Receivers run on the network thread. The player is captured there and the work is handed
        // to the server thread with execute, so the scoreboard and the world are only touched on
        // the main thread.
        ServerPlayNetworking.registerGlobalReceiver(Net.GateNamePayload.TYPE,
                (payload, ctx) -> { var player = ctx.player(); ctx.server().execute(() -> Gates.apply(player, payload)); });
        // Drop the per-player state kept by UUID when a player disconnects.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Each subsystem that keys state by UUID forgets this player here. Without these calls
            // the maps would keep entries for every player who ever joined.
            lastHud.remove(handler.player.getUUID());
            Fighter.forget(handler.player.getUUID());
            // Flight from Steps of Night, Rage of the Gods and Fly ends before the player is saved.
            ClericDomains.land(handler.player);
            BarbarianPaths.land(handler.player);
            SpellEffects.land(handler.player);
            Classes.forget(handler.player.getUUID());
            Worn.forget(handler.player.getUUID());
            Gates.forget(handler.player.getUUID());
        });
        ServerPlayNetworking.registerGlobalReceiver(Net.ActionPayload.TYPE,
                (payload, ctx) -> { var player = ctx.player(); ctx.server().execute(() -> handleAction(player, payload)); });
        // The join work is deferred with execute so it runs on the server thread after the
        // connection is set up.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            var player = handler.player;
            server.execute(() -> {
                warnDataPack(server, player);
                Druid.syncTo(player);
                // The needs-creation flag (sheet index 56) is set only when the character isn't
                // created yet.
                sendSheet(player, !isCreated(player));
                lastHud.remove(player.getUUID()); // force a HUD refresh after reconnect
                // Created characters without a valid race are pointed at the race picker.
                if (isCreated(player) && !Race.valid(RaceServer.race(player)))
                    player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "✦ Races have arrived: press K to choose your race and height.")
                            .withStyle(s -> s.withColor(0xFFD86B)));
            });
        });
        // tick runs at the end of every server tick, after vanilla's own entity updates.
        ServerTickEvents.END_SERVER_TICK.register(IxmeLix::tick);
        // The test command is registered only when TestPlayers.ENABLED is true.
        if (TestPlayers.ENABLED)
            CommandRegistrationCallback.EVENT.register((d, ctx, env) -> TestPlayers.register(d));
        // After a respawn, a created character's derived stats are recomputed and the attribute
        // modifiers are applied to the new player entity. Health is refilled only when alive is
        // false, which is the death respawn, so the new maximum from level/apply is reached.
        // Clearing lastHud forces a fresh HUD send.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, player, alive) -> {
            if (!isCreated(player)) return;
            runFunction(player, "dnd:level/apply");
            applyStats(player);
            if (!alive) player.setHealth(player.getMaxHealth());
            lastHud.remove(player.getUUID());
        });

        // Runs on every entity load in every server level, including entities loaded again with
        // their chunk.
        ServerEntityEvents.ENTITY_LOAD.register(IxmeLix::onEntityLoad);

        // Character creation lock: before rolling, everything is off-limits in survival.
        AttackBlockCallback.EVENT.register((p, w, h, pos, dir) -> lockResult(p));
        // Created players first break invisibility and notify Fighter. The return value still
        // comes from lockResult, which gives PASS for them, so the vanilla attack goes ahead.
        // Uncreated survival players get FAIL.
        AttackEntityCallback.EVENT.register((p, w, h, e, r) -> {
            if (p instanceof ServerPlayer sp && isCreated(sp)) {
                onAttack(sp);
                Fighter.onAttack(sp, e);
            }
            return lockResult(p);
        });
        // Blocks block use only for uncreated survival players; for everyone else PASS lets
        // vanilla handle it.
        UseBlockCallback.EVENT.register((p, w, h, r) -> lockResult(p));
        // A goat horn that isn't on cooldown fires Backgrounds.goatHorn but still falls through to
        // PASS, so the vanilla horn use happens too. A healer's kit used on oneself returns
        // SUCCESS, which stops further handling of the use.
        UseItemCallback.EVENT.register((p, w, h) -> {
            if (p instanceof ServerPlayer sp && isCreated(sp)) {
                var held = sp.getItemInHand(h);
                if (held.is(net.minecraft.world.item.Items.GOAT_HORN)
                        && !sp.getCooldowns().isOnCooldown(held))
                    Backgrounds.goatHorn(sp);
                if (Backgrounds.healersKit(sp, sp, held)) return InteractionResult.SUCCESS;
            }
            return lockResult(p);
        });
        // Entity use never applies the creation lock; it only catches a healer's kit used on a
        // living target and returns PASS otherwise.
        UseEntityCallback.EVENT.register((p, w, h, e, r) -> {
            if (p instanceof ServerPlayer sp && isCreated(sp) && e instanceof LivingEntity le
                    && Backgrounds.healersKit(sp, le, sp.getItemInHand(h)))
                return InteractionResult.SUCCESS;
            return InteractionResult.PASS;
        });
    }

    // ---- Scoreboard helpers --------------------------------------------------

    public static int score(ServerPlayer player, String objective) {
        // Both a missing objective (for example when the data pack isn't loaded) and a missing
        // score read as 0, so callers can't tell unset from zero.
        var scoreboard = player.level().getServer().getScoreboard();
        var obj = scoreboard.getObjective(objective);
        if (obj == null) return 0;
        ReadOnlyScoreInfo info = scoreboard.getPlayerScoreInfo(player, obj);
        return info == null ? 0 : info.value();
    }

    /**
     * Public entry to set for other classes; it has the same silent no-op when the objective is
     * missing.
     */
    public static void setScore(ServerPlayer player, String objective, int value) {
        set(player, objective, value);
    }

    /**
     * Does nothing when the objective doesn't exist, so writes are lost in a world without the
     * data pack's objectives.
     */
    private static void set(ServerPlayer player, String objective, int value) {
        var scoreboard = player.level().getServer().getScoreboard();
        var obj = scoreboard.getObjective(objective);
        if (obj != null) scoreboard.getOrCreatePlayerScore(player, obj).set(value);
    }

    /** Adds to a score directly on the scoreboard, without going through a command. */
    public static void addScore(ServerPlayer player, String objective, int delta) {
        // Creates the score at its default before adding, and does nothing when the objective is
        // missing.
        var scoreboard = player.level().getServer().getScoreboard();
        var obj = scoreboard.getObjective(objective);
        if (obj != null) scoreboard.getOrCreatePlayerScore(player, obj).add(delta);
    }

    /**
     * Only a value of exactly 1 counts as created. A missing dnd.rolled objective reads as 0, so
     * then every survival player stays locked.
     */
    public static boolean isCreated(ServerPlayer player) {
        return score(player, "dnd.rolled") == 1;
    }

    /**
     * FAIL cancels the interaction and PASS lets other handlers and vanilla carry on. Creative and
     * spectator players are never locked.
     */
    private static InteractionResult lockResult(Player player) {
        if (player instanceof ServerPlayer sp
                && !sp.isCreative() && !sp.isSpectator() && !isCreated(sp)) {
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /** On join, warns the player when the world lacks the data pack or its
     *  version doesn't match the mod's. */
    private static void warnDataPack(MinecraftServer server, ServerPlayer player) {
        // The version comes from this mod's metadata, or "?" when the container can't be found.
        var funcs = server.getFunctions();
        String version = FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
        String problem = null;
        // The first check is whether any data pack is present at all. Only when dnd:load exists is
        // the version marker checked, so at most one warning is sent.
        if (funcs.get(Identifier.parse("dnd:load")).isEmpty()) {
            problem = "this world doesn't have the Dungeons & Crafting data pack, "
                    + "so levels, classes and spells won't work. Add "
                    + "\"Dungeons & Crafting Data Pack.zip\" to the world's datapacks folder "
                    + "(Builds/INSTALL.md), then /reload.";
        } else if (funcs.get(Identifier.parse("dnd:meta/v" + version.replace('.', '_'))).isEmpty()) {
            // The marker function name is built from the version with dots turned into
            // underscores, for example version 2.1.0 looks for dnd:meta/v2_1_0.
            problem = "this world's data pack is a different version from the mod (" + version
                    + "). Replace it with the matching \"Dungeons & Crafting Data Pack.zip\", then /reload.";
        }
        // Both functions exist, so nothing is logged or sent.
        if (problem == null) return;
        LOG.warn("Data pack check for {}: {}", player.getName().getString(), problem);
        player.sendSystemMessage(Component.literal("⚠ Dungeons & Crafting: " + problem)
                .withStyle(s -> s.withColor(0xFF7A7A)));
    }

    /** Runs a data-pack function as the player, with output suppressed. */
    static void runFunction(ServerPlayer player, String fn) {
        // Does nothing when the function isn't loaded. The source stack is bound to the player's
        // entity, position, rotation and level, so @s and relative coordinates in the function
        // resolve to this player. Suppressed output keeps command feedback out of chat.
        MinecraftServer server = player.level().getServer();
        server.getFunctions().get(Identifier.parse(fn)).ifPresent(f ->
                server.getFunctions().execute(f, server.createCommandSourceStack()
                        .withEntity(player)
                        .withPosition(player.position())
                        .withRotation(player.getRotationVector())
                        .withLevel(player.level())
                        .withSuppressedOutput()));
    }

    // ---- Net handlers ---------------------------------------------------------

    private static void handleAction(ServerPlayer player, Net.ActionPayload p) {
        // ASI / feat requests are logged.
        if (p.action() == ASI || p.action() == FEAT)
            LOG.info("{} sent action {} args {} (created={})", player.getName().getString(),
                    p.action(), java.util.Arrays.toString(p.args()), isCreated(player));
        // Unknown action numbers are ignored. The length checks on args come before any index into
        // the array, so a short payload only skips the action. Most actions require a created
        // character; HUD_MODE, CHOOSE_RACE and CAST_WORN don't. After a change the sheet is
        // resent so the client sees the new state, and SELECT_SPELL sends the sheet from inside
        // selectSpell.
        switch (p.action()) {
            case REQUEST_SHEET -> sendSheet(player, false);
            // rollSets itself refuses a second roll, so repeated requests only resend the sheet.
            case ROLL -> { rollSets(player); sendSheet(player, false); }
            case FINALIZE -> finalizeCharacter(player, p.args());
            case SECOND_WIND -> { if (isCreated(player)) runFunction(player, "dnd:fighter/second_wind"); }
            case ACTION_SURGE -> { if (isCreated(player)) runFunction(player, "dnd:fighter/action_surge"); }
            case REROLL -> { reroll(player); sendSheet(player, false); }
            case LEARN -> { if (isCreated(player) && p.args().length == 1) learn(player, p.args()[0]); sendSheet(player, false); }
            case PREPARE -> { if (isCreated(player) && p.args().length == 1) prepare(player, p.args()[0]); sendSheet(player, false); }
            case SELECT_SPELL -> { if (isCreated(player) && p.args().length == 1) selectSpell(player, p.args()[0]); }
            case ASI -> { if (isCreated(player) && p.args().length == 2) asi(player, p.args()[0], p.args()[1]); sendSheet(player, false); }
            case FEAT -> { if (isCreated(player) && p.args().length == 3) feat(player, p.args()[0], p.args()[1], p.args()[2]); sendSheet(player, false); }
            case SHOVE -> { if (isCreated(player)) runFunction(player, "dnd:feat/shove"); }
            // Any argument other than 1 stores 0, so the HUD mode is always 0 or 1.
            case HUD_MODE -> { if (p.args().length == 1) set(player, "dnd.hudmode", p.args()[0] == 1 ? 1 : 0); }
            case FIGHTING_STYLE -> { if (isCreated(player) && p.args().length == 1) fightingStyle(player, p.args()[0]); sendSheet(player, false); }
            case SUBCLASS -> { if (isCreated(player) && p.args().length == 1) subclass(player, p.args()[0]); sendSheet(player, false); }
            case RACIAL -> { if (isCreated(player)) RaceServer.useAbility(player); }
            case CHOOSE_RACE -> { if (p.args().length == 2) RaceServer.choose(player, p.args()[0], p.args()[1]); sendSheet(player, false); }
            case CLASS_ABILITY -> { if (isCreated(player) && p.args().length == 1) Classes.ability(player, p.args()[0]); }
            case CLASS_OPTION -> { if (isCreated(player) && p.args().length == 1) classOption(player, p.args()[0]); sendSheet(player, false); }
            case CAST_WORN -> { if (p.args().length == 1) Worn.key(player, p.args()[0] == 1); }
            case CHOOSE_BACKGROUND -> { if (isCreated(player) && p.args().length == 1) Backgrounds.choose(player, p.args()[0]); sendSheet(player, false); }
            default -> {}
        }
    }

    /**
     * Shows the text as an action-bar overlay, not in chat.
     */
    private static void tell(ServerPlayer player, String msg) {
        player.sendOverlayMessage(Component.literal(msg));
    }

    // ---- Spell list --------------------------------------------------------------
    // Spell masks span several objectives of 31 bits each: spell i lives in bit i % 31
    // of objective base, base2, base3, ... chosen by i / 31. Reads use >>> so the
    // sign bit never spreads into other bits.

    static String maskObj(String base, int spell) {
        int board = spell / SpellData.MASK_BITS;
        return board == 0 ? base : base + (board + 1);
    }

    static boolean spellBit(ServerPlayer player, String base, int spell) {
        // Negative ids always read as false. Example: a score of 10 (binary 1010) and spell 3 give
        // (10 >>> 3) & 1 = 1, so the spell is set.
        return spell >= 0 && (score(player, maskObj(base, spell)) >>> (spell % SpellData.MASK_BITS) & 1) == 1;
    }

    /**
     * Read-modify-write of one bit, with the other 30 bits of the objective left as they were.
     */
    static void setSpellBit(ServerPlayer player, String base, int spell, boolean known) {
        String objective = maskObj(base, spell);
        int bit = 1 << (spell % SpellData.MASK_BITS);
        int value = score(player, objective);
        set(player, objective, known ? value | bit : value & ~bit);
    }

    /**
     * Only class 1 learns this way, and only spells in range that SpellLists allows for the
     * subclass and that aren't known yet. Cantrips use up dnd.learnc; levelled spells use up
     * dnd.learn and also need a level no higher than dnd.maxlvl. Every refusal returns before any
     * score changes, and the counter is lowered before the known bit is set.
     */
    private static void learn(ServerPlayer player, int spell) {
        if (score(player, "dnd.class") != 1 || spell < 0
                || spell >= SpellData.count()) return;
        if (!SpellLists.wizardLearnable(score(player, "dnd.sub"), spell)) return;
        if (spellBit(player, "dnd.known", spell)) return;
        int level = SpellData.LEVEL[spell];
        if (level == 0) {
            if (score(player, "dnd.learnc") <= 0) { tell(player, "No cantrips left to learn."); return; }
            set(player, "dnd.learnc", score(player, "dnd.learnc") - 1);
        } else {
            if (score(player, "dnd.learn") <= 0) { tell(player, "No spells left to learn this level."); return; }
            if (level > score(player, "dnd.maxlvl")) { tell(player, "You need level " + level + " spell slots to learn that."); return; }
            set(player, "dnd.learn", score(player, "dnd.learn") - 1);
            // The dnd.mi flag is used up by the first 1st-level spell learned while it is set;
            // that spell gets both its freeall and its free bit.
            if (level == 1 && score(player, "dnd.mi") == 1) { // pending free 1st-level spell: mark it free
                setSpellBit(player, "dnd.freeall", spell, true);
                setSpellBit(player, "dnd.free", spell, true);
                set(player, "dnd.mi", 0);
            }
        }
        setSpellBit(player, "dnd.known", spell, true);
        tell(player, "Learned " + SpellData.NAME[spell] + ".");
    }

    // ---- Focus books ---------------------------------------------------------------
    // A focus is any item whose custom_data carries the "dnd_book" marker.
    // Z/X switch the active spell, hold Use to cast.

    static boolean isBook(ItemStack stack) {
        // Empty stacks and items without custom data are never foci; the marker byte must be
        // exactly 1.
        if (stack.isEmpty()) return false;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd != null && cd.copyTag().getByteOr("dnd_book", (byte) 0) == 1;
    }

    /** The spellcasting focus in main or off hand, else a worn one. */
    private static ItemStack heldBook(ServerPlayer player) {
        // The main hand wins over the off hand, and the off hand over a worn focus.
        if (isBook(player.getMainHandItem())) return player.getMainHandItem();
        if (isBook(player.getOffhandItem())) return player.getOffhandItem();
        return Worn.focus(player);
    }

    /** The focus that the sheet's spell pages edit: the main-hand focus, else a worn one. */
    private static ItemStack pageFocus(ServerPlayer player) {
        // Unlike heldBook this ignores the off hand, so the sheet always edits either the
        // main-hand focus or the worn one.
        return isBook(player.getMainHandItem()) ? player.getMainHandItem() : Worn.focus(player);
    }

    /** Writes a changed worn focus back to its trinket slot. */
    private static void saved(ServerPlayer player, ItemStack stack) {
        // The test is identity, not equality: only the very object returned by Worn.focus is
        // written back. Stacks in a hand were already changed in place by stack.set.
        if (Worn.TRINKETS && !stack.isEmpty() && stack == Worn.focus(player))
            TrinketsCompat.writeBack(player, stack);
    }

    /** Prepared spell ids stored in the focus's custom_data "prep" array. */
    static int[] prepOf(ItemStack stack) {
        // Needs the stack to carry custom data, which isBook makes sure of. A missing "prep" array
        // gives an empty array, and the result is read from a copied tag.
        return stack.get(DataComponents.CUSTOM_DATA).copyTag().getIntArray("prep").orElse(new int[0]);
    }

    /**
     * Levels 4 and up all get the suffix "th", for example 9 becomes "9th".
     */
    private static String ordinal(int level) {
        return switch (level) {
            case 0 -> "cantrip";
            case 1 -> "1st";
            case 2 -> "2nd";
            case 3 -> "3rd";
            default -> level + "th";
        };
    }

    /** Rewrites a focus with the given prepared spells: deduped, sorted by spell level
     *  then id, selection wrapped into range, item model and lore rebuilt. */
    private static void writeBook(ItemStack stack, int[] ids, int keepSel) {
        // Drop invalid ids, dedupe, sort by level then id.
        int[] prep = java.util.Arrays.stream(ids)
                .filter(id -> id >= 0 && id < SpellData.count())
                .distinct().boxed()
                .sorted(java.util.Comparator.comparingInt((java.lang.Integer id) -> SpellData.LEVEL[id]).thenComparingInt(id -> id))
                .mapToInt(Integer::intValue).toArray();
        // The caller must pass a stack that has custom data. The tag is a copy, so nothing on the
        // stack changes until CUSTOM_DATA is set again at the end.
        CompoundTag tag = java.util.Objects.requireNonNull(stack.get(DataComponents.CUSTOM_DATA)).copyTag();
        // The selection wraps into range, for example keepSel -1 with three spells gives 2 and
        // keepSel 5 gives 2; with no spells it is 0.
        int sel = prep.length == 0 ? 0 : Math.floorMod(keepSel, prep.length);
        tag.putIntArray("prep", prep);
        tag.putInt("sel", sel);
        java.util.List<Component> lore = new java.util.ArrayList<>();
        // Foci with no dnd_kind are treated as "book", which also picks the empty model in
        // emptyModel.
        String kind = tag.getStringOr("dnd_kind", "book");
        // With nothing prepared, the spell key and the dnd_focus marker are removed, so the stack
        // no longer counts as a focus being cast in applyStats' War Caster check.
        if (prep.length == 0) {
            tag.remove("dnd_spell");
            tag.remove("dnd_focus");
            stack.set(DataComponents.ITEM_MODEL, Identifier.parse(emptyModel(kind)));
            lore.add(Component.literal("No spells prepared. Open the Character Sheet (K).")
                    .withStyle(s -> s.withColor(0xAAAAAA).withItalic(false)));
        } else {
            // The selected spell picks the item model dnd:<kind>/<spell>.
            String current = SpellData.KEY[prep[sel]];
            tag.putString("dnd_spell", current);
            tag.putByte("dnd_focus", (byte) 1);
            // Example: kind "arcane" with the selected spell key K gives the item model
            // dnd:arcane/K.
            stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("dnd", kind + "/" + current));
            lore.add(Component.literal("Prepared spells:")
                    .withStyle(s -> s.withColor(0xB9A7E8).withItalic(false)));
            for (int k = 0; k < prep.length; k++) {
                int spell = prep[k];
                boolean selected = k == sel;
                // The selected entry is marked with "> " and the others are indented to match.
                lore.add(Component.literal((selected ? "> " : "  ") + SpellData.NAME[spell]
                        + "  (" + ordinal(SpellData.LEVEL[spell]) + ")")
                        .withStyle(s -> s.withColor(selected ? 0xFFFFFF : 0x9A9AAA).withItalic(false)));
            }
            lore.add(Component.literal("Z / X: switch spell. Hold Use to cast.")
                    .withStyle(s -> s.withColor(0x666677).withItalic(false)));
        }
        // Both components are replaced as a whole, so old lore and old prep entries don't survive.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(lore));
    }

    /**
     * Unknown kinds fall back to a writable book model.
     */
    private static String emptyModel(String kind) {
        return switch (kind) {
            case "holy" -> "minecraft:totem_of_undying";
            case "arcane" -> "minecraft:amethyst_shard";
            case "druidic" -> "dnd:focus_druidic";
            case "pact" -> "minecraft:ender_eye";
            case "instrument" -> "minecraft:goat_horn";
            default -> "minecraft:writable_book";
        };
    }

    /**
     * Asks SpellLists whether the spell uses up one of the focus's prepared or cantrip places for
     * this class, subclass and level.
     */
    private static boolean counts(ServerPlayer player, int spell) {
        return SpellLists.counts(score(player, "dnd.class"), score(player, "dnd.sub"),
                score(player, "dnd.level"), spellBit(player, "dnd.known", spell),
                spellBit(player, "dnd.freeall", spell), spell);
    }

    /** Name of the feature that always prepares this spell, or "". */
    static String always(ServerPlayer player, int spell) {
        // An empty string means the spell isn't always prepared; callers test isEmpty.
        return SpellLists.alwaysPrepared(score(player, "dnd.class"), score(player, "dnd.sub"),
                score(player, "dnd.level"), spellBit(player, "dnd.known", spell),
                spellBit(player, "dnd.freeall", spell), spell);
    }

    /** Reconciles a focus with what the player can prepare now: drops spells that are no
     *  longer available and adds every always-prepared one, keeping the selected spell. */
    static void syncFocus(ServerPlayer player, ItemStack stack) {
        // Non-foci, empty stacks included, return at once, so hands can be passed without checking
        // them first.
        if (!isBook(stack)) return;
        int cls = score(player, "dnd.class");
        int sub = score(player, "dnd.sub");
        int level = score(player, "dnd.level");
        int maxLevel = score(player, "dnd.maxlvl");
        int[] have = prepOf(stack);
        java.util.List<Integer> want = new java.util.ArrayList<>();
        // Keeps the spells already in the book that are in range, not repeated and still
        // available, in their stored order.
        for (int spell : have)
            if (spell >= 0 && spell < SpellData.count() && !want.contains(spell)
                    && SpellLists.available(cls, sub, level, maxLevel, spellBit(player, "dnd.known", spell),
                    spellBit(player, "dnd.freeall", spell), spell, score(player, "dnd.opts")))
                want.add(spell);
        // Adds every spell that some feature always prepares, even if it wasn't in the book.
        for (int spell = 0; spell < SpellData.count(); spell++)
            if (!want.contains(spell) && !always(player, spell).isEmpty()) want.add(spell);
        int[] fixed = want.stream().mapToInt(Integer::intValue).toArray();
        // have comes from a copied tag, so sorting it in place doesn't touch the stack. Duplicates
        // or invalid ids in the stored array make the sets differ, so they get rewritten out.
        java.util.Arrays.sort(have);
        int[] check = fixed.clone();
        java.util.Arrays.sort(check);
        if (java.util.Arrays.equals(have, check)) return; // same set of spells: nothing to do
        // writeBook re-sorts; re-seat the selection on the same spell by id.
        int[] oldPrep = prepOf(stack);
        int oldSel = java.util.Objects.requireNonNull(stack.get(DataComponents.CUSTOM_DATA)).copyTag().getIntOr("sel", 0);
        int current = oldPrep.length == 0 ? -1 : oldPrep[Math.floorMod(oldSel, oldPrep.length)];
        // The first write sorts with selection 0; the loop then finds current's new index and
        // writes again with it. Example: old prep [7, 3] with sel 0 points at 7; if both share a
        // level the sorted list is [3, 7], so it is rewritten with sel 1. If current was dropped,
        // the selection stays 0.
        writeBook(stack, fixed, 0);
        int[] now = prepOf(stack);
        for (int i = 0; i < now.length; i++) {
            if (now[i] == current) { writeBook(stack, now, i); break; }
        }
        saved(player, stack);
    }

    /** Prepares or unprepares a spell in the page focus. */
    static void prepare(ServerPlayer player, int spell) {
        // Toggles the spell in the focus that the sheet pages show.
        ItemStack stack = pageFocus(player);
        if (stack.isEmpty()) {
            tell(player, "Hold your spellcasting focus in your main hand (or wear it) to prepare spells.");
            return;
        }
        int cls = score(player, "dnd.class");
        int sub = score(player, "dnd.sub");
        // Spells that aren't available are ignored without any message.
        if (!SpellLists.available(cls, sub, score(player, "dnd.level"), score(player, "dnd.maxlvl"),
                spellBit(player, "dnd.known", spell), spellBit(player, "dnd.freeall", spell), spell,
                score(player, "dnd.opts"))) return; // not learned or beyond unlocked slots
        String always = always(player, spell);
        if (!always.isEmpty()) { // always-prepared: reconcile the book, tell why
            syncFocus(player, stack);
            tell(player, SpellData.NAME[spell] + " is always prepared (" + always + ").");
            return;
        }
        int[] prep = prepOf(stack);
        // The old index is kept, and writeBook wraps it. Removing a spell can therefore move the
        // selection: prep [2, 5, 9] with sel 2, minus 5, gives [2, 9] and sel wraps to 0.
        int sel = java.util.Objects.requireNonNull(stack.get(DataComponents.CUSTOM_DATA)).copyTag().getIntOr("sel", 0);
        int[] next;
        // Removing a spell has no combat or cap check; only adding one does.
        if (java.util.Arrays.stream(prep).anyMatch(q -> q == spell)) {
            next = java.util.Arrays.stream(prep).filter(q -> q != spell).toArray();
        } else {
            // List casters can't change their prepared spells during combat.
            if (SpellLists.fromList(cls, sub) && Fighter.inCombat(player)) {
                tell(player, "You can't change your prepared spells mid-fight.");
                return;
            }
            // Spells that count against the focus are capped by dnd.cantmax / dnd.prepmax.
            if (counts(player, spell)) {
                boolean cantrip = SpellData.LEVEL[spell] == 0;
                int max = score(player, cantrip ? "dnd.cantmax" : "dnd.prepmax");
                long have = java.util.Arrays.stream(prep)
                        .filter(q -> q >= 0 && q < SpellData.count() && (SpellData.LEVEL[q] == 0) == cantrip && counts(player, q))
                        .count();
                if (have >= max) {
                    tell(player, "This focus is full: " + have + "/" + max + (cantrip ? " cantrips." : " prepared spells."));
                    return;
                }
            }
            // Appended at the end; writeBook sorts it into place.
            next = java.util.Arrays.copyOf(prep, prep.length + 1);
            next[next.length - 1] = spell;
        }
        writeBook(stack, next, sel);
        saved(player, stack);
    }

    /**
     * Only the sign of dir matters, so any positive value steps forward and any negative one steps
     * back. The book is reconciled first so the cycle runs over the current set.
     */
    static void selectSpell(ServerPlayer player, int dir) {
        ItemStack stack = heldBook(player);
        if (stack.isEmpty()) return;
        syncFocus(player, stack);
        int[] prep = prepOf(stack);
        if (prep.length == 0) { tell(player, "No spells prepared in this book. Open the Character Sheet (K)."); return; }
        int sel = java.util.Objects.requireNonNull(stack.get(DataComponents.CUSTOM_DATA)).copyTag().getIntOr("sel", 0);
        // Example: four prepared spells, sel 0 and dir -5 give floorMod(-1, 4) = 3.
        sel = Math.floorMod(sel + Integer.signum(dir), prep.length);
        writeBook(stack, prep, sel);
        saved(player, stack);
        // Read back from the stack so the index matches the order writeBook stored.
        int spell = prepOf(stack)[sel];
        tell(player, SpellData.NAME[spell] + "  (" + ordinal(SpellData.LEVEL[spell]) + ")   "
                + (sel + 1) + "/" + prep.length);
        sendSheet(player, false);
    }

    // ---- Feats + Ability Score Improvement ---------------------------------------------

    /** The player's feats as one 64-bit mask built from dnd.feats and dnd.feats2. */
    public static long feats(ServerPlayer player) {
        // The two objectives are combined by FeatData.mask into one long.
        return FeatData.mask(score(player, "dnd.feats"), score(player, "dnd.feats2"));
    }

    public static boolean hasFeat(ServerPlayer player, int feat) {
        return FeatData.has(feats(player), feat);
    }

    private static void addFeat(ServerPlayer player, int feat) {
        // FeatData names the objective for this feat and the bit within it; the bit is OR-ed in,
        // so adding a feat twice changes nothing.
        String objective = FeatData.objective(feat);
        set(player, objective, score(player, objective) | (1 << FeatData.bitIn(feat)));
    }

    /**
     * b below 0 means +2 to a; otherwise a and b must differ and each gets +1. No ability may go
     * above 20. Example: STR 19 with +2 is refused, while STR 19 +1 with DEX 14 +1 works. One
     * dnd.asi choice is used up only after the scores have changed.
     */
    private static void asi(ServerPlayer player, int a, int b) {
        LOG.info("{} Ability Score Improvement request: a={} b={} (choices left {})",
                player.getName().getString(), a, b, score(player, "dnd.asi"));
        if (score(player, "dnd.asi") <= 0) { tell(player, "No Ability Score Improvements waiting."); return; }
        // a must be 0 to 5; b may be any negative value for the +2 choice.
        if (a < 0 || a > 5 || b > 5 || a == b) { tell(player, "Pick +2 for one ability, or +1 for two different abilities."); return; }
        int cap = Sheet.CAP;
        String msg;
        if (b < 0) { // +2 in one ability
            int oldA = score(player, Sheet.ABILITY_OBJ[a]);
            if (oldA + 2 > cap) { tell(player, Sheet.ABILITY[a] + " can't go above " + cap + "."); return; }
            set(player, Sheet.ABILITY_OBJ[a], oldA + 2);
            msg = Sheet.ABILITY[a] + " +2";
        } else { // +1 in two
            int oldA = score(player, Sheet.ABILITY_OBJ[a]);
            int oldB = score(player, Sheet.ABILITY_OBJ[b]);
            if (oldA + 1 > cap || oldB + 1 > cap) { tell(player, "Abilities can't go above " + cap + "."); return; }
            set(player, Sheet.ABILITY_OBJ[a], oldA + 1);
            set(player, Sheet.ABILITY_OBJ[b], oldB + 1);
            msg = Sheet.ABILITY[a] + " +1, " + Sheet.ABILITY[b] + " +1";
        }
        set(player, "dnd.asi", score(player, "dnd.asi") - 1);
        runFunction(player, "dnd:level/apply"); // recompute the derived stats
        player.sendSystemMessage(Component.literal("★ Ability Score Improvement: " + msg)
                .withStyle(s -> s.withColor(0xFFD86B)));
        LOG.info("{} Ability Score Improvement applied: {}", player.getName().getString(), msg);
    }

    /**
     * Feats and Ability Score Improvements draw on the same dnd.asi counter. Checks run in a fixed
     * order (counter, id, level, class, ability minimums, repeats, element), and each refusal
     * returns before any score is written.
     */
    private static void feat(ServerPlayer player, int feat, int ability, int elem) {
        LOG.info("{} feat request: feat={} ability={} element={} (choices left {})",
                player.getName().getString(), feat, ability, elem, score(player, "dnd.asi"));
        if (score(player, "dnd.asi") <= 0) { tell(player, "No feat choices waiting."); return; }
        if (feat < 0 || feat >= FeatData.count()) return;
        // Prerequisites: level and class.
        if (score(player, "dnd.level") < FeatData.MIN_LEVEL[feat]) {
            tell(player, FeatData.NAME[feat] + " requires level "
                    + FeatData.MIN_LEVEL[feat] + ".");
            return;
        }
        if (!FeatData.forClass(feat, score(player, "dnd.class"))) {
            tell(player, FeatData.NAME[feat]
                    + (FeatData.castsSpells(feat) ? " requires the Spellcasting feature (Wizard)."
                                                  : " requires Fighter training."));
            return;
        }
        // Ability-score prerequisites (minimum scores in the listed abilities).
        int[] scores = new int[6];
        for (int x = 0; x < 6; x++) scores[x] = score(player, Sheet.ABILITY_OBJ[x]);
        String prereq = FeatData.prereqMissing(feat, scores);
        if (prereq != null) {
            tell(player, FeatData.NAME[feat] + " requires " + prereq + ".");
            return;
        }
        // Only repeatable feats may be taken more than once.
        if (hasFeat(player, feat) && !FeatData.REPEATABLE[feat]) {
            tell(player, "You already have " + FeatData.NAME[feat] + "."); return;
        }
        int adept = score(player, "dnd.adept");
        // Feat 0 needs an element index in range that isn't already set in dnd.adept; otherwise it
        // returns without a message.
        if (feat == 0
                && (elem < 0 || elem >= FeatData.ELEMENT.length
                    || (adept & FeatData.ELEMENT_BIT[elem]) != 0)) return;

            // +1 feats raise a chosen allowed ability below the cap; when every allowed
            // ability is capped the feat is taken without the +1.
            boolean maxedApplies = false;
            // Example: a feat allowing STR or DEX with cap 20, while both are 20, gives couldRaise
            // false. With no ability named it is taken without the +1, except feat 23, which
            // always asks for an ability.
            if (FeatData.plusOne(feat)) {
                int cap = FeatData.abilityCap(feat);
                int allowed = FeatData.plusAbilities(feat);
                boolean couldRaise = false;
                for (int ab = 0; ab < 6; ab++)
                    if (((allowed >> ab) & 1) == 1
                            && score(player, Sheet.ABILITY_OBJ[ab]) + 1 <= cap) couldRaise = true;
                if (ability < 0) {
                    if (couldRaise || feat == 23) {
                        // Some ability can still rise (or feat 23 needs one named): ask which.
                        tell(player, "Choose which ability " + FeatData.NAME[feat] + " improves."); return;
                    }
                    maxedApplies = true; // every allowed ability is capped: no +1
                } else {
                    // The named ability must be one the feat's allowed mask has set; otherwise it
                    // returns without a message.
                    if (ability > 5 || (((allowed >> ability) & 1) == 0)) return;
                    int oldAb = score(player, Sheet.ABILITY_OBJ[ability]);
                    if (oldAb + 1 <= cap) set(player, Sheet.ABILITY_OBJ[ability], oldAb + 1);
                    else if (feat == 23) maxedApplies = true; // no +1, the save still applies
                    else { tell(player, Sheet.ABILITY[ability] + " can't go above " + cap + "."); return; }
                    // Feat 23 also records the chosen ability as a bit in dnd.resil, which the
                    // sheet sends as save bits.
                    if (feat == 23)
                        set(player, "dnd.resil", score(player, "dnd.resil") | (1 << ability));
                }
            }
            // Commits in order: feat bit, element bit for feat 0, one dnd.asi used, the feat's own
            // data-pack function, then level/apply to recompute the derived stats.
            addFeat(player, feat);
            if (feat == 0)
                set(player, "dnd.adept", adept | FeatData.ELEMENT_BIT[elem]);
            set(player, "dnd.asi", score(player, "dnd.asi") - 1);
            runFunction(player, "dnd:feat/apply/" + FeatData.KEY[feat]);
            runFunction(player, "dnd:level/apply"); // recompute the derived stats
            tell(player, "Feat gained: " + FeatData.NAME[feat]
                    + (feat == 0 ? " (" + FeatData.ELEMENT[elem] + ")" : "")
                    + (feat == 23 ? " (" + Sheet.ABILITY[ability] + " saves)" : "")
                    + (maxedApplies ? " (abilities maxed: no +1)" : ""));
    }

    /** Fighting Style pick, stored like a feat. */
    private static void fightingStyle(ServerPlayer player, int style) {
        // Both the class and the style id must qualify, or it returns without a message.
        if (!FeatData.hasFightingStyle(score(player, "dnd.class")) || !FeatData.isStyle(style)) return;
        if (score(player, "dnd.fsp") <= 0) { tell(player, "No Fighting Style choice waiting."); return; }
        if (hasFeat(player, style)) { tell(player, "You already have " + FeatData.NAME[style] + "."); return; }
        // The pick is recorded by raising dnd.fsu; dnd.fsp itself isn't changed here.
        addFeat(player, style);
        set(player, "dnd.fsu", score(player, "dnd.fsu") + 1);
        runFunction(player, "dnd:level/apply");
        player.sendSystemMessage(Component.literal("⚔ Fighting Style: " + FeatData.NAME[style])
                .withStyle(s -> s.withColor(0xFFB347)));
    }

    /** Picks one of the class's optional features, stored as a bit in dnd.opts. */
    static void classOption(ServerPlayer player, int opt) {
        // Checks run in order: index in range, a choice waiting for this level, not already taken,
        // level reached, prerequisite option held.
        int cls = score(player, "dnd.class");
        int level = score(player, "dnd.level");
        int mask = score(player, "dnd.opts");
        if (opt < 0 || opt >= ClassData.optCount(cls)) return;
        if (ClassData.optPending(cls, level, mask) <= 0) {
            tell(player, "No " + ClassData.OPT_TITLE[cls] + " choice waiting."); return;
        }
        if (((mask >> opt) & 1) == 1) {
            tell(player, "You already have " + ClassData.OPT_NAME[cls][opt] + "."); return;
        }
        if (level < ClassData.OPT_LEVEL[cls][opt]) {
            tell(player, ClassData.OPT_NAME[cls][opt] + " needs level "
                    + ClassData.OPT_LEVEL[cls][opt] + ".");
            return;
        }
        int req = ClassData.OPT_REQ[cls][opt];
        // A negative OPT_REQ means the option has no prerequisite.
        if (req >= 0 && ((mask >> req) & 1) == 0) {
            tell(player, ClassData.OPT_NAME[cls][opt] + " needs "
                    + ClassData.OPT_NAME[cls][req] + ".");
            return;
        }
        // Sets the option's bit, recomputes the stats and lets Classes.updateMax adjust its
        // maximums.
        mask |= 1 << opt;
        set(player, "dnd.opts", mask);
        runFunction(player, "dnd:level/apply");
        Classes.updateMax(player);
        player.sendSystemMessage(Component.literal("✦ " + ClassData.OPT_TITLE[cls] + ": "
                + ClassData.OPT_NAME[cls][opt])
                .withStyle(s -> s.withColor(ClassData.COLOR[cls])));
    }


    /** Subclass choice: once, from level 3, among the subclasses that are ready. */
    private static void subclass(ServerPlayer player, int sub) {
        // A subclass can be picked only once, from level 3 on, because dnd.sub must still be 0.
        int cls = score(player, "dnd.class");
        if (score(player, "dnd.level") < 3 || score(player, "dnd.sub") != 0) return;
        if (!ClassData.subPickable(cls, sub) || !ClassData.SUB_READY[cls][sub]) return;
        set(player, "dnd.sub", sub);
        runFunction(player, "dnd:level/apply");
        Classes.updateMax(player);
        // A non-caster class whose subclass brings a spell list gets a focus.
        if (SpellLists.listClass(cls, sub) != 0 && !ClassData.caster(cls))
            runFunction(player, "dnd:give/focus");
        player.sendSystemMessage(Component.literal("♛ Subclass: " + ClassData.subName(cls, sub))
                .withStyle(s -> s.withColor(0xFFD86B)));
        player.sendSystemMessage(Component.literal("  " + ClassData.SUB_SUMMARY[cls][sub])
                .withStyle(s -> s.withColor(0xAAAAAA)));
    }

    // ---- Rolling -----------------------------------------------------------------

    /** Rolls 3 sets of 6 values (4 dice, lowest dropped), once per creation. */
    private static void rollSets(ServerPlayer player) {
        // dnd.rs of 1 marks sets already rolled and not yet used, so rolling twice in a row is
        // refused.
        if (isCreated(player) || score(player, "dnd.rs") == 1) return; // already rolled / created
        RandomSource rng = player.getRandom();
        for (int set = 0; set < 3; set++) {
            for (int stat = 0; stat < 6; stat++) {
                int sum = 0, min = 7;
                for (int d = 0; d < 4; d++) {
                    // nextInt(5) gives 0 to 4, so each die is 2 to 6 and a stat (best three of
                    // four) is 6 to 18. Example: dice 2, 5, 6, 3 sum to 16, minus the lowest 2
                    // gives 14.
                    int roll = 2 + rng.nextInt(5); // each die rolls 2-6
                    sum += roll;
                    min = Math.min(min, roll);
                }
                set(player, "dnd.r" + (set * 6 + stat + 1), sum - min);
            }
        }
        set(player, "dnd.rs", 1);
    }

    /** Throws away the current sets and rolls new ones, at most 3 times. */
    private static void reroll(ServerPlayer player) {
        // Only allowed between a roll and finalizing. Clearing dnd.rs lets rollSets pass its
        // guard, and the counter goes up after the new roll.
        if (isCreated(player) || score(player, "dnd.rs") != 1) return;
        if (score(player, "dnd.rerolls") >= Sheet.MAX_REROLLS) return; // 1 initial roll + up to 3 re-rolls
        set(player, "dnd.rs", 0);
        rollSets(player);
        set(player, "dnd.rerolls", score(player, "dnd.rerolls") + 1);
    }

    /** Applies the final choice. args: set, then for each ability the index of the rolled
     *  value it takes from that set, then class, race, height and an optional background. */
    private static void finalizeCharacter(ServerPlayer player, int[] args) {
        // Invalid input leaves every score unchanged and only resends the sheet.
        if (isCreated(player) || score(player, "dnd.rs") != 1 || args.length < 10) { sendSheet(player, false); return; }
        int set = args[0];
        int cls = args[7];
        int race = args[8], height = args[9];
        if (set < 0 || set > 2 || !ClassData.valid(cls) || !ClassData.READY[cls]
                || !Race.validHeight(race, height)) { sendSheet(player, false); return; }
        // The six indexes must be a permutation of 0 to 5, so each rolled value is used exactly
        // once.
        boolean[] used = new boolean[6];
        for (int i = 0; i < 6; i++) {
            int roll = args[1 + i];
            if (roll < 0 || roll > 5 || used[roll]) { sendSheet(player, false); return; }
            used[roll] = true;
        }
        // Example: set 1 with args[1] = 5 gives the first ability the value in dnd.r12 (1 * 6 + 5
        // + 1).
        for (int i = 0; i < 6; i++) {
            set(player, Sheet.ABILITY_OBJ[i], score(player, "dnd.r" + (set * 6 + args[1 + i] + 1)));
        }
        set(player, "dnd.class", cls);
        RaceServer.setRace(player, race, height);
        set(player, "dnd.rolled", 1);
        set(player, "dnd.rs", 0);
        // Removes the freeze at once instead of waiting for the next tick's applyStats.
        clearLock(player);
        runFunction(player, "dnd:character/finalize");
        // The background is optional: only an eleventh argument picks it.
        if (args.length > 10) Backgrounds.choose(player, args[10]); // optional background pick
        // A long rest fills the new character's class resources before the sheet is sent.
        Classes.longRest(player);
        sendSheet(player, false);
    }

    // Sheet payload layout:
    //   0 rolled, 1 class, 2-7 ability scores, 8 level, 9 xp, 10 next, 11 max hp,
    //   12 prof, 13 dc, 14 atk, 15 rs, 16-33 rolls (3 sets x 6), 34-42 slots,
    //   43-51 slot max, 52 sw, 53 swmax, 54 as, 55 asmax, 56 needs creation,
    //   57 rerolls left, 58-69 known, learn, learnc, prepmax, asi, feats, adept,
    //   free, freeall, recall, maxlvl, mi, 70 has page focus, 71 selection,
    //   72 prepared count, 73-104 prepared spell ids, 105 sub, 106 fsp, 107 indom,
    //   108 indmax, 109 hinsp, 110 feats2, 111 save bits (resil | class extras),
    //   112 race, 113 height, 114 race uses, 115 race max uses, 116 race cooldown s,
    //   117-120 cr1-4, 121-124 cm1-4, 125 class state, 126 background,
    //   127-133 known2, known3, free2, free3, freeall2, freeall3, cantmax,
    //   134 concentrated spell id+1 (0 = none), 135 opts, 136+ Sheet.MASK_OBJ_HIGH.
    public static void sendSheet(ServerPlayer player, boolean needsCreation) {
        // Fake players and clients that can't receive the sheet payload are skipped.
        if (player instanceof net.fabricmc.fabric.api.entity.FakePlayer
                || !ServerPlayNetworking.canSend(player, Net.SheetPayload.TYPE)) return;
        // The array size leaves indexes 136 to 141 for Sheet.MASK_OBJ_HIGH, so that array can have
        // at most six entries.
        int[] d = new int[Sheet.SIZE];
        d[Sheet.ROLLED] = score(player, "dnd.rolled");
        d[Sheet.CLASS] = score(player, "dnd.class");
        for (int i = 0; i < 6; i++) d[Sheet.STATS + i] = score(player, Sheet.ABILITY_OBJ[i]);
        d[Sheet.LEVEL] = score(player, "dnd.level");
        d[Sheet.XP] = score(player, "dnd.xp");
        d[Sheet.NEXT] = score(player, "dnd.next");
        // Maximum health is a float attribute and is rounded to a whole number.
        d[Sheet.HP_MAX] = Math.round(player.getMaxHealth());
        d[Sheet.PROF] = score(player, "dnd.prof");
        d[Sheet.DC] = score(player, "dnd.dc");
        d[Sheet.ATK] = score(player, "dnd.atk");
        d[Sheet.HAS_SETS] = score(player, "dnd.rs");
        for (int i = 0; i < 18; i++) d[Sheet.SETS + i] = score(player, "dnd.r" + (i + 1));
        for (int i = 0; i < 9; i++) {
            d[Sheet.SLOT + i] = score(player, "dnd.slot" + (i + 1));
            d[Sheet.SLOT_MAX + i] = score(player, "dnd.max" + (i + 1));
        }
        d[Sheet.SW] = score(player, "dnd.sw");
        d[Sheet.SW_MAX] = score(player, "dnd.swmax");
        d[Sheet.AS] = score(player, "dnd.as");
        d[Sheet.AS_MAX] = score(player, "dnd.asmax");
        d[Sheet.OPEN] = needsCreation ? 1 : 0;
        // Re-rolls left never go below 0.
        d[Sheet.REROLLS_LEFT] = Math.max(0, Sheet.MAX_REROLLS - score(player, "dnd.rerolls"));
        String[] spellbook = {"dnd.known", "dnd.learn", "dnd.learnc", "dnd.prepmax",
            "dnd.asi", "dnd.feats", "dnd.adept", "dnd.free", "dnd.freeall",
            "dnd.recall", "dnd.maxlvl", "dnd.mi"};
        // Fills indexes 58 to 69 in the order of the spellbook array above, matching the layout.
        for (int i = 0; i < spellbook.length; i++) d[Sheet.KNOWN + i] = score(player, spellbook[i]);
        // Higher spell mask objectives and the cantrip cap.
        String[] extrasBoards = {"dnd.known2", "dnd.known3", "dnd.free2", "dnd.free3",
                "dnd.freeall2", "dnd.freeall3", "dnd.cantmax"};
        for (int i = 0; i < extrasBoards.length; i++)
            d[Sheet.KNOWN2 + i] = score(player, extrasBoards[i]);
        for (int h = 0; h < Sheet.MASK_OBJ_HIGH.length; h++)
            d[Sheet.KNOWN4 + h] = score(player, Sheet.MASK_OBJ_HIGH[h]);
        // Offset by one so 0 means no concentration, as the layout says; it is always 0 for
        // characters not yet created.
        d[Sheet.CONC] = isCreated(player) ? SpellEffects.concentrating(player) + 1 : 0;
        d[Sheet.OPTS] = score(player, "dnd.opts");
        // Spell pages mirror the page focus.
        ItemStack focus = pageFocus(player);
        // The focus is reconciled before it is read, so the sheet shows the corrected list; this
        // happens only for created characters.
        if (!focus.isEmpty() && isCreated(player)) syncFocus(player, focus);
        if (!focus.isEmpty()) {
            int[] prep = prepOf(focus);
            d[Sheet.BOOK_HELD] = 1;
            d[Sheet.BOOK_SEL] = focus.get(DataComponents.CUSTOM_DATA).copyTag().getIntOr("sel", 0);
            // At most 32 ids, which fills indexes 73 to 104.
            d[Sheet.BOOK_N] = Math.min(32, prep.length); // at most 32 prepared ids are sent
            for (int k = 0; k < d[Sheet.BOOK_N]; k++) d[Sheet.BOOK_PREP + k] = prep[k];
        }
        d[Sheet.SUB] = score(player, "dnd.sub");
        d[Sheet.STYLE_PENDING] = score(player, "dnd.fsp");
        d[Sheet.INDOM] = score(player, "dnd.indom");
        d[Sheet.INDOM_MAX] = score(player, "dnd.indmax");
        d[Sheet.HINSP] = score(player, "dnd.hinsp");
        d[Sheet.FEATS2] = score(player, "dnd.feats2");
        // Save bits from feats and from class features are merged with OR.
        d[Sheet.RESIL] = score(player, "dnd.resil") | (isCreated(player) ? Classes.extraSaves(player) : 0);
        for (int i = 0; i < 4; i++) {
            d[Sheet.CRES + i] = score(player, "dnd.cr" + (i + 1));
            d[Sheet.CRES_MAX + i] = score(player, "dnd.cm" + (i + 1));
        }
        d[Sheet.CSTATE] = isCreated(player) ? Classes.state(player) : 0;
        d[Sheet.BG] = score(player, "dnd.bg");
        d[Sheet.RACE] = score(player, "dnd.race");
        d[Sheet.HEIGHT] = score(player, "dnd.height");
        d[Sheet.RUSES] = score(player, "dnd.rcu");
        d[Sheet.RUSES_MAX] = Race.maxUses(d[Sheet.RACE], d[Sheet.LEVEL], d[Sheet.PROF]);
        // Ticks turned into whole seconds, rounding up: 21 ticks give (21 + 19) / 20 = 2, 20 give
        // 1, and 0 gives 0.
        d[Sheet.RTIMER] = (score(player, "dnd.rct") + 19) / 20; // seconds, ceil
        ServerPlayNetworking.send(player, new Net.SheetPayload(d));
    }

    /** Score of a named (non-player) score holder, 0 when unset. */
    private static int fakeScore(MinecraftServer server, String name, String objective) {
        // Reads a named holder such as "#regen_sec"; a missing objective or score gives 0.
        var scoreboard = server.getScoreboard();
        var obj = scoreboard.getObjective(objective);
        if (obj == null) return 0;
        ReadOnlyScoreInfo info = scoreboard.getPlayerScoreInfo(
                net.minecraft.world.scores.ScoreHolder.forNameOnly(name), obj);
        return info == null ? 0 : info.value();
    }

    /** Small HUD state; skipped when unchanged since the last send.
     *  Layout: [0]rolled [1]class [2]level [3]xp [4]next [5]maxlvl
     *  [6]slot regen s (-1 none) [7]sw [8]swmax [9]as [10]asmax
     *  [11-19]slots L1-9 [20-28]slot max [29]indom [30]indmax
     *  [31]hinsp (-1 hidden) [32]feature recharge s (-1 none)
     *  [33]sub [34]race [35]race uses [36]race max uses
     *  [37]race cooldown s [38-41]cr1-4 [42-45]cm1-4
     *  [46]class state [47]class cooldown s [48]concentrated spell
     *  (id+1, 0 = none) [49]rider spell (id+1, 0 = none). */
    private static void sendHud(ServerPlayer player) {
        // Clients that can't receive the HUD payload are skipped before any work is done.
        if (!ServerPlayNetworking.canSend(player, Net.HudPayload.TYPE)) return;
        int[] d = new int[HudData.SIZE];
        d[HudData.ROLLED] = score(player, "dnd.rolled");
        d[HudData.CLASS] = score(player, "dnd.class");
        d[HudData.LEVEL] = score(player, "dnd.level");
        d[HudData.XP] = score(player, "dnd.xp");
        d[HudData.NEXT] = score(player, "dnd.next");
        d[HudData.MAXLVL] = score(player, "dnd.maxlvl");
        // The slot regen countdown is shown only while some slot is below its max.
        int anyMissing = 0;
        for (int s = 0; s < 9; s++) {
            d[HudData.SLOT + s] = score(player, "dnd.slot" + (s + 1));
            d[HudData.SLOT_MAX + s] = score(player, "dnd.max" + (s + 1));
            if (d[HudData.SLOT + s] < d[HudData.SLOT_MAX + s]) anyMissing = 1;
        }
        // The countdown is the configured period in ticks minus the elapsed dnd.regen, rounded up
        // to seconds. Example: 30 s and 590 ticks elapsed give (600 - 590 + 19) / 20 = 1. Max with
        // 0 clamps overshoot, and -1 means no countdown.
        int regenSec = fakeScore(player.level().getServer(), "#regen_sec", "dnd.config");
        d[HudData.RECOVER] = anyMissing == 1 && regenSec > 0
                // ceil to whole seconds
                ? Math.max(0, (regenSec * 20 - score(player, "dnd.regen") + 19) / 20)
                : -1;
        d[HudData.SW] = score(player, "dnd.sw");
        d[HudData.SW_MAX] = score(player, "dnd.swmax");
        d[HudData.AS] = score(player, "dnd.as");
        d[HudData.AS_MAX] = score(player, "dnd.asmax");
        d[HudData.INDOM] = score(player, "dnd.indom");
        d[HudData.INDOM_MAX] = score(player, "dnd.indmax");
        d[HudData.SUB] = score(player, "dnd.sub");
        // && binds tighter than ||, so hinsp is shown when class 2 with subclass 1 at level 10 or
        // higher, or when dnd.hinsp is 1; otherwise -1.
        d[HudData.HINSP] = d[HudData.CLASS] == 2 && d[HudData.SUB] == 1 && d[HudData.LEVEL] >= 10
                || score(player, "dnd.hinsp") == 1 ? score(player, "dnd.hinsp") : -1;
        // Feature recharge countdown, only while a Second Wind or Action Surge use is missing.
        int frestSec = fakeScore(player.level().getServer(), "#frest_sec", "dnd.config");
        // Nested conditions: when Second Wind or Action Surge is below its maximum, the countdown
        // is shown if frestSec is positive; every other case gives -1.
        d[HudData.FREST] = d[HudData.SW] < d[HudData.SW_MAX] || d[HudData.AS] < d[HudData.AS_MAX] ? frestSec > 0
                // ceil to whole seconds
                ? Math.max(0, (frestSec * 20 - score(player, "dnd.frest") + 19) / 20)
                : -1 : -1;
        d[HudData.RACE] = score(player, "dnd.race");
        d[HudData.RUSES] = score(player, "dnd.rcu");
        d[HudData.RUSES_MAX] = Race.maxUses(d[HudData.RACE], d[HudData.LEVEL], score(player, "dnd.prof"));
        d[HudData.RTIMER] = (score(player, "dnd.rct") + 19) / 20; // seconds, ceil
        for (int c = 0; c < 4; c++) {
            d[HudData.CRES + c] = score(player, "dnd.cr" + (c + 1));
            d[HudData.CRES_MAX + c] = score(player, "dnd.cm" + (c + 1));
        }
        d[HudData.CSTATE] = isCreated(player) ? Classes.state(player) : 0;
        d[HudData.CTIMER] = (score(player, "dnd.ctm") + 19) / 20; // seconds, ceil
        d[HudData.CONC] = SpellEffects.concentrating(player) + 1;
        d[HudData.RIDER] = SpellEffects.rider(player) + 1;
        // d is a new array on every call and isn't changed after it is stored, so keeping it as
        // the cached copy is enough for the next comparison.
        int[] prev = lastHud.get(player.getUUID());
        if (prev != null && java.util.Arrays.equals(prev, d)) return;
        lastHud.put(player.getUUID(), d);
        ServerPlayNetworking.send(player, new Net.HudPayload(d));
    }

    // ---- Tick --------------------------------------------------------------------

    private static void tick(MinecraftServer server) {
        // Counted before any work, so the first tick is 1.
        tickCounter++;

        // World-level spell effects run once per tick, before the player loop.
        SpellEffects.tickWorld(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            tickPlayer(player, tickCounter);
        }
    }

    /** One player's per-tick work. */
    static void tickPlayer(ServerPlayer player, int tc) {
        // Fake players get no HUD sends and no Gates tick, but still get the stat work below.
        boolean fake = player instanceof net.fabricmc.fabric.api.entity.FakePlayer;
        Worn.tick(player, tc);

        if (tc % 4 == 0 && !fake) sendHud(player);

        if (!fake) Gates.tick(player);

        // Uncreated characters have race state cleared every tick and return before any
        // created-only work.
        if (!isCreated(player)) {
            RaceServer.clear(player);
            // Every 5 seconds, wipe class and spell state of an uncreated character.
            if (tc % 100 == 0) {
                Classes.clear(player);
                Classes.forget(player.getUUID());
                SpellEffects.wipe(player);
            }
            // Survival players stay frozen every tick and get the creation sheet again every 100
            // ticks; creative and spectator players are unfrozen.
            if (!player.isCreative() && !player.isSpectator()) {
                applyLock(player);
                if (tc % 100 == 0 && !fake) sendSheet(player, true); // re-open the creation sheet
            } else {
                clearLock(player);
            }
            return;
        }

        // Runs every tick; mod() skips modifiers whose amount hasn't changed.
        applyStats(player);
        // Reconcile both hands and the worn focus.
        if (tc % 10 == 0) {
            syncFocus(player, player.getMainHandItem());
            syncFocus(player, player.getOffhandItem());
            syncFocus(player, Worn.focus(player));
        }
        RaceServer.tick(player, tc);
        // dnd.lrest is a one-tick flag: it is read, reset to 0 at once, and passed to Classes and
        // Fighter, so they see a long rest exactly once.
        boolean longRest = score(player, "dnd.lrest") == 1;
        if (longRest) set(player, "dnd.lrest", 0);
        if (longRest) SpellEffects.longRest(player);
        Classes.tick(player, tc, longRest);
        SpellEffects.tickPlayer(player, tc);
        Fighter.tick(player, tc, longRest);
    }

    // ---- Gameplay effects ---------------------------------------------------------

    private static void mod(ServerPlayer player, Holder<Attribute> attr, Identifier id,
                            double value, AttributeModifier.Operation op) {
        // Does nothing when the player lacks the attribute. A value of 0 removes the modifier. An
        // existing modifier is replaced only when its amount changed, so calling this every tick
        // doesn't re-add it.
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return;
        if (value == 0) { inst.removeModifier(id); return; }
        AttributeModifier existing = inst.getModifier(id);
        if (existing == null || existing.amount() != value) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, value, op));
        }
    }

    /** Sets, updates or (for 0) removes a transient attribute modifier. */
    public static void modifier(ServerPlayer player, Holder<Attribute> attr, Identifier id,
                                double value, AttributeModifier.Operation op) {
        mod(player, attr, id, value, op);
    }

    private static void applyLock(ServerPlayer player) {
        // A -1 ADD_MULTIPLIED_TOTAL multiplies the final value by (1 - 1) = 0, which zeroes
        // movement speed and jump strength.
        mod(player, Attributes.MOVEMENT_SPEED, MOD_LOCK_MOVE, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        mod(player, Attributes.JUMP_STRENGTH, MOD_LOCK_JUMP, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void clearLock(ServerPlayer player) {
        // Passing 0 makes mod() remove both modifiers.
        mod(player, Attributes.MOVEMENT_SPEED, MOD_LOCK_MOVE, 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        mod(player, Attributes.JUMP_STRENGTH, MOD_LOCK_JUMP, 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** STR/DEX effects where vanilla makes them tangible: melee damage, knockback,
     *  tool mining speed and movement speed; plus War Caster and Mage Armor. */
    private static void applyStats(ServerPlayer player) {
        // Clearing the lock first means a character that has just been created can never stay
        // frozen.
        clearLock(player);
        int str = Sheet.rel(score(player, "dnd.str"));
        int dex = Sheet.rel(score(player, "dnd.dex"));
        // Half a point of damage per step of str, for example str 3 gives +1.5. A negative str
        // lowers damage, but knockback is clamped at 0.
        mod(player, Attributes.ATTACK_DAMAGE, MOD_STR_DMG, 0.5 * str, AttributeModifier.Operation.ADD_VALUE);
        mod(player, Attributes.ATTACK_KNOCKBACK, MOD_STR_KB, Math.max(0, 0.08 * str), AttributeModifier.Operation.ADD_VALUE);
        // Strength changes mining speed only with a pickaxe or axe in hand.
        var heldMine = player.getMainHandItem();
        boolean tool = !heldMine.isEmpty() && (heldMine.typeHolder().is(net.minecraft.tags.ItemTags.PICKAXES)
                || heldMine.typeHolder().is(net.minecraft.tags.ItemTags.AXES));
        // Only a pickaxe or an axe in the main hand gets the bonus; any other item gets 0, which
        // removes the modifier.
        mod(player, Attributes.BLOCK_BREAK_SPEED, MOD_STR_MINE, tool ? 0.08 * str : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Two percent of base speed per step of dex, for example dex 2 gives +4%; negative values
        // slow the player.
        mod(player, Attributes.MOVEMENT_SPEED, MOD_DEX_SPEED, 0.02 * dex, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // War Caster (feat 5): +1/3 movement speed while using a focus.
        boolean using = player.isUsingItem()
                && ((player.isUsingItem() && isBook(player.getUseItem()))
                    || (player.isUsingItem() && player.getUseItem().has(DataComponents.CUSTOM_DATA)
                        && java.util.Objects.requireNonNull(player.getUseItem().get(DataComponents.CUSTOM_DATA)).copyTag().getByteOr("dnd_focus", (byte) 0) == 1));
        // The player counts as using a focus while using an item that is a book or carries a
        // dnd_focus byte of 1. War Caster then multiplies total speed by 4/3.
        boolean warCaster = hasFeat(player, FeatData.WAR_CASTER);
        mod(player, Attributes.MOVEMENT_SPEED, MOD_WAR_CASTER,
                warCaster && using ? 1 / 3.0 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Mage Armor: +6 armor while active and the chest slot is empty.
        boolean mageArmor = score(player, "dnd.marmor") == 1
                && player.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
        // The +6 armor applies only while dnd.marmor is 1 and nothing is in the chest slot, so
        // putting on a chestplate removes it on the next tick.
        mod(player, Attributes.ARMOR, MOD_MAGE_ARMOR, mageArmor ? 6.0 : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    /** Any attack breaks an active invisibility. */
    private static void onAttack(ServerPlayer player) {
        // Only players carrying the dnd.invis entity tag run the break function.
        if (player.entityTags().contains("dnd.invis"))
            runFunction(player, "dnd:spell/invisibility/break");
    }

    /** Every entity load: spell and druid hooks, and arrows shot by a created player get
     *  the Dexterity (and archery) damage multiplier once, marked by the "dnd_dex" tag. */
    private static void onEntityLoad(Entity entity, ServerLevel level) {
        // The spell and druid hooks run for every loaded entity, arrows or not.
        SpellEffects.onLoad(entity);
        Druid.onLoad(entity);
        // The dnd_dex tag is saved with the entity, so an arrow loaded again with its chunk isn't
        // changed a second time.
        if (entity instanceof AbstractArrow arrow
                && !entity.entityTags().contains("dnd_dex")) {
                    if (arrow.getOwner() instanceof ServerPlayer shooter && isCreated(shooter)) {
                        // The tag is added before any change, so even arrows whose multiplier
                        // turns out to be 1 are never processed again.
                        arrow.addTag("dnd_dex");
                        onAttack(shooter);
                        // Sharpshooter speeds up shot arrows (tridents excluded).
                        if (!(arrow instanceof net.minecraft.world.entity.projectile.arrow.ThrownTrident)
                                && Fighter.sharpshooter(shooter))
                            arrow.setDeltaMovement(arrow.getDeltaMovement().scale(1.3));
                        // Six percent per step of dex, times the archery multiplier, which
                        // tridents skip. Example: dex 2 with archery 1.0 gives 1.12.
                        double mult = (1.0 + 0.06 * Sheet.rel(score(shooter, "dnd.dex")))
                                * (arrow instanceof net.minecraft.world.entity.projectile.arrow.ThrownTrident ? 1.0
                                        : Fighter.archeryMultiplier(shooter));
                        // A multiplier of exactly 1 leaves the base damage untouched.
                        if (mult == 1.0) return;
                        // Base damage never drops below 0.5, even with a negative dex.
                        arrow.setBaseDamage(Math.max(0.5,
                                ((AbstractArrowAccessor) arrow).dnd$getBaseDamage() * mult));
                    }
        }
    }
}
