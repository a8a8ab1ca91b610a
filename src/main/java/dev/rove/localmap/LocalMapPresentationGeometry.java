/*
 * Builds the single textured quad for a map display lying on a block floor or hanging on a wall,
 * in block-local 0..1 coordinates. quad picks four corner positions and a normal from the attach
 * face and horizontal facing, and offsets the plane by ATTACHMENT_EPSILON from the attaching side.
 * It then derives each corner's texture coordinates from its position and applies quarter turns
 * for the art rotation. The returned Quad validates array lengths and copies its arrays in and
 * out.
 */
package dev.rove.localmap;

import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.AttachFace;

/** Quad geometry for floor and wall local-map displays. */
public final class LocalMapPresentationGeometry {
    /** Offset that keeps the map quad just off the surface it is attached to. */
    public static final float ATTACHMENT_EPSILON = 0.5F / 512.0F;

    private static final float LOW = 0.0F;
    private static final float HIGH = 1.0F;

    private LocalMapPresentationGeometry() {
    }

    /**
     * Rejects ceiling mounts, a null facing and vertical facings; quad throws for anything this
     * rejects.
     */
    public static boolean supported(AttachFace face, Direction facing) {
        return (face == AttachFace.FLOOR || face == AttachFace.WALL)
                && facing != null && facing.getAxis().isHorizontal();
    }

    public static Quad quad(AttachFace face, Direction facing, int artRotation) {
        Objects.requireNonNull(face, "face");
        Objects.requireNonNull(facing, "facing");
        if (!supported(face, facing)) {
            throw new IllegalArgumentException("local-map facing must be horizontal");
        }

        float[] xyz;
        float normalX;
        float normalY;
        float normalZ;
        if (face == AttachFace.FLOOR) {
            // The floor quad faces up, and its corners run from (0,0) through (0,1), (1,1) and
            // (1,0) in x and z.
            float y = ATTACHMENT_EPSILON;
            xyz = new float[] {
                    LOW, y, LOW,
                    LOW, y, HIGH,
                    HIGH, y, HIGH,
                    HIGH, y, LOW
            };
            normalX = 0.0F;
            normalY = 1.0F;
            normalZ = 0.0F;
        } else if (face == AttachFace.WALL) {
            // The facing names the direction the map looks. SOUTH sits just off z = 0 with normal
            // +Z, NORTH sits just short of z = 1 with normal -Z, and EAST and WEST do the same
            // along x.
            switch (facing) {
                case SOUTH -> {
                    float z = ATTACHMENT_EPSILON;
                    xyz = new float[] {HIGH, LOW, z, HIGH, HIGH, z, LOW, HIGH, z, LOW, LOW, z};
                    normalX = 0;
                    normalY = 0;
                    normalZ = 1;
                }
                case NORTH -> {
                    float z = 1.0F - ATTACHMENT_EPSILON;
                    xyz = new float[] {LOW, LOW, z, LOW, HIGH, z, HIGH, HIGH, z, HIGH, LOW, z};
                    normalX = 0;
                    normalY = 0;
                    normalZ = -1;
                }
                case EAST -> {
                    float x = ATTACHMENT_EPSILON;
                    xyz = new float[] {x, LOW, HIGH, x, LOW, LOW, x, HIGH, LOW, x, HIGH, HIGH};
                    normalX = 1;
                    normalY = 0;
                    normalZ = 0;
                }
                case WEST -> {
                    float x = 1.0F - ATTACHMENT_EPSILON;
                    xyz = new float[] {x, LOW, LOW, x, LOW, HIGH, x, HIGH, HIGH, x, HIGH, LOW};
                    normalX = -1;
                    normalY = 0;
                    normalZ = 0;
                }
                default -> throw new IllegalArgumentException("local-map facing must be horizontal");
            }
        } else {
            throw new IllegalArgumentException("ceiling local-map placement is unsupported");
        }

        float[] uv = new float[8];
        for (int vertex = 0; vertex < 4; vertex++) {
            float x = xyz[vertex * 3];
            float y = xyz[vertex * 3 + 1];
            float z = xyz[vertex * 3 + 2];
            float horizontal;
            // horizontal is the texture u, measured left to right as seen from the front; for
            // NORTH, x = 1 is on the viewer's left and gives u = 0.
            if (face == AttachFace.FLOOR) {
                horizontal = x;
            } else {
                horizontal = switch (facing) {
                    case SOUTH -> x;
                    case NORTH -> 1.0F - x;
                    case EAST -> 1.0F - z;
                    case WEST -> z;
                    default -> throw new IllegalArgumentException("horizontal facing required");
                };
            }
            // Texture v grows downward on walls, so the top edge y = 1 maps to v = 0; on the
            // floor, v follows z.
            float vertical = face == AttachFace.FLOOR ? z : 1.0F - y;
            // Each quarter turn sends (u, v) to (v, 1 - u), so with rotation 1 the corner (0,0)
            // becomes (0,1); floorMod treats -1 as 3 turns.
            for (int turn = 0; turn < Math.floorMod(artRotation, 4); turn++) {
                float nextU = vertical;
                vertical = 1.0F - horizontal;
                horizontal = nextU;
            }
            uv[vertex * 2] = horizontal;
            uv[vertex * 2 + 1] = vertical;
        }
        return new Quad(xyz, uv, normalX, normalY, normalZ);
    }

    public record Quad(float[] xyz, float[] uv, float normalX, float normalY, float normalZ) {
        public Quad(float[] xyz, float[] uv, float normalX, float normalY, float normalZ) {
            // Four corners give 12 position floats and 8 texture floats.
            if (xyz.length != 12 || uv.length != 8) {
                throw new IllegalArgumentException("invalid quad");
            }
            // Arrays are cloned on entry and in the accessors, so a Quad cannot be changed through
            // a shared array.
            this.xyz = xyz.clone();
            this.uv = uv.clone();
            this.normalX = normalX;
            this.normalY = normalY;
            this.normalZ = normalZ;
        }

        @Override
        public float[] xyz() {
            return xyz.clone();
        }

        @Override
        public float[] uv() {
            return uv.clone();
        }
    }
}
