// Stand-in for NeoForge's BlockCapability: a named capability with the providers registered for it.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final Identifier name;
    private final List<IBlockCapabilityProvider<T, C>> providers = new CopyOnWriteArrayList<>();

    private BlockCapability(Identifier name) {
        this.name = name;
    }

    public static <T, C> BlockCapability<T, C> create(Identifier name) {
        return new BlockCapability<>(name);
    }

    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        for (IBlockCapabilityProvider<T, C> provider : providers) {
            T capability = provider.getCapability(level, pos, state, blockEntity, context);
            if (capability != null) {
                return capability;
            }
        }
        return null;
    }
}
