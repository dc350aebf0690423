/*
 * Sets up the mod's client side: key bindings, a HUD element, payload receivers, connection and
 * tick handlers, and screen hooks. Server payloads fill the static sheet array and StatusHud.hud.
 * The per-tick handler reads those arrays to set movement flags on other classes, and turns key
 * presses into numbered action payloads sent through send. Join and disconnect handlers reset this
 * shared state, so values from an earlier connection are not acted on. The tick handler also keeps
 * asking for the sheet until one arrives, and reopens the character screen for a classless player.
 */
package dev.ixmelix.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.ixmelix.HudData;
import dev.ixmelix.ClassData;
import dev.ixmelix.EnchantGate;
import dev.ixmelix.FeatData;
import dev.ixmelix.Fighter;
import dev.ixmelix.Monk;
import dev.ixmelix.Net;
import dev.ixmelix.RangerConclaves;
import dev.ixmelix.RogueArchetypes;
import dev.ixmelix.Sheet;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

public class IxmeLixClient implements ClientModInitializer {
    /**
     * Last sheet from the server. It is only ever replaced by a payload of exactly 142 values, so
     * indexes up to 141 stay in range, but its contents count only while haveSheet is true.
     */
    public static int[] sheet = new int[142];
    /**
     * Set by a sheet payload and cleared on join and disconnect. The tick handler uses it to
     * choose between asking for the sheet again and acting on it.
     */
    public static boolean haveSheet = false;
    /** Entity ids currently Wild Shaped, as reported by the server. */
    public static final Set<Integer> WILD_SHAPED = ConcurrentHashMap.newKeySet();

    /**
     * Counts screen-free ticks while no sheet is held. Join resets it to 0, so the first such tick
     * asks at once because 0 % 40 is 0.
     */
    private static int requestTimer = 0;

    private static KeyMapping keySheet, keySecondWind, keyActionSurge, keyPrevSpell, keyNextSpell, keyShove, keyHud, keyRacial, keyAbility3, keyCastWorn;
    /**
     * Last held state of the cast key that was sent, so only changes reach the server.
     */
    private static boolean castWornDown = false;

