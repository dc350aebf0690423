package de.sysanex.easynpc.data.attack;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * What an NPC shoots. ITEM throws the item named by ProjectileData.projectileItem. Saved by its
 * lowercased name; an unknown name fails to decode.
 */
public enum ProjectileType implements StringRepresentable {
  ARROW,
  ITEM;

  public static final ProjectileType DEFAULT = ARROW;
  public static final Codec<ProjectileType> CODEC =
      StringRepresentable.fromEnum(ProjectileType::values);

  @Override
  public String getSerializedName() {
    return name().toLowerCase(Locale.ROOT);
  }
}
