package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {
    private int currentTab = 0;
    private List<AHDatabaseManager.Listing> browseListings = new ArrayList();
    private List<AHDatabaseManager.Listing> myListings = new ArrayList();
    private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList();
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList();
    private List<String> serverOrders = new ArrayList();
    private List<String> adminAuditLogs = new ArrayList();
    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList();
    private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList();
    private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList();
    private int adminSubTab = 0;
    /**
     * This index is shared by all four admin sub-tabs. Each sub-tab clamps it to its own list
     * length while drawing.
     */
    private int adminScrollIndex = 0;
    private String adminSelectedCategory = "Weapons";
    private int warehouseWidth;
    private int ahWidth = 240;
    /**
     * This index is shared by the browse tab and the auctions tab and counts whole rows of cards,
     * not single items. Each tab clamps it to its own maximum on every frame.
     */
    private int browseScrollIndex = 0;
    private int myListingsScrollIndex = 0;
    private int inboxScrollIndex = 0;

    private static class ServerOrderEntry {
        String id = "";
        String itemId = "minecraft:air";
        String type = "SELL";
        long price = 0L;
        String currency = "c";
        String admin = "";
        net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.EMPTY;
    }

    private static class AdminModEntry {
        String id;
        ItemStack stack;
        String title;
        String subtitle;
        long price;
        String currency;
    }

    /**
     * Each tab returns early when its list is empty and shows only a centred placeholder, so
     * nothing after that point has to handle an empty list.
     */
    private void renderTabContent(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int ahX = this.leftPos + warehouseWidth;
        int startY = this.topPos + 36;

        final int entryW = ahWidth - 20;
        final int entryRight = ahX + 6 + entryW;
        final int scrollbarX = ahX + ahWidth - 10;
        final int cx = ahX + ahWidth / 2;
        final int cols = getEffectiveAhCols();
        final int colGap = 4;
        // Splits the usable width (ahWidth minus 20) into cols columns with 4px gaps. For ahWidth
        // 240 and 2 columns: (240-20-4)/2 = 108. getEffectiveAhCols must return at least 1, or
        // this divides by zero.
        final int colW = (ahWidth - 20 - (cols - 1) * colGap) / cols;
        // Card text starts 26px into the card, and the extra 10px is right margin. A 108-wide
        // column gives 72px of text, and 36 is the floor.
        final int colTextW = Math.max(36, colW - 36);

        if (currentTab == 0) {
            if (browseListings.isEmpty()) {
                guiGraphics.drawCenteredString(font, Component.translatable("welrolin.gui.no_listings"), cx, topPos + 100, 0x888888);
                return;
            }

            final int visibleRows = 4;
            final int totalVisible = visibleRows * cols;
            int totalItems = browseListings.size();
            // Ceiling division gives the number of card rows. For example, 9 items in 2 columns
            // make 5 rows; with 4 visible rows, maxScroll is 1.
            int rows = (totalItems + cols - 1) / cols;
            int maxScroll = Math.max(0, rows - visibleRows);
            // Clamping on every frame pulls the index back into range after the list shrinks. Only
            // the upper bound is enforced here.
            if (browseScrollIndex > maxScroll) browseScrollIndex = maxScroll;

            for (int k = 0; k < totalVisible; k++) {
                // Scrolling moves by whole rows, so the first visible card is the row offset times
                // cols.
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (colW + colGap);
                // Cards are 36 tall on a 38 step, which leaves a 2px gap. Four rows span 4*38 =
                // 152, the scrollbar height used below.
                int cardY = startY + row * 38;

                guiGraphics.fill(cardX, cardY, cardX + colW, cardY + 36, 0x90000000);
                drawOutline(guiGraphics, cardX, cardY, colW, 36, 0xFF606060);

                ItemStack stack = l.getItemStack();
                guiGraphics.renderFakeItem(stack, cardX + 4, cardY + 10);
                // Server sell offers have unlimited stock, so no stack-count overlay is drawn for
                // them. Server buy orders and player listings still get it.
                if (!l.isServerOrder || l.isBuyOrder) {
                    guiGraphics.renderItemDecorations(font, stack, cardX + 4, cardY + 10);
                }

                String name = stack.getHoverName().getString();
                String truncName = font.plainSubstrByWidth(name, colTextW);
                // A single "." marks a cut name here because the columns are narrow. The quantity
                // and price lines below are cut without a marker.
                if (truncName.length() < name.length()) truncName = truncName + ".";
                guiGraphics.drawString(font, truncName, cardX + 26, cardY + 4, 0xFFFFFF, false);

                String qtyText = "";
                if (l.isServerOrder && !l.isBuyOrder) {
                    qtyText = Component.translatable("welrolin.gui.avail_infinite").getString();
                } else {
                    // Shows the remaining amount. For example, quantity 64 with 20 sold shows 44.
                    int qty = l.quantity - l.soldQuantity;
                    qtyText = l.isBuyOrder
                            ? Component.translatable("welrolin.gui.wanted", qty).getString()
                            : Component.translatable("welrolin.gui.avail", qty).getString();
                }
                qtyText = font.plainSubstrByWidth(qtyText, colTextW);
                guiGraphics.drawString(font, qtyText, cardX + 26, cardY + 14, 0xDDDDDD, false);

                String priceText = l.priceEach + " " + l.currencyGroup;
                priceText = font.plainSubstrByWidth(priceText, colTextW);
                guiGraphics.drawString(font, priceText, cardX + 26, cardY + 24, 0xFFFFA500, false);
            }

            int scrollbarY = startY;
            int scrollbarHeight = 152;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                // The thumb is sized by the visible fraction, with a 10px minimum. For 10 rows:
                // 152*4/10 = 60 tall. With maxScroll 6 and index 3 it sits (152-60)*3/6 = 46px
                // down. The maxScroll > 0 guard keeps the division defined.
                int thumbHeight = Math.max(10, scrollbarHeight * visibleRows / rows);
                int thumbY = scrollbarY + (scrollbarHeight - thumbHeight) * browseScrollIndex / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
            return;
        }

        if (currentTab == 1) {
            if (activeAuctionsList.isEmpty()) {
                guiGraphics.drawCenteredString(font, Component.translatable("welrolin.gui.no_auctions"), cx, topPos + 100, 0x888888);
                return;
            }

            final int visibleRows = 4;
            final int totalVisible = visibleRows * cols;
            int totalItems = activeAuctionsList.size();
            int rows = (totalItems + cols - 1) / cols;
            int maxScroll = Math.max(0, rows - visibleRows);
            // The auctions tab reuses browseScrollIndex, so switching between the two tabs keeps
            // the row offset, clamped to the new list.
            if (browseScrollIndex > maxScroll) browseScrollIndex = maxScroll;

            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                AHDatabaseManager.AuctionListing a = activeAuctionsList.get(itemIdx);
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (colW + colGap);
                int cardY = startY + row * 38;

                guiGraphics.fill(cardX, cardY, cardX + colW, cardY + 36, 0x90000000);
                drawOutline(guiGraphics, cardX, cardY, colW, 36, 0xFF606060);

                ItemStack stack = a.getItemStack();
                guiGraphics.renderFakeItem(stack, cardX + 4, cardY + 10);
                guiGraphics.renderItemDecorations(font, stack, cardX + 4, cardY + 10);

                String name = stack.getHoverName().getString();
                String truncName = font.plainSubstrByWidth(name, colTextW);
                if (truncName.length() < name.length()) truncName = truncName + ".";
                guiGraphics.drawString(font, truncName, cardX + 26, cardY + 4, 0xFFFFFF, false);

                long secs = a.getSecondsRemaining();
                String timeStr = secs <= 0 ? Component.translatable("welrolin.gui.ended").getString()
                        : Component.translatable("welrolin.gui.time_left",
                                secs / 3600, (secs % 3600) / 60).getString();
                timeStr = "⏱ " + timeStr;
                guiGraphics.drawString(font, font.plainSubstrByWidth(timeStr, colTextW), cardX + 26, cardY + 14, 0xDDDDDD, false);

                // Once any bid exists, the current bid is shown; until then, the start price.
                long price = (a.currentBid > 0) ? a.currentBid : a.startPrice;
                String priceText = price + " " + a.currencyGroup;
                guiGraphics.drawString(font, font.plainSubstrByWidth(priceText, colTextW), cardX + 26, cardY + 24, 0xFFFFA500, false);
                // Adds a marker when the local player holds the top bid.
                if (a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.getInstance().player.getUUID())) {
                    int highestX = cardX + 30 + font.width(priceText);
                    // The marker is drawn only when it leaves at least 20px before the card's
                    // right edge, so it never spills out of the card.
                    if (highestX + 20 < cardX + colW) {
                        guiGraphics.drawString(font, Component.translatable("welrolin.gui.highest").getString(),
                                highestX, cardY + 24, 0xFF55FF55, false);
                    }
                }
            }

            int scrollbarY = startY;
            int scrollbarHeight = 152;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(10, scrollbarHeight * visibleRows / rows);
                int thumbY = scrollbarY + (scrollbarHeight - thumbHeight) * browseScrollIndex / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
            return;
        }

        if (currentTab == 2) {
            if (myListings.isEmpty() && myBuyOrders.isEmpty() && myAuctions.isEmpty() && myBids.isEmpty()) {
                guiGraphics.drawCenteredString(font, Component.translatable("welrolin.gui.no_active_listings"), cx, topPos + 100, 0x888888);
                return;
            }

            // Tab 2 joins four lists into one scrollable column in a fixed order: sell listings,
            // buy orders, own auctions, then bids. The scroll index counts entries across all
            // four, not per list.
            int rows = myListings.size() + myBuyOrders.size() + myAuctions.size() + myBids.size();
            int visibleRows = 5;
            int maxScroll = Math.max(0, rows - visibleRows);
            if (myListingsScrollIndex > maxScroll) myListingsScrollIndex = maxScroll;

            int idx = 0;
            final int entryGap = 2;
            final int myEntryH = 28;
            // The step is 30 and the last visible entry is 28 tall, so five rows span 4*30+28 =
            // 148. That matches this tab's scrollbar height.
            final int myStep = myEntryH + entryGap;

            for (AHDatabaseManager.Listing l : myListings) {
                // idx is incremented for every entry, even off-screen ones. This keeps positions
                // global across the four loops, so an entry's row is its overall index minus the
                // scroll offset.
                if (idx >= myListingsScrollIndex && idx < visibleRows + myListingsScrollIndex) {
                    int ey = startY + (idx - myListingsScrollIndex) * myStep;
                    guiGraphics.fill(ahX + 6, ey, entryRight, ey + myEntryH, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, ey, entryW, myEntryH, 0xFF606060);

                    ItemStack stack = l.getItemStack();
                    guiGraphics.renderFakeItem(stack, ahX + 10, ey + 6);
                    guiGraphics.renderItemDecorations(font, stack, ahX + 10, ey + 6);

                    String name = stack.getHoverName().getString();
                    // Width for the name is whatever the entry has left after the bar, count and
                    // button. A floor of 100 keeps it readable on narrow panels.
                    String truncName = font.plainSubstrByWidth(name, Math.max(100, entryW - 120));
                    if (truncName.length() < name.length()) truncName = truncName + "...";
                    guiGraphics.drawString(font, truncName + Component.translatable("welrolin.gui.sell_suffix").getString(), ahX + 32, ey + 4, 0xFFFFFF, false);

                    int barWidth = Math.max(80, entryW - 140);
                    int barX = ahX + 32;
                    int barY = ey + 14;
                    guiGraphics.fill(barX, barY, barX + barWidth, barY + 6, 0xFF555555);
                    // This is the sold fraction. With 20 of 64 sold and a 100px bar, fill is
                    // (int)(0.3125*100) = 31px.
                    double pct = (double) l.soldQuantity / (double) l.quantity;
                    int fillWidth = (int) (pct * barWidth);
                    // The bar turns green only when fully sold (or over) and stays orange
                    // otherwise.
                    int barColor = pct >= 1.0 ? 0xFF00FF00 : 0xFFFFA500;
                    if (fillWidth > 0) {
                        guiGraphics.fill(barX, barY, barX + fillWidth, barY + 6, barColor);
                    }
                    guiGraphics.drawString(font, l.soldQuantity + "/" + l.quantity, barX + barWidth + 6, ey + 14, 0xBBBBBB, false);

                    // The 26-wide button starts 31px left of the entry edge, so its centre is
                    // entryRight-18, where the X is drawn.
                    drawMinecraftButton(guiGraphics, entryRight - 31, ey + 6, 26, 16, true);
                    guiGraphics.drawCenteredString(font, "X", entryRight - 18, ey + 10, 0xFFFF2222);
                }
                idx++;
            }

            for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
                if (idx >= myListingsScrollIndex && idx < visibleRows + myListingsScrollIndex) {
                    int ey = startY + (idx - myListingsScrollIndex) * myStep;
                    guiGraphics.fill(ahX + 6, ey, entryRight, ey + myEntryH, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, ey, entryW, myEntryH, 0xFF606060);

                    // Buy orders hold only an item id, so the icon is the item's default stack. No
                    // count overlay is drawn.
                    Item itemObj = BuiltInRegistries.ITEM.get(ResourceLocation.parse(o.itemId));
                    ItemStack dummy = itemObj.getDefaultInstance();
                    guiGraphics.renderFakeItem(dummy, ahX + 10, ey + 6);

                    String name = dummy.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(100, entryW - 120));
                    if (truncName.length() < name.length()) truncName = truncName + "...";
                    guiGraphics.drawString(font, truncName + Component.translatable("welrolin.gui.buy_suffix").getString(), ahX + 32, ey + 4, 0xFFFFFF, false);

                    int barWidth = Math.max(80, entryW - 140);
                    int barX = ahX + 32;
                    int barY = ey + 14;
                    guiGraphics.fill(barX, barY, barX + barWidth, barY + 6, 0xFF555555);
                    // Same progress bar as sell listings, measured by filled quantity instead of
                    // sold quantity.
                    double pct = (double) o.filledQuantity / (double) o.quantity;
                    int fillWidth = (int) (pct * barWidth);
                    int barColor2 = pct >= 1.0 ? 0xFF00FF00 : 0xFFFFA500;
                    if (fillWidth > 0) {
                        guiGraphics.fill(barX, barY, barX + fillWidth, barY + 6, barColor2);
                    }
                    guiGraphics.drawString(font, o.filledQuantity + "/" + o.quantity, barX + barWidth + 6, ey + 14, 0xBBBBBB, false);

                    drawMinecraftButton(guiGraphics, entryRight - 31, ey + 6, 26, 16, true);
                    guiGraphics.drawCenteredString(font, "X", entryRight - 18, ey + 10, 0xFFFF2222);
                }
                idx++;
            }

            for (AHDatabaseManager.AuctionListing a : myAuctions) {
                if (idx >= myListingsScrollIndex && idx < visibleRows + myListingsScrollIndex) {
                    int ey = startY + (idx - myListingsScrollIndex) * myStep;
                    guiGraphics.fill(ahX + 6, ey, entryRight, ey + myEntryH, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, ey, entryW, myEntryH, 0xFF606060);

                    ItemStack stack = a.getItemStack();
                    guiGraphics.renderFakeItem(stack, ahX + 10, ey + 6);
                    guiGraphics.renderItemDecorations(font, stack, ahX + 10, ey + 6);

                    String name = stack.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(90, entryW - 130));
                    if (truncName.length() < name.length()) truncName = truncName + "...";
                    guiGraphics.drawString(font, truncName + Component.translatable("welrolin.gui.auction_suffix").getString(), ahX + 32, ey + 4, 0xFFFFFF, false);

                    long secs = a.getSecondsRemaining();
                    String timeStr = secs <= 0 ? Component.translatable("welrolin.gui.ended").getString()
                            : Component.translatable("welrolin.gui.time_left",
                                secs / 3600, (secs % 3600) / 60).getString();
                    long price = (a.currentBid > 0) ? a.currentBid : a.startPrice;
                    String descText = Component.translatable("welrolin.gui.my_listing_auction_desc",
                            price, a.currencyGroup, timeStr).getString();
                    guiGraphics.drawString(font, descText, ahX + 32, ey + 14, 0xBBBBBB, false);

                    // An auction can be cancelled only while it has no bid and has not ended.
                    // Otherwise the button is drawn inactive with a grey X.
                    boolean canCancel = (a.currentBid == 0) && (secs > 0);
                    drawMinecraftButton(guiGraphics, entryRight - 31, ey + 6, 26, 16, canCancel);
                    guiGraphics.drawCenteredString(font, "X", entryRight - 18, ey + 10, canCancel ? 0xFFFF2222 : 0xFF7A7A7A);
                }
                idx++;
            }

            // Bid rows have no cancel button; they are display only.
            for (AHDatabaseManager.AuctionListing a : myBids) {
                if (idx >= myListingsScrollIndex && idx < visibleRows + myListingsScrollIndex) {
                    int ey = startY + (idx - myListingsScrollIndex) * myStep;
                    guiGraphics.fill(ahX + 6, ey, entryRight, ey + myEntryH, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, ey, entryW, myEntryH, 0xFF606060);

                    ItemStack stack = a.getItemStack();
                    guiGraphics.renderFakeItem(stack, ahX + 10, ey + 6);
                    guiGraphics.renderItemDecorations(font, stack, ahX + 10, ey + 6);

                    String name = stack.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(90, entryW - 130));
                    if (truncName.length() < name.length()) truncName = truncName + "...";
                    // A bid row is green with the "highest" suffix while the local player leads,
                    // and red with the "outbid" suffix once someone else does.
                    boolean isHighest = a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.getInstance().player.getUUID());
                    String titleSuffix = isHighest ? Component.translatable("welrolin.gui.bid_highest_suffix").getString()
                        : Component.translatable("welrolin.gui.bid_outbid_suffix").getString();
                    int titleColor = isHighest ? 0xFF55FF55 : 0xFFFF5555;
                    guiGraphics.drawString(font, truncName + titleSuffix, ahX + 32, ey + 4, titleColor, false);

                    long secs = a.getSecondsRemaining();
                    String timeStr = secs <= 0 ? Component.translatable("welrolin.gui.ended").getString()
                            : Component.translatable("welrolin.gui.time_left",
                                secs / 3600, (secs % 3600) / 60).getString();
                    // Bid rows show the current bid rather than the start price.
                    String descText = Component.translatable("welrolin.gui.my_listing_bid_desc",
                            a.currentBid, a.currencyGroup, timeStr).getString();
                    guiGraphics.drawString(font, descText, ahX + 32, ey + 14, 0xBBBBBB, false);
                }
                idx++;
            }

            int scrollbarY = startY;
            int scrollbarHeight = 148;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(10, scrollbarHeight * visibleRows / rows);
                int thumbY = scrollbarY + (scrollbarHeight - thumbHeight) * myListingsScrollIndex / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
        } else if (currentTab == 3) {
            // INBOX
            if (inboxMessages.isEmpty()) {
                guiGraphics.drawCenteredString(font, Component.translatable("welrolin.gui.inbox_empty"), cx, topPos + 100, 0x888888);
                return;
            }

            int totalRows = inboxMessages.size();
            final int visibleRows = 5;
            final int iGap = 2;
            final int iEntryH = 28;
            final int iStep = iEntryH + iGap;

            // The inbox scrolls one message per step, and the index is clamped when messages
            // disappear.
            int maxScroll = Math.max(0, totalRows - visibleRows);
            if (inboxScrollIndex > maxScroll) inboxScrollIndex = maxScroll;

            for (int i = 0; i < visibleRows; i++) {
                int msgIdx = inboxScrollIndex + i;
                if (msgIdx >= totalRows) break;
                AHDatabaseManager.InboxMessage m = inboxMessages.get(msgIdx);

                int ey = startY + i * iStep;
                guiGraphics.fill(ahX + 6, ey, entryRight, ey + iEntryH, 0x90000000);
                drawOutline(guiGraphics, ahX + 6, ey, entryW, iEntryH, m.isClaimed ? 0xFF555555 : 0xFF606060);

                // An attached item takes priority for the icon. A currency-only message shows an
                // emerald. A message with neither has no icon.
                if (m.itemSnbt != null && !m.itemSnbt.isEmpty()) {
                    ItemStack stack = AHDatabaseManager.snbtToItem(m.itemSnbt);
                    guiGraphics.renderFakeItem(stack, ahX + 10, ey + 6);
                } else if (m.currencyAmount > 0) {
                    guiGraphics.renderFakeItem(new ItemStack(Items.EMERALD), ahX + 10, ey + 6);
                }

                // Text begins 26px into the entry, so entryW-32 leaves a 6px right margin.
                String msgText = font.plainSubstrByWidth(m.messageText, entryW - 32);
                if (msgText.length() < m.messageText.length()) {
                    msgText = msgText + "...";
                }
                guiGraphics.drawString(font, msgText, ahX + 32, ey + 6, m.isClaimed ? 0x888888 : 0xFFFFFF, false);

                // Formats as month-day and 24-hour time in the default time zone, with no year.
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                String dateStr = sdf.format(new Date(m.createdAt.getTime()));
                // The relist hint appears only for unclaimed messages with a positive relist
                // price. §e is the Minecraft yellow formatting code.
                if (!m.isClaimed && m.relistPrice > 0) {
                    dateStr += " §e[Re-listable]";
                }
                guiGraphics.drawString(font, dateStr, ahX + 32, ey + 16, 0x888888, false);
            }

            int scrollbarY = startY;
            int scrollbarHeight = 148;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                // Same thumb sizing as the other lists. Five rows of 30 with a 28-tall last entry
                // fill the 148px track.
                int thumbHeight = Math.max(10, scrollbarHeight * visibleRows / totalRows);
                int thumbY = scrollbarY + (scrollbarHeight - thumbHeight) * inboxScrollIndex / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
        } else if (currentTab == 4) {
            // ADMIN
            final int subTabY = topPos + 18;

            // Admins get four sub-tab buttons. Everyone else gets a single header.
            if (isAdmin()) {
                int[][] subBounds = getAdminSubTabBounds(ahX);
                String[] labelKeys = {
                        "welrolin.gui.admin_sub_shop",
                        "welrolin.gui.admin_sub_moderate",
                        "welrolin.gui.admin_sub_categories",
                        "welrolin.gui.admin_sub_logs"
                };
                for (int t = 0; t < 4; t++) {
                    int tx = subBounds[t][0];
                    int tw = subBounds[t][1];
                    boolean active = adminSubTab == t;
                    drawMinecraftButton(guiGraphics, tx, subTabY, tw, 13, active);
                    Component lbl = Component.translatable(labelKeys[t]);
                    drawScrollingButtonString(guiGraphics, lbl, tx, subTabY, tw, subTabY + 2, active ? 0xFFFFAA00 : 0xCCCCCC);
                }
            } else {
                // Forcing sub-tab 0 on every frame means a non-admin always sees the server shop,
                // whatever adminSubTab held before.
                adminSubTab = 0;
                drawMinecraftButton(guiGraphics, ahX + 6, subTabY, ahWidth - 12, 13, false);
                drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.tab_admin"),
                        ahX + 6, subTabY, ahWidth - 12, subTabY + 2, 0xFFFFAA00);
            }

            int aListY = topPos + 34;

            if (adminSubTab == 0) {
                final int sEntryH = 26;
                // Five entries on a 28 step with a 26-tall last entry span 4*28+26 = 138, the
                // scrollbar height for every admin sub-tab.
                final int sStep = 28;

                int totalRows = serverOrders.size();
                int visibleRows = 5;
                int maxScroll = Math.max(0, totalRows - visibleRows);
                if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                if (!serverOrders.isEmpty()) {
                    for (int i = 0; i < visibleRows; i++) {
                        int idx = adminScrollIndex + i;
                        if (idx >= totalRows) break;
                        // Each visible order string is parsed again on every frame.
                        ServerOrderEntry so = parseServerOrder(serverOrders.get(idx));
                        int ey = aListY + i * sStep;

                        guiGraphics.fill(ahX + 6, ey, entryRight, ey + sEntryH, 0x90000000);
                        drawOutline(guiGraphics, ahX + 6, ey, entryW, sEntryH, 0xFF606060);

                        if (!so.stack.isEmpty()) {
                            guiGraphics.renderFakeItem(so.stack, ahX + 10, ey + 5);
                        }

                        boolean isBuy = "BUY".equalsIgnoreCase(so.type);
                        String typeBadge = isBuy ? "§b[BUY] §f" : "§a[SELL] §f";
                        // When the parsed stack is empty, the raw item id is shown in place of a
                        // name.
                        String itemName = so.stack.isEmpty() ? so.itemId : so.stack.getHoverName().getString();
                        // The same row renders differently by role. Admins see price and order ID
                        // with two small buttons. Players see one action button labelled by order
                        // type.
                        if (isAdmin()) {
                            String titleLine = font.plainSubstrByWidth(typeBadge + itemName, Math.max(100, entryW - 76));
                            guiGraphics.drawString(font, titleLine, ahX + 30, ey + 4, 0xFFFFFF, false);
                            String subLine = "§6" + so.price + " " + so.currency + " §7(ID: " + so.id + ")";
                            guiGraphics.drawString(font, font.plainSubstrByWidth(subLine, Math.max(100, entryW - 76)),
                                    ahX + 30, ey + 14, 0xCCCCCC, false);
                            drawMinecraftButton(guiGraphics, entryRight - 42, ey + 5, 18, 16, true);
                            guiGraphics.drawCenteredString(font, "$", entryRight - 33, ey + 9, 0xFFFFFF55);
                            drawMinecraftButton(guiGraphics, entryRight - 21, ey + 5, 18, 16, true);
                            guiGraphics.drawCenteredString(font, "X", entryRight - 12, ey + 9, 0xFFFF5555);
                        } else {
                            Component actionBtnLabel = Component.translatable(isBuy
                                    ? "welrolin.gui.fulfill_order" : "welrolin.gui.buy_now");
                            // The action button fits its label plus 10px, clamped to between 46
                            // and 72 pixels.
                            int actBtnW = Math.min(72, Math.max(46, font.width(actionBtnLabel) + 10));
                            int maxTextW = Math.max(70, entryW - actBtnW - 36);
                            String titleLine = font.plainSubstrByWidth(typeBadge + itemName, maxTextW);
                            guiGraphics.drawString(font, titleLine, ahX + 30, ey + 4, 0xFFFFFF, false);
                            String subLine = "§6" + so.price + " " + so.currency + " §7• "
                                    + Component.translatable("welrolin.gui.avail_infinite").getString();
                            guiGraphics.drawString(font, font.plainSubstrByWidth(subLine, maxTextW), ahX + 30, ey + 14,
                                    0xCCCCCC, false);
                            int actBtnX = entryRight - actBtnW - 3;
                            drawMinecraftButton(guiGraphics, actBtnX, ey + 5, actBtnW, 16, true);
                            drawScrollingButtonString(guiGraphics, actionBtnLabel, actBtnX, ey + 5, actBtnW, ey + 9,
                                    isBuy ? 0xFF55FFFF : 0xFF55FF55);
                        }
                    }
                } else {
                    guiGraphics.drawCenteredString(font, Component.translatable("welrolin.gui.admin_no_server_orders"), cx, topPos + 95, 0x888888);
                }

                int scrollbarHeight = 138;
                guiGraphics.fill(scrollbarX, aListY, scrollbarX + 4, aListY + scrollbarHeight, 0xFF373737);
                if (maxScroll > 0) {
                    int thumbHeight = Math.max(10, scrollbarHeight * visibleRows / totalRows);
                    int thumbY = aListY + (scrollbarHeight - thumbHeight) * adminScrollIndex / maxScroll;
                    guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                }

                    int btnY = topPos + imageHeight - 25;
                    Component refreshLabel = Component.translatable("welrolin.gui.admin_refresh");
                    if (isAdmin()) {
                        Component addOrderLabel = Component.translatable("welrolin.gui.admin_new_server_order");
                        int availBottomW = entryRight - (ahX + 8) - 6;
                        int addW = Math.max(100, font.width(addOrderLabel) + 12);
                        int refW = Math.max(70, font.width(refreshLabel) + 12);
                        // When both buttons do not fit, the space is shared in proportion to their
                        // wanted widths. Example: 212 available, 220 wanted (120+100) gives
                        // 212*120/220 = 115 and 97. The minimum widths can still push the total
                        // past the space.
                        if (addW + refW > availBottomW) {
                            int sumB = addW + refW;
                            addW = Math.max(70, (availBottomW * addW) / sumB);
                            refW = Math.max(50, availBottomW - addW);
                        }
                        drawMinecraftButton(guiGraphics, ahX + 8, btnY, addW, 16, true);
                        drawScrollingButtonString(guiGraphics, addOrderLabel, ahX + 8, btnY, addW, btnY + 4, 0xFF55FF55);

                        drawMinecraftButton(guiGraphics, entryRight - refW, btnY, refW, 16, true);
                        drawScrollingButtonString(guiGraphics, refreshLabel, entryRight - refW, btnY, refW, btnY + 4, 0xFFFFFF);
                    } else {
                        // The non-admin refresh button is centred, at least 90 wide and never
                        // wider than the panel minus 20.
                        int refW = Math.min(ahWidth - 20, Math.max(90, font.width(refreshLabel) + 16));
                        int refX = ahX + (ahWidth - refW) / 2;
                        drawMinecraftButton(guiGraphics, refX, btnY, refW, 16, true);
                        drawScrollingButtonString(guiGraphics, refreshLabel, refX, btnY, refW, btnY + 4, 0xFFFFFF);
                    }
                } else if (adminSubTab == 1) {
                    final int sEntryH = 26;
                    final int sStep = 28;

                    // Moderation entries are rebuilt on every frame by getAdminModEntries.
                    List<AdminModEntry> modEntries = getAdminModEntries();
                    int totalRows = modEntries.size();
                    int visibleRows = 5;
                    int maxScroll = Math.max(0, totalRows - visibleRows);
                    if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                    if (!modEntries.isEmpty()) {
                        for (int i = 0; i < visibleRows; i++) {
                            int idx = adminScrollIndex + i;
                            if (idx >= totalRows) break;
                            AdminModEntry me = modEntries.get(idx);
                            int ey = aListY + i * sStep;

                            guiGraphics.fill(ahX + 6, ey, entryRight, ey + sEntryH, 0x90000000);
                            drawOutline(guiGraphics, ahX + 6, ey, entryW, sEntryH, 0xFF606060);

                            guiGraphics.renderFakeItem(me.stack, ahX + 10, ey + 5);
                            guiGraphics.drawString(font, font.plainSubstrByWidth(me.title, Math.max(130, entryW - 90)), ahX + 30, ey + 4, 0xFFFFFF, false);
                            guiGraphics.drawString(font, font.plainSubstrByWidth(me.subtitle, Math.max(130, entryW - 90)), ahX + 30, ey + 14, 0xCCCCCC, false);

                            // Three 18-wide buttons sit on a 20px pitch from the entry's right
                            // edge. Each glyph is drawn at its button's centre (button x plus 9).
                            int choiceY = ey + 5;
                            drawMinecraftButton(guiGraphics, entryRight - 60, choiceY, 18, 16, true);
                            guiGraphics.drawCenteredString(font, "$", entryRight - 51, choiceY + 4, 0xFFFFFF55);

                            drawMinecraftButton(guiGraphics, entryRight - 40, choiceY, 18, 16, true);
                            guiGraphics.drawCenteredString(font, "✓", entryRight - 31, choiceY + 4, 0xFF55FF55);

                            drawMinecraftButton(guiGraphics, entryRight - 20, choiceY, 18, 16, true);
                            guiGraphics.drawCenteredString(font, "X", entryRight - 11, choiceY + 4, 0xFFFF5555);
                        }
                    } else {
                        guiGraphics.drawCenteredString(font, Component.translatable("welrolin.gui.no_active_listings"), cx, topPos + 95, 0x888888);
                    }

                    int scrollbarHeight = 138;
                    guiGraphics.fill(scrollbarX, aListY, scrollbarX + 4, aListY + scrollbarHeight, 0xFF373737);
                    if (maxScroll > 0) {
                        int thumbHeight = Math.max(10, scrollbarHeight * visibleRows / totalRows);
                        int thumbY = aListY + (scrollbarHeight - thumbHeight) * adminScrollIndex / maxScroll;
                        guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                    }

                    int btnY = topPos + imageHeight - 25;
                    Component refreshLabel = Component.translatable("welrolin.gui.admin_refresh");
                    // The refresh button takes 66 to 110 pixels, and the hint text gets the width
                    // left of it.
                    int refW = Math.min(110, Math.max(66, font.width(refreshLabel) + 12));
                    String modHint = Component.translatable("welrolin.gui.admin_mod_hint").getString();
                    int maxHintW = Math.max(40, (entryRight - refW) - (ahX + 12));
                    guiGraphics.drawString(font, font.plainSubstrByWidth(modHint, maxHintW), ahX + 8, btnY + 4, 0xAAAAAA, false);

                    drawMinecraftButton(guiGraphics, entryRight - refW, btnY, refW, 16, true);
                    drawScrollingButtonString(guiGraphics, refreshLabel, entryRight - refW, btnY, refW, btnY + 4, 0xFFFFFF);

                } else if (adminSubTab == 2) {
                    final int cEntryH = 21;
                    final int cStep = 23;

                    List<String> cats = getAdminCategoriesList();
                    int totalRows = cats.size();
                    // Six categories on a 23 step with a 21-tall last entry span 5*23+21 = 136,
                    // inside the 138 track.
                    int visibleRows = 6;
                    int maxScroll = Math.max(0, totalRows - visibleRows);
                    if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                    for (int i = 0; i < visibleRows; i++) {
                        int idx = adminScrollIndex + i;
                        if (idx >= totalRows) break;
                        String cat = cats.get(idx);
                        int ey = aListY + i * cStep;

                        // The highlight is shown only for the category whose name equals
                        // adminSelectedCategory exactly.
                        boolean selected = cat.equals(adminSelectedCategory);
                        guiGraphics.fill(ahX + 6, ey, entryRight, ey + cEntryH, selected ? 0x90444400 : 0x90000000);
                        drawOutline(guiGraphics, ahX + 6, ey, entryW, cEntryH, selected ? 0xFFFFAA00 : 0xFF606060);

                        boolean isDefault = isDefaultCategory(cat);
                        String badge = isDefault ? " §7(Default)" : " §e(Custom)";
                        guiGraphics.drawString(font, cat +
                                        badge,
                                ahX + 12, ey + 6, selected ? 0xFFFFAA00 : 0xFFFFFF, false);

                        // Default categories have no delete button; only custom ones can be
                        // removed here.
                        if (!isDefault) {
                            drawMinecraftButton(guiGraphics, entryRight - 24, ey + 3, 20, 14, true);
                            guiGraphics.drawCenteredString(font, "X", entryRight - 14, ey + 6, 0xFFFF5555);
                        }
                    }

                    int scrollbarHeight = 138;
                    guiGraphics.fill(scrollbarX, aListY, scrollbarX + 4, aListY + scrollbarHeight, 0xFF373737);
                    if (maxScroll > 0) {
                        int thumbHeight = Math.max(10, scrollbarHeight * visibleRows / totalRows);
                        int thumbY = aListY + (scrollbarHeight - thumbHeight) * adminScrollIndex / maxScroll;
                        guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                    }

                    int btnY = topPos + imageHeight - 25;
                    Component addCatLabel = Component.translatable("welrolin.gui.admin_new_category");
                    Component assignLabel = Component.translatable("welrolin.gui.admin_assign_item");
                    int availCatW = entryRight - (ahX + 8) - 6;
                    int addCatW = Math.max(96, font.width(addCatLabel) + 12);
                    int assignW = Math.max(96, font.width(assignLabel) + 12);
                    // Same proportional split as the server-order buttons, with 60px minimums.
                    if (addCatW + assignW > availCatW) {
                        int sumC = addCatW + assignW;
                        addCatW = Math.max(60, (availCatW * addCatW) / sumC);
                        assignW = Math.max(60, availCatW - addCatW);
                    }
                    drawMinecraftButton(guiGraphics, ahX + 8, btnY, addCatW, 16, true);
                    drawScrollingButtonString(guiGraphics, addCatLabel, ahX + 8, btnY, addCatW, btnY + 4, 0xFF55FF55);

                    drawMinecraftButton(guiGraphics, entryRight - assignW, btnY, assignW, 16, true);
                    drawScrollingButtonString(guiGraphics, assignLabel, entryRight - assignW, btnY, assignW, btnY + 4, 0xFFFFAA00);

                } else if (adminSubTab == 3) {
                    final int lEntryH = 18;
                    final int lStep = 20;

                    int totalRows = adminAuditLogs.size();
                    // Seven log lines on a 20 step with an 18-tall last line span 6*20+18 = 138.
                    int visibleRows = 7;
                    int maxScroll = Math.max(0, totalRows - visibleRows);
                    if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                    if (!adminAuditLogs.isEmpty()) {
                        for (int i = 0; i < visibleRows; i++) {
                            int idx = adminScrollIndex + i;
                            if (idx >= totalRows) break;
                            String logLine = adminAuditLogs.get(idx);
                            int ey = aListY + i * lStep;

                            guiGraphics.fill(ahX + 6, ey, entryRight, ey + lEntryH, 0x90000000);
                            drawOutline(guiGraphics, ahX + 6, ey, entryW, lEntryH, 0xFF454545);

                            // Shorten the bracketed timestamp prefix of the log line
                            String shortLog = logLine;
                            // Keeps characters 12 to 19 (eight characters) and everything from
                            // index 21, and drops characters 0 to 11 and the one at index 20. The
                            // length check above 21 makes sure index 21 exists before the
                            // substring calls run.
                            if (shortLog.startsWith("[") && shortLog.length() > 21) {
                                shortLog = "§7" + shortLog.substring(12, 20) + " §f" + shortLog.substring(21);
                            }
                            guiGraphics.drawString(font, font.plainSubstrByWidth(shortLog, entryW - 8), ahX + 10, ey + 5, 0xDDDDDD, false);
                        }
                    } else {
                        guiGraphics.drawCenteredString(font, Component.translatable("welrolin.gui.admin_no_logs"), cx, topPos + 90, 0x888888);
                    }

                    int scrollbarHeight = 138;
                    guiGraphics.fill(scrollbarX, aListY, scrollbarX + 4, aListY + scrollbarHeight, 0xFF373737);
                    if (maxScroll > 0) {
                        int thumbHeight = Math.max(10, scrollbarHeight * visibleRows / totalRows);
                        int thumbY = aListY + (scrollbarHeight - thumbHeight) * adminScrollIndex / maxScroll;
                        guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                    }

                    int btnY = topPos + imageHeight - 25;
                    Component b1Label = Component.translatable("welrolin.gui.admin_util_backup");
                    Component b2Label = Component.translatable("welrolin.gui.admin_util_expire");
                    Component b3Label = Component.translatable("welrolin.gui.admin_util_maint");
                    int utilLeft = ahX + 6;
                    int uGap = 4;
                    // There are three buttons and two 4px gaps inside the panel less 12px of
                    // padding. For ahWidth 240 that is 220.
                    int uAvail = ahWidth - 12 - uGap * 2;
                    int un1 = Math.max(54, font.width(b1Label) + 10);
                    int un2 = Math.max(54, font.width(b2Label) + 10);
                    int un3 = Math.max(54, font.width(b3Label) + 10);
                    int uSum = un1 + un2 + un3;
                    int uw1, uw2, uw3;
                    // Spare width is split in thirds, and the last button takes the remainder so
                    // the total is exactly uAvail. Example: wanted 54, 54 and 70 leave 42 spare,
                    // giving 68, 68 and 84.
                    if (uSum <= uAvail) {
                        int uExtra = uAvail - uSum;
                        uw1 = un1 + uExtra / 3;
                        uw2 = un2 + uExtra / 3;
                        uw3 = uAvail - uw1 - uw2;
                    } else {
                        // When the labels are too wide, widths shrink in proportion with a 36px
                        // floor. If the floors overflow the space, the code falls back to three
                        // equal thirds.
                        uw1 = Math.max(36, (uAvail * un1) / uSum);
                        uw2 = Math.max(36, (uAvail * un2) / uSum);
                        uw3 = Math.max(36, uAvail - uw1 - uw2);
                        if (uw1 + uw2 + uw3 > uAvail) {
                            uw1 = uAvail / 3;
                            uw2 = uAvail / 3;
                            uw3 = uAvail - uw1 - uw2;
                        }
                    }
                    // Buttons are placed left to right, each after the previous width plus the 4px
                    // gap.
                    int ux1 = utilLeft;
                    int ux2 = ux1 + uw1 + uGap;
                    int ux3 = ux2 + uw2 + uGap;
                    drawMinecraftButton(guiGraphics, ux1, btnY, uw1, 16, true);
                    drawScrollingButtonString(guiGraphics, b1Label, ux1, btnY, uw1, btnY + 4, 0xFF55FF55);

                    drawMinecraftButton(guiGraphics, ux2, btnY, uw2, 16, true);
                    drawScrollingButtonString(guiGraphics, b2Label, ux2, btnY, uw2, btnY + 4, 0xFFFFAA00);

                    drawMinecraftButton(guiGraphics, ux3, btnY, uw3, 16, true);
                    drawScrollingButtonString(guiGraphics, b3Label, ux3, btnY, uw3, btnY + 4, 0xFFFF5555);
                }
        }
    }

}
