// Stand-in for Minecraft's TextureManager: an id-to-texture map that closes replaced/released textures.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public void register(Identifier location, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void release(Identifier location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    public AbstractTexture getTexture(Identifier location) {
        // An unregistered id gives null here, unlike the game, which loads and registers the
        // texture.
        return byPath.get(location);
    }
}
