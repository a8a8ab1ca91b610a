// Stand-in for Minecraft's ServerPlayer: only what rove uses.
package net.minecraft.server.level;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelData;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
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

    public ServerPlayer.RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(ServerPlayer.RespawnConfig config, boolean sendMessage) {
        if (sendMessage && config != null && !config.equals(respawnConfig)) {
            sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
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

    public void sendSystemMessage(Component message, boolean overlay) {
        (overlay ? overlayMessages : systemMessages).add(message);
    }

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
