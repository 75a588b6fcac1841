package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.config.ModConfig;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;

public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {

    // Slots hidden from the menu while an overlay is open
    private final List<Slot> tempSlots = new ArrayList<>();

    // UI Tabs
    private int currentTab = 0;

    // Widgets
    private EditBox searchField;

    private Button btnCategoryFilter;
    private Button btnSortCycle;

    private Button btnBuyNow;
    private Button btnPlaceBid;
    private Button btnBuyoutAuction;

    private Button btnClaimInbox;
    private Button btnClaimAllInbox;
    private Button btnClearClaimedInbox;
    private Button btnRelistInbox;

    private int activeOverlay = 0;

    private AHDatabaseManager.Listing selectedListing;
    private AHDatabaseManager.InboxMessage selectedInboxMessage;
    
    // Server data
    private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();

    private AHDatabaseManager.AuctionListing selectedAuction;
    private int tabScrollOffset = 0;
    private int maxVisibleTabs;

    private int warehouseWidth;
    private int ahWidth = 240;

    private int warehouseResizeMode = 0;
    private int warehouseColOffset = 0;
    private int preferredAhCols = 0;

    private int tabWidth0;
    private int tabWidth1;
    private int tabWidth2;
    private int tabWidth3;
    private int tabX0;
    private int tabX1;
    private int tabX2;
    private int tabX3;
    
    private int browseScrollIndex = 0;
    private int inboxScrollIndex = 0;
    
    // Dropdown expansion
    private boolean categoryDropdownOpen = false;

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // While an overlay is open, the slots are moved out of the menu so super.render finds no
        // slot to draw, highlight or hover beneath the overlay. They go back straight after, and
        // tempSlots is emptied so the next frame does not add them twice.
        if (activeOverlay != 0) {
            tempSlots.addAll(menu.slots);
            menu.slots.clear();
        }
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        if (activeOverlay != 0) {
            menu.slots.addAll(tempSlots);
            tempSlots.clear();
        }
        
        // Highlight active selection card/cell before tooltips
        int ahX = leftPos + warehouseWidth;
        int cols = getEffectiveAhCols();
        int cardGap = 4;
        // For example, an ahWidth of 240 and 3 columns gives (240 - 20 - 8) / 3 = 70px per card,
        // with integer division.
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;

        if (currentTab == 0 && selectedListing != null) {
            int idx = browseListings.indexOf(selectedListing);
            if (idx >= 0) {
                // browseScrollIndex counts rows, and four rows are visible. For example, with 3
                // columns and a scroll of 2, indices 6 to 17 are on screen.
                int visibleStart = browseScrollIndex * cols;
                int visibleEnd = visibleStart + 4 * cols;
                if (idx >= visibleStart && idx < visibleEnd) {
                    int k = idx - visibleStart;
                    int row = k / cols;
                    int col = k % cols;
                    int cardX = ahX + 6 + col * (cardW + cardGap);
                    // The row pitch is 38 for cards 36 high, which leaves a 2px gap between rows.
                    int cardY = topPos + 36 + row * 38;
                    guiGraphics.fill(cardX, cardY, cardX + cardW, cardY + 36, 0x30FFFFFF);
                }
            }
        }
        if (currentTab == 1 && selectedAuction != null) {
            int idx = activeAuctionsList.indexOf(selectedAuction);
            if (idx >= 0) {
                // The auctions tab shares browseScrollIndex with the browse tab, so both grids
                // scroll together.
                int visibleStart = browseScrollIndex * cols;
                int visibleEnd = visibleStart + 4 * cols;
                if (idx >= visibleStart && idx < visibleEnd) {
                    int k = idx - visibleStart;
                    int row = k / cols;
                    int col = k % cols;
                    int cardX = ahX + 6 + col * (cardW + cardGap);
                    int cardY = topPos + 36 + row * 38;
                    guiGraphics.fill(cardX, cardY, cardX + cardW, cardY + 36, 0x30FFFFFF);
                }
            }
        }
        if (currentTab == 3 && selectedInboxMessage != null) {
            int idx = inboxMessages.indexOf(selectedInboxMessage);
            // The inbox scrolls one row at a time and shows five rows 30px apart. A message that
            // is not found gives a negative relIdx and is skipped.
            int relIdx = idx - inboxScrollIndex;
            if (relIdx >= 0 && relIdx < 5) {
                int rowY = topPos + 36 + relIdx * 30;
                guiGraphics.fill(ahX + 6, rowY, ahX + ahWidth - 12, rowY + 28, 0x30FFFFFF);
            }
        }
        // Tooltips are drawn after the highlights so the highlight fill never covers them.
        renderTooltip(guiGraphics, mouseX, mouseY);

        // Sync dynamic button visibility and active states
        searchField.setVisible((currentTab == 0 || currentTab == 1) && activeOverlay == 0);
        btnCategoryFilter.visible = (currentTab == 0 || currentTab == 1) && activeOverlay == 0;
        btnSortCycle.visible = (currentTab == 0 || currentTab == 1) && activeOverlay == 0;
        
        btnBuyNow.visible = (currentTab == 0) && activeOverlay == 0;
        btnPlaceBid.visible = (currentTab == 1) && activeOverlay == 0;
        btnBuyoutAuction.visible = (currentTab == 1) && activeOverlay == 0 && ModConfig.get().allowAuctionBuyout;

        if (btnBuyNow.visible) {
            if (selectedListing != null) {
                if (selectedListing.isBuyOrder) {
                    btnBuyNow.setMessage(Component.translatable("welrolin.gui.fulfill_order"));
                    // A buy order can only be fulfilled when a slot holds a matching item.
                    btnBuyNow.active = findMatchingItemSlot(selectedListing.getItemStack()) != null;
                } else {
                    btnBuyNow.setMessage(Component.translatable("welrolin.gui.buy_now"));
                    btnBuyNow.active = true;
                }
            } else {
                btnBuyNow.setMessage(Component.translatable("welrolin.gui.buy_now"));
                btnBuyNow.active = false;
            }
            updateDynamicButtonLayouts();
        }
        if (btnPlaceBid.visible) {
            // Bidding needs a selected auction that has time left and belongs to someone else. The
            // local player must be present.
            btnPlaceBid.active = selectedAuction != null && selectedAuction.getSecondsRemaining() > 0 && !selectedAuction.sellerUuid.equals(Minecraft.getInstance().player.getUUID());
        }
        if (btnBuyoutAuction.visible) {
            // Buyout also needs a positive buyoutPrice. The button only shows when
            // allowAuctionBuyout is set in the config.
            btnBuyoutAuction.active = selectedAuction != null && selectedAuction.buyoutPrice > 0 && selectedAuction.getSecondsRemaining() > 0 && !selectedAuction.sellerUuid.equals(Minecraft.getInstance().player.getUUID());
        }

        boolean isInbox = currentTab == 3;
        btnClaimInbox.visible = isInbox && activeOverlay == 0;
        btnClaimAllInbox.visible = isInbox && activeOverlay == 0;
        btnRelistInbox.visible = isInbox && activeOverlay == 0;
        btnClearClaimedInbox.visible = isInbox && activeOverlay == 0;

        // All four inbox buttons share one visibility, so this single check covers them all.
        if (btnClaimAllInbox.visible) {
            boolean hasUnclaimed = false;
            boolean hasClaimed = false;
            for (var m : inboxMessages) {
                if (!m.isClaimed) hasUnclaimed = true;
                else hasClaimed = true;
            }
            btnClaimAllInbox.active = hasUnclaimed;
            btnClearClaimedInbox.active = hasClaimed;
            // Relisting needs an unclaimed message with a positive relistPrice and non-empty item
            // SNBT.
            btnRelistInbox.active = selectedInboxMessage != null && !selectedInboxMessage.isClaimed && selectedInboxMessage.relistPrice > 0 && selectedInboxMessage.itemSnbt != null && !selectedInboxMessage.itemSnbt.isEmpty();
        }

        // Draw popup overlays / dropdowns
        if (activeOverlay != 0 || categoryDropdownOpen) {
            // Overlays are drawn last so they sit above the tooltips and buttons.
            renderOverlays(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    protected void renderBg(@NotNull GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // 1. Left Warehouse Panel
        drawMinecraftPanel(guiGraphics, x, y, warehouseWidth, imageHeight);

        // 2. Draw warehouse and player inventory slots (only active ones)
        for (var slot : menu.slots) {
            // Only warehouse slots plus the 36 player inventory slots get a frame. The frame
            // starts 1px up and left so the 18px border surrounds the 16px item.
            if (slot.isActive() && slot.index < menu.totalWarehouseSlots + 36) {
                int sx = x + slot.x - 1;
                int sy = y + slot.y - 1;
                drawMinecraftSlot(guiGraphics, sx, sy);
            }
        }

        // 3. Right Auction House Panel
        drawMinecraftPanel(guiGraphics, x + warehouseWidth, y, ahWidth, imageHeight);

        // 4. Draw Auction House Tabs above the panel edge
        renderRightTabs(guiGraphics);

        // 5. Draw left warehouse tabs (only in normal mode)
        renderLeftWarehouseTabs(guiGraphics);

        // Resize toggle buttons
        if (warehouseResizeMode == 2) {
            // ">>" expand button on left edge
            drawMinecraftButton(guiGraphics, x + 3, y + 4, 12, 14, true);
            // In resize mode 2 the warehouse is collapsed, and only the expand arrows are drawn.
            guiGraphics.drawCenteredString(this.font, "»", x + 9, y + 7, 0xFFFFD700);
            guiGraphics.drawCenteredString(this.font, "»", x + 9, y + imageHeight / 2 - 4, 0xBBBBBB);
        } else {
            int resizeBtnX = x + warehouseWidth - 18;
            int resizeBtnY = y + 4;
            drawMinecraftButton(guiGraphics, resizeBtnX, resizeBtnY, 12, 11, true);
            guiGraphics.drawCenteredString(this.font, "«", resizeBtnX + 6, resizeBtnY + 1, 0xFFFFD700);

            // Column offset buttons: "<" and ">" left of "«" when only some columns are visible
            int visibleCols = getVisibleWarehouseCols();
            int totalCols = menu.columns;
            // The column arrows appear only when some but not all columns fit. A count of 0 hides
            // them.
            if (visibleCols > 0 && visibleCols < totalCols) {
                int colLeftX = resizeBtnX - 24;
                int colRightX = resizeBtnX - 12;
                boolean canColLeft = warehouseColOffset > 0;
                // For example, with 9 columns, 5 visible and an offset of 4, the right arrow is
                // disabled.
                boolean canColRight = warehouseColOffset + visibleCols < totalCols;
                drawMinecraftButton(guiGraphics, colLeftX, resizeBtnY, 11, 11, canColLeft);
                guiGraphics.drawCenteredString(this.font, "<", colLeftX + 5, resizeBtnY + 1, canColLeft ? 0xFFFFFF : 0x7A7A7A);
                drawMinecraftButton(guiGraphics, colRightX, resizeBtnY, 11, 11, canColRight);
                guiGraphics.drawCenteredString(this.font, ">", colRightX + 5, resizeBtnY + 1, canColRight ? 0xFFFFFF : 0x7A7A7A);
            }
        }

        // AH column count toggle button in top-right corner of AH panel
        int colBtnX = x + warehouseWidth + ahWidth - 34;
        int colBtnY = y + 4;
        drawMinecraftButton(guiGraphics, colBtnX, colBtnY, 26, 11, true);
        // The "A:" prefix marks automatic columns, when preferredAhCols is 0. Examples are "A:3c"
        // or "4c" for a fixed choice.
        String colLabel = (preferredAhCols == 0 ? "A:" : "") + getEffectiveAhCols() + "c";
        guiGraphics.drawCenteredString(this.font, colLabel, colBtnX + 13, colBtnY + 1, preferredAhCols == 0 ? 0xDDDDDD : 0xFFFFD700);

        // 6. Draw client locked slot overlay
        for (var slot : menu.slots) {
            // Lock overlays apply to warehouse slots only, never to the player inventory.
            if (slot.isActive() && slot.index < menu.totalWarehouseSlots) {
                // The key joins the active tab with the slot index, so the same index on different
                // tabs is locked separately.
                String key = menu.activeTab + ":" + slot.index;
                if (menu.clientLockedSlots.containsKey(key)) {
                    int sx = x + slot.x;
                    int sy = y + slot.y;
                    guiGraphics.fill(sx, sy, sx + 16, sy + 16, 0x90000000);
                    guiGraphics.drawString(this.font, "🔒", sx + 4, sy + 4, 0xFFFFFFFF, true);
                }
            }
        }

        // 7. Draw custom contents of current tab
        renderTabContent(guiGraphics, mouseX, mouseY);

        // 8. Draw side currency tab last
        renderSideCurrencyTab(guiGraphics, mouseX, mouseY);
    }

    private void renderRightTabs(GuiGraphics guiGraphics) {
        int tabY = topPos - 14;
        Component browseName = Component.translatable("welrolin.gui.tab_browse");
        Component auctionsName = Component.translatable("welrolin.gui.tab_auctions");
        Component myListingsName = Component.translatable("welrolin.gui.tab_my_listings");
        Component inboxName = Component.translatable("welrolin.gui.tab_inbox");
        Component adminLabel = Component.translatable("welrolin.gui.tab_admin");

        // Admin tab sits above the regular tab row
        int adminTabW = Math.min(ahWidth - 16, Math.max(52, font.width(adminLabel) + 12));
        int adminTabX = tabX0 + 4;
        // The tab is 13 high at -27, so it ends exactly where the regular row starts at -14.
        int adminTabY = topPos - 27;
        boolean adminActive = currentTab == 4;
        drawMinecraftButton(guiGraphics, adminTabX, adminTabY, adminTabW, 13, adminActive);
        if (adminActive) {
            guiGraphics.fill(adminTabX + 1, adminTabY + 1, adminTabX + adminTabW - 1, adminTabY + 2, 0xFFFFAA00);
        }
        drawScrollingButtonString(guiGraphics, adminLabel, adminTabX, adminTabY, adminTabW, adminTabY + 2, adminActive ? 0xFFFFAA00 : 0xDDDDDD);

        drawMinecraftTab(guiGraphics, tabX0, tabY, tabWidth0, 14, currentTab == 0);
        // The selected tab's label sits 2px higher (offset 3 instead of 5).
        drawScrollingButtonString(guiGraphics, browseName, tabX0, tabY, tabWidth0, tabY + (currentTab == 0 ? 3 : 5), currentTab == 0 ? 0xFFFFFF : 0x555555);
        drawMinecraftTab(guiGraphics, tabX1, tabY, tabWidth1, 14, currentTab == 1);
        drawScrollingButtonString(guiGraphics, auctionsName, tabX1, tabY, tabWidth1, tabY + (currentTab == 1 ? 3 : 5), currentTab == 1 ? 0xFFFFFF : 0x555555);
        drawMinecraftTab(guiGraphics, tabX2, tabY, tabWidth2, 14, currentTab == 2);
        drawScrollingButtonString(guiGraphics, myListingsName, tabX2, tabY, tabWidth2, tabY + (currentTab == 2 ? 3 : 5), currentTab == 2 ? 0xFFFFFF : 0x555555);
        drawMinecraftTab(guiGraphics, tabX3, tabY, tabWidth3, 14, currentTab == 3);
        drawScrollingButtonString(guiGraphics, inboxName, tabX3, tabY, tabWidth3, tabY + (currentTab == 3 ? 3 : 5), currentTab == 3 ? 0xFFFFFF : 0x555555);
    }

    private void renderLeftWarehouseTabs(GuiGraphics guiGraphics) {
        // Warehouse tabs are hidden when the warehouse is collapsed or when no tab fits.
        if (warehouseResizeMode != 2 && maxVisibleTabs > 0) {
            int tabStartX = leftPos + 20;
            int tabY = topPos - 14;

            boolean canScrollLeft = tabScrollOffset > 0;
            drawMinecraftButton(guiGraphics, leftPos + 6, tabY, 12, 12, canScrollLeft);
            guiGraphics.drawCenteredString(this.font, "<", leftPos + 12, tabY + 2, canScrollLeft ? 0xFFFFFF : 0x7A7A7A);

            // For example, with 7 unlocked tabs, an offset of 4 and room for 5, 3 tabs are drawn.
            int visibleCount = Math.min(menu.unlockedTabs - tabScrollOffset, maxVisibleTabs);
            for (int i = 0; i < visibleCount; i++) {
                int tIndex = tabScrollOffset + i;
                // Tabs are 34 wide on a 36px pitch, which leaves a 2px gap.
                int tx = tabStartX + i * 36;
                boolean active = tIndex == menu.activeTab;
                drawMinecraftTab(guiGraphics, tx, tabY, 34, 14, active);
                String name = menu.tabNames[tIndex];
                // An unnamed tab falls back to a translated default numbered from 1.
                if (name == null) {
                    name = Component.translatable("rpgwarehouse.gui.tab_default", tIndex + 1).getString();
                }
                drawScrollingButtonString(guiGraphics, name, tx, tabY, 34, tabY + (active ? 3 : 5), active ? 0xFFFFFF : 0x555555);
            }

            int rightArrowX = leftPos + warehouseWidth - 18;
            boolean canScrollRight = tabScrollOffset + maxVisibleTabs < menu.unlockedTabs;
            drawMinecraftButton(guiGraphics, rightArrowX, tabY, 12, 12, canScrollRight);
            guiGraphics.drawCenteredString(this.font, ">", rightArrowX + 6, tabY + 2, canScrollRight ? 0xFFFFFF : 0x7A7A7A);
        }
    }
}
