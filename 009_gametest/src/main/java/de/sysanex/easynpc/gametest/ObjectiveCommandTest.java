/*
 * Registers six game tests that each pass a GameTestHelper and an entity type to one static method
 * of ObjectiveCommandTestHelper, then call m_177412_ on the helper. The two shoulder checks use
 * GameTestEntityTypes.allay(), while the priority, follow and attack checks use humanoid(). Every
 * test shares the same @GameTest template setting.
 */
package de.sysanex.easynpc.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public class ObjectiveCommandTest {

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testShoulderObjectiveCommandSetsOptions(GameTestHelper helper) {
    // Both shoulder tests run on the allay entity type rather than the humanoid type used by the
    // other four tests.
    ObjectiveCommandTestHelper.assertShoulderObjectiveCommandSetsOptions(helper,
        GameTestEntityTypes.allay());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testShoulderObjectiveCommandRequiresEnabledShoulder(GameTestHelper helper) {
    ObjectiveCommandTestHelper.assertShoulderObjectiveCommandRequiresEnabledShoulder(helper,
        GameTestEntityTypes.allay());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testPriorityCommandReachesGoalSelector(GameTestHelper helper) {
    ObjectiveCommandTestHelper.assertPriorityCommandReachesGoalSelector(helper,
        GameTestEntityTypes.humanoid());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testPriorityCommandRejectsUnknownObjective(GameTestHelper helper) {
    ObjectiveCommandTestHelper.assertPriorityCommandRejectsUnknownObjective(helper,
        GameTestEntityTypes.humanoid());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testRepeatedFollowCommandKeepsOneGoal(GameTestHelper helper) {
    ObjectiveCommandTestHelper.assertRepeatedFollowCommandKeepsOneGoal(helper,
        GameTestEntityTypes.humanoid());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testAttackCommandAddsAndRemovesObjective(GameTestHelper helper) {
    ObjectiveCommandTestHelper.assertAttackCommandAddsAndRemovesObjective(helper,
        GameTestEntityTypes.humanoid());
    helper.m_177412_();
  }
}
