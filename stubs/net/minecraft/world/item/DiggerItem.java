// Stand-in for Minecraft 1.21.1's DiggerItem (a kind of item the categories test for): only the members this mod calls.
package net.minecraft.world.item;

public class DiggerItem extends Item {
    public DiggerItem(Properties properties) {
        super(properties);
    }
}
