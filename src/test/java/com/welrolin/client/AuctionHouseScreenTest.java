/*
 * Drives the client AuctionHouseScreen through HostExample input lines: clicks at fixed GUI
 * points, key presses, typing and scrolling. It checks both the text screenText draws and what the
 * clicks change in the database, the warehouse, the inventory and the saved layout file. The at
 * helper builds the same x,y text format HostExample prints, so each check is a substring match at
 * an exact draw position. Listings are written straight through the warehouse API and
 * AHDatabaseManager, usually for Alex, so Steve can browse and buy them. Each test has its own
 * world and host.
 */
package com.welrolin.client;

import static org.junit.jupiter.api.Assertions.*;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.example.HostExample;
import com.welrolin.inventory.AuctionHouseMenu;
import com.welrolin.network.AHPackets;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15, 16, 23, 26, 27, 28: the AH screen driven by clicks, its requests and replies, toasts. */
class AuctionHouseScreenTest {
    // The 480x270 GUI centres the 418x224 screen at 31,23: warehouse slot 0 is drawn at 39,41,
    // hotbar slot 0 at 39,221, browse card k at 215+112*(k%2), 59+38*(k/2) with its name 26,4 in.
    private static final String COLUMNS = "click 420 30";
    /**
     * Click lines for header controls, fed to host.input; with the screen origin at 31,23, COLUMNS
     * at 420,30 lands 389,7 into the screen.
     */
    private static final String RESIZE = "click 197 30";
    private static final String SEARCH = "click 230 45";
    private static final String CATEGORY = "click 300 45";
    private static final String SORT = "click 420 45";
    private static final String BUY_NOW = "click 300 230";

    @TempDir
    Path dir;
    HostExample host;
    IWarehouseAPI api;

