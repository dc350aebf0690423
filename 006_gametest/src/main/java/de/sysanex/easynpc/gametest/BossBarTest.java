/*
 * Registers six game tests in the 3x3x3 structure covering the NPC boss bar: hidden by default,
 * shown to a player in range, hidden from a distant player, removed after death, bad values
 * rejected, and settings carried in an exported preset. Each test only passes the humanoid type to
 * the matching BossBarTestHelper method and calls succeed after it returns, so every pass depends
 * entirely on the helper's checks.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

public class BossBarTest {

  /**
   * Looked up through ModEntityType on each call rather than stored in a field.
   */
  private static EntityType<?> humanoid() {
    return ModEntityType.getEntityType(ModNPCEntityType.HUMANOID);
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testBossBarIsHiddenByDefault(GameTestHelper helper) {
    BossBarTestHelper.assertBossBarIsHiddenByDefault(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testBossBarIsShownToPlayerInRange(GameTestHelper helper) {
    BossBarTestHelper.assertBossBarIsShownToPlayerInRange(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testBossBarIsHiddenFromPlayerOutOfRange(GameTestHelper helper) {
    BossBarTestHelper.assertBossBarIsHiddenFromPlayerOutOfRange(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testBossBarIsRemovedAfterDeath(GameTestHelper helper) {
    BossBarTestHelper.assertBossBarIsRemovedAfterDeath(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testInvalidBossBarValuesAreRejected(GameTestHelper helper) {
    BossBarTestHelper.assertInvalidBossBarValuesAreRejected(helper, humanoid());
    helper.succeed();
  }

  /**
   * This check uses two NPCs, one that exports the preset and one that imports it.
   */
  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testBossBarSettingsAreExportedWithThePreset(GameTestHelper helper) {
    BossBarTestHelper.assertBossBarSettingsAreExportedWithThePreset(helper, humanoid());
    helper.succeed();
  }
}