    @Override
    public void onInitializeClient() {
        // Every binding below is registered into this one category.
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("dungeons_and_crafting", "main"));
        keySheet = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dungeons_and_crafting.sheet",
                InputConstants.Type.KEYBOARD, 14, category));
        keySecondWind = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dungeons_and_crafting.second_wind",
                InputConstants.Type.KEYBOARD, 21, category));
        keyActionSurge = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dungeons_and_crafting.action_surge",
                InputConstants.Type.KEYBOARD, 28, category));
        keyPrevSpell = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dungeons_and_crafting.prev_spell",
                InputConstants.Type.KEYBOARD, 29, category));
        keyNextSpell = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dungeons_and_crafting.next_spell",
                InputConstants.Type.KEYBOARD, 27, category));
        keyShove = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dungeons_and_crafting.shove",
                InputConstants.Type.KEYBOARD, 13, category));
        keyAbility3 = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dungeons_and_crafting.class_ability_3",
                InputConstants.Type.KEYBOARD, 5, category));
        keyRacial = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dungeons_and_crafting.racial",
                InputConstants.Type.KEYBOARD, 10, category));
        // held down rather than pressed: the server hears both press and release
        keyCastWorn = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dungeons_and_crafting.cast_worn",
                InputConstants.Type.KEYBOARD, 25, category));
        // Uses the unknown key as its default, so the HUD settings binding starts unbound until
        // the player assigns one.
        keyHud = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dungeons_and_crafting.hud_settings",
                InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), category));
        // Loaded before the HUD element is attached and before the join handler reads
        // HudConfig.mode in sendHudMode.
        HudConfig.load();
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("dungeons_and_crafting", "status"), StatusHud::extract);

        ClientPlayNetworking.registerGlobalReceiver(Net.HudPayload.TYPE, (payload, context) -> {
            if (payload.values().length != 50) return;  // ignore payloads of the wrong size
            // The old array is kept so that values from before and after the swap can be compared
            // below.
            int[] previous = StatusHud.hud;
            StatusHud.hud = payload.values();
            StatusHud.haveHud = true;
            // The enchanting level shared with EnchantGate, refreshed on every HUD payload; it is
            // 0 whenever DndXpBar is inactive.
            EnchantGate.clientLevel = DndXpBar.active() ? DndXpBar.level() : 0;
            // Show the vanilla XP display again when HUD values 2 or 3 change.
            LocalPlayer myPlayer = context.client().player;
            if (myPlayer != null && (previous[HudData.XP] != StatusHud.hud[HudData.XP]
                    || previous[HudData.LEVEL] != StatusHud.hud[HudData.LEVEL])) {
                // Setting the start tick to the current tick restarts the vanilla display's timer
                // from now.
                myPlayer.experienceDisplayStartTick = myPlayer.tickCount;
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(Net.WildShapePayload.TYPE, (payload, context) -> {
            // Any positive form adds the entity id; zero or a negative form removes it. Adding an
            // id twice has no effect.
            if (payload.form() > 0) WILD_SHAPED.add(payload.entityId());
            else WILD_SHAPED.remove(payload.entityId());
        });

        ClientPlayNetworking.registerGlobalReceiver(Net.GateMenuPayload.TYPE, (payload, context) -> {
            // The gate naming screen opens directly with the link, the current value and the name
            // list from the payload.
            context.client().gui.setScreen(
                    new GateNameScreen(payload.link(), payload.current(), payload.names()));
        });

        ClientPlayNetworking.registerGlobalReceiver(Net.SheetPayload.TYPE, (payload, context) -> {
            int[] v = payload.values();
            // Wrong-sized payloads are dropped, so sheet always keeps exactly 142 values.
            if (v.length != 142) return;
            sheet = v;
            haveSheet = true;
            // Recomputed on every sheet, so the crossbow flag tracks whether feat id 18 is present
            // right now.
            Fighter.clientCrossbowExpert = Sheet.hasFeat(v, FeatData.CROSSBOW_EXPERT);
            Minecraft mc = context.client();
            Screen cur = mc.gui.screen();
            // Refresh an open sheet in place; otherwise open it for a classless player with
            // slot 56 set, but only over no screen or the inventory.
            if (cur instanceof CharacterScreen cs) {
                cs.onSheetUpdate();
            } else if (v[56] == 1 && v[0] == 0
                    && (cur == null || cur instanceof InventoryScreen)) {
                mc.gui.setScreen(new CharacterScreen());
            }
        });

        // On join the old sheet is dropped and a new one is asked for right away, then the HUD
        // mode is reported. If that first request is not sent, the tick handler keeps retrying.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            haveSheet = false;
            requestTimer = 0;
            send(Net.ActionPayload.REQUEST_SHEET);
            sendHudMode();
        });
        // Clears every server-fed flag so none carries into the next connection. The sheet and HUD
        // arrays keep their contents but are marked absent.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            haveSheet = false;
            WILD_SHAPED.clear();
            StatusHud.haveHud = false;
            EnchantGate.clientLevel = 0;
            Fighter.clientCrossbowExpert = false;
        });

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Runs before the player check, so it is called even when no world is loaded.
            Darkvision.tick(mc);
            if (mc.player == null) {
                Monk.clientWaterWalk = false;  // no world loaded: clear the movement flags
                RangerConclaves.clientLavaWalk = false;
                RogueArchetypes.clientClimb = false;
                return;
            }
            // lava walking: bit 12 of HUD slot 46
            RangerConclaves.clientLavaWalk = StatusHud.haveHud
                    && (StatusHud.hud[HudData.CSTATE] >> 12 & 1) == 1;
            // climbing: Rogue with the thief subclass
            RogueArchetypes.clientClimb = StatusHud.haveHud && StatusHud.hud[HudData.CLASS] == 4
                    && StatusHud.hud[HudData.SUB] == ClassData.subId(4, "thief");
            // water walking: Monk of level 9 or higher with nothing worn on the chest
            Monk.clientWaterWalk = StatusHud.haveHud && StatusHud.hud[HudData.CLASS] == 11
                    && StatusHud.hud[HudData.LEVEL] >= 9
                    && mc.player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST).isEmpty();
            while (keySheet.consumeClick()) openSheet(mc);
            while (keySecondWind.consumeClick()) send(Net.ActionPayload.CLASS_ABILITY, 1);
            while (keyActionSurge.consumeClick()) send(Net.ActionPayload.CLASS_ABILITY, 2);
            while (keyAbility3.consumeClick()) send(Net.ActionPayload.CLASS_ABILITY, 3);
            while (keyPrevSpell.consumeClick()) send(Net.ActionPayload.SELECT_SPELL, -1);
            while (keyNextSpell.consumeClick()) send(Net.ActionPayload.SELECT_SPELL, 1);
            while (keyShove.consumeClick()) send(Net.ActionPayload.SHOVE);
            while (keyRacial.consumeClick()) send(Net.ActionPayload.RACIAL);
            while (keyHud.consumeClick()) mc.gui.setScreen(new HudEditScreen(null));
            // Send only changes of the held state; any open screen counts as released.
            boolean castDown = keyCastWorn.isDown() && mc.gui.screen() == null;
            // Opening a screen while the key is held therefore sends a release (0). Closing the
            // screen with the key still down sends a new press (1).
            if (castDown != castWornDown) {
                castWornDown = castDown;
                send(Net.ActionPayload.CAST_WORN, castDown ? 1 : 0);
            }

            // Sheet requests and the forced screen wait until no screen is open. This also keeps
            // the reopen below from replacing a CharacterScreen that is already showing.
            if (mc.gui.screen() != null) return;
            // The counter only advances on this branch, so requests go out on screen-free ticks 0,
            // 40, 80 and so on until a sheet arrives.
            if (!haveSheet) {
                // Re-request every 40 ticks until the sheet arrives.
                if (requestTimer++ % 40 == 0) send(Net.ActionPayload.REQUEST_SHEET);
            } else if (sheet[Sheet.ROLLED] == 0 && !mc.player.isCreative() && !mc.player.isSpectator()) {
                // Reopen the sheet for a classless player who closed it.
                mc.gui.setScreen(new CharacterScreen());
            }
        });

        // Tab strip above the inventory screen.
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((mc, screen, sw, sh) -> {
            // Only the player inventory gets tabs; every other screen is left unchanged.
            if (!(screen instanceof net.minecraft.client.gui.screens.inventory.InventoryScreen)) return;
            // The mixin accessor exposes the container window's left and top positions.
            var container = (dev.ixmelix.mixin.ContainerScreenAccessor) screen;
            // Both tabs sit at topPos - 30 + 2. For example, topPos 50 puts them at y 22.
            int bar = SheetTab.H;
            // The inventory tab is the one built with true, and clicking it does nothing. The
            // sheet tab beside it opens the sheet through openSheet.
            SheetTab invTab = new SheetTab(container.dnd$leftPos(), container.dnd$topPos() - bar + 2,
                    net.minecraft.network.chat.Component.literal("Inventory"),
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CHEST), true, () -> {});
            // The second tab starts at leftPos + 29.
            SheetTab sheetTab = new SheetTab(container.dnd$leftPos() + SheetTab.W + 1, container.dnd$topPos() - bar + 2,
                    net.minecraft.network.chat.Component.literal("Character Sheet"),
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.WRITABLE_BOOK), false,
                    () -> openSheet(mc));
            net.fabricmc.fabric.api.client.screen.v1.Screens.getWidgets(screen).add(invTab);
            net.fabricmc.fabric.api.client.screen.v1.Screens.getWidgets(screen).add(sheetTab);
            // Reposition the tabs every frame so they follow the screen.
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.beforeExtract(screen).register((s, g2, mx, my, dt) -> {
                int by = container.dnd$topPos() - bar + 2;
                invTab.setX(container.dnd$leftPos()); invTab.setY(by);
                sheetTab.setX(container.dnd$leftPos() + SheetTab.W + 1); sheetTab.setY(by);
            });
        });

        // Enchanting and anvil screens: show the current enchanting level above the window.
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((mc, screen, sw, sh) -> {
            // One handler serves both the enchanting and anvil screens; other screens get no
            // listener.
            boolean enchTable = screen instanceof net.minecraft.client.gui.screens.inventory.EnchantmentScreen;
            boolean anvilTable = screen instanceof net.minecraft.client.gui.screens.inventory.AnvilScreen;
            if (!enchTable && !anvilTable) return;
            var container = (dev.ixmelix.mixin.ContainerScreenAccessor) screen;
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterExtract(screen).register((s, gg, mx, my, dt) -> {
                // The label is skipped when there is no player or DndXpBar is inactive; otherwise
                // it shows the vanilla experienceLevel.
                if (mc.player == null || !DndXpBar.active()) return;
                var msg = net.minecraft.network.chat.Component.literal("Enchanting levels: ")
                        .withStyle(st -> st.withColor(0xE0E0E0))
                        .append(net.minecraft.network.chat.Component
                                .literal(Integer.toString(mc.player.experienceLevel))
                                .withStyle(st -> st.withColor(0x80FF20)));
                // The text is right-aligned to leftPos + 176 by subtracting its width, 11 pixels
                // above the window. A 60-pixel message with leftPos 100 starts at x 216.
                gg.text(mc.font, msg, container.dnd$leftPos() + 176 - mc.font.width(msg),
                        container.dnd$topPos() - 11, -1, true);
            });
        });

    }

    /**
     * The action is dropped silently when the connection cannot carry ActionPayload, so calls
     * before joining do nothing. params may be empty: send(0) carries no values.
     */
    public static void send(int action, int... params) {
        if (ClientPlayNetworking.canSend(Net.ActionPayload.TYPE)) {
            ClientPlayNetworking.send(new Net.ActionPayload(action, params));
        }
    }

    /** Tell the server which HUD mode this client uses. */
    public static void sendHudMode() { send(Net.ActionPayload.HUD_MODE, HudConfig.mode == HudConfig.MODE_ALWAYS ? 1 : 0); }

    /** Request a fresh sheet and open the character screen. */
    public static void openSheet(Minecraft mc) {
        // The request goes out before the screen opens. The sheet receiver then refreshes the open
        // CharacterScreen in place.
        send(Net.ActionPayload.REQUEST_SHEET);
        mc.gui.setScreen(new CharacterScreen());
    }
}
