// Stand-in for the game's TagParser (the game isn't available here): reads SNBT text such as
// {a:1b,name:"x",list:[1.5f,2.5f],ids:[I;1,2]} into tags. Malformed text throws
// IllegalArgumentException with the position of the problem.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class TagParser<T> {
    /** The whole text as a compound. */
    public static CompoundTag parseCompoundFully(String text) {
        // The game's parseCompoundFully reports malformed text with a CommandSyntaxException, not
        // the IllegalArgumentException this stub throws.
        Reader reader = new Reader(text);
        Tag tag = reader.readFully();
        if (!(tag instanceof CompoundTag compound)) throw reader.error("Expected a compound");
        return compound;
    }

    private static final class Reader {
        private final String s;
        private int pos;

        Reader(String s) {
            this.s = s;
        }

        Tag readFully() {
            Tag tag = readValue();
            skipSpace();
            if (pos < s.length()) throw error("Trailing data");
            return tag;
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at position " + pos + ": " + s);
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        char peek() {
            skipSpace();
            if (pos >= s.length()) throw error("Unexpected end of input");
            return s.charAt(pos);
        }

        void expect(char c) {
            if (peek() != c) throw error("Expected '" + c + "'");
            pos++;
        }

        Tag readValue() {
            char c = peek();
            if (c == '{') return readCompound();
            if (c == '[') return readList();
            if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
            return bare(readWord());
        }

        CompoundTag readCompound() {
            expect('{');
            CompoundTag tag = new CompoundTag();
            if (peek() == '}') {
                pos++;
                return tag;
            }
            while (true) {
                char c = peek();
                String key = c == '"' || c == '\'' ? readQuoted() : readWord();
                if (key.isEmpty()) throw error("Expected a key");
                expect(':');
                tag.put(key, readValue());
                char next = peek();
                pos++;
                if (next == '}') return tag;
                if (next != ',') throw error("Expected ',' or '}'");
            }
        }

        Tag readList() {
            expect('[');
            skipSpace();
            // The game reads [B;...] and [L;...] into ByteArrayTag and LongArrayTag, while this
            // stub gives only the int array its own tag type.
            if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) {
                char kind = s.charAt(pos);
                pos += 2;
                List<Tag> items = readItems();
                // Any numeric item is taken here and cut to an int, so [I;1.5d] gives 1, where the
                // game rejects items of an int array that are not ints.
                if (kind == 'I') return new IntArrayTag(items.stream().mapToInt(t -> t.asInt().orElseThrow(() -> error("Expected an int"))).toArray());
                // Byte and long arrays are kept as plain lists of their numbers.
                return new ListTag(items);
            }
            return new ListTag(readItems());
        }

        List<Tag> readItems() {
            List<Tag> items = new ArrayList<>();
            if (peek() == ']') {
                pos++;
                return items;
            }
            while (true) {
                items.add(readValue());
                char next = peek();
                pos++;
                if (next == ']') return items;
                if (next != ',') throw error("Expected ',' or ']'");
            }
        }

        String readQuoted() {
            char quote = s.charAt(pos++);
            StringBuilder out = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == quote) return out.toString();
                if (c == '\\') {
                    if (pos >= s.length()) break;
                    char e = s.charAt(pos++);
                    switch (e) {
                        case 'n' -> out.append('\n');
                        case 't' -> out.append('\t');
                        case 'u' -> {
                            out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                            pos += 4;
                        }
                        default -> out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            throw error("Unclosed string");
        }

        String readWord() {
            skipSpace();
            int start = pos;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isLetterOrDigit(c) || "._+-".indexOf(c) >= 0) pos++;
                else break;
            }
            if (start == pos) throw error("Expected a value");
            return s.substring(start, pos);
        }

        /** An unquoted word: a number with its type suffix, true/false, or else a string. */
        Tag bare(String w) {
            // Hex and underscored numbers such as 0x1F or 1_000 come out as strings here, though
            // the game reads them as numbers.
            if (w.equals("true")) return ByteTag.valueOf(true);
            if (w.equals("false")) return ByteTag.valueOf(false);
            try {
                char last = Character.toLowerCase(w.charAt(w.length() - 1));
                String n = w.substring(0, w.length() - 1);
                switch (last) {
                    case 'b':
                        if (isInteger(n)) return ByteTag.valueOf(Byte.parseByte(n));
                        break;
                    case 's':
                        if (isInteger(n)) return ShortTag.valueOf(Short.parseShort(n));
                        break;
                    case 'l':
                        if (isInteger(n)) return LongTag.valueOf(Long.parseLong(n));
                        break;
                    case 'f':
                        if (isDecimal(n)) return FloatTag.valueOf(Float.parseFloat(n));
                        break;
                    case 'd':
                        if (isDecimal(n)) return DoubleTag.valueOf(Double.parseDouble(n));
                        break;
                    default:
                        if (isInteger(w)) return IntTag.valueOf(Integer.parseInt(w));
                        if (isDecimal(w)) return DoubleTag.valueOf(Double.parseDouble(w));
                }
            } catch (NumberFormatException e) {
                throw error("Number out of range: " + w);
            }
            return StringTag.valueOf(w);
        }

        static boolean isInteger(String n) {
            return n.matches("[-+]?[0-9]+");
        }

        static boolean isDecimal(String n) {
            return n.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?");
        }
    }
}
