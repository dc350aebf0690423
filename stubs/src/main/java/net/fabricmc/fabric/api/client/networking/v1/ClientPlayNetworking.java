// Stand-in for Fabric API's ClientPlayNetworking (not available here): payloads between the client and
// the server it is connected to, each one written and read back through the codec registered for its type.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /**
     * Handles the type's payloads from the server. The type must be registered clientbound first; false
     * when a handler for it is already registered.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.clientboundPlay().getCodec(type) == null)
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for clientbound play");
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True when the client is connected and the type is registered serverbound. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.getConnection() != null
                && PayloadTypeRegistry.serverboundPlay().getCodec(type) != null;
    }

    /**
     * Encodes the payload, decodes it again and hands the copy to the client's connection. While the
     * client is not connected the payload is dropped (nothing is recorded).
     */
    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getConnection() == null) return;
        client.getConnection().send(PayloadTypeRegistry.serverboundPlay().roundTrip(payload));
    }

    /**
     * The host's side of the server sending a payload to this client: the payload goes through its
     * clientbound codec and the copy is given to the registered handler. False when no handler is
     * registered for its type.
     */
    public static boolean receive(ClientPacketListener connection, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().roundTrip(payload);
        PlayPayloadHandler<?> receiver = RECEIVERS.get(payload.type().id());
        if (receiver == null) return false;
        Minecraft client = connection.getMinecraft();
        deliver(receiver, copy, () -> client);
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

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
