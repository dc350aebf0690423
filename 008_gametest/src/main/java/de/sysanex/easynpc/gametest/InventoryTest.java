/*
 * Declares seven GameTest cases, each in the easy_npc:gametest.3x3x3 template, that pass the
 * humanoid entity type to one InventoryTestHelper assertion and then call succeed. Every helper
 * finishes its work within the call, so succeed runs only after its checks have returned.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Server-side tests for the inventory: what an NPC picks up, what survives its death, and what a
 * preset is allowed to carry.
 */
public class InventoryTest {

  /**
   * With pick-up switched on, seven emeralds must end up in the inventory after one AI tick, with
   * the item entity removed and nothing in the main hand.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testItemsArePickedUpIntoInventory(final GameTestHelper gameTestHelper) {
    InventoryTestHelper.assertItemsArePickedUpIntoInventory(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  /**
   * Same setup without the pick-up attribute, so the inventory must stay empty.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testNothingIsPickedUpByDefault(final GameTestHelper gameTestHelper) {
    InventoryTestHelper.assertNothingIsPickedUpByDefault(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testFullInventoryRejectsItems(final GameTestHelper gameTestHelper) {
    InventoryTestHelper.assertFullInventoryRejectsItems(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  /**
   * This case and the next cover both settings of DROP_ON_DEATH with the same emerald stack and a
   * kill.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testInventoryIsDroppedOnDeathWhenEnabled(final GameTestHelper gameTestHelper) {
    InventoryTestHelper.assertInventoryIsDroppedOnDeathWhenEnabled(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testInventoryIsNotDroppedOnDeathByDefault(final GameTestHelper gameTestHelper) {
    InventoryTestHelper.assertInventoryIsNotDroppedOnDeathByDefault(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  /**
   * Saves a preset from one NPC and imports it into a second NPC; both the contents and the
   * attributes must carry over.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testInventoryIsExportedWithThePreset(final GameTestHelper gameTestHelper) {
    InventoryTestHelper.assertInventoryIsExportedWithThePreset(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

  /**
   * Passes the preset through a preset item stack and checks the result for the inventory key.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testPresetItemDropsInventoryContents(final GameTestHelper gameTestHelper) {
    InventoryTestHelper.assertPresetItemDropsInventoryContents(gameTestHelper,
        GameTestEntityTypes.humanoid());
    gameTestHelper.succeed();
  }

}
