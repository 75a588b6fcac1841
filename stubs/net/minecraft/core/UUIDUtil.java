// Stand-in for Minecraft 1.21.1's UUIDUtil: only the members this mod calls.
package net.minecraft.core;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UUIDUtil {
    /** The profile of an offline-mode player: the UUID comes from the name. */
    public static GameProfile createOfflineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
