/*
 * Can veto a waystone teleport at its last step, in the waystones teleport manager's static
 * performTeleport. OptionalShipWaystones.finalTeleportFailure looks at the request and the
 * prepared destination. A non-null result is returned in place of the teleport, which cancels it,
 * while null lets the original method carry on.
 */
package dev.rove.mixin;

import dev.rove.compat.OptionalShipWaystones;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.blay09.mods.waystones.core.WaystoneTeleportManager", remap = false)
abstract class WaystoneShipFinalTeleportMixin {
    @Inject(
            method = "performTeleport",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void rove$validatePreparedArrival(@Coerce Object request,
            @Coerce Object preparedDestination, CallbackInfoReturnable<Object> callback) {
        Object cancellation = OptionalShipWaystones.finalTeleportFailure(request, preparedDestination);
        if (cancellation != null) {
            callback.setReturnValue(cancellation);
        }
    }
}
