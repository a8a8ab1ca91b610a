/*
 * Shows one page of a paged cargo container in a chest-sized panel, with previous and next buttons
 * that ask the server to change page. A button click goes through requestPage to the game mode as
 * an inventory button click carrying the menu's button id. The page shown comes back only through
 * the menu's currentPage and pageCount. updatePagePresentation reads those values when the screen
 * is built and again on every container tick. It rebuilds the cached label and sets whether each
 * button is enabled.
 */
package dev.rove.client.screen;

import dev.rove.inventory.PagedCargoMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * Chest-style screen showing one cargo page, with previous/next page buttons.
 */
public final class PagedCargoScreen extends AbstractContainerScreen<PagedCargoMenu> {
    /**
     * Vanilla six-row chest texture; extractBackground copies its top and bottom regions
     * separately.
     */
    private static final Identifier CONTAINER_BACKGROUND =
            Identifier.withDefaultNamespace("textures/gui/container/generic_54.png");
    private Button previousPage;
    private Button nextPage;
    private Component pageLabel = Component.empty();
    /**
     * The value -1 never matches a real page, so the first updatePagePresentation call always
     * builds the label.
     */
    private int renderedPage = -1;
    private int renderedPageCount = -1;

    public PagedCargoScreen(PagedCargoMenu menu, Inventory inventory, Component title) {
        // A 222-pixel-tall panel holds six 18-pixel container rows above the player inventory.
        super(menu, inventory, title, 176, 222);
        // 222 - 94 puts the player inventory title at y = 128 inside the panel.
        inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        // Both buttons sit at the panel's top right, 18x12 pixels each, at x offsets 128 and 149;
        // they are fields so updatePagePresentation can enable or disable them.
        previousPage = addRenderableWidget(Button.builder(
                Component.translatable("screen.rove.cargo.previous"),
                button -> requestPage(PagedCargoMenu.PREVIOUS_PAGE_BUTTON))
                .bounds(leftPos + 128, topPos + 4, 18, 12)
                .build());
        nextPage = addRenderableWidget(Button.builder(
                Component.translatable("screen.rove.cargo.next"),
                button -> requestPage(PagedCargoMenu.NEXT_PAGE_BUTTON))
                .bounds(leftPos + 149, topPos + 4, 18, 12)
                .build());
        // Runs after both buttons exist, so their active state is right from the first frame
        // rather than from the first tick.
        updatePagePresentation();
    }

    @Override
    protected void containerTick() {
        // The page changes on the server after a button request, so the screen polls the menu each
        // tick instead of assuming the click succeeded.
        updatePagePresentation();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Six container rows plus the standard player-inventory section.
        graphics.blit(RenderPipelines.GUI_TEXTURED, CONTAINER_BACKGROUND,
                leftPos, topPos, 0.0F, 0.0F,
                imageWidth, 6 * 18 + 17, 256, 256);
        // The player inventory part starts at texture row 126 and is drawn right under the
        // 125-pixel-tall top part.
        graphics.blit(RenderPipelines.GUI_TEXTURED, CONTAINER_BACKGROUND,
                leftPos, topPos + 6 * 18 + 17, 0.0F, 126.0F,
                imageWidth, 96, 256, 256);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        // Drawn at panel x = 80, to the left of the buttons and on the same line as the title.
        graphics.text(font, pageLabel, 80, 6, 0xFF404040, false);
    }

    private void requestPage(int buttonId) {
        // Without a client or game mode there is nothing to send to, so the click is dropped.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    private void updatePagePresentation() {
        int page = menu.currentPage();
        int pageCount = menu.pageCount();
        // The translated label is rebuilt only when the page or page count changes.
        if (page != renderedPage || pageCount != renderedPageCount) {
            renderedPage = page;
            renderedPageCount = pageCount;
            // Pages are zero-based in the menu but shown one-based, so page 0 of 3 reads as page 1
            // of 3.
            pageLabel = Component.translatable("screen.rove.cargo.page", page + 1, pageCount);
        }
        if (previousPage != null) {
            previousPage.active = page > 0;
        }
        if (nextPage != null) {
            // Example: page 2 with pageCount 3 gives 3 < 3 false, so next is disabled on the last
            // page.
            nextPage.active = page + 1 < pageCount;
        }
    }
}
