/*
 * Client-side sender for config changes; each call sends one payload.
 */
package de.sysanex.easynpc.configui.network;

import de.sysanex.easynpc.data.attack.ProjectileData;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Sends the config UI's changes to the server. */
public class ServerNetworkMessageHandler {

  /**
   * Always sends the whole record; the server replaces the NPC's record with it.
   */
  public void projectileDataChange(UUID easyNPCUUID, ProjectileData projectileData) {
    // Uses ClientPlayNetworking, so it only works on a client that is connected to a server.
    ClientPlayNetworking.send(new ProjectileDataChangeMessage(easyNPCUUID, projectileData));
  }
}
