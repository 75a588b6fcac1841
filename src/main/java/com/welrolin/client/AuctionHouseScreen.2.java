package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.utils.SearchUtils;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {

    private int currentTab = 0;

    // ── UI Widgets ──
    private EditBox searchField;
    private Button btnCategoryFilter;
    private Button btnSortCycle;

    private Button btnBuyNow, btnPlaceBid, btnBuyoutAuction;

    private final List<String> categories = new ArrayList<>();
    private int activeCategoryIndex = 0;

    // 0: start time | 1: price | 2: time
    private int activeSortIndex = 0;
    private boolean sortAscending = false;

    private Button btnClaimInbox, btnClaimAllInbox, btnClearClaimedInbox, btnRelistInbox;

    // Overlay State
    private int activeOverlay = 0; // 0: None, 11: ADMIN MODERATE, 12: ADMIN CREATE SERVER ORDER,
                                    // 13: ADMIN CREATE CAT, 14: ADMIN ASSIGN CAT

    private AHDatabaseManager.Listing selectedListing;
    private AHDatabaseManager.InboxMessage selectedInboxMessage;
    private net.minecraft.world.inventory.Slot selectedListingSlot; // Its item prefills the admin item field

    private EditBox priceInput; // Price field, also used for the admin moderation and admin order price
    private EditBox buyoutInput;
    private EditBox buyOrderItemField; // Item ID field, also used for admin item IDs and category names
    private EditBox buyOrderQtyField; // Used for Buy Order Quantity
    private EditBox buyOrderPriceField; // Used for Buy Order Price Each
    private EditBox purchaseQtyField; // Used for Buy Now purchase quantity

    // Grid Caches
    private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    private List<AHDatabaseManager.Listing> myListings = new ArrayList<>();
    private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList<>();
    private AHDatabaseManager.AuctionListing selectedAuction;

    private String adminSelectedCategory = "Weapons";
    private String adminModOrderId = "";
    private String adminModOrderLabel = "";
    private boolean adminServerOrderBuyType = false; // false for sell, true for buy

    /** Width of the warehouse section; the AH panel starts right after it. */
    private int warehouseWidth;

    // Currencies selection for active creation overlays
    private String selectedCurrency = "c";
    private boolean currencyDropdownOpen = false;

    @Override
    protected void init() {
        super.init();

        // warehouseWidth must be set before ahX is computed from it.
        applyWarehouseLayout();

        // Every AH widget position is relative to ahX.
        int ahX = leftPos + warehouseWidth; // AH panel starts after warehouse

        searchField = new EditBox(this.font, ahX + 8, topPos + 18, 100, 12, Component.translatable("welrolin.gui.search_placeholder"));
        searchField.setMaxLength(32);
        searchField.setBordered(true);
        searchField.setValue("");
        searchField.setTextColor(0xFFFFFF);
        this.addRenderableWidget(searchField);

        btnCategoryFilter = Button.builder(Component.translatable("welrolin.gui.category_filter_all"), button -> toggleCategoryDropdown())
                .bounds(ahX + 112, topPos + 18, 60, 12)
                .build();
        this.addRenderableWidget(btnCategoryFilter);

        btnSortCycle = Button.builder(Component.translatable("welrolin.gui.sort_recent"), button -> cycleSort())
                .bounds(ahX + 176, topPos + 18, 56, 12)
                .build();
        this.addRenderableWidget(btnSortCycle);

        btnBuyNow = Button.builder(Component.translatable("welrolin.gui.buy_now"), button -> openConfirmPurchaseOverlay())
                .bounds(ahX + 60, topPos + imageHeight - 22, 120, 14)
                .build();
        // Action buttons start inactive until a matching selection exists.
        btnBuyNow.active = false;
        this.addRenderableWidget(btnBuyNow);

        btnPlaceBid = Button.builder(Component.translatable("welrolin.gui.place_bid"), button -> openPlaceBidOverlay())
                .bounds(ahX + 15, topPos + imageHeight - 22, 100, 14)
                .build();
        btnPlaceBid.active = false;
        this.addRenderableWidget(btnPlaceBid);

        btnBuyoutAuction = Button.builder(Component.translatable("welrolin.gui.buyout"), button -> buyoutAuction())
                .bounds(ahX + 125, topPos + imageHeight - 22, 100, 14)
                .build();
        btnBuyoutAuction.active = false;
        this.addRenderableWidget(btnBuyoutAuction);

        btnClaimInbox = Button.builder(Component.translatable("welrolin.gui.claim_selection"), button -> claimInboxMessage())
                .bounds(ahX + 6, topPos + imageHeight - 22, 54, 14)
                .build();
        btnClaimInbox.active = false;
        this.addRenderableWidget(btnClaimInbox);

        btnClaimAllInbox = Button.builder(Component.translatable("welrolin.gui.claim_all"), button -> claimAllInbox())
                .bounds(ahX + 63, topPos + imageHeight - 22, 54, 14)
                .build();
        btnClaimAllInbox.active = false;
        this.addRenderableWidget(btnClaimAllInbox);

        btnRelistInbox = Button.builder(Component.translatable("welrolin.gui.relist"), button -> relistInboxMessage())
                .bounds(ahX + 120, topPos + imageHeight - 22, 54, 14)
                .build();
        btnRelistInbox.active = false;
        this.addRenderableWidget(btnRelistInbox);

        btnClearClaimedInbox = Button.builder(Component.translatable("welrolin.gui.clear_claimed"), button -> clearClaimedInbox())
                .bounds(ahX + 177, topPos + imageHeight - 22, 57, 14)
                .build();
        btnClearClaimedInbox.active = false;
        this.addRenderableWidget(btnClearClaimedInbox);

        // Overlay inputs use addWidget, so they receive input but are not drawn automatically.
        // They start hidden at 0,0.
        priceInput = new EditBox(this.font, 0, 0, 80, 12, Component.translatable("welrolin.gui.price_each_placeholder"));
        // Nine characters keeps a typed price below one billion.
        priceInput.setMaxLength(9);
        priceInput.setBordered(true);
        priceInput.setValue("");
        priceInput.setVisible(false);
        this.addWidget(priceInput);

        buyoutInput = new EditBox(this.font, 0, 0, 80, 12, Component.translatable("welrolin.gui.buyout_placeholder"));
        buyoutInput.setMaxLength(9);
        buyoutInput.setBordered(true);
        buyoutInput.setValue("");
        buyoutInput.setVisible(false);
        this.addWidget(buyoutInput);

        buyOrderItemField = new EditBox(this.font, 0, 0, 120, 12, Component.translatable("welrolin.gui.item_id_placeholder"));
        // Sixty-four characters leaves room for namespaced item ids and category names.
        buyOrderItemField.setMaxLength(64);
        buyOrderItemField.setBordered(true);
        buyOrderItemField.setValue("");
        buyOrderItemField.setVisible(false);
        this.addWidget(buyOrderItemField);

        buyOrderQtyField = new EditBox(this.font, 0, 0, 40, 12, Component.translatable("welrolin.gui.qty_placeholder"));
        // Four characters caps quantities at 9999.
        buyOrderQtyField.setMaxLength(4);
        buyOrderQtyField.setBordered(true);
        buyOrderQtyField.setValue("1");
        buyOrderQtyField.setVisible(false);
        this.addWidget(buyOrderQtyField);

        buyOrderPriceField = new EditBox(this.font, 0, 0, 60, 12, Component.translatable("welrolin.gui.price_placeholder"));
        buyOrderPriceField.setMaxLength(9);
        buyOrderPriceField.setBordered(true);
        buyOrderPriceField.setValue("");
        buyOrderPriceField.setVisible(false);
        this.addWidget(buyOrderPriceField);

        purchaseQtyField = new EditBox(this.font, 0, 0, 40, 12, Component.translatable("welrolin.gui.qty_placeholder"));
        purchaseQtyField.setMaxLength(4);
        purchaseQtyField.setBordered(true);
        purchaseQtyField.setValue("1");
        purchaseQtyField.setVisible(false);
        this.addWidget(purchaseQtyField);



        applyWarehouseLayout();
        requestDataSync();
    }

    private boolean isAdmin() {
        // Requires operator permission level 2 or higher; with no player present this is false.
        return Minecraft.getInstance().player != null && Minecraft.getInstance().player.hasPermissions(2);
    }

    /**
     * Sends one pipe-joined string, "ACTION|type|target|extra|number". The target and extra text
     * must not contain '|', or the fields shift.
     */
    private void sendAdminAction(String actionType, String targetId, String extraStr, long numericVal) {
        AHPacketsClient.requestAdminRemoveServerOrder("ACTION|" + actionType + "|" + targetId + "|" + extraStr + "|" + numericVal);
        playClickSound();
    }

    // ── ADMIN: Server-Fulfilled Order Helpers ─────────────────────────────────

    private static class ServerOrderEntry {
        String id = "", itemId = "minecraft:air", type = "SELL", currency = "c", admin = "";
        long price = 0;
        net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** Parses a "ID:x|Item:y|Type:z|Price:w [currency]|Admin:a" string into a struct. */
    private ServerOrderEntry parseServerOrder(String raw) {
        ServerOrderEntry e = new ServerOrderEntry();
        try {
            String[] parts = raw.split("\\|");
            for (String p : parts) {
                p = p.trim();
                if (p.startsWith("ID:")) e.id = p.substring(3).trim();
                else if (p.startsWith("Item:")) e.itemId = p.substring(5).trim();
                else if (p.startsWith("Type:")) e.type = p.substring(5).trim();
                else if (p.startsWith("Price:")) {
                    String[] pp = p.substring(6).trim().split(" ", 2);
                    e.price = Long.parseLong(pp[0].trim());
                    if (pp.length > 1) e.currency = pp[1].trim();
                } 
                else if (p.startsWith("Admin:")) {
                    e.admin = p.substring(6).trim();
                }
            }
            net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(e.itemId);
            net.minecraft.world.item.Item item = rl != null
                    ? net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl)
                    : net.minecraft.world.item.Items.AIR;
            // Unknown or unparsable ids fall back to air, and air leaves the stack EMPTY.
            if (item == null) item = net.minecraft.world.item.Items.AIR;
            if (item != net.minecraft.world.item.Items.AIR)
                e.stack = new net.minecraft.world.item.ItemStack(item);
        } catch (Exception ignored) {}
        return e;
    }

    // ── ADMIN: Dynamic Mode Fetchers ──────────────────────────────────────────

    private static class AdminModEntry {
        String id, title, subtitle;
        net.minecraft.world.item.ItemStack stack;
        long price;
        String currency;
    }

    private List<AdminModEntry> getAdminModEntries() {
        List<AdminModEntry> entries = new ArrayList<>();
        for (AHDatabaseManager.Listing l : browseListings) {
            // Listings come first, then auctions, so the entry order matches that grouping.
            if (l.isServerOrder) continue; // server orders are not moderated here
            AdminModEntry me = new AdminModEntry();
            me.id = l.id;
            me.stack = l.getItemStack();
            // The § sequences are Minecraft formatting codes for colour.
            String prefix = l.isBuyOrder ? "§b[BUY] §f" : "§6[SELL] §f";
            me.title = prefix + me.stack.getHoverName().getString();
            String sellerInfo = l.sellerName != null ? l.sellerName : "?";
            if (l.anonymous) sellerInfo += " §d(Anon)§7";
            me.subtitle = "§7" + l.id + " • " + sellerInfo + " • " + l.priceEach + " " + l.currencyGroup;
            me.price = l.priceEach;
            me.currency = l.currencyGroup;
            entries.add(me);
        }
        for (AHDatabaseManager.AuctionListing a : activeAuctionsList) {
            AdminModEntry me = new AdminModEntry();
            me.id = a.id;
            me.stack = a.getItemStack();
            me.title = "§e[AUC] §f" + me.stack.getHoverName().getString();
            String sellerInfo = a.sellerName != null ? a.sellerName : "?";
            if (a.anonymous) sellerInfo += " §d(Anon)§7";
            // Shows the current bid, or the start price while there are no bids. For example, bid
            // 0 with start 50 shows 50.
            long curPrice = a.currentBid > 0 ? a.currentBid : a.startPrice;
            me.subtitle = "§7" + a.id + " • " + sellerInfo + " • " + curPrice + " " + a.currencyGroup;
            me.price = curPrice;
            me.currency = a.currencyGroup;
            entries.add(me);
        }
        return entries;
    }

    private List<String> getAdminCategoriesList() {
        List<String> list = new ArrayList<>();
        for (String c : categories) {
            // "All" and "Uncategorized" are left out because they cannot be chosen as assignment
            // targets.
            if (!"All".equals(c) && !"Uncategorized".equals(c)) {
                list.add(c);
            }
        }
        return list;
    }

    private boolean isDefaultCategory(String cat) {
        return "All".equals(cat) || "Weapons".equals(cat) || "Armor".equals(cat) || "Tools".equals(cat) ||
               "Resources".equals(cat) || "Blocks".equals(cat) || "Uncategorized".equals(cat);
    }

    // ── ADMIN: Modify Overlay Helper ──────────────────────────────────────────

    /** Opens the MODERATE overlay for a given listing/auction. */
    private void openAdminModerateOverlay(String id, String label, long currentPrice) {
        adminModOrderId   = id;
        adminModOrderLabel = label;
        activeOverlay     = 11;
        // Prefills the current price so the admin edits it rather than retyping it.
        priceInput.setValue(String.valueOf(currentPrice));
        priceInput.setVisible(true);
        priceInput.setFocused(true);
        playClickSound();
    }

    // ── ADMIN: Open Create Order Overlay ──────────────────────────────────────

    private void openAdminCreateServerOrderOverlay(String prefillItemId) {
        activeOverlay = 12;
        // Prefill order is the explicit id first, then the selected slot's item, then a diamond
        // default.
        if (prefillItemId != null && !prefillItemId.isEmpty()) {
            buyOrderItemField.setValue(prefillItemId);
        } else if (selectedListingSlot != null && !selectedListingSlot.getItem().isEmpty()) {
            buyOrderItemField.setValue(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(selectedListingSlot.getItem().getItem()).toString());
        } else {
            buyOrderItemField.setValue("minecraft:diamond");
        }
        buyOrderItemField.setVisible(true);
        priceInput.setValue("100");
        priceInput.setVisible(true);
        List<String> list = getCurrencyTypes();
        // getCurrencyTypes must return at least one entry, since the first one becomes the
        // default.
        selectedCurrency = list.get(0);
        currencyDropdownOpen = false;
        playClickSound();
    }

    private void confirmAdminCreateServerOrder() {
        String itemId = buyOrderItemField.getValue().trim();
        long price;
        try { price = Long.parseLong(priceInput.getValue().trim()); }
        catch (NumberFormatException ignored) { return; }
        // Bad or non-positive prices return silently and leave the overlay open.
        if (itemId.isEmpty() || price <= 0) return;

        // Validate item
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(itemId);
        // The item must parse, be registered and not be air. Otherwise the player is told and
        // nothing is sent.
        if (rl == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rl) ||
            net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl) == net.minecraft.world.item.Items.AIR) {
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.sendSystemMessage(
                        Component.translatable("welrolin.msg.admin_invalid_item", itemId));
            }
            return;
        }

        // Server orders are always created with quantity 1.
        AHPacketsClient.requestAdminCreateServerOrder(itemId, 1, price, selectedCurrency, adminServerOrderBuyType);
        cancelOverlay();
    }

    // ── ADMIN: Create Category Helpers ────────────────────────────────────────

    private void openAdminCreateCategoryOverlay() {
        activeOverlay = 13;
        buyOrderItemField.setValue("");
        buyOrderItemField.setVisible(true);
        buyOrderItemField.setFocused(true);
        playClickSound();
    }

    private void confirmAdminCreateCategory() {
        String name = buyOrderItemField.getValue().trim();
        if (name.isEmpty()) return;
        sendAdminAction("CATEGORY_CREATE", name, "", 0);
        // Makes the new category the target for a following assign.
        adminSelectedCategory = name;
        cancelOverlay();
    }

    // ── ADMIN: Assign Category Helpers ─────────────────────────────────────────

    private void openAdminAssignCategoryOverlay(String prefillItemId) {
        activeOverlay = 14;
        if (prefillItemId != null && !prefillItemId.isEmpty()) {
            buyOrderItemField.setValue(prefillItemId);
        } else if (selectedListingSlot != null && !selectedListingSlot.getItem().isEmpty()) {
            buyOrderItemField.setValue(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(selectedListingSlot
                    .getItem().getItem()).toString());
        } else {
            buyOrderItemField.setValue("");
        }
        buyOrderItemField.setVisible(true);
        buyOrderItemField.setFocused(true);
        playClickSound();
    }

    private void confirmAdminAssignCategory() {
        String itemId = buyOrderItemField.getValue().trim();
        // Both the item id and the chosen category are required.
        if (itemId.isEmpty() || adminSelectedCategory.isEmpty()) return;
        sendAdminAction("CATEGORY_ASSIGN", itemId, adminSelectedCategory, 0);
        cancelOverlay();
    }

    private void requestDataSync() {
        String search = searchField != null ? searchField.getValue() : "";
        // categories must already hold an entry at activeCategoryIndex.
        String category = categories.get(activeCategoryIndex);
        // Sort index 0 maps to "start_time", 1 to "price" and 2 to "time". Any other value falls
        // back to "start_time".
        String sortBy = "start_time";
        if (activeSortIndex == 1) sortBy = "price";
        if (activeSortIndex == 2) sortBy = "time";
        
        // Browse and auctions both use the same search, category and sort, so the two grids stay
        // consistent.
        AHPacketsClient.requestBrowse(search, category, sortBy, sortAscending);
        AHPacketsClient.requestAuctions(search, category, sortBy, sortAscending);
        AHPacketsClient.requestMyListings();
        AHPacketsClient.requestInbox();
        AHPacketsClient.requestAdminRequestServerOrders();
    }

    public void receiveBrowseListings(List<AHDatabaseManager.Listing> listings) {
        this.browseListings = new ArrayList<>();
        // Filters the server's results again on the client. Entries with an empty stack are always
        // dropped, and an empty search keeps every other entry.
        String searchVal = searchField != null ? searchField.getValue().trim().toLowerCase() : "";
        
        for (AHDatabaseManager.Listing l : listings) {
            net.minecraft.world.item.ItemStack stack = l.getItemStack();
            if (stack == null || stack.isEmpty()) continue;
            
            boolean itemMatches = SearchUtils.matchesSearch(stack, searchVal);
            // A seller name matches only for non-anonymous listings (any listing for admins),
            // never for server orders, and only when the name is present.
            boolean sellerMatches = (!l.anonymous || isAdmin()) && !l.isServerOrder && l.sellerName != null
                    && l.sellerName.toLowerCase().contains(searchVal);
            
            if (searchVal.isEmpty() || itemMatches || sellerMatches) {
                this.browseListings.add(l);
            }
        }

        // Refresh selection details if the chosen listing was updated
        if (selectedListing != null && (!selectedListing.isServerOrder || currentTab == 0)) {
            boolean exists = false;
            for (AHDatabaseManager.Listing l : this.browseListings) {
                if (l.id.equals(selectedListing.id)) {
                    selectedListing = l;
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                selectedListing = null;
                btnBuyNow.active = false;
            }
        }
    }

    public void receiveMyListings(List<AHDatabaseManager.Listing> listings, List<AHDatabaseManager.BuyOrder> buyOrders, List<AHDatabaseManager.AuctionListing> playerAuctions, List<AHDatabaseManager.AuctionListing> playerBids) {
        // The lists are stored as given, not copied.
        this.myListings = listings;
        this.myBuyOrders = buyOrders;
        this.myAuctions = playerAuctions;
        this.myBids = playerBids;
    }

    public void receiveAuctionsings(List<AHDatabaseManager.AuctionListing> auctions) {
        this.activeAuctionsList = new ArrayList<>();
        String searchVal = searchField != null ? searchField.getValue().trim().toLowerCase() : "";
        
        for (AHDatabaseManager.AuctionListing a : auctions) {
            net.minecraft.world.item.ItemStack stack = a.getItemStack();
            if (stack == null || stack.isEmpty()) continue;
            
            boolean itemMatches = SearchUtils.matchesSearch(stack, searchVal);
            boolean sellerMatches = (!a.anonymous || isAdmin()) && a.sellerName != null
                    && a.sellerName.toLowerCase().contains(searchVal);
            
            if (searchVal.isEmpty() || itemMatches || sellerMatches) {
                this.activeAuctionsList.add(a);
            }
        }

        if (selectedAuction != null) {
            boolean exists = false;
            // Same refresh rule as listings: keep the fresh object by id, or clear the selection
            // when the auction is gone.
            for (AHDatabaseManager.AuctionListing a : activeAuctionsList) {
                if (a.id.equals(selectedAuction.id)) {
                    selectedAuction = a;
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                selectedAuction = null;
            }
        }
    }

    public void receiveInboxMessages(List<AHDatabaseManager.InboxMessage> messages) {
        this.inboxMessages = messages;
        if (selectedInboxMessage != null) {
            boolean exists = false;
            for (AHDatabaseManager.InboxMessage m : messages) {
                if (m.id == selectedInboxMessage.id) {
                    selectedInboxMessage = m;
                    exists = true;
                    break;
                }
            }
            // A claimed message is dropped from the selection just like a missing one, so Claim
            // and Relist cannot act on it twice.
            if (!exists || selectedInboxMessage.isClaimed) {
                selectedInboxMessage = null;
                btnClaimInbox.active = false;
                if (btnRelistInbox != null) {
                    btnRelistInbox.active = false;
                }
            }
        }
    }

}
