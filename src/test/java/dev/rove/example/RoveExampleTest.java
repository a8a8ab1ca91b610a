package dev.rove.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rove.registry.RoveRegistries;

import java.util.Arrays;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class RoveExampleTest {
    @Test
    void modLoadsAndAnswersHullCommand() {
        RoveExample game = new RoveExample();
        for (String item : new String[] {"sloop_vehicle", "brig_vehicle", "galleon_vehicle", "cannonball", "helm_wheel"}) {
            assertTrue(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("rove", item)) != Items.AIR, item);
        }
        assertEquals(RoveRegistries.HELM_WHEEL_BLOCK.get(), BuiltInRegistries.BLOCK.getValue(Identifier.parse("rove:helm_wheel")));
        assertNotNull(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("rove:sloop_vehicle")));
        assertNotNull(BuiltInRegistries.MENU.getValue(Identifier.parse("rove:cargo")));
        assertTrue(NetworkRegistry.serverbound(Identifier.parse("rove:vehicle_control")) != null);
        assertTrue(Arrays.stream(game.minecraft.options.keyMappings).anyMatch(k -> k.getName().equals("key.rove.scuttle")));
        assertNotNull(game.server.getCommands().getDispatcher().getRoot().getChild("rove"));
        assertEquals("[chat] No Rove ship nearby.", game.run("/rove hull 5"));
    }
}
