/*
 * Checks which InteractionResult InteractionHandler.handleMobInteraction returns for a main-hand
 * click, calling it directly with no real click involved. Each public assertion builds a fresh NPC
 * at NPC_POSITION and a fresh player at PLAYER_POSITION holding one item, then compares the result
 * with CONSUME or PASS. The NPC is set up in one of two ways: with an ON_INTERACTION action from
 * mockNPCWithInteractionAction, or with its action event set cleared. The held item is either
 * bread or the empty preset item, and each case gives its player its own name.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.data.action.ActionDataEntry;
import de.sysanex.easynpc.data.action.ActionDataSet;
import de.sysanex.easynpc.data.action.ActionDataType;
import de.sysanex.easynpc.data.action.ActionEventSet;
import de.sysanex.easynpc.data.action.ActionEventType;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.entity.easynpc.handlers.InteractionHandler;
import de.sysanex.easynpc.utils.ItemUtils;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Mocks an NPC and a player and checks the {@link InteractionResult} of a main hand interaction,
 * which decides whether the click reaches the NPC's interaction action or falls through to
 * whatever the player holds.
 */
public class InteractionResultTestHelper {

  /**
   * NPC and player stand one block apart along x, at the same y and z.
   */
  private static final Vec3 NPC_POSITION = new Vec3(1.0D, 2.0D, 1.0D);
  private static final Vec3 PLAYER_POSITION = new Vec3(2.0D, 2.0D, 1.0D);

  private InteractionResultTestHelper() {}

  /**
   * Expects CONSUME: the NPC has an interaction action and the bread is an ordinary item, so the
   * handler must take the click rather than leave it to the bread.
   */
  public static void assertInteractionActionConsumesTheClick(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockNPCWithInteractionAction(gameTestHelper, entityType);
    ServerPlayer serverPlayer = mockPlayerHolding(gameTestHelper, "interaction-food",
        new ItemStack(Items.BREAD));

    GameTestHelpers.assertEquals(gameTestHelper,
        "An interaction action must consume the click instead of using the held food",
        InteractionResult.CONSUME,
        InteractionHandler.handleMobInteraction(easyNPC, serverPlayer, InteractionHand.MAIN_HAND));
  }

  /**
   * Expects PASS: clearing the action event set leaves the NPC with no interaction action to run,
   * so the held bread keeps the click.
   */
  public static void assertInteractionWithoutActionPasses(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);
    easyNPC.getEasyNPCActionEventData().clearActionEventSet();
    ServerPlayer serverPlayer = mockPlayerHolding(gameTestHelper, "interaction-empty",
        new ItemStack(Items.BREAD));

    GameTestHelpers.assertEquals(gameTestHelper,
        "An NPC without an interaction action must leave the click to the held item",
        InteractionResult.PASS,
        InteractionHandler.handleMobInteraction(easyNPC, serverPlayer, InteractionHand.MAIN_HAND));
  }

  /**
   * Expects PASS even though an interaction action exists, because the held item is the empty
   * preset item; the tool case must win over the NPC's action.
   */
  public static void assertInteractionWithToolItemPasses(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockNPCWithInteractionAction(gameTestHelper, entityType);
    ServerPlayer serverPlayer = mockPlayerHolding(gameTestHelper, "interaction-preset",
        new ItemStack(ItemUtils.getEasyNPCPresetEmptyItem()));

    GameTestHelpers.assertEquals(gameTestHelper,
        "An Easy NPC tool item must handle the click itself", InteractionResult.PASS,
        InteractionHandler.handleMobInteraction(easyNPC, serverPlayer, InteractionHand.MAIN_HAND));
  }

  /**
   * Binds a one-entry NPC_STATE action set to ON_INTERACTION; the assertions read only the
   * returned InteractionResult, never the state the entry would change.
   */
  private static EasyNPC<?> mockNPCWithInteractionAction(GameTestHelper gameTestHelper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(gameTestHelper, entityType, NPC_POSITION);

    ActionDataSet actionDataSet = new ActionDataSet();
    actionDataSet
        .add(new ActionDataEntry(ActionDataType.NPC_STATE, "increase gametest_interaction 1"));
    ActionEventSet actionEventSet = new ActionEventSet();
    actionEventSet.setActionEvent(ActionEventType.ON_INTERACTION, actionDataSet);
    easyNPC.getEasyNPCActionEventData().setActionEventSet(actionEventSet);

    return easyNPC;
  }

  /**
   * The stack goes into MAIN_HAND, the same hand every assertion passes to handleMobInteraction.
   */
  private static ServerPlayer mockPlayerHolding(GameTestHelper gameTestHelper,
      String playerName, ItemStack itemStack) {
    ServerPlayer serverPlayer =
        GameTestHelpers.mockSurvivalServerPlayer(gameTestHelper, PLAYER_POSITION, playerName);
    serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, itemStack);

    return serverPlayer;
  }

}
