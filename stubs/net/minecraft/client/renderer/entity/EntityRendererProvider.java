// Stand-in for Minecraft's EntityRendererProvider: only what rove uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;

/**
 * Context holds only a font, unlike Minecraft's.
 */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final Font font;

        public Context(Font font) {
            this.font = font;
        }
    }
}
