package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Container screen with the warehouse panel at leftPos and the auction-house panel directly to its
 * right, at leftPos + warehouseWidth. The currency tabs hang outside the left edge.
 */
public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {

    private int currentTab = 0; 
    private int activeOverlay = 0; 

    private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    private List<AHDatabaseManager.Listing> myListings = new ArrayList<>();
    private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    private List<String> serverOrders = new ArrayList<>();
    private List<String> adminAuditLogs = new ArrayList<>();

    private int adminSubTab = 0; // 0: server orders, 2: categories, 3: audit
    private int adminScrollIndex = 0;

    private String adminSelectedCategory = "Weapons";

    private int warehouseWidth; 
    private int ahWidth = 240;
    private int warehouseResizeMode = 0; 
    private int preferredAhCols = 0;

    private int browseScrollIndex = 0;
    private int myListingsScrollIndex = 0;
    private int inboxScrollIndex = 0;

    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>(); 
    private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList<>(); 

    /**
     * The defaults let a partly parsed entry still be used. An empty stack means no tooltip is
     * drawn for it.
     */
    private static class ServerOrderEntry {
        String id = "";
        String itemId = "minecraft:air";
        String type = "SELL";
        long price = 0L;
        String currency = "c";
        String admin = "";
        ItemStack stack = ItemStack.EMPTY;
    }

    /**
     * Regions are checked in a fixed priority: currency tabs, warehouse and column buttons, slots,
     * then the tab-specific lists. The first hit renders its tooltip and returns, so at most one
     * tooltip appears per frame.
     */
    @Override
    protected void renderTooltip(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // While an overlay is open, no tooltip is drawn at all, not even the vanilla slot tooltip.
        if (activeOverlay != 0) return;

        int x = leftPos;
        int y = topPos;

        // ── Currency tabs on the left edge ──
        Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
        if (!balances.isEmpty()) {
            int tabWidth = 75;
            int rowHeight = 26;
            // The currency tabs are drawn 75 px wide, entirely to the left of leftPos.
            int tabX = x - tabWidth;
            int tabY = y + 16;
            int idx = 0;
            // The row index follows the map's iteration order. Hit rows line up with the drawn
            // tabs only if the tabs are drawn from the same map in the same order.
            for (Map.Entry<String, ClientCurrencyCache.Entry> entry : balances.entrySet()) {
                String groupName = entry.getKey();
                ClientCurrencyCache.Entry bal = entry.getValue();
                // Rows start 4 px below tabY and are 26 px apart. For example, the third tab (idx
                // 2) starts at y + 16 + 4 + 52 = y + 72. The bounds are inclusive, so a boundary
                // pixel belongs to the earlier row.
                int iy = tabY + 4 + idx * rowHeight;
                if (mouseX >= tabX && mouseX <= x && mouseY >= iy && mouseY <= iy + rowHeight) {
                    List<Component> tooltip = new java.util.ArrayList<>();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.currency_group", groupName.toUpperCase()));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.warehouse", formatFullBalance(bal.warehouse)));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.inventory", formatFullBalance(bal.inventory)));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.total", formatFullBalance(bal.total())));
                    guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                    return;
                }
                idx++;
            }
        }

        // ── Warehouse resize / column buttons ──
        int ahX = leftPos + warehouseWidth;
        // List rows are hit-tested only up to 12 px inside the AH panel's right edge, so the strip
        // on the right shows no row tooltip.
        int rowRight = ahX + ahWidth - 12;
        int startY = topPos + 36;
        int cols = getEffectiveAhCols();
        int cardGap = 4;
        // Card width is what is left of the AH panel after 20 px of padding and the gaps between
        // columns. With ahWidth 240, 4 columns and a gap of 4, that is (240 - 20 - 12) / 4 = 52.
        // cols must be at least 1, or this divides by zero.
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;

        if (warehouseResizeMode == 2) {
            // In mode 2, the whole warehouse area acts as the expand control, so any point over it
            // shows the expand hint.
            if (mouseX >= x && mouseX < x + warehouseWidth && mouseY >= y && mouseY <= y + imageHeight) {
                guiGraphics.renderComponentTooltip(font, List.of(
                        Component.translatable("welrolin.gui.tooltip.expand_warehouse")
                ), mouseX, mouseY);
                return;
            }
        } else {
            int resizeBtnX = x + warehouseWidth - 18;
            int resizeBtnY = y + 4;
            if (mouseX >= resizeBtnX && mouseX <= resizeBtnX + 12 && mouseY >= resizeBtnY && mouseY <= resizeBtnY + 11) {
                // Only mode 0 with more than 5 warehouse columns offers the compact resize. Every
                // other case offers minimizing.
                String key = (warehouseResizeMode == 0 && menu.columns > 5)
                        ? "welrolin.gui.tooltip.resize_warehouse_compact"
                        : "welrolin.gui.tooltip.minimize_warehouse";
                guiGraphics.renderComponentTooltip(font, List.of(Component.translatable(key)), mouseX, mouseY);
                return;
            }
            int visibleCols = getVisibleWarehouseCols();
            // The column-scroll control sits 24 px left of the resize button. It is hit-tested
            // only when some, but not all, warehouse columns are visible.
            if (visibleCols > 0 && visibleCols < menu.columns
                    && mouseX >= resizeBtnX - 24 && mouseX <= resizeBtnX - 1 && mouseY >= resizeBtnY && mouseY <= resizeBtnY + 11) {
                guiGraphics.renderComponentTooltip(font, List.of(
                        Component.translatable("welrolin.gui.tooltip.scroll_warehouse_cols")
                ), mouseX, mouseY);
                return;
            }
        }

        // The AH column button is 26 px wide, 34 px in from the panel's right edge, on the same
        // line as the warehouse resize button.
        int colBtnX = ahX + ahWidth - 34;
        int colBtnY = y + 4;
        if (mouseX >= colBtnX && mouseX <= colBtnX + 26 && mouseY >= colBtnY && mouseY <= colBtnY + 11) {
            // The label shows the effective column count, whether it is automatic or chosen.
            String colKey = (preferredAhCols == 0) ? "welrolin.gui.tooltip.ah_cols_auto" : "welrolin.gui.tooltip.ah_cols_custom";
            guiGraphics.renderComponentTooltip(font, List.of(
                    Component.translatable(colKey, cols)
            ), mouseX, mouseY);
            return;
        }

        // ── Warehouse + inventory item tooltips ──
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            ItemStack stack = hoveredSlot.getItem();
            List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));

            // Slot indices below totalWarehouseSlots are warehouse slots. Locks are keyed per
            // warehouse tab as "activeTab:index", for example "2:17", so the same index on another
            // tab is not affected.
            if (hoveredSlot.index < menu.totalWarehouseSlots) {
                String key = menu.activeTab + ":" + hoveredSlot.index;
                if (menu.clientLockedSlots.containsKey(key)) {
                    String reason = menu.clientLockedSlots.get(key);
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.listed_on_ah", reason));
                }
            }

            // Admin hints are added to slot tooltips only on the admin tab's sub-tabs 0 and 2,
            // matching the right-click actions there.
            if (currentTab == 4 && isAdmin()) {
                if (adminSubTab == 0) {
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_server_order"));
                } else if (adminSubTab == 2) {
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_assign_cat", adminSelectedCategory));
                }
            }

            ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
            guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
            return;
        }

        // ── Browse grid tooltips ──
        if (currentTab == 0 && !browseListings.isEmpty()) {
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = browseListings.size();
            for (int k = 0; k < totalVisible; k++) {
                // browseScrollIndex counts rows, not items. With a scroll of 2, 4 columns and k =
                // 5, the card shown is item 2 * 4 + 5 = 13.
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                int row = k / cols;
                int col = k % cols;
                // Cards start 6 px inside the AH panel. Rows are 38 px apart, with 36 px cards,
                // leaving a 2 px gap that hits no card.
                int cardX = ahX + 6 + col * (cardW + cardGap);
                int cardY = startY + row * 38;
                if (mouseX >= cardX && mouseX <= cardX + cardW && mouseY >= cardY && mouseY <= cardY + 36) {
                    AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                    ItemStack stack = l.getItemStack();
                    if (!stack.isEmpty()) {
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.listing_id", l.id));
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.price_each", l.priceEach, l.currencyGroup.toUpperCase()));
                        Component roleComp = Component.translatable(
                                "welrolin.role." + (l.isServerOrder
                                        ? (l.isBuyOrder ? "server_buys" : "server_sells")
                                        : (l.isBuyOrder ? "buyer" : "seller")));
                        Component nameComp = l.anonymous
                                ? Component.translatable("welrolin.name.anonymous")
                                : (l.isServerOrder
                                ? Component.translatable("welrolin.name.server")
                                : Component.literal(l.sellerName));
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.role_name", roleComp, nameComp));
                        // Anonymous entries hide the seller name from everyone, but admins also
                        // get the real name when one is present.
                        if (isAdmin() && l.anonymous && l.sellerName != null && !l.sellerName.isEmpty()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_real_seller", l.sellerName));
                        }

                        // A null or non-positive timestamp counts as unset, and its line is left
                        // out.
                        if (l.startTime != null && l.startTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(l.startTime.getTime())));
                        }
                        // A finish date is shown only for player sell listings, never for buy
                        // orders or server orders.
                        if (!l.isServerOrder && !l.isBuyOrder && l.endTime != null && l.endTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(l.endTime.getTime())));
                        }
                        if (isAdmin()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_mod"));
                        }

                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // ── Active auctions grid tooltips ──
        if (currentTab == 1 && !activeAuctionsList.isEmpty()) {
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = activeAuctionsList.size();
            for (int k = 0; k < totalVisible; k++) {
                // This grid reuses browseScrollIndex, so scrolling one tab also moves the other.
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                int cardY = startY + row * 38;
                if (mouseX >= cardX && mouseX <= cardX + cardW && mouseY >= cardY && mouseY <= cardY + 36) {
                    AHDatabaseManager.AuctionListing a = activeAuctionsList.get(itemIdx);
                    ItemStack stack = a.getItemStack();
                    if (!stack.isEmpty()) {
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.auction_id", a.id));
                        // Until someone bids, currentBid is 0 or less and the start price is shown
                        // instead.
                        long current = a.currentBid > 0 ? a.currentBid : a.startPrice;
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.current_bid", current, a.currencyGroup.toUpperCase()));
                        if (a.buyoutPrice > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.buyout_price", a.buyoutPrice, a.currencyGroup.toUpperCase()));
                        }
                        long secs = a.getSecondsRemaining();
                        // Remaining seconds are split into whole hours and leftover minutes. For
                        // example, 5430 s gives 1 h and 30 min. Zero or negative means ended.
                        String timeStr = secs <= 0
                                ? Component.translatable("welrolin.gui.ended").getString()
                                : Component.translatable("welrolin.gui.time_left", secs / 3600, secs % 3600 / 60).getString();
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.time_remaining", timeStr));
                        Component sellerComp = a.anonymous
                                ? Component.translatable("welrolin.name.anonymous")
                                : Component.literal(a.sellerName);
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.seller", sellerComp));
                        if (isAdmin() && a.anonymous && a.sellerName != null && !a.sellerName.isEmpty()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_real_seller", a.sellerName));
                        }

                        if (a.startTime != null && a.startTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(a.startTime.getTime())));
                        }
                        if (a.endTime != null && a.endTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(a.endTime.getTime())));
                        }
                        if (isAdmin()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_mod"));
                        }

                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // ── My Orders tooltips (listings / buy orders / auctions / bids) ──
        if (currentTab == 2 && mouseX >= ahX + 6 && mouseX <= rowRight) {
            // The four lists below form one continuous virtual list: idx counts entries across all
            // of them, so myListingsScrollIndex can skip past every listing and land inside the
            // buy orders. visibleIdx also carries over, so at most 5 rows are hit-tested in total,
            // whichever lists they come from.
            int idx = 0;
            int visibleIdx = 0;

            // Listings
            for (AHDatabaseManager.Listing l : myListings) {
                if (idx < myListingsScrollIndex) { idx++; continue; }
                if (visibleIdx >= 5) break;
                int rowY = startY + visibleIdx * 30;
                // My Orders rows are 30 px apart and 28 px tall, leaving a 2 px gap that hits no
                // row.
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    ItemStack stack = l.getItemStack();
                    List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.listing_id", l.id));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.progress_sold", l.soldQuantity, l.quantity));
                    // Earnings are sold quantity times price each. For example, 3 sold at 25 gives
                    // 75.
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.earnings", l.soldQuantity * l.priceEach, l.currencyGroup.toUpperCase()));
                    if (l.startTime != null && l.startTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(l.startTime.getTime())));
                    }
                    if (l.endTime != null && l.endTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(l.endTime.getTime())));
                    }
                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                    return;
                }
                visibleIdx++;
                idx++;
            }

            // Buy orders
            for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
                if (idx < myListingsScrollIndex) { idx++; continue; }
                if (visibleIdx >= 5) break;
                int rowY = startY + visibleIdx * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    // A buy order holds only an item id, so a default instance of that item
                    // supplies the name and the average-price lookup.
                    ItemStack dummy = BuiltInRegistries.ITEM.get(ResourceLocation.parse(o.itemId)).getDefaultInstance();
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.buy_order_id", o.id));
                    tooltip.add(dummy.getHoverName());
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.progress_bought", o.filledQuantity, o.quantity));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.bid_price", o.priceEach, o.currencyGroup.toUpperCase()));
                    if (o.createdAt != null && o.createdAt.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(o.createdAt.getTime())));
                    }
                    ClientAveragePriceCache.appendAveragePriceTooltip(dummy, tooltip);
                    guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                    return;
                }
                visibleIdx++;
                idx++;
            }

            // My auctions
            for (AHDatabaseManager.AuctionListing a : myAuctions) {
                if (idx < myListingsScrollIndex) { idx++; continue; }
                if (visibleIdx >= 5) break;
                int rowY = startY + visibleIdx * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    ItemStack stack = a.getItemStack();
                    List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.auction_id", a.id));
                    long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.current_bid", price, a.currencyGroup.toUpperCase()));
                    if (a.buyoutPrice > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.buyout_price", a.buyoutPrice, a.currencyGroup.toUpperCase()));
                    }
                    long secs = a.getSecondsRemaining();
                    String timeStr = secs <= 0
                            ? Component.translatable("welrolin.gui.ended").getString()
                            : Component.translatable("welrolin.gui.time_left", secs / 3600, secs % 3600 / 60).getString();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.time_remaining", timeStr));
                    if (a.startTime != null && a.startTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(a.startTime.getTime())));
                    }
                    if (a.endTime != null && a.endTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(a.endTime.getTime())));
                    }
                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                    return;
                }
                visibleIdx++;
                idx++;
            }

            // My bids
            for (AHDatabaseManager.AuctionListing a : myBids) {
                if (idx < myListingsScrollIndex) { idx++; continue; }
                if (visibleIdx >= 5) break;
                int rowY = startY + visibleIdx * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    ItemStack stack = a.getItemStack();
                    List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.auction_id", a.id));
                    // Unlike the auction rows above, this shows currentBid with no fallback to
                    // startPrice.
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.current_bid", a.currentBid, a.currencyGroup.toUpperCase()));
                    if (a.buyoutPrice > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.buyout_price", a.buyoutPrice, a.currencyGroup.toUpperCase()));
                    }
                    // The highest-bidder check compares the stored UUID with the local player's. A
                    // null bidder UUID counts as outbid.
                    boolean isHighest = a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.getInstance().player.getUUID());
                    tooltip.add(Component.translatable(isHighest ? "welrolin.gui.tooltip.status_highest" : "welrolin.gui.tooltip.status_outbid"));
                    long secs = a.getSecondsRemaining();
                    String timeStr = secs <= 0
                            ? Component.translatable("welrolin.gui.ended").getString()
                            : Component.translatable("welrolin.gui.time_left", secs / 3600, secs % 3600 / 60).getString();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.time_remaining", timeStr));
                    if (a.startTime != null && a.startTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(a.startTime.getTime())));
                    }
                    if (a.endTime != null && a.endTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(a.endTime.getTime())));
                    }
                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                    return;
                }
                visibleIdx++;
                idx++;
            }
        }

        // ── Inbox tooltips ──
        if (currentTab == 3 && !inboxMessages.isEmpty() && mouseX >= ahX + 6 && mouseX <= rowRight) {
            int maxRows = 5;
            for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                // inboxScrollIndex is an item offset here, since each row holds one message.
                int i = inboxScrollIndex + rowIdx;
                if (i >= inboxMessages.size()) break;
                int rowY = startY + rowIdx * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    AHDatabaseManager.InboxMessage m = inboxMessages.get(i);
                    // An inbox message with item data shows the item. Otherwise it shows a
                    // currency reward if the amount is positive. A message with neither gets no
                    // custom tooltip.
                    if (m.itemSnbt != null && !m.itemSnbt.isEmpty()) {
                        ItemStack stack = AHDatabaseManager.snbtToItem(m.itemSnbt);
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                        if (m.isClaimed) {
                            tooltip.add(Component.translatable("welrolin.gui.claimed"));
                        } else {
                            tooltip.add(Component.translatable("welrolin.gui.click_to_claim"));
                            // Relist details appear only on unclaimed messages with a positive
                            // relist price.
                            if (m.relistPrice > 0) {
                                tooltip.add(Component.translatable("welrolin.gui.tooltip.relist_info", m.relistPrice, m.relistCurrency.toUpperCase(), m.relistDuration));
                            }
                        }
                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                        return;
                    } else if (m.currencyAmount > 0) {
                        List<Component> tooltip = new ArrayList<>();
                        tooltip.add(Component.translatable("welrolin.gui.reward", m.currencyAmount, m.currencyGroup));
                        if (m.isClaimed) {
                            tooltip.add(Component.translatable("welrolin.gui.claimed"));
                        } else {
                            tooltip.add(Component.translatable("welrolin.gui.click_to_claim"));
                        }
                        guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // ── Server orders tooltips ──
        if (currentTab == 4 && (!isAdmin() || adminSubTab == 0) && !serverOrders.isEmpty() && mouseX >= ahX + 6 && mouseX <= rowRight) {
            // Server-order rows start 2 px higher than startY and are 28 px apart, unlike the 30
            // px rows of the other lists.
            int contentY = topPos + 34;
            int maxRows = 5;
            for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                int idx = adminScrollIndex + rowIdx;
                if (idx >= serverOrders.size()) break;
                int rowY = contentY + rowIdx * 28;
                if (mouseY >= rowY && mouseY <= rowY + 26) {
                    // The entry string is parsed again on every hovered frame. An entry whose
                    // stack comes out empty gets no tooltip.
                    ServerOrderEntry so = parseServerOrder(serverOrders.get(idx));
                    if (!so.stack.isEmpty()) {
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(so.stack));
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.listing_id", so.id));
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.price_each", so.price, so.currency.toUpperCase()));
                        ClientAveragePriceCache.appendAveragePriceTooltip(so.stack, tooltip);
                        guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // ── Admin: Audit tooltips ──
        if (currentTab == 4 && isAdmin() && adminSubTab == 3 && !adminAuditLogs.isEmpty() && mouseX >= ahX + 6 && mouseX <= rowRight) {
            // Audit rows are shorter, so 7 rows fit at 20 px apart, starting from the same top as
            // server orders.
            int contentY = topPos + 34;
            int maxRows = 7;
            for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                int idx = adminScrollIndex + rowIdx;
                if (idx >= adminAuditLogs.size()) break;
                int rowY = contentY + rowIdx * 20;
                if (mouseY >= rowY && mouseY <= rowY + 18) {
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal(adminAuditLogs.get(idx)));
                    guiGraphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                    return;
                }
            }
        }

        // This is reached only when no custom region above matched.
        super.renderTooltip(guiGraphics, mouseX, mouseY);
    }

}
