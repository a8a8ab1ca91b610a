// Stand-in for Minecraft's ClientLevel: a client-side in-memory Level.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public CardinalLighting cardinalLighting() {
        return dimension() == Level.NETHER ? CardinalLighting.NETHER : CardinalLighting.DEFAULT;
    }
}