    @BeforeEach
    void start() {
        host = new HostExample(dir.resolve("world"), "Steve");
        api = RPGWarehouseMod.getAPI();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** One line of the screen text, as HostExample prints it. */
    private static String at(int x, int y, String text) {
        // Same format as HostExample without its leading spaces, kind tag and newline: at(39, 41,
        // "x") gives "  39,41   x"; callers add "[item] " themselves.
        return String.format("%4d,%-4d %s", x, y, text);
    }

    private String screen() {
        // Renders at the last click point, so a tooltip shows where the mouse last clicked; it
        // needs an open screen.
        return host.screenText(Minecraft.getInstance().screen);
    }

    /** A listing of the seller's warehouse slot (tab 0), stored as the Sell flow stores it. */
    private void list(UUID seller, int slot, Item item, int count, long price) {
        ItemStack stack = new ItemStack(item, count);
        // The warehouse gets a copy, so the stack given to createListing is a separate object.
        api.setItemInSlot(seller, 0, slot, stack.copy());
        // The lock id is "PS" plus the slot, the same id as the listing, so each slot has its own
        // listing id.
        api.lockSlot(seller, 0, slot, "PS" + slot);
        assertTrue(AHDatabaseManager.createListing("PS" + slot, seller, false, stack, count, price, "c", 24, 0, slot, false));
    }

    private int count(Item item) {
        int n = 0;
        // Sums every slot of the player's inventory, not just the hotbar.
        for (int i = 0; i < host.player().getInventory().getContainerSize(); i++) {
            ItemStack stack = host.player().getInventory().getItem(i);
            if (stack.getItem() == item) n += stack.getCount();
        }
        return n;
    }

    /** The layout preferences file under the game directory (the world's parent folder). */
    private Properties layoutFile() throws Exception {
        Properties saved = new Properties();
        // The file sits under dir because HostExample makes the world's parent the game directory.
        try (FileInputStream in = new FileInputStream(dir.resolve("config/welrolin_layout.properties").toFile())) {
            saved.load(in);
        }
        return saved;
    }

    private UUID joinAlex() {
        // Alex joins once, so he exists and has a name record, then the client returns to Steve as
        // op to browse and buy.
        UUID alex = host.as("Alex", false).getUUID();
        host.as("Steve", true);
        return alex;
    }

    @Test
    void openShowsTabsAndListingsAndTheLayoutIsSavedAndRestored() throws Exception {
        UUID steve = host.player().getUUID();
        AHDatabaseManager.createListing("PS15", steve, false, new ItemStack(Items.DIAMOND, 3), 3, 10, "c", 24, 0, 0, false);

        host.input("/rpg_auctionhouse open");
        assertInstanceOf(AuctionHouseMenu.class, host.player().containerMenu);
        AuctionHouseScreen first = assertInstanceOf(AuctionHouseScreen.class, Minecraft.getInstance().screen);
        // view, not screenText, since this is the first time the screen is printed.
        String shown = host.view();
        // Labels wider than their tab or button slide with the clock, so only their text is checked.
        for (String line : List.of("Tab 1", at(220, 12, "Browse"), at(268, 14, "Auctions"), at(328, 14, "My Listings"),
                at(406, 14, "Inbox"), "Admin", at(39, 153, "Inventory"), at(416, 28, "A:2c"),
                at(241, 63, "Diamond"), at(241, 73, "Avail: 3"), at(241, 83, "10 c"))) {
            assertTrue(shown.contains(line), line + " in\n" + shown);
        }

        host.input(COLUMNS);
        host.input(RESIZE);
        // Toggling columns and resizing write the file at once, with keys prefixed by the player's
        // UUID: cols 2 and mode 1.
        Properties saved = layoutFile();
        assertEquals("2", saved.getProperty(steve + ".cols"));
        assertEquals("1", saved.getProperty(steve + ".mode"));

        host.input("close");
        assertNull(Minecraft.getInstance().screen);
        host.input("/rpg_auctionhouse open");
        // A new screen instance, so the layout checked below must come from the saved file.
        assertNotSame(first, Minecraft.getInstance().screen);
        String reopened = screen();
        // Compact warehouse (5 columns, arrows to scroll them) and 2 fixed AH columns.
        assertTrue(reopened.contains(at(122, 28, "«")) && reopened.contains(at(97, 28, "<")), reopened);
        assertTrue(reopened.contains(at(422, 28, "2c")), reopened);
        // In the restored layout the first card's name moves from 241 to 169, 72 to the left.
        assertTrue(reopened.contains(at(169, 63, "Diamond")), reopened);
    }

    @Test
    void warehouseTabsShiftClickAndLockedSlots() {
        UUID steve = host.player().getUUID();
        // Tab index 1 holds the iron, while list puts the diamonds in tab 0, slot 1; a lock icon
        // at 61,45 is shown although Tab 1 is open.
        api.setItemInSlot(steve, 1, 0, new ItemStack(Items.IRON_INGOT, 7));
        list(steve, 1, Items.DIAMOND, 3, 10);
        host.input("give minecraft:bread 5");
        host.input("/rpg_auctionhouse open");
        String shown = screen();
        assertTrue(shown.contains("Tab 2") && shown.contains(at(61, 45, "🔒")), shown);

        // Clicks the second tab header; the tick lets that tab's contents arrive before reading.
        host.input("click 97 15");
        host.input("tick");
        shown = screen();
        assertTrue(shown.contains(at(39, 41, "[item] 7 minecraft:iron_ingot")), shown);
        assertFalse(shown.contains(at(57, 41, "[item] 3 minecraft:diamond")), shown);

        // 45,47 lies 6 in from warehouse slot 0 at 39,41, so the shift-click moves the seven iron
        // into the inventory; they show in the hotbar row at y 221.
        host.input("shift-click 45 47");
        assertTrue(api.getItemInSlot(steve, 1, 0).isEmpty());
        assertEquals(7, count(Items.IRON_INGOT));
        assertTrue(screen().contains(at(183, 221, "[item] 7 minecraft:iron_ingot")));

        // Shift-clicking hotbar slot 0 moves the five bread into the warehouse slot the iron left
        // empty.
        host.input("shift-click 45 227");
        assertEquals(Items.BREAD, api.getItemInSlot(steve, 1, 0).getItem());
        assertEquals(0, count(Items.BREAD));

        // Back on Tab 1 the listed diamonds can be neither picked up, shift-clicked nor listed again.
        host.input("click 61 15");
        host.input("tick");
        // Slot 1 at 57,41 covers 63,47; a left click picks nothing up, a shift-click and a right
        // click leave all three diamonds in place.
        host.input("click 63 47");
        assertTrue(host.player().containerMenu.getCarried().isEmpty());
        host.input("shift-click 63 47");
        host.input("click 63 47 1");
        assertEquals(3, api.getItemInSlot(steve, 0, 1).getCount());
        assertEquals(0, count(Items.DIAMOND));
        shown = screen();
        assertTrue(shown.contains(at(57, 41, "[item] 3 minecraft:diamond")), shown);
        // A right click, which on a hotbar item opens the sell form in another test, opens no New
        // Listing form on a locked slot.
        assertFalse(shown.contains("New Listing"), shown);
    }

    @Test
    void categoryAndSortHoldWhenATradeRefreshesTheLists() throws Exception {
        UUID alex = joinAlex();
        list(alex, 0, Items.IRON_INGOT, 4, 5);
        // The pauses give the listings distinct start times, so newest-first order is fixed: the
        // sword, listed last, comes first.
        Thread.sleep(20);
        list(alex, 1, Items.GOLD_INGOT, 4, 20);
        Thread.sleep(20);
        list(alex, 2, Items.DIAMOND, 4, 12);
        Thread.sleep(20);
        list(alex, 3, Items.DIAMOND_SWORD, 1, 50);
        api.giveCurrency(host.player().getUUID(), "c", 100);
        host.input("/rpg_auctionhouse open");
        assertTrue(screen().contains(at(241, 63, "Diamond Swor.")), "newest first");

        host.input(CATEGORY);
        // Opens the category list, then picks the row at y 109, which the check below shows is
        // Resources; the sort click switches to Price.
        host.input("click 300 109");
        host.input(SORT);
        String shown = screen();
        assertTrue(shown.contains("Category: Resources") && shown.contains("Sort: Price"), shown);
        // Cheapest first, two cards per row: iron 5 c in card 0, diamond 12 c in card 1 at 353,63,
        // gold 20 c in card 2 at 241,101; the sword is outside Resources.
        assertTrue(shown.contains(at(241, 63, "Iron Ingot")) && shown.contains(at(353, 63, "Diamond"))
                && shown.contains(at(241, 101, "Gold Ingot")) && !shown.contains("Diamond Swor."), shown);

        // Buy 1 of the 4 iron ingots: the trade refreshes every open screen.
        host.input("click 255 75");
        host.input(BUY_NOW);
        host.input("click 245 135");
        host.input("key 259");
        host.input("type 1");
        host.input("click 160 170");
        assertTrue(host.view().contains("[chat] Buy order placed: 1 x Iron Ingot at 5 c each."));
        shown = screen();
        // After the purchase refresh, card 0 shows 3 of 4 left, and category and sort still hold.
        assertTrue(shown.contains(at(241, 63, "Iron Ingot")) && shown.contains(at(241, 73, "Avail: 3"))
                && shown.contains(at(353, 63, "Diamond")) && shown.contains(at(241, 101, "Gold Ingot")), shown);
        assertFalse(shown.contains("Diamond Swor."), shown);

        // Search narrows the Resources list further, to the gold only.
        host.input(SEARCH);
        host.input("type gold");
        shown = screen();
        assertTrue(shown.contains(at(241, 63, "Gold Ingot")) && !shown.contains("Iron Ingot") && !shown.contains(at(353, 63, "Diamond")), shown);
    }

    @Test
    void scrollingMovesOneRowAndStopsAtTheEnds() {
        UUID alex = joinAlex();
        // Ten one-bread listings priced 1 to 10 c in slots 0 to 9.
        for (int i = 0; i < 10; i++) list(alex, i, Items.BREAD, 1, i + 1);
        host.input("/rpg_auctionhouse open");
        host.input(SORT);
        assertTrue(screen().contains(at(241, 83, "1 c")));
        // Eight cards fit, four rows of two, so the 9 c and 10 c listings start out of view.
        assertFalse(screen().contains("9 c"));

        // Only one row of two cards is hidden, so the first scroll moves card 0 from 1 c to 3 c
        // and the second stops at the end, with 10 c in card 7 at 353,197.
        host.input("scroll 300 100 -1");
        host.input("scroll 300 100 -1");
        String shown = screen();
        assertTrue(shown.contains(at(241, 83, "3 c")) && shown.contains(at(353, 197, "10 c")), shown);
        // Scrolling back up twice returns to 1 c; the second scroll stops at the top.
        host.input("scroll 300 100 1");
        host.input("scroll 300 100 1");
        assertTrue(screen().contains(at(241, 83, "1 c")));
    }

    @Test
    void toastShowsTitleDescriptionAndItemForFiveSeconds() {
        // The server sends the toast and the flush delivers it, so it is the newest in the
        // client's toast list.
        AHPackets.sendToast(host.player(), Component.literal("Listing Sold"), Component.literal("Diamond x3 for 30 c"), new ItemStack(Items.DIAMOND, 3));
        Connection.flush();
        ToastComponent toasts = Minecraft.getInstance().getToasts();
        Toast toast = toasts.getToasts().get(toasts.getToasts().size() - 1);
        assertInstanceOf(AHToast.class, toast);

        GuiGraphics graphics = new GuiGraphics();
        // Renders at 4999 ms and 5000 ms, one millisecond apart, fixing the five-second limit:
        // shown at the first, hidden at the second.
        assertEquals(Toast.Visibility.SHOW, toast.render(graphics, toasts, 4999));
        // Title at 30,7 and description at 30,18, each in its own colour, then the item at 8,8.
        assertEquals(List.of(new GuiGraphics.Drawn("text", "Listing Sold", 30, 7, 0xFFFFA500),
                new GuiGraphics.Drawn("text", "Diamond x3 for 30 c", 30, 18, 0xFFFFFFFF),
                new GuiGraphics.Drawn("item", new ItemStack(Items.DIAMOND, 3).toString(), 8, 8, 0)), graphics.drawn);
        assertEquals(Toast.Visibility.HIDE, toast.render(new GuiGraphics(), toasts, 5000));
    }

    @Test
    void averagePriceOfPastSalesReachesRpgWarehouseTheTooltipAndThePriceHint() {
        UUID alex = joinAlex();
        list(alex, 0, Items.DIAMOND, 5, 10);
        api.giveCurrency(host.player().getUUID(), "c", 50);
        // The two diamonds are given now for the sale test at the end.
        host.input("give minecraft:diamond 2");
        host.input("/rpg_auctionhouse open");
        host.input("click 255 75");
        // No sale has happened yet, so the tooltip has no average.
        assertFalse(screen().contains("Avg price"));

        host.input(BUY_NOW);
        host.input("click 245 135");
        host.input("key 259");
        host.input("type 2");
        host.input("click 160 170");
        assertTrue(host.view().contains("[toast] Bought Diamond x2"));
        // Buying 2 at 10 c gives an average of 10.0 for minecraft:diamond in currency c, which
        // RPGWarehouseMod's provider exposes.
        assertEquals(10.0, RPGWarehouseMod.averagePriceProvider.get().get("minecraft:diamond").get("c"));

        host.input("click 255 75");
        String shown = screen();
        assertTrue(shown.contains(at(255, 75, "[tooltip] Diamond | Listing ID: PS0")) && shown.contains("| Avg price: 10 c"), shown);

        // Selling the 2 diamonds from the hotbar: the hint shows the range.
        host.input("click 45 227 1");
        host.input("click 160 158");
        assertTrue(screen().contains(at(155, 153, "Avg: 10.0 (range 5-15)")), screen());
    }

    @Test
    void currencySideTabShowsWarehouseInventoryAndTotalCoins() {
        api.giveCurrency(host.player().getUUID(), "c", 30);
        host.input("give minecraft:emerald 12");
        host.input("/rpg_auctionhouse open");
        // The side tab lies left of the GUI, so its x is negative; 42 is 30 c in the warehouse
        // plus 12 emeralds carried.
        host.input("click -10 50");
        String shown = screen();
        assertTrue(shown.contains(at(-20, 46, "§7C")) && shown.contains(at(-20, 56, "42")), shown);
        assertTrue(shown.contains(at(-10, 50, "[tooltip] Currency: C | Warehouse: 30 | Inventory: 12 | Total: 42")), shown);

        host.input("give minecraft:emerald 8");
        // Eight more emeralds change the tooltip while the screen stays open: 30 + 20 = 50.
        assertTrue(screen().contains(at(-10, 50, "[tooltip] Currency: C | Warehouse: 30 | Inventory: 20 | Total: 50")));
    }

    @Test
    void movingCoinsBetweenWarehouseAndInventoryUpdatesTheSideTab() {
        api.giveCurrency(host.player().getUUID(), "c", 30);
        host.input("give minecraft:emerald 12");
        host.input("/rpg_auctionhouse open");
        // Shift-clicking the 12 emeralds in hotbar slot 0 turns them into warehouse currency: 30 +
        // 12 = 42, with none carried.
        host.input("shift-click 45 227");
        assertEquals(42, api.countCurrency(host.player().getUUID(), "c"));
        host.input("click -10 50");
        assertTrue(screen().contains("Warehouse: 42 | Inventory: 0 | Total: 42"), screen());
    }
}
