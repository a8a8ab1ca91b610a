/*
 * Drives the client side of the ships. It registers the key mappings, entity renderers, the cargo
 * screen, the local-map payload handler, a texture reload hook and a HUD layer. On each client
 * tick it turns keyboard state into packets for the server, in a fixed order: it refreshes the
 * local-map cache, decides whether the player holds the helm or only a gun station, rebinds
 * conflicting keys, then handles weapon clicks, scuttling, and gunner firing or helm intents. The
 * tick and the HUD share clientWeaponControl and weaponPreviewEnabled. Key bindings are restored
 * on logout, on client level unload, and whenever no player exists.
 */
package dev.rove.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.rove.RoveMod;
import dev.rove.client.localmap.LocalMapClientPayloadHandler;
import dev.rove.client.localmap.LocalMapRenderer;
import dev.rove.client.localmap.LocalMapTextureCache;
import dev.rove.client.render.BrigRenderer;
import dev.rove.client.render.SloopRenderer;
import dev.rove.client.screen.PagedCargoScreen;
import dev.rove.combat.CurrentFleetHull;
import dev.rove.entity.RoveBrigEntity;
import dev.rove.entity.RoveSloopEntity;
import dev.rove.entity.RuntimeArmedVehicle;
import dev.rove.localmap.LocalMapSnapshotPayload;
import dev.rove.network.ScuttlePayload;
import dev.rove.network.VehicleControlPayload;
import dev.rove.network.WeaponControlPayload;
import dev.rove.network.WeaponStationFirePayload;
import dev.rove.platform.runtime.ManualCannonConfig;
import dev.rove.platform.runtime.PlatformRuntimeCatalog;
import dev.rove.platform.runtime.RuntimeWeaponControlAuthority;
import dev.rove.platform.runtime.RuntimeWeaponDefinition;
import dev.rove.platform.runtime.WeaponFireGroup;
import dev.rove.platform.runtime.WeaponTrajectory;
import dev.rove.registry.RoveRegistries;
import dev.rove.station.SloopStationAuthority;
import dev.rove.vehicle.ControlIntent;
import dev.rove.vehicle.ScuttleCapableShip;
import dev.rove.vehicle.VehicleUnits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Client-only entry point: vehicle key mappings, renderers, the vehicle status HUD,
 * and per-tick vehicle and weapon control input.
 */
@Mod(value = "rove", dist = Dist.CLIENT)
public final class RoveClient {
    /**
     * The helm resends its current intent at least this often even if nothing changed. The counter
     * is incremented before the check, so a steady input is resent on every tenth tick.
     */
    private static final int HEARTBEAT_TICKS = 10;
    /**
     * Groups the five ship keys under one heading in the controls screen; it is registered before
     * the keys that name it.
     */
    private static final KeyMapping.Category VEHICLE_CATEGORY = new KeyMapping.Category(
            Identifier.fromNamespaceAndPath("rove", "vehicle_controls"));
    private static final KeyMapping TOGGLE_FIRE_GROUP = new KeyMapping(
            "key.rove.toggle_fire_group", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, VEHICLE_CATEGORY);
    private static final KeyMapping INCREASE_WEAPON_ELEVATION = new KeyMapping(
            "key.rove.increase_weapon_elevation", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UP, VEHICLE_CATEGORY);
    private static final KeyMapping DECREASE_WEAPON_ELEVATION = new KeyMapping(
            "key.rove.decrease_weapon_elevation", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_DOWN, VEHICLE_CATEGORY);
    private static final KeyMapping TOGGLE_WEAPON_PREVIEW = new KeyMapping(
            "key.rove.toggle_weapon_preview", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, VEHICLE_CATEGORY);
    private static final KeyMapping SCUTTLE = new KeyMapping(
            "key.rove.scuttle", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, VEHICLE_CATEGORY);
    /**
     * Passed to every reconcile call as the third argument, whatever seat the player holds.
     */
    private static final List<KeyMapping> ALWAYS_PROTECTED_STATION_KEYS = List.of(
            TOGGLE_FIRE_GROUP, INCREASE_WEAPON_ELEVATION, DECREASE_WEAPON_ELEVATION,
            TOGGLE_WEAPON_PREVIEW, SCUTTLE);

