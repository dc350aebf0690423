/*
 * Provides the checks used by SpearAttackTest. One check scans the item registry for every item in
 * the minecraft spears tag and requires each of them to also carry the mod's pass_interaction tag.
 * The other two spawn a mock NPC and a mock survival player, set the NPC's combat attributes, and
 * ask PiercingWeapon.canHitEntity whether the player can hit it. They expect a hit when the NPC is
 * attackable and vulnerable, and no hit when it is invulnerable.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.data.attribute.CombatAttributeType;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.handler.AttributeHandler;
import de.sysanex.easynpc.item.ModItemTags;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.phys.Vec3;

public class SpearAttackTestHelper {

    /**
     * NPC and player stand at the same height one block apart along x, so the player is right next
     * to the NPC.
     */
    private static final Vec3 NPC_POSITION = new Vec3(1.0D, 2.0D, 1.0D);
    private static final Vec3 PLAYER_POSITION = new Vec3(2.0D, 2.0D, 1.0D);

    /**
     * The vanilla spears tag, built here in the minecraft namespace.
     */
    private static final TagKey<Item> SPEARS =
            TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("spears"));

    private SpearAttackTestHelper() {}

    /**
     * Filters every registered item by building an ItemStack for it, because the tag test is done
     * on the stack.
     */
    public static void assertSpearsAreInPassInteractionTag(GameTestHelper helper) {
        List<Item> spears =
                BuiltInRegistries.ITEM.stream().filter(item -> new ItemStack(item).is(SPEARS)).toList();

        // Fails first on an empty tag, because otherwise the loop below would pass without
        // checking anything.
        GameTestHelpers.assertTrue(helper, "The minecraft:spears item tag must not be empty", !spears.isEmpty());
        for (Item spear : spears) {
            GameTestHelpers.assertTrue(helper, spear + " must be in the pass_interaction item tag",
                    new ItemStack(spear).is(ModItemTags.PASS_INTERACTION));
        }
    }

    public static void assertAttackableNPCCanBeHitBySpear(GameTestHelper helper, EntityType<?> entityType) {
        EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
        // Attackable and not invulnerable are both set explicitly, so the result does not depend
        // on the NPC's default attributes.
        AttributeHandler.setCombatAttribute(easyNPC, CombatAttributeType.IS_ATTACKABLE_BY_PLAYERS, true);
        AttributeHandler.setCombatAttribute(easyNPC, CombatAttributeType.IS_INVULNERABLE, false);
        ServerPlayer serverPlayer =
                GameTestHelpers.mockSurvivalServerPlayer(helper, PLAYER_POSITION, "spear-attackable");

        // Shows that vanilla projectile rules refuse this NPC, so the hit allowed below must come
        // from the mod.
        GameTestHelpers.assertTrue(helper,
                "The NPC must reject projectiles, otherwise vanilla alone would allow the spear hit",
                !easyNPC.getLivingEntity().canBeHitByProjectile());
        GameTestHelpers.assertTrue(helper, "A spear must hit an NPC that is attackable by players",
                PiercingWeapon.canHitEntity(serverPlayer, easyNPC.getLivingEntity()));
    }

    public static void assertInvulnerableNPCCannotBeHitBySpear(GameTestHelper helper, EntityType<?> entityType) {
        EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
        AttributeHandler.setCombatAttribute(easyNPC, CombatAttributeType.IS_ATTACKABLE_BY_PLAYERS, true);
        // Same setup as the attackable case except for invulnerability, so that attribute alone
        // decides the result.
        AttributeHandler.setCombatAttribute(easyNPC, CombatAttributeType.IS_INVULNERABLE, true);
        ServerPlayer serverPlayer =
                GameTestHelpers.mockSurvivalServerPlayer(helper, PLAYER_POSITION, "spear-invulnerable");

        GameTestHelpers.assertTrue(helper, "A spear must not hit an invulnerable NPC",
                !PiercingWeapon.canHitEntity(serverPlayer, easyNPC.getLivingEntity()));
    }

}
