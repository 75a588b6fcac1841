// Stand-in for RPG Warehouse's ModConfig: only the members this mod calls.
package com.rpgwarehouse.storage.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ModConfig {
    private static final ModConfig INSTANCE = new ModConfig();

    /** Warehouse grid size of one tab. */
    public int columns = 9;
    public int rows = 6;

    /** Currency groups by name, in display order. */
    public LinkedHashMap<String, CurrencyGroup> currencyGroups = new LinkedHashMap<>();

    /** Listings and auctions of one player share this cap. */
    public int maxAuctionHouseListings = 20;
    public double listingFeePerHour = 1.0;
    public boolean allowAnonymousAuctions = true;
    public boolean allowAuctionBuyout = true;
    public int minBidIncrement = 1;

    /** A bid inside the last window seconds extends the auction by the extend seconds. */
    public boolean antiSnipeEnabled = true;
    public int antiSnipeWindowSeconds = 60;
    public int antiSnipeExtendSeconds = 30;

    /** False: server orders are shown in browse. */
    public boolean restrictServerOrdersFromBrowse = false;

    public ModConfig() {
        CurrencyGroup coins = new CurrencyGroup();
        coins.iconItem = "minecraft:emerald";
        coins.denominations.add(new CurrencyDenomination("minecraft:emerald", 1));
        currencyGroups.put("c", coins);
    }

    public static ModConfig get() {
        return INSTANCE;
    }

    public static class CurrencyGroup {
        /** Item id shown as the group's icon; empty means the first denomination's item. */
        public String iconItem = "";
        public List<CurrencyDenomination> denominations = new ArrayList<>();
    }

    public static class CurrencyDenomination {
        /** Item id, e.g. "minecraft:emerald". */
        public String item;
        /** Worth of one item of this denomination. */
        public long value;

        public CurrencyDenomination(String item, long value) {
            this.item = item;
            this.value = value;
        }
    }
}