    /**
     * -1 means no helm intent has been sent for any vehicle, so the next helm tick always sends
     * one.
     */
    private int lastVehicleId = -1;
    /**
     * The physical key states from the previous tick, used for rising-edge detection. They are
     * updated even while a screen is open, so closing a screen with a key held does not count as a
     * fresh press.
     */
    private boolean previousIncrease;
    private boolean previousDecrease;
    private boolean previousFire;
    /**
     * Holds only the steering part of the last sent intent (sail NONE, no fire), so one-shot sail
     * and fire commands never count as a lasting change.
     */
    private ControlIntent lastContinuousIntent = ControlIntent.IDLE;
    private int heartbeatTicks;
    /**
     * Makes the HUD log line appear once per vehicle id rather than every frame.
     */
    private int lastHudProbeVehicleId = -1;
    private final ClientWeaponControlState clientWeaponControl = new ClientWeaponControlState();
    private ClientLevel lastWeaponLevel;
    /**
     * null means nothing is recorded yet, for example after invalidation; an empty string means a
     * weapon context with no assigned weapon.
     */
    private String lastWeaponAssignmentId;
    /**
     * Local on/off state toggled by the preview key; no packet is sent, and invalidating weapon
     * controls does not reset it.
     */
    private boolean weaponPreviewEnabled;
    private ClientLevel lastLocalMapLevel;
    /**
     * Receives the unbound key plus KeyMapping's getter, setter and reset as functions, so it can
     * change bindings and later put them back through restoreAll.
     */
    private final StationKeyConflictOverride<KeyMapping, InputConstants.Key> stationKeyConflicts =
            new StationKeyConflictOverride<>(
                    InputConstants.UNKNOWN, KeyMapping::getKey, KeyMapping::setKey, KeyMapping::resetMapping);

    /**
     * Registration hooks go on the mod bus; tick, logout and level-unload handling, plus the
     * preview bridge's extract and submit hooks, go on the game bus.
     */
    public RoveClient(IEventBus modBus) {
        modBus.addListener(this::registerKeyMappings);
        modBus.addListener(this::registerScreens);
        modBus.addListener(this::registerLayerDefinitions);
        modBus.addListener(this::registerRenderers);
        modBus.addListener(this::registerGuiLayers);
        modBus.addListener(this::registerClientPayloadHandlers);
        modBus.addListener(this::registerReloadListener);
        NeoForge.EVENT_BUS.addListener(this::onClientTick);
        NeoForge.EVENT_BUS.addListener(this::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(this::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(LocalMapTextureCache::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(ClientWeaponPreviewBridge::extract);
        NeoForge.EVENT_BUS.addListener(ClientWeaponPreviewBridge::submit);
        RoveMod.LOGGER.info("Large Simple Ships physical-client entry point loaded");
    }

    /**
     * Registers the category first, then the five keys with defaults G, Up, Down, V and O. All
     * five are active only in game.
     */
    private void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.registerCategory(VEHICLE_CATEGORY);
        event.register(TOGGLE_FIRE_GROUP);
        event.register(INCREASE_WEAPON_ELEVATION);
        event.register(DECREASE_WEAPON_ELEVATION);
        event.register(TOGGLE_WEAPON_PREVIEW);
        event.register(SCUTTLE);
        RoveMod.LOGGER.info("Large Simple Ships contextual vehicle controls registered");
    }

    private void registerScreens(RegisterMenuScreensEvent event) {
        // Opens the paged cargo screen for the cargo menu type.
        event.register(RoveRegistries.CARGO_MENU.get(), (menu, playerInventory, title) -> new PagedCargoScreen(
                menu, playerInventory, title));
    }

    private void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Intentionally empty.
    }

    /**
     * Each hull renderer is bound to that hull's catalog entry and definition from the current
     * fleet. The galleon reuses the brig renderer, and cannonballs use the vanilla thrown-item
     * renderer.
     */
    private void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        PlatformRuntimeCatalog runtimeCatalog = PlatformRuntimeCatalog.currentFleet();
        event.registerEntityRenderer(RoveRegistries.SLOOP_ENTITY.get(), RuntimeClientPresentationAdapter.bind(
                runtimeCatalog.require("rove:sloop"),
                runtimeCatalog.requireDefinition("rove:sloop"), SloopRenderer::new));
        event.registerEntityRenderer(RoveRegistries.BRIG_ENTITY.get(), RuntimeClientPresentationAdapter.bind(
                runtimeCatalog.require("rove:brig"),
                runtimeCatalog.requireDefinition("rove:brig"), BrigRenderer::new));
        event.registerEntityRenderer(RoveRegistries.GALLEON_ENTITY.get(), RuntimeClientPresentationAdapter.bind(
                runtimeCatalog.require("rove:galleon"),
                runtimeCatalog.requireDefinition("rove:galleon"), BrigRenderer::new));
        event.registerEntityRenderer(RoveRegistries.CANNONBALL_ENTITY.get(), ThrownItemRenderer::new);
        event.registerBlockEntityRenderer(RoveRegistries.LOCAL_MAP_BLOCK_ENTITY.get(), LocalMapRenderer::new);
    }

