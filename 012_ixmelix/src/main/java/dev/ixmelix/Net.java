/*
 * Declares the custom network payloads the mod sends between client and server. Each record pairs
 * a Type identifier in the "dungeons_and_crafting" namespace with a StreamCodec built from its
 * private write method and a constructor that reads from a FriendlyByteBuf. Every reader must
 * consume the fields in the same order and with the same limits that write produced them. Array
 * lengths and string lengths are capped on read, so oversized data fails to decode rather than
 * being accepted.
 */
package dev.ixmelix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Network payloads. */
public final class Net {

    /**
     * The private constructor keeps this holder class from being instantiated. Only the nested
     * records are used.
     */
    private Net() {
    }

    /** Character sheet values. */
    public record SheetPayload(int[] values) implements CustomPacketPayload {
        public static final Type<SheetPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dungeons_and_crafting", "sheet"));
        /**
         * The codec encodes with write and decodes with the buffer constructor below, so the two
         * must stay mirror images.
         */
        public static final StreamCodec<FriendlyByteBuf, SheetPayload> CODEC =
                CustomPacketPayload.codec((p, b) -> p.write(b), SheetPayload::new);

        public SheetPayload(FriendlyByteBuf b) {
            // The reader accepts at most 256 values, so a longer sheet array cannot be decoded.
            this(b.readVarIntArray(256));
        }

        private void write(FriendlyByteBuf b) {
            b.writeVarIntArray(values);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** HUD state values. */
    public record HudPayload(int[] values) implements CustomPacketPayload {
        public static final Type<HudPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dungeons_and_crafting", "hud"));
        public static final StreamCodec<FriendlyByteBuf, HudPayload> CODEC =
                CustomPacketPayload.codec((p, b) -> p.write(b), HudPayload::new);

        public HudPayload(FriendlyByteBuf b) {
            // HUD arrays are capped at 64 values on read.
            this(b.readVarIntArray(64));
        }

        private void write(FriendlyByteBuf b) {
            b.writeVarIntArray(values);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Wild-shape form of an entity. */
    public record WildShapePayload(int entityId, int form)
            implements CustomPacketPayload {
        public static final Type<WildShapePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dungeons_and_crafting", "wild_shape"));
        public static final StreamCodec<FriendlyByteBuf, WildShapePayload> CODEC =
                CustomPacketPayload.codec((p, b) -> p.write(b), WildShapePayload::new);

        public WildShapePayload(FriendlyByteBuf b) {
            // Java evaluates the arguments left to right, so entityId is read before form,
            // matching write.
            this(b.readVarInt(), b.readVarInt());
        }

        private void write(FriendlyByteBuf b) {
            b.writeVarInt(entityId);
            b.writeVarInt(form);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The gate picker: link, current gate name and the known gate names (at most 256). */
    public record GateMenuPayload(int link, String current, List<String> names)
            implements CustomPacketPayload {
        public static final Type<GateMenuPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dungeons_and_crafting", "gate_menu"));
        public static final StreamCodec<FriendlyByteBuf, GateMenuPayload> CODEC =
                CustomPacketPayload.codec((p, b) -> p.write(b), GateMenuPayload::new);

        public GateMenuPayload(FriendlyByteBuf b) {
            // Reads link, then the current name of at most 32 characters, then the name list, in
            // the order write emits them.
            this(b.readVarInt(), b.readUtf(32), readNames(b));
        }

        private static List<String> readNames(FriendlyByteBuf b) {
            // Both sides cap at 256 names. write never sends more, so a larger list is cut to its
            // first 256 on the wire.
            int n = Math.min(256, b.readVarInt());
            List<String> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(b.readUtf(32));
            return out;
        }

        private void write(FriendlyByteBuf b) {
            b.writeVarInt(link);
            // writeUtf with a limit of 32 fails on a longer string instead of shortening it, so
            // gate names must fit in 32 characters.
            b.writeUtf(current, 32);
            int n = Math.min(256, names.size());
            b.writeVarInt(n);
            for (int i = 0; i < n; i++) b.writeUtf(names.get(i), 32);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A gate name for a link. */
    public record GateNamePayload(int link, String name) implements CustomPacketPayload {
        public static final Type<GateNamePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dungeons_and_crafting", "gate_name"));
        public static final StreamCodec<FriendlyByteBuf, GateNamePayload> CODEC =
                CustomPacketPayload.codec((p, b) -> p.write(b), GateNamePayload::new);

        public GateNamePayload(FriendlyByteBuf b) {
            // Gate names here allow up to 128 characters, more than the 32 the menu payload
            // carries.
            this(b.readVarInt(), b.readUtf(128));
        }

        private void write(FriendlyByteBuf b) {
            b.writeVarInt(link);
            b.writeUtf(name, 128);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A player action, dispatched by action code. */
    public record ActionPayload(int action, int[] args) implements CustomPacketPayload {
        /**
         * Codes 0 to 20 are sent as the action varint. Their meaning and any use of args are
         * decided by the receiver.
         */
        public static final int REQUEST_SHEET = 0;
        public static final int ROLL = 1;
        public static final int FINALIZE = 2;
        public static final int SECOND_WIND = 3;
        public static final int ACTION_SURGE = 4;
        public static final int REROLL = 5;
        public static final int LEARN = 6;
        public static final int PREPARE = 7;
        public static final int SELECT_SPELL = 8;
        public static final int ASI = 9;
        public static final int FEAT = 10;
        public static final int SHOVE = 11;
        public static final int HUD_MODE = 12;
        public static final int FIGHTING_STYLE = 13;
        public static final int SUBCLASS = 14;
        public static final int RACIAL = 15;
        public static final int CHOOSE_RACE = 16;
        public static final int CLASS_ABILITY = 17;
        public static final int CLASS_OPTION = 18;
        public static final int CAST_WORN = 19;
        public static final int CHOOSE_BACKGROUND = 20;

        public static final Type<ActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dungeons_and_crafting", "action"));
        public static final StreamCodec<FriendlyByteBuf, ActionPayload> CODEC =
                CustomPacketPayload.codec((p, b) -> p.write(b), ActionPayload::new);

        public ActionPayload(FriendlyByteBuf b) {
            // At most 32 arguments are accepted on read.
            this(b.readVarInt(), b.readVarIntArray(32));
        }

        private void write(FriendlyByteBuf b) {
            b.writeVarInt(action);
            // args is written whole. An array longer than 32 would encode but be rejected when
            // read.
            b.writeVarIntArray(args);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
