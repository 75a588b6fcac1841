// Stand-in for Minecraft 1.21.1's FishingRodItem (a kind of item the categories test for): only the members this mod calls.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) {
        super(properties);
    }
}
