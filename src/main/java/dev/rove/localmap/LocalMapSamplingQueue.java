/*
 * Keeps one sampling job per ship and display slot and hands out pixel work in fixed per-tick
 * slices. schedule returns the live job when the request is unchanged. Otherwise it marks the old
 * job cancelled and stores a new one. Callers drive a job through sample and take the result with
 * snapshot, and a cancelled job refuses both calls.
 */
package dev.rove.localmap;

import dev.rove.platform.lmf.LocalMapSamplingJob;
import dev.rove.platform.lmf.LocalMapSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/** Sampling jobs keyed by ship and display slot, each with a per-tick pixel budget. */
public final class LocalMapSamplingQueue {
    public static final class Job {
        private final Identifier dimension;
        private final BlockPos anchor;
        private final byte scale;
        private final long revision;
        private final int budget;
        /**
         * Counts pixels handed out by claimBudget, not pixels actually sampled, and never exceeds
         * PIXEL_COUNT.
         */
        private int completedPixels;
        private boolean cancelled;
        private final LocalMapSamplingJob samplingJob;

        private Job(Identifier dimension, BlockPos anchor, byte scale, long revision, int budget) {
            this.dimension = Objects.requireNonNull(dimension);
            this.anchor = Objects.requireNonNull(anchor);
            if (scale < 0 || scale > 4 || revision < 0L) {
                throw new IllegalArgumentException("invalid job");
            }
            this.scale = scale;
            this.revision = revision;
            this.budget = budget;
            this.samplingJob = new LocalMapSamplingJob(anchor.getX(), anchor.getZ(), scale);
        }

        /**
         * Example: with a budget of 1000 and 400 pixels left, the claim is 400 and the next call
         * returns 0. A cancelled job always returns 0.
         */
        public int claimBudget() {
            if (cancelled || completedPixels >= LocalMapSnapshot.PIXEL_COUNT) {
                return 0;
            }
            int claim = Math.min(budget, LocalMapSnapshot.PIXEL_COUNT - completedPixels);
            completedPixels += claim;
            return claim;
        }

        public int completedPixels() {
            return completedPixels;
        }

        public boolean cancelled() {
            return cancelled;
        }

        /** Samples only server chunks that are already loaded. */
        public LocalMapSamplingJob.Step sample(ServerLevel level) {
            if (cancelled) {
                throw new IllegalStateException("superseded local-map job");
            }
            // A zero claim means the full pixel count has already been handed out. The step then
            // reports zero pixels with the sampling job's completion state instead of stepping.
            int pixelBudget = claimBudget();
            if (pixelBudget == 0) {
                return new LocalMapSamplingJob.Step(0, samplingJob.complete());
            }
            return samplingJob.step(
                    pixelBudget, (blockX, blockZ) -> LocalMapLoadedSampler.paletteIndexIfLoaded(level, blockX, blockZ)
            );
        }

        public LocalMapSnapshot snapshot(UUID shipId, String displayId) {
            if (cancelled) {
                throw new IllegalStateException("superseded local-map job");
            }
            return samplingJob.snapshot(shipId, displayId, dimension.toString(), revision);
        }

        /**
         * Scale and revision are compared as well as position, so any change to the requested view
         * produces a new job.
         */
        private boolean matches(Identifier dimension, BlockPos anchor, byte scale, long revision) {
            return this.dimension.equals(dimension)
                    && this.anchor.equals(anchor)
                    && this.scale == scale
                    && this.revision == revision;
        }
    }

    private record Key(UUID shipId, Identifier slot) {
        Key {
            Objects.requireNonNull(shipId);
            Objects.requireNonNull(slot);
        }
    }

    private final int perTickBudget;
    private final Map<Key, Job> jobs = new HashMap<>();

    public LocalMapSamplingQueue(int perTickBudget) {
        // Bounds the budget so every claim is at least one pixel and no larger than a full map.
        if (perTickBudget < 1 || perTickBudget > LocalMapSnapshot.PIXEL_COUNT) {
            throw new IllegalArgumentException("perTickBudget out of range");
        }
        this.perTickBudget = perTickBudget;
    }

    /** An equal request does not restart work; a changed request supersedes the older job. */
    public Job schedule(
            UUID shipId,
            Identifier slot,
            Identifier dimension,
            BlockPos anchor,
            byte scale,
            long revision
    ) {
        Key key = new Key(shipId, slot);
        Job existing = jobs.get(key);
        // An identical, live request keeps its progress instead of restarting from zero pixels.
        if (existing != null && existing.matches(dimension, anchor, scale, revision) && !existing.cancelled) {
            return existing;
        }
        if (existing != null) {
            // Marking the displaced job lets anyone still holding it see the cancellation:
            // claimBudget returns 0, and sample and snapshot throw.
            existing.cancelled = true;
        }
        // The anchor is made immutable so that a mutable position changed later by the caller
        // cannot move the job or change what matches compares.
        Job replacement = new Job(dimension, anchor.immutable(), scale, revision, perTickBudget);
        jobs.put(key, replacement);
        return replacement;
    }
}
