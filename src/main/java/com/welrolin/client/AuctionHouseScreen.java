package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.config.ModConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {
    private final Inventory playerInventory;
    private final List<Slot> tempSlots = new ArrayList<>();

    private int currentTab = 0;

    // Filter & Search states
    private EditBox searchField;
    private Button btnCategoryFilter;
    private Button btnSortCycle;
    private Button btnBuyNow;
    private Button btnPlaceBid;
    private Button btnBuyoutAuction;
    private final List<String> categories = new ArrayList<>();
    private int activeCategoryIndex = 0;
    private int activeSortIndex = 0;
    private boolean sortAscending = false;
    private Button btnClaimInbox;
    private Button btnClaimAllInbox;
    private Button btnClearClaimedInbox;
    private Button btnRelistInbox;

    // Overlays for listing and buy orders
    private int activeOverlay = 0;
    private AHDatabaseManager.Listing selectedListing;
    private AHDatabaseManager.InboxMessage selectedInboxMessage;
    private Slot selectedListingSlot;

    private EditBox priceInput;
    private EditBox buyoutInput;
    private Button btnDurationCycle;
    private Button btnAnonymousToggle;
    private int listingDurationHours = 24;
    private boolean listAnonymously = false;

    private EditBox buyOrderItemField;
    private EditBox buyOrderQtyField;
    private EditBox buyOrderPriceField;
    private EditBox purchaseQtyField;

    // Server data caches
    private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    private List<AHDatabaseManager.Listing> myListings = new ArrayList<>();
    private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    private List<String> serverOrders = new ArrayList<>();
    private List<String> adminAuditLogs = new ArrayList<>();

    // Auctions & Bids Caches
    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>();
    private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList<>();
    private AHDatabaseManager.AuctionListing selectedAuction;

    private boolean autoRefill = false;
    private int adminSubTab = 0; // 0: Shop, 1: Moderation, 2: Categories, 3: Logs
    private int adminScrollIndex = 0;
    private String adminSelectedCategory = "Weapons";
    private String adminModOrderId = "";
    private String adminModOrderLabel = "";
    private boolean adminServerOrderBuyType = false; // false: Sell, true: Buy

    // Layout offsets & scrolling
    private int tabScrollOffset = 0; // Scroll offset of the warehouse tab buttons
    private int maxVisibleTabs;
    private int warehouseWidth; // Width in pixels of the left section (18 when collapsed)
    private int ahWidth = 240; // Width in pixels of the right section
    private int warehouseResizeMode = 0; // 0 = Full (all cols), 1 = Compact (up to 5 cols), 2 = Collapsed (0 cols)
    private int warehouseColOffset = 0;  // Column offset (scrolling)
    private int preferredAhCols = 0; // 0 = automatic, otherwise 2..4

    // Dynamic Tab widths & positions
    private int tabWidth0, tabWidth1, tabWidth2, tabWidth3;
    private int tabX0, tabX1, tabX2, tabX3;

    // Scroll and dropdown states
    private int browseScrollIndex = 0;
    private int myListingsScrollIndex = 0;
    private int inboxScrollIndex = 0;

    private String selectedCurrency = "c";
    private boolean currencyDropdownOpen = false;
    private boolean categoryDropdownOpen = false;

    public AuctionHouseScreen(AuctionHouseMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.playerInventory = playerInventory;

        // Each column is 18px plus 16px of padding, so 9 columns give 178.
        int fullWarehouseW = 16 + (menu.columns * 18);
        this.warehouseWidth = fullWarehouseW;
        this.ahWidth = 240;
        
        // With 9 columns this gives 162/38=4; it never drops below 3.
        this.maxVisibleTabs = Math.max(3, (menu.columns * 18) / 38);
        
        this.imageWidth = fullWarehouseW + ahWidth;

        // Each row is 18px on a fixed 116px base, so 6 rows give 224.
        this.imageHeight = 116 + (menu.rows * 18);

        categories.add("All");
        categories.add("Weapons");
        categories.add("Armor");
        categories.add("Tools");
        categories.add("Resources");
        categories.add("Blocks");
        categories.add("Uncategorized");

        // Load player-specific UI layout preferences
        loadLayoutPrefs();
    }

    /**
     * All players sharing this game directory use one file, keyed by UUID. Without a player, the
     * "default" key is used.
     */
    private String getPlayerPrefKey() {
        return Minecraft.getInstance().player != null && Minecraft.getInstance().player.getUUID() != null
                ? Minecraft.getInstance().player.getUUID().toString() : "default";
    }

    /**
     * Any failure is swallowed. Mode is parsed before cols, so a bad mode value leaves both at
     * their defaults, while a bad cols value keeps the mode already read.
     */
    private void loadLayoutPrefs() {
        try {
            File file = new File(Minecraft.getInstance().gameDirectory, "config/welrolin_layout.properties");
            if (file.exists()) {
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream(file)) {
                    props.load(fis);
                }
                String key = getPlayerPrefKey();
                warehouseResizeMode = Math.max(0, Math.min(2, Integer.parseInt(props.getProperty(key + ".mode", "0"))));
                preferredAhCols = Integer.parseInt(props.getProperty(key + ".cols", "0"));
                // Only 0 (automatic) or 2 to 4 are kept; anything else reverts to automatic.
                if (preferredAhCols != 0 && (preferredAhCols < 2 || preferredAhCols > 4)) {
                    preferredAhCols = 0;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The existing file is loaded first so other players' keys survive the rewrite. A read failure
     * is ignored and the save still goes ahead with whatever loaded.
     */
    private void saveLayoutPrefs() {
        try {
            File dir = new File(Minecraft.getInstance().gameDirectory, "config");
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, "welrolin_layout.properties");
            Properties props = new Properties();
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    props.load(fis);
                } catch (Exception ignored) {}
            }
            String key = getPlayerPrefKey();
            props.setProperty(key + ".mode", String.valueOf(warehouseResizeMode));
            props.setProperty(key + ".cols", String.valueOf(preferredAhCols));
            try (FileOutputStream fos = new FileOutputStream(file)) {
                props.store(fos, "RPG Auction House Per-Player UI Layout Preferences");
            }
        } catch (Exception ignored) {}
    }

    private int getVisibleWarehouseCols() {
        int totalCols = this.menu.columns;
        if (warehouseResizeMode == 2) return 0;
        if (warehouseResizeMode == 1) return Math.min(5, totalCols);
        return totalCols;
    }

    /**
     * An explicit choice of 2 to 4 wins. In automatic mode it is 2 when the warehouse is full and
     * 3 otherwise. Below 260px of width, 4 is capped to 3.
     */
    private int getEffectiveAhCols() {
        int cols;
        if (preferredAhCols >= 2 && preferredAhCols <= 4) {
            cols = preferredAhCols;
        } else {
            cols = (warehouseResizeMode == 0) ? 2 : 3;
        }
        // Cap columns if Auction House width is too small to prevent crushing
        if (ahWidth < 260 && cols > 3) {
            cols = 3;
        }
        return cols;
    }

    private void cycleWarehouseResizeMode() {
        int totalCols = this.menu.columns;
        // With 5 or fewer columns, compact would equal full, so only full and collapsed alternate.
        if (totalCols <= 5) {
            // Only toggle Full <-> Collapsed
            warehouseResizeMode = (warehouseResizeMode == 2) ? 0 : 2;
        } else {
            warehouseResizeMode = (warehouseResizeMode + 1) % 3;
        }
        // The grid column count changes with the layout, so the old scroll position may point past
        // the end.
        browseScrollIndex = 0;
        applyWarehouseLayout();
        saveLayoutPrefs();
        playClickSound();
    }

    /**
     * The cycle runs 0, 2, 3, 4 and back to 0; any unexpected value also returns to 0.
     */
    private void cyclePreferredAhCols() {
        if (preferredAhCols == 0) {
            preferredAhCols = 2;
        } else if (preferredAhCols == 2) {
            preferredAhCols = 3;
        } else if (preferredAhCols == 3) {
            preferredAhCols = 4;
        } else {
            preferredAhCols = 0; // Cycle back to automatic
        }
        browseScrollIndex = 0;
        saveLayoutPrefs();
        playClickSound();
    }

    /**
     * The order matters here. Both widths must be set before the tab and button passes below,
     * because those passes read warehouseWidth and ahWidth.
     */
    private void applyWarehouseLayout() {
        int visibleCols = getVisibleWarehouseCols();
        int totalCols = this.menu.columns;
        int maxColOffset = Math.max(0, totalCols - visibleCols);
        if (warehouseColOffset > maxColOffset) warehouseColOffset = maxColOffset;
        if (warehouseColOffset < 0) warehouseColOffset = 0;

        // Adjust widths
        this.warehouseWidth = (visibleCols == 0) ? 18 : (16 + visibleCols * 18);
        // imageWidth is fixed in the constructor, so the auction house area absorbs whatever the
        // warehouse gives up. With 9 columns the width is 178+240=418; in compact mode the
        // warehouse is 16+5*18=106, so ahWidth becomes 312; when collapsed it is 18, so ahWidth
        // becomes 400.
        this.ahWidth = this.imageWidth - this.warehouseWidth;
        
        // Adjust maxVisibleTabs
        this.maxVisibleTabs = (visibleCols == 0) ? 0 : Math.max(1, (this.warehouseWidth - 36) / 36);
        // The Math.max(1, ...) makes a collapsed warehouse (0 visible tabs) still count as one
        // tab, so the offset stays at most unlockedTabs-1.
        int maxTabOffset = Math.max(0, this.menu.unlockedTabs - Math.max(1, this.maxVisibleTabs));
        if (tabScrollOffset > maxTabOffset) tabScrollOffset = maxTabOffset;
        
        // Update Container grid layout slots
        this.menu.applyColumnLayout(visibleCols, warehouseColOffset);
        
        // Re-initialize tab button positions & dynamic sizes
        updateTabSizes();
        
        // Reposition Search & Filters
        updateDynamicButtonLayouts();
    }

    /**
     * Every widget is null-checked because this can run before the widgets exist.
     */
    private void updateDynamicButtonLayouts() {
        int ahX = this.leftPos + this.warehouseWidth;
        int totalBarW = this.ahWidth - 16;

        // Measure category and sort button label widths (with padding)
        int catW = (btnCategoryFilter != null) ? Math.max(54, font.width(btnCategoryFilter.getMessage()) + 10) : 60;
        int sortW = (btnSortCycle != null) ? Math.max(52, font.width(btnSortCycle.getMessage()) + 10) : 56;

        // Minimum search-bar width so it stays graspable
        int minSearchW = 68;

        // If all three controls would overflow, shrink category + sort proportionally (keeping search usable)
        if (catW + sortW + 8 + minSearchW > totalBarW) {
            int maxBtnsW = Math.max(96, totalBarW - minSearchW - 8);
            int sumBtns = catW + sortW;
            catW = Math.max(46, maxBtnsW * catW / sumBtns);
            sortW = Math.max(46, maxBtnsW - catW);
        }

        int searchW = Math.max(minSearchW, totalBarW - catW - sortW - 8);

        if (searchField != null) {
            searchField.setX(ahX + 8);
            searchField.setY(this.topPos + 18);
            searchField.setWidth(searchW);
        }
        if (btnCategoryFilter != null) {
            btnCategoryFilter.setX(ahX + 8 + searchW + 4);
            btnCategoryFilter.setY(this.topPos + 18);
            btnCategoryFilter.setWidth(catW);
        }
        if (btnSortCycle != null) {
            btnSortCycle.setX(ahX + 8 + searchW + 4 + catW + 4);
            btnSortCycle.setY(this.topPos + 18);
            btnSortCycle.setWidth(sortW);
        }
        
        if (btnBuyNow != null) {
            // The button is at least 120 wide, never wider than the area minus 16, and centred.
            int buyW = Math.min(this.ahWidth - 16, Math.max(120, font.width(btnBuyNow.getMessage()) + 16));
            btnBuyNow.setWidth(buyW);
            btnBuyNow.setX(ahX + (this.ahWidth - buyW) / 2);
            btnBuyNow.setY(this.topPos + this.imageHeight - 22);
        }

        if (btnPlaceBid != null && btnBuyoutAuction != null) {
            int bidW = Math.max(80, font.width(btnPlaceBid.getMessage()) + 14);
            int buyoutW = Math.max(80, font.width(btnBuyoutAuction.getMessage()) + 14);
            // The config is read on every layout pass. When buyout is off, the buyout button is
            // left where it was and only the bid button is centred.
            if (ModConfig.get().allowAuctionBuyout) {
                int pairGap = 8;
                // The pair is shrunk in proportion to its measured widths, and buyout takes the
                // remainder so the two add up to availPair exactly. With ahWidth 180, 100+100
                // becomes 80+80.
                if ((bidW + buyoutW + pairGap) > (this.ahWidth - 12)) {
                    int availPair = (this.ahWidth - 12) - pairGap;
                    bidW = (availPair * bidW) / (bidW + buyoutW);
                    buyoutW = availPair - bidW;
                }
                int pairStart = ahX + (this.ahWidth - (bidW + buyoutW + pairGap)) / 2;
                btnPlaceBid.setWidth(bidW);
                btnPlaceBid.setX(pairStart);
                btnPlaceBid.setY(this.topPos + this.imageHeight - 22);
                btnBuyoutAuction.setWidth(buyoutW);
                btnBuyoutAuction.setX(pairStart + bidW + pairGap);
                btnBuyoutAuction.setY(this.topPos + this.imageHeight - 22);
            } else {
                bidW = Math.min(this.ahWidth - 16, bidW);
                btnPlaceBid.setWidth(bidW);
                btnPlaceBid.setX(ahX + (this.ahWidth - bidW) / 2);
                btnPlaceBid.setY(this.topPos + this.imageHeight - 22);
            }
        }

        // Allocate Inbox tab bottom action buttons cleanly based on localized string font widths
        if (btnClaimInbox != null && btnClaimAllInbox != null && btnRelistInbox != null && btnClearClaimedInbox != null) {
            int inboxGap = 3;
            int inboxAvail = this.ahWidth - 12 - inboxGap * 3;
            int n1 = Math.max(38, font.width(btnClaimInbox.getMessage()) + 10);
            int n2 = Math.max(38, font.width(btnClaimAllInbox.getMessage()) + 10);
            int n3 = Math.max(38, font.width(btnRelistInbox.getMessage()) + 10);
            int n4 = Math.max(38, font.width(btnClearClaimedInbox.getMessage()) + 10);
            int sumN = n1 + n2 + n3 + n4;
            int iw1, iw2, iw3, iw4;
            // Spare space is split in quarters, and the fourth button takes the remainder so the
            // row fills inboxAvail exactly. With ahWidth 240, inboxAvail is 219; needs of 38, 50,
            // 44 and 60 sum to 192, so each gets +6 and the last gets 69.
            if (sumN <= inboxAvail) {
                int extra = inboxAvail - sumN;
                iw1 = n1 + extra / 4;
                iw2 = n2 + extra / 4;
                iw3 = n3 + extra / 4;
                iw4 = inboxAvail - iw1 - iw2 - iw3;
            } else {
                iw1 = Math.max(30, inboxAvail * n1 / sumN);
                iw2 = Math.max(30, inboxAvail * n2 / sumN);
                iw3 = Math.max(30, inboxAvail * n3 / sumN);
                iw4 = Math.max(24, inboxAvail - iw1 - iw2 - iw3);
                // The 30 and 24 floors can push the total past the space, and then all four fall
                // back to equal quarters.
                if (iw1 + iw2 + iw3 + iw4 > inboxAvail) {
                    iw1 = inboxAvail / 4; iw2 = inboxAvail / 4; iw3 = inboxAvail / 4; iw4 = inboxAvail - iw1 - iw2 - iw3;
                }
            }
            int curX = ahX + 6;
            btnClaimInbox.setX(curX); btnClaimInbox.setY(this.topPos + this.imageHeight - 22); btnClaimInbox.setWidth(iw1); curX += iw1 + inboxGap;
            btnClaimAllInbox.setX(curX); btnClaimAllInbox.setY(this.topPos + this.imageHeight - 22); btnClaimAllInbox.setWidth(iw2); curX += iw2 + inboxGap;
            btnRelistInbox.setX(curX); btnRelistInbox.setY(this.topPos + this.imageHeight - 22); btnRelistInbox.setWidth(iw3); curX += iw3 + inboxGap;
            btnClearClaimedInbox.setX(curX); btnClearClaimedInbox.setY(this.topPos + this.imageHeight - 22); btnClearClaimedInbox.setWidth(iw4);
        }
    }

    private int getCategoryDropdownWidth() {
        int w = btnCategoryFilter != null ? btnCategoryFilter.getWidth() : 80;
        w = Math.max(w, 80); // Minimum 80px width
        for (String cat : categories) {
            // The seven built-in names are translated; any other category is shown as its raw
            // string.
            Component displayName = (cat.equals("All") || cat.equals("Weapons") || cat.equals("Armor") || cat.equals("Tools") || cat.equals("Resources") || cat.equals("Blocks") || cat.equals("Uncategorized"))
                    ? Component.translatable("welrolin.category." + cat.toLowerCase())
                    : Component.literal(cat);
            w = Math.max(w, font.width(displayName) + 14);
        }
        // Never wider than the auction house area
        return Math.min(w, this.ahWidth - 16);
    }

    /** Proportional Admin sub-tab button bounds [x, width] for current ahWidth. */
    private int[][] getAdminSubTabBounds(int ahX) {
        String[] subKeys = {
            "welrolin.gui.admin_sub_shop",
            "welrolin.gui.admin_sub_moderate",
            "welrolin.gui.admin_sub_categories",
            "welrolin.gui.admin_sub_logs"
        };
        int subGap = 2;
        int avail = this.ahWidth - 12 - subGap * 3;
        int[] needed = new int[4];
        int sumNeeded = 0;
        for (int i = 0; i < 4; i++) {
            needed[i] = Math.max(36, font.width(Component.translatable(subKeys[i])) + 10);
            sumNeeded += needed[i];
        }
        int[][] bounds = new int[4][2];
        int curX = ahX + 6;
        int usedW = 0;
        for (int i = 0; i < 4; i++) {
            int w;
            // The last sub-tab takes whatever width the first three left over, with a floor of 24.
            if (i == 3) {
                w = Math.max(24, avail - usedW);
            } else if (sumNeeded <= avail) {
                w = needed[i] + (avail - sumNeeded) / 4;
            } else {
                // On overflow each of the first three is capped at a third of the space, so the
                // last still gets some room.
                w = Math.min(avail / 3, Math.max(28, avail * needed[i] / sumNeeded));
            }
            bounds[i][0] = curX;
            bounds[i][1] = w;
            curX += w + subGap;
            usedW += w;
        }
        return bounds;
    }

    private void updateTabSizes() {
        int ahX = this.leftPos + this.warehouseWidth;
        Component browseName = Component.translatable("welrolin.gui.tab_browse");
        Component auctionsName = Component.translatable("welrolin.gui.tab_auctions");
        Component myListingsName = Component.translatable("welrolin.gui.tab_my_listings");
        Component inboxName = Component.translatable("welrolin.gui.tab_inbox");
        
        int t0 = this.font.width(browseName);
        int t1 = this.font.width(auctionsName);
        int t2 = this.font.width(myListingsName);
        int t3 = this.font.width(inboxName);
        
        // Total AH width minus right/left padding (6px x 2) and gaps (2px x 3)
        int availableWidth = this.ahWidth - 12 - 6;
        int totalTextWidth = t0 + t1 + t2 + t3;
        
        // This needs 40 spare pixels, 10 per tab.
        if (totalTextWidth + 40 <= availableWidth) {
            // Plenty of space: give each tab its exact text width + small padding
            this.tabWidth0 = t0 + 10;
            this.tabWidth1 = t1 + 10;
            this.tabWidth2 = t2 + 10;
            this.tabWidth3 = t3 + 10;
        } else {
            // Not enough space: shrink each tab down, minimum 20px
            double scale = (double) availableWidth / (totalTextWidth + 16);
            if (scale < 1.0) {
                this.tabWidth0 = Math.max(20, (int)(t0 * scale) + 4);
                this.tabWidth1 = Math.max(20, (int)(t1 * scale) + 4);
                this.tabWidth2 = Math.max(20, (int)(t2 * scale) + 4);
                this.tabWidth3 = Math.max(20, (int)(t3 * scale) + 4);
            } else {
                this.tabWidth0 = t0 + 4;
                this.tabWidth1 = t1 + 4;
                this.tabWidth2 = t2 + 4;
                this.tabWidth3 = t3 + 4;
                // Distribute leftover space evenly
                int remaining = availableWidth - (this.tabWidth0 + this.tabWidth1 + this.tabWidth2 + this.tabWidth3);
                this.tabWidth0 += remaining / 4;
                this.tabWidth1 += remaining / 4;
                this.tabWidth2 += remaining / 4;
                // The last tab takes the rounding remainder, so the four widths add up exactly to
                // availableWidth.
                this.tabWidth3 += remaining - (remaining / 4) * 3;
            }
        }
        
        int gap = 2;
        this.tabX0 = ahX + 6;
        this.tabX1 = this.tabX0 + this.tabWidth0 + gap;
        this.tabX2 = this.tabX1 + this.tabWidth1 + gap;
        this.tabX3 = this.tabX2 + this.tabWidth2 + gap;
    }

}
