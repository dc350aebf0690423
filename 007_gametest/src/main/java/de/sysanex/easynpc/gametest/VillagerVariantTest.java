/*
 * Runs one game test that hands the villager NPC entity type, resolved from ModEntityType, to the
 * VillagerVariantTestHelper assertion and marks the test passed once that call returns normally.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

public class VillagerVariantTest {

  private static EntityType<?> villager() {
    return ModEntityType.getEntityType(ModNPCEntityType.VILLAGER);
  }

  @GameTest(structure = "easy_npc:gametest.3x3x3")
  public void testVillagerVariantResolvesProfessionAndType(final GameTestHelper helper) {
    VillagerVariantTestHelper.assertVillagerVariantResolvesProfessionAndType(helper, villager());
    helper.succeed();
  }

}
