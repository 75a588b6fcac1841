// Stand-in for Minecraft 1.21.1's SwordItem (a kind of item the categories test for): only the members this mod calls.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Properties properties) {
        super(properties);
    }
}
