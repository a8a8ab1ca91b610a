package dev.rove.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.rove.localmap.LocalMapBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.junit.jupiter.api.Test;

class ShipBlockStatesTest {

    @Test
    void brigCannonFacingRotatesExactlyBackAndMirrors() {
        BlockState west = new BrigCannonBlock(BlockBehaviour.Properties.of()).defaultBlockState()
                .setValue(BrigCannonBlock.FACING, Direction.WEST);
        BlockState turned = west.rotate(Rotation.CLOCKWISE_90);
        assertEquals(Direction.NORTH, turned.getValue(BrigCannonBlock.FACING));
        assertEquals(west, turned.rotate(Rotation.COUNTERCLOCKWISE_90));
        assertEquals(Direction.EAST, west.mirror(Mirror.FRONT_BACK).getValue(BrigCannonBlock.FACING));
    }

    @Test
    void strakeKeepsItsBandsWhileItsFacingTurns() {
        BlockState strake = new BrigStrakeBlock(BlockBehaviour.Properties.of()).defaultBlockState()
                .setValue(BrigStrakeBlock.FACING, Direction.SOUTH)
                .setValue(BrigStrakeBlock.BANDS, BrigStrakeBlock.BandPattern.BOTH);
        BlockState turned = strake.rotate(Rotation.CLOCKWISE_180);
        assertEquals(Direction.NORTH, turned.getValue(BrigStrakeBlock.FACING));
        assertEquals(BrigStrakeBlock.BandPattern.BOTH, turned.getValue(BrigStrakeBlock.BANDS));
    }

    @Test
    void localMapDisplayKeepsFaceAndArtRotationWhileItsFacingTurns() {
        BlockState display = new LocalMapBlock(BlockBehaviour.Properties.of()).defaultBlockState()
                .setValue(LocalMapBlock.FACE, AttachFace.FLOOR)
                .setValue(LocalMapBlock.FACING, Direction.EAST)
                .setValue(LocalMapBlock.ART_ROTATION, 3);
        BlockState turned = display.rotate(Rotation.COUNTERCLOCKWISE_90);
        assertEquals(Direction.NORTH, turned.getValue(LocalMapBlock.FACING));
        assertEquals(AttachFace.FLOOR, turned.getValue(LocalMapBlock.FACE));
        assertEquals(3, turned.getValue(LocalMapBlock.ART_ROTATION));
        assertEquals(Direction.WEST, display.mirror(Mirror.FRONT_BACK).getValue(LocalMapBlock.FACING));
    }
}
