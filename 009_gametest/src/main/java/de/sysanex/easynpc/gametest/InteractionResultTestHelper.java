/*
 * Builds an Easy NPC and a survival player holding a chosen item, calls
 * InteractionHandler.handleMobInteraction for the main hand, and asserts whether the NPC takes the
 * click or hands it on to the held item. Two private builders are shared by the checks: one gives
 * an NPC a single ON_INTERACTION action, the other places a player next to the NPC with an item in
 * the main hand. Checks that need an NPC without actions build it directly and clear its action
 * event set. Expected results are CONSUME when an interaction action exists, and PASS when there
 * is none or the player holds the preset tool item. One check covers only the pass_interaction
 * item tag.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.data.action.ActionDataEntry;
import de.sysanex.easynpc.data.action.ActionDataSet;
import de.sysanex.easynpc.data.action.ActionDataType;
import de.sysanex.easynpc.data.action.ActionEventSet;
import de.sysanex.easynpc.data.action.ActionEventType;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.entity.easynpc.data.ActionEventDataCapable;
import de.sysanex.easynpc.entity.easynpc.handlers.InteractionHandler;
import de.sysanex.easynpc.item.ModItemTags;
import de.sysanex.easynpc.utils.ItemUtils;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public class InteractionResultTestHelper {

  /**
   * NPC and player are one block apart along the x axis at the same height, so the player stands
   * next to the NPC in every check.
   */
  private static final Vec3 NPC_POSITION = new Vec3(1.0D, 2.0D, 1.0D);
  private static final Vec3 PLAYER_POSITION = new Vec3(2.0D, 2.0D, 1.0D);

  private InteractionResultTestHelper() {}

  public static void assertInteractionActionConsumesTheClick(GameTestHelper helper,
      EntityType<?> entityType) {
    // Bread is held so that a click handled by the NPC (CONSUME) can be told apart from one handed
    // on to the food (PASS).
    EasyNPC<?> easyNPC = mockNPCWithInteractionAction(helper, entityType);
    ServerPlayer serverPlayer =
        mockPlayerHolding(helper, "interaction-food", new ItemStack(Items.BREAD));
    GameTestHelpers.assertEquals(helper,
        "An interaction action must consume the click instead of using the held food",
        InteractionResult.CONSUME,
        InteractionHandler.handleMobInteraction(easyNPC, serverPlayer, InteractionHand.MAIN_HAND));
  }

  public static void assertInteractionWithoutActionPasses(GameTestHelper helper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    // The NPC from mockEasyNPC is not assumed to start without actions; clearing the set removes
    // any interaction action it may have.
    easyNPC.getEasyNPCActionEventData().clearActionEventSet();
    ServerPlayer serverPlayer =
        mockPlayerHolding(helper, "interaction-empty", new ItemStack(Items.BREAD));
    GameTestHelpers.assertEquals(helper,
        "An NPC without an interaction action must leave the click to the held item",
        InteractionResult.PASS,
        InteractionHandler.handleMobInteraction(easyNPC, serverPlayer, InteractionHand.MAIN_HAND));
  }

  public static void assertInteractionWithToolItemPasses(GameTestHelper helper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockNPCWithInteractionAction(helper, entityType);
    // This NPC does have an interaction action, yet PASS is still expected, so holding the preset
    // tool item must outrank the action.
    ServerPlayer serverPlayer = mockPlayerHolding(helper, "interaction-preset",
        new ItemStack(ItemUtils.getEasyNPCPresetEmptyItem()));
    GameTestHelpers.assertEquals(helper, "An Easy NPC tool item must handle the click itself",
        InteractionResult.PASS,
        InteractionHandler.handleMobInteraction(easyNPC, serverPlayer, InteractionHand.MAIN_HAND));
  }

  public static void assertPassInteractionTagContainsWeapons(GameTestHelper helper) {
    // Each of the four items must carry the tag, and bread below is the negative case showing the
    // tag does not simply match everything.
    for (Item item : List.of(Items.BOW, Items.CROSSBOW, Items.TRIDENT, Items.SHIELD)) {
      GameTestHelpers.assertTrue(helper, item + " must be in the pass_interaction item tag",
          new ItemStack(item).is(ModItemTags.PASS_INTERACTION));
    }
    GameTestHelpers.assertTrue(helper, "Food must not be in the pass_interaction item tag",
        !new ItemStack(Items.BREAD).is(ModItemTags.PASS_INTERACTION));
  }

  public static void assertPassInteractionItemWithoutActionPasses(GameTestHelper helper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    ActionEventDataCapable<?> actionEventData = easyNPC.getEasyNPCActionEventData();
    actionEventData.clearActionEventSet();
    ServerPlayer serverPlayer =
        mockPlayerHolding(helper, "interaction-bow-empty", new ItemStack(Items.BOW));
    // The flag is checked right after clearing and before the click, so a stale flag cannot
    // account for the PASS result.
    GameTestHelpers.assertTrue(helper, "Clearing the actions must clear the synced interaction flag",
        !actionEventData.hasSynchedInteractionActionEvent());
    GameTestHelpers.assertEquals(helper,
        "A bow on an NPC without an interaction action must be used as a bow",
        InteractionResult.PASS,
        InteractionHandler.handleMobInteraction(easyNPC, serverPlayer, InteractionHand.MAIN_HAND));
  }

  public static void assertInteractionActionTakesPrecedenceOverPassInteractionItem(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = mockNPCWithInteractionAction(helper, entityType);
    ServerPlayer serverPlayer =
        mockPlayerHolding(helper, "interaction-bow-action", new ItemStack(Items.BOW));
    // Counterpart of the bow-without-action case: the action sets the flag, and the NPC must still
    // answer CONSUME although a bow is held.
    GameTestHelpers.assertTrue(helper,
        "An interaction action must set the synced interaction flag",
        easyNPC.getEasyNPCActionEventData().hasSynchedInteractionActionEvent());
    GameTestHelpers.assertEquals(helper, "An interaction action must win over a held bow",
        InteractionResult.CONSUME,
        InteractionHandler.handleMobInteraction(easyNPC, serverPlayer, InteractionHand.MAIN_HAND));
  }

  /**
   * Replaces the NPC's whole action event set with one holding a single NPC_STATE entry under
   * ON_INTERACTION, which the checks treat as the NPC having an interaction action.
   */
  private static EasyNPC<?> mockNPCWithInteractionAction(GameTestHelper helper,
      EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    ActionDataSet actionDataSet = new ActionDataSet();
    actionDataSet.add(new ActionDataEntry(ActionDataType.NPC_STATE, "increase gametest_interaction 1"));
    ActionEventSet actionEventSet = new ActionEventSet();
    actionEventSet.setActionEvent(ActionEventType.ON_INTERACTION, actionDataSet);
    easyNPC.getEasyNPCActionEventData().setActionEventSet(actionEventSet);
    return easyNPC;
  }

  /**
   * Each caller gives its own player name, and the item is put into the main hand, which is the
   * hand every check interacts with.
   */
  private static ServerPlayer mockPlayerHolding(GameTestHelper helper, String playerName,
      ItemStack itemStack) {
    ServerPlayer serverPlayer =
        GameTestHelpers.mockSurvivalServerPlayer(helper, PLAYER_POSITION, playerName);
    serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, itemStack);
    return serverPlayer;
  }
}
