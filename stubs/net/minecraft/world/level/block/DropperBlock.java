// Stand-in for Minecraft's DropperBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DropperBlock extends DispenserBlock {
    public DropperBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
