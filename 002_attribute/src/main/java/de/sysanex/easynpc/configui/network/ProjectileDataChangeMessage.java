/*
 * A client-to-server payload carrying an NPC's UUID and its full projectile record. The record is
 * written as its NBT tag and rebuilt on the server with ProjectileData.fromTag.
 */
package de.sysanex.easynpc.configui.network;

import de.sysanex.easynpc.data.attack.ProjectileData;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client to server: the whole new projectile record for the NPC with this UUID. */
public record ProjectileDataChangeMessage(UUID easyNPCUUID, ProjectileData projectileData)
    implements CustomPacketPayload {

  /**
   * Identified as easy_npc:projectile_data_change; EasyNPC registers this type for serverbound
   * play.
   */
  public static final Type<ProjectileDataChangeMessage> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("easy_npc", "projectile_data_change"));

  /**
   * The decoder must read in the encoder's order: first the UUID, then the tag.
   */
  public static final StreamCodec<FriendlyByteBuf, ProjectileDataChangeMessage> STREAM_CODEC =
      StreamCodec.of(
          (buffer, message) -> {
            buffer.writeUUID(message.easyNPCUUID());
            buffer.writeNbt(message.projectileData().createTag());
          },
          buffer ->
              new ProjectileDataChangeMessage(
                  buffer.readUUID(), ProjectileData.fromTag(buffer.readNbt())));

  @Override
  public Type<? extends CustomPacketPayload> type() {
    // Links the payload to its registered type and codec.
    return TYPE;
  }
}
