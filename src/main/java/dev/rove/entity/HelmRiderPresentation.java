/*
 * Computes where a passenger stands: a helm rider's authored attachment point is raised by one
 * block on the Y axis, and any other rider keeps the authored point unchanged.
 */
package dev.rove.entity;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

final class HelmRiderPresentation {
    static final double HELM_STANDING_OFFSET_BLOCKS = 1.0D;

    private HelmRiderPresentation() {
    }

    static Vec3 standingAttachment(Vec3 authoredAttachment, boolean helm) {
        // A null attachment fails at once with a NullPointerException naming the value, for helm
        // and non-helm riders alike.
        var attachment = Objects.requireNonNull(authoredAttachment, "authored passenger attachment");
        return helm ? attachment.add(0.0D, HELM_STANDING_OFFSET_BLOCKS, 0.0D) : attachment;
    }
}
