package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.rpgwarehouse.storage.client.WarehouseTheme;
import com.rpgwarehouse.storage.config.ModConfig;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {

    /**
     * Tab index as used by the scroll handling: 0 browses listings, 1 browses active auctions, 2
     * holds the player's own listings, orders, auctions and bids, 3 is the inbox, and 4 is server
     * orders or the admin views.
     */
    private int currentTab = 0;

    private EditBox searchField;
    /**
     * Zero means no overlay is open; any other value routes keys and typed characters to that
     * overlay's fields instead of the tabs.
     */
    private int activeOverlay = 0;

    private EditBox priceInput;
    private EditBox buyoutInput;
    /**
     * Kept to one of the values cycleListingDuration steps through.
     */
    private int listingDurationHours = 24;

    private EditBox buyOrderItemField;
    private EditBox buyOrderQtyField;
    private EditBox buyOrderPriceField;
    private EditBox purchaseQtyField;

    private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    private List<AHDatabaseManager.Listing> myListings = new ArrayList<>();
    private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    private List<String> serverOrders = new ArrayList<>();
    private List<String> adminAuditLogs = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList<>();

    private int adminSubTab = 0; // 0: Orders, 1: Mods, 2: Categories, 3: AuditLog
    private int adminScrollIndex = 0;
    private int warehouseWidth;
    private int ahWidth = 240;

    // Resize mode; mode 2 hides the warehouse panel (AH only)
    private int warehouseResizeMode = 0;

    /**
     * Column offset within the warehouse panel.
     * 0 means the leftmost column of the full warehouse is visible in the panel.
     * Incremented/decremented by mouse-wheel scrolling over the warehouse panel.
     */
    private int warehouseColOffset = 0;

    /**
     * Counts rows of the item grid and is shared by tabs 0 and 1; the other two indices count list
     * entries.
     */
    private int browseScrollIndex = 0;
    private int myListingsScrollIndex = 0;
    private int inboxScrollIndex = 0;

    /**
     * Cycles 1 → 4 → 6 → 12 → 24 → 72 → 168 → 1 hours; any value not in the chain resets to 1.
     */
    private void cycleListingDuration() {
        if (listingDurationHours == 1) listingDurationHours = 4;
        else if (listingDurationHours == 4) listingDurationHours = 6;
        else if (listingDurationHours == 6) listingDurationHours = 12;
        else if (listingDurationHours == 12) listingDurationHours = 24;
        else if (listingDurationHours == 24) listingDurationHours = 72;
        else if (listingDurationHours == 72) listingDurationHours = 168;
        else listingDurationHours = 1;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While an overlay is open, keys never reach super.keyPressed, so container shortcuts
        // cannot act behind it. Escape (GLFW key 256) closes only the overlay.
        if (this.activeOverlay != 0) {
            if (keyCode == 256) {
                this.cancelOverlay();
                return true;
            } else if (this.activeOverlay == 8 && ModConfig.get().allowAuctionBuyout && this.buyoutInput != null && this.buyoutInput.isFocused() && this.buyoutInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            } else if ((this.activeOverlay == 1 || this.activeOverlay == 8 || this.activeOverlay == 10 || this.activeOverlay == 11) && this.priceInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            } else if (this.activeOverlay == 12 && this.priceInput.isFocused() && this.priceInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            } else if ((this.activeOverlay == 3 || this.activeOverlay == 7) && this.purchaseQtyField.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            } else {
                if (this.activeOverlay == 4 || this.activeOverlay == 12 || this.activeOverlay == 13 || this.activeOverlay == 14) {
                    if (this.buyOrderItemField.keyPressed(keyCode, scanCode, modifiers)
                            || this.buyOrderQtyField.keyPressed(keyCode, scanCode, modifiers)
                            || this.buyOrderPriceField.keyPressed(keyCode, scanCode, modifiers)) {
                        return true;
                    }
                }

                return false;
            }
        } else if ((this.currentTab == 0 || this.currentTab == 1) && this.searchField.isFocused()) {
            if (keyCode == 256) {
                this.searchField.setFocused(false);
                return true;
            } else if (this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
                this.requestDataSync();
                return true;
            } else {
                return false;
            }
        } else {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Character filtering mirrors keyPressed: price, buyout and quantity fields accept digits
        // only, while the buy-order item field accepts any character.
        if (this.activeOverlay == 8 && ModConfig.get().allowAuctionBuyout && this.buyoutInput != null && this.buyoutInput.isFocused()) {
            if (Character.isDigit(codePoint)) {
                return this.buyoutInput.charTyped(codePoint, modifiers);
            }
            return false;
        } else if (this.activeOverlay != 1 && this.activeOverlay != 8 && this.activeOverlay != 10 && this.activeOverlay != 11) {
            if (this.activeOverlay == 12 && this.priceInput.isFocused()) {
                if (Character.isDigit(codePoint)) {
                    return this.priceInput.charTyped(codePoint, modifiers);
                }
                return false;
            } else if (this.activeOverlay != 3 && this.activeOverlay != 7) {
                if (this.activeOverlay != 4 && this.activeOverlay != 12 && this.activeOverlay != 13 && this.activeOverlay != 14) {
                    if ((this.currentTab == 0 || this.currentTab == 1) && this.searchField.isFocused()) {
                        if (this.searchField.charTyped(codePoint, modifiers)) {
                            this.requestDataSync();
                            return true;
                        }
                    }
                    // Reached with no overlay open and also for overlay numbers not listed here.
                    return super.charTyped(codePoint, modifiers);
                }
                if (this.buyOrderItemField.isFocused()) {
                    return this.buyOrderItemField.charTyped(codePoint, modifiers);
                } else if (this.buyOrderQtyField.isFocused() && Character.isDigit(codePoint)) {
                    return this.buyOrderQtyField.charTyped(codePoint, modifiers);
                } else {
                    return this.buyOrderPriceField.isFocused() && Character.isDigit(codePoint) ? this.buyOrderPriceField.charTyped(codePoint, modifiers) : false;
                }
            } else if (this.purchaseQtyField.isFocused() && Character.isDigit(codePoint)) {
                return this.purchaseQtyField.charTyped(codePoint, modifiers);
            } else {
                return false;
            }
        } else if (Character.isDigit(codePoint)) {
            return this.priceInput.charTyped(codePoint, modifiers);
        } else {
            return false;
        }
    }

    /**
     * Light top and left edges with dark bottom and right edges give the raised bevel.
     */
    private void drawMinecraftPanel(GuiGraphics graphics, int x, int y, int w, int h) {
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + w, y + h, theme.panelBg);
        drawOutline(graphics, x, y, w, h, theme.panelBorder);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 2, theme.panelHighlight);
        graphics.fill(x + 1, y + 1, x + 2, y + h - 1, theme.panelHighlight);
        graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelShadow);
        graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelShadow);
    }

    /**
     * Uses the inverted bevel of an 18×18 sunken item slot.
     */
    private void drawMinecraftSlot(GuiGraphics graphics, int x, int y) {
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + 18, y + 18, theme.slotBg);
        graphics.fill(x, y, x + 18, y + 1, theme.slotShadow);
        graphics.fill(x, y + 1, x + 1, y + 18, theme.slotShadow);
        graphics.fill(x, y + 17, x + 18, y + 18, theme.slotHighlight);
        graphics.fill(x + 17, y, x + 18, y + 18, theme.slotHighlight);
    }

    /**
     * A disabled button swaps highlight and shadow so it looks pressed in.
     */
    private void drawMinecraftButton(GuiGraphics graphics, int x, int y, int w, int h, boolean enabled) {
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + w, y + h, enabled ? theme.buttonBg : theme.buttonDisabledBg);
        drawOutline(graphics, x, y, w, h, theme.panelBorder);
        if (enabled) {
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, theme.panelHighlight);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, theme.panelHighlight);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelShadow);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelShadow);
        } else {
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, theme.panelShadow);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, theme.panelShadow);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelHighlight);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelHighlight);
        }
    }

    /**
     * The active tab paints panel background over the two rows at its base, which hides the
     * panel's top border so tab and panel read as one shape. Inactive tabs start 2 px lower.
     */
    private void drawMinecraftTab(GuiGraphics graphics, int x, int y, int w, int h, boolean active) {
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        if (active) {
            graphics.fill(x, y, x + w, y + h, theme.panelBg);
            drawOutline(graphics, x, y, w, h, theme.panelBorder);
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, theme.panelHighlight);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, theme.panelHighlight);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelShadow);
            graphics.fill(x + 1, y + h - 1, x + w - 1, y + h + 1, theme.panelBg);
        } else {
            graphics.fill(x, y + 2, x + w, y + h, theme.buttonDisabledBg);
            drawOutline(graphics, x, y + 2, w, h - 2, theme.panelBorder);
            graphics.fill(x + 1, y + 2 + 1, x + w - 1, y + 2 + 2, theme.slotShadow);
            graphics.fill(x + 1, y + 2 + 1, x + 2, y + h - 1, theme.slotShadow);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelHighlight);
            graphics.fill(x + w - 2, y + 2 + 1, x + w - 1, y + h - 1, theme.panelHighlight);
        }
    }

    /**
     * The vertical edges skip the corner pixels that the horizontal edges already cover.
     */
    private void drawOutline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y + 1, x + 1, y + h - 1, color);
        graphics.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    private void drawScrollingButtonString(GuiGraphics guiGraphics, Component text, int btnX, int btnY, int btnW, int textY, int color) {
        drawScrollingButtonString(guiGraphics, text.getString(), btnX, btnY, btnW, textY, color);
    }

    private void drawScrollingButtonString(
            GuiGraphics guiGraphics, String text, int btnX, int btnY, int btnW, int textY, int color
    ) {
        int minX = btnX + 3;
        int maxX = btnX + btnW - 3;
        int availW = maxX - minX;
        int textW = this.font.width(text);
        // Text that fits, or a button narrower than 5 px of usable width, is simply centred.
        if (textW > availW && availW > 4) {
            int overflow = textW - availW;
            double seconds = (double)Util.getMillis() / 1000.0;
            // The sweep takes at least 3 s per cycle, or 0.5 s per overflowing pixel; 20 px of
            // overflow gives a 10 s cycle.
            double period = Math.max((double)overflow * 0.5, 3.0);
            // Produces a value in [0, 1] that eases near both ends, so the text pauses at its
            // start and end before sliding back.
            double wave = Math.sin((Math.PI / 2) * Math.cos((Math.PI * 2) * seconds / period)) / 2.0 + 0.5;
            int offset = (int)Math.round(wave * (double)overflow);
            // Clips to the inset text area so the shifted string does not draw over the button
            // border.
            guiGraphics.enableScissor(minX, btnY + 1, maxX, textY + 11);
            guiGraphics.drawString(this.font, text, minX - offset, textY, color, true);
            guiGraphics.disableScissor();
        } else {
            guiGraphics.drawCenteredString(this.font, text, btnX + btnW / 2, textY, color);
        }
    }

    /**
     * Values are truncated, not rounded: 90,061,000 ms gives "1d 1h". Any positive value under a
     * minute is shown in seconds, including "0s" under one second.
     */
    private String formatRemainingTime(long ms) {
        if (ms <= 0) return "Expired";
        long secs = ms / 1000;
        long mins = secs / 60;
        long hours = mins / 60;
        long days = hours / 24;

        if (days > 0) {
            return days + "d " + (hours % 24) + "h";
        } else if (hours > 0) {
            return hours + "h " + (mins % 60) + "m";
        } else if (mins > 0) {
            return mins + "m";
        } else {
            return secs + "s";
        }
    }

    private String formatOrderAge(long createdAtMs) {
        // Clamped at zero so a creation time ahead of the client clock never produces a negative
        // duration.
        long elapsed = Math.max(0L, System.currentTimeMillis() - createdAtMs);
        return formatRemainingTime(elapsed) + " ago";
    }

    private String formatFinishDate(long expiresAtMs) {
        long remaining = expiresAtMs - System.currentTimeMillis();
        // Uses the default time zone and omits the year. A new formatter is built on each call.
        String dateStr = new SimpleDateFormat("MM-dd HH:mm").format(new Date(expiresAtMs));
        if (remaining <= 0) {
            return dateStr + " (Ended)";
        } else {
            return dateStr + " (in " + formatRemainingTime(remaining) + ")";
        }
    }

    @Override
    protected void renderLabels(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (this.warehouseResizeMode != 2) {
            String whTitle = Component.translatable("welrolin.gui.warehouse_storage").getString();
            // When not all warehouse columns fit, the title is cut shorter to leave more room at
            // the panel's right edge.
            int maxWhTitleW = this.getVisibleWarehouseCols() < this.menu.columns ? Math.max(30, this.warehouseWidth - 52) : Math.max(40, this.warehouseWidth - 28);
            guiGraphics.drawString(this.font, this.font.plainSubstrByWidth(whTitle, maxWhTitleW), 8, 6, WarehouseTheme.activeTheme.textColor, false);
            // Sits just below the warehouse grid, which starts at y 18 with 18 px per row.
            guiGraphics.drawString(this.font, Component.translatable("welrolin.gui.inventory"), 8, 18 + this.menu.rows * 18 + 4, WarehouseTheme.activeTheme.textColor, false);
        }
        
        String ahTitle = Component.translatable("welrolin.gui.title").getString();
        guiGraphics.drawString(this.font, this.font.plainSubstrByWidth(ahTitle, Math.max(40, this.ahWidth - 46)), this.warehouseWidth + 8, 6, WarehouseTheme.activeTheme.textColor, false);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.activeOverlay == 0) {
            int visibleCols = this.getVisibleWarehouseCols();
            int totalCols = this.menu.columns;
            // Wheel scrolling moves warehouse columns only when they do not all fit. Over the
            // warehouse panel the event is consumed even at the ends, so the auction lists never
            // scroll from there.
            if (visibleCols > 0 && visibleCols < totalCols) {
                if (mouseX >= (double) this.leftPos && mouseX < (double) (this.leftPos + this.warehouseWidth) && mouseY >= (double) this.topPos && mouseY <= (double) (this.topPos + this.imageHeight)) {
                    if (verticalAmount > 0.0 && this.warehouseColOffset > 0) {
                        this.warehouseColOffset--;
                        this.applyWarehouseLayout();
                    } else if (verticalAmount < 0.0 && this.warehouseColOffset + visibleCols < totalCols) {
                        this.warehouseColOffset++;
                        this.applyWarehouseLayout();
                    }
                    return true;
                }
            }

            // AH browse items scrolling
            if (this.currentTab == 0 || this.currentTab == 1) {
                int totalItems = this.currentTab == 0 ? this.browseListings.size() : this.activeAuctionsList.size();
                int visibleRows = 4;
                int cols = getEffectiveAhCols();
                // Works in whole grid rows with 4 rows visible; cols must be positive. For
                // example, 22 items in 5 columns need 5 rows, giving a maxScroll of 1.
                int maxScroll = Math.max(0, (totalItems + cols - 1) / cols - visibleRows);
                if (verticalAmount > 0.0) {
                    if (this.browseScrollIndex > 0)
                        this.browseScrollIndex--;
                } else if (verticalAmount < 0.0) {
                    if (this.browseScrollIndex < maxScroll) {
                        this.browseScrollIndex++;
                    }
                }
                return true;
            }

            if (this.currentTab == 2) {
                // All four of the player's lists share one scroll index, with 5 entries visible.
                int totalItems = this.myListings.size() + this.myBuyOrders.size() + this.myAuctions.size() + this.myBids.size();
                int maxScroll = Math.max(0, totalItems - 5);
                if (verticalAmount > 0.0) {
                    if (this.myListingsScrollIndex > 0) this.myListingsScrollIndex--;
                } else if (verticalAmount < 0.0) {
                    if (this.myListingsScrollIndex < maxScroll) this.myListingsScrollIndex++;
                }
                return true;
            }

            if (this.currentTab == 3) {
                int totalItems = this.inboxMessages.size();
                int maxScroll = Math.max(0, totalItems - 5);
                if (verticalAmount > 0.0) {
                    if (this.inboxScrollIndex > 0) this.inboxScrollIndex--;
                } else if (verticalAmount < 0.0) {
                    if (this.inboxScrollIndex < maxScroll) this.inboxScrollIndex++;
                }
                return true;
            }

            if (this.currentTab == 4) {
                int totalItems;
                int visibleRows = 5;
                // Non-admins and admin sub-tab 0 both scroll the server orders list.
                if (this.isAdmin() && this.adminSubTab != 0) {
                    if (this.adminSubTab == 1) {
                        totalItems = this.getAdminModEntries().size();
                    } else if (this.adminSubTab == 2) {
                        totalItems = this.getAdminCategoriesList().size();
                        visibleRows = 6;
                    } else {
                        totalItems = this.adminAuditLogs.size();
                        visibleRows = 7;
                    }
                } else {
                    totalItems = this.serverOrders.size();
                }

                int maxScroll = Math.max(0, totalItems - visibleRows);
                if (verticalAmount > 0.0) {
                    if (this.adminScrollIndex > 0) this.adminScrollIndex--;
                } else if (verticalAmount < 0.0) {
                    if (this.adminScrollIndex < maxScroll) this.adminScrollIndex++;
                }
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void renderSideCurrencyTab(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
        if (balances.isEmpty()) return;

        int tabWidth = 75;
        int rowHeight = 26;
        // 4 px padding above and below, then 26 px per currency row.
        int tabHeight = 8 + balances.size() * rowHeight;
        int tabX = x - tabWidth;
        int tabY = y + 16;

        // Draw side tab with seamless connection
        drawMinecraftPanel(guiGraphics, tabX, tabY, tabWidth, tabHeight);
        // Overlap the main container border
        guiGraphics.fill(x - 1, tabY + 1, x, tabY + tabHeight - 1, 0xFFC6C6C6);

        int idx = 0;
        for (Map.Entry<String, ClientCurrencyCache.Entry> entry : balances.entrySet()) {
            String groupName = entry.getKey();
            ClientCurrencyCache.Entry bal = entry.getValue();

            if (bal.iconItem == null || bal.iconItem.isEmpty()) {
                // The index still advances for skipped entries, so rows keep their slots within a
                // tab sized for every balance.
                idx++;
                continue;
            }

            // ResourceLocation.parse throws on a malformed id; an unknown but well-formed id
            // resolves to air and is skipped.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(bal.iconItem));
            if (item == null || item == Items.AIR) {
                idx++;
                continue;
            }

            ItemStack iconStack = new ItemStack(item);
            int iy = tabY + 4 + idx * rowHeight;
            
            guiGraphics.renderFakeItem(iconStack, tabX + 4, iy + 4);
            // The §7 prefix is the gray formatting code, applied ahead of the theme colour.
            guiGraphics.drawString(font, "§7" + groupName.toUpperCase(), tabX + 24, iy + 3, WarehouseTheme.activeTheme.textColor, false);

            String balText = formatBalance(bal.total());
            guiGraphics.drawString(font, balText, tabX + 24, iy + 13, WarehouseTheme.activeTheme.textColor, false);

            idx++;
        }
    }

    /**
     * One decimal using the default locale, such as 1,540,000 → "1.5M". Values below 1000,
     * including negatives, are printed as plain digits.
     */
    private String formatBalance(long amount) {
        if (amount >= 1000000000L) return String.format("%.1fB", (double) amount / 1000000000.0);
        if (amount >= 1000000L) return String.format("%.1fM", (double) amount / 1000000.0);
        if (amount >= 1000L) return String.format("%.1fk", (double) amount / 1000.0);
        return String.valueOf(amount);
    }

    private String formatFullBalance(long total) {
        // Full value with locale grouping, such as 1234567 → "1,234,567" in an English locale.
        return NumberFormat.getInstance().format(total);
    }
}
