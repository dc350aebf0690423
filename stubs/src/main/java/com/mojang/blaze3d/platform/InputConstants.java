// Stand-in for the game's InputConstants (not available here): input key types, keys by number and the
// codes of the few keys the stand-in's screens and widgets react to or the examples type.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_SEMICOLON = 59;
    public static final int KEY_E = 69;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_ENTER = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;

    /** The "no key" value: a mapping with it as its default starts unbound. */
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    private InputConstants() {
    }

    public enum Type {
        KEYBOARD;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        /** The one key of this type with that number; numbers are kept as given, never looked up or named. */
        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
