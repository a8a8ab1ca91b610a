// Stand-in for Minecraft's SoundSource: only what rove uses.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    PLAYERS,
    BLOCKS
}
