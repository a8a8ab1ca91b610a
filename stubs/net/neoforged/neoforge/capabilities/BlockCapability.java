// Stand-in for NeoForge's BlockCapability: a named capability that blocks may provide. No block here provides one
// (NeoForge's own handlers for vanilla containers are not modelled), so Level.getCapability finds none.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.Identifier;

public final class BlockCapability<T, C> {
    private BlockCapability() {
    }

    /**
     * Ignores the name and makes a new instance on each call, whereas NeoForge keeps one
     * capability per name.
     */
    public static <T, C> BlockCapability<T, C> create(Identifier name) {
        return new BlockCapability<>();
    }
}
