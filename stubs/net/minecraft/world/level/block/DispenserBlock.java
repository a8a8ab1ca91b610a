// Stand-in for Minecraft's DispenserBlock: only what rove uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DispenserBlock extends Block {
    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
