// Stand-in for Minecraft's RedStoneWireBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RedStoneWireBlock extends Block {
    public RedStoneWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
