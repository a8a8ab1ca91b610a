// Stand-in for Minecraft's DaylightDetectorBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DaylightDetectorBlock extends Block {
    public DaylightDetectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
