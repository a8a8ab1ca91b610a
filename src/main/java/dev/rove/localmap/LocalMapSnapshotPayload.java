/*
 * Carries a server-built local map snapshot to the client as a custom packet and turns it back
 * into a LocalMapSnapshot there. The server calls from() on a LocalMapSnapshot, and STREAM_CODEC
 * writes the fields in a fixed order. On receipt, decode rebuilds the record through the
 * validating compact constructor. The client then calls toSnapshot(), which rebuilds a
 * LocalMapSnapshot and rejects the packet if its snapshotId differs from the transmitted one. Byte
 * arrays are copied on the way in and on the way out, so callers do not share the record's
 * buffers.
 */
package dev.rove.localmap;

import dev.rove.platform.lmf.LocalMapSnapshot;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** 128×128 server color snapshot plus a known-sample bitset. */
public record LocalMapSnapshotPayload(
        UUID shipId,
        Identifier displaySlot,
        Identifier dimension,
        BlockPos anchor,
        byte scale,
        long revision,
        byte generation,
        byte[] colors,
        byte[] knownMask,
        String snapshotId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<LocalMapSnapshotPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("rove", "local_map_snapshot"));

    /**
     * These codecs cap array size at the snapshot's sizes while decoding; the exact length is
     * enforced afterwards by exact() in the constructor.
     */
    private static final StreamCodec<ByteBuf, byte[]> COLORS_CODEC =
            ByteBufCodecs.byteArray(LocalMapSnapshot.PIXEL_COUNT);
    private static final StreamCodec<ByteBuf, byte[]> KNOWN_CODEC =
            ByteBufCodecs.byteArray(LocalMapSnapshot.KNOWN_MASK_BYTES);

    public static final StreamCodec<RegistryFriendlyByteBuf, LocalMapSnapshotPayload>
            STREAM_CODEC = new StreamCodec<>() {
                @Override
                public LocalMapSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
                    // Reads fields in exactly the order encode writes them, and the values go
                    // through the compact constructor, so a malformed packet throws instead of
                    // producing a payload.
                    return new LocalMapSnapshotPayload(
                            buf.readUUID(),
                            buf.readIdentifier(),
                            buf.readIdentifier(),
                            BlockPos.STREAM_CODEC.decode(buf),
                            buf.readByte(),
                            ByteBufCodecs.VAR_LONG.decode(buf),
                            buf.readByte(),
                            COLORS_CODEC.decode(buf),
                            KNOWN_CODEC.decode(buf),
                            buf.readUtf(80));
                }

                @Override
                public void encode(
                        RegistryFriendlyByteBuf buf, LocalMapSnapshotPayload payload) {
                    // The field order here is the wire format and must stay in step with decode.
                    buf.writeUUID(payload.shipId);
                    buf.writeIdentifier(payload.displaySlot);
                    buf.writeIdentifier(payload.dimension);
                    BlockPos.STREAM_CODEC.encode(buf, payload.anchor);
                    buf.writeByte(payload.scale);
                    ByteBufCodecs.VAR_LONG.encode(buf, payload.revision);
                    buf.writeByte(payload.generation);
                    COLORS_CODEC.encode(buf, payload.colors);
                    KNOWN_CODEC.encode(buf, payload.knownMask);
                    // The 80-character cap fits the only accepted form: a 7-character prefix plus
                    // 64 hex digits, 71 in all.
                    buf.writeUtf(payload.snapshotId, 80);
                }
            };

    /**
     * Rejects values the client cannot use: a scale outside 0..4, a negative revision, a bad
     * generation byte passed to LocalMapGeneration, arrays of the wrong size and a malformed
     * digest.
     */
    public LocalMapSnapshotPayload {
        if (scale < 0 || scale > 4) {
            throw new IllegalArgumentException("scale must be 0..4");
        }
        if (revision < 0L) throw new IllegalArgumentException("revision must be non-negative");
        // Only the call itself matters here; its return value is discarded.
        LocalMapGeneration.fromWire(generation);
        // Replaces the parameters with private copies, so later writes to the caller's arrays
        // cannot alter the payload.
        colors = exact(colors, LocalMapSnapshot.PIXEL_COUNT, "colors");
        knownMask = exact(knownMask, LocalMapSnapshot.KNOWN_MASK_BYTES, "knownMask");
        // Only uppercase hex passes: "sha256:" followed by 64 characters from 0-9 and A-F;
        // lowercase digits fail.
        if (snapshotId == null || !snapshotId.matches("sha256:[0-9A-F]{64}")) {
            throw new IllegalArgumentException("invalid snapshot digest");
        }
    }

    /**
     * The anchor's Y comes from the caller because only centerX and centerZ are taken from the
     * snapshot. The generation is sent as its ordinal, so reordering LocalMapGeneration constants
     * changes the wire values. A scale above 127 would wrap in the byte cast, and the constructor
     * then rejects it.
     */
    public static LocalMapSnapshotPayload from(
            LocalMapSnapshot snapshot, int anchorY, LocalMapGeneration generation) {
        return new LocalMapSnapshotPayload(
                snapshot.ownerShipUuid(),
                Identifier.parse(snapshot.displayId()), Identifier.parse(snapshot.dimensionId()),
                new BlockPos(snapshot.centerX(), anchorY, snapshot.centerZ()),
                (byte) snapshot.scale(), snapshot.anchorRevision(), (byte) generation.ordinal(),
                snapshot.colors(), snapshot.knownMask(), snapshot.snapshotId());
    }

    /** Reconstructs the validating transport payload as immutable client render input. */
    public LocalMapSnapshot toSnapshot() {
        // Anchor Y and generation are not passed on. The rebuilt snapshot's snapshotId is checked
        // below against the one that arrived, so any field the id depends on that changed in
        // transit makes the packet fail.
        LocalMapSnapshot decoded = new LocalMapSnapshot(
                shipId, displaySlot.toString(), dimension.toString(), anchor.getX(), anchor.getZ(),
                scale, revision, colors, knownMask);
        if (!decoded.snapshotId().equals(snapshotId)) {
            throw new IllegalArgumentException("snapshot digest mismatch");
        }
        return decoded;
    }

    @Override
    public CustomPacketPayload.Type<LocalMapSnapshotPayload> type() {
        return TYPE;
    }

    /**
     * Returns a new copy on every call, so writing into the result leaves the payload unchanged.
     */
    @Override
    public byte[] colors() {
        return colors.clone();
    }

    @Override
    public byte[] knownMask() {
        return knownMask.clone();
    }

    /**
     * Null and wrong-length arrays both fail, with the field name and expected size in the
     * message; a valid array comes back as a copy.
     */
    private static byte[] exact(byte[] source, int expected, String field) {
        if (source == null || source.length != expected) {
            throw new IllegalArgumentException(field + " must contain exactly " + expected + " bytes");
        }
        return source.clone();
    }
}
