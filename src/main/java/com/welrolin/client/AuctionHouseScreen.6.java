package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.WarehouseTheme;
import com.rpgwarehouse.storage.config.ModConfig;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * This is the auction house container screen. This part draws the modal popups selected by
 * activeOverlay and the category and currency dropdowns.
 */
public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {
    /**
     * The category dropdown is drawn only while this is 0 or 1.
     */
    private int currentTab = 0;
    private Button btnCategoryFilter;
    private final List<String> categories = new ArrayList<>();

    private int activeOverlay = 0; // 0: None, 1: ListItem, 2: Confirmation, 3: Purchase Confirm, 4: Place Buy Order, 5: Buy Order Confirm, 6: New Order Selection, 7: Fulfill BuyOrder, 8: ListAuctionPopup, 9: AuctionConfirm, 10: BidPopup, 11: Admin Set Price/Complete, 12: Admin Server Order, 13: Create Category, 14: Assign Category

    /**
     * This is used by the purchase (3) and fulfil (7) popups, and both check it for null before
     * drawing details.
     */
    private AHDatabaseManager.Listing selectedListing;
    /**
     * This is the inventory slot whose item is being listed, ordered or sold into a buy order.
     */
    private Slot selectedListingSlot;
    private EditBox priceInput;
    private EditBox buyoutInput; // Optional buyout price input for auction listings
    /**
     * This feeds both the hours button and the listing fee; for example, 24 hours times the
     * per-hour fee.
     */
    private int listingDurationHours = 24;
    private boolean listAnonymously = false;

    private EditBox buyOrderItemField;
    private EditBox buyOrderQtyField;
    private EditBox buyOrderPriceField;
    /**
     * This is shared by the purchase (3) and fulfil (7) popups, and their clamping can overwrite
     * what was typed.
     */
    private EditBox purchaseQtyField;
    
    /**
     * The bid popup (10) draws its details only when this is set.
     */
    private AHDatabaseManager.AuctionListing selectedAuction;

    private boolean autoRefill = false;

    // Admin Local Config Fields
    private String adminSelectedCategory = "Weapons";
    /**
     * This is shown as the description line in the admin price popup (11), cut to fit.
     */
    private String adminModOrderLabel = "";
    /**
     * false means the server order is a sell order, and true means it is a buy order.
     */
    private boolean adminServerOrderBuyType = false;

    /**
     * The category dropdown is never placed to the left of this width plus 4 px.
     */
    private int warehouseWidth;
    /**
     * The chosen currency is shown in the listing and order popups and is used for the average
     * price lookup.
     */
    private String selectedCurrency = "c";
    /**
     * The currency list is drawn only while overlay 1, 4, 8 or 12 is open.
     */
    private boolean currencyDropdownOpen = false;

    private boolean categoryDropdownOpen = false;

    private void renderOverlays(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The pose is pushed here and popped at the very end of the method. A return added in
        // between would leave the pose stack unbalanced for the rest of the frame.
        g.pose().pushPose();
        // Raising the depth by 300 draws the dimming, popups and dropdowns in front of the slots
        // and items already drawn at lower depth.
        g.pose().translate(0, 0, 300);
        
        // These two sizes only fix the shared origin (x, y). Taller popups (135, 138 or 110 high)
        // reuse this origin and so reach further down than up. Overlays 4, 11 and 12 centre their
        // own boxes instead.
        int popupW = 200;
        int popupH = 100;
        int x = leftPos + imageWidth / 2 - popupW / 2;
        int y = topPos + imageHeight / 2 - popupH / 2;

        // The whole screen is dimmed whenever any popup is open, before the popup itself is drawn.
        if (activeOverlay != 0) {
            // Screen dimming behind the popup (0xD0000000 is semi-transparent black)
            g.fill(0, 0, this.width, this.height, 0xD0000000);
        }

        if (activeOverlay == 1) {
            // List Item Popup in Market
            int popW = 200;
            int popH = 135;
            drawMinecraftPanel(g, x, y, popW, popH);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.list_item_market"), x + popW/2, y + 8, WarehouseTheme.activeTheme.textColor);
            
            // Item display
            ItemStack stack = selectedListingSlot.getItem();
            // Overlays 1, 2, 4, 5, 8 and 9 read selectedListingSlot without a null check, so it
            // must be set before any of them is opened.
            g.renderFakeItem(stack, x + 15, y + 25);
            g.renderItemDecorations(font, stack, x + 15, y + 25);
            g.drawString(font, stack.getHoverName().getString(), x + 38, y + 29, WarehouseTheme.activeTheme.textColor, false);
            
            // Price Input - per item
            g.drawString(font, Component.translatable("welrolin.gui.price_each"), x + 15, y + 50, WarehouseTheme.activeTheme.textColor, false);
            // priceInput is shared by overlays 1, 8, 10, 11 and 12. It is moved and resized on
            // every frame, and its text carries over when the popup changes.
            priceInput.setX(x + 80);
            priceInput.setY(y + 48);
            priceInput.setWidth(50);
            priceInput.render(g, mouseX, mouseY, partialTick);
            drawMinecraftButton(g, x + 135, y + 48, 50, 12, true);
            g.drawCenteredString(font, selectedCurrency, x + 160, y + 50, 0xFFFFFF);

            // === Average Price Indicator ===
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // Averages are looked up by item registry id and the currently chosen currency. Any
            // value of 0 or less is treated as "no data".
            double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
            if (avgPrice > 0) {
                // The hint range is half to one and a half times the average, with the floor
                // clamped to 1. An average of 10 gives 5 to 15. An average of 1.2 gives floor(0.6)
                // = 0, raised to 1, and ceil(1.8) = 2.
                long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.5));
                long maxPrice = (long) Math.ceil(avgPrice * 1.5);
                String avgText = Component.translatable("welrolin.gui.avg_price_range", avgPrice, minPrice, maxPrice).getString();
                g.drawString(font, avgText, x + 15, y + 68, 0x664400, false);
            } else {
                g.drawString(font, Component.translatable("welrolin.gui.avg_price_none"), x + 15, y + 68, WarehouseTheme.activeTheme.textInactiveColor, false);
            }

            
            // Duration Selector
            drawMinecraftButton(g, x + 15, y + 82, 80, 14, true);
            // Button text is drawn 3 px below the button top, which centres it within the 14 px
            // button.
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.hours", listingDurationHours), x + 15, y + 82, 80, y + 85, 0xFFFFFF);

            // Anonymous Toggle
            drawMinecraftButton(g, x + 100, y + 82, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable(listAnonymously ? "welrolin.gui.anonymous" : "welrolin.gui.public"), x + 100, y + 82, 80, y + 85, 0xFFFFFF);

            // Auto Refill Toggle
            drawMinecraftButton(g, x + 15, y + 98, 165, 14, true);
            drawScrollingButtonString(g, Component.translatable(autoRefill ? "welrolin.gui.auto_refill_on" : "welrolin.gui.auto_refill_off"), x + 15, y + 98, 165, y + 101, autoRefill ? 0xFF55FF55 : 0xFFFF5555);

            
            // Confirm/Cancel
            drawMinecraftButton(g, x + 15, y + 116, 80, 12, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.next"), x + 15, y + 116, 80, y + 118, 0xFFFFFF);
            drawMinecraftButton(g, x + 100, y + 116, 80, 12, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x + 100, y + 116, 80, y + 118, 0xFFFFFF);
        } else if (activeOverlay == 2) {
            // Listing Confirm Sale Confirmation
            int popW = 200;
            int popH = 100;
            drawMinecraftPanel(g, x, y, popW, popH);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.confirm_listing_title"), x + popW/2, y + 8, WarehouseTheme.activeTheme.textColor);
            
            ItemStack stack = selectedListingSlot.getItem();
            // This expects priceInput to already hold a whole number. A blank or non-numeric value
            // makes parseLong throw while the frame is drawn.
            long price = Long.parseLong(priceInput.getValue());
            // The fee is the duration times the per-hour fee, rounded up to a whole amount. For
            // example, a product of 7.2 is charged as 8.
            long fee = (long) Math.ceil(listingDurationHours * ModConfig.get().listingFeePerHour);
            List<String> text = new java.util.ArrayList<>();
            text.add(Component.translatable("welrolin.gui.confirm_listing_question", stack.getHoverName(), stack.getCount()).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_price", price, selectedCurrency).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_duration", listingDurationHours).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_fee", fee, selectedCurrency).getString());
            
            for (int i=0; i<text.size(); i++) {
                // Lines are spaced 11 px apart, starting 25 px below the top of the popup.
                g.drawCenteredString(font, text.get(i), x + popW/2, y + 25 + (i*11), WarehouseTheme.activeTheme.textColor);
            }
            
            drawMinecraftButton(g, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.confirm"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);
            drawMinecraftButton(g, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);
        } else if (activeOverlay == 3) {
            // Purchase Confirmation
            int popW = 200;
            int popH = 100;
            drawMinecraftPanel(g, x, y, popW, popH);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.confirm_purchase_title"), x + popW/2, y + 8, WarehouseTheme.activeTheme.textColor);
            
            if (selectedListing != null) {
                ItemStack stack = selectedListing.getItemStack();
                int qtyToBuy = 1;
                // An empty or non-numeric field keeps the default of 1.
                try { qtyToBuy = Integer.parseInt(purchaseQtyField.getValue()); } catch(NumberFormatException ignored) {}
                int maxAvailable = selectedListing.quantity - selectedListing.soldQuantity;
                // A server order that is not a buy order has no stock limit. The remaining count
                // is ignored and only the lower bound of 1 applies.
                boolean isInfinite = selectedListing.isServerOrder && !selectedListing.isBuyOrder;
                
                // An over-large quantity is clamped, and the field is rewritten so the player sees
                // the cap. A value below 1 is only corrected for this frame. Because of the
                // else-if, a listing with nothing left (maxAvailable 0) gives a quantity of 0, not
                // 1.
                if (!isInfinite && qtyToBuy > maxAvailable) {
                    qtyToBuy = maxAvailable;
                    purchaseQtyField.setValue(String.valueOf(maxAvailable));
                } else if (qtyToBuy < 1) {
                    qtyToBuy = 1;
                }
                
                // The chosen quantity, after clamping, times the price of each item gives the
                // total shown below.
                long total = qtyToBuy * selectedListing.priceEach;
                
                g.drawCenteredString(font, Component.translatable("welrolin.gui.confirm_purchase_item", stack.getHoverName()), x + popW/2, y + 22, WarehouseTheme.activeTheme.textColor);
                g.drawCenteredString(font, Component.translatable("welrolin.gui.confirm_purchase_price", selectedListing.priceEach, selectedListing.currencyGroup), x + popW/2, y + 33, WarehouseTheme.activeTheme.textColor);
                
                // The label is cut to 76 px so it ends before the quantity field at x+95.
                String qtyBuyLabel = font.plainSubstrByWidth(Component.translatable("welrolin.gui.qty_to_buy").getString(), 76);
                // This is the same test as isInfinite. Uncapped orders get a 65 px field and no "/
                // max" text. Capped listings get a 40 px field followed by the remaining count.
                if (selectedListing.isServerOrder && !selectedListing.isBuyOrder) {
                    // Infinite server order: wider qty input field for large quantities
                    g.drawString(font, qtyBuyLabel, x + 15, y + 48, WarehouseTheme.activeTheme.textColor, false);
                    purchaseQtyField.setX(x + 95);
                    purchaseQtyField.setY(y + 46);
                    purchaseQtyField.setWidth(65);
                    purchaseQtyField.render(g, mouseX, mouseY, partialTick);
                } else {
                    // Normal capped listing: show max available as plain text
                    g.drawString(font, qtyBuyLabel, x + 15, y + 48, WarehouseTheme.activeTheme.textColor, false);
                    purchaseQtyField.setX(x + 95);
                    purchaseQtyField.setY(y + 46);
                    purchaseQtyField.setWidth(40);
                    purchaseQtyField.render(g, mouseX, mouseY, partialTick);
                    g.drawString(font, "/ " + maxAvailable, x + 140, y + 48, 0x606060, false);
                }
                
                g.drawCenteredString(font, Component.translatable("welrolin.gui.confirm_purchase_total", total, selectedListing.currencyGroup), x + popW/2, y + 64, WarehouseTheme.activeTheme.textColor);
            }
            
            drawMinecraftButton(g, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.buy_now"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);
            drawMinecraftButton(g, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);
        } else if (activeOverlay == 4) {
            // Place Buy Order Popup
            int w_buy = 230;
            int h_buy = 100;
            int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
            int y_buy = topPos + imageHeight / 2 - h_buy / 2;
            drawMinecraftPanel(g, x_buy, y_buy, w_buy, h_buy);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.place_buy_order_title"), x_buy + w_buy/2, y_buy + 8, WarehouseTheme.activeTheme.textColor);
            
            ItemStack stack = selectedListingSlot.getItem();
            g.renderFakeItem(stack, x_buy + 15, y_buy + 22);
            g.renderItemDecorations(font, stack, x_buy + 15, y_buy + 22);
            g.drawString(font, stack.getHoverName().getString(), x_buy + 38, y_buy + 26, WarehouseTheme.activeTheme.textColor, false);
            
            g.drawString(font, Component.translatable("welrolin.gui.qty"), x_buy + 15, y_buy + 45, WarehouseTheme.activeTheme.textColor, false);
            buyOrderQtyField.setX(x_buy + 40);
            buyOrderQtyField.setY(y_buy + 43);
            buyOrderQtyField.setWidth(30);
            buyOrderQtyField.render(g, mouseX, mouseY, partialTick);

            g.drawString(font, Component.translatable("welrolin.gui.price_each"), x_buy + 76, y_buy + 45, WarehouseTheme.activeTheme.textColor, false);
            buyOrderPriceField.setX(x_buy + 132);
            buyOrderPriceField.setY(y_buy + 43);
            buyOrderPriceField.setWidth(45);
            buyOrderPriceField.render(g, mouseX, mouseY, partialTick);
            
            drawMinecraftButton(g, x_buy + 182, y_buy + 43, 35, 12, true);
            g.drawCenteredString(font, selectedCurrency, x_buy + 200, y_buy + 45, 0xFFFFFF);
            
            drawMinecraftButton(g, x_buy + 15, y_buy + 75, 95, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.next"), x_buy + 15, y_buy + 75, 95, y_buy + 78, 0xFFFFFF);
            drawMinecraftButton(g, x_buy + 120, y_buy + 75, 95, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x_buy + 120, y_buy + 75, 95, y_buy + 78, 0xFFFFFF);
        } else if (activeOverlay == 5) {
            // Buy Order Confirmation
            int popW = 200;
            int popH = 100;
            drawMinecraftPanel(g, x, y, popW, popH);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.confirm_buy_order_title"), x + popW/2, y + 8, WarehouseTheme.activeTheme.textColor);
            
            ItemStack stack = selectedListingSlot.getItem();
            // Both fields must already hold valid numbers, because either parse throws on blank or
            // non-numeric text.
            int qty = Integer.parseInt(buyOrderQtyField.getValue());
            long price = Long.parseLong(buyOrderPriceField.getValue());
            // qty is an int but price is a long, so the product is computed as a long. For
            // example, 1,000 items at 5,000,000 each gives 5,000,000,000 without wrapping at the
            // int limit.
            long total = qty * price;
            
            List<String> text = new java.util.ArrayList<>();
            text.add(Component.translatable("welrolin.gui.confirm_buy_order_question", stack.getHoverName()).getString());
            text.add(Component.translatable("welrolin.gui.confirm_buy_order_details", qty, price, selectedCurrency).getString());
            text.add(Component.translatable("welrolin.gui.confirm_buy_order_total", total, selectedCurrency).getString());
            
            for (int i=0; i<text.size(); i++) {
                g.drawCenteredString(font, text.get(i), x + popW/2, y + 28 + (i*12), WarehouseTheme.activeTheme.textColor);
            }
            
            drawMinecraftButton(g, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.place_order"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);
            drawMinecraftButton(g, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);
        } else if (activeOverlay == 6) {
            // Item Selection Popup (Listing Type)
            // Thicker grey outer border
            int w = 200;
            int h = 120;
            int aeX = x;
            int aeY = y;
            
            int outerC = 0xFF8B8B8B;
            // The grey fill extends 2 px beyond every side of the panel and forms its thicker
            // border.
            g.fill(aeX - 2, aeY - 2, aeX + w + 2, aeY + h + 2, outerC);
            drawMinecraftPanel(g, aeX, aeY, w, h);
            
            g.drawCenteredString(font, Component.translatable("welrolin.gui.new_order_title"), x + w / 2, y + 8, WarehouseTheme.activeTheme.textColor);
            
            // Render targeted item icon
            ItemStack stack = selectedListingSlot != null ? selectedListingSlot.getItem() : ItemStack.EMPTY;
            if (!stack.isEmpty()) {
                g.renderFakeItem(stack, x + w / 2 - 8, y + 22);
                String itemName = stack.getHoverName().getString();
                String truncItemName = font.plainSubstrByWidth(itemName, w - 40);
                // "..." is added only when the name was actually cut down to 160 px (w - 40).
                if (truncItemName.length() < itemName.length()) {
                    truncItemName = truncItemName + "...";
                }
                g.drawCenteredString(font, truncItemName, x + w / 2, y + 42, WarehouseTheme.activeTheme.textColor);
            }
            g.drawCenteredString(font, Component.translatable("welrolin.gui.choose_listing_type"), x + w / 2, y + 55, WarehouseTheme.activeTheme.textInactiveColor);
            
            // Standard Minecraft-style buttons
            // Left column
            drawMinecraftButton(g, x + 10, y + 68, 85, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.sell_listing_btn"), x + 10, y + 68, 85, y + 71, 0xFFFF9900);

            drawMinecraftButton(g, x + 10, y + 86, 85, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.auction_btn"), x + 10, y + 86, 85, y + 89, 0xFFFFD700);

            // Right column
            drawMinecraftButton(g, x + 105, y + 68, 85, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.buy_order_btn"), x + 105, y + 68, 85, y + 71, 0xFF55FF55);

            drawMinecraftButton(g, x + 105, y + 86, 85, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel_btn"), x + 105, y + 86, 85, y + 89, 0xFFFF5555);
        } else if (activeOverlay == 7) {
            // Fulfill Buy Order
            int popW = 200;
            int popH = 100;
            drawMinecraftPanel(g, x, y, popW, popH);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.fulfill_buy_order_title"), x + popW/2, y + 8, WarehouseTheme.activeTheme.textColor);
            
            if (selectedListing != null && selectedListingSlot != null) {
                ItemStack stack = selectedListingSlot.getItem();
                long price = selectedListing.priceEach;
                String currency = selectedListing.currencyGroup;
                
                // Server orders are limited only by how many items the selected slot holds. Player
                // orders are also limited by what is still wanted (quantity minus soldQuantity).
                int maxAvailable = selectedListing.isServerOrder ? stack.getCount() : Math.min(stack.getCount(), selectedListing.quantity - selectedListing.soldQuantity);
                int qtyToFulfill = 1;
                try { qtyToFulfill = Integer.parseInt(purchaseQtyField.getValue()); } catch(NumberFormatException ignored) {}
                // If the slot is empty, maxAvailable is 0 and the quantity stays 0. In that case
                // the earnings line shows 0.
                if (qtyToFulfill > maxAvailable) {
                    qtyToFulfill = maxAvailable;
                    purchaseQtyField.setValue(String.valueOf(maxAvailable));
                } else if (qtyToFulfill < 1) {
                    qtyToFulfill = 1;
                }
                
                // This is int times long, so it is computed in long. For example, 64 at 250 each
                // gives 16,000.
                long totalEarnings = qtyToFulfill * price;
                

                // The label is cut to 76 px so that, starting at x+15, it ends before the quantity
                // field at x+95.
                String qtySellLabel = font.plainSubstrByWidth(Component.translatable("welrolin.gui.qty_to_sell").getString(), 76);
                g.drawString(font, qtySellLabel, x + 15, y + 42, WarehouseTheme.activeTheme.textColor, false);
                purchaseQtyField.setX(x + 95);
                purchaseQtyField.setY(y + 40);
                purchaseQtyField.setWidth(40);
                purchaseQtyField.render(g, mouseX, mouseY, partialTick);
                g.drawString(font, "/ " + maxAvailable, x + 140, y + 42, 0x606060, false);
                
                g.drawCenteredString(font, Component.translatable("welrolin.gui.fulfill_buy_order_earnings", totalEarnings, currency), x + popW/2, y + 60, WarehouseTheme.activeTheme.textColor);
            }
            
            drawMinecraftButton(g, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.fulfill"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);
            drawMinecraftButton(g, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);
        } else if (activeOverlay == 8) {
            // List Auction Popup
            int popW = 200, popH = 138;
            drawMinecraftPanel(g, x, y, popW, popH);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.list_item_auction"), x + popW/2, y + 8, WarehouseTheme.activeTheme.textColor);
            
            ItemStack stack = selectedListingSlot.getItem();
            g.renderFakeItem(stack, x + 15, y + 23);
            g.renderItemDecorations(font, stack, x + 15, y + 23);
            g.drawString(font, stack.getHoverName().getString(), x + 38, y + 27, WarehouseTheme.activeTheme.textColor, false);
            
            g.drawString(font, Component.translatable("welrolin.gui.start_price"), x + 15, y + 45, WarehouseTheme.activeTheme.textColor, false);
            priceInput.setX(x + 80);
            priceInput.setY(y + 43);
            priceInput.setWidth(50);
            priceInput.render(g, mouseX, mouseY, partialTick);
            drawMinecraftButton(g, x + 135, y + 43, 50, 12, true);
            g.drawCenteredString(font, selectedCurrency, x + 160, y + 45, 0xFFFFFF);

            // === Buyout Price Field ===
            if (ModConfig.get().allowAuctionBuyout && buyoutInput != null) {
                g.drawString(font, Component.translatable("welrolin.gui.buyout_price"), x + 15, y + 61, WarehouseTheme.activeTheme.textColor, false);
                buyoutInput.setX(x + 80);
                buyoutInput.setY(y + 59);
                buyoutInput.setWidth(50);
                buyoutInput.render(g, mouseX, mouseY, partialTick);
                // §7 is Minecraft's grey formatting code, marking the buyout as optional.
                g.drawString(font, "§7(Opt)", x + 135, y + 61, 0x888888, false);
            }

            // === Average Price Indicator for Auction ===
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
            if (avgPrice > 0) {
                long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.5));
                long maxPrice = (long) Math.ceil(avgPrice * 1.5);
                String avgText = Component.translatable("welrolin.gui.avg_price_range", avgPrice, minPrice, maxPrice).getString();
                g.drawString(font, avgText, x + 15, y + 77, 0x664400, false);
            } else {
                g.drawString(font, Component.translatable("welrolin.gui.avg_price_none"), x + 15, y + 77, WarehouseTheme.activeTheme.textInactiveColor, false);
            }

            
            // Duration Selector
            drawMinecraftButton(g, x + 15, y + 92, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.hours", listingDurationHours), x + 15, y + 92, 80, y + 95, 0xFFFFFF);

            // Anonymous Toggle
            drawMinecraftButton(g, x + 100, y + 92, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable(listAnonymously ? "welrolin.gui.anonymous" : "welrolin.gui.public"), x + 100, y + 92, 80, y + 95, 0xFFFFFF);
            
            // Confirm/Cancel
            drawMinecraftButton(g, x + 15, y + 114, 80, 12, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.next"), x + 15, y + 114, 80, y + 116, 0xFFFFFF);
            drawMinecraftButton(g, x + 100, y + 114, 80, 12, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x + 100, y + 114, 80, y + 116, 0xFFFFFF);
        } else if (activeOverlay == 9) {
            // Auction Confirmation
            int popW = 200, popH = 110;
            drawMinecraftPanel(g, x, y, popW, popH);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.confirm_auction_title"), x + popW/2, y + 8, WarehouseTheme.activeTheme.textColor);
            
            ItemStack stack = selectedListingSlot.getItem();
            long price = Long.parseLong(priceInput.getValue());
            // Read buyout if enabled
            long buyoutPrice = 0;
            // The buyout is optional. A blank field, a non-numeric value or a negative number all
            // end up as 0, which means no buyout line is shown.
            if (ModConfig.get().allowAuctionBuyout && buyoutInput != null && !buyoutInput.getValue().trim().isEmpty()) {
                try { buyoutPrice = Math.max(0, Long.parseLong(buyoutInput.getValue().trim())); } catch(NumberFormatException ignored) {}
            }
            // This uses the same fee rule as the market listing confirmation, so both show the
            // same charge for the same duration.
            long fee = (long) Math.ceil(listingDurationHours * ModConfig.get().listingFeePerHour);
            
            java.util.List<String> text = new java.util.ArrayList<>();
            text.add(Component.translatable("welrolin.gui.confirm_auction_question", stack.getHoverName(), stack.getCount()).getString());
            text.add(Component.translatable("welrolin.gui.confirm_auction_price", price, selectedCurrency).getString());
            if (buyoutPrice > 0) {
                text.add(Component.translatable("welrolin.gui.confirm_auction_buyout", buyoutPrice, selectedCurrency).getString());
            }
            text.add(Component.translatable("welrolin.gui.confirm_listing_duration", listingDurationHours).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_fee", fee, selectedCurrency).getString());
            
            for (int i=0; i<text.size(); i++) {
                // The list has four or five lines at 11 px spacing. The fifth starts at y+66,
                // which stays above the buttons at y+86.
                g.drawCenteredString(font, text.get(i), x + popW/2, y + 22 + (i*11), WarehouseTheme.activeTheme.textColor);
            }
            
            drawMinecraftButton(g, x + 15, y + 86, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.confirm"), x + 15, y + 86, 80, y + 89, 0xFF55FF55);
            drawMinecraftButton(g, x + 105, y + 86, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x + 105, y + 86, 80, y + 89, 0xFFFF5555);
        } else if (activeOverlay == 10) {
            // Place Bid Popup
            int popW = 200, popH = 100;
            drawMinecraftPanel(g, x, y, popW, popH);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.place_bid_title"), x + popW/2, y + 8, WarehouseTheme.activeTheme.textColor);
            
            if (selectedAuction != null) {
                ItemStack stack = selectedAuction.getItemStack();
                g.renderFakeItem(stack, x + 15, y + 22);
                g.renderItemDecorations(font, stack, x + 15, y + 22);
                g.drawString(font, stack.getHoverName().getString(), x + 38, y + 26, WarehouseTheme.activeTheme.textColor, false);
                
                // With no bids yet, the current value shown is the start price, and the start
                // price itself is the minimum bid. Once there is a bid, the next bid must exceed
                // it by the configured increment. For example, a bid of 150 with an increment of 5
                // requires 155.
                long current = selectedAuction.currentBid > 0 ? selectedAuction.currentBid : selectedAuction.startPrice;
                long minBid = selectedAuction.currentBid > 0 ? current + ModConfig.get().minBidIncrement : selectedAuction.startPrice;
                
                g.drawString(font, Component.translatable("welrolin.gui.place_bid_current", current, selectedAuction.currencyGroup), x + 15, y + 42, WarehouseTheme.activeTheme.textColor, false);
                g.drawString(font, Component.translatable("welrolin.gui.place_bid_min", minBid, selectedAuction.currencyGroup), x + 15, y + 54, WarehouseTheme.activeTheme.textColor, false);
                
                g.drawString(font, Component.translatable("welrolin.gui.your_bid"), x + 15, y + 68, WarehouseTheme.activeTheme.textColor, false);
                priceInput.setX(x + 75);
                priceInput.setY(y + 66);
                priceInput.setWidth(60);
                priceInput.render(g, mouseX, mouseY, partialTick);
                g.drawString(font, selectedAuction.currencyGroup, x + 140, y + 68, WarehouseTheme.activeTheme.textColor, false);
            }
            
            drawMinecraftButton(g, x + 15, y + 80, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.bid"), x + 15, y + 80, 80, y + 83, 0xFF55FF55);
            drawMinecraftButton(g, x + 105, y + 80, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x + 105, y + 80, 80, y + 83, 0xFFFF5555);
        } else if (activeOverlay == 11) {
            // Admin Set Price / Action Popup
            int w_mod = 210;
            int h_mod = 112;
            int x_mod = leftPos + imageWidth / 2 - w_mod / 2;
            int y_mod = topPos + imageHeight / 2 - h_mod / 2;
            drawMinecraftPanel(g, x_mod, y_mod, w_mod, h_mod);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.admin_set_price_title"), x_mod + w_mod / 2, y_mod + 8, 0xFFFFFF);

            // Info description
            g.drawString(font, font.plainSubstrByWidth(adminModOrderLabel, w_mod - 24), x_mod + 12, y_mod + 24, WarehouseTheme.activeTheme.textColor, false);

            // Price edit field
            g.drawString(font, Component.translatable("welrolin.gui.price_each"), x_mod + 12, y_mod + 42, WarehouseTheme.activeTheme.textColor, false);
            priceInput.setX(x_mod + 72);
            priceInput.setY(y_mod + 40);
            priceInput.setWidth(66);
            priceInput.render(g, mouseX, mouseY, partialTick);

            // Set Price Button
            drawMinecraftButton(g, x_mod + 142, y_mod + 39, 56, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.admin_btn_set_price"), x_mod + 142, y_mod + 39, 56, y_mod + 42, 0xFFFFFF55);

            // Fulfill & Cancel Buttons
            drawMinecraftButton(g, x_mod + 12, y_mod + 62, 90, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.admin_btn_complete"), x_mod + 12, y_mod + 62, 90, y_mod + 65, 0xFF55FF55);

            drawMinecraftButton(g, x_mod + 108, y_mod + 62, 90, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.admin_btn_force_cancel"), x_mod + 108, y_mod + 62, 90, y_mod + 65, 0xFFFF5555);

            // Close
            drawMinecraftButton(g, x_mod + 65, y_mod + 86, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x_mod + 65, y_mod + 86, 80, y_mod + 89, 0xFFFFFF);
        } else if (activeOverlay == 12) {
            // Admin Server Order Creation Overlay
            int w_srv = 230;
            int h_srv = 110;
            int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
            int y_srv = topPos + imageHeight / 2 - h_srv / 2;
            drawMinecraftPanel(g, x_srv, y_srv, w_srv, h_srv);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.admin_create_server_order_title"), x_srv + w_srv / 2, y_srv + 8, 0xFFFFFF);

            // Item ID Search/Input
            g.drawString(font, Component.translatable("welrolin.gui.item_id"), x_srv + 10, y_srv + 26, WarehouseTheme.activeTheme.textColor, false);
            // buyOrderItemField is shared. It holds an item id here and in overlay 14, and a
            // category name in overlay 13.
            buyOrderItemField.setX(x_srv + 60);
            buyOrderItemField.setY(y_srv + 24);
            buyOrderItemField.setWidth(155);
            buyOrderItemField.render(g, mouseX, mouseY, partialTick);

            // Price & Currency
            g.drawString(font, Component.translatable("welrolin.gui.price_each"), x_srv + 10, y_srv + 46, WarehouseTheme.activeTheme.textColor, false);
            priceInput.setX(x_srv + 75);
            priceInput.setY(y_srv + 44);
            priceInput.setWidth(75);
            priceInput.render(g, mouseX, mouseY, partialTick);

            drawMinecraftButton(g, x_srv + 155, y_srv + 44, 60, 12, true);
            // The " v" marks the currency button as a dropdown.
            g.drawCenteredString(font, selectedCurrency + " v", x_srv + 185, y_srv + 46, 0xFFFFFF);

            // Sell / Buy type toggle
            drawMinecraftButton(g, x_srv + 10, y_srv + 64, 205, 14, true);
            Component modeToggle = adminServerOrderBuyType ? Component.translatable("welrolin.gui.admin_order_type_buy") : Component.translatable("welrolin.gui.admin_order_type_sell");
            drawScrollingButtonString(g, modeToggle, x_srv + 10, y_srv + 64, 205, y_srv + 67, adminServerOrderBuyType ? 0xFF55FFFF : 0xFF55FF55);

            // Control Buttons
            drawMinecraftButton(g, x_srv + 15, y_srv + 86, 95, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.confirm"), x_srv + 15, y_srv + 86, 95, y_srv + 89, 0xFF55FF55);

            drawMinecraftButton(g, x_srv + 120, y_srv + 86, 95, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x_srv + 120, y_srv + 86, 95, y_srv + 89, 0xFFFF5555);
        } else if (activeOverlay == 13) {
            // Admin Create Category Popup
            drawMinecraftPanel(g, x, y, 200, 92);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.admin_new_category_title"), x + 100, y + 8, 0xFFFFFF);

            g.drawString(font, Component.translatable("welrolin.gui.admin_category_name"), x + 15, y + 28, WarehouseTheme.activeTheme.textColor, false);
            buyOrderItemField.setX(x + 15);
            buyOrderItemField.setY(y + 42);
            buyOrderItemField.setWidth(170);
            buyOrderItemField.render(g, mouseX, mouseY, partialTick);

            // Create & Cancel Buttons
            drawMinecraftButton(g, x + 15, y + 66, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.confirm"), x + 15, y + 66, 80, y + 69, 0xFF55FF55);

            drawMinecraftButton(g, x + 105, y + 66, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x + 105, y + 66, 80, y + 69, 0xFFFF5555);
        } else if (activeOverlay == 14) {
            // Admin Assign Item to Category
            drawMinecraftPanel(g, x, y, 200, 96);
            g.drawCenteredString(font, Component.translatable("welrolin.gui.admin_assign_category_title", adminSelectedCategory), x + 100, y + 8, 0xFFFFFF);

            g.drawString(font, Component.translatable("welrolin.gui.item_id"), x + 15, y + 28, WarehouseTheme.activeTheme.textColor, false);
            buyOrderItemField.setX(x + 15);
            buyOrderItemField.setY(y + 42);
            buyOrderItemField.setWidth(170);
            buyOrderItemField.render(g, mouseX, mouseY, partialTick);

            // Assign & Cancel Buttons
            drawMinecraftButton(g, x + 15, y + 68, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.confirm"), x + 15, y + 68, 80, y + 71, 0xFF55FF55);

            drawMinecraftButton(g, x + 105, y + 68, 80, 14, true);
            drawScrollingButtonString(g, Component.translatable("welrolin.gui.cancel"), x + 105, y + 68, 80, y + 71, 0xFFFF5555);
        }

        // Category Dropdown Drawing (Drawn in raised Z-layer over all inventory tabs)
        if (categoryDropdownOpen && activeOverlay == 0 && (currentTab == 0 || currentTab == 1)) {
            int width = getCategoryDropdownWidth();
            // If the filter button has not been created yet, the dropdown falls back to a fixed
            // offset from the warehouse area.
            int dropdownX = btnCategoryFilter != null ? btnCategoryFilter.getX() : leftPos + warehouseWidth + 112;
            // If the list would pass the right edge of the screen image (minus a 4 px margin), it
            // is shifted left. It never starts left of the warehouse area plus 4. For example,
            // with imageWidth 400 and width 100, a start at 320 would end at 420, so it moves back
            // to 296.
            if (dropdownX + width > leftPos + imageWidth - 4) {
                dropdownX = Math.max(leftPos + warehouseWidth + 4, leftPos + imageWidth - 4 - width);
            }
            int dropdownY = topPos + 30;
            int itemHeight = 12;
            // The height is one 12 px row per category plus 2 px padding top and bottom. An empty
            // list still draws a 4 px high panel.
            int height = categories.size() * itemHeight + 4;

            
            WarehouseTheme theme = WarehouseTheme.activeTheme;
            drawMinecraftPanel(g, dropdownX, dropdownY, width, height);
            
            for (int i = 0; i < categories.size(); i++) {
                String cat = categories.get(i);
                int itemY = dropdownY + 2 + i * itemHeight;
                boolean hovered = mouseX >= dropdownX && mouseX <= dropdownX + width && 
                                  mouseY >= itemY && mouseY <= itemY + itemHeight;
                
                if (hovered) {
                    g.fill(dropdownX + 2, itemY, dropdownX + width - 2, itemY + itemHeight, theme.panelShadow);
                }
                
                // Built-in categories are translated, custom ones are shown as typed
                Component displayName = (cat.equals("All") || cat.equals("Weapons") || cat.equals("Armor") || cat.equals("Tools") 
                    || cat.equals("Resources") || cat.equals("Blocks") || cat.equals("Uncategorized"))
                    ? Component.translatable("welrolin.category." + cat.toLowerCase()) 
                    : Component.literal(cat);
                int textColor = hovered ? theme.textActiveColor : theme.textColor;
                g.drawString(font, displayName, dropdownX + 6, itemY + 2, textColor, false);
            }
        }

        // Currency Dropdown Drawing (Drawn in raised Z-layer over standard popups)
        if (currencyDropdownOpen && (activeOverlay == 1 || activeOverlay == 4 || activeOverlay == 8 || activeOverlay == 12)) {
            // Each currency dropdown opens directly under its own currency button, so these
            // offsets must move with the buttons. Overlay 4's button spans y_buy+43 to y_buy+55.
            // Overlay 12's spans y_srv+44 to y_srv+56. Overlay 1's spans y+48 to y+60, and overlay
            // 8's spans y+43 to y+55.
            int dropdownX, dropdownY;
            if (activeOverlay == 4) {
                // These numbers repeat the box size and centring of overlay 4. If the popup is
                // resized there, they must change here too.
                int w_buy = 230;
                int h_buy = 100;
                int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
                int y_buy = topPos + imageHeight / 2 - h_buy / 2;
                // Starting at x_buy+157 with a width of 60, the list ends at x_buy+217. That
                // matches the right edge of the currency button (182 + 35).
                dropdownX = x_buy + 157;
                dropdownY = y_buy + 55;
            } else if (activeOverlay == 12) {
                // These numbers repeat the box size and centring of overlay 12 and must stay in
                // step with it.
                int w_srv = 230;
                int h_srv = 110;
                int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
                int y_srv = topPos + imageHeight / 2 - h_srv / 2;
                dropdownX = x_srv + 155;
                dropdownY = y_srv + 56;
            } else {
                dropdownX = x + 135;
                dropdownY = activeOverlay == 8 ? y + 55 : y + 60;
            }
            
            List<String> currencies = getCurrencyTypes();
            int itemHeight = 12;
            int height = currencies.size() * itemHeight + 4;
            int width = 60;
            
            drawMinecraftPanel(g, dropdownX, dropdownY, width, height);
            for (int i = 0; i < currencies.size(); i++) {
                String curr = currencies.get(i);
                int itemY = dropdownY + 2 + i * itemHeight;
                boolean hovered = mouseX >= dropdownX && mouseX <= dropdownX + width && 
                                  mouseY >= itemY && mouseY <= itemY + itemHeight;
                
                // Every row is filled, with blue for the hovered row and light grey otherwise.
                // This keeps the list readable over the dimmed popup behind it.
                g.fill(dropdownX + 2, itemY, dropdownX + width - 2, itemY + itemHeight, hovered ? 0xFF5555FF : 0xFFC6C6C6);
                g.drawString(font, curr, dropdownX + 6, itemY + 2, hovered ? 0xFFFFFF : 0x303030, false);
            }
        }
        
        // This pops the pose pushed at the top of the method.
        g.pose().popPose();
    }

}
