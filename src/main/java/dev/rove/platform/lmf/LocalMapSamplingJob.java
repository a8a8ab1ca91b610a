/*
 * Fills one 128 by 128 map incrementally: each step call visits up to a budget of pixels in
 * row-major order and asks the supplied source for a palette index at the block each pixel covers.
 * Pixels the source cannot answer keep color 0 and a clear known bit. The cursor only moves
 * forward, so this job never retries an unanswered pixel. Once every pixel has been visited,
 * snapshot packages the colors and the mask into an immutable LocalMapSnapshot.
 */
package dev.rove.platform.lmf;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * Budgeted, monotonic sampler for one map. The supplied source answers only for
 * positions that are already loaded.
 */
public final class LocalMapSamplingJob {

    private final int centerX;
    private final int centerZ;
    private final int scale;
    private final byte[] colors = new byte[LocalMapSnapshot.PIXEL_COUNT];
    /**
     * One bit per pixel, least significant bit first: pixel i lives in byte i / 8 at bit i % 8.
     */
    private final byte[] knownMask = new byte[LocalMapSnapshot.KNOWN_MASK_BYTES];
    /**
     * Index of the next pixel to visit; it equals PIXEL_COUNT when the job is done.
     */
    private int nextLinearIndex;

    /**
     * The centers are stored without checks, and only the scale is validated here. A center too
     * close to the int limits fails later, when sampleCoordinate overflows inside step.
     */
    public LocalMapSamplingJob(int centerX, int centerZ, int scale) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        LocalMapGeometry.blocksPerPixel(scale);
    }

    /**
     * Returns how many pixels this call visited. That number is below the budget only on the final
     * call, and after completion a call visits 0 pixels and reports complete.
     */
    public Step step(int pixelBudget, LoadedSurfaceSource loadedSurfaceSource) {
        if (pixelBudget <= 0) {
            throw new IllegalArgumentException("pixelBudget must be positive");
        }
        Objects.requireNonNull(loadedSurfaceSource, "loadedSurfaceSource");

        int sampled = 0;
        while (sampled < pixelBudget
                && nextLinearIndex < LocalMapSnapshot.PIXEL_COUNT) {
            // Inverse of LocalMapGeometry.linearIndex: index 259 gives x 3 and z 2.
            int pixelX = nextLinearIndex % LocalMapGeometry.PIXELS_PER_EDGE;
            int pixelZ = nextLinearIndex / LocalMapGeometry.PIXELS_PER_EDGE;
            int sampleX = LocalMapGeometry.sampleCoordinate(
                    centerX, pixelX, scale);
            int sampleZ = LocalMapGeometry.sampleCoordinate(
                    centerZ, pixelZ, scale);

            // The source must return an OptionalInt that is empty for unloaded positions; a null
            // result throws.
            OptionalInt palette = Objects.requireNonNull(
                    loadedSurfaceSource.paletteIndexIfLoaded(sampleX, sampleZ),
                    "loadedSurfaceSource result");
            if (palette.isPresent()) {
                int paletteIndex = palette.getAsInt();
                // Throwing here happens before the cursor advances, so this pixel is visited again
                // by the next step.
                if (paletteIndex < 0 || paletteIndex > 255) {
                    throw new IllegalArgumentException(
                            "palette index must be in [0, 255]");
                }
                // Stored as a signed byte, so 200 reads back as -56 and readers must mask with
                // 0xFF.
                colors[nextLinearIndex] = (byte) paletteIndex;
                // Example: index 10 sets bit 2 of byte 1.
                knownMask[nextLinearIndex >>> 3] |=
                        (byte) (1 << (nextLinearIndex & 0x7));
            }

            nextLinearIndex++;
            sampled++;
        }
        return new Step(sampled, complete());
    }

    public int nextLinearIndex() {
        return nextLinearIndex;
    }

    public boolean complete() {
        return nextLinearIndex == LocalMapSnapshot.PIXEL_COUNT;
    }

    /**
     * The raw stored byte; 0 can mean palette 0 or an unknown pixel, so check known to tell them
     * apart.
     */
    public byte color(int pixelX, int pixelZ) {
        return colors[LocalMapGeometry.linearIndex(pixelX, pixelZ)];
    }

    public boolean known(int pixelX, int pixelZ) {
        int index = LocalMapGeometry.linearIndex(pixelX, pixelZ);
        return (knownMask[index >>> 3] & (1 << (index & 0x7))) != 0;
    }

    /**
     * Only a complete job can publish. The snapshot constructor validates the ids and copies both
     * arrays.
     */
    public LocalMapSnapshot snapshot(
            UUID ownerShipUuid,
            String displayId,
            String dimensionId,
            long anchorRevision) {
        if (!complete()) {
            throw new IllegalStateException(
                    "a partial sampling job cannot publish a snapshot");
        }
        return new LocalMapSnapshot(
                ownerShipUuid,
                displayId,
                dimensionId,
                centerX,
                centerZ,
                scale,
                anchorRevision,
                colors,
                knownMask);
    }

    @FunctionalInterface
    public interface LoadedSurfaceSource {

        OptionalInt paletteIndexIfLoaded(int sampleX, int sampleZ);
    }

    /**
     * Result of one step call.
     */
    public record Step(int sampledPixels, boolean complete) {

        public Step {
            if (sampledPixels < 0 || sampledPixels > LocalMapSnapshot.PIXEL_COUNT) {
                throw new IllegalArgumentException("sampledPixels is outside snapshot bounds");
            }
        }
    }
}
