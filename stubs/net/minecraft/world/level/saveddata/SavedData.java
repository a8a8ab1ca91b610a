// Stand-in for Minecraft's SavedData: only what rove uses.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public SavedData() {
    }

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
