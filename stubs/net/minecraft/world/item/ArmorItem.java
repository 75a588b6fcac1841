// Stand-in for Minecraft 1.21.1's ArmorItem (a kind of item the categories test for): only the members this mod calls.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Properties properties) {
        super(properties);
    }
}
