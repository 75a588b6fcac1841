// Stand-in for RPG Warehouse's WarehouseTheme: only the members this mod calls.
package com.rpgwarehouse.storage.client;

/** ARGB colours of the warehouse GUI. */
public class WarehouseTheme {
    public static WarehouseTheme activeTheme = new WarehouseTheme();

    public int panelBg = 0xFF2B2B2B;
    public int panelBorder = 0xFF0F0F0F;
    public int panelHighlight = 0xFF4A4A4A;
    public int panelShadow = 0xFF1A1A1A;
    public int slotBg = 0xFF3A3A3A;
    public int slotHighlight = 0xFF555555;
    public int slotShadow = 0xFF202020;
    public int buttonBg = 0xFF3C3C3C;
    public int buttonDisabledBg = 0xFF262626;
    public int textColor = 0xFFE0E0E0;
    public int textActiveColor = 0xFFFFFFA0;
    public int textInactiveColor = 0xFF8A8A8A;
}
