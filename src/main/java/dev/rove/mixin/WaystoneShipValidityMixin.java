/*
 * Gives OptionalShipWaystones first say on whether a waystone counts as valid in a level, before
 * the waystones mod's own isValidInLevel check runs. A null answer leaves that check in charge,
 * while true or false is returned as is.
 */
package dev.rove.mixin;

import dev.rove.compat.OptionalShipWaystones;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.blay09.mods.waystones.core.WaystoneImpl", remap = false)
abstract class WaystoneShipValidityMixin {
    @Inject(
            method = "isValidInLevel",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void rove$shipValidity(ServerLevel level, CallbackInfoReturnable<Boolean> callback) {
        // this is the mixed-in waystone instance, handed over as the object to judge.
        Boolean resolved = OptionalShipWaystones.validity(level, this);
        if (resolved != null) {
            callback.setReturnValue(resolved);
        }
    }
}
