// Stand-in for Minecraft's ServerPlayer: only what rove uses.
package net.minecraft.server.level;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Chat and overlay messages are kept in its two public lists instead of being sent as packets. Its
 * permission level is a plain field set by setPermissionLevel, where the real player takes it from
 * the server's operator list.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int permissionLevel;
    public final List<Component> systemMessages = new ArrayList<>();
    public final List<Component> overlayMessages = new ArrayList<>();
    private ServerPlayer.RespawnConfig respawnConfig;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null && !containerMenu.stillValid(this)) {
            containerMenu.removed(this);
            containerMenu = null;
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    // A sneaking passenger gets off, as Player.rideTick does on the server.
    @Override
    public void rideTick() {
        if (isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
        } else {
            super.rideTick();
        }
    }

    @Override
    public boolean isSpectator() {
        return gameMode != null && gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent()) {
            connection.openScreen(containerMenu, provider.getDisplayName());
        }
        return id;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public PermissionSet permissions() {
        return PermissionSet.forLevel(permissionLevel);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level(), position(), permissions(), this);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("playerGameType", gameMode.getGameModeForPlayer().ordinal());
        output.storeNullable("respawn", RespawnConfig.CODEC, respawnConfig);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        gameMode.changeGameModeForPlayer(GameType.values()[input.getIntOr("playerGameType", 0)]);
        respawnConfig = input.read("respawn", RespawnConfig.CODEC).orElse(null);
    }

    public ServerPlayer.RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(ServerPlayer.RespawnConfig config, boolean sendMessage) {
        if (sendMessage && config != null && !config.equals(respawnConfig)) {
            // The text is a fixed literal here. The real player sends a translatable message.
            sendSystemMessage(Component.literal("Respawn point set"));
        }
        this.respawnConfig = config;
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    /**
     * Only appends the message to the matching list. The real method sends a chat packet to the
     * player's connection.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        (overlay ? overlayMessages : systemMessages).add(message);
    }

    /**
     * The codec stores the whole record as one pipe-separated string. The real class uses a
     * structured codec with named fields.
     */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
        // Encoded as "dimension|x|y|z|yaw|pitch|forced".
        public static final Codec<ServerPlayer.RespawnConfig> CODEC = Codec.STRING.xmap(RespawnConfig::parse, RespawnConfig::format);

        private static RespawnConfig parse(String text) {
            String[] parts = text.split("\\|");
            ResourceKey<net.minecraft.world.level.Level> dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(parts[0]));
            BlockPos pos = new BlockPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            LevelData.RespawnData data = LevelData.RespawnData.of(dimension, pos, Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
            return new RespawnConfig(data, Boolean.parseBoolean(parts[6]));
        }

        private static String format(RespawnConfig config) {
            LevelData.RespawnData data = config.respawnData();
            BlockPos pos = data.pos();
            return Objects.toString(data.dimension().identifier()) + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ()
                    + "|" + data.yaw() + "|" + data.pitch() + "|" + config.forced();
        }
    }
}
