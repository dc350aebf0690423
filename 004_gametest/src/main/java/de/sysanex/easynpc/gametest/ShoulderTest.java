/*
 * Game tests for NPCs carried on a player's shoulder, each passing an NPC entity type to one
 * ShoulderTestHelper check in the easy_npc 3x3x3 structure. Methods without maxTicks call succeed
 * straight after the check returns, so those checks must complete within the call. Methods that
 * set maxTicks do not call succeed, which leaves ending the test to the helper after some ticks
 * have passed; if the helper never ends it, the test fails when the tick limit runs out.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

public class ShoulderTest {

    /**
     * Resolves the allay NPC type, which every test in this class passes to its helper.
     */
    private static EntityType<?> allay() {
        return ModEntityType.getEntityType(ModNPCEntityType.ALLAY);
    }

    /**
     * Humanoid NPC type, needed only by the size limit test.
     */
    private static EntityType<?> humanoid() {
        return ModEntityType.getEntityType(ModNPCEntityType.HUMANOID);
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testSitOnShoulderStoresNPC(GameTestHelper helper) {
        ShoulderTestHelper.assertSitOnShoulderStoresNPC(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testSecondNPCUsesRightShoulder(GameTestHelper helper) {
        ShoulderTestHelper.assertSecondNPCUsesRightShoulder(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testDismountRespawnsNPC(GameTestHelper helper) {
        ShoulderTestHelper.assertDismountRespawnsNPC(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testShoulderSizeLimit(GameTestHelper helper) {
        // The only test given two entity types, the allay first and the humanoid second; the
        // helper's parameter order decides their roles.
        ShoulderTestHelper.assertShoulderSizeLimit(helper, allay(), humanoid());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testAttributeTogglesObjective(GameTestHelper helper) {
        ShoulderTestHelper.assertAttributeTogglesObjective(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testDismountKeepsNPCWhenUUIDTaken(GameTestHelper helper) {
        ShoulderTestHelper.assertDismountKeepsNPCWhenUUIDTaken(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testDismountKeepsNPCWhenBlocked(GameTestHelper helper) {
        ShoulderTestHelper.assertDismountKeepsNPCWhenBlocked(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testDismountFallsBackToPlayerPosition(GameTestHelper helper) {
        ShoulderTestHelper.assertDismountFallsBackToPlayerPosition(helper, allay());
        helper.succeed();
    }

    /**
     * No succeed call here: the helper must end this test itself, and maxTicks of 100 bounds how
     * long it may wait.
     */
    @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 100)
    public void testVanillaShoulderReleaseRespawnsNPC(GameTestHelper helper) {
        ShoulderTestHelper.assertVanillaShoulderReleaseRespawnsNPC(helper, allay());
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 100)
    public void testVanillaShoulderReleaseKeepsBlockedNPC(GameTestHelper helper) {
        ShoulderTestHelper.assertVanillaShoulderReleaseKeepsBlockedNPC(helper, allay());
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 100)
    public void testPlayerDeathPutsNPCDown(GameTestHelper helper) {
        ShoulderTestHelper.assertPlayerDeathPutsNPCDown(helper, allay());
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 100)
    public void testBlockedNPCStaysOnShoulderAfterRespawn(GameTestHelper helper) {
        ShoulderTestHelper.assertBlockedNPCStaysOnShoulderAfterRespawn(helper, allay());
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 100)
    public void testOwnerDismountBlocksRemount(GameTestHelper helper) {
        ShoulderTestHelper.assertOwnerDismountBlocksRemount(helper, allay());
    }

    /**
     * Runs within the call and succeeds right after the helper returns, like the other tests
     * without maxTicks.
     */
    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testRemountCooldownSurvivesReload(GameTestHelper helper) {
        ShoulderTestHelper.assertRemountCooldownSurvivesReload(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testShoulderCooldownFromObjective(GameTestHelper helper) {
        ShoulderTestHelper.assertShoulderCooldownFromObjective(helper, allay());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testShoulderGoalRespectsMaxDistance(GameTestHelper helper) {
        ShoulderTestHelper.assertShoulderGoalRespectsMaxDistance(helper, allay());
        helper.succeed();
    }

    /**
     * Allows 200 ticks, twice as many as the other delayed tests, and again leaves ending the test
     * to the helper.
     */
    @GameTest(structure = "easy_npc:gametest.3x3x3", maxTicks = 200)
    public void testShoulderGoalStopsWithoutProgress(GameTestHelper helper) {
        ShoulderTestHelper.assertShoulderGoalStopsWithoutProgress(helper, allay());
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testShoulderGoalWaitsOutOfCombat(GameTestHelper helper) {
        ShoulderTestHelper.assertShoulderGoalWaitsOutOfCombat(helper, allay());
        helper.succeed();
    }

    /**
     * The last check, also given the allay type, succeeds as soon as the helper returns.
     */
    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testReviveRejectsNPCOnShoulder(GameTestHelper helper) {
        ShoulderTestHelper.assertReviveRejectsNPCOnShoulder(helper, allay());
        helper.succeed();
    }
}
