package dev.rove.platform;

import java.util.Map;
import java.util.Set;

/** Version-specific access to Minecraft's immutable target-engine registries. */
public interface BlockStateDefinitionAccess {

    /** Target-engine identity, for example {@code minecraft:1.21.1/neoforge:21.1.249}. */
    String targetId();

    /** Returns the complete block-state definition, failing closed if the block is absent. */
    Definition requireDefinition(String blockId);

    /** A block's complete legal property set and its exact target-engine defaults. */
    record Definition(
            String blockId,
            Map<String, Set<String>> properties,
            Map<String, String> defaultProperties) {

        public Definition {
            if (!ResourceIds.isValid(blockId)) {
                throw new IllegalArgumentException("invalid block resource ID " + blockId);
            }
            properties = Map.copyOf(properties);
            defaultProperties = Map.copyOf(defaultProperties);
            if (!defaultProperties.keySet().equals(properties.keySet())) {
                throw new IllegalArgumentException("default property definition drift for " + blockId);
            }
            for (Map.Entry<String, String> entry : defaultProperties.entrySet()) {
                if (!properties.get(entry.getKey()).contains(entry.getValue())) {
                    throw new IllegalArgumentException("illegal default property " + blockId
                            + "." + entry.getKey() + "=" + entry.getValue());
                }
            }
        }
    }
}
