// Stand-in for Minecraft's client singleton: joins the in-process server over a loopback, ticks, and draws into recorders.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

public class Minecraft {
    private static Minecraft instance;

    public final Options options;
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final Camera camera = new Camera();
    private final Map<Identifier, GuiLayer> guiLayers = new LinkedHashMap<>();
    private final Map<Identifier, PreparableReloadListener> reloadListeners = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = new HashMap<>();
    private MinecraftServer server;
    private ClientPacketListener connection;
    private ServerGamePacketListenerImpl serverListener;

    private Minecraft() {
        instance = this;
        this.options = new Options();
    }

    /**
     * In this stub the first call to getInstance creates the client, whereas Minecraft builds its
     * single instance once at start-up and getInstance only returns it.
     */
    public static Minecraft getInstance() {
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    // Client start-up: posts the client registration events once on the mod bus.
    public static void loadClient(IEventBus modBus) {
        Minecraft minecraft = getInstance();
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        RegisterGuiLayersEvent layers = modBus.post(new RegisterGuiLayersEvent());
        minecraft.guiLayers.putAll(layers.getLayers());
        modBus.post(new RegisterClientPayloadHandlersEvent());
        AddClientReloadListenersEvent reload = modBus.post(new AddClientReloadListenersEvent());
        minecraft.reloadListeners.putAll(reload.getListeners());
        KeyMapping.resetMapping();
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    // Connects to the server player over a fresh loopback: client level, local player with the same id and UUID.
    public void joinServer(MinecraftServer server, ServerPlayer serverPlayer) {
        leaveServer();
        this.server = server;
        Connection clientEnd = new Connection();
        Connection serverEnd = new Connection();
        Connection.connect(clientEnd, serverEnd);
        serverListener = new ServerGamePacketListenerImpl(server, serverPlayer, serverEnd);
        serverPlayer.connection = serverListener;
        level = new ClientLevel(serverPlayer.level());
        connection = new ClientPacketListener(this, clientEnd, level);
        gameMode = new MultiPlayerGameMode(connection);
        player = new LocalPlayer(level, serverPlayer.getUUID(), serverPlayer.getName().getString(), connection);
        player.setId(serverPlayer.getId());
        player.setInitialPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        level.addEntity(player);
    }

    public void leaveServer() {
        if (connection == null) {
            return;
        }
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        setScreen(null);
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        connection.getConnection().disconnect();
        connection = null;
        serverListener = null;
        gameMode = null;
        player = null;
        level = null;
    }

    // One game tick: server tick, then packet delivery (serverbound, then clientbound), then the client tick.
    public void runTick() {
        if (server != null) {
            server.tickServer();
        }
        deliverPackets();
        tick();
    }

    public void deliverPackets() {
        if (connection == null) {
            return;
        }
        serverListener.tick();
        serverListener.connection.handleQueued();
        connection.getConnection().handleQueued();
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null) {
            level.tickEntities(player);
        }
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Setting null here only clears the screen, unlike Minecraft, which opens the title screen
     * when no level is loaded and the death screen when the player is dead.
     */
    public void setScreen(Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            KeyMapping.releaseAll();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // Closes the open screen; a menu screen also closes the menu on the server.
    public void closeScreen() {
        if (screen instanceof MenuAccess<?> && player != null) {
            player.closeContainer();
        }
        setScreen(null);
    }

    // Presses or releases the physical key currently bound to the named mapping (a press also counts a click).
    public void key(String name, boolean down) {
        for (KeyMapping mapping : options.keyMappings) {
            if (mapping.getName().equals(name)) {
                InputConstants.Key key = mapping.getKey();
                if (mapping.isUnbound()) {
                    return;
                }
                KeyMapping.set(key, down);
                if (down) {
                    KeyMapping.click(key);
                }
                return;
            }
        }
        throw new IllegalArgumentException("Unknown key mapping " + name);
    }

    public List<String> hudText() {
        return texts(renderFrame().hud());
    }

    public List<String> screenText() {
        return texts(renderFrame().screen());
    }

    private static List<String> texts(List<GuiGraphicsExtractor.Drawn> drawn) {
        return drawn.stream().filter(d -> d.kind() == GuiGraphicsExtractor.Kind.TEXT).map(d -> d.text().getString()).toList();
    }

    // Presses a button of the open screen, by index among its buttons or by label.
    public boolean pressButton(String indexOrLabel) {
        if (screen == null) {
            return false;
        }
        List<Button> buttons = new ArrayList<>();
        for (AbstractWidget widget : screen.children()) {
            if (widget instanceof Button button) {
                buttons.add(button);
            }
        }
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            if (indexOrLabel.equals(String.valueOf(i)) || indexOrLabel.equals(button.getMessage().getString())) {
                button.onPress();
                return button.active;
            }
        }
        return false;
    }

    // One frame: level render-state events, entity and block-entity renderers, HUD layers, then the open screen.
    public Frame renderFrame() {
        GuiGraphicsExtractor gui = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        SubmitNodeStorage submits = new SubmitNodeStorage();
        List<EntityRenderState> entities = new ArrayList<>();
        List<BlockEntityRenderState> blockEntities = new ArrayList<>();
        if (level != null && player != null) {
            camera.setPosition(player.getEyePosition());
            Vec3 cam = camera.position();
            LevelRenderState levelState = new LevelRenderState();
            levelState.cameraRenderState.pos = cam;
            NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(level, camera, levelState));
            PoseStack poseStack = new PoseStack();
            for (Entity entity : level.getAllEntities()) {
                // Renderers are built lazily on first use, with a context that holds only the
                // font, whereas Minecraft builds them all on resource reload.
                EntityRenderer<Entity, EntityRenderState> renderer = entityRenderer(entity.getType());
                if (entity != player && renderer != null) {
                    // The partial tick is fixed at 1.0, and the screen later gets mouse (-1, -1),
                    // so no interpolation or hover state reaches renderers, unlike a real frame.
                    EntityRenderState state = renderer.createRenderState(entity, 1.0F);
                    poseStack.pushPose();
                    poseStack.translate(entity.getX() - cam.x, entity.getY() - cam.y, entity.getZ() - cam.z);
                    renderer.submit(state, poseStack, submits, levelState.cameraRenderState);
                    poseStack.popPose();
                    entities.add(state);
                }
            }
            for (BlockEntity blockEntity : level.getAllBlockEntities()) {
                BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = blockEntityRenderer(blockEntity.getType());
                if (renderer != null) {
                    BlockEntityRenderState state = renderer.createRenderState();
                    renderer.extractRenderState(blockEntity, state, 1.0F, cam, null);
                    poseStack.pushPose();
                    poseStack.translate(blockEntity.getBlockPos().getX() - cam.x, blockEntity.getBlockPos().getY() - cam.y,
                            blockEntity.getBlockPos().getZ() - cam.z);
                    renderer.submit(state, poseStack, submits, levelState.cameraRenderState);
                    poseStack.popPose();
                    blockEntities.add(state);
                }
            }
            NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(levelState, submits, poseStack));
        }
        for (GuiLayer layer : guiLayers.values()) {
            layer.extract(gui, DeltaTracker.ZERO);
        }
        int hudEnd = gui.drawn.size();
        if (screen != null) {
            gui.nextStratum();
            screen.extractRenderState(gui, -1, -1, 1.0F);
        }
        return new Frame(List.copyOf(gui.drawn.subList(0, hudEnd)), List.copyOf(gui.drawn.subList(hudEnd, gui.drawn.size())),
                submits, entities, blockEntities);
    }

    @SuppressWarnings("unchecked")
    private EntityRenderer<Entity, EntityRenderState> entityRenderer(EntityType<?> type) {
        return (EntityRenderer<Entity, EntityRenderState>) entityRenderers.computeIfAbsent(type, t -> {
            EntityRendererProvider<?> provider = EntityRenderers.getProvider(t);
            return provider == null ? null : provider.create(new EntityRendererProvider.Context(font));
        });
    }

    @SuppressWarnings("unchecked")
    private BlockEntityRenderer<BlockEntity, BlockEntityRenderState> blockEntityRenderer(BlockEntityType<?> type) {
        return (BlockEntityRenderer<BlockEntity, BlockEntityRenderState>) blockEntityRenderers.computeIfAbsent(type, t -> {
            BlockEntityRendererProvider<?, ?> provider = BlockEntityRenderers.getProvider(t);
            return provider == null ? null : provider.create(new BlockEntityRendererProvider.Context(font));
        });
    }

    public record Frame(List<GuiGraphicsExtractor.Drawn> hud, List<GuiGraphicsExtractor.Drawn> screen, SubmitNodeStorage submits,
            List<EntityRenderState> entities, List<BlockEntityRenderState> blockEntities) {
    }
}
