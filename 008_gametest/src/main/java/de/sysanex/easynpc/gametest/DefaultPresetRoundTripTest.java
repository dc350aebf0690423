/*
 * Runs two GameTest checks on the default NPC presets on the 3x3x3 easy_npc template: one that the
 * presets are valid, one that they survive regeneration. Each method hands the work to
 * DefaultPresetRoundTripTestHelper and calls succeed only after the helper has returned.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/** GameTest entry points for {@link DefaultPresetRoundTripTestHelper}. */
public class DefaultPresetRoundTripTest {

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testDefaultPresetsAreValid(GameTestHelper gameTestHelper) {
    DefaultPresetRoundTripTestHelper.assertDefaultPresetsAreValid(gameTestHelper);
    gameTestHelper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testDefaultPresetsSurviveRegeneration(GameTestHelper gameTestHelper) {
    DefaultPresetRoundTripTestHelper.assertDefaultPresetsSurviveRegeneration(gameTestHelper);
    gameTestHelper.succeed();
  }
}
