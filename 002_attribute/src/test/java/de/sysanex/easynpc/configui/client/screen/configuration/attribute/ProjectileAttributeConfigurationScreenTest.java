/*
 * Drives a running client and its singleplayer server through the projectile screen. Each test
 * spawns an NPC, opens the menu from the server as the game does, clicks widgets that it finds by
 * type and index, runs a tick so the server can handle the payloads sent, and checks the NPC's
 * stored record. All tests share one client, so they count sent payloads against a baseline rather
 * than from zero.
 */
package de.sysanex.easynpc.configui.client.screen.configuration.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.sysanex.easynpc.EasyNPC;
import de.sysanex.easynpc.client.screen.components.SliderButton;
import de.sysanex.easynpc.client.screen.components.TextButton;
import de.sysanex.easynpc.configui.client.screen.components.Checkbox;
import de.sysanex.easynpc.configui.client.screen.components.SaveButton;
import de.sysanex.easynpc.configui.client.screen.components.SelectBox;
import de.sysanex.easynpc.configui.menu.configuration.ProjectileAttributeMenuProvider;
import de.sysanex.easynpc.data.attack.ProjectileData;
import de.sysanex.easynpc.data.attack.ProjectileImpactEffect;
import de.sysanex.easynpc.data.attack.ProjectileType;
import de.sysanex.easynpc.entity.EasyNPCEntity;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

class ProjectileAttributeConfigurationScreenTest {

  /**
   * Shared by every test in the class.
   */
  private static final Minecraft CLIENT = net.minecraft.client.main.Main.start("Tester", 400, 300);

  /** A new NPC with the record, and its screen opened by the server as the game does. */
  private static EasyNPCEntity open(ProjectileData projectileData) {
    // The NPC is created on the server, because the message receiver looks it up there by UUID.
    MinecraftServer server = CLIENT.getSingleplayerServer();
    EasyNPCEntity npc =
        EasyNPC.NPC_ENTITY_TYPE.create(server.overworld(), EntitySpawnReason.COMMAND);
    npc.setProjectileData(projectileData);
    // Added to the world so that the UUID lookup in the receiver can find it.
    server.overworld().addFreshEntity(npc);
    // The menu is opened for the first player on the server, which sends the opening data to the
    // client screen.
    server.getPlayerList().getPlayers().get(0).openMenu(new ProjectileAttributeMenuProvider(npc));
    return npc;
  }

  /**
   * The index counts only widgets of the given type, in the order the screen lists them.
   */
  private static <W extends AbstractWidget> W widget(Class<W> type, int index) {
    return CLIENT.gui.screen().widgetList().stream()
        .filter(type::isInstance)
        .map(type::cast)
        .toList()
        .get(index);
  }

  /**
   * The position is an offset from the widget's top-left corner; a press and a release are both
   * sent, as with a real click.
   */
  private static void click(AbstractWidget widget, int dx, int dy) {
    Screen screen = CLIENT.gui.screen();
    MouseButtonEvent event =
        new MouseButtonEvent(widget.getX() + dx, widget.getY() + dy, new MouseButtonInfo(0, 0));
    screen.mouseClicked(event, false);
    screen.mouseReleased(event);
  }

  /**
   * Counts every payload the client connection has sent so far.
   */
  private static int sent() {
    return CLIENT.getConnection().getSentPayloads().size();
  }

  @Test
  void changesReachTheNpcAndAnUnchangedRecordIsNotSentAgain() {
    EasyNPCEntity npc = open(ProjectileData.DEFAULT);
    // Baseline taken because earlier tests already sent payloads on the same connection.
    int before = sent();
    Checkbox enabled = widget(Checkbox.class, 0);
    click(enabled, 2, 2);
    SliderButton damage = widget(SliderButton.class, 0);
    // The x offset picks a quarter of the slider's track, which the test expects to give a damage
    // of 25.
    click(damage, 4 + (damage.getWidth() - 8) / 4, 2);
    // The same position again yields the same value, so no new payload is expected.
    click(damage, 4 + (damage.getWidth() - 8) / 4, 2);
    // The tick lets the server run the queued change.
    CLIENT.runTick();
    assertEquals(
        before + 2,
        sent(),
        "the checkbox and the first slider release; the same value again is dropped");
    assertEquals(
        ProjectileData.DEFAULT.withEnabled(true).withDamage(25.0f), npc.getProjectileData());
    // Closing the screen with no pending change must not add a payload.
    CLIENT.gui.setScreen(null);
    assertEquals(before + 2, sent(), "closing with nothing changed sends nothing");
  }

