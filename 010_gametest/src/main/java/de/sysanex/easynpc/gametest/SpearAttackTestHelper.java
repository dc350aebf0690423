/*
 * Checks how spears interact with NPCs. It verifies that items in the spears tag are also in the
 * pass_interaction tag, and that class_12125.method_75244 accepts or refuses a survival player's
 * spear hit depending on the IS_ATTACKABLE_BY_PLAYERS and IS_INVULNERABLE combat attributes. NPCs
 * are mocked at NPC_POSITION without being saved to NPC storage; players stand one block away
 * along x.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.data.attribute.CombatAttributeType;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.handler.AttributeHandler;
import de.sysanex.easynpc.item.ModItemTags;

import java.util.List;

import net.minecraft.class_12125;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public class SpearAttackTestHelper {

  private static final class_243 NPC_POSITION = new class_243(1.0, 2.0, 1.0);
  private static final class_243 PLAYER_POSITION = new class_243(2.0, 2.0, 1.0);
  /**
   * Built from the identifier path "spears" through class_2960.method_60656; the assertion message
   * below calls it minecraft:spears.
   */
  private static final class_6862<class_1792> SPEARS =
      class_6862.method_40092(class_7924.field_41197, class_2960.method_60656("spears"));

  private SpearAttackTestHelper() {}

  /** Checks that every item in the spears tag is also in the pass_interaction item tag. */
  public static void assertSpearsAreInPassInteractionTag(class_4516 helper) {
    // Scans every item in the registry and keeps those whose stack belongs to SPEARS.
    List<class_1792> spears =
        class_7923.field_41178.method_10220()
            .filter(item -> new class_1799(item).method_31573(SPEARS))
            .toList();

    // Fails on an empty tag first, so the loop below cannot pass without checking any item.
    GameTestHelpers.assertTrue(
        helper, "The minecraft:spears item tag must not be empty", !spears.isEmpty());

    for (class_1792 spear : spears) {
      GameTestHelpers.assertTrue(
          helper,
          spear + " must be in the pass_interaction item tag",
          new class_1799(spear).method_31573(ModItemTags.PASS_INTERACTION));
    }
  }

  /**
   * Sets both combat attributes explicitly rather than relying on defaults: attackable true,
   * invulnerable false.
   */
  public static void assertAttackableNPCCanBeHitBySpear(
      class_4516 helper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    AttributeHandler.setCombatAttribute(
        easyNPC, CombatAttributeType.IS_ATTACKABLE_BY_PLAYERS, true);
    AttributeHandler.setCombatAttribute(easyNPC, CombatAttributeType.IS_INVULNERABLE, false);

    class_3222 serverPlayer =
        GameTestHelpers.mockSurvivalServerPlayer(helper, PLAYER_POSITION, "spear-attackable");

    // Checked before the hit, so a true result below cannot come from the entity simply accepting
    // projectiles.
    GameTestHelpers.assertTrue(
        helper,
        "The NPC must reject projectiles, otherwise vanilla alone would allow the spear hit",
        !easyNPC.getLivingEntity().method_49108());
    GameTestHelpers.assertTrue(
        helper,
        "A spear must hit an NPC that is attackable by players",
        class_12125.method_75244(serverPlayer, easyNPC.getLivingEntity()));
  }

  /**
   * Same setup as the attackable case except IS_INVULNERABLE is true, so invulnerability is the
   * only difference behind the expected refusal.
   */
  public static void assertInvulnerableNPCCannotBeHitBySpear(
      class_4516 helper, class_1299<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    AttributeHandler.setCombatAttribute(
        easyNPC, CombatAttributeType.IS_ATTACKABLE_BY_PLAYERS, true);
    AttributeHandler.setCombatAttribute(easyNPC, CombatAttributeType.IS_INVULNERABLE, true);

    class_3222 serverPlayer =
        GameTestHelpers.mockSurvivalServerPlayer(helper, PLAYER_POSITION, "spear-invulnerable");

    GameTestHelpers.assertTrue(
        helper,
        "A spear must not hit an invulnerable NPC",
        !class_12125.method_75244(serverPlayer, easyNPC.getLivingEntity()));
  }
}
