// Stand-in for NeoForge's ExtractLevelRenderStateEvent: only what rove uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

public class ExtractLevelRenderStateEvent extends Event {
    private final ClientLevel level;
    private final Camera camera;
    private final LevelRenderState renderState;

    public ExtractLevelRenderStateEvent(ClientLevel level, Camera camera, LevelRenderState renderState) {
        this.level = level;
        this.camera = camera;
        this.renderState = renderState;
    }

    public Camera getCamera() {
        return camera;
    }

    public LevelRenderState getRenderState() {
        return renderState;
    }
}
