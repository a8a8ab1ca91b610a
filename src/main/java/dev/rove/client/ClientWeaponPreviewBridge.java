/*
 * Draws a red line preview of where a weapon group's shots will fly. It computes trajectories in
 * ship-local space, turns them into world coordinates once when published, and keeps them in one
 * shared volatile field. Each frame, the render-state extraction event pairs that world frame with
 * the camera position. The geometry submission event then draws camera-relative line segments from
 * that pair. If nothing is published, or it has been cleared, extraction stores nothing and
 * submission draws nothing.
 */
package dev.rove.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.rove.platform.runtime.WeaponFireGroup;
import dev.rove.platform.runtime.WeaponTrajectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

public final class ClientWeaponPreviewBridge {
	/**
	 * Colour components (0 to 255) used for both vertices of every segment; alpha 0xe0 leaves the
	 * lines slightly see-through, matching the translucent line render type.
	 */
	static final int LINE_RED = 0xff;
	static final int LINE_GREEN = 0x00;
	static final int LINE_BLUE = 0x00;
	static final int LINE_ALPHA = 0xe0;
	static final float LINE_WIDTH = 4.0f;

	/**
	 * Key linking the two render events: extract stores a CameraFrame under it and submit reads it
	 * back, so submit draws only what extract stored for the same render state.
	 */
	private static final ContextKey<CameraFrame> PREVIEW_FRAME =
		new ContextKey<>(Identifier.fromNamespaceAndPath("rove", "weapon_trajectory_preview"));
	/**
	 * Readers copy this into a local before the null check, so the check and the use see the same
	 * snapshot even if another thread publishes or clears in between.
	 */
	private static volatile PublishedSnapshot publishedSnapshot;

	private ClientWeaponPreviewBridge() {
	}

	public static WeaponTrajectory.FlightStepSemantics nativeFlightSemantics() {
		return WeaponTrajectory.FlightStepSemantics.ATM11_NATIVE;
	}

	/**
	 * Runs the trajectory preview with the native semantics, so the result passes the semantics
	 * check in publishSnapshot.
	 */
	public static WeaponTrajectory.PreviewSnapshot preview(
		WeaponFireGroup group,
		double elevationDegrees,
		WeaponTrajectory.Point shipVelocity,
		WeaponTrajectory.Medium medium,
		int lifetimeTicks,
		int cadence,
		List<WeaponTrajectory.MemberLaunch> launches
	) {
		return WeaponTrajectory.preview(
			group,
			elevationDegrees,
			shipVelocity,
			nativeFlightSemantics(),
			medium,
			lifetimeTicks,
			cadence,
			launches
		);
	}

	/**
	 * All checks run before the field is assigned. A non-finite transform, an empty member list,
	 * or a member with a blank weapon id or fewer than two points throws, and the previously
	 * published snapshot stays in place.
	 */
	public static void publishSnapshot(
		WeaponTrajectory.PreviewSnapshot snapshot,
		double shipX,
		double shipY,
		double shipZ,
		float yawDegrees
	) {
		Objects.requireNonNull(snapshot, "weapon preview snapshot");
		if (snapshot.semantics() != nativeFlightSemantics()) {
			throw new IllegalArgumentException("ATM11 preview requires ATM11 native flight semantics");
		}
		publishedSnapshot = new PublishedSnapshot(
			snapshot,
			shipX,
			shipY,
			shipZ,
			yawDegrees,
			worldFrame(snapshot, shipX, shipY, shipZ, yawDegrees)
		);
	}

	public static void clearSnapshot() {
		publishedSnapshot = null;
	}

	public static boolean hasSnapshot() {
		return publishedSnapshot != null;
	}

	/**
	 * The camera position is captured here, during extraction, and travels with the frame, so
	 * submit needs no camera access of its own.
	 */
	public static void extract(ExtractLevelRenderStateEvent event) {
		Objects.requireNonNull(event, "level render-state extraction event");
		var cameraPosition = event.getCamera().position();
		WorldFrame worldFrame = currentWorldFrame();
		if (worldFrame != null) {
			event.getRenderState().setRenderData(
				PREVIEW_FRAME,
				new CameraFrame(worldFrame, cameraPosition.x, cameraPosition.y, cameraPosition.z)
			);
		}
	}

