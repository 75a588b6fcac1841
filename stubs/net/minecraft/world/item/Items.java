// Stand-in for Minecraft 1.21.1's Items (a short list of vanilla items): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    /**
     * Each block item gets a new unregistered block, unlike the real ones, which wrap the
     * registered stone and oak log blocks.
     */
    public static final Item STONE = register("stone", new BlockItem(new Block(Block.Properties.of()), new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new BlockItem(new Block(Block.Properties.of()), new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(new Item.Properties().stacksTo(1)));
    public static final Item BOW = register("bow", new ProjectileWeaponItem(new Item.Properties().stacksTo(1)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(new Item.Properties().stacksTo(1)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new DiggerItem(new Item.Properties().stacksTo(1)));

    private static Item register(String path, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path), item);
    }
}
