/*
 * Game tests for the shoulder commands, each run against the allay NPC type in the easy_npc 3x3x3
 * structure. Every method hands that type to one ShoulderCommandTestHelper check and then calls
 * succeed right away, so a check has to do all its work before it returns. The structure and the
 * entity type are the only inputs a test supplies.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

public class ShoulderCommandTest {

    /**
     * Looks up the allay type through ModEntityType each time a test runs.
     */
    private static EntityType<?> allay() {
        return ModEntityType.getEntityType(ModNPCEntityType.ALLAY);
    }

    /**
     * The other tests in this class follow the same shape, each with a different helper check.
     */
    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testSitCommandPutsNPCOnShoulder(GameTestHelper helper) {
        ShoulderCommandTestHelper.assertSitCommandPutsNPCOnShoulder(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testDismountCommandUsesSideAndCooldown(GameTestHelper helper) {
        ShoulderCommandTestHelper.assertDismountCommandUsesSideAndCooldown(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testDismountCommandWithoutSideFreesBothShoulders(GameTestHelper helper) {
        ShoulderCommandTestHelper.assertDismountCommandWithoutSideFreesBothShoulders(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testShoulderCommandOnlyControlsOwnPlayer(GameTestHelper helper) {
        ShoulderCommandTestHelper.assertShoulderCommandOnlyControlsOwnPlayer(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testEnableCommandTogglesObjective(GameTestHelper helper) {
        ShoulderCommandTestHelper.assertEnableCommandTogglesObjective(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testOffsetCommandTravelsOverShoulder(GameTestHelper helper) {
        ShoulderCommandTestHelper.assertOffsetCommandTravelsOverShoulder(helper, allay());
        helper.succeed();
    }
}
