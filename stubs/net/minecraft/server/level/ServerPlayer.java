// Stand-in for Minecraft 1.21.1's ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int permissionLevel;
    /** Straight down, so a pick hits the block under the player. */
    private final float xRot = 90.0F;
    private int containerCounter;
    /** Sounds this player was sent, in order. */
    public final List<SoundEvent> sounds = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, int permissionLevel) {
        super(level, profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** The chat line goes to the client when the client plays as this player. */
    @Override
    public void sendSystemMessage(Component message) {
        super.sendSystemMessage(message);
        if (Connection.isClientOf(this)) Minecraft.getInstance().player.sendSystemMessage(message);
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(sound);
    }

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** The server menu closes, and so does the client's screen when the client plays as this player. */
    public void closeContainer() {
        if (Connection.isClientOf(this)) Connection.toClient(() -> Minecraft.getInstance().setScreen(null));
        doCloseContainer();
    }

    /** The server menu closes; what the client asks for when it closes its screen. */
    public void doCloseContainer() {
        if (containerMenu == null) return;
        containerMenu.removed(this);
        containerMenu = null;
    }

    /** Walks the look ray from the eyes in small steps and stops at the first block that is not air. */
    public HitResult pick(double distance, float partialTicks, boolean hitFluids) {
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(xRot);
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        double eyeY = getY() + 1.62;
        for (double t = 0; t <= distance; t += 0.05) {
            BlockPos pos = BlockPos.containing(getX() + dx * t, eyeY + dy * t, getZ() + dz * t);
            if (level().getBlockState(pos) != Level.AIR) return new BlockHitResult(getDirection().getOpposite(), pos);
        }
        return HitResult.miss();
    }
}
