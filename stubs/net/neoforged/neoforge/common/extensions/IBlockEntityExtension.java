// Stand-in for NeoForge's IBlockEntityExtension: the client sync hooks rove overrides.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.Connection;
import net.minecraft.world.level.storage.ValueInput;

public interface IBlockEntityExtension {
    default void onDataPacket(Connection connection, ValueInput input) {
    }

    default void handleUpdateTag(ValueInput input) {
    }
}
