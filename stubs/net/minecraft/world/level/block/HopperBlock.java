// Stand-in for Minecraft's HopperBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class HopperBlock extends Block {
    public HopperBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
