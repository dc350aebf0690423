// Stand-in for the game's ClientPacketListener (not available here): the client's connection to a server.
// Payloads the client sends are recorded (readable back) and handed to the link to the server that the
// host gave, e.g. the integrated server's receive for this player; without a link they are only recorded.
// Payloads from the server reach the client through ClientPlayNetworking.receive(connection, payload).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final PacketSender toServer;
    private final List<CustomPacketPayload> sent = Collections.synchronizedList(new ArrayList<>());

    /** Host: a connection of this client; toServer carries serverbound payloads (may be null: record only). */
    public ClientPacketListener(Minecraft minecraft, PacketSender toServer) {
        this.minecraft = minecraft;
        this.toServer = toServer;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    /** Records the payload, then hands it to the server link. */
    public void send(CustomPacketPayload payload) {
        sent.add(payload);
        if (toServer != null) toServer.sendPacket(payload);
    }

    /** The payloads this client sent so far, oldest first. */
    public List<CustomPacketPayload> getSentPayloads() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }
}
