package dev.rove.entity;

import dev.rove.platform.station.StationDismountGeometry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

final class ShipDismounts {
	private static final double HULL_CLEARANCE = 0.75;

	private ShipDismounts() {
	}

	/** Finds a collision-free exit just outside the hull beside the station; safe spots inside the hull are rejected. */
	static @Nullable Vec3 underwayBeside(Entity vessel, LivingEntity passenger, Vec3 stationWorld) {
		AABB hull = vessel.getBoundingBox();
		StationDismountGeometry.Point exit = StationDismountGeometry.outsideHull(
			vessel.getX(), vessel.getZ(), vessel.getYRot(), stationWorld.x, stationWorld.z,
			hull.minX, hull.maxX, hull.minZ, hull.maxZ,
			passenger.getBbWidth() * 0.5D, HULL_CLEARANCE);
		// Exit slightly above the vessel's position, never below the hull bottom.
		double waterlineExitY = Math.max(hull.minY + 0.1D, vessel.getY() + 0.35D);
		Vec3 outside = new Vec3(exit.x(), waterlineExitY, exit.z());
		BlockPos base = BlockPos.containing(outside);
		for (StationDismountGeometry.Offset offset : StationDismountGeometry.localProbeOffsets()) {
			for (int verticalOffset : new int[] {0, 1, -1}) {
				Vec3 safe = DismountHelper.findSafeDismountLocation(passenger.getType(),
					vessel.level(), base.offset(offset.x(), verticalOffset, offset.z()), true);
				if (safe != null && !hull.inflate(0.25D).contains(safe)) return safe;
			}
		}
		// No safe landing found: use the exit point itself if the passenger fits there.
		AABB translatedPassenger = passenger.getBoundingBox().move(outside.subtract(passenger.position()));
		return vessel.level().noCollision(passenger, translatedPassenger) ? outside : null;
	}

	/** Uses Minecraft's normal safe dismount search around the station block. */
	static @Nullable Vec3 anchoredBeside(Entity vessel, LivingEntity passenger, BlockPos stationBlock) {
		for (StationDismountGeometry.Offset offset : StationDismountGeometry.localProbeOffsets()) {
			for (int verticalOffset : new int[] {0, 1, -1}) {
				Vec3 safe = DismountHelper.findSafeDismountLocation(passenger.getType(),
					vessel.level(), stationBlock.offset(offset.x(), verticalOffset, offset.z()), true);
				if (safe != null) return safe;
			}
		}
		return null;
	}
}
