/*
 * A base class for the trading tests. Each test gets a new world in a JUnit temp directory with
 * Steve as the client's player and operator and Alex as the second player. Helpers read state
 * where the mod keeps it: balances through the warehouse API, chat from each player's message
 * list, and rows straight from the auction SQLite file. send runs one client request and then
 * flushes the connection, so the assertions that follow see its effects.
 */
package com.welrolin.network;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.example.HostExample;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.stream.Collectors;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A world with Steve (operator, the client's player) and Alex; state is read where the mod keeps it. */
abstract class TwoPlayerTrades {
    @TempDir
    Path dir;
    HostExample host;
    ServerPlayer steve;
    ServerPlayer alex;
    final IWarehouseAPI wh = RPGWarehouseMod.getAPI();

    @BeforeEach
    void start() {
        // The world lives in dir/world, and db() reads the auction database from under that same
        // folder.
        host = new HostExample(dir.resolve("world"), "Steve");
        steve = host.player();
        // as switches to Alex, so Steve is made the acting operator again before each test runs.
        alex = host.as("Alex", false);
        host.as("Steve", true);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    void send(Runnable request) {
        request.run();
        Connection.flush();
    }

    long coins(ServerPlayer p) {
        // Only the warehouse balance is counted; coins still waiting in the inbox are not.
        return wh.countCurrency(p.getUUID(), "c");
    }

    String chat(ServerPlayer p) {
        // Messages are joined with newlines, so a contains check searches every message.
        return p.messages.stream().map(m -> m.getString()).collect(Collectors.joining("\n"));
    }

    long inboxCoins(ServerPlayer p) {
        // Claimed messages are skipped, so claiming moves coins out of this total.
        return AHDatabaseManager.getInboxMessages(p.getUUID()).stream().filter(m -> !m.isClaimed).mapToLong(m -> m.currencyAmount).sum();
    }

    int inboxItem(ServerPlayer p, Item item) {
        // Items are counted across claimed and unclaimed messages alike.
        return AHDatabaseManager.getInboxMessages(p.getUUID()).stream().map(m -> AHDatabaseManager.snbtToItem(m.itemSnbt))
                .filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    java.sql.Connection db() throws java.sql.SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("world/rpg_auction_house/auction_db.db"));
    }

    String newest(String table) {
        // The highest rowid is the most recently added row, and an empty table gives null.
        try (java.sql.Connection c = db(); ResultSet rs = c.createStatement().executeQuery("SELECT id FROM " + table + " ORDER BY rowid DESC LIMIT 1")) {
            return rs.next() ? rs.getString(1) : null;
        } catch (java.sql.SQLException e) {
            // Wrapping the SQLException in an AssertionError fails the test without making callers
            // declare the exception.
            throw new AssertionError(e);
        }
    }

    String column(String table, String column, String id) {
        try (java.sql.Connection c = db(); PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM " + table + " WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // An id with no row gives null, which the status checks would show as a mismatch.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
