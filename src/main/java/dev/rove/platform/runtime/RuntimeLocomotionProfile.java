/*
 * Validates and holds one ship's movement tuning: identity, four reef-stage speeds, momentum,
 * acceleration, turning values and presentation resources. The compact constructor rejects any
 * out-of-range value, so every instance that exists passes these checks. targetSpeed maps a sail
 * setting to one of the speeds, and createModel hands the profile to a provider registry to build
 * the LocomotionModel.
 */
package dev.rove.platform.runtime;

import dev.rove.platform.ResourceIds;
import dev.rove.vehicle.LocomotionModel;
import dev.rove.vehicle.SailSetting;

import java.util.List;
import java.util.Objects;

/**
 * Immutable movement tuning for one ship.
 * Holds four increasing speeds, indexed by reef stage.
 */
public record RuntimeLocomotionProfile(
        String shipId,
        String providerId,
        int providerVersion,
        List<Double> quarterSailSpeeds,
        double waterMomentum,
        double accelerationPerTick,
        double decelerationPerTick,
        float turnDegreesPerTick,
        double turnAuthoritySpeed,
        float minimumTurnAuthority,
        RuntimePresentationResources presentationResources) {
    /**
     * Convenience constructor that supplies the shared empty presentation resources.
     */
    public RuntimeLocomotionProfile(String shipId, String providerId, int providerVersion,
            List<Double> quarterSailSpeeds, double waterMomentum, double accelerationPerTick,
            double decelerationPerTick, float turnDegreesPerTick,
            double turnAuthoritySpeed, float minimumTurnAuthority) {
        this(shipId, providerId, providerVersion, quarterSailSpeeds, waterMomentum,
                accelerationPerTick, decelerationPerTick, turnDegreesPerTick,
                turnAuthoritySpeed, minimumTurnAuthority,
                RuntimePresentationResources.empty());
    }

    public RuntimeLocomotionProfile {
        if (!ResourceIds.isValid(shipId) || !ResourceIds.isValid(providerId) || providerVersion <= 0) {
            throw new IllegalArgumentException("stable runtime ship/provider identity required");
        }
        // The list is copied first, so later changes to the caller's list cannot alter the record,
        // and a null list or null element fails here.
        quarterSailSpeeds = List.copyOf(quarterSailSpeeds);
        if (quarterSailSpeeds.size() != 4) {
            throw new IllegalArgumentException("quarter-sail runtime profile requires four speeds");
        }
        // Starting from 0.0 with a strict comparison forces the first speed above zero and each
        // later one above the one before. For example, 0.1, 0.2, 0.3, 0.4 passes, while 0.1, 0.1,
        // 0.3, 0.4 fails.
        double prior = 0.0;
        for (double speed : quarterSailSpeeds) {
            if (!Double.isFinite(speed) || speed <= prior) {
                throw new IllegalArgumentException("quarter-sail speeds must be finite, positive, and increasing");
            }
            prior = speed;
        }
        // waterMomentum must lie in [0, 1) and minimumTurnAuthority in [0, 1]; the other rates
        // must be finite and strictly positive.
        if (!Double.isFinite(waterMomentum) || waterMomentum < 0 || waterMomentum >= 1
                || !Double.isFinite(accelerationPerTick) || accelerationPerTick <= 0
                || !Double.isFinite(decelerationPerTick) || decelerationPerTick <= 0
                || !Float.isFinite(turnDegreesPerTick) || turnDegreesPerTick <= 0
                || !Double.isFinite(turnAuthoritySpeed) || turnAuthoritySpeed <= 0
                || !Float.isFinite(minimumTurnAuthority) || minimumTurnAuthority < 0
                || minimumTurnAuthority > 1) {
            throw new IllegalArgumentException("invalid locomotion handling configuration");
        }
        presentationResources = Objects.requireNonNull(
                presentationResources, "locomotion presentation resources");
    }

    public double fullSpeedBlocksPerTick() {
        return quarterSailSpeeds.get(quarterSailSpeeds.size() - 1);
    }

    public double targetSpeed(SailSetting sail) {
        // A null setting, an undeployed sail or stage 0 yields 0. Stage k from 1 to 4 reads index
        // k-1, so stage 4 equals fullSpeedBlocksPerTick; a stage above 4 or below 0 makes get
        // throw.
        return sail == null || !sail.deployed() || sail.reefStage() == 0
                ? 0
                : quarterSailSpeeds.get(sail.reefStage() - 1);
    }

    /** Creates a model using the default provider registry. */
    public LocomotionModel createModel() {
        return createModel(LocomotionProviderRegistry.defaults());
    }

    public LocomotionModel createModel(LocomotionProviderRegistry providers) {
        return Objects.requireNonNull(providers, "locomotion provider registry").create(this);
    }
}
