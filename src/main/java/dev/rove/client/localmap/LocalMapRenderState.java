package dev.rove.client.localmap;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.AttachFace;

/** Extracted state for the visible art face of one map block. */
public final class LocalMapRenderState extends BlockEntityRenderState {
    Identifier texture;
    AttachFace face = AttachFace.WALL;
    Direction facing = Direction.NORTH;
    int artRotation;
    boolean available;
}
