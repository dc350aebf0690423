/*
 * Runs three game tests on the humanoid NPC entity type, each delegating to one
 * SoundActionTestHelper assertion and then calling succeed(). The private humanoid() lookup runs
 * again for each test, so no entity type is kept between tests.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

public class SoundActionTest {

  private static EntityType<?> humanoid() {
    return ModEntityType.getEntityType(ModNPCEntityType.HUMANOID);
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testSoundActionPlaysAKnownSound(final GameTestHelper helper) {
    SoundActionTestHelper.assertSoundActionPlaysAKnownSound(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testSoundActionKeepsItsSourceVolumeAndPitch(final GameTestHelper helper) {
    SoundActionTestHelper.assertSoundActionKeepsItsSourceVolumeAndPitch(helper, humanoid());
    helper.succeed();
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testSoundActionWithoutAValidSoundIsSkipped(final GameTestHelper helper) {
    // Unlike the two tests above, this one targets a sound action that has no valid sound.
    SoundActionTestHelper.assertSoundActionWithoutAValidSoundIsSkipped(helper, humanoid());
    helper.succeed();
  }

}
