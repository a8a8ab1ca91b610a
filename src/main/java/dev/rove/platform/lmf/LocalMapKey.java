/*
 * Identifies one display by owner UUID and resource-id display name, both validated on
 * construction; record equality makes it usable as a map key.
 */
package dev.rove.platform.lmf;

import java.util.Objects;
import java.util.UUID;

public record LocalMapKey(UUID ownerShipUuid, String displayId) {

    public LocalMapKey {
        Objects.requireNonNull(ownerShipUuid, "ownerShipUuid");
        LocalMapDisplayDeclaration.requireResourceId(displayId, "displayId");
    }
}