	/**
	 * Returns early when extraction stored nothing, which happens whenever no snapshot was
	 * published.
	 */
	public static void submit(SubmitCustomGeometryEvent event) {
		Objects.requireNonNull(event, "custom geometry submission event");
		CameraFrame frame = event.getLevelRenderState().getRenderData(PREVIEW_FRAME);
		if (frame == null) {
			return;
		}
		event.getSubmitNodeCollector().submitCustomGeometry(
			event.getPoseStack(),
			RenderTypes.linesTranslucent(),
			(pose, consumer) -> renderFrame(pose, consumer, frame)
		);
	}

	/**
	 * Builds a camera-relative copy of the published frame, or returns null if none. For example,
	 * world point (105, 64, -3) with the camera at (100, 60, 0) becomes (5, 4, -3).
	 */
	static RenderFrame currentFrame(double cameraX, double cameraY, double cameraZ) {
		if (!Double.isFinite(cameraX) || !Double.isFinite(cameraY) || !Double.isFinite(cameraZ)) {
			throw new IllegalArgumentException("preview camera position must be finite");
		}
		WorldFrame worldFrame = currentWorldFrame();
		if (worldFrame == null) {
			return null;
		}
		List<RenderPolyline> polylines = new ArrayList<>(worldFrame.polylines().size());
		for (RenderPolyline polyline : worldFrame.polylines()) {
			List<WeaponTrajectory.Point> relative = new ArrayList<>(polyline.points().size());
			for (WeaponTrajectory.Point point : polyline.points()) {
				relative.add(new WeaponTrajectory.Point(
					point.x() - cameraX,
					point.y() - cameraY,
					point.z() - cameraZ
				));
			}
			polylines.add(new RenderPolyline(polyline.weaponId(), relative));
		}
		return new RenderFrame(polylines);
	}

	private static WorldFrame currentWorldFrame() {
		PublishedSnapshot snapshot = publishedSnapshot;
		return snapshot == null ? null : snapshot.worldFrame();
	}

	/**
	 * Pairs each point with the one before it, so a polyline of n points gives n - 1 segments and
	 * the points are never joined into a closed loop.
	 */
	private static void renderFrame(PoseStack.Pose pose, VertexConsumer consumer, CameraFrame frame) {
		for (RenderPolyline polyline : frame.worldFrame().polylines()) {
			List<WeaponTrajectory.Point> points = polyline.points();
			for (int index = 1; index < points.size(); index++) {
				emitSegment(
					pose,
					consumer,
					points.get(index - 1),
					points.get(index),
					frame.cameraX(),
					frame.cameraY(),
					frame.cameraZ()
				);
			}
		}
	}

	private static void emitSegment(
		PoseStack.Pose pose,
		VertexConsumer consumer,
		WeaponTrajectory.Point start,
		WeaponTrajectory.Point end,
		double cameraX,
		double cameraY,
		double cameraZ
	) {
		// Subtracts in double before casting to float, so large world coordinates keep their
		// precision close to the camera.
		float startX = (float) (start.x() - cameraX);
		float startY = (float) (start.y() - cameraY);
		float startZ = (float) (start.z() - cameraZ);
		float endX = (float) (end.x() - cameraX);
		float endY = (float) (end.y() - cameraY);
		float endZ = (float) (end.z() - cameraZ);
		if (
			!Float.isFinite(startX) || !Float.isFinite(startY) || !Float.isFinite(startZ)
				|| !Float.isFinite(endX) || !Float.isFinite(endY) || !Float.isFinite(endZ)
		) {
			return;
		}
		// The unit direction of the segment becomes each vertex's normal, which the line render
		// type needs. Start (0,0,0) and end (3,4,0) give length 5 and normal (0.6, 0.8, 0).
		float normalX = endX - startX;
		float normalY = endY - startY;
		float normalZ = endZ - startZ;
		float length = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
		// Drops zero-length or overflowing segments, so the division below never divides by zero.
		if (length <= 0.0f || !Float.isFinite(length)) {
			return;
		}
		normalX /= length;
		normalY /= length;
		normalZ /= length;
		consumer.addVertex(pose, startX, startY, startZ)
			.setColor(LINE_RED, LINE_GREEN, LINE_BLUE, LINE_ALPHA)
			.setNormal(pose, normalX, normalY, normalZ)
			.setLineWidth(LINE_WIDTH);
		consumer.addVertex(pose, endX, endY, endZ)
			.setColor(LINE_RED, LINE_GREEN, LINE_BLUE, LINE_ALPHA)
			.setNormal(pose, normalX, normalY, normalZ)
			.setLineWidth(LINE_WIDTH);
	}

