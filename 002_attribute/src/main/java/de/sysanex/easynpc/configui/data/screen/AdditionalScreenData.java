package de.sysanex.easynpc.configui.data.screen;

import de.sysanex.easynpc.data.attack.ProjectileData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Server-side values a configuration screen shows besides the NPC's own data: its projectile record
 * and the server's cap for explosion power. The record travels as its saved tag.
 */
public class AdditionalScreenData {

  public static final StreamCodec<FriendlyByteBuf, AdditionalScreenData> STREAM_CODEC =
      StreamCodec.of(
          (buffer, data) -> {
            buffer.writeNbt(data.projectileData.createTag());
            buffer.writeVarInt(data.projectileMaximumExplosionPower);
          },
          buffer ->
              new AdditionalScreenData(
                  ProjectileData.fromTag(buffer.readNbt()), buffer.readVarInt()));

  private final ProjectileData projectileData;
  private final int projectileMaximumExplosionPower;

  public AdditionalScreenData(ProjectileData projectileData, int projectileMaximumExplosionPower) {
    this.projectileData = projectileData;
    this.projectileMaximumExplosionPower = projectileMaximumExplosionPower;
  }

  public ProjectileData getProjectileData() {
    return this.projectileData;
  }

  public int getProjectileMaximumExplosionPower() {
    return this.projectileMaximumExplosionPower;
  }
}
