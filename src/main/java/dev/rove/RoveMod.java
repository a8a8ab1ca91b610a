/*
 * Entry point that NeoForge builds once while loading mods, passing in the mod event bus.
 * Registries, data audit hooks, optional game tests and network setup go on that mod bus. Gameplay
 * handlers are attached as static method references to NeoForge's global game event bus.
 * Priorities set the order: HIGHEST handlers run before default-priority listeners for the same
 * event, and LOWEST ones run after them.
 */
package dev.rove;

import com.mojang.logging.LogUtils;

import dev.rove.combat.HullExplosionDamageEvents;
import dev.rove.command.RoveHullCommands;
import dev.rove.compat.OptionalFurnaceUpgradeEvents;
import dev.rove.composition.BrigSnapshotEvents;
import dev.rove.composition.SloopSnapshotEvents;
import dev.rove.composition.StaticCompositionProtection;
import dev.rove.entity.ShipBedRespawnEvents;
import dev.rove.entity.ShipWaystoneAccess;
import dev.rove.inventory.BrigChestAccess;
import dev.rove.inventory.FleetHullRepairAccess;
import dev.rove.inventory.SloopChestAccess;
import dev.rove.localmap.LocalMapSnapshotDistributor;
import dev.rove.localmap.ShipFittingSocketPreview;
import dev.rove.network.BrigSnapshotSync;
import dev.rove.network.RoveNetwork;
import dev.rove.network.SloopSnapshotSync;
import dev.rove.platform.target.TargetDataAuditHooks;
import dev.rove.registry.RoveRegistries;
import dev.rove.station.BrigStationAccess;
import dev.rove.station.SloopStationAccess;
import dev.rove.test.RoveGameTests;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(RoveMod.MOD_ID)
public final class RoveMod {
    public static final String MOD_ID = "rove";
    public static final Logger LOGGER = LogUtils.getLogger();

    public RoveMod(IEventBus modEventBus, ModContainer modContainer) {
        RoveRegistries.register(modEventBus);
        TargetDataAuditHooks.register(modEventBus);
        // Boolean.getBoolean reads a JVM system property and is true only for the text "true", in
        // any case. If the property is absent or set to anything else, the game tests are not
        // registered.
        if (Boolean.getBoolean("rove.enableGameTests")) {
            RoveGameTests.register(modEventBus);
        }
        // This only adds a listener. The network registration itself runs later, when the mod bus
        // fires the event type that RoveNetwork::register accepts.
        modEventBus.addListener(RoveNetwork::register);
        NeoForge.EVENT_BUS.addListener(RoveHullCommands::register);
        NeoForge.EVENT_BUS.addListener(ShipBedRespawnEvents::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(ShipBedRespawnEvents::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(ShipBedRespawnEvents::onEntityJoin);
        // HIGHEST lets the waystone and furnace-upgrade right-click handlers run before the
        // default-priority chest, repair and station right-click handlers.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ShipWaystoneAccess::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(ShipWaystoneAccess::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(ShipWaystoneAccess::onEntityLeave);
        NeoForge.EVENT_BUS.addListener(BrigChestAccess::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(FleetHullRepairAccess::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(SloopChestAccess::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(SloopStationAccess::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, OptionalFurnaceUpgradeEvents::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(BrigStationAccess::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(BrigSnapshotSync::onStartTracking);
        NeoForge.EVENT_BUS.addListener(SloopSnapshotSync::onStartTracking);
        NeoForge.EVENT_BUS.addListener(LocalMapSnapshotDistributor::onChunkSent);
        NeoForge.EVENT_BUS.addListener(LocalMapSnapshotDistributor::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(ShipFittingSocketPreview::onRightClickMap);
        NeoForge.EVENT_BUS.addListener(ShipFittingSocketPreview::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(ShipFittingSocketPreview::onPlayerLogout);
        // Block-break, explosion and piston events reach these HIGHEST handlers before ordinary
        // listeners act on them.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, StaticCompositionProtection::onBreakBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, HullExplosionDamageEvents::onExplosionDetonate);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, StaticCompositionProtection::onExplosionDetonate);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, StaticCompositionProtection::onPistonPre);
        // At LOWEST, these entity-place handlers run after every higher-priority listener for the
        // placement event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BrigSnapshotEvents::onEntityPlace);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SloopSnapshotEvents::onEntityPlace);
        // Logged only when every registration above returns without throwing.
        LOGGER.info("Large Simple Ships common entry point loaded");
    }
}
