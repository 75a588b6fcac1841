/*
 * Tests the auction house block end to end through admin commands and block use. An op creates it
 * where he stands, with its armor-stand hologram, a non-op opens the menu by using it, and the op
 * removes the block and hologram together. Each action adds an audit line. A removal attempt is
 * refused while no such block is in sight. Each test starts a host as Steve, an op, and stops it
 * afterwards.
 */
package com.welrolin.block;

import static org.junit.jupiter.api.Assertions.*;

import com.welrolin.client.AuctionHouseScreen;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.example.HostExample;
import com.welrolin.inventory.AuctionHouseMenu;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 (the block and its hologram) and 14 (right-clicking the block opens the auction house). */
class AuctionHouseBlockTest {
    @TempDir
    Path dir;
    HostExample host;
    ServerPlayer steve;

    @BeforeEach
    void start() {
        host = new HostExample(dir.resolve("world"), "Steve");
        steve = host.player();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * Every armor stand in the overworld counts as a hologram, so the counts hold because the new
     * world has no other stands.
     */
    private List<ArmorStand> holograms() {
        List<ArmorStand> stands = new ArrayList<>();
        for (Entity entity : host.server().overworld().getAllEntities()) {
            if (entity instanceof ArmorStand stand) stands.add(stand);
        }
        return stands;
    }

    private String lastChat(ServerPlayer player) {
        // Last chat line a server player received; it throws if the player has none.
        return player.messages.get(player.messages.size() - 1).getString();
    }

    @Test
    void adminPlacesTheBlockWithItsHologramAnyoneOpensItAndAdminRemovesBoth() {
        // Position and yaw are set before the command, which builds the block at the player's
        // position and, with yaw 90, facing WEST as asserted next.
        steve.setPos(3, 64, -2);
        steve.setYRot(90);
        host.input("/rpg_auctionhouse admin create-auction-house");
        BlockPos pos = new BlockPos(3, 64, -2);
        assertEquals("Created an Auction House at 3, 64, -2 facing WEST.", lastChat(steve));
        BlockState state = host.server().overworld().getBlockState(pos);
        assertInstanceOf(AuctionHouseBlock.class, state.getBlock());
        assertEquals(Direction.WEST, state.getValue(AuctionHouseBlock.FACING));
        List<ArmorStand> stands = holograms();
        assertEquals(1, stands.size());
        assertEquals("Auction House", stands.get(0).getCustomName().getString());
        assertTrue(stands.get(0).isCustomNameVisible());
        assertEquals(pos, stands.get(0).blockPosition());

        // Alex joins as a non-op; using the block still opens a menu targeting his own UUID and
        // shows the client screen.
        ServerPlayer alex = host.as("Alex", false);
        host.input("use 3 64 -2");
        assertEquals(alex.getUUID(), ((AuctionHouseMenu) alex.containerMenu).targetUuid);
        assertInstanceOf(AuctionHouseScreen.class, Minecraft.getInstance().screen);

        // Back to Steve as op, since the remove command is an admin command.
        host.as("Steve", true);
        host.input("/rpg_auctionhouse admin remove-auction-house");
        assertEquals("Removed the Auction House at 3, 64, -2.", lastChat(steve));
        // Removal leaves air, and the block's onRemove takes the hologram with it.
        assertSame(Level.AIR, host.server().overworld().getBlockState(pos));
        assertTrue(holograms().isEmpty());
        // First page of up to ten audit lines; matching on the end ignores whatever each line
        // starts with.
        List<String> audit = AHDatabaseManager.getAuditLogs(1, 10);
        assertTrue(audit.stream().anyMatch(l -> l.endsWith("Admin Steve: Created Auction House Block at 3, 64, -2")), audit.toString());
        assertTrue(audit.stream().anyMatch(l -> l.endsWith("Admin Steve: Removed Auction House Block at 3, 64, -2")), audit.toString());
    }

    @Test
    void removeNeedsAnAuctionHouseBlockInSight() {
        // Created where Steve starts, which the check below shows is 0, 0, 0.
        host.input("/rpg_auctionhouse admin create-auction-house");
        // Moving Steve away puts no Auction House block in his sight, so removal is refused;
        // block, hologram and audit log stay unchanged.
        steve.setPos(20, 0, 20);
        host.input("/rpg_auctionhouse admin remove-auction-house");
        assertEquals("Look at an Auction House block to remove it.", lastChat(steve));
        assertInstanceOf(AuctionHouseBlock.class, host.server().overworld().getBlockState(new BlockPos(0, 0, 0)).getBlock());
        assertEquals(1, holograms().size());
        assertTrue(AHDatabaseManager.getAuditLogs(1, 10).stream().noneMatch(l -> l.contains("Removed Auction House")));
    }
}
