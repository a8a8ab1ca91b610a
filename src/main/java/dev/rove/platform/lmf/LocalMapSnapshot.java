/*
 * Holds one finished map sample with its owner, display, dimension, center, scale and anchor
 * revision, and derives a content-addressed ID from all of them. The constructor validates every
 * field, copies both byte arrays and computes the ID last. The accessors hand out array copies, so
 * the stored bytes always match the ID. The resulting sha256: form is what LocalMapRegistry.commit
 * accepts.
 */
package dev.rove.platform.lmf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable sampled payload. The identity is computed over a canonical metadata string
 * followed by the exact color and known-mask bytes.
 */
public final class LocalMapSnapshot {

    /**
     * Both constants are hashed into the ID, so changing either one changes every snapshot ID.
     */
    public static final String SCHEMA = "rove-lmf-snapshot/1";
    public static final String SAMPLER_ID = "rove:representative_surface/1";
    public static final int PIXEL_COUNT =
            LocalMapGeometry.PIXELS_PER_EDGE * LocalMapGeometry.PIXELS_PER_EDGE;
    /**
     * 16384 pixels at one bit each gives 2048 mask bytes.
     */
    public static final int KNOWN_MASK_BYTES = PIXEL_COUNT / Byte.SIZE;

    private final UUID ownerShipUuid;
    private final String displayId;
    private final String dimensionId;
    private final int centerX;
    private final int centerZ;
    private final int scale;
    private final long anchorRevision;
    private final byte[] colors;
    private final byte[] knownMask;
    private final String snapshotId;

    public LocalMapSnapshot(
            UUID ownerShipUuid,
            String displayId,
            String dimensionId,
            int centerX,
            int centerZ,
            int scale,
            long anchorRevision,
            byte[] colors,
            byte[] knownMask) {
        // displayId and dimensionId must pass the same resource-id check that declarations use.
        this.ownerShipUuid = Objects.requireNonNull(ownerShipUuid, "ownerShipUuid");
        this.displayId = LocalMapDisplayDeclaration.requireResourceId(displayId, "displayId");
        this.dimensionId = LocalMapDisplayDeclaration.requireResourceId(
                dimensionId, "dimensionId");
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        // Validation only: throws for a scale outside 0 to 4.
        LocalMapGeometry.blocksPerPixel(scale);

        if (anchorRevision < 0L) {
            throw new IllegalArgumentException("anchorRevision must be non-negative");
        }
        this.anchorRevision = anchorRevision;
        this.colors = requireLength(colors, PIXEL_COUNT, "colors");
        this.knownMask = requireLength(knownMask, KNOWN_MASK_BYTES, "knownMask");
        // Must run after every field is assigned, because the digest reads them all.
        this.snapshotId = digestCanonical();
    }

    public UUID ownerShipUuid() { return ownerShipUuid; }
    public String displayId() { return displayId; }
    public String dimensionId() { return dimensionId; }
    public int centerX() { return centerX; }
    public int centerZ() { return centerZ; }
    public int scale() { return scale; }
    public long anchorRevision() { return anchorRevision; }
    /**
     * Returns a clone so callers cannot change the bytes behind the computed ID.
     */
    public byte[] colors() { return colors.clone(); }
    public byte[] knownMask() { return knownMask.clone(); }
    public String snapshotId() { return snapshotId; }

    private String digestCanonical() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Fixed key order with one key=value per line, so equal fields always produce equal
            // bytes. The blank line ends the text header before the binary data.
            String metadata = SCHEMA + "\n"
                    + "owner_ship_uuid=" + ownerShipUuid + "\n"
                    + "display_id=" + displayId + "\n"
                    + "dimension_id=" + dimensionId + "\n"
                    + "center_x=" + centerX + "\n"
                    + "center_z=" + centerZ + "\n"
                    + "scale=" + scale + "\n"
                    + "sampler_id=" + SAMPLER_ID + "\n"
                    + "anchor_revision=" + anchorRevision + "\n"
                    + "colors_length=" + colors.length + "\n"
                    + "known_mask_length=" + knownMask.length + "\n"
                    + "\n";
            bytes.writeBytes(metadata.getBytes(StandardCharsets.UTF_8));
            // The raw bytes follow with no separator. Their fixed lengths, also recorded in the
            // header, keep the boundary unambiguous.
            bytes.writeBytes(colors);
            bytes.writeBytes(knownMask);

            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(bytes.toByteArray());
            // Produces sha256: plus 64 uppercase hex digits, matching the registry's pattern.
            return "sha256:" + HexFormat.of().withUpperCase().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Rejects null or wrong-length arrays and stores a private clone, so later changes to the
     * caller's array do not affect this snapshot.
     */
    private static byte[] requireLength(byte[] value, int expected, String field) {
        Objects.requireNonNull(value, field);
        if (value.length != expected) {
            throw new IllegalArgumentException(
                    field + " must contain exactly " + expected + " bytes");
        }
        return value.clone();
    }
}
