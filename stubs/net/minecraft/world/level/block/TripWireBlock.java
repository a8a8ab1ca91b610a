// Stand-in for Minecraft's TripWireBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Defines no states, unlike Minecraft's.
 */
public class TripWireBlock extends Block {
    public TripWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