    private void registerClientPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        event.register(LocalMapSnapshotPayload.TYPE, LocalMapClientPayloadHandler::handle);
    }

    private void registerReloadListener(AddClientReloadListenersEvent event) {
        // On every client resource reload the local-map textures release their GPU resources.
        event.addListener(
                Identifier.fromNamespaceAndPath("rove", "local_map_textures"),
                (ResourceManagerReloadListener) resources -> LocalMapTextureCache.releaseGpu());
    }

    /**
     * Clearing lastLocalMapLevel means the next level the client joins differs from it, so the
     * tick clears the cache again.
     */
    private void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        stationKeyConflicts.restoreAll();
        LocalMapTextureCache.clear();
        lastLocalMapLevel = null;
    }

    private void onLevelUnload(LevelEvent.Unload event) {
        // Level unload also fires for server-side levels, such as an integrated server's; only
        // client levels restore the key bindings.
        if (event.getLevel().isClientSide()) {
            stationKeyConflicts.restoreAll();
        }
    }

    private void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Draws the vehicle HUD above every other GUI layer.
        event.registerAboveAll(
                Identifier.fromNamespaceAndPath("rove", "vehicle_status"),
                this::extractVehicleStatus);
        RoveMod.LOGGER.info("Large Simple Ships HUD layer registered above all GUI layers");
    }

    /**
     * Has two modes. The full dashboard appears only when the weapon state is synchronized for the
     * vehicle being ridden. Otherwise it falls back to a single hull line if the ridden entity is
     * a CurrentFleetHull. Nothing is drawn while the GUI is hidden or a screen is open.
     */
    private void extractVehicleStatus(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        WeaponControlContext weaponContext = runtimeWeaponControlContext(minecraft);
        if (minecraft.options.hideGui || minecraft.screen != null) {
            return;
        }
        // ready() together with a matching vehicle id ensures the elevation and group shown come
        // from this vehicle's synchronized state, not a stale one.
        if (weaponContext != null && clientWeaponControl.ready()
                && clientWeaponControl.vehicleId() == weaponContext.vehicle().getId()) {
            RuntimeWeaponDefinition assignedWeapon = weaponContext.assignedWeapon();
            // An assigned gunner sees its weapon's fixed group; the helm sees the currently
            // toggled group.
            WeaponFireGroup group = assignedWeapon == null ? clientWeaponControl.activeGroup()
                    : assignedWeapon.fireGroup();
            // Builds six rows. When the vehicle is not a CurrentFleetHull the last row is an empty
            // component that still takes up a row.
            List<Component> hudLines = List.of(
                    Component.translatable(
                            "hud.rove.runtime.speed",
                            Math.round(VehicleUnits.metresPerSecond(weaponContext.armedVehicle().observedSpeedBlocksPerTick())),
                            Math.round(VehicleUnits.metresPerSecond(weaponContext.armedVehicle().maximumSpeedBlocksPerTick()))),
                    Component.translatable("hud.rove.runtime.fire_group",
                            Component.translatable("hud.rove.fire_group." + group.stableId())),
                    Component.translatable("hud.rove.runtime.fire_angle",
                            Math.round(clientWeaponControl.elevationDegrees(group))),
                    Component.translatable("hud.rove.runtime.targeting",
                            Component.translatable(weaponPreviewEnabled ? "hud.rove.preview.on" : "hud.rove.preview.off")),
                    Component.translatable("hud.rove.runtime.ammo",
                            weaponContext.armedVehicle().synchronizedCannonballCount()),
                    weaponContext.vehicle() instanceof CurrentFleetHull hull
                            ? Component.translatable("hud.rove.runtime.hull",
                                    Math.round(hull.hullHealth()),
                                    Math.round(hull.maximumHullHealth()))
                            : Component.empty());
            // Keep the complete Control dashboard as a bottom-centred block.
            int firstY = graphics.guiHeight() - 47 - (hudLines.size() - 1) * 11;
            // Draw in a fresh stratum above everything already submitted.
            graphics.nextStratum();
            // Each row is centred on its own width, 11 pixels apart. For example, with guiHeight
            // 240 and six rows, firstY is 240 - 47 - 55 = 138 and the last row sits at 193, the
            // same y that drawHullOnly uses.
            for (int lineIndex = 0; lineIndex < hudLines.size(); lineIndex++) {
                Component line = hudLines.get(lineIndex);
                int lineWidth = minecraft.font.width(line);
                int lineX = (graphics.guiWidth() - lineWidth) / 2;
                int lineY = firstY + lineIndex * 11;
                graphics.textWithBackdrop(minecraft.font, line, lineX, lineY, lineWidth, 0xFFFFFFFF);
            }
            if (lastHudProbeVehicleId != weaponContext.vehicle().getId()) {
                lastHudProbeVehicleId = weaponContext.vehicle().getId();
                RoveMod.LOGGER.info("Large Simple Ships contextual control HUD submitted");
            }
            return;
        }
        // The fallback needs a player riding an entity that is a CurrentFleetHull; the second
        // pattern only binds it as an Entity.
        if (minecraft.player == null
                || !(minecraft.player.getVehicle() instanceof CurrentFleetHull hull)
                || !(minecraft.player.getVehicle() instanceof Entity vehicle)) {
            return;
        }
        drawHullOnly(graphics, minecraft, vehicle, hull);
    }

    /**
     * Draws one centred hull-health row at guiHeight - 47, the same place as the last dashboard
     * row.
     */
    private void drawHullOnly(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            Entity vehicle,
            CurrentFleetHull hull) {
        Component line = Component.translatable(
                "hud.rove.runtime.hull",
                Math.round(hull.hullHealth()),
                Math.round(hull.maximumHullHealth()));
        int width = minecraft.font.width(line);
        graphics.textWithBackdrop(
                minecraft.font,
                line,
                (graphics.guiWidth() - width) / 2,
                graphics.guiHeight() - 47,
                width,
                0xFFFFFFFF);
    }

    /**
     * The weapon state is processed before the scuttle and helm input. A gunner and a helm are
     * mutually exclusive paths through the rest of the tick, and a player who is neither only gets
     * their edge state reset.
     */
    private void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // A new or absent level makes every cached map texture stale, so the cache is dropped once
        // per level change.
        if (lastLocalMapLevel != minecraft.level) {
            LocalMapTextureCache.clear();
            lastLocalMapLevel = minecraft.level;
        }
        LocalMapTextureCache.evictUnbound();
        // With no player, bindings are restored, weapon state is dropped and helm tracking is
        // reset, so the next ride starts clean.
        if (minecraft.player == null) {
            stationKeyConflicts.restoreAll();
            invalidateWeaponControls(minecraft);
            resetInputState();
            return;
        }
        Entity vehicle = controlledRoveVehicle(minecraft);
        WeaponControlContext weaponContext = runtimeWeaponControlContext(minecraft);
        reconcileStationKeyConflicts(minecraft, weaponContext, vehicle);
        handleWeaponControls(minecraft, weaponContext);
        // Queued scuttle clicks are always consumed so they cannot fire later. Each click sends
        // one request, but only from the helm of a ScuttleCapableShip with no screen open.
        while (SCUTTLE.consumeClick()) {
            if (minecraft.screen == null && vehicle instanceof ScuttleCapableShip) {
                ClientPacketDistributor.sendToServer(ScuttlePayload.from(vehicle.getId()));
            }
        }
        // A gunner context exists only when authority resolution assigned a specific weapon.
        RuntimeGunnerContext gunner = weaponContext == null || weaponContext.assignedWeapon() == null ? null
                : new RuntimeGunnerContext(weaponContext.vehicle(), weaponContext.assignedWeapon().weaponId());
        if (vehicle == null && gunner == null) {
            resetInputState();
            return;
        }
        // Gunner-only path: jump fires the assigned weapon on a rising edge. The helm send state
        // is reset so that taking the helm later sends immediately.
        if (vehicle == null) {
            boolean acceptsGameplayInput = minecraft.screen == null;
            boolean physicalFire = minecraft.options.keyJump.isDown();
            if (acceptsGameplayInput && physicalFire && !previousFire) {
                // A gunner without helm control fires the assigned weapon with jump.
                ClientPacketDistributor.sendToServer(
                        WeaponStationFirePayload.from(gunner.vehicle().getId(), gunner.weaponId()));
            }
            previousIncrease = minecraft.options.keyUp.isDown();
            previousDecrease = minecraft.options.keyDown.isDown();
            previousFire = physicalFire;
            lastVehicleId = -1;
            lastContinuousIntent = ControlIntent.IDLE;
            heartbeatTicks = 0;
            return;
        }

        // Steering is gated by the open screen. The raw up, down and jump states are kept
        // separately so the previous-state fields always track the physical keys.
        boolean acceptsGameplayInput = minecraft.screen == null;
        boolean left = acceptsGameplayInput && minecraft.options.keyLeft.isDown();
        boolean right = acceptsGameplayInput && minecraft.options.keyRight.isDown();
        boolean physicalIncrease = minecraft.options.keyUp.isDown();
        boolean physicalDecrease = minecraft.options.keyDown.isDown();
        boolean physicalFire = minecraft.options.keyJump.isDown();
        boolean increaseEdge = acceptsGameplayInput && physicalIncrease && !previousIncrease;
        boolean decreaseEdge = acceptsGameplayInput && physicalDecrease && !previousDecrease;
        boolean fireEdge = acceptsGameplayInput && physicalFire && !previousFire;

        ControlIntent.SailCommand sailCommand = ControlIntent.SailCommand.NONE;
        // A sail step is sent only on an unambiguous edge. Pressing up and down in the same tick
        // gives NONE.
        if (increaseEdge != decreaseEdge) {
            sailCommand = increaseEdge
                    ? ControlIntent.SailCommand.INCREASE
                    : ControlIntent.SailCommand.DECREASE;
        }
        // Only steering decides whether the continuous intent changed; sail steps and fire travel
        // as extra triggers in the packet.
        ControlIntent continuous = new ControlIntent(left, right, ControlIntent.SailCommand.NONE);
        boolean vehicleChanged = lastVehicleId != vehicle.getId();
        boolean changed = !continuous.equals(lastContinuousIntent);
        heartbeatTicks++;
        boolean heartbeatDue = heartbeatTicks >= HEARTBEAT_TICKS;
        // A packet goes out when the vehicle changes, steering changes, a sail step or fire edge
        // occurs, or the heartbeat is due. For example, if left is held steady after the first
        // send, nothing more is sent until heartbeatTicks reaches 10.
        if (vehicleChanged || changed || sailCommand != ControlIntent.SailCommand.NONE || fireEdge || heartbeatDue) {
            ClientPacketDistributor.sendToServer(
                    VehicleControlPayload.from(vehicle.getId(), new ControlIntent(left, right, sailCommand, fireEdge)));
            lastVehicleId = vehicle.getId();
            lastContinuousIntent = continuous;
            heartbeatTicks = 0;
        }
        // Updated after the send decision so the next tick compares against this tick's keys.
        previousIncrease = physicalIncrease;
        previousDecrease = physicalDecrease;
        previousFire = physicalFire;
    }

    /**
     * A helm claims steering, sail, jump and all five ship keys. An assigned gunner claims only
     * jump, elevation and preview. Anyone else claims nothing. Every vanilla mapping is passed as
     * a candidate for conflict handling.
     */
    private void reconcileStationKeyConflicts(
            Minecraft minecraft,
            WeaponControlContext weaponContext,
            Entity controlledVehicle) {
        List<KeyMapping> active;
        if (controlledVehicle != null) {
            active = List.of(
                    minecraft.options.keyLeft,
                    minecraft.options.keyRight,
                    minecraft.options.keyUp,
                    minecraft.options.keyDown,
                    minecraft.options.keyJump,
                    TOGGLE_FIRE_GROUP,
                    INCREASE_WEAPON_ELEVATION,
                    DECREASE_WEAPON_ELEVATION,
                    TOGGLE_WEAPON_PREVIEW,
                    SCUTTLE);
        } else if (weaponContext != null && weaponContext.assignedWeapon() != null) {
            // Assigned gunners keep movement; only fire, elevation and preview keys are claimed.
            active = List.of(
                    minecraft.options.keyJump,
                    INCREASE_WEAPON_ELEVATION,
                    DECREASE_WEAPON_ELEVATION,
                    TOGGLE_WEAPON_PREVIEW);
        } else {
            active = List.of();
        }
        stationKeyConflicts.reconcile(
                List.of(minecraft.options.keyMappings), active, ALWAYS_PROTECTED_STATION_KEYS);
    }

    /**
     * Clicks are drained before any early return, so presses made while no weapon context exists
     * are discarded rather than replayed later.
     */
    private void handleWeaponControls(Minecraft minecraft, WeaponControlContext context) {
        WeaponControlClicks clicks = drainWeaponControlClicks();
        // An open screen, a missing level, no authority or a removed vehicle drops all weapon
        // state.
        if (minecraft.screen != null || minecraft.level == null || context == null
                || context.vehicle().isRemoved()) {
            invalidateWeaponControls(minecraft);
            return;
        }
        Entity vehicle = context.vehicle();
        RuntimeArmedVehicle armedVehicle = context.armedVehicle();
        RuntimeWeaponDefinition assignedWeapon = context.assignedWeapon();
        // A level switch wipes the local weapon state and preview before synchronizing with the
        // new level.
        if (lastWeaponLevel != minecraft.level) {
            clientWeaponControl.clear();
            ClientWeaponPreviewBridge.clearSnapshot();
            lastWeaponLevel = minecraft.level;
        }
        // Moving to another vehicle discards the old preview until a new one is computed.
        if (clientWeaponControl.ready() && clientWeaponControl.vehicleId() != vehicle.getId()) {
            ClientWeaponPreviewBridge.clearSnapshot();
        }
        String assignmentId = assignedWeapon == null ? "" : assignedWeapon.weaponId();
        // A change of assigned weapon discards the preview. After invalidation the field is null,
        // so the first assignment is not treated as a change.
        if (lastWeaponAssignmentId != null && !lastWeaponAssignmentId.equals(assignmentId)) {
            ClientWeaponPreviewBridge.clearSnapshot();
        }
        lastWeaponAssignmentId = assignmentId;
        // Local state must match the vehicle's synchronized server snapshot; if synchronization
        // fails, nothing below runs.
        if (!clientWeaponControl.synchronize(vehicle.getId(), armedVehicle.synchronizedWeaponControlSnapshot())) {
            invalidateWeaponControls(minecraft);
            return;
        }
        if (clicks.togglePreview()) {
            weaponPreviewEnabled = !weaponPreviewEnabled;
        }
        // An assigned weapon has a fixed fire group, so group toggling only applies without one.
        if (assignedWeapon == null && clicks.toggleGroup() && clientWeaponControl.toggleGroup()) {
            ClientPacketDistributor.sendToServer(WeaponControlPayload.toggleGroup(vehicle.getId()));
        }
        WeaponFireGroup group = assignedWeapon == null ? clientWeaponControl.activeGroup()
                : assignedWeapon.fireGroup();
        // Up and down in the same tick cancel out. The limits come from every weapon in the group,
        // not only the assigned one, and a packet is sent only when adjustElevation returns true.
        if (clicks.elevationUp() != clicks.elevationDown()) {
            int direction = clicks.elevationUp() ? 1 : -1;
            ElevationEnvelope envelope = elevationEnvelope(armedVehicle.runtimeWeapons(), group);
            if (envelope != null && clientWeaponControl.adjustElevation(
                    group,
                    direction,
                    envelope.minimumDegrees(),
                    envelope.maximumDegrees())) {
                ClientPacketDistributor.sendToServer(direction > 0
                        ? WeaponControlPayload.elevationUp(vehicle.getId(), group.stableId())
                        : WeaponControlPayload.elevationDown(vehicle.getId(), group.stableId()));
            }
        }
        // A disabled preview clears any published snapshot each tick.
        if (!weaponPreviewEnabled) {
            ClientWeaponPreviewBridge.clearSnapshot();
            return;
        }
        publishWeaponPreview(vehicle, armedVehicle, assignedWeapon, group);
    }

    /**
     * Collects the selected group's weapons, narrowed to the assigned weapon for a gunner, with
     * each weapon's launch power. It simulates them from the vehicle's current velocity through
     * air with a common projectile lifetime. The result is published at the vehicle's position and
     * yaw.
     */
    private void publishWeaponPreview(
            Entity vehicle, RuntimeArmedVehicle armedVehicle,
            RuntimeWeaponDefinition assignedWeapon, WeaponFireGroup selectedGroup) {
        double elevationDegrees = clientWeaponControl.elevationDegrees(selectedGroup);
        List<WeaponTrajectory.MemberLaunch> launches = new ArrayList<>();
        int lifetimeTicks = -1;
        try {
            for (RuntimeWeaponDefinition weapon : armedVehicle.runtimeWeapons()) {
                if (weapon.fireGroup() != selectedGroup
                        || assignedWeapon != null
                        && !weapon.weaponId().equals(assignedWeapon.weaponId())) {
                    continue;
                }
                ManualCannonConfig cannon = ManualCannonConfig.decode(weapon);
                // -1 marks that no weapon has been read yet; the first matching weapon sets the
                // lifetime that all later ones must equal. For example, lifetimes 60 and 80 throw,
                // and the catch clears the preview.
                if (lifetimeTicks < 0) {
                    lifetimeTicks = cannon.projectileLifetimeTicks();
                } else if (lifetimeTicks != cannon.projectileLifetimeTicks()) {
                    // A group preview needs one common projectile lifetime.
                    throw new IllegalArgumentException("selected group has mixed projectile lifetimes");
                }
                launches.add(new WeaponTrajectory.MemberLaunch(weapon, cannon.launchPower()));
            }
            // With no matching weapon, or a lifetime below one tick, there is nothing to draw.
            if (launches.isEmpty() || lifetimeTicks < 1) {
                ClientWeaponPreviewBridge.clearSnapshot();
                return;
            }
            Vec3 movement = vehicle.getDeltaMovement();
            WeaponTrajectory.PreviewSnapshot preview = ClientWeaponPreviewBridge.preview(
                    selectedGroup, elevationDegrees,
                    new WeaponTrajectory.Point(movement.x, movement.y, movement.z),
                    WeaponTrajectory.Medium.AIR, lifetimeTicks, WEAPON_PREVIEW_CADENCE_TICKS,
                    launches);
            Vec3 origin = vehicle.position();
            ClientWeaponPreviewBridge.publishSnapshot(
                    preview, origin.x, origin.y, origin.z, vehicle.getYRot());
        } catch (IllegalArgumentException invalidDefinition) {
            ClientWeaponPreviewBridge.clearSnapshot();
        }
    }

    /**
     * The preview simulation samples every tick.
     */
    private static final int WEAPON_PREVIEW_CADENCE_TICKS = 1;

    /**
     * Intersects the elevation limits of every weapon in the group. For example, [-5, 20] and [0,
     * 30] give [0, 20], while [-5, 10] and [15, 30] give null, as does a group with no weapons.
     */
    private static ElevationEnvelope elevationEnvelope(
            List<RuntimeWeaponDefinition> weapons, WeaponFireGroup group) {
        double minimum = Double.NEGATIVE_INFINITY;
        double maximum = Double.POSITIVE_INFINITY;
        boolean found = false;
        for (RuntimeWeaponDefinition weapon : weapons) {
            if (weapon.fireGroup() != group) {
                continue;
            }
            minimum = Math.max(minimum, weapon.elevation().minimumDegrees());
            maximum = Math.min(maximum, weapon.elevation().maximumDegrees());
            found = true;
        }
        // Intersection of the group's elevation limits, or null when it is empty.
        return found && Double.isFinite(minimum) && Double.isFinite(maximum)
                && minimum <= maximum ? new ElevationEnvelope(minimum, maximum) : null;
    }

    /**
     * Each flag is true if at least one click was queued for that key since the last drain.
     */
    private static WeaponControlClicks drainWeaponControlClicks() {
        return new WeaponControlClicks(
                drainClicks(TOGGLE_FIRE_GROUP),
                drainClicks(INCREASE_WEAPON_ELEVATION),
                drainClicks(DECREASE_WEAPON_ELEVATION),
                drainClicks(TOGGLE_WEAPON_PREVIEW));
    }

    /**
     * Consumes every queued click, so several presses within one tick collapse into a single
     * action.
     */
    private static boolean drainClicks(KeyMapping mapping) {
        boolean clicked = false;
        while (mapping.consumeClick()) {
            clicked = true;
        }
        return clicked;
    }

    /**
     * Setting lastWeaponLevel to the current level keeps the level-change check from clearing
     * again. Nulling the assignment means the next assignment is not seen as a change.
     */
    private void invalidateWeaponControls(Minecraft minecraft) {
        drainWeaponControlClicks();
        clientWeaponControl.clear();
        ClientWeaponPreviewBridge.clearSnapshot();
        lastWeaponLevel = minecraft.level;
        lastWeaponAssignmentId = null;
    }

    private record WeaponControlClicks(
            boolean toggleGroup, boolean elevationUp,
            boolean elevationDown, boolean togglePreview) {}

    private record ElevationEnvelope(double minimumDegrees, double maximumDegrees) {}

    /**
     * With the previous flags false, a key already held when helm input resumes counts as a fresh
     * press on the next tick.
     */
    private void resetInputState() {
        lastVehicleId = -1;
        previousIncrease = false;
        previousDecrease = false;
        previousFire = false;
        lastContinuousIntent = ControlIntent.IDLE;
        heartbeatTicks = 0;
    }

    /**
     * A sloop is helmed when its synchronized raised-control station occupant is this player; a
     * brig is helmed when it grants control authority. Any other vehicle gives null.
     */
    private static Entity controlledRoveVehicle(Minecraft minecraft) {
        if (minecraft.player == null) {
            return null;
        }
        if (minecraft.player.getVehicle() instanceof RoveSloopEntity sloop
                && sloop.synchronizedStationEntityId(SloopStationAuthority.Station.RAISED_CONTROL)
                        == minecraft.player.getId()) {
            return sloop;
        }
        if (minecraft.player.getVehicle() instanceof RoveBrigEntity brig
                && brig.hasControlAuthority(minecraft.player)) {
            return brig;
        }
        return null;
    }

    /**
     * Authority is resolved from the player id, whether the player is the controlling passenger,
     * the vehicle's weapons and its station occupant lookup. An empty result means no weapon
     * control. A null assignedWeapon means control of the toggled group rather than one fixed
     * weapon.
     */
    private static WeaponControlContext runtimeWeaponControlContext(Minecraft minecraft) {
        if (minecraft.player == null
                || !(minecraft.player.getVehicle() instanceof Entity vehicle)
                || !(vehicle instanceof RuntimeArmedVehicle armedVehicle)) {
            return null;
        }
        RuntimeWeaponControlAuthority.Resolution authority =
                RuntimeWeaponControlAuthority.resolve(
                        minecraft.player.getId(),
                        vehicle.getControllingPassenger() == minecraft.player,
                        armedVehicle.runtimeWeapons(), armedVehicle::synchronizedStationOccupantEntityId)
                        .orElse(null);
        return authority == null ? null
                : new WeaponControlContext(vehicle, armedVehicle, authority.assignedWeapon());
    }

    /**
     * The ridden vehicle as an entity and as an armed vehicle, plus the weapon assigned to the
     * player, which may be null.
     */
    private record WeaponControlContext(
            Entity vehicle,
            RuntimeArmedVehicle armedVehicle,
            RuntimeWeaponDefinition assignedWeapon) {}

    /**
     * Identifies the vehicle and weapon that jump fires for a gunner without helm control.
     */
    private record RuntimeGunnerContext(Entity vehicle, String weaponId) {}
}
