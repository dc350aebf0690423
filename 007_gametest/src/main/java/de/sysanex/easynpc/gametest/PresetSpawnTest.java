/*
 * Runs game tests that hand a humanoid or villager NPC entity type to PresetSpawnTestHelper
 * assertions and then mark each test as passed. The two private lookups query ModEntityType on
 * every call, so no test shares a stored type with another. Each test method calls
 * helper.succeed() only after its assertion call returns normally, so an exception thrown there
 * leaves the test unpassed.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

public class PresetSpawnTest {

  private static EntityType<?> humanoid() {
    return ModEntityType.getEntityType(ModNPCEntityType.HUMANOID);
  }

  private static EntityType<?> villager() {
    return ModEntityType.getEntityType(ModNPCEntityType.VILLAGER);
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testPresetItemSpawnsConfiguredNPC(final GameTestHelper helper) {
    // The preset item case runs here for humanoid and again below for villager, while the spawner
    // and home cases use humanoid only.
    PresetSpawnTestHelper.assertPresetItemSpawnsConfiguredNPC(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testPresetItemSpawnsConfiguredVillager(final GameTestHelper helper) {
    PresetSpawnTestHelper.assertPresetItemSpawnsConfiguredNPC(helper, villager());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testSpawnerSpawnsConfiguredNPC(final GameTestHelper helper) {
    PresetSpawnTestHelper.assertSpawnerSpawnsConfiguredNPC(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testPresetImportSetsHome(final GameTestHelper helper) {
    PresetSpawnTestHelper.assertPresetImportSetsHome(helper, humanoid());
    helper.succeed();
  }

}
