// Stand-in for Minecraft's FeatureFlags: only what rove uses.
package net.minecraft.world.flag;

import java.util.Set;

public class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet(Set.of("vanilla"));
}
