// Stand-in for Minecraft 1.21.1's SoundEvents: only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * These sounds are not put in any registry, unlike the game's, which registers each one.
 */
public class SoundEvents {
    public static final SoundEvent CREEPER_PRIMED = of("entity.creeper.primed");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");
    public static final SoundEvent VILLAGER_NO = of("entity.villager.no");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = new Holder<>(of("block.note_block.pling"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = new Holder<>(of("ui.button.click"));

    private static SoundEvent of(String path) {
        return new SoundEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
