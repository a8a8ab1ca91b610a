/*
 * Sends a sloop's render snapshot to clients. The from method turns the entity's id,
 * build-snapshot revision and position-to-state cells into a record. STREAM_CODEC serialises the
 * record as a varint, a varlong and a list capped at MAX_RENDER_CELLS. On the client, handle
 * resolves the id in the player's level and applies the revision and cells to the sloop. The
 * constructor enforces the same cell cap, so encoding and decoding both stay inside it.
 */
package dev.rove.network;

import dev.rove.composition.SloopBuildSnapshot;
import dev.rove.entity.RoveSloopEntity;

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

public record SloopSnapshotPayload(
        int entityId,
        long revision,
        List<Cell> cells
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SloopSnapshotPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("rove", "sloop_snapshot")
    );

    /**
     * Each cell travels as its block position followed by the block state's id from the global
     * state registry; a state id only decodes correctly where that registry matches.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Cell> CELL_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            Cell::localPosition,
            ByteBufCodecs.idMapper(Block.BLOCK_STATE_REGISTRY),
            Cell::state,
            Cell::new
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SloopSnapshotPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            SloopSnapshotPayload::entityId,
            ByteBufCodecs.VAR_LONG,
            SloopSnapshotPayload::revision,
            CELL_CODEC.apply(ByteBufCodecs.list(SloopBuildSnapshot.MAX_RENDER_CELLS)),
            SloopSnapshotPayload::cells,
            SloopSnapshotPayload::new
    );

    /**
     * The cells are copied into an unmodifiable list before the size check, so the checked list is
     * the one stored and the caller cannot change it afterwards; a null list or null element
     * throws NullPointerException.
     */
    public SloopSnapshotPayload {
        cells = List.copyOf(cells);
        if (cells.size() > SloopBuildSnapshot.MAX_RENDER_CELLS) {
            throw new IllegalArgumentException("Sloop render snapshot exceeds bounded cell count");
        }
    }

    public static SloopSnapshotPayload from(RoveSloopEntity sloop) {
        // The payload keeps the cells in whatever order the map's entry set yields them.
        List<Cell> cells = sloop.renderSnapshotCells().entrySet().stream()
                .map(entry -> new Cell(entry.getKey(), entry.getValue()))
                .toList();
        return new SloopSnapshotPayload(sloop.getId(), sloop.buildSnapshotRevision(), cells);
    }

    @Override
    public CustomPacketPayload.Type<SloopSnapshotPayload> type() {
        return TYPE;
    }

    /**
     * Entities that are missing or not sloops are skipped silently.
     */
    static void handle(SloopSnapshotPayload payload, IPayloadContext context) {
        Entity entity = context.player().level().getEntity(payload.entityId());
        if (entity instanceof RoveSloopEntity sloop) {
            sloop.applyClientRenderSnapshot(payload.revision(), payload.cells());
        }
    }

    public record Cell(BlockPos localPosition, BlockState state) {
    }
}
