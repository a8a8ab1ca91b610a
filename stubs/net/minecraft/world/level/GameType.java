// Stand-in for Minecraft's GameType: the four game modes and the abilities each grants.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public void updatePlayerAbilities(Abilities abilities) {
        abilities.instabuild = this == CREATIVE;
        abilities.invulnerable = this == CREATIVE || this == SPECTATOR;
        abilities.mayBuild = this == SURVIVAL || this == CREATIVE;
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }
}
