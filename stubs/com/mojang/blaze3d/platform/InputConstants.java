// Stand-in for Minecraft's InputConstants: only what rove uses.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM;

        private final Map<Integer, Key> keys = new HashMap<>();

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

        // A printable key shows its character (as GLFW names letter and digit keys), a few others their English name.
        public Component getDisplayName() {
            return Component.literal(switch (value) {
                case -1 -> "Not bound";
                case 32 -> "Space";
                case 262 -> "Right Arrow";
                case 263 -> "Left Arrow";
                case 264 -> "Down Arrow";
                case 265 -> "Up Arrow";
                default -> value > 32 && value < 97 ? String.valueOf((char) value) : toString();
            });
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
