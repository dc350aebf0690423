/*
 * Checks NPC boss bar behaviour by driving BossBarHandler directly instead of waiting for server
 * ticks. Each visibility check spawns an NPC and a player, changes display attributes through
 * AttributeHandler, then calls tickBossBar, which builds a new handler and ticks it once, and
 * reads the handler's player set. The validation and preset checks read the display attribute data
 * directly and never tick a handler.
 */
package de.sysanex.easynpc.gametest;

import de.sysanex.easynpc.data.display.DisplayAttributeType;
import de.sysanex.easynpc.entity.easynpc.EasyNPC;
import de.sysanex.easynpc.entity.easynpc.handlers.BossBarHandler;
import de.sysanex.easynpc.handler.AttributeHandler;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class BossBarTestHelper {

  /**
   * The NPC sits at (1,2,1), the second NPC used for the preset import sits one block along z, and
   * the player sits one block the other way along z.
   */
  private static final Vec3 NPC_POSITION = new Vec3(1, 2, 1);
  private static final Vec3 SECOND_NPC_POSITION = new Vec3(1, 2, 2);
  private static final Vec3 PLAYER_POSITION = new Vec3(1, 2, 0);
  /**
   * A range within the accepted limit, written before export so that the import can be compared
   * against a known value.
   */
  private static final int PRESET_RANGE = 48;

  private BossBarTestHelper() {}

  // Runs a single update on a fresh handler to keep the assertions deterministic.
  private static BossBarHandler tickBossBar(EasyNPC<?> easyNPC) {
    BossBarHandler bossBarHandler = new BossBarHandler();
    // Resetting tickCount means each check ticks the handler at the same tick value, however long
    // the NPC has existed.
    easyNPC.getLivingEntity().tickCount = 0;
    bossBarHandler.tick(easyNPC);
    return bossBarHandler;
  }

  /**
   * SHOW_BOSS_BAR is never set, so even a player one block away must not be added to the player
   * set.
   */
  public static void assertBossBarIsHiddenByDefault(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    GameTestHelpers.mockServerPlayer(helper, PLAYER_POSITION, "boss-bar-default-player");
    GameTestHelpers.assertTrue(helper, "A new NPC shows no boss bar",
        tickBossBar(easyNPC).getPlayers().isEmpty());
  }

  /**
   * The same scene with SHOW_BOSS_BAR turned on; the player one block away must appear in the
   * handler's player set.
   */
  public static void assertBossBarIsShownToPlayerInRange(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    ServerPlayer serverPlayer =
        GameTestHelpers.mockServerPlayer(helper, PLAYER_POSITION, "boss-bar-range-player");
    AttributeHandler.setDisplayAttribute(easyNPC, DisplayAttributeType.SHOW_BOSS_BAR, true);
    GameTestHelpers.assertTrue(helper, "A player in range sees the boss bar",
        tickBossBar(easyNPC).getPlayers().contains(serverPlayer));
  }

  public static void assertBossBarIsHiddenFromPlayerOutOfRange(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    ServerPlayer serverPlayer =
        GameTestHelpers.mockServerPlayer(helper, PLAYER_POSITION, "boss-bar-distant-player");
    // Move the player further away than the maximum boss bar range.
    serverPlayer.setPos(serverPlayer.getX() + 128.0 + 10.0,
        serverPlayer.getY(), serverPlayer.getZ());
    // After the move the player is 138 blocks from the NPC along x plus one along z, past the 128
    // used as the range ceiling, and nothing is evaluated until tickBossBar runs.
    AttributeHandler.setDisplayAttribute(easyNPC, DisplayAttributeType.SHOW_BOSS_BAR, true);
    GameTestHelpers.assertTrue(helper, "A player out of range does not see the boss bar",
        !tickBossBar(easyNPC).getPlayers().contains(serverPlayer));
  }

  /**
   * One handler is ticked twice: the first tick fills the player set while the NPC is alive, and
   * the second, after kill, must leave the set empty.
   */
  public static void assertBossBarIsRemovedAfterDeath(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    GameTestHelpers.mockServerPlayer(helper, PLAYER_POSITION, "boss-bar-death-player");
    AttributeHandler.setDisplayAttribute(easyNPC, DisplayAttributeType.SHOW_BOSS_BAR, true);

    BossBarHandler bossBarHandler = tickBossBar(easyNPC);
    easyNPC.getLivingEntity().kill(helper.getLevel());
    bossBarHandler.tick(easyNPC);

    GameTestHelpers.assertTrue(helper, "A dead NPC shows no boss bar",
        bossBarHandler.getPlayers().isEmpty());
  }

  public static void assertInvalidBossBarValuesAreRejected(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);

    // RAINBOW is not a BossEvent.BossBarColor constant, so setDisplayAttribute must return false.
    GameTestHelpers.assertTrue(helper, "An unknown boss bar color is rejected",
        !AttributeHandler.setDisplayAttribute(easyNPC, DisplayAttributeType.BOSS_BAR_COLOR,
            "RAINBOW"));
    // 129 is one above the 128 ceiling, so the write must be refused.
    GameTestHelpers.assertTrue(helper, "A boss bar range above the limit is rejected",
        !AttributeHandler.setDisplayAttribute(easyNPC, DisplayAttributeType.BOSS_BAR_RANGE,
            129));
    // Reading the color back after the refused write shows that a rejected value leaves the stored
    // default, PURPLE, in place.
    GameTestHelpers.assertEquals(helper, "The boss bar color keeps its default",
        BossEvent.BossBarColor.PURPLE,
        BossBarHandler.getBossBarColor(easyNPC.getEasyNPCDisplayAttributeData()));
  }

  /**
   * Sets all four boss bar attributes, exports the preset as NBT, imports it into a second NPC and
   * reads each value back from that second NPC.
   */
  public static void assertBossBarSettingsAreExportedWithThePreset(
      GameTestHelper helper, EntityType<?> entityType) {
    EasyNPC<?> easyNPC = GameTestHelpers.mockEasyNPC(helper, entityType, NPC_POSITION);
    AttributeHandler.setDisplayAttribute(easyNPC, DisplayAttributeType.SHOW_BOSS_BAR, true);
    // Color and style are written by enum name, the same string form the validation check uses.
    AttributeHandler.setDisplayAttribute(easyNPC, DisplayAttributeType.BOSS_BAR_COLOR,
        BossEvent.BossBarColor.RED.name());
    AttributeHandler.setDisplayAttribute(easyNPC, DisplayAttributeType.BOSS_BAR_STYLE,
        BossEvent.BossBarOverlay.NOTCHED_10.name());
    AttributeHandler.setDisplayAttribute(easyNPC, DisplayAttributeType.BOSS_BAR_RANGE,
        PRESET_RANGE);

    // The CompoundTag returned here is the only link between the source NPC and the imported one.
    CompoundTag presetTag = easyNPC.getEasyNPCPresetData().serializePresetData();

    // A separate NPC at its own position, so the values read back can only have come through the
    // preset tag.
    EasyNPC<?> importedNPC = GameTestHelpers.mockEasyNPC(helper, entityType, SECOND_NPC_POSITION);
    importedNPC.getEasyNPCPresetData().importPresetData(presetTag);

    GameTestHelpers.assertTrue(helper, "The boss bar toggle is part of an exported preset",
        importedNPC.getEasyNPCDisplayAttributeData()
            .getDisplayBooleanAttribute(DisplayAttributeType.SHOW_BOSS_BAR));
    GameTestHelpers.assertEquals(helper, "The boss bar color is part of an exported preset",
        BossEvent.BossBarColor.RED,
        BossBarHandler.getBossBarColor(importedNPC.getEasyNPCDisplayAttributeData()));
    GameTestHelpers.assertEquals(helper, "The boss bar style is part of an exported preset",
        BossEvent.BossBarOverlay.NOTCHED_10,
        BossBarHandler.getBossBarStyle(importedNPC.getEasyNPCDisplayAttributeData()));
    GameTestHelpers.assertEquals(helper, "The boss bar range is part of an exported preset",
        PRESET_RANGE,
        BossBarHandler.getBossBarRange(importedNPC.getEasyNPCDisplayAttributeData()));
  }
}
