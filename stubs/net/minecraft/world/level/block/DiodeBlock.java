// Stand-in for Minecraft's DiodeBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DiodeBlock extends Block {
    public DiodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
