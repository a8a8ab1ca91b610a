// Stand-in for Minecraft's AbstractTexture: only a closed flag.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private boolean closed;

    @Override
    public void close() {
        closed = true;
    }
}
