/*
 * Game tests for the commands that change an NPC's objectives, run in the easy_npc 3x3x3
 * structure. Each test passes an NPC entity type to the matching ObjectiveCommandTestHelper check
 * and calls succeed as soon as that check returns, so each check must finish its work within the
 * call. The shoulder checks use the allay type, and the priority, follow and attack checks use the
 * humanoid type.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

public class ObjectiveCommandTest {

    /**
     * Looks up the mod's registered allay NPC type through ModEntityType on every call.
     */
    private static EntityType<?> allay() {
        return ModEntityType.getEntityType(ModNPCEntityType.ALLAY);
    }

    /**
     * Same lookup for the humanoid NPC type, used by the tests that do not involve the shoulder.
     */
    private static EntityType<?> humanoid() {
        return ModEntityType.getEntityType(ModNPCEntityType.HUMANOID);
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testShoulderObjectiveCommandSetsOptions(GameTestHelper helper) {
        ObjectiveCommandTestHelper.assertShoulderObjectiveCommandSetsOptions(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testShoulderObjectiveCommandRequiresEnabledShoulder(GameTestHelper helper) {
        ObjectiveCommandTestHelper.assertShoulderObjectiveCommandRequiresEnabledShoulder(helper, allay());
        helper.succeed();
    }

    /**
     * From here on every test uses the humanoid type instead of the allay.
     */
    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testPriorityCommandReachesGoalSelector(GameTestHelper helper) {
        ObjectiveCommandTestHelper.assertPriorityCommandReachesGoalSelector(helper, humanoid());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testPriorityCommandRejectsUnknownObjective(GameTestHelper helper) {
        ObjectiveCommandTestHelper.assertPriorityCommandRejectsUnknownObjective(helper, humanoid());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testRepeatedFollowCommandKeepsOneGoal(GameTestHelper helper) {
        ObjectiveCommandTestHelper.assertRepeatedFollowCommandKeepsOneGoal(helper, humanoid());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testAttackCommandAddsAndRemovesObjective(GameTestHelper helper) {
        ObjectiveCommandTestHelper.assertAttackCommandAddsAndRemovesObjective(helper, humanoid());
        helper.succeed();
    }

}
