// Stand-in for Minecraft's TripWireHookBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Defines no states, unlike Minecraft's.
 */
public class TripWireHookBlock extends Block {
    public TripWireHookBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
