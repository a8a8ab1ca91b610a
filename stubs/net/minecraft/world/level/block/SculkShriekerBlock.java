// Stand-in for Minecraft's SculkShriekerBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SculkShriekerBlock extends Block {
    public SculkShriekerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
