/*
 * Carries a brig's block-render snapshot from server to client. The from method gathers the
 * entity's id, its snapshot revision and its cells, each a local position paired with a block
 * state. STREAM_CODEC writes these as a varint, a varlong and a length-capped list. On receipt,
 * handle looks up the id in the player's level and hands revision and cells to the brig. The
 * constructor applies the same cap, so payloads built locally and payloads decoded from the
 * network share one size bound.
 */
package dev.rove.network;

import dev.rove.composition.BrigBuildSnapshot;
import dev.rove.entity.RoveBrigEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BrigSnapshotPayload(
        int entityId,
        long revision,
        List<Cell> cells
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BrigSnapshotPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("rove", "brig_snapshot")
    );

    /**
     * Each cell is written as its block position followed by the numeric id of its block state in
     * the global state registry, so both sides need matching registry contents.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Cell> CELL_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            Cell::localPosition,
            ByteBufCodecs.idMapper(Block.BLOCK_STATE_REGISTRY),
            Cell::state,
            Cell::new
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, BrigSnapshotPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            BrigSnapshotPayload::entityId,
            ByteBufCodecs.VAR_LONG,
            BrigSnapshotPayload::revision,
            CELL_CODEC.apply(ByteBufCodecs.list(BrigBuildSnapshot.MAX_RENDER_CELLS)),
            BrigSnapshotPayload::cells,
            BrigSnapshotPayload::new
    );

    /**
     * List.copyOf makes the stored list unmodifiable and throws NullPointerException on a null
     * list or null cell; checking the size after the copy means later changes to the caller's list
     * cannot slip past the cap.
     */
    public BrigSnapshotPayload {
        cells = List.copyOf(cells);
        if (cells.size() > BrigBuildSnapshot.MAX_RENDER_CELLS) {
            throw new IllegalArgumentException("Brig render snapshot exceeds bounded cell count");
        }
    }

    public static BrigSnapshotPayload from(RoveBrigEntity brig) {
        // Cells come out in the iteration order of the map's entries.
        List<Cell> cells = brig.renderSnapshotCells().entrySet().stream()
                .map(entry -> new Cell(entry.getKey(), entry.getValue()))
                .toList();
        return new BrigSnapshotPayload(brig.getId(), brig.buildSnapshotRevision(), cells);
    }

    @Override
    public CustomPacketPayload.Type<BrigSnapshotPayload> type() {
        return TYPE;
    }

    /**
     * An id that finds no entity, or finds one that is not a brig, is dropped without error.
     */
    static void handle(BrigSnapshotPayload payload, IPayloadContext context) {
        Entity entity = context.player().level().getEntity(payload.entityId());
        if (entity instanceof RoveBrigEntity brig) {
            brig.applyClientRenderSnapshot(payload.revision(), payload.cells());
        }
    }

    public record Cell(BlockPos localPosition, BlockState state) {
    }
}
