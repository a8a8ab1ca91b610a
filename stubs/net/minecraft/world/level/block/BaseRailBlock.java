// Stand-in for Minecraft's BaseRailBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BaseRailBlock extends Block {
    public BaseRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
