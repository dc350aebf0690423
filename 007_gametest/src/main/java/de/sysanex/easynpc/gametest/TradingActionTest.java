/*
 * Runs the same TradingActionTestHelper assertion for the humanoid, villager and wandering trader
 * NPC types, one game test each, and marks each test passed once the assertion returns. These
 * types come from ModEntityType.NPC_TYPE.get rather than from the getEntityType lookup that the
 * other test classes use.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public class TradingActionTest {

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testTradeActionsTriggerForHumanoid(final GameTestHelper helper) {
    TradingActionTestHelper.assertTradeActionsTrigger(helper,
        ModEntityType.NPC_TYPE.get(ModNPCEntityType.HUMANOID));
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testTradeActionsTriggerForVillager(final GameTestHelper helper) {
    TradingActionTestHelper.assertTradeActionsTrigger(helper,
        ModEntityType.NPC_TYPE.get(ModNPCEntityType.VILLAGER));
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testTradeActionsTriggerForWanderingTrader(final GameTestHelper helper) {
    // No other test class here uses the wandering trader type.
    TradingActionTestHelper.assertTradeActionsTrigger(helper,
        ModEntityType.NPC_TYPE.get(ModNPCEntityType.WANDERING_TRADER));
    helper.succeed();
  }

}