	// Rotates ship-local points by the ship yaw about the Y axis and offsets them by the ship origin.
	private static WorldFrame worldFrame(
		WeaponTrajectory.PreviewSnapshot snapshot,
		double shipX,
		double shipY,
		double shipZ,
		float yawDegrees
	) {
		// With a yaw of 90 degrees, the cosine is about 0 and the sine is 1, so local point (1, 0,
		// 0) lands at (shipX, shipY, shipZ + 1). Y is only offset, never rotated.
		double yaw = Math.toRadians(yawDegrees);
		double cosine = Math.cos(yaw);
		double sine = Math.sin(yaw);
		List<RenderPolyline> polylines = new ArrayList<>(snapshot.members().size());
		for (WeaponTrajectory.MemberPreview member : snapshot.members()) {
			List<WeaponTrajectory.Point> world = new ArrayList<>(member.points().size());
			for (WeaponTrajectory.Point point : member.points()) {
				world.add(new WeaponTrajectory.Point(
					shipX + cosine * point.x() - sine * point.z(),
					shipY + point.y(),
					shipZ + sine * point.x() + cosine * point.z()
				));
			}
			polylines.add(new RenderPolyline(member.weaponId(), world));
		}
		return new WorldFrame(polylines);
	}

	/**
	 * Holds the raw snapshot and its transform next to the world frame derived from them, so each
	 * frame reuses the world frame instead of transforming it again.
	 */
	private record PublishedSnapshot(
		WeaponTrajectory.PreviewSnapshot snapshot,
		double shipX,
		double shipY,
		double shipZ,
		float yawDegrees,
		WorldFrame worldFrame
	) {
		private PublishedSnapshot {
			Objects.requireNonNull(snapshot, "weapon preview snapshot");
			Objects.requireNonNull(worldFrame, "world preview frame");
			if (!Double.isFinite(shipX) || !Double.isFinite(shipY) || !Double.isFinite(shipZ)
				|| !Float.isFinite(yawDegrees)) {
				throw new IllegalArgumentException("preview transform must be finite");
			}
		}
	}

	/**
	 * Copies the point list so later changes by the caller cannot reach it, and needs at least two
	 * points so every polyline gives at least one segment.
	 */
	record RenderPolyline(String weaponId, List<WeaponTrajectory.Point> points) {
		RenderPolyline(String weaponId, List<WeaponTrajectory.Point> points) {
			if (weaponId == null || weaponId.isBlank()) {
				throw new IllegalArgumentException("preview polyline weapon id is required");
			}
			points = List.copyOf(Objects.requireNonNull(points, "preview polyline points"));
			if (points.size() < 2) {
				throw new IllegalArgumentException("preview polyline requires at least two points");
			}
			this.weaponId = weaponId;
			this.points = points;
		}
	}

	/**
	 * A frame must hold at least one polyline, so an empty preview cannot be built or published.
	 */
	record RenderFrame(List<RenderPolyline> polylines) {
		RenderFrame {
			polylines = List.copyOf(Objects.requireNonNull(polylines, "preview polylines"));
			if (polylines.isEmpty()) {
				throw new IllegalArgumentException("preview frame requires polylines");
			}
		}
	}

	record WorldFrame(List<RenderPolyline> polylines) {
		WorldFrame {
			polylines = List.copyOf(Objects.requireNonNull(polylines, "world preview polylines"));
			if (polylines.isEmpty()) {
				throw new IllegalArgumentException("world preview frame requires polylines");
			}
		}
	}

	/**
	 * Rejects a non-finite camera, so the subtractions in emitSegment start from finite camera
	 * values.
	 */
	private record CameraFrame(WorldFrame worldFrame, double cameraX, double cameraY, double cameraZ) {
		private CameraFrame {
			Objects.requireNonNull(worldFrame, "world preview frame");
			if (!Double.isFinite(cameraX) || !Double.isFinite(cameraY) || !Double.isFinite(cameraZ)) {
				throw new IllegalArgumentException("preview camera position must be finite");
			}
		}
	}
}
