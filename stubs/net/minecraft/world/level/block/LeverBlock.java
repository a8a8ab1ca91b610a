// Stand-in for Minecraft's LeverBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LeverBlock extends Block {
    public LeverBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
