/*
 * Game tests checking that spears hit NPCs according to their combat attributes. Each test
 * delegates to SpearAttackTestHelper inside the 3x3x3 structure and then calls succeed.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.entity.ModEntityType;
import de.sysanex.easynpc.entity.ModNPCEntityType;

import net.fabricmc.fabric.api.gametest.v1.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;

public class SpearAttackTest {

    private static EntityType<?> humanoid() {
        return ModEntityType.getEntityType(ModNPCEntityType.HUMANOID);
    }


    /**
     * Needs no NPC because the helper only inspects item tags, so no entity type is passed.
     */
    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testSpearsAreInPassInteractionTag(GameTestHelper helper) {
        SpearAttackTestHelper.assertSpearsAreInPassInteractionTag(helper);
        helper.succeed();
    }

    /**
     * Uses the humanoid type, as does the invulnerable test below, so both hit checks run on the
     * same kind of NPC.
     */
    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testAttackableNPCCanBeHitBySpear(GameTestHelper helper) {
        SpearAttackTestHelper.assertAttackableNPCCanBeHitBySpear(helper, humanoid());
        helper.succeed();
    }

    @GameTest(structure = "easy_npc:gametest.3x3x3")
    public void testInvulnerableNPCCannotBeHitBySpear(GameTestHelper helper) {
        SpearAttackTestHelper.assertInvulnerableNPCCannotBeHitBySpear(helper, humanoid());
        helper.succeed();
    }

}
