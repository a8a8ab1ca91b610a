// Stand-in for Minecraft's RenderTypes: only what rove uses.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/**
 * Each call returns a fresh but equal instance, where Minecraft caches one per texture.
 */
public class RenderTypes {
    private static final RenderType LINES_TRANSLUCENT = new RenderType("lines_translucent", null);

    private RenderTypes() {
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return new RenderType("entity_cutout_cull", texture);
    }

    public static RenderType linesTranslucent() {
        return LINES_TRANSLUCENT;
    }

    public static RenderType text(Identifier texture) {
        return new RenderType("text", texture);
    }
}
