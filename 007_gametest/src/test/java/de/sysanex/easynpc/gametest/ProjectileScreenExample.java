/*
 * Drives the NPC projectile configuration screen end to end in one process: it starts a client,
 * spawns an NPC on its singleplayer server, and opens the screen through the server's first player
 * and ProjectileAttributeMenuProvider. Synthetic mouse and key events then move the damage slider,
 * pick a projectile type, tick the enabled checkbox, replace the item id with minecraft:egg and
 * press save. Widgets are found by class and their current label, so a changed label makes the
 * lookup throw. Last it prints the NPC's record, the payload count sent, the saved entity tag and
 * the game test results.
 */
package de.sysanex.easynpc.gametest;

import com.mojang.blaze3d.platform.InputConstants;
import de.sysanex.easynpc.EasyNPC;
import de.sysanex.easynpc.client.screen.components.SliderButton;
import de.sysanex.easynpc.configui.client.screen.components.Checkbox;
import de.sysanex.easynpc.configui.client.screen.components.SaveButton;
import de.sysanex.easynpc.configui.client.screen.components.SelectBox;
import de.sysanex.easynpc.configui.menu.configuration.ProjectileAttributeMenuProvider;
import de.sysanex.easynpc.entity.EasyNPCEntity;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * A player edits an NPC's projectile attack on its screen, as the game opens it; then the game
 * tests run.
 */
public final class ProjectileScreenExample {
  /** GLFW's modifier bit for Shift. */
  private static final int SHIFT = 1;

  private ProjectileScreenExample() {}

  public static void main(String[] args) {
    Minecraft minecraft = net.minecraft.client.main.Main.start("Alex", 400, 300);
    MinecraftServer server = minecraft.getSingleplayerServer();
    EasyNPCEntity npc =
        EasyNPC.NPC_ENTITY_TYPE.create(server.overworld(), EntitySpawnReason.COMMAND);
    server.overworld().addFreshEntity(npc);
    System.out.println("NPC " + npc.getUUID() + " starts with " + npc.getProjectileData());

    // The screen comes from the menu opened on the server side, so it is read back from the client
    // afterwards rather than built here.
    server.getPlayerList().getPlayers().get(0).openMenu(new ProjectileAttributeMenuProvider(npc));
    Screen screen = minecraft.gui.screen();
    System.out.println("Screen open: " + screen.getClass().getSimpleName() + ", labels "
        + minecraft.gameRenderer.extractGui(0, 0, DeltaTracker.ZERO).texts().stream()
            .map(text -> text.text()).toList());

    // Clicks a quarter of the way along the slider, leaving 4 px at each end: for a 100 px wide
    // slider that is x + 4 + (100 - 8) / 4 = x + 27.
    AbstractWidget damage = widget(screen, SliderButton.class, "6.0 (6.0)");
    click(screen, damage.getX() + 4 + (damage.getWidth() - 8) / 4, damage.getY());
    AbstractWidget type = widget(screen, SelectBox.class, "Arrow");
    // The first click opens the select box; the second, two box heights plus 2 px below its top,
    // picks an entry from the opened list.
    click(screen, type.getX() + 2, type.getY());
    click(screen, type.getX() + 2, type.getY() + 2 * type.getHeight() + 2);
    AbstractWidget enabled = widget(screen, Checkbox.class, "Projectile attack enabled");
    click(screen, enabled.getX() + 2, enabled.getY() + 2);
    // Takes the first EditBox whose message is empty; it is clicked next so that it has focus for
    // the keys that follow.
    EditBox item = (EditBox) widget(screen, EditBox.class, "");
    click(screen, item.getX() + 2, item.getY() + 2);
    // End moves the cursor past the text, then one Backspace per character clears it; the length
    // is read once, before any deletion.
    screen.keyPressed(new KeyEvent(InputConstants.KEY_END, 0, 0));
    for (int i = item.getValue().length(); i > 0; i--) {
      screen.keyPressed(new KeyEvent(InputConstants.KEY_BACKSPACE, 0, 0));
    }
    // Letter keys go out as GLFW key codes, which equal the uppercase ASCII letter, hence
    // toUpperCase on each character.
    for (char c : "minecraft:egg".toCharArray()) {
      // As the game delivers typing: the key press (":" is Shift with the semicolon key), then the
      // character.
      screen.keyPressed(c == ':'
          ? new KeyEvent(InputConstants.KEY_SEMICOLON, 0, SHIFT)
          : new KeyEvent(Character.toUpperCase(c), 0, 0));
      screen.charTyped(new CharacterEvent(c, 0));
    }
    AbstractWidget save = widget(screen, SaveButton.class, "✔");
    click(screen, save.getX() + 2, save.getY() + 2);
    System.out.println("Changed on screen: damage slider to " + damage.getMessage().getString()
        + ", type to " + type.getMessage().getString() + ", enabled ticked, item typed "
        + item.getValue()
        + (minecraft.gui.screen() == screen ? " (screen still open)" : " (screen closed)"));
    screen.keyPressed(new KeyEvent(InputConstants.KEY_ESCAPE, 0, 0));
    minecraft.runTick();

    System.out.println(
        "Payloads the client sent: " + minecraft.getConnection().getSentPayloads().size());
    System.out.println("Record stored on the NPC: " + npc.getProjectileData());
    // DISCARDING drops any problems reported while saving; saveWithoutId writes the entity's data
    // without its type id.
    TagValueOutput saved = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
    npc.saveWithoutId(saved);
    System.out.println("Saved NPC tag: " + saved.buildResult());
    System.out.println("Game tests: " + GameTestServer.runTests());
  }

  /**
   * Matches on exact displayed text, so the first widget of that class with that label wins; no
   * match throws NoSuchElementException and ends main.
   */
  private static AbstractWidget widget(Screen screen, Class<?> type, String message) {
    return screen.widgetList().stream()
        .filter(w -> type.isInstance(w) && w.getMessage().getString().equals(message))
        .findFirst().orElseThrow();
  }

  /**
   * A left-button press and release at the same point make one full click; false marks it as not a
   * double click.
   */
  private static void click(Screen screen, int x, int y) {
    MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
    screen.mouseClicked(event, false);
    screen.mouseReleased(event);
  }
}
