/*
 * Runs five GameTest checks of the easy_model_entities integration, each handing the work to
 * EasyModelEntitiesTestHelper and calling succeed only after the helper returns. The class carries
 * an annotation that enables it only when that mod is loaded. Every check except the profile
 * listing receives the NPC entity type that easyModelNPC resolves.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.EasyModelEntitiesEntityType;
import de.sysanex.easynpc.entity.ModEntityType;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

/**
 * GameTest entry points for {@link EasyModelEntitiesTestHelper}.
 *
 * <p>Guarded by {@link EnabledIfModLoaded} for the easy_model_entities mod.
 */
@EnabledIfModLoaded("easy_model_entities")
public class EasyModelEntitiesTest {

  /**
   * Resolves the entity type through ModEntityType on each call instead of keeping it in a field,
   * so the lookup happens only when a test runs.
   */
  private static EntityType<?> easyModelNPC() {
    return ModEntityType.getEntityType(EasyModelEntitiesEntityType.EASY_MODEL_NPC);
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testIntegrationListsExampleProfiles(GameTestHelper gameTestHelper) {
    EasyModelEntitiesTestHelper.assertIntegrationListsExampleProfiles(gameTestHelper);
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testDefaultProfileDefinesTheNPC(GameTestHelper gameTestHelper) {
    EasyModelEntitiesTestHelper.assertDefaultProfileDefinesTheNPC(
        gameTestHelper, easyModelNPC());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testFloatingProfileFlies(GameTestHelper gameTestHelper) {
    EasyModelEntitiesTestHelper.assertFloatingProfileFlies(gameTestHelper, easyModelNPC());
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testAquaticProfileSwims(GameTestHelper gameTestHelper) {
    EasyModelEntitiesTestHelper.assertAquaticProfileSwims(gameTestHelper, easyModelNPC());
    gameTestHelper.succeed();
  }

  /**
   * Uses the same resolved type as the other profile checks, here to follow a profile through a
   * preset import.
   */
  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testProfileSurvivesPresetImport(GameTestHelper gameTestHelper) {
    EasyModelEntitiesTestHelper.assertProfileSurvivesPresetImport(
        gameTestHelper, easyModelNPC());
    gameTestHelper.succeed();
  }
}
