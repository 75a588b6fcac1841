// Stand-in for Minecraft 1.21.1's ShearsItem (a kind of item the categories test for): only the members this mod calls.
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Properties properties) {
        super(properties);
    }
}
