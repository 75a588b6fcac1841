package com.welrolin.client;

import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.network.ModPackets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

/**
 * Container screen with the warehouse panel on the left, warehouseWidth wide, and the auction
 * house sidebar on the right, ahWidth wide. Clicks are routed in a fixed order: category list,
 * pop-ups, resize and column controls, tabs, slot right-click, then the content of the active tab.
 */
public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {

    /**
     * 0 browse listings, 1 auctions, 2 my orders, 3 inbox, 4 admin.
     */
    private int currentTab = 0;
    private EditBox searchField;
    private Button btnCategoryFilter;
    private Button btnPlaceBid;
    private Button btnBuyoutAuction;
    
    private final java.util.List<String> categories = new java.util.ArrayList<>();
    private int activeCategoryIndex = 0;
    
    private Button btnClaimInbox;
    private Button btnRelistInbox;
    
    /**
     * Selects which pop-up is open; 0 means none. While it is non-zero, mouseClicked consumes
     * every click and no part of the screen behind the pop-up reacts. The values are set by the
     * handlers: 1 listing setup, 2 listing confirm, 3 purchase, 4 buy order setup, 5 buy order
     * confirm, 6 the slot action choice, 7 buy order fulfilment, 8 auction setup, 9 auction
     * confirm, 10 bid, 11 admin moderation, 12 admin server order, 13 admin new category, 14 admin
     * category assignment.
     */
    private int activeOverlay = 0;
    private com.welrolin.db.AHDatabaseManager.Listing selectedListing;
    private com.welrolin.db.AHDatabaseManager.InboxMessage selectedInboxMessage;

    
    private net.minecraft.world.inventory.Slot selectedListingSlot;
    private EditBox priceInput;
    private EditBox buyoutInput;
    private boolean listAnonymously = false;
    
    private EditBox buyOrderItemField;
    private EditBox buyOrderQtyField;
    private EditBox buyOrderPriceField;
    private EditBox purchaseQtyField;

    private List<com.welrolin.db.AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    private List<com.welrolin.db.AHDatabaseManager.Listing> myListings = new ArrayList<>();
    private List<com.welrolin.db.AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
    private List<com.welrolin.db.AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    private java.util.List<String> serverOrders = new ArrayList<>();
    private List<com.welrolin.db.AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    private List<com.welrolin.db.AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>();
    private List<com.welrolin.db.AHDatabaseManager.AuctionListing> myBids = new ArrayList<>();
    private com.welrolin.db.AHDatabaseManager.AuctionListing selectedAuction;
    private boolean autoRefill = false;
    private int adminSubTab = 0;
    private int adminScrollIndex = 0;
    /**
     * Also the fallback selection after the selected category is deleted.
     */
    private String adminSelectedCategory = "Weapons";
    /**
     * Id that the moderation pop-up's price, fulfil and cancel actions target.
     */
    private String adminModOrderId = "";
    private boolean adminServerOrderBuyType = false;

    /**
     * Index of the first visible warehouse tab.
     */
    private int tabScrollOffset = 0;
    private int maxVisibleTabs;
    
    // Dynamic layout & scrolling fields
    private int warehouseWidth; // left container width (Warehouse width)
    private int ahWidth = 240;  // right sidebar width (Auction House width)
    /**
     * In mode 2 the whole warehouse panel acts as the resize toggle and its tabs ignore clicks.
     */
    private int warehouseResizeMode = 0;
    /**
     * Index of the first visible warehouse column.
     */
    private int warehouseColOffset = 0;
    private int tabWidth0, tabWidth1, tabWidth2, tabWidth3;
    private int tabX0, tabX1, tabX2, tabX3;

    /**
     * One decoded server order row. Every field starts with a non-null default.
     */
    private static class ServerOrderEntry {
        String id = "";
        String itemId = "minecraft:air";
        String type = "SELL";
        long price = 0;
        String currency = "c";
        String admin = "";
        net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.EMPTY;
    }

    private static class AdminModEntry {
        String id;
        net.minecraft.world.item.ItemStack stack;
        String title;
        String subtitle;
        long price;
        String currency;
    }

    /**
     * Counted in rows of cards, not items. Tabs 0 and 1 share it, so switching between them keeps
     * the same row position.
     */
    private int browseScrollIndex = 0;
    /**
     * Counted in entries across the combined listings, buy orders, auctions and bids of My Orders.
     */
    private int myListingsScrollIndex = 0;
    private int inboxScrollIndex = 0;

    private String selectedCurrency = "c";
    private boolean currencyDropdownOpen = false;
    private boolean categoryDropdownOpen = false;

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left edge of the auction house panel.
        int ahX = leftPos + warehouseWidth;

        // 0. Handle dropdown clicks if open
        if (categoryDropdownOpen && activeOverlay == 0 && (currentTab == 0 || currentTab == 1)) {
            int width = getCategoryDropdownWidth();
            int dropdownX = btnCategoryFilter != null ? btnCategoryFilter.getX() : (leftPos + warehouseWidth + 112);
            // Keeps the list from running past the right edge of the screen area, but never shifts
            // it further left than 4 px inside the auction house panel.
            if (dropdownX + width > leftPos + imageWidth - 4) {
                dropdownX = Math.max(leftPos + warehouseWidth + 4, (leftPos + imageWidth - 4) - width);
            }
            int dropdownY = topPos + 30;
            int itemHeight = 12;
            // Rows are 12 px tall with 2 px of padding at top and bottom. For example, 7
            // categories make an 88 px tall list.
            int height = categories.size() * itemHeight + 4;

            if (mouseX >= dropdownX && mouseX <= dropdownX + width &&
                mouseY >= dropdownY && mouseY <= dropdownY + height) {
                for (int i = 0; i < categories.size(); i++) {
                    int itemY = dropdownY + 2 + i * itemHeight;
                    // Row bounds are inclusive at both ends, so on a shared edge pixel the lower
                    // index wins.
                    if (mouseY >= itemY && mouseY <= itemY + itemHeight) {
                        activeCategoryIndex = i;
                        String catName = categories.get(i);
                        net.minecraft.network.chat.Component displayName;
                        // Built-in category names are shown through a translation key made from
                        // the lowercased name, for example "Weapons" becomes
                        // "welrolin.category.weapons". Custom categories are shown exactly
                        // as named.
                        if (catName.equals("All") || catName.equals("Weapons") || catName.equals("Armor") || 
                            catName.equals("Tools") || catName.equals("Resources") || catName.equals("Blocks") || 
                            catName.equals("Uncategorized")) {
                            displayName = net.minecraft.network.chat.Component.translatable("welrolin.category." + catName.toLowerCase());
                        } else {
                            displayName = net.minecraft.network.chat.Component.literal(catName);
                        }
                        btnCategoryFilter.setMessage(net.minecraft.network.chat.Component.translatable("welrolin.gui.category_filter", displayName));
                        updateDynamicButtonLayouts();
                        requestDataSync();
                        categoryDropdownOpen = false;
                        return true;
                    }
                }
                return true;
            } else {
                // Keep the dropdown open if they clicked the category filter button itself
                int btnX = btnCategoryFilter != null ? btnCategoryFilter.getX() : dropdownX;
                int btnW = btnCategoryFilter != null ? btnCategoryFilter.getWidth() : 60;
                // The filter button's hit area is assumed to be 12 px tall at topPos + 18. A click
                // on it leaves the list open so the button's own press handling further down
                // decides what happens.
                boolean clickedButton = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= topPos + 18 && mouseY <= topPos + 18 + 12;
                if (!clickedButton) {
                    categoryDropdownOpen = false;
                }
            }
        }

        // Pop-ups are open: route click directly to overlay fields
        if (activeOverlay != 0) {
            // Default pop-up origin, centred on a 200 by 100 box. Pop-ups 4, 11 and 12 compute
            // their own boxes at 230x100, 210x112 and 230x110. All of these hit areas need to line
            // up with where each pop-up is drawn.
            int x = leftPos + imageWidth / 2 - 100;
            int y = topPos + imageHeight / 2 - 50;
            
            // The currency list takes priority over every other control in the pop-up. Whatever is
            // clicked, the list closes and the click is consumed, so a click outside it does not
            // also press a button underneath. Each pop-up puts the list at its own offset, and
            // these offsets have to match where the list is drawn for that pop-up. Only the 60 px
            // width is checked horizontally; each row is 12 px tall.
            if (currencyDropdownOpen && (activeOverlay == 1 || activeOverlay == 4 || activeOverlay == 8 || activeOverlay == 12)) {
                int dropdownX, dropdownY;
                if (activeOverlay == 4) {
                    int w_buy = 230, h_buy = 100;
                    int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
                    int y_buy = topPos + imageHeight / 2 - h_buy / 2;
                    dropdownX = x_buy + 157;
                    dropdownY = y_buy + 55;
                } else if (activeOverlay == 12) {
                    int w_srv = 230, h_srv = 110;
                    int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
                    int y_srv = topPos + imageHeight / 2 - h_srv / 2;
                    dropdownX = x_srv + 155;
                    dropdownY = y_srv + 56;
                } else {
                    dropdownX = x + 135;
                    dropdownY = activeOverlay == 8 ? (y + 55) : (y + 60);
                }
                java.util.List<String> currencies = getCurrencyTypes();
                int width = 60;
                int itemHeight = 12;
                if (mouseX >= dropdownX && mouseX <= dropdownX + width) {
                    for (int i = 0; i < currencies.size(); i++) {
                        int itemY = dropdownY + 2 + i * itemHeight;
                        if (mouseY >= itemY && mouseY <= itemY + itemHeight) {
                            selectedCurrency = currencies.get(i);
                            currencyDropdownOpen = false;
                            return true;
                        }
                    }
                }
                currencyDropdownOpen = false;
                return true;
            }
            
            if (activeOverlay == 1) {
                // A click on a text field focuses it; any other click unfocuses it. This way
                // typing only goes to the field clicked last.
                if (priceInput.mouseClicked(mouseX, mouseY, button)) {
                    priceInput.setFocused(true);
                    return true;
                } else {
                    priceInput.setFocused(false);
                }
                if (mouseX >= x + 135 && mouseX <= x + 185 && mouseY >= y + 48 && mouseY <= y + 60) {
                    currencyDropdownOpen = true;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 82 && mouseY <= y + 96) {
                    cycleListingDuration();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 82 && mouseY <= y + 96) {
                    listAnonymously = !listAnonymously;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 180 && mouseY >= y + 98 && mouseY <= y + 112) {
                    autoRefill = !autoRefill;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 116 && mouseY <= y + 128) {
                    openConfirmListingOverlay();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 116 && mouseY <= y + 128) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 2) {
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    confirmListing();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 3 || activeOverlay == 7) {
                if (purchaseQtyField.mouseClicked(mouseX, mouseY, button)) {
                    purchaseQtyField.setFocused(true);
                    return true;
                } else {
                    purchaseQtyField.setFocused(false);
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    if (activeOverlay == 7) {
                        confirmFulfillBuyOrder();
                    } else {
                        confirmPurchase();
                    }
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 4) {
                int w_buy = 230, h_buy = 100;
                int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
                int y_buy = topPos + imageHeight / 2 - h_buy / 2;
                if (buyOrderQtyField.mouseClicked(mouseX, mouseY, button)) {
                    buyOrderQtyField.setFocused(true);
                    return true;
                } else {
                    buyOrderQtyField.setFocused(false);
                }
                if (buyOrderPriceField.mouseClicked(mouseX, mouseY, button)) {
                    buyOrderPriceField.setFocused(true);
                    return true;
                } else {
                    buyOrderPriceField.setFocused(false);
                }
                if (mouseX >= x_buy + 182 && mouseX <= x_buy + 217 && mouseY >= y_buy + 43 && mouseY <= y_buy + 55) {
                    currencyDropdownOpen = true;
                    return true;
                }
                if (mouseX >= x_buy + 15 && mouseX <= x_buy + 110 && mouseY >= y_buy + 75 && mouseY <= y_buy + 89) {
                    openConfirmBuyOrderOverlay();
                    return true;
                }
                if (mouseX >= x_buy + 120 && mouseX <= x_buy + 215 && mouseY >= y_buy + 75 && mouseY <= y_buy + 89) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 5) {
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    confirmBuyOrder();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 6) {
                if (mouseX >= x + 10 && mouseX <= x + 95 && mouseY >= y + 68 && mouseY <= y + 82) {
                    openListingSetupOverlay(selectedListingSlot);
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 190 && mouseY >= y + 68 && mouseY <= y + 82) {
                    openBuyOrderSetupOverlay(selectedListingSlot);
                    return true;
                }
                if (mouseX >= x + 10 && mouseX <= x + 95 && mouseY >= y + 86 && mouseY <= y + 100) {
                    openAuctionSetupOverlay(selectedListingSlot);
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 190 && mouseY >= y + 86 && mouseY <= y + 100) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 8) {
                if (priceInput.mouseClicked(mouseX, mouseY, button)) {
                    priceInput.setFocused(true);
                    // Only one of the price and buyout fields may hold focus, so focusing the
                    // price field drops the buyout field.
                    if (this.buyoutInput != null) this.buyoutInput.setFocused(false);
                    return true;
                } else {
                    priceInput.setFocused(false);
                }

                // The buyout field only takes clicks while the config allows auction buyout.
                // Otherwise it is kept unfocused.
                if (com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout && this.buyoutInput != null && this.buyoutInput.mouseClicked(mouseX, mouseY, button)) {
                    this.buyoutInput.setFocused(true);
                    return true;
                } else if (this.buyoutInput != null) {
                    this.buyoutInput.setFocused(false);
                }

                if (mouseX >= x + 135 && mouseX <= x + 185 && mouseY >= y + 43 && mouseY <= y + 55) {
                    currencyDropdownOpen = true;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 92 && mouseY <= y + 106) {
                    cycleListingDuration();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 92 && mouseY <= y + 106) {
                    listAnonymously = !listAnonymously;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 114 && mouseY <= y + 126) {
                    openConfirmAuctionOverlay();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 114 && mouseY <= y + 126) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 9) {
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 86 && mouseY <= y + 100) {
                    confirmAuction();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 86 && mouseY <= y + 100) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 10) {
                if (priceInput.mouseClicked(mouseX, mouseY, button)) {
                    priceInput.setFocused(true);
                    return true;
                } else {
                    priceInput.setFocused(false);
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 80 && mouseY <= y + 94) {
                    confirmPlaceBid();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 80 && mouseY <= y + 94) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 11) {
                int w_mod = 210, h_mod = 112;
                int x_mod = leftPos + imageWidth / 2 - w_mod / 2;
                int y_mod = topPos + imageHeight / 2 - h_mod / 2;
                if (priceInput.mouseClicked(mouseX, mouseY, button)) {
                    priceInput.setFocused(true);
                    return true;
                } else {
                    priceInput.setFocused(false);
                }
                // A price that is not a number, or is not positive, sends nothing and keeps the
                // pop-up open. The click is still consumed.
                if (mouseX >= x_mod + 142 && mouseX <= x_mod + 198 && mouseY >= y_mod + 39 && mouseY <= y_mod + 53) {
                    // Update Price Button
                    try {
                        long newPrice = Long.parseLong(priceInput.getValue().trim());
                        if (newPrice > 0) {
                            sendAdminAction("MOD_PRICE", adminModOrderId, "", newPrice);
                            cancelOverlay();
                        }
                    } catch (NumberFormatException ignored) {}
                    return true;
                }
                if (mouseX >= x_mod + 12 && mouseX <= x_mod + 102 && mouseY >= y_mod + 62 && mouseY <= y_mod + 76) {
                    // Fulfil Order Button
                    sendAdminAction("MOD_COMPLETE", adminModOrderId, "", 0);
                    cancelOverlay();
                    return true;
                }
                if (mouseX >= x_mod + 108 && mouseX <= x_mod + 198 && mouseY >= y_mod + 62 && mouseY <= y_mod + 76) {
                    // Cancel Order Button
                    sendAdminAction("MOD_CANCEL", adminModOrderId, "", 0);
                    cancelOverlay();
                    return true;
                }
                if (mouseX >= x_mod + 65 && mouseX <= x_mod + 145 && mouseY >= y_mod + 86 && mouseY <= y_mod + 100) {
                    // Close Button
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 12) {
                int w_srv = 230, h_srv = 110;
                int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
                int y_srv = topPos + imageHeight / 2 - h_srv / 2;
                if (buyOrderItemField.mouseClicked(mouseX, mouseY, button)) {
                    buyOrderItemField.setFocused(true);
                    priceInput.setFocused(false);
                    return true;
                } else {
                    buyOrderItemField.setFocused(false);
                }
                if (priceInput.mouseClicked(mouseX, mouseY, button)) {
                    priceInput.setFocused(true);
                    return true;
                } else {
                    priceInput.setFocused(false);
                }
                if (mouseX >= x_srv + 155 && mouseX <= x_srv + 215 && mouseY >= y_srv + 44 && mouseY <= y_srv + 56) {
                    currencyDropdownOpen = true;
                    return true;
                }
                if (mouseX >= x_srv + 10 && mouseX <= x_srv + 215 && mouseY >= y_srv + 64 && mouseY <= y_srv + 78) {
                    adminServerOrderBuyType = !adminServerOrderBuyType;
                    playClickSound();
                    return true;
                }
                if (mouseX >= x_srv + 15 && mouseX <= x_srv + 110 && mouseY >= y_srv + 86 && mouseY <= y_srv + 100) {
                    confirmAdminCreateServerOrder();
                    return true;
                }
                if (mouseX >= x_srv + 120 && mouseX <= x_srv + 215 && mouseY >= y_srv + 86 && mouseY <= y_srv + 100) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 13) {
                // buyOrderItemField is reused as this pop-up's text input.
                if (buyOrderItemField.mouseClicked(mouseX, mouseY, button)) {
                    buyOrderItemField.setFocused(true);
                    return true;
                } else {
                    buyOrderItemField.setFocused(false);
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 66 && mouseY <= y + 80) {
                    confirmAdminCreateCategory();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 66 && mouseY <= y + 80) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 14) {
                // buyOrderItemField is reused here as the text input as well.
                if (buyOrderItemField.mouseClicked(mouseX, mouseY, button)) {
                    buyOrderItemField.setFocused(true);
                    return true;
                } else {
                    buyOrderItemField.setFocused(false);
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 68 && mouseY <= y + 82) {
                    confirmAdminAssignCategory();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 68 && mouseY <= y + 82) {
                    cancelOverlay();
                    return true;
                }
            }
            // Every click is swallowed while a pop-up is open, including clicks on blank space or
            // outside the pop-up, so the tabs, slots and lists behind it never see it.
            return true;
        }

        int tabY = topPos - 14;
        int tabHeight = 14;
        // Width of a list row inside the sidebar. For example, ahWidth 240 gives 220, so rowRight
        // is ahX + 226.
        int rowW = ahWidth - 20;
        int rowRight = ahX + 6 + rowW;

        // 1b. Warehouse width resize toggle — top-right corner of warehouse panel
        int cols = this.getEffectiveAhCols();
        int cardGap = 4;
        // Card width after the side margins and the gaps between columns. Example: ahWidth 240 and
        // 3 columns give (240 - 20 - 8) / 3 = 70. The integer-division remainder is left empty at
        // the right.
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;

        // In mode 2, any click on the warehouse panel only cycles the resize mode, and that check
        // comes before every other warehouse control.
        if (warehouseResizeMode == 2) {
            // In mode 2, any click on the warehouse panel cycles the resize mode.
            if (mouseX >= leftPos && mouseX < leftPos + warehouseWidth && mouseY >= topPos && mouseY <= topPos + imageHeight) {
                cycleWarehouseResizeMode();
                return true;
            }
        } else {
            int resizeBtnX = leftPos + warehouseWidth - 18;
            int resizeBtnY = topPos + 4;
            if (mouseY >= resizeBtnY && mouseY <= resizeBtnY + 11) {
                // Resize toggle button on the right
                if (mouseX >= resizeBtnX && mouseX <= resizeBtnX + 12) {
                    cycleWarehouseResizeMode();
                    return true;
                }
                // When not all warehouse columns are visible, column-scroll arrows sit to the left of the toggle
                int visibleCols = getVisibleWarehouseCols();
                int totalCols = menu.columns;
                // The column arrows appear only while some warehouse columns are hidden. The left
                // arrow is at resizeBtnX - 24 to - 13 and the right arrow at - 12 to - 1.
                // warehouseColOffset stays between 0 and totalCols - visibleCols. A click at
                // either limit is consumed without moving.
                if (visibleCols > 0 && visibleCols < totalCols) {
                    if (mouseX >= resizeBtnX - 24 && mouseX <= resizeBtnX - 13) {
                        if (warehouseColOffset > 0) {
                            warehouseColOffset--;
                            applyWarehouseLayout();
                            playClickSound();
                        }
                        return true;
                    }
                    if (mouseX >= resizeBtnX - 12 && mouseX <= resizeBtnX - 1) {
                        if (warehouseColOffset + visibleCols < totalCols) {
                            warehouseColOffset++;
                            applyWarehouseLayout();
                            playClickSound();
                        }
                        return true;
                    }
                }
            }
        }

        // 1c. Column count cycle — top-right of the AH panel
        int colBtnX = ahX + ahWidth - 34;
        int colBtnY = topPos + 4;
        if (mouseX >= colBtnX && mouseX <= colBtnX + 26 && mouseY >= colBtnY && mouseY <= colBtnY + 11) {
            cyclePreferredAhCols();
            return true;
        }

        // 2. Warehouse tab navigation arrows and tab buttons
        if (warehouseResizeMode != 2 && maxVisibleTabs > 0 && mouseY >= tabY && mouseY <= tabY + tabHeight) {
            if (mouseX >= leftPos + 6 && mouseX <= leftPos + 18) {
                if (tabScrollOffset > 0) {
                    tabScrollOffset--;
                    playClickSound();
                }
                return true;
            }
            int rightArrowX = leftPos + warehouseWidth - 18;
            if (mouseX >= rightArrowX && mouseX <= rightArrowX + 12) {
                // Scrolling right stops once the last unlocked tab is in view. At either end the
                // click is still consumed.
                if (tabScrollOffset + maxVisibleTabs < menu.unlockedTabs) {
                    tabScrollOffset++;
                    playClickSound();
                }
                return true;
            }

            int tabStartX = leftPos + 20;
            // If unlockedTabs drops below tabScrollOffset, this count is zero or negative and no
            // tab can be hit. Tabs start at leftPos + 20, are 34 px wide and sit 36 px apart.
            int visibleCount = Math.min(menu.unlockedTabs - tabScrollOffset, maxVisibleTabs);
            for (int i = 0; i < visibleCount; i++) {
                int tx = tabStartX + i * 36;
                if (mouseX >= tx && mouseX <= tx + 34) {
                    int clickedTab = tabScrollOffset + i;
                    // This only sends the request. menu.activeTab is not changed here.
                    ModPackets.sendChangeTab(clickedTab);
                    playClickSound();
                    return true;
                }
            }
        }

        // 2b. Admin tab, drawn above the auction house tabs
        Component adminLabel = Component.translatable("welrolin.gui.tab_admin");
        // The admin tab is at least 52 px wide and at most ahWidth - 16, with 12 px of padding
        // around its label; for example, a 60 px label gives a 72 px tab. It sits above the
        // auction house tab row, so it is tested before that row.
        int adminTabW = Math.min(ahWidth - 16, Math.max(52, this.font.width(adminLabel) + 12));
        int adminTabX = tabX0 + 4;
        int adminTabY = topPos - 27;
        if (mouseX >= adminTabX && mouseX <= adminTabX + adminTabW && mouseY >= adminTabY && mouseY <= adminTabY + 13) {
            changeTab(4);
            return true;
        }

        // 3. Dynamic horizontal tab tabs click
        if (mouseY >= tabY && mouseY <= tabY + tabHeight) {
            if (mouseX >= tabX0 && mouseX <= tabX0 + tabWidth0) {
                changeTab(0);
                return true;
            }
            if (mouseX >= tabX1 && mouseX <= tabX1 + tabWidth1) {
                changeTab(1);
                return true;
            }
            if (mouseX >= tabX2 && mouseX <= tabX2 + tabWidth2) {
                changeTab(2);
                return true;
            }
            if (mouseX >= tabX3 && mouseX <= tabX3 + tabWidth3) {
                changeTab(3);
                return true;
            }
        }

        // 4. Right-click on a warehouse or inventory slot opens the listing action overlay
        if (button == 1 && hoveredSlot != null && hoveredSlot.index < menu.totalWarehouseSlots + 36) {
            if (hoveredSlot.getItem().isEmpty()) {
                return true;
            }
            if (currentTab == 4 && isAdmin()) {
                String itemId = BuiltInRegistries.ITEM.getKey(hoveredSlot.getItem().getItem()).toString();
                if (adminSubTab == 0) {
                    openAdminCreateServerOrderOverlay(itemId);
                    return true;
                } else if (adminSubTab == 2) {
                    openAdminAssignCategoryOverlay(itemId);
                    return true;
                }
            }
            // Prevent listing warehouse slots that are locked inside warehouse configs
            if (hoveredSlot.index < menu.totalWarehouseSlots) {
                // Locked warehouse slots are keyed as "<activeTab>:<slotIndex>", for example
                // "2:15" for slot 15 on tab 2. Only warehouse slots are checked; player inventory
                // slots are never treated as locked. A locked slot consumes the click without
                // opening anything.
                String key = menu.activeTab + ":" + hoveredSlot.index;
                if (menu.clientLockedSlots.containsKey(key)) {
                    return true;
                }
            }
            this.selectedListingSlot = hoveredSlot;
            this.activeOverlay = 6; // ListItemActionOverlay
            return true;
        }

        int startY = topPos + 36;
        // The card grid shows 4 rows of cols cards. Rows are 38 px apart and each card is 36 px
        // tall, which leaves a 2 px gap. The item index is browseScrollIndex * cols + k. Example:
        // with cols 3, scroll row 2 and k 4, the click lands on item 10 at row 1, column 1.
        if (currentTab == 0 && !browseListings.isEmpty()) {
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = browseListings.size();

            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                int cardY = startY + row * 38;
                if (mouseX >= cardX && mouseX <= cardX + cardW &&
                    mouseY >= cardY && mouseY <= cardY + 36) {
                    com.welrolin.db.AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                    this.selectedListing = l;
                    playClickSound();
                    // Right click by an admin opens the moderation overlay
                    if (button == 1 && isAdmin()) {
                        net.minecraft.world.item.ItemStack st = l.getItemStack();
                        String itemName = st.isEmpty() ? l.id : st.getHoverName().getString();
                        openAdminModerateOverlay(l.id, itemName + " (" + l.sellerName + ")", l.priceEach);
                    }
                    return true;
                }
            }
        }

        if (currentTab == 1 && !activeAuctionsList.isEmpty()) {
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = activeAuctionsList.size();

            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                int cardY = startY + row * 38;
                if (mouseX >= cardX && mouseX <= cardX + cardW &&
                    mouseY >= cardY && mouseY <= cardY + 36) {
                    com.welrolin.db.AHDatabaseManager.AuctionListing a = activeAuctionsList.get(itemIdx);
                    this.selectedAuction = a;
                    // Bidding is allowed only on a running auction the local player does not own.
                    // Buyout additionally needs the config switch and a positive buyout price.
                    // This reads Minecraft.getInstance().player, which assumes a player exists
                    // while the screen is open.
                    boolean canAct = selectedAuction != null && selectedAuction.getSecondsRemaining() > 0 && !selectedAuction.sellerUuid.equals(Minecraft.getInstance().player.getUUID());
                    btnPlaceBid.active = canAct;
                    if (btnBuyoutAuction != null) {
                        btnBuyoutAuction.active = com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout && canAct && selectedAuction.buyoutPrice > 0;
                    }
                    playClickSound();
                    // Right click to override auction
                    if (button == 1 && isAdmin()) {
                        net.minecraft.world.item.ItemStack st = a.getItemStack();
                        String itemName = st.isEmpty() ? a.id : st.getHoverName().getString();
                        // Moderation shows the current bid once there is one, and the start price
                        // before that.
                        long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                        openAdminModerateOverlay(a.id, itemName + " (" + a.sellerName + ")", price);
                    }
                    return true;
                }
            }
        }

        // My Orders shows one combined list: listings, then buy orders, then auctions, then bids.
        // idx counts across all four lists, so myListingsScrollIndex skips entries across that
        // whole sequence. At most 5 rows are shown, 30 px apart. Only the cancel-button column of
        // each row reacts here.
        if (currentTab == 2) {
            // Cancel active order control button
            if (mouseX >= rowRight - 34 && mouseX <= rowRight - 4) {
                int idx = 0;
                int visibleIdx = 0;
                for (com.welrolin.db.AHDatabaseManager.Listing l : myListings) {
                    if (idx < myListingsScrollIndex || visibleIdx >= 5) {
                        idx++;
                        continue;
                    }
                    int rowY = startY + visibleIdx * 30;
                    // Cancel button occupies rowY+6..22
                    if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                        cancelListing(l.id);
                        return true;
                    }
                    visibleIdx++;
                    idx++;
                }
                for (com.welrolin.db.AHDatabaseManager.BuyOrder o : myBuyOrders) {
                    if (idx < myListingsScrollIndex || visibleIdx >= 5) {
                        idx++;
                        continue;
                    }
                    int rowY = startY + visibleIdx * 30;
                    if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                        cancelBuyOrder(o.id);
                        return true;
                    }
                    visibleIdx++;
                    idx++;
                }
                for (com.welrolin.db.AHDatabaseManager.AuctionListing a : myAuctions) {
                    if (idx < myListingsScrollIndex || visibleIdx >= 5) {
                        idx++;
                        continue;
                    }
                    int rowY = startY + visibleIdx * 30;
                    if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                        // An auction can be cancelled only while it has no bid and time remains.
                        // Otherwise the click is still consumed but does nothing.
                        if (a.currentBid == 0 && a.getSecondsRemaining() > 0) {
                            cancelAuction(a.id);
                        }
                        return true;
                    }
                    visibleIdx++;
                    idx++;
                }
                // Bid rows carry no cancel button, so they are only counted.
                for (com.welrolin.db.AHDatabaseManager.AuctionListing a : myBids) {
                    if (idx < myListingsScrollIndex || visibleIdx >= 5) {
                        idx++;
                        continue;
                    }
                    visibleIdx++;
                    idx++;
                }
            }
        }

        // Inbox rows are 30 px apart and 28 px tall. Claimed messages ignore the click, which then
        // carries on below. Relist is enabled only when the message has a positive relist price
        // and item data.
        if (currentTab == 3 && !inboxMessages.isEmpty()) {
            if (mouseX >= ahX + 6 && mouseX <= rowRight) {
                int maxRows = 5;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int i = inboxScrollIndex + rowIdx;
                    if (i >= inboxMessages.size()) break;
                    int rowY = startY + rowIdx * 30;
                    if (mouseY >= rowY && mouseY <= rowY + 28) {
                        com.welrolin.db.AHDatabaseManager.InboxMessage m = inboxMessages.get(i);
                        if (!m.isClaimed) {
                            this.selectedInboxMessage = m;
                            // btnClaimInbox is used without a null check here, unlike
                            // btnRelistInbox.
                            this.btnClaimInbox.active = true;
                            if (this.btnRelistInbox != null) {
                                this.btnRelistInbox.active = m.relistPrice > 0 && m.itemSnbt != null && !m.itemSnbt.isEmpty();
                            }
                            playClickSound();
                            return true;
                        }
                    }
                }
            }
        }

        // A non-admin is forced onto sub-tab 0, server orders, and gets no sub-tab pills.
        if (currentTab == 4) {
            // Admin sub-tab pill clicks (row at topPos+18, height 13)
            int subY = topPos + 18;
            if (isAdmin()) {
                // Holds {x, width} for each of the 4 sub-tab pills. Switching sub-tab resets the
                // scroll position and requests fresh data.
                int[][] subBounds = getAdminSubTabBounds(ahX);
                if (mouseY >= subY && mouseY <= subY + 13) {
                    for (int s = 0; s < 4; s++) {
                        int sx = subBounds[s][0];
                        int subW = subBounds[s][1];
                        if (mouseX >= sx && mouseX <= sx + subW) {
                            adminSubTab = s;
                            adminScrollIndex = 0;
                            playClickSound();
                            requestDataSync();
                            return true;
                        }
                    }
                }
            } else {
                adminSubTab = 0;
            }

            int contentY = topPos + 34;
            // Server order rows are 28 px apart. For admins, the manage button (rowRight - 42 to -
            // 24) and the remove button (- 21 to - 3) take the middle 16 px of the row. The row
            // body up to rowRight - 44 opens purchase or fulfilment. For non-admins, the whole row
            // does.
            if (adminSubTab == 0) {
                // Manage Server Orders
                int maxRows = 5;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= serverOrders.size()) break;
                    // The stored string is parsed again for each visible row on every click.
                    ServerOrderEntry so = parseServerOrder(serverOrders.get(idx));
                    int rowY = contentY + rowIdx * 28;
                    if (isAdmin()) {
                        if (mouseY >= rowY + 5 && mouseY <= rowY + 21) {
                            if (mouseX >= rowRight - 42 && mouseX <= rowRight - 24) {
                                String itemName = so.stack.isEmpty() ? so.itemId : so.stack.getHoverName().getString();
                                openAdminModerateOverlay(so.id, itemName + " (" + so.type + ")", so.price);
                                return true;
                            } else if (mouseX >= rowRight - 21 && mouseX <= rowRight - 3) {
                                AHPacketsClient.requestAdminRemoveServerOrder(so.id);
                                playClickSound();
                                return true;
                            }
                        }
                        if (mouseY >= rowY && mouseY <= rowY + 26 && mouseX >= ahX + 6 && mouseX < rowRight - 44) {
                            openServerOrderPurchaseOrFulfill(so);
                            return true;
                        }
                    } else {
                        if (mouseY >= rowY && mouseY <= rowY + 26 && mouseX >= ahX + 6 && mouseX <= rowRight) {
                            openServerOrderPurchaseOrFulfill(so);
                            return true;
                        }
                    }
                }
                int btnY = topPos + imageHeight - 25;
                if (mouseY >= btnY && mouseY <= btnY + 16) {
                    Component refreshLabel = Component.translatable("welrolin.gui.admin_refresh");
                    if (isAdmin()) {
                        Component addOrderLabel = Component.translatable("welrolin.gui.admin_new_server_order");
                        // The add button is anchored at the left and refresh at rowRight. If both
                        // natural widths do not fit, they are scaled down proportionally. Example:
                        // available 200, add 150, refresh 100 (sum 250) gives add = 200*150/250 =
                        // 120 and refresh = max(50, 80) = 80.
                        int availBottomW = rowRight - (ahX + 8) - 6;
                        int addW = Math.max(100, font.width(addOrderLabel) + 12);
                        int refW = Math.max(70, font.width(refreshLabel) + 12);
                        if (addW + refW > availBottomW) {
                            int sumB = addW + refW;
                            addW = Math.max(70, availBottomW * addW / sumB);
                            refW = Math.max(50, availBottomW - addW);
                        }
                        if (mouseX >= ahX + 8 && mouseX <= ahX + 8 + addW) {
                            openAdminCreateServerOrderOverlay(null);
                            return true;
                        } else if (mouseX >= rowRight - refW && mouseX <= rowRight) {
                            requestDataSync();
                            playClickSound();
                            return true;
                        }
                    } else {
                        // A non-admin gets a single centred refresh button, 90 px wide at least
                        // and capped at ahWidth - 20.
                        int refW = Math.min(ahWidth - 20, Math.max(90, font.width(refreshLabel) + 16));
                        int refX = ahX + (ahWidth - refW) / 2;
                        if (mouseX >= refX && mouseX <= refX + refW) {
                            requestDataSync();
                            playClickSound();
                            return true;
                        }
                    }
                }
            } else if (isAdmin() && adminSubTab == 1) {
                // Moderate Orders
                java.util.List<AdminModEntry> modEntries = getAdminModEntries();
                int maxRows = 5;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= modEntries.size()) break;
                    AdminModEntry me = modEntries.get(idx);
                    int rowY = contentY + rowIdx * 28;
                    // Moderation row buttons: manage at rowRight - 60 to - 42, fulfil at - 40 to -
                    // 22, cancel at - 20 to - 2. Fulfil and cancel send immediately, with no
                    // confirmation step.
                    if (mouseY >= rowY + 5 && mouseY <= rowY + 21) {
                        if (mouseX >= rowRight - 60 && mouseX <= rowRight - 42) {
                            // Manage button
                            openAdminModerateOverlay(me.id, me.title, me.price);
                            return true;
                        } else if (mouseX >= rowRight - 40 && mouseX <= rowRight - 22) {
                            // Fulfil button
                            sendAdminAction("MOD_COMPLETE", me.id, "", 0);
                            return true;
                        } else if (mouseX >= rowRight - 20 && mouseX <= rowRight - 2) {
                            // Cancel button
                            sendAdminAction("MOD_CANCEL", me.id, "", 0);
                            return true;
                        }
                    }
                }
                int btnY = topPos + imageHeight - 25;
                Component refreshLabel = Component.translatable("welrolin.gui.admin_refresh");
                int refW = Math.min(110, Math.max(66, font.width(refreshLabel) + 12));
                if (mouseX >= rowRight - refW && mouseX <= rowRight && mouseY >= btnY && mouseY <= btnY + 16) {
                    requestDataSync();
                    playClickSound();
                    return true;
                }
            } else if (isAdmin() && adminSubTab == 2) {
                // Categories manage
                java.util.List<String> catList = getAdminCategoriesList();
                int maxRows = 6;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= catList.size()) break;
                    String cat = catList.get(idx);
                    int rowY = contentY + rowIdx * 23;
                    if (mouseY >= rowY && mouseY <= rowY + 21 && mouseX >= ahX + 6 && mouseX <= rowRight) {
                        // Default categories cannot be deleted, so clicking where the delete icon
                        // would be just selects them. Deleting the selected category moves the
                        // selection back to "Weapons". Rows are 23 px apart and 6 are shown.
                        if (!isDefaultCategory(cat) && mouseX >= rowRight - 24 && mouseX <= rowRight - 4 && mouseY >= rowY + 3 && mouseY <= rowY + 17) {
                            // Deletion
                            sendAdminAction("CATEGORY_DELETE", cat, "", 0);
                            if (cat.equals(adminSelectedCategory)) {
                                adminSelectedCategory = "Weapons";
                            }
                            return true;
                        } else {
                            // Custom or Default selection
                            adminSelectedCategory = cat;
                            playClickSound();
                            return true;
                        }
                    }
                }
                int btnY = topPos + imageHeight - 25;
                if (mouseY >= btnY && mouseY <= btnY + 16) {
                    Component addCatLabel = Component.translatable("welrolin.gui.admin_new_category");
                    Component assignLabel = Component.translatable("welrolin.gui.admin_assign_item");
                    int availCatW = rowRight - (ahX + 8) - 6;
                    int addCatW = Math.max(96, font.width(addCatLabel) + 12);
                    int assignW = Math.max(96, font.width(assignLabel) + 12);
                    if (addCatW + assignW > availCatW) {
                        int sumC = addCatW + assignW;
                        addCatW = Math.max(60, availCatW * addCatW / sumC);
                        assignW = Math.max(60, availCatW - addCatW);
                    }
                    if (mouseX >= ahX + 8 && mouseX <= ahX + 8 + addCatW) {
                        openAdminCreateCategoryOverlay();
                        return true;
                    } else if (mouseX >= rowRight - assignW && mouseX <= rowRight) {
                        openAdminAssignCategoryOverlay(null);
                        return true;
                    }
                }
            } else if (isAdmin() && adminSubTab == 3) {
                // Utilities
                int btnY = topPos + imageHeight - 25;
                if (mouseY >= btnY && mouseY <= btnY + 16) {
                    Component b1Label = Component.translatable("welrolin.gui.admin_util_backup");
                    Component b2Label = Component.translatable("welrolin.gui.admin_util_expire");
                    Component b3Label = Component.translatable("welrolin.gui.admin_util_maint");
                    int uGap = 4;
                    // Three utility buttons share ahWidth - 12 minus two 4 px gaps. If their
                    // natural widths fit, the spare space is shared out, and the third button
                    // takes the remainder so the total is exact. Example with ahWidth 240:
                    // available 220, natural widths 60, 70 and 54 (sum 184), spare 36, giving 72,
                    // 82 and 66. If they do not fit, widths are proportional with a 36 px floor.
                    // If the floors push the total past the available space, the buttons fall back
                    // to equal thirds.
                    int uAvail = ahWidth - 12 - uGap * 2;
                    int un1 = Math.max(54, font.width(b1Label) + 10);
                    int un2 = Math.max(54, font.width(b2Label) + 10);
                    int un3 = Math.max(54, font.width(b3Label) + 10);
                    int uSum = un1 + un2 + un3;
                    int uw1, uw2, uw3;
                    if (uSum <= uAvail) {
                        int uExtra = uAvail - uSum;
                        uw1 = un1 + uExtra / 3;
                        uw2 = un2 + uExtra / 3;
                        uw3 = uAvail - uw1 - uw2;
                    } else {
                        uw1 = Math.max(36, uAvail * un1 / uSum);
                        uw2 = Math.max(36, uAvail * un2 / uSum);
                        uw3 = Math.max(36, uAvail - uw1 - uw2);
                        if (uw1 + uw2 + uw3 > uAvail) {
                            uw1 = uAvail / 3;
                            uw2 = uAvail / 3;
                            uw3 = uAvail - uw1 - uw2;
                        }
                    }
                    int ux1 = ahX + 6;
                    int ux2 = ux1 + uw1 + uGap;
                    int ux3 = ux2 + uw2 + uGap;
                    if (mouseX >= ux1 && mouseX <= ux1 + uw1) {
                        sendAdminAction("UTIL_BACKUP", "", "", 0);
                        return true;
                    } else if (mouseX >= ux2 && mouseX <= ux2 + uw2) {
                        sendAdminAction("UTIL_FORCE_EXPIRE", "", "", 0);
                        return true;
                    } else if (mouseX >= ux3 && mouseX <= ux3 + uw3) {
                        sendAdminAction("UTIL_MAINTENANCE", "", "", 5);
                        return true;
                    }
                }
            }
        }

        // The search field only takes clicks on tabs 0 and 1. Any click that reaches this point
        // unfocuses it, whatever tab is open.
        if ((currentTab == 0 || currentTab == 1) && searchField.mouseClicked(mouseX, mouseY, button)) {
            searchField.setFocused(true);
            return true;
        }
        searchField.setFocused(false);

        // Remaining clicks go to the standard container handling for slots and widgets.
        return super.mouseClicked(mouseX, mouseY, button);
    }

}
