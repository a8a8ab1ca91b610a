// Stand-in for Minecraft's UUIDUtil: only what rove uses.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;
import net.minecraft.nbt.IntArrayTag;

public final class UUIDUtil {
    /**
     * Encodes to an IntArrayTag and throws on bad input; the game's codec returns an error result
     * instead.
     */
    public static final Codec<UUID> CODEC = Codec.of(uuid -> new IntArrayTag(uuidToIntArray(uuid)), tag -> {
        if (tag instanceof IntArrayTag array && array.getAsIntArray().length == 4) {
            return uuidFromIntArray(array.getAsIntArray());
        }
        throw new IllegalArgumentException("Not a UUID: " + tag);
    });
    private UUIDUtil() {
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID uuidFromIntArray(int[] parts) {
        return new UUID((long) parts[0] << 32 | parts[1] & 0xFFFFFFFFL, (long) parts[2] << 32 | parts[3] & 0xFFFFFFFFL);
    }
}
