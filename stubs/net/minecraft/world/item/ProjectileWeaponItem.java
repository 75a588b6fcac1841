// Stand-in for Minecraft 1.21.1's ProjectileWeaponItem (a kind of item the categories test for): only the members this mod calls.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
