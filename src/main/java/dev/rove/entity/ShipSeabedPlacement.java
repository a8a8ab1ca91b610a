package dev.rove.entity;

import dev.rove.world.RoveLoadedChunkAccess;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

final class ShipSeabedPlacement {
	/** Distance the hull sinks per tick while settling. */
	static final double DESCENT_PER_TICK = 0.08;

	private ShipSeabedPlacement() {
	}

	/**
	 * Returns the origin Y at which the hull rests on the highest collision surface below any of its columns,
	 * or empty if a column is unloaded or no column has a surface below it.
	 */
	static OptionalInt findAnchorY(
		ServerLevel level, BlockPos origin, int turns, Collection<BlockPos> hullCells
	) {
		// Lowest local hull cell for each world column.
		Map<BlockPos, Integer> bottomByColumn = new HashMap<>();
		for (BlockPos local : hullCells) {
			BlockPos world = FleetCoordinates.toWorld(local, origin, turns);
			BlockPos column = new BlockPos(world.getX(), 0, world.getZ());
			bottomByColumn.merge(column, local.getY(), Math::min);
		}
		int anchorY = Integer.MIN_VALUE;
		for (Map.Entry<BlockPos, Integer> column : bottomByColumn.entrySet()) {
			BlockPos.MutableBlockPos probe = column.getKey().mutable();
			if (!RoveLoadedChunkAccess.contains(level, probe.setY(origin.getY()))) {
				return OptionalInt.empty();
			}
			for (int y = origin.getY() + column.getValue() - 1; y >= level.getMinY(); y--) {
				probe.setY(y);
				if (!level.getBlockState(probe).getCollisionShape(level, probe).isEmpty()) {
					anchorY = Math.max(anchorY, y + 1 - column.getValue());
					break;
				}
			}
		}
		// Never place the hull above its current origin.
		return anchorY == Integer.MIN_VALUE ? OptionalInt.empty()
			: OptionalInt.of(Math.min(origin.getY(), anchorY));
	}
}
