// Stand-in for Fabric API's ServerPlayNetworking (not available here): payloads between the server and
// its players, each one written and read back through the codec registered for its type.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /**
     * Handles the type's payloads sent by any player. The type must be registered serverbound first;
     * false when a handler for it is already registered.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.serverboundPlay().getCodec(type) == null)
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for serverbound play");
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True when the type is registered clientbound and the player is connected. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && PayloadTypeRegistry.clientboundPlay().getCodec(type) != null;
    }

    /** Encodes the payload, decodes it again and hands the copy to the player's connection. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection == null)
            throw new IllegalStateException("Player " + player.getScoreboardName() + " has no connection");
        player.connection.send(PayloadTypeRegistry.clientboundPlay().roundTrip(payload));
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    /**
     * The host's side of a client sending a payload: the payload goes through its serverbound codec and
     * the copy is given to the registered handler. False when no handler is registered for its type.
     */
    public static boolean receive(ServerGamePacketListenerImpl handler, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.serverboundPlay().roundTrip(payload);
        PlayPayloadHandler<?> receiver = RECEIVERS.get(payload.type().id());
        if (receiver == null) return false;
        deliver(receiver, copy, new Context() {
            @Override
            public ServerPlayer player() {
                return handler.player;
            }

            @Override
            public MinecraftServer server() {
                return handler.getServer();
            }
        });
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PlayPayloadHandler<T> receiver, CustomPacketPayload payload,
            Context context) {
        receiver.receive((T) payload, context);
    }


    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        ServerPlayer player();

        MinecraftServer server();
    }
}
