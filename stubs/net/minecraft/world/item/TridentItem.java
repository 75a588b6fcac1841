// Stand-in for Minecraft 1.21.1's TridentItem (a kind of item the categories test for): only the members this mod calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
