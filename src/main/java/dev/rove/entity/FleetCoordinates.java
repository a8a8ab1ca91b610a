package dev.rove.entity;

import net.minecraft.core.BlockPos;

/** Shared ship-local to world coordinate transform. */
final class FleetCoordinates {
	private FleetCoordinates() { }

    static BlockPos toWorld(BlockPos local, BlockPos origin, int proposedTurns) {
		// floorMod keeps turns in 0..3 even for negative input, so -1 becomes 3.
		int turns = Math.floorMod(proposedTurns, 4);
		int x = local.getX();
		int z = local.getZ();
		// Each quarter turn maps (x, z) to (-z, x); with one turn, local (2, 5) becomes (-5, 2).
		int rotatedX = switch (turns) {
			case 1 -> -z;
			case 2 -> -x;
			case 3 -> z;
			default -> x;
		};
		int rotatedZ = switch (turns) {
			case 1 -> x;
			case 2 -> -z;
			case 3 -> -x;
			default -> z;
		};
		// Y is never rotated.
		return origin.offset(rotatedX, local.getY(), rotatedZ);
	}
}
