// Stand-in for NeoForge's ModContainer: only what rove uses.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public abstract class ModContainer {
    private final IModInfo modInfo;

    protected ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public final String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }
}
