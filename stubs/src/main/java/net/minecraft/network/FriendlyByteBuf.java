// Stand-in for the game's FriendlyByteBuf (not available here): a growable byte buffer with separate
// read and write positions, no netty underneath.
package net.minecraft.network;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Encodes some types differently from the game, so its bytes do not match the game's wire format.
 * A UUID is sent as its 36-character text, not as two longs. A compound tag is sent as SNBT text
 * through writeUtf rather than as binary NBT, so it is limited to 32767 characters and is read
 * back with TagParser. For that reason readNbt never gives null, where the game's version can.
 */
public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
        this.data = new byte[64];
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex)
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(1) exceeds writerIndex(" + writerIndex + ")");
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public byte[] readBytes(int length) {
        if (length < 0 || length > readableBytes())
            throw new IndexOutOfBoundsException("length(" + length + ") exceeds readable bytes(" + readableBytes() + ")");
        byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + length);
        readerIndex += length;
        return out;
    }

    /** Seven bits per byte, low bits first; the high bit says another byte follows. At most 5 bytes. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int i = 0; ; i++) {
            if (i == 5) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    /** Fails when the length read is above max, before reading any element. */
    public int[] readVarIntArray(int max) {
        int length = readVarInt();
        if (length > max) throw new IllegalStateException("VarIntArray with size " + length + " is bigger than allowed " + max);
        if (length < 0) throw new IllegalStateException("VarIntArray with negative size " + length);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = readVarInt();
        return values;
    }

    /** UTF-8 bytes after their varint length; a string longer than maxLength characters is refused, not cut. */
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength)
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3)
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    /** Fails when the encoded string is longer than maxLength characters. */
    public String readUtf(int maxLength) {
        int byteLength = readVarInt();
        if (byteLength > maxLength * 3)
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + byteLength + " > " + maxLength * 3 + ")");
        if (byteLength < 0)
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = new String(readBytes(byteLength), StandardCharsets.UTF_8);
        if (s.length() > maxLength)
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeUtf(uuid.toString(), 36);
        return this;
    }

    public UUID readUUID() {
        return UUID.fromString(readUtf(36));
    }

    /** A compound tag, written as its SNBT text. */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        writeUtf(tag.toString(), Short.MAX_VALUE);
        return this;
    }

    public CompoundTag readNbt() {
        return TagParser.parseCompoundFully(readUtf(Short.MAX_VALUE));
    }
}
