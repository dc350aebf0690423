/*
 * Defines five game tests for the NPC respawn and revive commands, each run in the
 * easy_npc:gametest.3x3x3 structure. Each test delegates to the NPCLifecycleCommandTestHelper
 * method of the same name and calls succeed() once that helper returns.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public class NPCLifecycleCommandTest {

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testRespawnCommandReplacesNPC(GameTestHelper helper) {
    NPCLifecycleCommandTestHelper.assertRespawnCommandReplacesNPC(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testReviveCommandRevivesKilledNPC(GameTestHelper helper) {
    NPCLifecycleCommandTestHelper.assertReviveCommandRevivesKilledNPC(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testReviveCommandUsesGivenPosition(GameTestHelper helper) {
    NPCLifecycleCommandTestHelper.assertReviveCommandUsesGivenPosition(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testReviveCommandRequiresAccess(GameTestHelper helper) {
    NPCLifecycleCommandTestHelper.assertReviveCommandRequiresAccess(helper,
        GameTestEntityTypes.humanoid());
    helper.succeed();
  }

  @GameTest(template = "easy_npc:gametest.3x3x3")
  public void testReviveCommandRejectsNPCOnShoulder(GameTestHelper helper) {
    // This is the only test here to pass the allay type rather than the humanoid one; the shoulder
    // case gets its own entity type.
    NPCLifecycleCommandTestHelper.assertReviveCommandRejectsNPCOnShoulder(helper,
        GameTestEntityTypes.allay());
    helper.succeed();
  }
}
