package de.sysanex.easynpc.network.components;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Translated texts of the mod. */
public final class TextComponent {

  private static final String CONFIG_PREFIX = "text.easy_npc.config.";

  private TextComponent() {}

  /**
   * The config UI text for the key, e.g. "projectile_damage" is
   * "text.easy_npc.config.projectile_damage".
   */
  public static MutableComponent getTranslatedConfigText(String translationKey) {
    return Component.translatable(CONFIG_PREFIX + translationKey);
  }
}
