/*
 * Names the two weapon fire groups, each with a fixed lowercase id; fromStableId maps an id back
 * to its group.
 */
package dev.rove.platform.runtime;

import java.util.Optional;

public enum WeaponFireGroup {
    PORT("port"),
    STARBOARD("starboard");

    private final String stableId;

    WeaponFireGroup(String stableId) {
        this.stableId = stableId;
    }

    public String stableId() {
        return stableId;
    }

    public static Optional<WeaponFireGroup> fromStableId(String stableId) {
        for (var group : values()) {
            // Comparing from the constant side lets a null id yield empty.
            if (group.stableId.equals(stableId)) {
                return Optional.of(group);
            }
        }
        return Optional.empty();
    }
}
