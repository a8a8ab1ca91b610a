// Stand-in for Minecraft's AbstractTexture: nothing to free without a GPU.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
