/*
 * Rewrites the per-side settings in a captured block entity tag so they follow a horizontal turn
 * of the block. rotate picks a provider from the registry namespace and a superclass name, then
 * checks the tag's id against the block entity's registered type. rotateProvider then copies the
 * tag and moves each six-side structure to new positions through rotatedIndex. Any bad shape or
 * out-of-range value throws the exception built by malformed.
 */
package dev.rove.compat;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Rotates the per-side configuration of supported optional block entities. Malformed side data is
 * rejected; other block entities are copied unchanged.
 */
public final class OptionalWorkstationRotationSupport {
    private OptionalWorkstationRotationSupport() {
    }

    enum Provider { IRON_FURNACES, POWAH, PIPEZ, UNKNOWN }

    public static CompoundTag rotate(net.minecraft.world.level.block.entity.BlockEntity expected,
                                     CompoundTag captured, int deltaTurns) {
        Provider provider = provider(expected);
        // The id check runs only for recognized providers, so one mod's side layout is never
        // applied to a tag captured from another type. For UNKNOWN, a null expected is never
        // dereferenced.
        if (provider != Provider.UNKNOWN
                && !captured.getStringOr("id", "").equals(
                String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE
                        .getKey(expected.getType())))) throw malformed("id");
        return rotateProvider(provider, captured, deltaTurns);
    }

    private static Provider provider(net.minecraft.world.level.block.entity.BlockEntity expected) {
        if (expected == null) {
            return Provider.UNKNOWN;
        }
        Identifier key =
                net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(expected.getType());
        if (key == null) {
            return Provider.UNKNOWN;
        }
        String namespace = key.getNamespace();
        if (namespace.equals("ironfurnaces")
                && inherits(expected, "ironfurnaces.tileentity.furnaces.BlockIronFurnaceTileBase")) {
            return Provider.IRON_FURNACES;
        }
        if (namespace.equals("powah")
                && inherits(expected, "owmii.powah.lib.block.PowahBaseEnergyStorageBlockEntity")) {
            return Provider.POWAH;
        }
        if (namespace.equals("pipez")
                && inherits(expected, "de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity")) {
            return Provider.PIPEZ;
        }
        return Provider.UNKNOWN;
    }

    /**
     * Walks the superclass chain comparing binary class names, so the mod's classes need not be
     * loadable here. Interfaces are not checked.
     */
    private static boolean inherits(BlockEntity entity, String name) {
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    static CompoundTag rotateProvider(Provider provider, CompoundTag captured, int deltaTurns) {
        // Works on a copy, so a throw from any later step leaves captured unchanged.
        CompoundTag result = captured.copy();
        // Folds any delta into 0..3: for example, -1 becomes 3 (a counterclockwise quarter turn)
        // and 5 becomes 1.
        int turns = Math.floorMod(deltaTurns, 4);
        switch (provider) {
            case IRON_FURNACES -> rotateArray(result, "Settings", turns, 4);
            case POWAH -> rotateArray(result, "side_transfer_type", turns, 3);
            case PIPEZ -> {
                rotateFlags(result, "ExtractingSides", turns);
                rotateFlags(result, "DisconnectedSides", turns);
                rotateUpgrades(result, turns);
            }
            case UNKNOWN -> { }
        }
        return result;
    }

    /**
     * An absent key is skipped. A present key must be an int array of exactly six entries, indexed
     * by Direction 3D data value.
     */
    private static void rotateArray(CompoundTag payload, String key, int turns, int maxValue) {
        if (!payload.contains(key)) {
            return;
        }
        int[] source = payload.getIntArray(key).orElseThrow(() -> malformed(key));
        if (source.length != 6) {
            throw malformed(key);
        }
        int[] target = new int[6];
        for (int i = 0; i < 6; i++) {
            // The bound is inclusive: 0 to 4 for iron furnace settings and 0 to 3 for Powah
            // transfer types.
            if (source[i] < 0 || source[i] > maxValue) {
                throw malformed(key);
            }
            // Values move with their side and are not changed. With turns 1, the value at index 2
            // (north) lands at index 5 (east), while indices 0 and 1 (down, up) stay where they
            // are.
            target[rotatedIndex(i, turns)] = source[i];
        }
        payload.putIntArray(key, target);
    }

    private static void rotateFlags(CompoundTag payload, String key, int turns) {
        if (!payload.contains(key)) {
            return;
        }
        ListTag source = payload.getList(key).orElseThrow(() -> malformed(key));
        if (source.size() != 6) {
            throw malformed(key);
        }
        Tag[] target = new Tag[6];
        for (int i = 0; i < 6; i++) {
            Tag value = source.get(i);
            // Every entry must be a ByteTag holding 0 or 1. The list is rebuilt in side order from
            // the rotated slots.
            if (!(value instanceof ByteTag flag) || flag.byteValue() != 0 && flag.byteValue() != 1) {
                throw malformed(key);
            }
            target[rotatedIndex(i, turns)] = value.copy();
        }
        ListTag rotated = new ListTag();
        for (Tag value : target) {
            rotated.add(value);
        }
        payload.put(key, rotated);
    }

    /**
     * Accepts at most six compounds whose Slot values are distinct sides from 0 to 5. Entry order
     * is kept, only each Slot is rewritten (stored as a byte), and an empty list is written back
     * empty.
     */
    private static void rotateUpgrades(CompoundTag payload, int turns) {
        if (!payload.contains("Upgrades")) {
            return;
        }
        ListTag source = payload.getList("Upgrades").orElseThrow(() -> malformed("Upgrades"));
        if (source.size() > 6) throw malformed("Upgrades");
        boolean[] seen = new boolean[6];
        ListTag result = new ListTag();
        for (Tag entry : source) {
            if (entry instanceof CompoundTag upgrade) {
                int slot = upgrade.getInt("Slot").orElseThrow(() -> malformed("Upgrades.Slot"));
                if (slot < 0 || slot >= 6 || seen[slot]) {
                    throw malformed("Upgrades.Slot");
                }
                seen[slot] = true;
                CompoundTag rotated = upgrade.copy();
                rotated.putByte("Slot", (byte) rotatedIndex(slot, turns));
                result.add(rotated);
            } else {
                throw malformed("Upgrades");
            }
        }
        payload.put("Upgrades", result);
    }

    /**
     * Any turns value outside 1..3 falls to NONE and returns the index unchanged.
     */
    private static int rotatedIndex(int index, int turns) {
        Rotation selected = switch (turns) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return selected.rotate(Direction.from3DDataValue(index)).get3DDataValue();
    }

    private static IllegalArgumentException malformed(String key) {
        return new IllegalArgumentException(
                "Unsupported or malformed optional workstation rotation schema: " + key);
    }
}
