/*
 * Draws and drives a two-panel container screen: a warehouse slot grid on the left that can be
 * shown fully, narrowed or collapsed, and an auction house panel on the right with browse,
 * auctions, my-orders, inbox and admin tabs. Server data arrives through the public receive
 * methods and updateCategories, which replace the cached lists that renderTabContent,
 * renderTooltip, mouseClicked and mouseScrolled all read with the same card and row geometry.
 * requestDataSync asks for every list again after most filter, sort or tab changes. Pop-ups are
 * selected by the integer activeOverlay: open methods set it and prepare the shared EditBox
 * fields, renderOverlays draws the matching panel, the input handlers route to it, and confirm
 * methods send a request through AHPacketsClient before calling cancelOverlay. Widths come from
 * applyWarehouseLayout, which has to run before tab and button positions are worked out, and each
 * player's layout choices persist in a properties file under the game's config folder.
 */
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
import com.rpgwarehouse.storage.utils.SearchUtils;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import java.sql.Timestamp;
import java.util.UUID;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.GuiGraphics;
import org.jetbrains.annotations.NotNull;
import java.text.SimpleDateFormat;
import java.util.Date;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import com.rpgwarehouse.storage.client.WarehouseTheme;
import java.util.Map;
import com.rpgwarehouse.storage.network.ModPackets;
import java.text.NumberFormat;
import net.minecraft.Util;

/**
 * The screen image keeps one fixed width: the warehouse and auction panels share it, so narrowing
 * one widens the other. Every clickable area is defined twice, once where it is drawn and once
 * where clicks and tooltips are tested, using the same offsets from leftPos, topPos,
 * warehouseWidth and ahWidth. Any change to a drawn position has to be repeated in mouseClicked
 * and renderTooltip, or the hit areas will drift away from what the player sees.
 */
