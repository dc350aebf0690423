/*
 * Runs game tests on the data that humanoid and villager NPCs store, each handing one entity type
 * to a StoredDataTestHelper assertion and calling succeed() only after that call returns normally.
 * The villager type is used only for the stored-sounds case, and every other test uses the
 * humanoid type. Both private lookups query ModEntityType on each call instead of caching a value.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

public class StoredDataTest {

  private static EntityType<?> humanoid() {
    return ModEntityType.getEntityType(ModNPCEntityType.HUMANOID);
  }

  private static EntityType<?> villager() {
    return ModEntityType.getEntityType(ModNPCEntityType.VILLAGER);
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testNpcWithoutStoredSoundsStillHasSounds(final GameTestHelper helper) {
    StoredDataTestHelper.assertNpcWithoutStoredSoundsStillHasSounds(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testVillagerWithoutStoredSoundsStillHasSounds(final GameTestHelper helper) {
    // Reuses the assertion from the humanoid test above, so that one helper method has to handle
    // both entity types.
    StoredDataTestHelper.assertNpcWithoutStoredSoundsStillHasSounds(helper, villager());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testUnchangedSoundsAreNotStored(final GameTestHelper helper) {
    StoredDataTestHelper.assertUnchangedSoundsAreNotStored(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testObjectivesSurviveWithoutTargetFlags(final GameTestHelper helper) {
    StoredDataTestHelper.assertObjectivesSurviveWithoutTargetFlags(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testUnchangedNpcStoresNoBoilerplate(final GameTestHelper helper) {
    // This test and the determinism test below use only the humanoid type.
    StoredDataTestHelper.assertUnchangedNpcStoresNoBoilerplate(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testStoredNpcDataIsDeterministic(final GameTestHelper helper) {
    StoredDataTestHelper.assertStoredNpcDataIsDeterministic(helper, humanoid());
    helper.succeed();
  }

}
