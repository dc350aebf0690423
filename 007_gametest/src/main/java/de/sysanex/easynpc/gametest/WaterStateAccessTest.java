/*
 * Runs one game test that resolves the humanoid NPC entity type inline, passes it to the
 * WaterStateAccessTestHelper assertion, and calls succeed() once that assertion returns.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public class WaterStateAccessTest {

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testWaterStateIsWritable(final GameTestHelper helper) {
    WaterStateAccessTestHelper
        .assertWaterStateIsWritable(helper, ModEntityType.getEntityType(ModNPCEntityType.HUMANOID));
    helper.succeed();
  }

}
