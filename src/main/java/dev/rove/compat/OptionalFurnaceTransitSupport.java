/*
 * Ticks block entities of the optional ironfurnaces library only through reflection, so this code
 * loads and runs when that library is absent. The base class and its static tick method are looked
 * up once, lazily, when either public method first touches Holder. Both public methods then
 * delegate to the same Bridge. When the lookup fails, the Bridge holds nulls and both methods
 * answer false.
 */
package dev.rove.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Drives IronFurnaces block entities reflectively, without importing their classes. */
public final class OptionalFurnaceTransitSupport {
    private static final String IRON_FURNACE_BASE =
            "ironfurnaces.tileentity.furnaces.BlockIronFurnaceTileBase";

    private OptionalFurnaceTransitSupport() {}

    public static boolean isNativeIronFurnace(BlockEntity blockEntity) {
        return bridge().isNativeIronFurnace(blockEntity);
    }

    public static boolean tick(
            Level level,
            BlockPos position,
            BlockState state,
            BlockEntity blockEntity) {
        return bridge().tick(level, position, state, blockEntity);
    }

    private static Bridge bridge() {
        return Holder.INSTANCE;
    }

    private static final class Holder {
        /**
         * JVM class initialization runs resolve exactly once, on first access, and is thread-safe
         * without locking.
         */
        private static final Bridge INSTANCE = Bridge.resolve();
    }

    private record Bridge(Class<?> type, Method tickMethod) {
        private static Bridge resolve() {
            try {
                // Passing false loads the class without running its static initializers.
                Class<?> type = Class.forName(
                        IRON_FURNACE_BASE,
                        false,
                        OptionalFurnaceTransitSupport.class.getClassLoader());
                // The fourth parameter type is the base class itself. Invoking with a null target
                // later requires this to be a public static method.
                Method tick = type.getMethod(
                        "tick", Level.class, BlockPos.class, BlockState.class, type);
                return new Bridge(type, tick);
            } catch (ClassNotFoundException | LinkageError | NoSuchMethodException ignored) {
                return new Bridge(null, null);
            }
        }

        boolean isNativeIronFurnace(BlockEntity blockEntity) {
            return type != null && blockEntity != null && type.isInstance(blockEntity);
        }

        boolean tick(
                Level level,
                BlockPos position,
                BlockState state,
                BlockEntity blockEntity) {
            // This check also guards tickMethod: when type is null it returns false first, so a
            // null method is never invoked.
            if (!isNativeIronFurnace(blockEntity)) return false;
            try {
                tickMethod.invoke(null, level, position, state, blockEntity);
                return true;
            } catch (IllegalAccessException | InvocationTargetException
                    | RuntimeException ignored) {
                return false;
            }
        }
    }
}
