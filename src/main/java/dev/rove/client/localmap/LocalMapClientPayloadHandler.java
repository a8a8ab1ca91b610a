package dev.rove.client.localmap;

import dev.rove.localmap.LocalMapSnapshotPayload;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Receives a complete map snapshot and hands it to the client texture cache.
 *
 * <p>The handler deliberately performs only inexpensive validation and ownership transfer. All
 * GPU work happens from the render thread in {@link LocalMapRenderer}.
 */
public final class LocalMapClientPayloadHandler {

    private LocalMapClientPayloadHandler() {}

    public static void handle(
            LocalMapSnapshotPayload payload,
            IPayloadContext context) {
        LocalMapTextureCache.accept(payload);
    }
}
