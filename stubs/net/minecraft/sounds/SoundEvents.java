// Stand-in for Minecraft's SoundEvents: only what rove uses.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class SoundEvents {
    /**
     * This is a direct holder, unlike Minecraft's registered reference.
     */
    public static final Holder<SoundEvent> GENERIC_EXPLODE =
            Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("entity.generic.explode")));
    public static final SoundEvent BELL_BLOCK = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block.bell.use"));
}
