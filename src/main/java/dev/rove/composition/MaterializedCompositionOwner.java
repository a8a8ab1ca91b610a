/*
 * Lets callers ask whether a block position is a materialized cell they own.
 */
package dev.rove.composition;

import net.minecraft.core.BlockPos;

public interface MaterializedCompositionOwner {
    boolean ownsMaterializedCell(BlockPos pos);

    boolean ownsMaterializedCanonicalCell(BlockPos pos);

}
