// Stand-in for Fabric API's PayloadTypeRegistry (not available here): which payload types may travel in
// each direction, with the codec that writes and reads them.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");

    private final String name;
    private final Map<Identifier, CustomPacketPayload.TypeAndCodec<? super B, ? extends CustomPacketPayload>> types =
            new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    /** Payloads the server sends to clients. */
    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    /** Payloads clients send to the server. */
    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    /** A type can be registered once per direction; a second registration fails. */
    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        CustomPacketPayload.TypeAndCodec<? super B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, codec);
        if (types.putIfAbsent(type.id(), entry) != null)
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered (" + name + ")!");
        return entry;
    }

    /** The registered codec of the type, or null when the type is not registered in this direction. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<? super B, T> getCodec(CustomPacketPayload.Type<T> type) {
        CustomPacketPayload.TypeAndCodec<? super B, ? extends CustomPacketPayload> entry = types.get(type.id());
        return entry == null ? null : (StreamCodec<? super B, T>) entry.codec();
    }

    /** The payload as the other side gets it: written with its registered codec and read back. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T roundTrip(T payload) {
        StreamCodec<? super FriendlyByteBuf, T> codec =
                (StreamCodec<? super FriendlyByteBuf, T>) getCodec((CustomPacketPayload.Type<T>) payload.type());
        if (codec == null)
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered (" + name + ")");
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        T copy = codec.decode(buf);
        if (buf.readableBytes() > 0)
            throw new IllegalStateException("Payload " + payload.type().id() + " was larger than expected, found "
                    + buf.readableBytes() + " bytes extra");
        return copy;
    }
}
