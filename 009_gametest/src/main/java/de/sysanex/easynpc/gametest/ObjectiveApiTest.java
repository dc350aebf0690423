/*
 * Registers six game tests that each hand a GameTestHelper and the entity type from
 * GameTestEntityTypes.humanoid() to one static assertion method of ObjectiveApiTestHelper, then
 * call m_177412_ on the helper. All assertion logic lives in the helper class, so these methods
 * only choose which check runs on which entity type. Every test carries the same @GameTest
 * template setting.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.data.objective.ObjectiveType;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public class ObjectiveApiTest {

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testOwnerObjectiveWithoutOwnerCanBeRemoved(GameTestHelper helper) {
    ObjectiveApiTestHelper.assertOwnerObjectiveWithoutOwnerCanBeRemoved(helper,
        GameTestEntityTypes.humanoid());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testExplicitPriorityReachesGoalSelector(GameTestHelper helper) {
    ObjectiveApiTestHelper.assertExplicitPriorityReachesGoalSelector(helper,
        GameTestEntityTypes.humanoid());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testMeleeAttackUsesAttackSpeed(GameTestHelper helper) {
    ObjectiveApiTestHelper.assertMeleeAttackUsesAttackSpeed(helper,
        GameTestEntityTypes.humanoid());
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testFollowOwnerIsAddedAndRemovedOnce(GameTestHelper helper) {
    // FOLLOW_OWNER here and FOLLOW_NEAREST_PLAYER in the next test go through the same shared
    // helper method, differing only in the ObjectiveType passed.
    ObjectiveApiTestHelper.assertObjectiveIsAddedAndRemovedOnce(helper,
        GameTestEntityTypes.humanoid(), ObjectiveType.FOLLOW_OWNER);
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testFollowNearestPlayerIsAddedAndRemovedOnce(GameTestHelper helper) {
    ObjectiveApiTestHelper.assertObjectiveIsAddedAndRemovedOnce(helper,
        GameTestEntityTypes.humanoid(), ObjectiveType.FOLLOW_NEAREST_PLAYER);
    helper.m_177412_();
  }

  @GameTest(m_177046_ = "gametest.3x3x3")
  public void testObjectiveEventsFireOncePerChange(GameTestHelper helper) {
    ObjectiveApiTestHelper.assertObjectiveEventsFireOncePerChange(helper,
        GameTestEntityTypes.humanoid());
    helper.m_177412_();
  }
}
