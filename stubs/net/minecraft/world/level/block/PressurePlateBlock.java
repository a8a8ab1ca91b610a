// Stand-in for Minecraft's PressurePlateBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class PressurePlateBlock extends Block {
    public PressurePlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
