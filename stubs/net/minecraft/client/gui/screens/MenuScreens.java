// Stand-in for Minecraft's MenuScreens: a menu-type to screen-constructor map (the vanilla furnace's screen built in).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.FurnaceScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // Only the furnace gets a screen here; Minecraft registers one for each vanilla menu type.
        register(MenuType.FURNACE, FurnaceScreen::new);
    }

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<?>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        if (SCREENS.putIfAbsent(type, constructor) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getConstructor(MenuType<T> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    // Opens the registered screen over a fresh client-side menu (ClientboundOpenScreenPacket).
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId,
            Component title) {
        ScreenConstructor<T, ?> constructor = getConstructor(type);
        // This stub throws for a missing screen, whereas Minecraft logs a warning and opens
        // nothing.
        if (constructor == null) {
            throw new IllegalStateException("No screen registered for menu type " + type);
        }
        T menu = type.create(containerId, minecraft.player.getInventory());
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(constructor.create(menu, minecraft.player.getInventory(), title));
    }

    // The screen bound is MenuAccess<?> rather than MenuAccess<T> so that an implicitly typed lambda infers.
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<?>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
