/*
 * Mutable per-entity render snapshot for a brig, carrying its block cells, hull rotation and
 * damage flags, and sail animation inputs for rendering.
 */
package dev.rove.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;

public final class BrigRenderState extends EntityRenderState {

    /**
     * Final, so the same list is reused: refill it in place instead of assigning a new one.
     */
    public final List<Cell> cells = new ArrayList<>();
 public float yRot;
 public float hullHealth;
 public boolean sinking;
 public boolean visibleSnapshot;
 public String sailCompositionId;
 public long sailGameTime;
 public float sailPartialTick;
 public double sailSpeedFraction;
 /**
  * Starts as an immutable empty List.of(), so assign a new list here rather than adding to it.
  */
 public List<CoherentSailClientRenderer.LitSail> sails = List.of();

    /**
     * One block of the brig, with its position relative to the brig and its block render state.
     */
    public record Cell(BlockPos localPosition, MovingBlockRenderState block) {
    }
}
