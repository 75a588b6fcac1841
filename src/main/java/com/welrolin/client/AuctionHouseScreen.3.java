package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.rpgwarehouse.storage.config.ModConfig;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {

    private int currentTab = 0;
    private Button btnCategoryFilter;
    private Button btnSortCycle;
    private final List<String> categories = new ArrayList<>();
    private int activeCategoryIndex = 0;
    private int activeSortIndex = 0;
    private boolean sortAscending = false;

    private int activeOverlay = 0; // 0 = none, 1 = list item setup, 2 = confirm listing, 3 = confirm buy, 4 = setup buy order, 5 = confirm buy order, 7 = confirm fulfill buy order, 8 = auction setup, 9 = confirm auction, 10 = place bid
    private AHDatabaseManager.Listing selectedListing;
    private AHDatabaseManager.InboxMessage selectedInboxMessage;
    private Slot selectedListingSlot;
    private EditBox priceInput;
    private EditBox buyoutInput;
    private int listingDurationHours = 24;
    private boolean listAnonymously = false;
    private EditBox buyOrderItemField;
    private EditBox buyOrderQtyField;
    private EditBox buyOrderPriceField;
    private EditBox purchaseQtyField;
    private List<String> serverOrders = new ArrayList<>();
    private List<String> adminAuditLogs = new ArrayList<>();

    /**
     * Defaults describe an empty sell order priced at 0 in currency "c".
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

    private AHDatabaseManager.AuctionListing selectedAuction;
    private boolean autoRefill = false;

    private String selectedCurrency = "c";
    private boolean currencyDropdownOpen = false;
    private boolean categoryDropdownOpen = false;

    /**
     * Both lists are replaced, not appended to. Entries prefixed "LOG|" go to the audit log with
     * the 4-character prefix stripped, and all others are server orders.
     */
    public void receiveServerOrders(List<String> orders) {
        this.serverOrders = new ArrayList<>();
        this.adminAuditLogs = new ArrayList<>();
        for (String entry : orders) {
            if (entry.startsWith("LOG|")) {
                this.adminAuditLogs.add(entry.substring(4));
            } else {
                this.serverOrders.add(entry);
            }
        }
    }

    private void toggleCategoryDropdown() {
        categoryDropdownOpen = !categoryDropdownOpen;
    }

    public void updateCategories(List<String> dbCategories) {
        // The selection is remembered by name, not index, so it survives the list being rebuilt.
        // If that name is gone, the filter falls back to index 0, "All".
        String currentSelection = (activeCategoryIndex >= 0 && activeCategoryIndex < categories.size()) ? categories.get(activeCategoryIndex) : "All";
        categories.clear();
        categories.add("All");
        categories.add("Weapons");
        categories.add("Armor");
        categories.add("Tools");
        categories.add("Resources");
        categories.add("Blocks");
        
        for (String cat : dbCategories) {
            if (!categories.contains(cat)) {
                categories.add(cat);
            }
        }
        // "Uncategorized" is added last unless the database list already supplied it. Database
        // names that duplicate a built-in are skipped.
        if (!categories.contains("Uncategorized")) {
            categories.add("Uncategorized");
        }
        
        int newIndex = categories.indexOf(currentSelection);
        if (newIndex != -1) {
            activeCategoryIndex = newIndex;
        } else {
            activeCategoryIndex = 0;
        }
        String catName = categories.get(activeCategoryIndex);
        // Only built-in category names have translation keys. Database categories are shown as
        // literal text.
        Component displayName = (catName.equals("All") || catName.equals("Weapons") || catName.equals("Armor") || catName.equals("Tools") || catName.equals("Resources") || catName.equals("Blocks") || catName.equals("Uncategorized")) ? 
            Component.translatable("welrolin.category." + catName.toLowerCase()) : 
            Component.literal(catName);
        // btnCategoryFilter must already exist when this is called.
        btnCategoryFilter.setMessage(Component.translatable("welrolin.gui.category_filter", displayName));
        updateDynamicButtonLayouts();
    }

    private void cycleSort() {
        // Cycles 0 → 1 → 2 → 0. Recent sorts descending, while price and expiry sort ascending.
        activeSortIndex = (activeSortIndex + 1) % 3;
        if (activeSortIndex == 0) {
            btnSortCycle.setMessage(Component.translatable("welrolin.gui.sort_recent"));
            sortAscending = false;
        } else if (activeSortIndex == 1) {
            btnSortCycle.setMessage(Component.translatable("welrolin.gui.sort_price"));
            sortAscending = true;
        } else {
            btnSortCycle.setMessage(Component.translatable("welrolin.gui.sort_expiry"));
            sortAscending = true;
        }
        updateDynamicButtonLayouts();
        requestDataSync();
    }

    private void playClickSound() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private void changeTab(int tabIndex) {
        this.currentTab = tabIndex;
        this.activeOverlay = 0;
        this.categoryDropdownOpen = false;
        // Every input is hidden and every selection is cleared, so no overlay or selection carries
        // over into the new tab.
        priceInput.setVisible(false);
        buyoutInput.setVisible(false);
        buyOrderItemField.setVisible(false);
        buyOrderQtyField.setVisible(false);
        buyOrderPriceField.setVisible(false);
        purchaseQtyField.setVisible(false);
        selectedListing = null;
        selectedInboxMessage = null;
        selectedAuction = null;
        playClickSound();
        requestDataSync();
    }

    private void openListingSetupOverlay(Slot slot) {
        // Empty slots never open the overlay, so later steps can assume selectedListingSlot holds
        // an item.
        if (slot.getItem().isEmpty()) return;
        selectedListingSlot = slot;
        activeOverlay = 1;
        priceInput.setValue("");
        priceInput.setVisible(true);
        listAnonymously = false;
        listingDurationHours = 24;
        
        // Default to the first available currency type
        List<String> list = getCurrencyTypes();
        selectedCurrency = list.get(0);
        currencyDropdownOpen = false;
    }

    private void openConfirmListingOverlay() {
        long price;
        try {
            price = Long.parseLong(priceInput.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        // Non-numeric input or a price of 0 or below leaves the setup overlay open without a
        // message.
        if (price <= 0) return;

        // Enforce ±50% of the average price (average × 0.5 to average × 1.5)
        ItemStack stack = selectedListingSlot.getItem();
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
        if (avgPrice > 0) {
            // Example with an average of 10: min is floor(5.0) = 5 and max is ceil(15.0) = 15.
            // With an average of 1.5, floor(0.75) gives 0, so max(1, …) raises the minimum to 1
            // and the maximum is ceil(2.25) = 3. An average of 0 or below means no price data, and
            // no bound is applied.
            long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.5));
            long maxPrice = (long) Math.ceil(avgPrice * 1.5);
            if (price < minPrice || price > maxPrice) {
                if (Minecraft.getInstance().player != null) {
                    Minecraft.getInstance().player.sendSystemMessage(Component.literal("§cPrice must be between " + minPrice + " and " + maxPrice + " (" + selectedCurrency + ") for +/- 50% of the average going price (" + String.format("%.1f", avgPrice) + ")."));
                }
                return; // Stay on setup overlay instead of opening confirm
            }
        }
        
        priceInput.setVisible(false);
        activeOverlay = 2;
    }

    private void openConfirmPurchaseOverlay() {
        if (selectedListing == null) return;
        if (selectedListing.isBuyOrder) {
            openConfirmFulfillOverlay();
        } else {
            activeOverlay = 3;
            // Calculate max quantity available
            int maxQty = selectedListing.isServerOrder ? 1 : (selectedListing.quantity - selectedListing.soldQuantity);
            purchaseQtyField.setValue(String.valueOf(maxQty));
            purchaseQtyField.setVisible(true);
        }
    }
    
    private void openServerOrderPurchaseOrFulfill(ServerOrderEntry so) {
        // Entries whose item stack is empty are ignored.
        if (so == null || so.stack.isEmpty()) return;
        
        // Any type other than "BUY" (case-insensitive) is treated as a sell order.
        boolean isBuyOrder = "BUY".equalsIgnoreCase(so.type);
        
        // Create synthetic pseudo-listing with a zero seller UUID
        String snbt = com.welrolin.db.AHDatabaseManager.makeSimpleItemSnbt(so.itemId);
        com.welrolin.db.AHDatabaseManager.Listing l = new com.welrolin.db.AHDatabaseManager.Listing(
            so.id, new UUID(0, 0), false, snbt, isBuyOrder ? Integer.MAX_VALUE : 999999, 0, so.price,
            so.currency, new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis() + (86400000L * 3650)), "ACTIVE", -1, -1, false
        );
        l.isBuyOrder = isBuyOrder;
        l.isServerOrder = true;
        l.sellerName = "Server";
        this.selectedListing = l;
        
        // Jump directly into the action overlays
        openConfirmPurchaseOverlay();
        playClickSound();
    }

    private void openBuyOrderSetupOverlay(Slot slot) {
        if (slot.getItem().isEmpty()) return;
        selectedListingSlot = slot;
        activeOverlay = 4;
        // Populate defaults
        buyOrderQtyField.setValue("1");
        buyOrderQtyField.setVisible(true);
        buyOrderPriceField.setValue("");
        buyOrderPriceField.setVisible(true);
        // Default to the first available currency type
        List<String> list = getCurrencyTypes();
        selectedCurrency = list.get(0);
        currencyDropdownOpen = false;
    }

    private void openConfirmBuyOrderOverlay() {
        int qty;
        long price;
        try {
            qty = Integer.parseInt(buyOrderQtyField.getValue());
            price = Long.parseLong(buyOrderPriceField.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        // Quantity and price must both parse and be positive before the confirm overlay opens.
        if (qty <= 0 || price <= 0) return;
        
        buyOrderQtyField.setVisible(false);
        buyOrderPriceField.setVisible(false);
        activeOverlay = 5;
    }

    private void openConfirmFulfillOverlay() {
        if (selectedListing == null) return;
        Slot matchSlot = findMatchingItemSlot(selectedListing.getItemStack());
        if (matchSlot == null) {
            Minecraft.getInstance().player.sendSystemMessage(Component.translatable("welrolin.message.no_item_to_sell"));
            return;
        }
        selectedListingSlot = matchSlot;
        activeOverlay = 7;
        
        // Default quantity to maximum fulfillable quantity (minimum of what they have and what order asks)
        int maxAvailable = selectedListing.isServerOrder ? matchSlot.getItem().getCount() : Math.min(matchSlot.getItem().getCount(), (selectedListing.quantity - selectedListing.soldQuantity));
        purchaseQtyField.setValue(String.valueOf(maxAvailable));
        purchaseQtyField.setVisible(true);
    }

    /**
     * Searches warehouse slots first, skipping any whose "activeTab:index" key is locked by a
     * listing. It then searches the 36 player-inventory slots that follow them, where locks are
     * not checked. Returns null when nothing matches.
     */
    private Slot findMatchingItemSlot(ItemStack target) {
        // Prefer warehouse slots that aren't locked in any listing
        for (Slot slot : menu.slots) {
            if (slot.index < menu.totalWarehouseSlots) {
                ItemStack stack = slot.getItem();
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    String key = menu.activeTab + ":" + slot.index;
                    if (!menu.clientLockedSlots.containsKey(key)) {
                        return slot;
                    }
                }
            }
        }
        for (Slot slot : menu.slots) {
            if (slot.index >= menu.totalWarehouseSlots && slot.index < menu.totalWarehouseSlots + 36) {
                ItemStack stack = slot.getItem();
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Falls back from currencies with a known balance, to configured currency groups, to "c". The
     * list is therefore never empty, and callers can take get(0).
     */
    private List<String> getCurrencyTypes() {
        List<String> list = new ArrayList<>(ClientCurrencyCache.getBalances().keySet());
        if (list.isEmpty()) {
            list.addAll(ModConfig.get().currencyGroups.keySet());
        }
        if (list.isEmpty()) {
            list.add("c");
        }
        return list;
    }

    private void openAuctionSetupOverlay(Slot slot) {
        if (slot.getItem().isEmpty()) return;
        selectedListingSlot = slot;
        activeOverlay = 8;
        priceInput.setValue("");
        priceInput.setVisible(true);
        buyoutInput.setValue("");
        // The buyout field is shown only when the config allows buyouts. openConfirmAuctionOverlay
        // ignores it otherwise.
        buyoutInput.setVisible(ModConfig.get().allowAuctionBuyout);
        listAnonymously = false;
        listingDurationHours = 24;
        List<String> list = getCurrencyTypes();
        selectedCurrency = list.get(0);
        currencyDropdownOpen = false;
    }

    private void openConfirmAuctionOverlay() {
        long price;
        try {
            price = Long.parseLong(priceInput.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        if (price <= 0) return;
        
        long buyout = 0;
        // An empty buyout field means no buyout and stays 0. A buyout of 0 or below skips the "not
        // lower than start" check. Only the start price is held to the average-price bounds below.
        if (ModConfig.get().allowAuctionBuyout && !buyoutInput.getValue().trim().isEmpty()) {
            try {
                buyout = Long.parseLong(buyoutInput.getValue().trim());
            } catch (NumberFormatException e) {
                return;
            }
            if (buyout > 0 && buyout < price) {
                if (Minecraft.getInstance().player != null) {
                    Minecraft.getInstance().player.sendSystemMessage(Component.translatable("welrolin.msg.buyout_lower_than_start"));
                }
                return;
            }
        }

        // Enforce ±50% of the average price (average × 0.5 to average × 1.5)
        ItemStack stack = selectedListingSlot.getItem();
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
        if (avgPrice > 0) {
            long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.5));
            long maxPrice = (long) Math.ceil(avgPrice * 1.5);
            if (price < minPrice || price > maxPrice) {
                if (Minecraft.getInstance().player != null) {
                    Minecraft.getInstance().player.sendSystemMessage(Component.literal("§cPrice must be between " + minPrice + " and " + maxPrice + " (" + selectedCurrency + ") for +/- 50% of the average going price (" + String.format("%.1f", avgPrice) + ")."));
                }
                return; // Stay on setup overlay instead of opening confirm
            }
        }

        priceInput.setVisible(false);
        buyoutInput.setVisible(false);
        activeOverlay = 9;
    }

    private void openPlaceBidOverlay() {
        if (selectedAuction == null) return;
        activeOverlay = 10;
        
        // Example: current bid 100 and increment 5 prefill 105. With no bids yet, the start price
        // is prefilled. confirmPlaceBid sends whatever is typed without checking this minimum.
        long minBid = selectedAuction.currentBid > 0 ? (selectedAuction.currentBid + ModConfig.get().minBidIncrement) : selectedAuction.startPrice;
        priceInput.setValue(String.valueOf(minBid));
        priceInput.setVisible(true);
    }

    private void cancelOverlay() {
        // Resets the overlay and hides all inputs but keeps the selected listing, auction and
        // slot.
        activeOverlay = 0;
        priceInput.setVisible(false);
        buyoutInput.setVisible(false);
        buyOrderItemField.setVisible(false);
        buyOrderQtyField.setVisible(false);
        buyOrderPriceField.setVisible(false);
        purchaseQtyField.setVisible(false);
        currencyDropdownOpen = false;
    }

    private void confirmListing() {
        if (selectedListingSlot == null) return;
        
        // Parsed without a try block. openConfirmListingOverlay already rejected non-numeric
        // input, and the field is hidden while this overlay is shown.
        long price = Long.parseLong(priceInput.getValue());
        AHPacketsClient.requestCreateListing(
            menu.activeTab,
            selectedListingSlot.getContainerSlot(), // Slot index within its inventory
            price,
            selectedCurrency,
            listingDurationHours,
            listAnonymously,
            selectedListingSlot.index >= menu.totalWarehouseSlots,
            autoRefill
        );
        cancelOverlay();
    }
    
    private void confirmAuction() {
        if (selectedListingSlot == null) return;
        long price = Long.parseLong(priceInput.getValue());
        
        long buyout = 0;
        if (ModConfig.get().allowAuctionBuyout && !buyoutInput.getValue().trim().isEmpty()) {
            // A buyout that fails to parse is sent as 0 here. openConfirmAuctionOverlay already
            // aborted on non-numeric buyout text.
            try { buyout = Long.parseLong(buyoutInput.getValue().trim()); } catch (NumberFormatException ignored) {}
        }
        
        AHPacketsClient.requestCreateAuction(
            menu.activeTab,
            selectedListingSlot.getContainerSlot(),
            price,
            buyout,
            selectedCurrency,
            listingDurationHours,
            listAnonymously,
            selectedListingSlot.index >= menu.totalWarehouseSlots
        );
        cancelOverlay();
    }
    
    private void confirmPlaceBid() {
        if (selectedAuction == null) return;
        long bidAmount;
        try { bidAmount = Long.parseLong(priceInput.getValue()); } catch (NumberFormatException e) { return; }
        AHPacketsClient.requestPlaceBid(selectedAuction.id, bidAmount);
        cancelOverlay();
    }
    
    private void buyoutAuction() {
        // Does nothing unless the auction has a positive buyout price.
        if (selectedAuction == null || selectedAuction.buyoutPrice <= 0) return;
        AHPacketsClient.requestBuyoutAuction(selectedAuction.id);
    }
    
    private void claimAllInbox() {
        AHPacketsClient.requestClaimAllInbox();
    }
    
    private void clearClaimedInbox() {
        AHPacketsClient.requestClearClaimedInbox();
    }
    
    private void relistInboxMessage() {
        // Only unclaimed messages with a positive relist price can be relisted.
        if (selectedInboxMessage == null || selectedInboxMessage.isClaimed || selectedInboxMessage.relistPrice <= 0) return;
        AHPacketsClient.requestRelistInbox(selectedInboxMessage.id);
    }
    
    private void cancelAuction(String auctionId) {
        AHPacketsClient.requestCancelAuction(auctionId);
    }

    private void confirmPurchase() {
        if (selectedListing == null) return;
        int qtyToBuy = 1;
        try {
            qtyToBuy = Integer.parseInt(purchaseQtyField.getValue());
        } catch (NumberFormatException e) {
            qtyToBuy = 1;
        }
        // The upper clamp comes first and the lower clamp last, so the quantity sent is always at
        // least 1, even when the remaining quantity is 0 or below.
        int maxAvailable = selectedListing.quantity - selectedListing.soldQuantity;
        if (qtyToBuy > maxAvailable) qtyToBuy = maxAvailable;
        if (qtyToBuy < 1) qtyToBuy = 1;

        // Purchase is sent as a buy order at the listing's price and currency
        String registryId = BuiltInRegistries.ITEM.getKey(selectedListing.getItemStack().getItem()).toString();
        AHPacketsClient.requestCreateBuyOrder(registryId, qtyToBuy, selectedListing.priceEach, selectedListing.currencyGroup);
        cancelOverlay();
    }

    private void confirmBuyOrder() {
        if (selectedListingSlot == null) return;
        String itemId = BuiltInRegistries.ITEM.getKey(selectedListingSlot.getItem().getItem()).toString();
        // No try block. openConfirmBuyOrderOverlay only reaches overlay 5 after both fields parse
        // and are positive.
        int qty = Integer.parseInt(buyOrderQtyField.getValue());
        long price = Long.parseLong(buyOrderPriceField.getValue());
        AHPacketsClient.requestCreateBuyOrder(itemId, qty, price, selectedCurrency);
        cancelOverlay();
    }

    private void confirmFulfillBuyOrder() {
        if (selectedListing == null || selectedListingSlot == null) return;
        
        // Unparseable input falls back to 1. The amount is not clamped here, only prefilled by
        // openConfirmFulfillOverlay.
        int qtyToFulfill = 1;
        try {
            qtyToFulfill = Integer.parseInt(purchaseQtyField.getValue());
        } catch (NumberFormatException e) {
            qtyToFulfill = 1;
        }
        
        AHPacketsClient.requestFulfillBuyOrder(selectedListing.id, selectedListing.isServerOrder, 
            menu.activeTab,
            selectedListingSlot.getContainerSlot(), 
            selectedListingSlot.index >= menu.totalWarehouseSlots,
            qtyToFulfill);
        cancelOverlay();
    }

    private void cancelListing(String listingId) {
        AHPacketsClient.requestCancelListing(listingId);
    }

    private void cancelBuyOrder(String orderId) {
        AHPacketsClient.requestCancelBuyOrder(orderId);
    }

    private void claimInboxMessage() {
        if (selectedInboxMessage == null) return;
        AHPacketsClient.requestClaimInbox(selectedInboxMessage.id);
    }

}
