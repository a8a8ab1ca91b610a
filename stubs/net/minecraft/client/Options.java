// Stand-in for Minecraft's Options: the movement keys rove reads, the vanilla quick-actions key (G, as in 26.1) and the GUI flag.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/**
 * Minecraft's Options holds many more key mappings and settings and loads them from the options
 * file; this stub keeps only these six keys and hideGui, with fixed defaults.
 */
public class Options {
    public final KeyMapping keyUp = movement("key.forward", GLFW.GLFW_KEY_W);
    public final KeyMapping keyLeft = movement("key.left", GLFW.GLFW_KEY_A);
    public final KeyMapping keyDown = movement("key.back", GLFW.GLFW_KEY_S);
    public final KeyMapping keyRight = movement("key.right", GLFW.GLFW_KEY_D);
    public final KeyMapping keyJump = movement("key.jump", GLFW.GLFW_KEY_SPACE);
    public final KeyMapping keyQuickActions = new KeyMapping("key.quickActions", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, KeyMapping.Category.MISC);
    public KeyMapping[] keyMappings = {keyUp, keyLeft, keyDown, keyRight, keyJump, keyQuickActions};
    public boolean hideGui;

    private static KeyMapping movement(String name, int keyCode) {
        return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, keyCode,
                KeyMapping.Category.MOVEMENT);
    }
}
