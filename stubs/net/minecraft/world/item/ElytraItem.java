// Stand-in for Minecraft 1.21.1's ElytraItem (a kind of item the categories test for): only the members this mod calls.
package net.minecraft.world.item;

public class ElytraItem extends Item {
    public ElytraItem(Properties properties) {
        super(properties);
    }
}