  @Test
  void explosionPowerNeedsTheExplosionImpactAndIsCappedByTheServer() {
    // The starting power of 6 is above the cap, so the screen has to show and send the capped
    // value.
    EasyNPCEntity npc =
        open(
            ProjectileData.DEFAULT
                .withImpactEffect(ProjectileImpactEffect.EXPLOSION)
                .withExplosionPower(6));
    SliderButton explosionPower = widget(SliderButton.class, 5);
    assertTrue(explosionPower.active);
    // The slider starts at the cap, 3, not at the stored 6.
    assertEquals(EasyNPC.PROJECTILE_MAXIMUM_EXPLOSION_POWER, explosionPower.getTargetValue());
    SelectBox<?> impact = widget(SelectBox.class, 2);
    // Before the second text button is pressed, a click on the impact box must not change its
    // selection.
    click(impact, 2, 2);
    assertEquals(
        ProjectileImpactEffect.EXPLOSION, impact.getSelectedValue(), "hidden on the first page");
    click(widget(TextButton.class, 1), 2, 2);
    // The first click opens the list; the next one, one row below the header, picks the first
    // option, which the test expects to be NONE.
    click(impact, 2, 2);
    click(impact, 2, impact.getHeight() + 2);
    assertFalse(explosionPower.active, "no explosion: the power slider is held");
    // Closing the screen sends the changed record, and the tick then applies it on the server.
    CLIENT.gui.setScreen(null);
    CLIENT.runTick();
    assertEquals(ProjectileImpactEffect.NONE, npc.getProjectileData().impactEffect());
    // The record sent on closing carries 3, not the 6 that was stored.
    assertEquals(
        3.0f,
        npc.getProjectileData().explosionPower(),
        "what the screen sends never exceeds the cap");
  }

  @Test
  void theItemIsSavedOnlyForItemProjectilesWithANewRegisteredItem() {
    EasyNPCEntity npc = open(ProjectileData.DEFAULT);
    EditBox item = widget(EditBox.class, 0);
    SaveButton save = widget(SaveButton.class, 0);
    // The item field starts inactive for the default projectile type.
    assertFalse(item.active, "arrows take no item");
    SelectBox<?> type = widget(SelectBox.class, 0);
    click(type, 2, 2);
    // Clicking two rows below the box's top picks the second option, which the test expects to
    // enable the item field.
    click(type, 2, 2 * type.getHeight() + 2);
    assertTrue(item.active);
    assertFalse(save.active, "the stored item is no change");
    // "minecraft:egg:nope" does not name a registered item, so save stays off; "minecraft:egg"
    // does, so save turns on.
    for (String text : List.of(":nope", "")) {
      item.setValue("minecraft:egg" + text);
      assertEquals(
          text.isEmpty(), save.active, "only a registered item can be saved: " + item.getValue());
    }
    click(save, 2, 2);
    // After saving, the item is the stored one again, so there is nothing left to save.
    assertFalse(save.active);
    CLIENT.runTick();
    assertEquals(ProjectileType.ITEM, npc.getProjectileData().projectileType());
    assertEquals("minecraft:egg", npc.getProjectileData().projectileItem().toString());
    CLIENT.gui.setScreen(null);
  }

  @Test
  void aSavedNpcLoadsIntoANewNpcWithTheRecordTheScreenSent() {
    EasyNPCEntity npc = open(ProjectileData.DEFAULT);
    click(widget(Checkbox.class, 0), 2, 2);
    SliderButton damage = widget(SliderButton.class, 0);
    click(damage, 4 + (damage.getWidth() - 8) / 4, 2);
    CLIENT.runTick();
    // Writes the NPC's save data without its type id, the same way the game saves its extra
    // fields.
    TagValueOutput saved = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
    npc.saveWithoutId(saved);
    // Loading into a fresh NPC shows that the record comes from the saved tag and not from shared
    // state.
    EasyNPCEntity loaded = EasyNPC.NPC_ENTITY_TYPE.create(npc.level(), EntitySpawnReason.LOAD);
    loaded.load(
        TagValueInput.create(
            ProblemReporter.DISCARDING, npc.registryAccess(), saved.buildResult()));
    assertEquals(
        ProjectileData.DEFAULT.withEnabled(true).withDamage(25.0f), loaded.getProjectileData());
    CLIENT.gui.setScreen(null);
  }
}