public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {
    private final Inventory playerInventory;
    // Slots hidden from the menu while an overlay is open
    private final List<Slot> tempSlots = new ArrayList<>();

    // UI Tabs
    /**
     * The category dropdown is drawn only while this is 0 or 1.
     *
     * 0 browse listings, 1 auctions, 2 my orders, 3 inbox, 4 admin.
     *
     * Tab index as used by the scroll handling: 0 browses listings, 1 browses active auctions, 2
     * holds the player's own listings, orders, auctions and bids, 3 is the inbox, and 4 is server
     * orders or the admin views.
     */
    private int currentTab = 0;

    // Filter & Search states
    // ── UI Widgets ──
    // Widgets
    private EditBox searchField;
    /**
     * Its label is rebuilt from the chosen category by updateCategories and by the dropdown click
     * handler, and its x position and width decide where the category dropdown opens, both when
     * drawing and when testing clicks.
     */
    private Button btnCategoryFilter;
    /**
     * cycleSort rewrites its label; the three labels differ in width, so
     * updateDynamicButtonLayouts measures it again after each change.
     */
    private Button btnSortCycle;
    /**
     * Shared by sell listings and buy orders. render switches its label to the fulfil text for a
     * buy order and enables it only while findMatchingItemSlot finds a stack the player can hand
     * over. The click always goes to openConfirmPurchaseOverlay, which branches on the listing
     * type.
     */
    private Button btnBuyNow;
    /**
     * Enabled by render and by the auction card click only for an auction that still has time left
     * and whose seller is not the current player.
     */
    private Button btnPlaceBid;
    /**
     * Drawn only when the config allows buyouts, and enabled under the same rules as the bid
     * button plus a buyout price above zero; its click skips any confirmation pop-up.
     */
    private Button btnBuyoutAuction;
    /**
     * Index 0 always holds "All". updateCategories rebuilds the list with the six built-in names
     * first, server categories next and "Uncategorized" last, so activeCategoryIndex is remapped
     * by name after each rebuild.
     */
    private final List<String> categories = new ArrayList<>();
    /**
     * requestDataSync sends categories.get of this index as the filter, so it has to point inside
     * the list; updateCategories resets it to 0 when the previously chosen name is no longer
     * present.
     */
    private int activeCategoryIndex = 0;
    // 0: start time | 1: price | 2: time
    private int activeSortIndex = 0;
    /**
     * cycleSort sets it false for the recent sort and true for price and expiry; no other code
     * changes it, and requestDataSync passes it to both the browse and the auction requests.
     */
    private boolean sortAscending = false;
    /**
     * Enabled by clicking an unclaimed inbox row; receiveInboxMessages disables it again once that
     * message disappears or is reported claimed.
     */
    private Button btnClaimInbox;
    /**
     * render enables it every frame while at least one inbox message is unclaimed.
     */
    private Button btnClaimAllInbox;
    /**
     * render enables it every frame while at least one claimed message is still in the inbox list.
     */
    private Button btnClearClaimedInbox;
    /**
     * render recomputes its state each frame: it needs a selected unclaimed message with a relist
     * price above zero and stored item data.
     */
    private Button btnRelistInbox;

    // Overlays for listing and buy orders
    // Overlay State
    // 0: None, 11: ADMIN MODERATE, 12: ADMIN CREATE SERVER ORDER,
    // 13: ADMIN CREATE CAT, 14: ADMIN ASSIGN CAT
    // 0 = none, 1 = list item setup, 2 = confirm listing, 3 = confirm buy, 4 = setup buy order, 5 = confirm buy order, 7 = confirm fulfill buy order, 8 = auction setup, 9 = confirm auction, 10 = place bid
    // 0: None, 1: ListItem, 2: Confirmation, 3: Purchase Confirm, 4: Place Buy Order, 5: Buy Order Confirm, 6: New Order Selection, 7: Fulfill BuyOrder, 8: ListAuctionPopup, 9: AuctionConfirm, 10: BidPopup, 11: Admin Set Price/Complete, 12: Admin Server Order, 13: Create Category, 14: Assign Category
    /**
     * Selects which pop-up is open; 0 means none. While it is non-zero, mouseClicked consumes
     * every click and no part of the screen behind the pop-up reacts. The values are set by the
     * handlers: 1 listing setup, 2 listing confirm, 3 purchase, 4 buy order setup, 5 buy order
     * confirm, 6 the slot action choice, 7 buy order fulfilment, 8 auction setup, 9 auction
     * confirm, 10 bid, 11 admin moderation, 12 admin server order, 13 admin new category, 14 admin
     * category assignment.
     *
     * Zero means no overlay is open; any other value routes keys and typed characters to that
     * overlay's fields instead of the tabs.
     */
    private int activeOverlay = 0;
    /**
     * Either a row from browseListings or a temporary server-order listing built by
     * openServerOrderPurchaseOrFulfill. The purchase and fulfil pop-ups read price, currency and
     * remaining quantity from it, and changeTab clears it.
     */
    private AHDatabaseManager.Listing selectedListing;
    /**
     * Only ever set to an unclaimed message, because the row click ignores claimed ones;
     * receiveInboxMessages clears it once the server reports it claimed or removed.
     */
    private AHDatabaseManager.InboxMessage selectedInboxMessage;
    // Its item prefills the admin item field
    private Slot selectedListingSlot;

    // Price field, also used for the admin moderation and admin order price
    private EditBox priceInput;
    // Optional buyout price input for auction listings
    private EditBox buyoutInput;
    /**
     * This feeds both the hours button and the listing fee; for example, 24 hours times the
     * per-hour fee.
     *
     * Kept to one of the values cycleListingDuration steps through.
     */
    private int listingDurationHours = 24;
    /**
     * Each setup pop-up resets it to false, the toggle button flips it, and confirmListing and
     * confirmAuction pass it unchanged to the server.
     */
    private boolean listAnonymously = false;

    // Item ID field, also used for admin item IDs and category names
    private EditBox buyOrderItemField;
    // Used for Buy Order Quantity
    private EditBox buyOrderQtyField;
    // Used for Buy Order Price Each
    private EditBox buyOrderPriceField;
    // Used for Buy Now purchase quantity
    private EditBox purchaseQtyField;

    // Server data caches
    // Grid Caches
    // Server data
    private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    /**
     * receiveMyListings stores these lists as given, without copying. The my-orders tab draws
     * listings, buy orders, auctions and bids in that order as one continuous list sharing a
     * single scroll index.
     */
    private List<AHDatabaseManager.Listing> myListings = new ArrayList<>();
    /**
     * Buy orders carry only an item id, so their rows and tooltips build a default stack of that
     * item for the icon and name.
     */
    private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
    /**
     * Replaced as a whole by receiveInboxMessages; rows, tooltips and clicks index it from
     * inboxScrollIndex.
     */
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    /**
     * Raw pipe-separated strings; parseServerOrder decodes an entry each time its row is drawn,
     * hovered or clicked, so nothing parsed is cached between frames.
     */
    private List<String> serverOrders = new ArrayList<>();
    /**
     * Entries that arrived in the server order reply with a "LOG|" prefix, stored with that prefix
     * removed and shown on the admin log sub-tab.
     */
    private List<String> adminAuditLogs = new ArrayList<>();

    // Auctions & Bids Caches
    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    /**
     * The cancel button on these rows only acts while the auction has no bid and time remains, the
     * same rule that greys the drawn button.
     */
    private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>();
    /**
     * Drawn with a highest or outbid status and a tooltip, but the click handler walks past these
     * rows without any action.
     */
    private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList<>();
    /**
     * receiveAuctions swaps it for the fresh object with the same id, so the bid pop-up and the
     * buttons see the newest bid; it is cleared when the auction drops out of the filtered list.
     */
    private AHDatabaseManager.AuctionListing selectedAuction;

    /**
     * Unlike the other listing options it is not reset when a listing pop-up opens, so the last
     * choice carries over to the next fixed-price listing; auctions never send it.
     */
    private boolean autoRefill = false;
    // 0: server orders, 2: categories, 3: audit
    // 0: Orders, 1: Mods, 2: Categories, 3: AuditLog
    private int adminSubTab = 0; // 0: Shop, 1: Moderation, 2: Categories, 3: Logs
    /**
     * One index shared by every admin sub-tab. A sub-tab click resets it to 0, and each sub-tab's
     * drawing clamps it to its own row count minus its visible rows, so it cannot stay past the
     * end of a shorter list.
     */
    private int adminScrollIndex = 0;
    // Admin Local Config Fields
    private String adminSelectedCategory = "Weapons";
    /**
     * Target id sent with the MOD_PRICE, MOD_COMPLETE and MOD_CANCEL actions from the moderation
     * pop-up; set by openAdminModerateOverlay.
     */
    private String adminModOrderId = "";
    /**
     * Description line shown at the top of the moderation pop-up, cut to the pop-up width minus 24
     * px when drawn.
     */
    private String adminModOrderLabel = "";
    // false for sell, true for buy
    private boolean adminServerOrderBuyType = false; // false: Sell, true: Buy

    // Layout offsets & scrolling
    private int tabScrollOffset = 0; // Scroll offset of the warehouse tab buttons
    /**
     * Count of warehouse tab buttons that fit in the row. applyWarehouseLayout sets it to 0 when
     * the warehouse is collapsed, which hides the tab row and both arrows and disables their
     * clicks.
     */
    private int maxVisibleTabs;
    // Dynamic layout & scrolling fields
    // left container width (Warehouse width)
    /**
     * Width of the warehouse section; the AH panel starts right after it.
     *
     * The category dropdown is never placed to the left of this width plus 4 px.
     */
    private int warehouseWidth; // Width in pixels of the left section (18 when collapsed)
    // right sidebar width (Auction House width)
    private int ahWidth = 240; // Width in pixels of the right section
    // Resize mode; mode 2 hides the warehouse panel (AH only)
    private int warehouseResizeMode = 0; // 0 = Full (all cols), 1 = Compact (up to 5 cols), 2 = Collapsed (0 cols)
    /**
     * Index of the first visible warehouse column.
     *
     * Column offset within the warehouse panel.
     * 0 means the leftmost column of the full warehouse is visible in the panel.
     * Incremented/decremented by mouse-wheel scrolling over the warehouse panel.
     */
    private int warehouseColOffset = 0;  // Column offset (scrolling)
    /**
     * Saved per player. loadLayoutPrefs resets any value other than 0 or 2 to 4 back to 0, and
     * getEffectiveAhCols lowers a choice of 4 to 3 while the panel is narrower than 260 px.
     */
    private int preferredAhCols = 0; // 0 = automatic, otherwise 2..4

    // Dynamic Tab widths & positions
    private int tabWidth0, tabWidth1, tabWidth2, tabWidth3;
    /**
     * Written by updateTabSizes and read by renderRightTabs, by the admin tab placement and by the
     * tab click test, so all three always agree on where each tab sits.
     */
    private int tabX0, tabX1, tabX2, tabX3;

    // Scroll and dropdown states
    /**
     * This index is shared by the browse tab and the auctions tab and counts whole rows of cards,
     * not single items. Each tab clamps it to its own maximum on every frame.
     *
     * Counted in rows of cards, not items. Tabs 0 and 1 share it, so switching between them keeps
     * the same row position.
     *
     * Counts rows of the item grid and is shared by tabs 0 and 1; the other two indices count list
     * entries.
     */
    private int browseScrollIndex = 0;
    /**
     * Counts rows across the four my-orders lists combined; renderTabContent clamps it to the
     * total row count minus the five visible rows.
     */
    private int myListingsScrollIndex = 0;
    /**
     * Index of the first inbox message shown; five rows are visible, and drawing, tooltips, clicks
     * and the selection highlight all offset by it.
     */
    private int inboxScrollIndex = 0;

    // Currencies selection for active creation overlays
    private String selectedCurrency = "c";
    /**
     * Only honoured while overlay 1, 4, 8 or 12 is open. While it is set, the next click either
     * picks a currency row or just closes the list, and that click is consumed in both cases.
     */
    private boolean currencyDropdownOpen = false;
    // Dropdown expansion
    private boolean categoryDropdownOpen = false;

    /**
     * Sizes the screen for the full warehouse. For example 9 columns and 6 rows give a warehouse
     * width of 16 + 162 = 178 px, an image width of 178 + 240 = 418 px and a height of 116 + 108 =
     * 224 px. The saved layout mode is only read here; it takes effect when init calls
     * applyWarehouseLayout.
     */
    public AuctionHouseScreen(AuctionHouseMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.playerInventory = playerInventory;

        int fullWarehouseW = 16 + (menu.columns * 18);
        this.warehouseWidth = fullWarehouseW;
        this.ahWidth = 240;
        
        // Starting tab count until applyWarehouseLayout recomputes it; with 9 columns 162 / 38
        // gives 4 tabs, and never fewer than 3.
        this.maxVisibleTabs = Math.max(3, (menu.columns * 18) / 38);
        
        // imageWidth is not changed afterwards: collapsing or narrowing the warehouse gives the
        // freed pixels to ahWidth instead of shrinking the screen.
        this.imageWidth = fullWarehouseW + ahWidth;

        this.imageHeight = 116 + (menu.rows * 18);

        // The built-in category names come first in this order; updateCategories later rebuilds
        // the list in the same order around the categories sent by the server.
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
     * Prefixes every saved property, so several players sharing one game folder keep separate
     * layouts; without a player object the shared key "default" is used.
     */
    private String getPlayerPrefKey() {
        return Minecraft.getInstance().player != null && Minecraft.getInstance().player.getUUID() != null
                ? Minecraft.getInstance().player.getUUID().toString() : "default";
    }

    /**
     * Any read or parse error is caught and ignored, leaving whatever values were already set, so
     * a damaged or missing file only means the default layout.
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
                // Clamped to 0..2, so an edited value such as 7 becomes collapsed mode 2 and -1
                // becomes full mode 0.
                warehouseResizeMode = Math.max(0, Math.min(2, Integer.parseInt(props.getProperty(key + ".mode", "0"))));
                preferredAhCols = Integer.parseInt(props.getProperty(key + ".cols", "0"));
                // Only 0 (automatic) or 2 to 4 card columns are kept; a stored 1 or 5 falls back
                // to automatic.
                if (preferredAhCols != 0 && (preferredAhCols < 2 || preferredAhCols > 4)) {
                    preferredAhCols = 0;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads the existing file first so other players' keys survive, then overwrites the whole file
     * with the merged properties including this player's mode and column values. Errors on reading
     * or writing are caught and dropped.
     */
    private void saveLayoutPrefs() {
        try {
            File dir = new File(Minecraft.getInstance().gameDirectory, "config");
            // The config folder is created if it is missing, before the file is opened for
            // writing.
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

    /**
     * Mode 1 shows at most 5 columns, for example 3 of 3 or 5 of 9; mode 2 returns 0, which
     * collapses the panel to its 18 px strip.
     */
    private int getVisibleWarehouseCols() {
        int totalCols = this.menu.columns;
        if (warehouseResizeMode == 2) return 0;
        if (warehouseResizeMode == 1) return Math.min(5, totalCols);
        return totalCols;
    }

    /**
     * Without a valid saved choice, 2 card columns are used while the warehouse is fully shown and
     * 3 when it is narrowed or collapsed and the auction panel is wider.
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

    /**
     * With 5 or fewer columns the narrow mode would show every column anyway, so only full and
     * collapsed alternate. The browse scroll resets because the card rows change, then the layout
     * is applied, saved and confirmed with a click sound.
     */
    private void cycleWarehouseResizeMode() {
        int totalCols = this.menu.columns;
        if (totalCols <= 5) {
            // Only toggle Full <-> Collapsed
            warehouseResizeMode = (warehouseResizeMode == 2) ? 0 : 2;
        } else {
            warehouseResizeMode = (warehouseResizeMode + 1) % 3;
        }
        browseScrollIndex = 0;
        applyWarehouseLayout();
        saveLayoutPrefs();
        playClickSound();
    }

    /**
     * Steps automatic, 2, 3, 4 and back to automatic. The browse scroll resets since each row now
     * holds a different number of cards; panel widths stay as they are, so no layout pass is
     * needed before saving.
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
     * Recomputes every size that depends on the visible warehouse columns, in dependency order:
     * column offset clamp, panel widths, tab counts, menu slot positions for the visible column
     * window, then tab and widget positions, which read the new widths.
     */
    private void applyWarehouseLayout() {
        int visibleCols = getVisibleWarehouseCols();
        int totalCols = this.menu.columns;
        // Example: 9 total and 5 visible columns give a maximum offset of 4, so the last reachable
        // window is columns 4 to 8.
        int maxColOffset = Math.max(0, totalCols - visibleCols);
        if (warehouseColOffset > maxColOffset) warehouseColOffset = maxColOffset;
        if (warehouseColOffset < 0) warehouseColOffset = 0;

        // Adjust widths
        this.warehouseWidth = (visibleCols == 0) ? 18 : (16 + visibleCols * 18);
        // A collapsed warehouse keeps an 18 px strip for its expand button, otherwise 16 px
        // padding plus 18 px per shown column; the auction panel takes the rest, e.g. 418 - 106 =
        // 312 px when a 9-column warehouse narrows to 5 columns.
        this.ahWidth = this.imageWidth - this.warehouseWidth;
        
        // Adjust maxVisibleTabs
        this.maxVisibleTabs = (visibleCols == 0) ? 0 : Math.max(1, (this.warehouseWidth - 36) / 36);
        // Each warehouse tab needs 36 px and 36 px go to the arrows, so a 106 px panel fits (106 -
        // 36) / 36 = 1 tab and a 178 px panel 3 tabs. The scroll offset is then clamped so the
        // last unlocked tab still fills the last visible position.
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
     * Positions the search, filter, sort and bottom action widgets from the current leftPos,
     * warehouseWidth, ahWidth and label widths, so it runs after any layout or label change. Each
     * widget is null-checked because the first applyWarehouseLayout call in init happens before
     * the widgets exist.
     */
    private void updateDynamicButtonLayouts() {
        int ahX = this.leftPos + this.warehouseWidth;
        int totalBarW = this.ahWidth - 16;

        // Measure category and sort button label widths (with padding)
        int catW = (btnCategoryFilter != null) ? Math.max(54, font.width(btnCategoryFilter.getMessage()) + 10) : 60;
        // Each bar button asks for its label width plus 10 px, with floors of 54 px for the filter
        // and 52 px for the sort button.
        int sortW = (btnSortCycle != null) ? Math.max(52, font.width(btnSortCycle.getMessage()) + 10) : 56;

        // Minimum search-bar width so it stays graspable
        int minSearchW = 68;

        // If all three controls would overflow, shrink category + sort proportionally (keeping search usable)
        if (catW + sortW + 8 + minSearchW > totalBarW) {
            // Example: a 150 px bar with 60 and 56 px buttons gives the buttons max(96, 150 - 68 -
            // 8) = 96 px, split in proportion: 96 * 60 / 116 = 49 px for the filter and 47 px for
            // the sort button, each at least 46 px.
            int maxBtnsW = Math.max(96, totalBarW - minSearchW - 8);
            int sumBtns = catW + sortW;
            catW = Math.max(46, maxBtnsW * catW / sumBtns);
            sortW = Math.max(46, maxBtnsW - catW);
        }

        // Search takes whatever is left after both buttons and two 4 px gaps, e.g. 224 - 60 - 56 -
        // 8 = 100 px on a 240 px panel.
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
            // The buy button is centred, at least 120 px or its label plus 16 px, and never wider
            // than the panel minus 16 px.
            int buyW = Math.min(this.ahWidth - 16, Math.max(120, font.width(btnBuyNow.getMessage()) + 16));
            btnBuyNow.setWidth(buyW);
            btnBuyNow.setX(ahX + (this.ahWidth - buyW) / 2);
            btnBuyNow.setY(this.topPos + this.imageHeight - 22);
        }

        if (btnPlaceBid != null && btnBuyoutAuction != null) {
            int bidW = Math.max(80, font.width(btnPlaceBid.getMessage()) + 14);
            int buyoutW = Math.max(80, font.width(btnBuyoutAuction.getMessage()) + 14);
            // With buyouts allowed, bid and buyout share one centred row with an 8 px gap; if both
            // exceed the panel width minus 12 px, the space minus the gap is split in proportion
            // to their wanted widths, the buyout taking the rounding remainder.
            if (ModConfig.get().allowAuctionBuyout) {
                int pairGap = 8;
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
                // Without buyouts the bid button stands alone, centred and capped at the panel
                // width minus 16 px.
                bidW = Math.min(this.ahWidth - 16, bidW);
                btnPlaceBid.setWidth(bidW);
                btnPlaceBid.setX(ahX + (this.ahWidth - bidW) / 2);
                btnPlaceBid.setY(this.topPos + this.imageHeight - 22);
            }
        }

        // Allocate Inbox tab bottom action buttons cleanly based on localized string font widths
        if (btnClaimInbox != null && btnClaimAllInbox != null && btnRelistInbox != null && btnClearClaimedInbox != null) {
            // The four inbox buttons share the panel width minus 12 px padding and three 3 px
            // gaps, e.g. 240 - 12 - 9 = 219 px.
            int inboxGap = 3;
            int inboxAvail = this.ahWidth - 12 - inboxGap * 3;
            int n1 = Math.max(38, font.width(btnClaimInbox.getMessage()) + 10);
            int n2 = Math.max(38, font.width(btnClaimAllInbox.getMessage()) + 10);
            int n3 = Math.max(38, font.width(btnRelistInbox.getMessage()) + 10);
            int n4 = Math.max(38, font.width(btnClearClaimedInbox.getMessage()) + 10);
            int sumN = n1 + n2 + n3 + n4;
            int iw1, iw2, iw3, iw4;
            // Spare width is spread a quarter to each of the first three buttons, and the last one
            // takes whatever remains, so the row ends exactly at the available width.
            if (sumN <= inboxAvail) {
                int extra = inboxAvail - sumN;
                iw1 = n1 + extra / 4;
                iw2 = n2 + extra / 4;
                iw3 = n3 + extra / 4;
                iw4 = inboxAvail - iw1 - iw2 - iw3;
            } else {
                // When the buttons do not fit, each gets its proportional share with floors of 30
                // px and 24 px; if those floors push the total over the space, all four fall back
                // to equal quarters.
                iw1 = Math.max(30, inboxAvail * n1 / sumN);
                iw2 = Math.max(30, inboxAvail * n2 / sumN);
                iw3 = Math.max(30, inboxAvail * n3 / sumN);
                iw4 = Math.max(24, inboxAvail - iw1 - iw2 - iw3);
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

    /**
     * At least as wide as the filter button and 80 px, widened to the longest displayed category
     * name plus 14 px, then capped at the panel width minus 16 px. Drawing and click testing both
     * call this, so the drawn list and its hit area stay the same width.
     */
    private int getCategoryDropdownWidth() {
        int w = btnCategoryFilter != null ? btnCategoryFilter.getWidth() : 80;
        w = Math.max(w, 80); // Minimum 80px width
        for (String cat : categories) {
            // Built-in names are shown through a translation key made from the lowercased name,
            // custom names as typed, so the measured width matches what the dropdown draws.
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
        // Returns x and width for each of the four admin sub-tab pills. renderTabContent and
        // mouseClicked both call it with the same ahX, so drawn pills and click areas line up.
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
        // Wanted width is the translated label plus 10 px, at least 36 px.
        for (int i = 0; i < 4; i++) {
            needed[i] = Math.max(36, font.width(Component.translatable(subKeys[i])) + 10);
            sumNeeded += needed[i];
        }
        int[][] bounds = new int[4][2];
        int curX = ahX + 6;
        int usedW = 0;
        for (int i = 0; i < 4; i++) {
            int w;
            // The last pill takes what the first three left, at least 24 px. When all fit, the
            // others get their wanted width plus a quarter of the spare; otherwise their
            // proportional share, between 28 px and a third of the space.
            if (i == 3) {
                w = Math.max(24, avail - usedW);
            } else if (sumNeeded <= avail) {
                w = needed[i] + (avail - sumNeeded) / 4;
            } else {
                w = Math.min(avail / 3, Math.max(28, avail * needed[i] / sumNeeded));
            }
            bounds[i][0] = curX;
            bounds[i][1] = w;
            curX += w + subGap;
            usedW += w;
        }
        return bounds;
    }

    /**
     * Sets the four main tab widths and x positions from the translated labels. Example: labels of
     * 30, 40, 50 and 25 px in a 240 px panel leave 222 px; 145 + 40 fits, so the tabs become 40,
     * 50, 60 and 35 px wide.
     */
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
        
        if (totalTextWidth + 40 <= availableWidth) {
            // Plenty of space: give each tab its exact text width + small padding
            this.tabWidth0 = t0 + 10;
            this.tabWidth1 = t1 + 10;
            this.tabWidth2 = t2 + 10;
            this.tabWidth3 = t3 + 10;
        } else {
            // Not enough space: shrink each tab down, minimum 20px
            double scale = (double) availableWidth / (totalTextWidth + 16);
            // When even 4 px padding overflows, labels are scaled by available / (text + 16); e.g.
            // 222 / 236 ≈ 0.94 on 220 px of text, plus 4 px each and a 20 px floor.
            if (scale < 1.0) {
                this.tabWidth0 = Math.max(20, (int)(t0 * scale) + 4);
                this.tabWidth1 = Math.max(20, (int)(t1 * scale) + 4);
                this.tabWidth2 = Math.max(20, (int)(t2 * scale) + 4);
                this.tabWidth3 = Math.max(20, (int)(t3 * scale) + 4);
            } else {
                // A scale of 1 or more means the labels fit with 4 px padding but not with 10; the
                // leftover width is spread over the tabs, the last taking the rounding remainder.
                // Example: 190 px of text gives 206 px, and 16 px left adds 4 to each.
                this.tabWidth0 = t0 + 4;
                this.tabWidth1 = t1 + 4;
                this.tabWidth2 = t2 + 4;
                this.tabWidth3 = t3 + 4;
                // Distribute leftover space evenly
                int remaining = availableWidth - (this.tabWidth0 + this.tabWidth1 + this.tabWidth2 + this.tabWidth3);
                this.tabWidth0 += remaining / 4;
                this.tabWidth1 += remaining / 4;
                this.tabWidth2 += remaining / 4;
                this.tabWidth3 += remaining - (remaining / 4) * 3;
            }
        }
        
        int gap = 2;
        // Tabs run left to right from 6 px inside the auction panel with 2 px gaps; the admin tab
        // above the row is placed from tabX0.
        this.tabX0 = ahX + 6;
        this.tabX1 = this.tabX0 + this.tabWidth0 + gap;
        this.tabX2 = this.tabX1 + this.tabWidth1 + gap;
        this.tabX3 = this.tabX2 + this.tabWidth2 + gap;
    }


    @Override
    protected void init() {
        // The base init recomputes leftPos and topPos from the screen size and image size, which
        // every position computed below depends on.
        super.init();
        // The game calls init again when the window is resized, which empties the pop-up fields
        // below, so an open pop-up closes.
        activeOverlay = 0;

        // First pass sets widths, tab counts and slot positions; on the first open the widgets are
        // still null, so only sizes are settled here.
        applyWarehouseLayout();

        int ahX = leftPos + warehouseWidth; // AH panel starts after warehouse

        // Starts 100 px wide at a fixed spot; updateDynamicButtonLayouts resizes and moves it once
        // every widget exists.
        searchField = new EditBox(this.font, ahX + 8, topPos + 18, 100, 12, Component.translatable("welrolin.gui.search_placeholder"));
        searchField.setMaxLength(32);
        searchField.setBordered(true);
        searchField.setValue("");
        searchField.setTextColor(0xFFFFFF);
        this.addRenderableWidget(searchField);

        // These bounds suit only the default 240 px panel; the second applyWarehouseLayout call at
        // the end of init moves and sizes every button properly.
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
        // Starts disabled; render enables it once a listing is selected on the browse tab.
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

        // Pop-up fields are added with addWidget rather than addRenderableWidget, so the base
        // screen never draws them; renderOverlays draws each at its pop-up position, and the input
        // handlers route clicks and keys to them.
        priceInput = new EditBox(this.font, 0, 0, 80, 12, Component.translatable("welrolin.gui.price_each_placeholder"));
        // At most nine characters, so a typed price stays below 1,000,000,000.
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
        buyOrderItemField.setMaxLength(64);
        buyOrderItemField.setBordered(true);
        buyOrderItemField.setValue("");
        buyOrderItemField.setVisible(false);
        this.addWidget(buyOrderItemField);

        buyOrderQtyField = new EditBox(this.font, 0, 0, 40, 12, Component.translatable("welrolin.gui.qty_placeholder"));
        // Four characters cap a typed quantity at 9999.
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

        // Shared by the purchase pop-up and the buy order fulfilment pop-up; both set its value
        // when they open.
        purchaseQtyField = new EditBox(this.font, 0, 0, 40, 12, Component.translatable("welrolin.gui.qty_placeholder"));
        purchaseQtyField.setMaxLength(4);
        purchaseQtyField.setBordered(true);
        purchaseQtyField.setValue("1");
        purchaseQtyField.setVisible(false);
        this.addWidget(purchaseQtyField);



        // Second pass now that every widget exists, so positions and widths use the real label
        // sizes.
        applyWarehouseLayout();
        // Each open, and each re-init after a window resize, requests every list again.
        requestDataSync();
    }

    /**
     * Evaluated on every frame, click and scroll rather than stored, so a permission change takes
     * effect without reopening; it requires permission level 2 or higher on the client's player.
     */
    private boolean isAdmin() {
        return Minecraft.getInstance().player != null && Minecraft.getInstance().player.hasPermissions(2);
    }

    /**
     * Every admin action goes through the server order removal request with a payload of the form
     * ACTION|type|target|extra|number; empty fields stay in place, e.g. ACTION|UTIL_BACKUP|||0.
     */
    private void sendAdminAction(String actionType, String targetId, String extraStr, long numericVal) {
        AHPacketsClient.requestAdminRemoveServerOrder("ACTION|" + actionType + "|" + targetId + "|" + extraStr + "|" + numericVal);
        playClickSound();
    }

    // ── ADMIN: Server-Fulfilled Order Helpers ─────────────────────────────────

    /**
     * Defaults describe an empty sell order priced at 0 in currency "c".
     *
     * The defaults let a partly parsed entry still be used. An empty stack means no tooltip is
     * drawn for it.
     *
     * One decoded server order row. Every field starts with a non-null default.
     */
    private static class ServerOrderEntry {
        /**
         * itemId starts as minecraft:air, so an entry without an Item part resolves to air and
         * gets no stack.
         */
        String id = "", itemId = "minecraft:air", type = "SELL", currency = "c", admin = "";
        /**
         * Stays 0 when the Price part is missing or its number cannot be parsed.
         */
        long price = 0;
        /**
         * Set only when the item id resolves to a registered item other than air; callers test
         * isEmpty to decide whether to draw an icon or a tooltip.
         */
        ItemStack stack = ItemStack.EMPTY;
    }

    /** Parses a "ID:x|Item:y|Type:z|Price:w [currency]|Admin:a" string into a struct. */
    private ServerOrderEntry parseServerOrder(String raw) {
        // Parts may come in any order and unknown prefixes are ignored. Example:
        // "ID:7|Item:minecraft:diamond|Type:BUY|Price:250 gold" gives id 7, item
        // minecraft:diamond, type BUY, price 250 and currency gold.
        ServerOrderEntry e = new ServerOrderEntry();
        // Any exception ends parsing at that point and returns what was filled so far; the item
        // lookup is skipped too, so the stack stays empty.
        try {
            String[] parts = raw.split("\\|");
            for (String p : parts) {
                p = p.trim();
                if (p.startsWith("ID:")) e.id = p.substring(3).trim();
                else if (p.startsWith("Item:")) e.itemId = p.substring(5).trim();
                else if (p.startsWith("Type:")) e.type = p.substring(5).trim();
                else if (p.startsWith("Price:")) {
                    // The price part is split once on the first space: the number, then an
                    // optional currency name.
                    String[] pp = p.substring(6).trim().split(" ", 2);
                    e.price = Long.parseLong(pp[0].trim());
                    if (pp.length > 1) e.currency = pp[1].trim();
                } 
                else if (p.startsWith("Admin:")) {
                    e.admin = p.substring(6).trim();
                }
            }
            // tryParse gives null for a malformed id, and unknown or malformed ids both end as
            // air, which leaves the stack empty.
            ResourceLocation rl = ResourceLocation.tryParse(e.itemId);
            Item item = rl != null
                    ? BuiltInRegistries.ITEM.get(rl)
                    : Items.AIR;
            if (item == null) item = Items.AIR;
            if (item != Items.AIR)
                e.stack = new ItemStack(item);
        } catch (Exception ignored) {}
        return e;
    }

    // ── ADMIN: Dynamic Mode Fetchers ──────────────────────────────────────────

    private static class AdminModEntry {
        /**
         * One moderation row built by getAdminModEntries from a player listing or an auction,
         * holding the text, icon and price the moderation sub-tab needs.
         */
        String id, title, subtitle;
        ItemStack stack;
        long price;
        String currency;
    }

    /**
     * Rebuilt on every draw, click and scroll from the current caches, player listings first and
     * auctions after, so a row index used in drawing picks the same entry when clicked.
     */
    private List<AdminModEntry> getAdminModEntries() {
        List<AdminModEntry> entries = new ArrayList<>();
        for (AHDatabaseManager.Listing l : browseListings) {
            if (l.isServerOrder) continue; // server orders are not moderated here
            AdminModEntry me = new AdminModEntry();
            me.id = l.id;
            me.stack = l.getItemStack();
            // The section-sign colour codes give buy orders and sell listings differently coloured
            // prefixes in the row title.
            String prefix = l.isBuyOrder ? "§b[BUY] §f" : "§6[SELL] §f";
            me.title = prefix + me.stack.getHoverName().getString();
            String sellerInfo = l.sellerName != null ? l.sellerName : "?";
            // Anonymous sellers are still named here with an anonymous marker, because this list
            // is only shown on an admin sub-tab.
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
            // An auction appears at its current bid, or at its start price before anyone has bid;
            // the same price prefills the moderation pop-up.
            long curPrice = a.currentBid > 0 ? a.currentBid : a.startPrice;
            me.subtitle = "§7" + a.id + " • " + sellerInfo + " • " + curPrice + " " + a.currencyGroup;
            me.price = curPrice;
            me.currency = a.currencyGroup;
            entries.add(me);
        }
        return entries;
    }

    /**
     * Lists every category except All and Uncategorized, in dropdown order; the category sub-tab
     * uses it for drawing, clicks and its scroll limit.
     */
    private List<String> getAdminCategoriesList() {
        List<String> list = new ArrayList<>();
        for (String c : categories) {
            if (!"All".equals(c) && !"Uncategorized".equals(c)) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * The default set decides the row badge on the category sub-tab and whether a delete button is
     * drawn and accepted for that row.
     */
    private boolean isDefaultCategory(String cat) {
        return "All".equals(cat) || "Weapons".equals(cat) || "Armor".equals(cat) || "Tools".equals(cat) ||
               "Resources".equals(cat) || "Blocks".equals(cat) || "Uncategorized".equals(cat);
    }

    // ── ADMIN: Modify Overlay Helper ──────────────────────────────────────────

    /** Opens the MODERATE overlay for a given listing/auction. */
    private void openAdminModerateOverlay(String id, String label, long currentPrice) {
        // The price field is prefilled with the current price and focused, so typing goes straight
        // into it and Set Price can be pressed at once.
        adminModOrderId   = id;
        adminModOrderLabel = label;
        activeOverlay     = 11;
        priceInput.setValue(String.valueOf(currentPrice));
        priceInput.setVisible(true);
        priceInput.setFocused(true);
        playClickSound();
    }

    // ── ADMIN: Open Create Order Overlay ──────────────────────────────────────

    private void openAdminCreateServerOrderOverlay(String prefillItemId) {
        // Item id prefill order: the id passed from a right-clicked slot, then the item in the
        // last selected listing slot, then a diamond as placeholder.
        activeOverlay = 12;
        if (prefillItemId != null && !prefillItemId.isEmpty()) {
            buyOrderItemField.setValue(prefillItemId);
        } else if (selectedListingSlot != null && !selectedListingSlot.getItem().isEmpty()) {
            buyOrderItemField.setValue(BuiltInRegistries.ITEM.getKey(selectedListingSlot.getItem().getItem()).toString());
        } else {
            buyOrderItemField.setValue("minecraft:diamond");
        }
        buyOrderItemField.setVisible(true);
        // Price starts at 100 and the currency at the first available type, with the currency list
        // closed.
        priceInput.setValue("100");
        priceInput.setVisible(true);
        List<String> list = getCurrencyTypes();
        // getCurrencyTypes always returns at least one entry, falling back to "c", so index 0
        // exists.
        selectedCurrency = list.get(0);
        currencyDropdownOpen = false;
        playClickSound();
    }

    /**
     * A non-numeric, zero or negative price returns silently and keeps the pop-up open; an unknown
     * item id also keeps it open but tells the player through a system message.
     */
    private void confirmAdminCreateServerOrder() {
        String itemId = buyOrderItemField.getValue().trim();
        long price;
        try { price = Long.parseLong(priceInput.getValue().trim()); }
        catch (NumberFormatException ignored) { return; }
        if (itemId.isEmpty() || price <= 0) return;

        // Validate item
        ResourceLocation rl = ResourceLocation.tryParse(itemId);
        // containsKey rejects ids missing from the registry, which would otherwise resolve to the
        // default item, and air is rejected as well.
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl) ||
            BuiltInRegistries.ITEM.get(rl) == Items.AIR) {
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.sendSystemMessage(
                        Component.translatable("welrolin.msg.admin_invalid_item", itemId));
            }
            return;
        }

        // Server orders are created with a quantity of 1 and the sell or buy type chosen on the
        // toggle.
        AHPacketsClient.requestAdminCreateServerOrder(itemId, 1, price, selectedCurrency, adminServerOrderBuyType);
        cancelOverlay();
    }

    // ── ADMIN: Create Category Helpers ────────────────────────────────────────

    private void openAdminCreateCategoryOverlay() {
        // Reuses the item id field for the category name, emptied and focused.
        activeOverlay = 13;
        buyOrderItemField.setValue("");
        buyOrderItemField.setVisible(true);
        buyOrderItemField.setFocused(true);
        playClickSound();
    }

    /**
     * The new name becomes the selected admin category right away, before any reply, so the next
     * Assign Item uses it.
     */
    private void confirmAdminCreateCategory() {
        String name = buyOrderItemField.getValue().trim();
        if (name.isEmpty()) return;
        sendAdminAction("CATEGORY_CREATE", name, "", 0);
        adminSelectedCategory = name;
        cancelOverlay();
    }

    // ── ADMIN: Assign Category Helpers ─────────────────────────────────────────

    private void openAdminAssignCategoryOverlay(String prefillItemId) {
        // Same prefill order as the server order pop-up, except that it falls back to an empty
        // field instead of a placeholder item.
        activeOverlay = 14;
        if (prefillItemId != null && !prefillItemId.isEmpty()) {
            buyOrderItemField.setValue(prefillItemId);
        } else if (selectedListingSlot != null && !selectedListingSlot.getItem().isEmpty()) {
            buyOrderItemField.setValue(BuiltInRegistries.ITEM.getKey(selectedListingSlot
                    .getItem().getItem()).toString());
        } else {
            buyOrderItemField.setValue("");
        }
        buyOrderItemField.setVisible(true);
        buyOrderItemField.setFocused(true);
        playClickSound();
    }

    /**
     * Needs both an item id and a selected category; adminSelectedCategory starts as Weapons.
     */
    private void confirmAdminAssignCategory() {
        String itemId = buyOrderItemField.getValue().trim();
        if (itemId.isEmpty() || adminSelectedCategory.isEmpty()) return;
        sendAdminAction("CATEGORY_ASSIGN", itemId, adminSelectedCategory, 0);
        cancelOverlay();
    }

    /**
     * Sends the search text, category name and sort as filters for browse and auctions, plus
     * unfiltered requests for the player's orders, inbox and server orders; the replies arrive
     * through the receive methods. Sort index 0 maps to start_time, 1 to price and 2 to time.
     */
    private void requestDataSync() {
        String search = searchField != null ? searchField.getValue() : "";
        String category = categories.get(activeCategoryIndex);
        String sortBy = "start_time";
        if (activeSortIndex == 1) sortBy = "price";
        if (activeSortIndex == 2) sortBy = "time";
        
        AHPacketsClient.requestBrowse(search, category, sortBy, sortAscending);
        AHPacketsClient.requestAuctions(search, category, sortBy, sortAscending);
        AHPacketsClient.requestMyListings();
        AHPacketsClient.requestInbox();
        // The server order reply also carries the audit log lines, which receiveServerOrders
        // separates by their prefix.
        AHPacketsClient.requestAdminRequestServerOrders();
    }

    /**
     * Filters again on the client by the search text: a listing stays if the text is empty, if
     * SearchUtils matches its item, or if the seller name contains it. Anonymous sellers match by
     * name only for admins, server orders never match by seller, and entries with an empty stack
     * are dropped.
     */
    public void receiveBrowseListings(List<AHDatabaseManager.Listing> listings) {
        this.browseListings = new ArrayList<>();
        String searchVal = searchField != null ? searchField.getValue().trim().toLowerCase() : "";
        
        for (AHDatabaseManager.Listing l : listings) {
            ItemStack stack = l.getItemStack();
            if (stack == null || stack.isEmpty()) continue;
            
            boolean itemMatches = SearchUtils.matchesSearch(stack, searchVal);
            boolean sellerMatches = (!l.anonymous || isAdmin()) && !l.isServerOrder && l.sellerName != null
                    && l.sellerName.toLowerCase().contains(searchVal);
            
            if (searchVal.isEmpty() || itemMatches || sellerMatches) {
                this.browseListings.add(l);
            }
        }

        // Refresh selection details if the chosen listing was updated
        if (selectedListing != null && (!selectedListing.isServerOrder || currentTab == 0)) {
            // The selection is replaced by its fresh copy so price and quantity stay current, or
            // cleared when it left the list. A server-order selection made outside the browse tab
            // is left untouched, because it was built locally by openServerOrderPurchaseOrFulfill.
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

    /**
     * Stores the four lists as given; the my-orders drawing, tooltip and click code walk them in
     * this order as one list.
     */
    public void receiveMyListings(List<AHDatabaseManager.Listing> listings, List<AHDatabaseManager.BuyOrder> buyOrders, List<AHDatabaseManager.AuctionListing> playerAuctions, List<AHDatabaseManager.AuctionListing> playerBids) {
        this.myListings = listings;
        this.myBuyOrders = buyOrders;
        this.myAuctions = playerAuctions;
        this.myBids = playerBids;
    }

    /**
     * Same client-side search filter as receiveBrowseListings but without a server-order check;
     * the selected auction is swapped for its fresh copy so bid and buyout checks see the newest
     * values.
     */
    public void receiveAuctions(List<AHDatabaseManager.AuctionListing> auctions) {
        this.activeAuctionsList = new ArrayList<>();
        String searchVal = searchField != null ? searchField.getValue().trim().toLowerCase() : "";
        
        for (AHDatabaseManager.AuctionListing a : auctions) {
            ItemStack stack = a.getItemStack();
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

    /**
     * Keeps the selection only while its message still exists and is unclaimed; otherwise the
     * selection and the claim and relist buttons are cleared.
     */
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
            if (!exists || selectedInboxMessage.isClaimed) {
                selectedInboxMessage = null;
                btnClaimInbox.active = false;
                if (btnRelistInbox != null) {
                    btnRelistInbox.active = false;
                }
            }
        }
    }

    /**
     * One reply carries two kinds of entry: strings beginning "LOG|" go to the audit log without
     * that prefix, the rest are server orders. Both lists are replaced, so an empty reply clears
     * both.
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

    /**
     * Only flips the flag; renderOverlays draws the list, and mouseClicked handles a pick or
     * closes it on an outside click.
     */
    private void toggleCategoryDropdown() {
        categoryDropdownOpen = !categoryDropdownOpen;
    }

    /**
     * Rebuilds the category list from the server while keeping the chosen name. Example: with Gems
     * chosen and the server sending Gems and Weapons, the list becomes All, Weapons, Armor, Tools,
     * Resources, Blocks, Gems, Uncategorized and the index moves to 6.
     */
    public void updateCategories(List<String> dbCategories) {
        // The chosen name is read before the list is cleared; an index outside the list falls back
        // to All.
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
        Component displayName = (catName.equals("All") || catName.equals("Weapons") || catName.equals("Armor") || catName.equals("Tools") || catName.equals("Resources") || catName.equals("Blocks") || catName.equals("Uncategorized")) ? 
            Component.translatable("welrolin.category." + catName.toLowerCase()) : 
            Component.literal(catName);
        // The new label can change width, so the search bar is laid out again right away.
        btnCategoryFilter.setMessage(Component.translatable("welrolin.gui.category_filter", displayName));
        updateDynamicButtonLayouts();
    }

    /**
     * Cycles recent, price and expiry. Recent is requested in descending order and the other two
     * ascending; the label is measured again and all data requested anew.
     */
    private void cycleSort() {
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

    /**
     * Plays the standard button click sound at normal pitch through the UI sound channel.
     */
    private void playClickSound() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * Closes any pop-up and the category list, hides every pop-up field and drops all three
     * selections, so nothing chosen on one tab can be confirmed on another. Scroll indices and the
     * admin sub-tab are kept, and fresh data is requested.
     */
    private void changeTab(int tabIndex) {
        this.currentTab = tabIndex;
        this.activeOverlay = 0;
        this.categoryDropdownOpen = false;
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

    /**
     * Empty slots are ignored. The setup resets price, anonymity and duration to 24 hours and
     * picks the first currency, but keeps the previous auto-refill choice.
     */
    private void openListingSetupOverlay(Slot slot) {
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

    /**
     * Validates the setup before moving to the confirmation step; any rejection leaves the setup
     * pop-up open with the typed values.
     */
    private void openConfirmListingOverlay() {
        long price;
        try {
            price = Long.parseLong(priceInput.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        if (price <= 0) return;

        // Enforce ±50% of the average price (average × 0.5 to average × 1.5)
        ItemStack stack = selectedListingSlot.getItem();
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
        // With no known average (0 or less) any positive price passes. Example: an average of 10.4
        // allows floor(5.2) = 5 up to ceil(15.6) = 16, and the lower bound is never below 1.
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
        
        // The price field is hidden but keeps its value, which confirmListing and the confirmation
        // text read.
        priceInput.setVisible(false);
        activeOverlay = 2;
    }

    /**
     * Buy orders go to the fulfil flow instead, since the player sells into them. For a sale the
     * quantity field is prefilled with everything left on the listing, or 1 for a server sell
     * order.
     */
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
    
    /**
     * Turns a parsed server order into a temporary Listing so the ordinary purchase and fulfil
     * pop-ups can handle it; the listing lives only in selectedListing and is never added to a
     * cached list.
     */
    private void openServerOrderPurchaseOrFulfill(ServerOrderEntry so) {
        if (so == null || so.stack.isEmpty()) return;
        
        boolean isBuyOrder = "BUY".equalsIgnoreCase(so.type);
        
        // Create synthetic pseudo-listing with a zero seller UUID
        String snbt = AHDatabaseManager.makeSimpleItemSnbt(so.itemId);
        // The end time is 3650 days of 86,400,000 ms after now; a buy order gets Integer.MAX_VALUE
        // as its quantity and a sell order 999999, with nothing sold yet.
        AHDatabaseManager.Listing l = new AHDatabaseManager.Listing(
            so.id, new UUID(0, 0), false, snbt, isBuyOrder ? Integer.MAX_VALUE : 999999, 0, so.price,
            so.currency, new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis() + (86400000L * 3650)), "ACTIVE", -1, -1, false
        );
        // isServerOrder makes the purchase pop-up treat a sell order as unlimited and the fulfil
        // pop-up cap the amount only by the player's stack.
        l.isBuyOrder = isBuyOrder;
        l.isServerOrder = true;
        l.sellerName = "Server";
        this.selectedListing = l;
        
        // Jump directly into the action overlays
        openConfirmPurchaseOverlay();
        playClickSound();
    }

    /**
     * The item to order comes from the clicked slot; quantity starts at 1, price empty, currency
     * at the first available type.
     */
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

    /**
     * Quantity and price must both parse and be above zero, otherwise the setup pop-up stays open;
     * buy orders get no average-price check.
     */
    private void openConfirmBuyOrderOverlay() {
        int qty;
        long price;
        try {
            qty = Integer.parseInt(buyOrderQtyField.getValue());
            price = Long.parseLong(buyOrderPriceField.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        if (qty <= 0 || price <= 0) return;
        
        buyOrderQtyField.setVisible(false);
        buyOrderPriceField.setVisible(false);
        activeOverlay = 5;
    }

    /**
     * Needs a stack of the wanted item that the player can hand over; without one it sends a chat
     * message and leaves the overlay state unchanged.
     */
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
     * Searches warehouse slots first, skipping those locked in the active tab, then the 36 player
     * inventory slots that follow them in the menu. A match needs the same item and the same
     * components, so a renamed or enchanted copy does not count. Returns the first hit or null.
     */
    private Slot findMatchingItemSlot(ItemStack target) {
        // Prefer warehouse slots that aren't locked in any listing
        for (Slot slot : menu.slots) {
            if (slot.index < menu.totalWarehouseSlots) {
                ItemStack stack = slot.getItem();
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    // Lock keys have the form activeTab:slotIndex, e.g. "2:15"; the lock overlay,
                    // tooltips and right-click check build the same key.
                    String key = menu.activeTab + ":" + slot.index;
                    if (!menu.clientLockedSlots.containsKey(key)) {
                        return slot;
                    }
                }
            }
        }
        for (Slot slot : menu.slots) {
            // The player inventory occupies the 36 menu indices right after the warehouse slots.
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
     * Prefers the currencies in the player's balance cache, then the configured currency groups,
     * then the single fallback "c", so the result is never empty; order follows each map's key
     * order.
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

    /**
     * The buyout field is cleared either way but only shown when the config allows buyouts; other
     * defaults match the fixed listing setup.
     */
    private void openAuctionSetupOverlay(Slot slot) {
        if (slot.getItem().isEmpty()) return;
        selectedListingSlot = slot;
        activeOverlay = 8;
        priceInput.setValue("");
        priceInput.setVisible(true);
        buyoutInput.setValue("");
        buyoutInput.setVisible(ModConfig.get().allowAuctionBuyout);
        listAnonymously = false;
        listingDurationHours = 24;
        List<String> list = getCurrencyTypes();
        selectedCurrency = list.get(0);
        currencyDropdownOpen = false;
    }

    /**
     * An empty buyout means none. A buyout that fails to parse keeps the pop-up open silently, one
     * below the start price is rejected with a message, and 0 passes as no buyout. The start price
     * then faces the same average-price band as a fixed listing.
     */
    private void openConfirmAuctionOverlay() {
        long price;
        try {
            price = Long.parseLong(priceInput.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        if (price <= 0) return;
        
        long buyout = 0;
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

        // Fields are hidden but not cleared, so confirmAuction and the confirmation text read the
        // validated values.
        priceInput.setVisible(false);
        buyoutInput.setVisible(false);
        activeOverlay = 9;
    }

    /**
     * Prefills the smallest acceptable bid: current bid plus the configured increment, or the
     * start price before any bid. Example: a bid of 120 and increment 5 give 125.
     */
    private void openPlaceBidOverlay() {
        if (selectedAuction == null) return;
        activeOverlay = 10;
        
        long minBid = selectedAuction.currentBid > 0 ? (selectedAuction.currentBid + ModConfig.get().minBidIncrement) : selectedAuction.startPrice;
        priceInput.setValue(String.valueOf(minBid));
        priceInput.setVisible(true);
    }

    /**
     * Common exit for every pop-up: hides all six pop-up fields and the currency list. Selections
     * and field values are kept, so each open method resets what it uses.
     */
    private void cancelOverlay() {
        activeOverlay = 0;
        priceInput.setVisible(false);
        buyoutInput.setVisible(false);
        buyOrderItemField.setVisible(false);
        buyOrderQtyField.setVisible(false);
        buyOrderPriceField.setVisible(false);
        purchaseQtyField.setVisible(false);
        currencyDropdownOpen = false;
    }

    /**
     * getContainerSlot gives the index inside the slot's own container, and the flag tells the
     * server whether that is the player inventory; the price was already validated by
     * openConfirmListingOverlay.
     */
    private void confirmListing() {
        if (selectedListingSlot == null) return;
        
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
    
    /**
     * The buyout is read from the field again; a blank or unparsable value is sent as 0.
     */
    private void confirmAuction() {
        if (selectedListingSlot == null) return;
        long price = Long.parseLong(priceInput.getValue());
        
        long buyout = 0;
        if (ModConfig.get().allowAuctionBuyout && !buyoutInput.getValue().trim().isEmpty()) {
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
    
    /**
     * The client checks only that the bid is a number; the minimum shown in the pop-up is not
     * enforced here.
     */
    private void confirmPlaceBid() {
        if (selectedAuction == null) return;
        long bidAmount;
        try { bidAmount = Long.parseLong(priceInput.getValue()); } catch (NumberFormatException e) { return; }
        AHPacketsClient.requestPlaceBid(selectedAuction.id, bidAmount);
        cancelOverlay();
    }
    
    /**
     * Sends the request directly, without a confirmation pop-up, and does nothing when the auction
     * has no buyout price.
     */
    private void buyoutAuction() {
        if (selectedAuction == null || selectedAuction.buyoutPrice <= 0) return;
        AHPacketsClient.requestBuyoutAuction(selectedAuction.id);
    }
    
    private void claimAllInbox() {
        AHPacketsClient.requestClaimAllInbox();
    }
    
    private void clearClaimedInbox() {
        AHPacketsClient.requestClearClaimedInbox();
    }
    
    /**
     * Only an unclaimed message with a relist price above 0 can be relisted; other states return
     * without a request.
     */
    private void relistInboxMessage() {
        if (selectedInboxMessage == null || selectedInboxMessage.isClaimed || selectedInboxMessage.relistPrice <= 0) return;
        AHPacketsClient.requestRelistInbox(selectedInboxMessage.id);
    }
    
    private void cancelAuction(String auctionId) {
        AHPacketsClient.requestCancelAuction(auctionId);
    }

    /**
     * A purchase is sent as a buy order for the listing's item id at its exact price and currency,
     * not as a request against the listing id. A non-numeric quantity counts as 1.
     */
    private void confirmPurchase() {
        if (selectedListing == null) return;
        int qtyToBuy = 1;
        try {
            qtyToBuy = Integer.parseInt(purchaseQtyField.getValue());
        } catch (NumberFormatException e) {
            qtyToBuy = 1;
        }
        // Quantity is clamped to 1..remaining; e.g. a listing of 64 with 60 sold allows 4, so
        // typing 10 buys 4.
        int maxAvailable = selectedListing.quantity - selectedListing.soldQuantity;
        if (qtyToBuy > maxAvailable) qtyToBuy = maxAvailable;
        if (qtyToBuy < 1) qtyToBuy = 1;

        // Purchase is sent as a buy order at the listing's price and currency
        String registryId = BuiltInRegistries.ITEM.getKey(selectedListing.getItemStack().getItem()).toString();
        AHPacketsClient.requestCreateBuyOrder(registryId, qtyToBuy, selectedListing.priceEach, selectedListing.currencyGroup);
        cancelOverlay();
    }

    /**
     * The fields were checked by openConfirmBuyOrderOverlay before this step could be reached, and
     * the item comes from the slot chosen at setup.
     */
    private void confirmBuyOrder() {
        if (selectedListingSlot == null) return;
        String itemId = BuiltInRegistries.ITEM.getKey(selectedListingSlot.getItem().getItem()).toString();
        int qty = Integer.parseInt(buyOrderQtyField.getValue());
        long price = Long.parseLong(buyOrderPriceField.getValue());
        AHPacketsClient.requestCreateBuyOrder(itemId, qty, price, selectedCurrency);
        cancelOverlay();
    }

    /**
     * Sends the order id, whether it is a server order, and the source slot in the same
     * container-plus-flag form as confirmListing. The quantity goes as typed or 1 if unparsable;
     * drawing the pop-up already lowers a too-large value to the available amount.
     */
    private void confirmFulfillBuyOrder() {
        if (selectedListing == null || selectedListingSlot == null) return;
        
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

    /**
     * Claims only the selected message; the button is enabled only after an unclaimed row was
     * clicked.
     */
    private void claimInboxMessage() {
        if (selectedInboxMessage == null) return;
        AHPacketsClient.requestClaimInbox(selectedInboxMessage.id);
    }

    /**
     * Per frame: background and base container, highlight of the selected card or inbox row,
     * tooltips, widget visibility and enabled states, then pop-ups and dropdowns on top.
     */
    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // With a pop-up open the menu's slots are moved out for the base render, so container code
        // that draws slots or tracks the hovered slot sees none, and they are put back in the same
        // order right after.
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
        // Card width example: a 240 px panel with 3 columns gives (240 - 20 - 8) / 3 = 70 px.
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;

        if (currentTab == 0 && selectedListing != null) {
            // indexOf finds the selection because receiveBrowseListings swaps it for the object
            // held in the list.
            int idx = browseListings.indexOf(selectedListing);
            if (idx >= 0) {
                // Only visible cards are highlighted: four rows from the scroll row, so with 3
                // columns and a scroll of 2 the visible indices are 6 to 17.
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
        if (currentTab == 1 && selectedAuction != null) {
            int idx = activeAuctionsList.indexOf(selectedAuction);
            if (idx >= 0) {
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
            // Inbox rows are 30 px apart and only relative rows 0 to 4 are on screen; a selection
            // scrolled out of view gets no highlight.
            int relIdx = idx - inboxScrollIndex;
            if (relIdx >= 0 && relIdx < 5) {
                int rowY = topPos + 36 + relIdx * 30;
                guiGraphics.fill(ahX + 6, rowY, ahX + ahWidth - 12, rowY + 28, 0x30FFFFFF);
            }
        }
        // Tooltips come before the widget states below; renderTooltip returns at once while a
        // pop-up is open.
        renderTooltip(guiGraphics, mouseX, mouseY);

        // Sync dynamic button visibility and active states
        searchField.setVisible((currentTab == 0 || currentTab == 1) && activeOverlay == 0);
        // Search, filter and sort appear only on the browse and auctions tabs and hide behind any
        // pop-up.
        btnCategoryFilter.visible = (currentTab == 0 || currentTab == 1) && activeOverlay == 0;
        btnSortCycle.visible = (currentTab == 0 || currentTab == 1) && activeOverlay == 0;
        
        btnBuyNow.visible = (currentTab == 0) && activeOverlay == 0;
        btnPlaceBid.visible = (currentTab == 1) && activeOverlay == 0;
        btnBuyoutAuction.visible = (currentTab == 1) && activeOverlay == 0 && ModConfig.get().allowAuctionBuyout;

        if (btnBuyNow.visible) {
            if (selectedListing != null) {
                if (selectedListing.isBuyOrder) {
                    btnBuyNow.setMessage(Component.translatable("welrolin.gui.fulfill_order"));
                    // For a buy order the button is usable only while the player holds a matching
                    // stack, checked anew every frame.
                    btnBuyNow.active = findMatchingItemSlot(selectedListing.getItemStack()) != null;
                } else {
                    btnBuyNow.setMessage(Component.translatable("welrolin.gui.buy_now"));
                    btnBuyNow.active = true;
                }
            } else {
                btnBuyNow.setMessage(Component.translatable("welrolin.gui.buy_now"));
                btnBuyNow.active = false;
            }
            // Laid out again each frame because the label can switch between the buy and fulfil
            // texts of different widths.
            updateDynamicButtonLayouts();
        }
        if (btnPlaceBid.visible) {
            // Nobody can bid on or buy out their own auction, nor one whose time has run out.
            btnPlaceBid.active = selectedAuction != null && selectedAuction.getSecondsRemaining() > 0 && !selectedAuction.sellerUuid.equals(Minecraft.getInstance().player.getUUID());
        }
        if (btnBuyoutAuction.visible) {
            btnBuyoutAuction.active = selectedAuction != null && selectedAuction.buyoutPrice > 0 && selectedAuction.getSecondsRemaining() > 0 && !selectedAuction.sellerUuid.equals(Minecraft.getInstance().player.getUUID());
        }

        boolean isInbox = currentTab == 3;
        btnClaimInbox.visible = isInbox && activeOverlay == 0;
        btnClaimAllInbox.visible = isInbox && activeOverlay == 0;
        btnRelistInbox.visible = isInbox && activeOverlay == 0;
        btnClearClaimedInbox.visible = isInbox && activeOverlay == 0;

        // One pass over the inbox decides Claim All and Clear Claimed; Relist also needs stored
        // item data on the selected message.
        if (btnClaimAllInbox.visible) {
            boolean hasUnclaimed = false;
            boolean hasClaimed = false;
            for (var m : inboxMessages) {
                if (!m.isClaimed) hasUnclaimed = true;
                else hasClaimed = true;
            }
            btnClaimAllInbox.active = hasUnclaimed;
            btnClearClaimedInbox.active = hasClaimed;
            btnRelistInbox.active = selectedInboxMessage != null && !selectedInboxMessage.isClaimed && selectedInboxMessage.relistPrice > 0 && selectedInboxMessage.itemSnbt != null && !selectedInboxMessage.itemSnbt.isEmpty();
        }

        // Draw popup overlays / dropdowns
        if (activeOverlay != 0 || categoryDropdownOpen) {
            // The category dropdown is drawn through the same method, so it appears above the tab
            // content even without a pop-up.
            renderOverlays(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws in layers: warehouse panel and slot frames, auction panel, both tab rows, resize and
     * column controls, lock marks, tab content, then the currency side tab, each covering the
     * earlier ones.
     */
    @Override
    protected void renderBg(@NotNull GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // 1. Left Warehouse Panel
        drawMinecraftPanel(guiGraphics, x, y, warehouseWidth, imageHeight);

        // 2. Draw warehouse and player inventory slots (only active ones)
        for (var slot : menu.slots) {
            // Only active slots among the warehouse and the 36 player slots get a frame, so slots
            // the menu has switched off leave no empty frame.
            if (slot.isActive() && slot.index < menu.totalWarehouseSlots + 36) {
                // Frames start one pixel up and left because the 18 px frame surrounds the 16 px
                // item area.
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
            guiGraphics.drawCenteredString(this.font, "»", x + 9, y + 7, 0xFFFFD700);
            guiGraphics.drawCenteredString(this.font, "»", x + 9, y + imageHeight / 2 - 4, 0xBBBBBB);
        } else {
            // The toggle sits 18 px in from the warehouse's right edge and the column arrows take
            // the 24 px to its left; mouseClicked and renderTooltip use the same offsets.
            int resizeBtnX = x + warehouseWidth - 18;
            int resizeBtnY = y + 4;
            drawMinecraftButton(guiGraphics, resizeBtnX, resizeBtnY, 12, 11, true);
            guiGraphics.drawCenteredString(this.font, "«", resizeBtnX + 6, resizeBtnY + 1, 0xFFFFD700);

            // Column offset buttons: "<" and ">" left of "«" when only some columns are visible
            int visibleCols = getVisibleWarehouseCols();
            int totalCols = menu.columns;
            // Arrows appear only when some but not all columns are shown, and each greys out at
            // its end of the range.
            if (visibleCols > 0 && visibleCols < totalCols) {
                int colLeftX = resizeBtnX - 24;
                int colRightX = resizeBtnX - 12;
                boolean canColLeft = warehouseColOffset > 0;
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
        // In automatic mode the label is "A:" plus the effective count, e.g. "A:2c", drawn in a
        // lighter colour than a fixed choice.
        String colLabel = (preferredAhCols == 0 ? "A:" : "") + getEffectiveAhCols() + "c";
        guiGraphics.drawCenteredString(this.font, colLabel, colBtnX + 13, colBtnY + 1, preferredAhCols == 0 ? 0xDDDDDD : 0xFFFFD700);

        // 6. Draw client locked slot overlay
        for (var slot : menu.slots) {
            // Locked warehouse slots of the active tab get a dark cover and a lock glyph, using
            // the same key form as the lock checks.
            if (slot.isActive() && slot.index < menu.totalWarehouseSlots) {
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

    /**
     * The admin tab is drawn for every player above the tab row; non-admins only reach the server
     * order list behind it.
     */
    private void renderRightTabs(GuiGraphics guiGraphics) {
        int tabY = topPos - 14;
        Component browseName = Component.translatable("welrolin.gui.tab_browse");
        Component auctionsName = Component.translatable("welrolin.gui.tab_auctions");
        Component myListingsName = Component.translatable("welrolin.gui.tab_my_listings");
        Component inboxName = Component.translatable("welrolin.gui.tab_inbox");
        Component adminLabel = Component.translatable("welrolin.gui.tab_admin");

        // Admin tab sits above the regular tab row
        int adminTabW = Math.min(ahWidth - 16, Math.max(52, font.width(adminLabel) + 12));
        // Admin tab width is its label plus 12 px, at least 52 px and at most the panel width
        // minus 16 px; mouseClicked recomputes the same rectangle.
        int adminTabX = tabX0 + 4;
        int adminTabY = topPos - 27;
        boolean adminActive = currentTab == 4;
        drawMinecraftButton(guiGraphics, adminTabX, adminTabY, adminTabW, 13, adminActive);
        if (adminActive) {
            guiGraphics.fill(adminTabX + 1, adminTabY + 1, adminTabX + adminTabW - 1, adminTabY + 2, 0xFFFFAA00);
        }
        drawScrollingButtonString(guiGraphics, adminLabel, adminTabX, adminTabY, adminTabW, adminTabY + 2, adminActive ? 0xFFFFAA00 : 0xDDDDDD);

        // Active tabs draw their label 2 px higher and in white; inactive ones in grey.
        drawMinecraftTab(guiGraphics, tabX0, tabY, tabWidth0, 14, currentTab == 0);
        drawScrollingButtonString(guiGraphics, browseName, tabX0, tabY, tabWidth0, tabY + (currentTab == 0 ? 3 : 5), currentTab == 0 ? 0xFFFFFF : 0x555555);
        drawMinecraftTab(guiGraphics, tabX1, tabY, tabWidth1, 14, currentTab == 1);
        drawScrollingButtonString(guiGraphics, auctionsName, tabX1, tabY, tabWidth1, tabY + (currentTab == 1 ? 3 : 5), currentTab == 1 ? 0xFFFFFF : 0x555555);
        drawMinecraftTab(guiGraphics, tabX2, tabY, tabWidth2, 14, currentTab == 2);
        drawScrollingButtonString(guiGraphics, myListingsName, tabX2, tabY, tabWidth2, tabY + (currentTab == 2 ? 3 : 5), currentTab == 2 ? 0xFFFFFF : 0x555555);
        drawMinecraftTab(guiGraphics, tabX3, tabY, tabWidth3, 14, currentTab == 3);
        drawScrollingButtonString(guiGraphics, inboxName, tabX3, tabY, tabWidth3, tabY + (currentTab == 3 ? 3 : 5), currentTab == 3 ? 0xFFFFFF : 0x555555);
    }

    /**
     * Draws the visible window of unlocked warehouse tabs, 36 px apart starting 20 px in, between
     * two scroll arrows that grey out at either end.
     */
    private void renderLeftWarehouseTabs(GuiGraphics guiGraphics) {
        if (warehouseResizeMode != 2 && maxVisibleTabs > 0) {
            int tabStartX = leftPos + 20;
            int tabY = topPos - 14;

            boolean canScrollLeft = tabScrollOffset > 0;
            drawMinecraftButton(guiGraphics, leftPos + 6, tabY, 12, 12, canScrollLeft);
            guiGraphics.drawCenteredString(this.font, "<", leftPos + 12, tabY + 2, canScrollLeft ? 0xFFFFFF : 0x7A7A7A);

            // Example: 7 unlocked tabs, offset 5 and room for 3 show only tabs 5 and 6.
            int visibleCount = Math.min(menu.unlockedTabs - tabScrollOffset, maxVisibleTabs);
            for (int i = 0; i < visibleCount; i++) {
                int tIndex = tabScrollOffset + i;
                int tx = tabStartX + i * 36;
                boolean active = tIndex == menu.activeTab;
                drawMinecraftTab(guiGraphics, tx, tabY, 34, 14, active);
                String name = menu.tabNames[tIndex];
                if (name == null) {
                    // A tab without a custom name gets a translated default label numbered from 1.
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

    /**
     * Draws only the body of the current tab. Each list branch clamps its scroll index to its own
     * maximum first, so a shrinking list cannot leave the view past its end.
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
        // Text gets the card width minus 36 px for the icon and padding, but never less than 36
        // px.
        final int colW = (ahWidth - 20 - (cols - 1) * colGap) / cols;
        final int colTextW = Math.max(36, colW - 36);

        if (currentTab == 0) {
            if (browseListings.isEmpty()) {
                guiGraphics.drawCenteredString(font, Component.translatable("welrolin.gui.no_listings"), cx, topPos + 100, 0x888888);
                return;
            }

            // Browse grid of four rows of cols cards. Example: 14 listings in 3 columns make 5
            // rows, so the scroll ranges 0 to 1.
            final int visibleRows = 4;
            final int totalVisible = visibleRows * cols;
            int totalItems = browseListings.size();
            int rows = (totalItems + cols - 1) / cols;
            int maxScroll = Math.max(0, rows - visibleRows);
            if (browseScrollIndex > maxScroll) browseScrollIndex = maxScroll;

            for (int k = 0; k < totalVisible; k++) {
                // Cards fill row by row from the first visible row, and the loop stops at the last
                // listing, leaving a partial final row.
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (colW + colGap);
                int cardY = startY + row * 38;

                guiGraphics.fill(cardX, cardY, cardX + colW, cardY + 36, 0x90000000);
                drawOutline(guiGraphics, cardX, cardY, colW, 36, 0xFF606060);

                ItemStack stack = l.getItemStack();
                guiGraphics.renderFakeItem(stack, cardX + 4, cardY + 10);
                // Count decorations are skipped for server sell orders, whose stock is shown as
                // unlimited instead.
                if (!l.isServerOrder || l.isBuyOrder) {
                    guiGraphics.renderItemDecorations(font, stack, cardX + 4, cardY + 10);
                }

                String name = stack.getHoverName().getString();
                String truncName = font.plainSubstrByWidth(name, colTextW);
                // A single dot marks a shortened name on cards; the list rows of other tabs use
                // three dots.
                if (truncName.length() < name.length()) truncName = truncName + ".";
                guiGraphics.drawString(font, truncName, cardX + 26, cardY + 4, 0xFFFFFF, false);

                String qtyText = "";
                // Server sell orders show an unlimited label; everything else shows quantity minus
                // sold, as wanted for buy orders or available for sales.
                if (l.isServerOrder && !l.isBuyOrder) {
                    qtyText = Component.translatable("welrolin.gui.avail_infinite").getString();
                } else {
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
                // The thumb height is the visible share of the track, at least 10 px; e.g. 4 of 10
                // rows on a 152 px track gives 60 px, and its position moves in proportion to the
                // scroll.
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
                // Remaining time is shown as whole hours and minutes, e.g. 5430 s as 1 hour 30
                // minutes.
                String timeStr = secs <= 0 ? Component.translatable("welrolin.gui.ended").getString()
                        : Component.translatable("welrolin.gui.time_left",
                                secs / 3600, (secs % 3600) / 60).getString();
                timeStr = "⏱ " + timeStr;
                guiGraphics.drawString(font, font.plainSubstrByWidth(timeStr, colTextW), cardX + 26, cardY + 14, 0xDDDDDD, false);

                long price = (a.currentBid > 0) ? a.currentBid : a.startPrice;
                String priceText = price + " " + a.currencyGroup;
                guiGraphics.drawString(font, font.plainSubstrByWidth(priceText, colTextW), cardX + 26, cardY + 24, 0xFFFFA500, false);
                // The highest-bidder tag is drawn only when it fits inside the card after the
                // price text.
                if (a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.getInstance().player.getUUID())) {
                    int highestX = cardX + 30 + font.width(priceText);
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

            // One running index counts rows across all four lists, and a row is drawn only when it
            // falls inside the five-row window.
            int rows = myListings.size() + myBuyOrders.size() + myAuctions.size() + myBids.size();
            int visibleRows = 5;
            int maxScroll = Math.max(0, rows - visibleRows);
            if (myListingsScrollIndex > maxScroll) myListingsScrollIndex = maxScroll;

            int idx = 0;
            final int entryGap = 2;
            final int myEntryH = 28;
            final int myStep = myEntryH + entryGap;

            for (AHDatabaseManager.Listing l : myListings) {
                if (idx >= myListingsScrollIndex && idx < visibleRows + myListingsScrollIndex) {
                    int ey = startY + (idx - myListingsScrollIndex) * myStep;
                    guiGraphics.fill(ahX + 6, ey, entryRight, ey + myEntryH, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, ey, entryW, myEntryH, 0xFF606060);

                    ItemStack stack = l.getItemStack();
                    guiGraphics.renderFakeItem(stack, ahX + 10, ey + 6);
                    guiGraphics.renderItemDecorations(font, stack, ahX + 10, ey + 6);

                    String name = stack.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(100, entryW - 120));
                    if (truncName.length() < name.length()) truncName = truncName + "...";
                    guiGraphics.drawString(font, truncName + Component.translatable("welrolin.gui.sell_suffix").getString(), ahX + 32, ey + 4, 0xFFFFFF, false);

                    int barWidth = Math.max(80, entryW - 140);
                    int barX = ahX + 32;
                    int barY = ey + 14;
                    guiGraphics.fill(barX, barY, barX + barWidth, barY + 6, 0xFF555555);
                    // The bar fills by sold / total and turns green once the listing is fully
                    // sold.
                    double pct = (double) l.soldQuantity / (double) l.quantity;
                    int fillWidth = (int) (pct * barWidth);
                    int barColor = pct >= 1.0 ? 0xFF00FF00 : 0xFFFFA500;
                    if (fillWidth > 0) {
                        guiGraphics.fill(barX, barY, barX + fillWidth, barY + 6, barColor);
                    }
                    guiGraphics.drawString(font, l.soldQuantity + "/" + l.quantity, barX + barWidth + 6, ey + 14, 0xBBBBBB, false);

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

                    // Buy orders carry only an item id, so a default stack of that item supplies
                    // the icon and name.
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
                    double pct = (double) o.filledQuantity / (double) o.quantity;
                    int fillWidth = (int) (pct * barWidth);
                    int barColor = pct >= 1.0 ? 0xFF00FF00 : 0xFFFFA500;
                    if (fillWidth > 0) {
                        guiGraphics.fill(barX, barY, barX + fillWidth, barY + 6, barColor);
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

                    // An auction can be cancelled only before any bid and before it ends;
                    // otherwise the X is drawn disabled, matching the click handler.
                    boolean canCancel = (a.currentBid == 0) && (secs > 0);
                    drawMinecraftButton(guiGraphics, entryRight - 31, ey + 6, 26, 16, canCancel);
                    guiGraphics.drawCenteredString(font, "X", entryRight - 18, ey + 10, canCancel ? 0xFFFF2222 : 0xFF7A7A7A);
                }
                idx++;
            }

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
                    // Bid rows are green while this player holds the highest bid and red once
                    // outbid.
                    boolean isHighest = a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.getInstance().player.getUUID());
                    String titleSuffix = isHighest ? Component.translatable("welrolin.gui.bid_highest_suffix").getString()
                        : Component.translatable("welrolin.gui.bid_outbid_suffix").getString();
                    int titleColor = isHighest ? 0xFF55FF55 : 0xFFFF5555;
                    guiGraphics.drawString(font, truncName + titleSuffix, ahX + 32, ey + 4, titleColor, false);

                    long secs = a.getSecondsRemaining();
                    String timeStr = secs <= 0 ? Component.translatable("welrolin.gui.ended").getString()
                            : Component.translatable("welrolin.gui.time_left",
                                secs / 3600, (secs % 3600) / 60).getString();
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

            // Five rows of 28 px with 2 px gaps, the same 30 px step the click and tooltip code
            // uses.
            int totalRows = inboxMessages.size();
            final int visibleRows = 5;
            final int iGap = 2;
            final int iEntryH = 28;
            final int iStep = iEntryH + iGap;

            int maxScroll = Math.max(0, totalRows - visibleRows);
            if (inboxScrollIndex > maxScroll) inboxScrollIndex = maxScroll;

            for (int i = 0; i < visibleRows; i++) {
                int msgIdx = inboxScrollIndex + i;
                if (msgIdx >= totalRows) break;
                AHDatabaseManager.InboxMessage m = inboxMessages.get(msgIdx);

                int ey = startY + i * iStep;
                guiGraphics.fill(ahX + 6, ey, entryRight, ey + iEntryH, 0x90000000);
                drawOutline(guiGraphics, ahX + 6, ey, entryW, iEntryH, m.isClaimed ? 0xFF555555 : 0xFF606060);

                // The icon is the stored item, or an emerald for a message that only carries
                // currency.
                if (m.itemSnbt != null && !m.itemSnbt.isEmpty()) {
                    ItemStack stack = AHDatabaseManager.snbtToItem(m.itemSnbt);
                    guiGraphics.renderFakeItem(stack, ahX + 10, ey + 6);
                } else if (m.currencyAmount > 0) {
                    guiGraphics.renderFakeItem(new ItemStack(Items.EMERALD), ahX + 10, ey + 6);
                }

                String msgText = font.plainSubstrByWidth(m.messageText, entryW - 32);
                if (msgText.length() < m.messageText.length()) {
                    msgText = msgText + "...";
                }
                guiGraphics.drawString(font, msgText, ahX + 32, ey + 6, m.isClaimed ? 0x888888 : 0xFFFFFF, false);

                // Dates show month, day and time in the local time zone; messages that can still
                // be relisted get a yellow marker.
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                String dateStr = sdf.format(new Date(m.createdAt.getTime()));
                if (!m.isClaimed && m.relistPrice > 0) {
                    dateStr += " §e[Re-listable]";
                }
                guiGraphics.drawString(font, dateStr, ahX + 32, ey + 16, 0x888888, false);
            }

            int scrollbarY = startY;
            int scrollbarHeight = 148;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(10, scrollbarHeight * visibleRows / totalRows);
                int thumbY = scrollbarY + (scrollbarHeight - thumbHeight) * inboxScrollIndex / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
        } else if (currentTab == 4) {
            // ADMIN
            final int subTabY = topPos + 18;

            // Admins get four sub-tab pills; anyone else sees a single disabled header.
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
                // Non-admins are held on the server order view regardless of any sub-tab value
                // left over.
                adminSubTab = 0;
                drawMinecraftButton(guiGraphics, ahX + 6, subTabY, ahWidth - 12, 13, false);
                drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.tab_admin"),
                        ahX + 6, subTabY, ahWidth - 12, subTabY + 2, 0xFFFFAA00);
            }

            int aListY = topPos + 34;

            // Rows of 26 px at a 28 px step, five visible, parsed afresh from the raw strings each
            // frame.
            if (adminSubTab == 0) {
                final int sEntryH = 26;
                final int sStep = 28;

                int totalRows = serverOrders.size();
                int visibleRows = 5;
                int maxScroll = Math.max(0, totalRows - visibleRows);
                if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                if (!serverOrders.isEmpty()) {
                    for (int i = 0; i < visibleRows; i++) {
                        int idx = adminScrollIndex + i;
                        if (idx >= totalRows) break;
                        ServerOrderEntry so = parseServerOrder(serverOrders.get(idx));
                        int ey = aListY + i * sStep;

                        guiGraphics.fill(ahX + 6, ey, entryRight, ey + sEntryH, 0x90000000);
                        drawOutline(guiGraphics, ahX + 6, ey, entryW, sEntryH, 0xFF606060);

                        if (!so.stack.isEmpty()) {
                            guiGraphics.renderFakeItem(so.stack, ahX + 10, ey + 5);
                        }

                        boolean isBuy = "BUY".equalsIgnoreCase(so.type);
                        String typeBadge = isBuy ? "§b[BUY] §f" : "§a[SELL] §f";
                        String itemName = so.stack.isEmpty() ? so.itemId : so.stack.getHoverName().getString();
                        // Admins see price, id and edit and remove buttons; other players see the
                        // price with an unlimited label and one buy or fulfil button, and clicking
                        // the row opens the purchase or fulfil flow.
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
                            // The action button is its label plus 10 px, kept between 46 and 72
                            // px, and the text gets the rest of the row.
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

                    // Admins get New Order on the left and Refresh on the right, both shrunk in
                    // proportion when they do not fit; others get one centred Refresh.
                    int btnY = topPos + imageHeight - 25;
                    Component refreshLabel = Component.translatable("welrolin.gui.admin_refresh");
                    if (isAdmin()) {
                        Component addOrderLabel = Component.translatable("welrolin.gui.admin_new_server_order");
                        int availBottomW = entryRight - (ahX + 8) - 6;
                        int addW = Math.max(100, font.width(addOrderLabel) + 12);
                        int refW = Math.max(70, font.width(refreshLabel) + 12);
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
                        int refW = Math.min(ahWidth - 20, Math.max(90, font.width(refreshLabel) + 16));
                        int refX = ahX + (ahWidth - refW) / 2;
                        drawMinecraftButton(guiGraphics, refX, btnY, refW, 16, true);
                        drawScrollingButtonString(guiGraphics, refreshLabel, refX, btnY, refW, btnY + 4, 0xFFFFFF);
                    }
                } else if (adminSubTab == 1) {
                    // Every player listing and auction with edit, complete and cancel buttons 20
                    // px apart from the right edge.
                    final int sEntryH = 26;
                    final int sStep = 28;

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
                    // Refresh stays between 66 and 110 px wide; the hint text takes the width to
                    // its left.
                    int refW = Math.min(110, Math.max(66, font.width(refreshLabel) + 12));
                    String modHint = Component.translatable("welrolin.gui.admin_mod_hint").getString();
                    int maxHintW = Math.max(40, (entryRight - refW) - (ahX + 12));
                    guiGraphics.drawString(font, font.plainSubstrByWidth(modHint, maxHintW), ahX + 8, btnY + 4, 0xAAAAAA, false);

                    drawMinecraftButton(guiGraphics, entryRight - refW, btnY, refW, 16, true);
                    drawScrollingButtonString(guiGraphics, refreshLabel, entryRight - refW, btnY, refW, btnY + 4, 0xFFFFFF);

                } else if (adminSubTab == 2) {
                    // Category rows are 21 px at a 23 px step, six visible; the selected one is
                    // tinted and only custom ones get a delete button.
                    final int cEntryH = 21;
                    final int cStep = 23;

                    List<String> cats = getAdminCategoriesList();
                    int totalRows = cats.size();
                    int visibleRows = 6;
                    int maxScroll = Math.max(0, totalRows - visibleRows);
                    if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                    for (int i = 0; i < visibleRows; i++) {
                        int idx = adminScrollIndex + i;
                        if (idx >= totalRows) break;
                        String cat = cats.get(idx);
                        int ey = aListY + i * cStep;

                        boolean selected = cat.equals(adminSelectedCategory);
                        guiGraphics.fill(ahX + 6, ey, entryRight, ey + cEntryH, selected ? 0x90444400 : 0x90000000);
                        drawOutline(guiGraphics, ahX + 6, ey, entryW, cEntryH, selected ? 0xFFFFAA00 : 0xFF606060);

                        boolean isDefault = isDefaultCategory(cat);
                        String badge = isDefault ? " §7(Default)" : " §e(Custom)";
                        guiGraphics.drawString(font, cat +
                                        badge,
                                ahX + 12, ey + 6, selected ? 0xFFFFAA00 : 0xFFFFFF, false);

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
                    // New Category and Assign Item want at least 96 px each and share the width in
                    // proportion when they do not fit, each kept at 60 px or more.
                    int addCatW = Math.max(96, font.width(addCatLabel) + 12);
                    int assignW = Math.max(96, font.width(assignLabel) + 12);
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
                    // Audit rows are 18 px at a 20 px step, seven visible.
                    final int lEntryH = 18;
                    final int lStep = 20;

                    int totalRows = adminAuditLogs.size();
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
                            // A line starting with "[" and longer than 21 characters is shown as
                            // characters 12 to 19 and the text from character 21; its tooltip
                            // shows the full line.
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
                    // The three utility buttons use the same spread-or-shrink scheme as the inbox
                    // buttons, with a 54 px wanted minimum and a 36 px floor.
                    int utilLeft = ahX + 6;
                    int uGap = 4;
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
                        uw1 = Math.max(36, (uAvail * un1) / uSum);
                        uw2 = Math.max(36, (uAvail * un2) / uSum);
                        uw3 = Math.max(36, uAvail - uw1 - uw2);
                        if (uw1 + uw2 + uw3 > uAvail) {
                            uw1 = uAvail / 3;
                            uw2 = uAvail / 3;
                            uw3 = uAvail - uw1 - uw2;
                        }
                    }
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


    /**
     * Everything is moved 300 units forward, so pop-ups and dropdowns cover items and text drawn
     * earlier in the frame. Most pop-ups are 200 px wide and centred on the screen image; the buy
     * order, moderation and server order pop-ups use their own widths, and mouseClicked repeats
     * each origin.
     */
    private void renderOverlays(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.pose().pushPose();
        g.pose().translate(0, 0, 300);
        
        int popupW = 200;
        int popupH = 100;
        // Example: a 418 × 224 image at leftPos 100 and topPos 50 puts the 200 × 100 pop-up at
        // (100 + 209 - 100, 50 + 112 - 50) = (209, 112); taller pop-ups extend below that.
        int x = leftPos + imageWidth / 2 - popupW / 2;
        int y = topPos + imageHeight / 2 - popupH / 2;

        // Anything behind an open pop-up is dimmed across the whole screen.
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
            // The preview reads the slot directly, so it follows the live stack in the warehouse
            // or inventory.
            g.renderFakeItem(stack, x + 15, y + 25);
            g.renderItemDecorations(font, stack, x + 15, y + 25);
            g.drawString(font, stack.getHoverName().getString(), x + 38, y + 29, WarehouseTheme.activeTheme.textColor, false);
            
            // Price Input - per item
            g.drawString(font, Component.translatable("welrolin.gui.price_each"), x + 15, y + 50, WarehouseTheme.activeTheme.textColor, false);
            priceInput.setX(x + 80);
            priceInput.setY(y + 48);
            priceInput.setWidth(50);
            priceInput.render(g, mouseX, mouseY, partialTick);
            drawMinecraftButton(g, x + 135, y + 48, 50, 12, true);
            g.drawCenteredString(font, selectedCurrency, x + 160, y + 50, 0xFFFFFF);

            // === Average Price Indicator ===
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
            // The hint shows the same accepted band that openConfirmListingOverlay enforces.
            if (avgPrice > 0) {
                long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.5));
                long maxPrice = (long) Math.ceil(avgPrice * 1.5);
                String avgText = Component.translatable("welrolin.gui.avg_price_range", avgPrice, minPrice, maxPrice).getString();
                g.drawString(font, avgText, x + 15, y + 68, 0x664400, false);
            } else {
                g.drawString(font, Component.translatable("welrolin.gui.avg_price_none"), x + 15, y + 68, WarehouseTheme.activeTheme.textInactiveColor, false);
            }

            
            // Duration Selector
            drawMinecraftButton(g, x + 15, y + 82, 80, 14, true);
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
            // Reads the price field again; it was validated before this step could open.
            long price = Long.parseLong(priceInput.getValue());
            // The fee is hours times the configured hourly fee, rounded up; e.g. 24 h at 0.5 gives
            // 12, and at 0.3 gives ceil(7.2) = 8.
            long fee = (long) Math.ceil(listingDurationHours * ModConfig.get().listingFeePerHour);
            List<String> text = new ArrayList<>();
            text.add(Component.translatable("welrolin.gui.confirm_listing_question", stack.getHoverName(), stack.getCount()).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_price", price, selectedCurrency).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_duration", listingDurationHours).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_fee", fee, selectedCurrency).getString());
            
            for (int i=0; i<text.size(); i++) {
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
                // The quantity is clamped while drawing: above the remaining amount it is
                // rewritten to that amount, below 1 the total is shown for 1. Server sell orders
                // are not capped.
                ItemStack stack = selectedListing.getItemStack();
                int qtyToBuy = 1;
                try { qtyToBuy = Integer.parseInt(purchaseQtyField.getValue()); } catch(NumberFormatException ignored) {}
                int maxAvailable = selectedListing.quantity - selectedListing.soldQuantity;
                boolean isInfinite = selectedListing.isServerOrder && !selectedListing.isBuyOrder;
                
                if (!isInfinite && qtyToBuy > maxAvailable) {
                    qtyToBuy = maxAvailable;
                    purchaseQtyField.setValue(String.valueOf(maxAvailable));
                } else if (qtyToBuy < 1) {
                    qtyToBuy = 1;
                }
                
                // Total is quantity times price each, e.g. 3 × 250 = 750.
                long total = qtyToBuy * selectedListing.priceEach;
                
                g.drawCenteredString(font, Component.translatable("welrolin.gui.confirm_purchase_item", stack.getHoverName()), x + popW/2, y + 22, WarehouseTheme.activeTheme.textColor);
                g.drawCenteredString(font, Component.translatable("welrolin.gui.confirm_purchase_price", selectedListing.priceEach, selectedListing.currencyGroup), x + popW/2, y + 33, WarehouseTheme.activeTheme.textColor);
                
                // The label is cut to 76 px so it stays left of the field at x + 95.
                String qtyBuyLabel = font.plainSubstrByWidth(Component.translatable("welrolin.gui.qty_to_buy").getString(), 76);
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
            // The buy order pop-up is 230 px wide, so its origin differs from the shared x and y
            // and is recomputed for clicks and for the currency list.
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
            // The fields were checked by openConfirmBuyOrderOverlay and cannot be edited at this
            // step.
            int qty = Integer.parseInt(buyOrderQtyField.getValue());
            long price = Long.parseLong(buyOrderPriceField.getValue());
            // Example: 16 items at 25 each give a total of 400.
            long total = qty * price;
            
            List<String> text = new ArrayList<>();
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
            // The choice pop-up has a 2 px grey frame and four buttons in two columns;
            // mouseClicked maps them to fixed listing, buy order, auction and cancel.
            int h = 120;
            
            int outerC = 0xFF8B8B8B;
            g.fill(x - 2, y - 2, x + w + 2, y + h + 2, outerC);
            drawMinecraftPanel(g, x, y, w, h);
            
            g.drawCenteredString(font, Component.translatable("welrolin.gui.new_order_title"), x + w / 2, y + 8, WarehouseTheme.activeTheme.textColor);
            
            // Render targeted item icon
            ItemStack stack = selectedListingSlot != null ? selectedListingSlot.getItem() : ItemStack.EMPTY;
            if (!stack.isEmpty()) {
                g.renderFakeItem(stack, x + w / 2 - 8, y + 22);
                String itemName = stack.getHoverName().getString();
                String truncItemName = font.plainSubstrByWidth(itemName, w - 40);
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
                
                // The fulfil cap is the player's stack, further limited by the order's remaining
                // quantity unless it is a server order.
                int maxAvailable = selectedListing.isServerOrder ? stack.getCount() : Math.min(stack.getCount(), selectedListing.quantity - selectedListing.soldQuantity);
                int qtyToFulfill = 1;
                try { qtyToFulfill = Integer.parseInt(purchaseQtyField.getValue()); } catch(NumberFormatException ignored) {}
                if (qtyToFulfill > maxAvailable) {
                    qtyToFulfill = maxAvailable;
                    purchaseQtyField.setValue(String.valueOf(maxAvailable));
                } else if (qtyToFulfill < 1) {
                    qtyToFulfill = 1;
                }
                
                // Earnings shown are quantity times the order's price each.
                long totalEarnings = qtyToFulfill * price;
                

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
                // The buyout row is optional and shown only when the config allows buyouts.
                g.drawString(font, Component.translatable("welrolin.gui.buyout_price"), x + 15, y + 61, WarehouseTheme.activeTheme.textColor, false);
                buyoutInput.setX(x + 80);
                buyoutInput.setY(y + 59);
                buyoutInput.setWidth(50);
                buyoutInput.render(g, mouseX, mouseY, partialTick);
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
            // The start price was validated before this step; the buyout is re-read and negative
            // values count as 0.
            long price = Long.parseLong(priceInput.getValue());
            // Read buyout if enabled
            long buyoutPrice = 0;
            if (ModConfig.get().allowAuctionBuyout && buyoutInput != null && !buyoutInput.getValue().trim().isEmpty()) {
                try { buyoutPrice = Math.max(0, Long.parseLong(buyoutInput.getValue().trim())); } catch(NumberFormatException ignored) {}
            }
            long fee = (long) Math.ceil(listingDurationHours * ModConfig.get().listingFeePerHour);
            
            List<String> text = new ArrayList<>();
            text.add(Component.translatable("welrolin.gui.confirm_auction_question", stack.getHoverName(), stack.getCount()).getString());
            text.add(Component.translatable("welrolin.gui.confirm_auction_price", price, selectedCurrency).getString());
            // The buyout line appears only when one was entered; each line sits 11 px below the
            // previous one.
            if (buyoutPrice > 0) {
                text.add(Component.translatable("welrolin.gui.confirm_auction_buyout", buyoutPrice, selectedCurrency).getString());
            }
            text.add(Component.translatable("welrolin.gui.confirm_listing_duration", listingDurationHours).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_fee", fee, selectedCurrency).getString());
            
            for (int i=0; i<text.size(); i++) {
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
                
                // Shows the current price and the minimum next bid, computed as in
                // openPlaceBidOverlay.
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
            // The moderation pop-up is 210 × 112 px; mouseClicked recomputes its origin from the
            // same sizes.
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
            // The trailing " v" marks the currency button as opening a list.
            g.drawCenteredString(font, selectedCurrency + " v", x_srv + 185, y_srv + 46, 0xFFFFFF);

            // Sell / Buy type toggle
            drawMinecraftButton(g, x_srv + 10, y_srv + 64, 205, 14, true);
            // One wide button toggles between a server sell and a server buy order.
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
            // Placed under the filter button at topPos + 30 and pulled left if it would pass the
            // image's right edge minus 4 px. Rows are 12 px and the hovered one is shaded;
            // mouseClicked uses the same geometry.
            int width = getCategoryDropdownWidth();
            int dropdownX = btnCategoryFilter != null ? btnCategoryFilter.getX() : leftPos + warehouseWidth + 112;
            if (dropdownX + width > leftPos + imageWidth - 4) {
                // Example: width 90 and button at x 500 on an image ending at 518: 590 > 514, so
                // it moves to 424, but not left of the auction panel plus 4 px.
                dropdownX = Math.max(leftPos + warehouseWidth + 4, leftPos + imageWidth - 4 - width);
            }
            int dropdownY = topPos + 30;
            int itemHeight = 12;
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
            // The currency list hangs below each pop-up's currency button; its position for each
            // overlay matches the click code.
            int dropdownX, dropdownY;
            if (activeOverlay == 4) {
                int w_buy = 230;
                int h_buy = 100;
                int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
                int y_buy = topPos + imageHeight / 2 - h_buy / 2;
                dropdownX = x_buy + 157;
                dropdownY = y_buy + 55;
            } else if (activeOverlay == 12) {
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
            // 60 px wide and 12 px per currency plus 4 px padding, e.g. three currencies make 40
            // px.
            int height = currencies.size() * itemHeight + 4;
            int width = 60;
            
            drawMinecraftPanel(g, dropdownX, dropdownY, width, height);
            for (int i = 0; i < currencies.size(); i++) {
                String curr = currencies.get(i);
                int itemY = dropdownY + 2 + i * itemHeight;
                boolean hovered = mouseX >= dropdownX && mouseX <= dropdownX + width && 
                                  mouseY >= itemY && mouseY <= itemY + itemHeight;
                
                g.fill(dropdownX + 2, itemY, dropdownX + width - 2, itemY + itemHeight, hovered ? 0xFF5555FF : 0xFFC6C6C6);
                g.drawString(font, curr, dropdownX + 6, itemY + 2, hovered ? 0xFFFFFF : 0x303030, false);
            }
        }
        
        g.pose().popPose();
    }


    /**
     * Shows at most one tooltip and stops at the first hit, checking the currency tab, the resize
     * and column controls, the item under the mouse, then the current tab's cards or rows; with no
     * hit the base tooltip handling runs.
     */
    @Override
    protected void renderTooltip(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Nothing under an open pop-up gets a tooltip.
        if (activeOverlay != 0) return;

        int x = leftPos;
        int y = topPos;

        // ── Currency tabs on the left edge ──
        Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
        if (!balances.isEmpty()) {
            int tabWidth = 75;
            int rowHeight = 26;
            int tabX = x - tabWidth;
            int tabY = y + 16;
            int idx = 0;
            for (Map.Entry<String, ClientCurrencyCache.Entry> entry : balances.entrySet()) {
                String groupName = entry.getKey();
                ClientCurrencyCache.Entry bal = entry.getValue();
                // Rows match renderSideCurrencyTab's 26 px steps starting 4 px into the tab.
                int iy = tabY + 4 + idx * rowHeight;
                if (mouseX >= tabX && mouseX <= x && mouseY >= iy && mouseY <= iy + rowHeight) {
                    List<Component> tooltip = new ArrayList<>();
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
        int rowRight = ahX + ahWidth - 12;
        int startY = topPos + 36;
        int cols = getEffectiveAhCols();
        int cardGap = 4;
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;

        if (warehouseResizeMode == 2) {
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
                // The tooltip names the next step of the resize cycle: compact from full with more
                // than 5 columns, otherwise minimize.
                String key = (warehouseResizeMode == 0 && menu.columns > 5)
                        ? "welrolin.gui.tooltip.resize_warehouse_compact"
                        : "welrolin.gui.tooltip.minimize_warehouse";
                guiGraphics.renderComponentTooltip(font, List.of(Component.translatable(key)), mouseX, mouseY);
                return;
            }
            int visibleCols = getVisibleWarehouseCols();
            // One tooltip covers both column arrows.
            if (visibleCols > 0 && visibleCols < menu.columns
                    && mouseX >= resizeBtnX - 24 && mouseX <= resizeBtnX - 1 && mouseY >= resizeBtnY && mouseY <= resizeBtnY + 11) {
                guiGraphics.renderComponentTooltip(font, List.of(
                        Component.translatable("welrolin.gui.tooltip.scroll_warehouse_cols")
                ), mouseX, mouseY);
                return;
            }
        }

        int colBtnX = ahX + ahWidth - 34;
        int colBtnY = y + 4;
        if (mouseX >= colBtnX && mouseX <= colBtnX + 26 && mouseY >= colBtnY && mouseY <= colBtnY + 11) {
            String colKey = (preferredAhCols == 0) ? "welrolin.gui.tooltip.ah_cols_auto" : "welrolin.gui.tooltip.ah_cols_custom";
            guiGraphics.renderComponentTooltip(font, List.of(
                    Component.translatable(colKey, cols)
            ), mouseX, mouseY);
            return;
        }

        // ── Warehouse + inventory item tooltips ──
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            // Item tooltips add the listing lock reason for locked warehouse slots, right-click
            // hints for admins on the server order and category sub-tabs, and the average price.
            ItemStack stack = hoveredSlot.getItem();
            List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));

            if (hoveredSlot.index < menu.totalWarehouseSlots) {
                String key = menu.activeTab + ":" + hoveredSlot.index;
                if (menu.clientLockedSlots.containsKey(key)) {
                    // The lock map's value is shown as the reason text.
                    String reason = menu.clientLockedSlots.get(key);
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.listed_on_ah", reason));
                }
            }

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
            // The hit test repeats the browse grid geometry from renderTabContent, so the hovered
            // card matches the drawn one.
            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                int cardY = startY + row * 38;
                if (mouseX >= cardX && mouseX <= cardX + cardW && mouseY >= cardY && mouseY <= cardY + 36) {
                    AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                    ItemStack stack = l.getItemStack();
                    if (!stack.isEmpty()) {
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.listing_id", l.id));
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.price_each", l.priceEach, l.currencyGroup.toUpperCase()));
                        // Server orders show the server buying or selling; player listings show a
                        // buyer or seller role.
                        Component roleComp = Component.translatable(
                                "welrolin.role." + (l.isServerOrder
                                        ? (l.isBuyOrder ? "server_buys" : "server_sells")
                                        : (l.isBuyOrder ? "buyer" : "seller")));
                        // Anonymous listings hide the name, but admins get an extra line with the
                        // real seller.
                        Component nameComp = l.anonymous
                                ? Component.translatable("welrolin.name.anonymous")
                                : (l.isServerOrder
                                ? Component.translatable("welrolin.name.server")
                                : Component.literal(l.sellerName));
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.role_name", roleComp, nameComp));
                        if (isAdmin() && l.anonymous && l.sellerName != null && !l.sellerName.isEmpty()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_real_seller", l.sellerName));
                        }

                        if (l.startTime != null && l.startTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(l.startTime.getTime())));
                        }
                        // Finish dates are shown only for player sell listings.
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
                        long current = a.currentBid > 0 ? a.currentBid : a.startPrice;
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.current_bid", current, a.currencyGroup.toUpperCase()));
                        if (a.buyoutPrice > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.buyout_price", a.buyoutPrice, a.currencyGroup.toUpperCase()));
                        }
                        long secs = a.getSecondsRemaining();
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
            // Skips rows above the scroll index and stops after five visible ones, counting across
            // all four lists like the drawing code.
            int idx = 0;
            int visibleIdx = 0;

            // Listings
            for (AHDatabaseManager.Listing l : myListings) {
                if (idx < myListingsScrollIndex) { idx++; continue; }
                if (visibleIdx >= 5) break;
                int rowY = startY + visibleIdx * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    ItemStack stack = l.getItemStack();
                    List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.listing_id", l.id));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.progress_sold", l.soldQuantity, l.quantity));
                    // Earnings so far are sold quantity times price each, e.g. 12 × 30 = 360.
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
                    // Buy orders get a default stack of their item for the name and average price
                    // lines.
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
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.current_bid", a.currentBid, a.currencyGroup.toUpperCase()));
                    if (a.buyoutPrice > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.buyout_price", a.buyoutPrice, a.currencyGroup.toUpperCase()));
                    }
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
                int i = inboxScrollIndex + rowIdx;
                if (i >= inboxMessages.size()) break;
                int rowY = startY + rowIdx * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    AHDatabaseManager.InboxMessage m = inboxMessages.get(i);
                    // Item messages show the item tooltip, claim state and relist terms; currency
                    // messages show the amount; a message with neither gets no tooltip.
                    if (m.itemSnbt != null && !m.itemSnbt.isEmpty()) {
                        ItemStack stack = AHDatabaseManager.snbtToItem(m.itemSnbt);
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                        if (m.isClaimed) {
                            tooltip.add(Component.translatable("welrolin.gui.claimed"));
                        } else {
                            tooltip.add(Component.translatable("welrolin.gui.click_to_claim"));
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
            // Applies to admins on the first sub-tab and to every non-admin, matching where the
            // server order list is drawn.
            int contentY = topPos + 34;
            int maxRows = 5;
            for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                int idx = adminScrollIndex + rowIdx;
                if (idx >= serverOrders.size()) break;
                int rowY = contentY + rowIdx * 28;
                if (mouseY >= rowY && mouseY <= rowY + 26) {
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
            // Audit tooltips show the full line that the row may have shortened.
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

        // Falls back to the standard container tooltip handling.
        super.renderTooltip(guiGraphics, mouseX, mouseY);
    }


    /**
     * Handles clicks in priority order: category dropdown, open pop-up, warehouse resize and
     * column controls, column toggle, warehouse tabs, admin tab, main tabs, slot right-clicks, the
     * current tab's cards and buttons, then the search field. Unhandled clicks reach the base
     * container.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int ahX = leftPos + warehouseWidth;

        // 0. Handle dropdown clicks if open
        if (categoryDropdownOpen && activeOverlay == 0 && (currentTab == 0 || currentTab == 1)) {
            // A click inside the list picks the row under it, and a click on its padding is still
            // consumed. An outside click closes it, except on the filter button, whose own handler
            // then toggles it closed.
            int width = getCategoryDropdownWidth();
            int dropdownX = btnCategoryFilter != null ? btnCategoryFilter.getX() : (leftPos + warehouseWidth + 112);
            if (dropdownX + width > leftPos + imageWidth - 4) {
                dropdownX = Math.max(leftPos + warehouseWidth + 4, (leftPos + imageWidth - 4) - width);
            }
            int dropdownY = topPos + 30;
            int itemHeight = 12;
            int height = categories.size() * itemHeight + 4;

            if (mouseX >= dropdownX && mouseX <= dropdownX + width &&
                mouseY >= dropdownY && mouseY <= dropdownY + height) {
                for (int i = 0; i < categories.size(); i++) {
                    int itemY = dropdownY + 2 + i * itemHeight;
                    if (mouseY >= itemY && mouseY <= itemY + itemHeight) {
                        activeCategoryIndex = i;
                        String catName = categories.get(i);
                        Component displayName;
                        // Built-in category names are shown through a translation key made from
                        // the lowercased name, for example "Weapons" becomes
                        // "welrolin.category.weapons". Custom categories are shown exactly
                        // as named.
                        if (catName.equals("All") || catName.equals("Weapons") || catName.equals("Armor") || 
                            catName.equals("Tools") || catName.equals("Resources") || catName.equals("Blocks") || 
                            catName.equals("Uncategorized")) {
                            displayName = Component.translatable("welrolin.category." + catName.toLowerCase());
                        } else {
                            displayName = Component.literal(catName);
                        }
                        // Choosing a category relabels the filter, lays out the bar again and
                        // requests fresh data before closing the list.
                        btnCategoryFilter.setMessage(Component.translatable("welrolin.gui.category_filter", displayName));
                        updateDynamicButtonLayouts();
                        requestDataSync();
                        categoryDropdownOpen = false;
                        return true;
                    }
                }
                // Clicks on the list's edge padding land here and are consumed without a choice.
                return true;
            } else {
                // Keep the dropdown open if they clicked the category filter button itself
                int btnX = btnCategoryFilter != null ? btnCategoryFilter.getX() : dropdownX;
                int btnW = btnCategoryFilter != null ? btnCategoryFilter.getWidth() : 60;
                boolean clickedButton = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= topPos + 18 && mouseY <= topPos + 18 + 12;
                if (!clickedButton) {
                    categoryDropdownOpen = false;
                }
            }
        }

        // Pop-ups are open: route click directly to overlay fields
        if (activeOverlay != 0) {
            // Shared origin for the 200 px wide pop-ups, identical to renderOverlays.
            int x = leftPos + imageWidth / 2 - 100;
            int y = topPos + imageHeight / 2 - 50;
            
            // An open currency list takes the click first: a row sets the currency, anything else
            // just closes the list.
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
                List<String> currencies = getCurrencyTypes();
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
                // Each field handles its own click; clicking elsewhere removes its focus, so keys
                // stop going to it.
                if (priceInput.mouseClicked(mouseX, mouseY, button)) {
                    priceInput.setFocused(true);
                    return true;
                } else {
                    priceInput.setFocused(false);
                }
                // Rectangles mirror overlay 1 as drawn: currency at y + 48, duration and anonymity
                // at y + 82, auto refill at y + 98, Next and Cancel at y + 116.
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
                // Confirm sends the listing and closes; Cancel closes without sending.
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    confirmListing();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 3 || activeOverlay == 7) {
                // Purchase and fulfil share the quantity field and button positions, and the
                // confirm button calls the method for the open overlay.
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
                // Origin recomputed from the 230 px buy order pop-up.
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
                // Sell listing top left, buy order top right, auction bottom left, cancel bottom
                // right, as drawn.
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
                // Focusing the start price removes focus from the buyout field, so keys reach only
                // one of them.
                if (priceInput.mouseClicked(mouseX, mouseY, button)) {
                    priceInput.setFocused(true);
                    if (this.buyoutInput != null) this.buyoutInput.setFocused(false);
                    return true;
                } else {
                    priceInput.setFocused(false);
                }

                if (ModConfig.get().allowAuctionBuyout && this.buyoutInput != null && this.buyoutInput.mouseClicked(mouseX, mouseY, button)) {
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
                if (mouseX >= x_mod + 142 && mouseX <= x_mod + 198 && mouseY >= y_mod + 39 && mouseY <= y_mod + 53) {
                    // Update Price Button
                    try {
                        // Only a positive price is sent, closing the pop-up; otherwise the click
                        // is consumed and the pop-up stays open.
                        long newPrice = Long.parseLong(priceInput.getValue().trim());
                        if (newPrice > 0) {
                            sendAdminAction("MOD_PRICE", adminModOrderId, "", newPrice);
                            cancelOverlay();
                        }
                    } catch (NumberFormatException ignored) {}
                    return true;
                }
                // Complete and Force Cancel act immediately, with no second confirmation.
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
                // The item and price fields take focus exclusively.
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
            return true;
        }

        // From here on no pop-up is open.
        int tabY = topPos - 14;
        int tabHeight = 14;
        int rowW = ahWidth - 20;
        int rowRight = ahX + 6 + rowW;

        // 1b. Warehouse width resize toggle — top-right corner of warehouse panel
        int cols = this.getEffectiveAhCols();
        int cardGap = 4;
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;

        if (warehouseResizeMode == 2) {
            // In mode 2, any click on the warehouse panel cycles the resize mode.
            if (mouseX >= leftPos && mouseX < leftPos + warehouseWidth && mouseY >= topPos && mouseY <= topPos + imageHeight) {
                cycleWarehouseResizeMode();
                return true;
            }
        } else {
            int resizeBtnX = leftPos + warehouseWidth - 18;
            int resizeBtnY = topPos + 4;
            // Column arrows are 12 px each, left of the toggle; they consume the click even at the
            // end of the range.
            if (mouseY >= resizeBtnY && mouseY <= resizeBtnY + 11) {
                // Resize toggle button on the right
                if (mouseX >= resizeBtnX && mouseX <= resizeBtnX + 12) {
                    cycleWarehouseResizeMode();
                    return true;
                }
                // When not all warehouse columns are visible, column-scroll arrows sit to the left of the toggle
                int visibleCols = getVisibleWarehouseCols();
                int totalCols = menu.columns;
                if (visibleCols > 0 && visibleCols < totalCols) {
                    if (mouseX >= resizeBtnX - 24 && mouseX <= resizeBtnX - 13) {
                        if (warehouseColOffset > 0) {
                            // Each step moves the window by one column and applies the layout
                            // again so the slots move too.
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
            // Arrows scroll by one tab. A tab click asks the server to switch storage tabs rather
            // than setting menu.activeTab here.
            if (mouseX >= leftPos + 6 && mouseX <= leftPos + 18) {
                if (tabScrollOffset > 0) {
                    tabScrollOffset--;
                    playClickSound();
                }
                return true;
            }
            int rightArrowX = leftPos + warehouseWidth - 18;
            if (mouseX >= rightArrowX && mouseX <= rightArrowX + 12) {
                if (tabScrollOffset + maxVisibleTabs < menu.unlockedTabs) {
                    tabScrollOffset++;
                    playClickSound();
                }
                return true;
            }

            int tabStartX = leftPos + 20;
            int visibleCount = Math.min(menu.unlockedTabs - tabScrollOffset, maxVisibleTabs);
            for (int i = 0; i < visibleCount; i++) {
                int tx = tabStartX + i * 36;
                if (mouseX >= tx && mouseX <= tx + 34) {
                    int clickedTab = tabScrollOffset + i;
                    ModPackets.sendChangeTab(clickedTab);
                    playClickSound();
                    return true;
                }
            }
        }

        // 2b. Admin tab, drawn above the auction house tabs
        Component adminLabel = Component.translatable("welrolin.gui.tab_admin");
        // Same admin tab rectangle as renderRightTabs.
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
            // Empty slots and locked warehouse slots consume the click and do nothing. On the
            // admin server order or category sub-tab the matching admin pop-up opens prefilled;
            // otherwise the listing type choice opens for that slot.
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
        // Any click selects the card; an admin right-click also opens moderation with the
        // listing's price.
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
                    AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                    this.selectedListing = l;
                    playClickSound();
                    // Right click by an admin opens the moderation overlay
                    if (button == 1 && isAdmin()) {
                        ItemStack st = l.getItemStack();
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
                    AHDatabaseManager.AuctionListing a = activeAuctionsList.get(itemIdx);
                    this.selectedAuction = a;
                    // Buttons update at once on selection rather than waiting for the next frame.
                    boolean canAct = selectedAuction != null && selectedAuction.getSecondsRemaining() > 0 && !selectedAuction.sellerUuid.equals(Minecraft.getInstance().player.getUUID());
                    btnPlaceBid.active = canAct;
                    if (btnBuyoutAuction != null) {
                        btnBuyoutAuction.active = ModConfig.get().allowAuctionBuyout && canAct && selectedAuction.buyoutPrice > 0;
                    }
                    playClickSound();
                    // Right click to override auction
                    if (button == 1 && isAdmin()) {
                        ItemStack st = a.getItemStack();
                        String itemName = st.isEmpty() ? a.id : st.getHoverName().getString();
                        long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                        openAdminModerateOverlay(a.id, itemName + " (" + a.sellerName + ")", price);
                    }
                    return true;
                }
            }
        }

        // Only the 30 px X column at the row's right reacts; rows are walked like the drawing
        // code, and bid rows have no button.
        if (currentTab == 2) {
            // Cancel active order control button
            if (mouseX >= rowRight - 34 && mouseX <= rowRight - 4) {
                int idx = 0;
                int visibleIdx = 0;
                for (AHDatabaseManager.Listing l : myListings) {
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
                for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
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
                for (AHDatabaseManager.AuctionListing a : myAuctions) {
                    if (idx < myListingsScrollIndex || visibleIdx >= 5) {
                        idx++;
                        continue;
                    }
                    int rowY = startY + visibleIdx * 30;
                    if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                        // Auction cancel is ignored once a bid exists or time is up, matching the
                        // greyed button.
                        if (a.currentBid == 0 && a.getSecondsRemaining() > 0) {
                            cancelAuction(a.id);
                        }
                        return true;
                    }
                    visibleIdx++;
                    idx++;
                }
                for (AHDatabaseManager.AuctionListing a : myBids) {
                    if (idx < myListingsScrollIndex || visibleIdx >= 5) {
                        idx++;
                        continue;
                    }
                    visibleIdx++;
                    idx++;
                }
            }
        }

        if (currentTab == 3 && !inboxMessages.isEmpty()) {
            if (mouseX >= ahX + 6 && mouseX <= rowRight) {
                int maxRows = 5;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int i = inboxScrollIndex + rowIdx;
                    if (i >= inboxMessages.size()) break;
                    int rowY = startY + rowIdx * 30;
                    if (mouseY >= rowY && mouseY <= rowY + 28) {
                        AHDatabaseManager.InboxMessage m = inboxMessages.get(i);
                        // Claimed rows cannot be selected; the click falls through.
                        if (!m.isClaimed) {
                            this.selectedInboxMessage = m;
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

        if (currentTab == 4) {
            // Admin sub-tab pill clicks (row at topPos+18, height 13)
            int subY = topPos + 18;
            if (isAdmin()) {
                int[][] subBounds = getAdminSubTabBounds(ahX);
                if (mouseY >= subY && mouseY <= subY + 13) {
                    // Switching sub-tab resets the shared scroll index and requests fresh data.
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
            if (adminSubTab == 0) {
                // Manage Server Orders
                int maxRows = 5;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= serverOrders.size()) break;
                    ServerOrderEntry so = parseServerOrder(serverOrders.get(idx));
                    int rowY = contentY + rowIdx * 28;
                    // Admins: the $ button edits price, X removes the order, and the row left of
                    // the buttons opens purchase or fulfil; others can click the whole row.
                    if (isAdmin()) {
                        if (mouseY >= rowY + 5 && mouseY <= rowY + 21) {
                            if (mouseX >= rowRight - 42 && mouseX <= rowRight - 24) {
                                String itemName = so.stack.isEmpty() ? so.itemId : so.stack.getHoverName().getString();
                                openAdminModerateOverlay(so.id, itemName + " (" + so.type + ")", so.price);
                                return true;
                            } else if (mouseX >= rowRight - 21 && mouseX <= rowRight - 3) {
                                // Removal sends only the order id, not the ACTION form used by
                                // sendAdminAction.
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
                // Bottom bar widths are recomputed exactly as drawn.
                int btnY = topPos + imageHeight - 25;
                if (mouseY >= btnY && mouseY <= btnY + 16) {
                    Component refreshLabel = Component.translatable("welrolin.gui.admin_refresh");
                    if (isAdmin()) {
                        Component addOrderLabel = Component.translatable("welrolin.gui.admin_new_server_order");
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
                List<AdminModEntry> modEntries = getAdminModEntries();
                int maxRows = 5;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= modEntries.size()) break;
                    AdminModEntry me = modEntries.get(idx);
                    int rowY = contentY + rowIdx * 28;
                    if (mouseY >= rowY + 5 && mouseY <= rowY + 21) {
                        // Buttons from the right: edit, complete, cancel, 18 px wide each.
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
                List<String> catList = getAdminCategoriesList();
                int maxRows = 6;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= catList.size()) break;
                    String cat = catList.get(idx);
                    int rowY = contentY + rowIdx * 23;
                    if (mouseY >= rowY && mouseY <= rowY + 21 && mouseX >= ahX + 6 && mouseX <= rowRight) {
                        // Delete applies only to custom categories; deleting the selected one
                        // falls back to Weapons. Any other row click selects it.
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
                        // Maintenance is sent with the number 5; the other utilities send 0.
                        sendAdminAction("UTIL_MAINTENANCE", "", "", 5);
                        return true;
                    }
                }
            }
        }

        // Last comes the search field on browse and auctions; any other click removes its focus
        // before the base handler runs.
        if ((currentTab == 0 || currentTab == 1) && searchField.mouseClicked(mouseX, mouseY, button)) {
            searchField.setFocused(true);
            return true;
        }
        searchField.setFocused(false);

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Steps 1, 4, 6, 12, 24, 72, 168 hours and back to 1; any other value restarts at 1.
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

    /**
     * With a pop-up open, key code 256 closes it and other keys go to the fields the overlay uses;
     * unhandled keys return false without reaching the base screen.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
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
                // Text pop-ups offer the key to the item, quantity and price fields in turn until
                // one handles it.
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
            // While the search field has focus, key code 256 only removes focus, and every handled
            // key triggers a new data request.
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

    /**
     * Routes typed characters to the open overlay's field. Price, quantity and buyout fields
     * accept only digits; item ids, category names and search text accept any character, and
     * search typing requests fresh data.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (this.activeOverlay == 8 && ModConfig.get().allowAuctionBuyout && this.buyoutInput != null && this.buyoutInput.isFocused()) {
            if (Character.isDigit(codePoint)) {
                return this.buyoutInput.charTyped(codePoint, modifiers);
            }
            return false;
        } else if (this.activeOverlay != 1 && this.activeOverlay != 8 && this.activeOverlay != 10 && this.activeOverlay != 11) {
            // Overlays 1, 8, 10 and 11 skip this block and send digits to the price field in the
            // final branches.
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
     * Bevelled panel in theme colours: fill, 1 px border, highlight on the top and left inner
     * edges, shadow on the bottom and right.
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
     * 18 px slot frame that looks inset: shadow on top and left, highlight on bottom and right.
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
     * Enabled buttons look raised and disabled ones sunken, by swapping highlight and shadow
     * edges.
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
     * The active tab fills one row past its bottom edge in panel colour to merge with the panel
     * below; inactive tabs start 2 px lower and look sunken.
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
     * Four 1 px edges inside the w × h box.
     */
    private void drawOutline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y + 1, x + 1, y + h - 1, color);
        graphics.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Overload that draws the component's plain string.
     */
    private void drawScrollingButtonString(GuiGraphics guiGraphics, Component text, int btnX, int btnY, int btnW, int textY, int color) {
        drawScrollingButtonString(guiGraphics, text.getString(), btnX, btnY, btnW, textY, color);
    }

    /**
     * Text that fits is centred. Wider text scrolls back and forth inside a clip box 3 px in from
     * each side, over a period of half a second per overflowing pixel and at least 3 s; e.g. 20 px
     * of overflow gives a 10 s cycle.
     */
    private void drawScrollingButtonString(
            GuiGraphics guiGraphics, String text, int btnX, int btnY, int btnW, int textY, int color
    ) {
        int minX = btnX + 3;
        int maxX = btnX + btnW - 3;
        int availW = maxX - minX;
        int textW = this.font.width(text);
        if (textW > availW && availW > 4) {
            int overflow = textW - availW;
            double seconds = Util.getMillis() / 1000.0;
            double period = Math.max(overflow * 0.5, 3.0);
            // The sine of a cosine sweeps smoothly and lingers near each end; wave runs from 0 to
            // 1.
            double wave = Math.sin((Math.PI / 2) * Math.cos((Math.PI * 2) * seconds / period)) / 2.0 + 0.5;
            int offset = (int)Math.round(wave * overflow);
            guiGraphics.enableScissor(minX, btnY + 1, maxX, textY + 11);
            guiGraphics.drawString(this.font, text, minX - offset, textY, color, true);
            guiGraphics.disableScissor();
        } else {
            guiGraphics.drawCenteredString(this.font, text, btnX + btnW / 2, textY, color);
        }
    }

    /**
     * Shows the two largest units, e.g. 93,784,000 ms as 1d 2h and 5,400,000 ms as 1h 30m; under
     * an hour only minutes, under a minute seconds; zero or less reads Expired.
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

    /**
     * Elapsed time since creation in the same units, followed by " ago".
     */
    private String formatOrderAge(long createdAtMs) {
        long elapsed = Math.max(0L, System.currentTimeMillis() - createdAtMs);
        return formatRemainingTime(elapsed) + " ago";
    }

    /**
     * Absolute end date as month-day time, plus either Ended or the time left.
     */
    private String formatFinishDate(long expiresAtMs) {
        long remaining = expiresAtMs - System.currentTimeMillis();
        String dateStr = new SimpleDateFormat("MM-dd HH:mm").format(new Date(expiresAtMs));
        if (remaining <= 0) {
            return dateStr + " (Ended)";
        } else {
            return dateStr + " (in " + formatRemainingTime(remaining) + ")";
        }
    }

    /**
     * Coordinates here are relative to leftPos and topPos. Warehouse labels are hidden when
     * collapsed, and the title is cut shorter when column arrows share its row.
     */
    @Override
    protected void renderLabels(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (this.warehouseResizeMode != 2) {
            String whTitle = Component.translatable("welrolin.gui.warehouse_storage").getString();
            int maxWhTitleW = this.getVisibleWarehouseCols() < this.menu.columns ? Math.max(30, this.warehouseWidth - 52) : Math.max(40, this.warehouseWidth - 28);
            guiGraphics.drawString(this.font, this.font.plainSubstrByWidth(whTitle, maxWhTitleW), 8, 6, WarehouseTheme.activeTheme.textColor, false);
            // The inventory label sits 4 px below the grid: 18 px for the title plus 18 px per
            // row.
            guiGraphics.drawString(this.font, Component.translatable("welrolin.gui.inventory"), 8, 18 + this.menu.rows * 18 + 4, WarehouseTheme.activeTheme.textColor, false);
        }
        
        String ahTitle = Component.translatable("welrolin.gui.title").getString();
        // The title starts 8 px into its panel and leaves 46 px at the right for the column
        // toggle.
        guiGraphics.drawString(this.font, this.font.plainSubstrByWidth(ahTitle, Math.max(40, this.ahWidth - 46)), this.warehouseWidth + 8, 6, WarehouseTheme.activeTheme.textColor, false);
    }

    /**
     * Does nothing extra while a pop-up is open. Over a partly shown warehouse it moves the column
     * window; otherwise it scrolls the current tab by one row per notch within the drawing's
     * limits. Positive amounts scroll up or left.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.activeOverlay == 0) {
            int visibleCols = this.getVisibleWarehouseCols();
            int totalCols = this.menu.columns;
            if (visibleCols > 0 && visibleCols < totalCols) {
                if (mouseX >= this.leftPos && mouseX < this.leftPos + this.warehouseWidth && mouseY >= this.topPos && mouseY <= this.topPos + this.imageHeight) {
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
                // Same row maximum as renderTabContent, e.g. 14 items in 3 columns give 5 rows and
                // a maximum of 1.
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
                // Admin sub-tabs 1 to 3 use their own list and visible row count; sub-tab 0 and
                // non-admins scroll server orders.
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

    /**
     * Draws a tab off the image's left edge with one 26 px row per currency: icon, upper-case name
     * and short total. Rows with a missing or unknown icon stay blank without shifting later rows,
     * which keeps tooltip rows aligned.
     */
    private void renderSideCurrencyTab(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
        if (balances.isEmpty()) return;

        int tabWidth = 75;
        int rowHeight = 26;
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
                idx++;
                continue;
            }

            // An unknown id resolves to air and that row is left blank.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(bal.iconItem));
            if (item == null || item == Items.AIR) {
                idx++;
                continue;
            }

            ItemStack iconStack = new ItemStack(item);
            int iy = tabY + 4 + idx * rowHeight;
            
            guiGraphics.renderFakeItem(iconStack, tabX + 4, iy + 4);
            guiGraphics.drawString(font, "§7" + groupName.toUpperCase(), tabX + 24, iy + 3, WarehouseTheme.activeTheme.textColor, false);

            String balText = formatBalance(bal.total());
            guiGraphics.drawString(font, balText, tabX + 24, iy + 13, WarehouseTheme.activeTheme.textColor, false);

            idx++;
        }
    }

    /**
     * One decimal with a k, M or B suffix from 1,000 up in the default locale, e.g. 1,500 shows as
     * 1.5k.
     */
    private String formatBalance(long amount) {
        if (amount >= 1000000000L) return String.format("%.1fB", amount / 1000000000.0);
        if (amount >= 1000000L) return String.format("%.1fM", amount / 1000000.0);
        if (amount >= 1000L) return String.format("%.1fk", amount / 1000.0);
        return String.valueOf(amount);
    }

    /**
     * Full amount with the default locale's digit grouping, e.g. 1234567 as 1,234,567 in an
     * English locale.
     */
    private String formatFullBalance(long total) {
        return NumberFormat.getInstance().format(total);
    }
}
