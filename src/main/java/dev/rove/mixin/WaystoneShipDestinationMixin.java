/*
 * Lets OptionalShipWaystones take over the waystones mod's default-destination lookup before that
 * lookup's own code runs. A null from destination means no opinion, so the original method runs as
 * usual. Any non-null Optional, present or empty, becomes the returned result and skips the
 * original body.
 */
package dev.rove.mixin;

import dev.rove.compat.OptionalShipWaystones;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.blay09.mods.waystones.InternalMethodsImpl", remap = false)
abstract class WaystoneShipDestinationMixin {
    @Inject(
            method = "resolveDefaultDestination",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void rove$shipDestination(ServerLevel level, @Coerce Object entry,
            CallbackInfoReturnable<Optional<?>> callback) {
        Optional<?> resolved = OptionalShipWaystones.destination(level, entry);
        if (resolved != null) {
            callback.setReturnValue(resolved);
        }
    }
}
