// The start: does the host's part (what NeoForge and Minecraft would do) on the stand-ins, no more.
package com.welrolin.example;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.welrolin.neoforge.WelroLinModNeoForge;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public class HostExample {
    /**
     * Static guard shared by every HostExample in the JVM, so tests that build a new host each
     * time register the mods and post the menu-screen event only once.
     */
    private static boolean modsLoaded;
    private final MinecraftServer server;
    private ServerPlayer player;
    /**
     * Index into the current client player's message list of the first chat line view has not
     * printed yet; as resets it because it creates a new LocalPlayer with its own list.
     */
    private int chatSeen;
    /**
     * Toasts already printed by view, held weakly so toasts the toast component drops are not kept
     * alive here; each toast's text is printed at most once.
     */
    private final java.util.Set<Toast> toastsSeen = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    /**
     * Screen text printed last; view prints the screen only when its text differs from this, and
     * the "screen" input empties it to force a reprint.
     */
    private String lastScreen = "";
    /**
     * Completions from the last "tab" input; view prints them once and then clears the list.
     */
    private List<String> suggestions = List.of();
    /**
     * Last click position, passed to every render so hover drawing such as tooltips appears where
     * the player last clicked; -1 until the first click.
     */
    private int mouseX = -1;
    private int mouseY = -1;

    /** Loads RPG Warehouse, then this mod with its mod bus, as NeoForge would (once per process). */
    public static void loadMods() {
        if (modsLoaded) return;
        // Set before the constructors run, so a call made while loading returns at once instead of
        // loading again.
        modsLoaded = true;
        // A fresh mod bus handed to the mod's constructor for its listeners; the menu-screens
        // event is posted only after both mods are built, so listeners added during construction
        // receive it.
        IEventBus modBus = BusBuilder.builder().build();
        new RPGWarehouseMod();
        new WelroLinModNeoForge(modBus);
        modBus.post(new RegisterMenuScreensEvent());
    }

    /** Starts the integrated server on a world folder and joins a player, as single-player does. */
    public HostExample(Path world, String playerName) {
        loadMods();
        // The game directory becomes the world's parent, so client files such as
        // config/welrolin_layout.properties land beside the world folder; a path without a parent
        // would fail here.
        Minecraft.getInstance().gameDirectory = world.getParent().toFile();
        server = new MinecraftServer(world);
        // The server is registered with the client before it starts, so client code can find it
        // from start onward.
        Minecraft.getInstance().setSingleplayerServer(server);
        server.start();
        // The first player always joins as an operator, at permission level 4.
        as(playerName, true);
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** Joins the named player if new, and makes the client play as that player. */
    public ServerPlayer as(String name, boolean op) {
        Minecraft mc = Minecraft.getInstance();
        // Closes the menu the previous client player has open, so no container stays open across
        // the switch of identity.
        if (mc.screen != null) mc.player.closeContainer();
        // Delivers pending packets while the old client player is still in place, so they reach
        // that player.
        Connection.flush();
        player = server.getPlayerList().getPlayerByName(name);
        // The client player is built before any join, so packets sent while joining reach it. It
        // keeps the UUID of a known player's profile, and a new name gets an offline profile; op
        // gives level 4, otherwise 0.
        mc.player = new LocalPlayer(player != null ? player.getGameProfile() : UUIDUtil.createOfflineProfile(name), op ? 4 : 0);
        // Only unknown names join, so switching back with as("Steve", true) returns the same
        // ServerPlayer as before.
        if (player == null) player = server.join(name, op);
        // Set again for a player who already existed, because their earlier level may differ from
        // the one asked for now.
        player.setPermissionLevel(op ? 4 : 0);
        chatSeen = 0;
        // Delivers what the join and the switch sent before the caller acts as the new player.
        Connection.flush();
        return player;
    }

    public void stop() {
        // Flushing after stop delivers the last packets. Clearing the client player and screen
        // then leaves the shared Minecraft instance empty for the next host in the same JVM.
        server.stop();
        Connection.flush();
        Minecraft.getInstance().player = null;
        Minecraft.getInstance().screen = null;
    }

    /** One input line, as the player's keyboard and mouse; then the queues are pumped. */
    public void input(String line) {
        Minecraft mc = Minecraft.getInstance();
        // w[0] picks the action. A missing argument or a non-number where one is parsed throws out
        // of input, and main does not catch it.
        String[] w = line.trim().split("\\s+");
        // Captured once, so every action works on the screen that was open when the line arrived,
        // even if the action opens another. The lambda in "type" also needs this fixed local.
        Screen screen = mc.screen;
        switch (w[0]) {
            case "as" -> as(w[1], w.length > 2 && w[2].equals("op"));
            case "give" -> {
                // Count defaults to 1; an id the registry resolves to an empty stack is reported
                // instead of added.
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(w[1])), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                if (stack.isEmpty()) System.out.println("Unknown item " + w[1]);
                else player.getInventory().add(stack);
            }
            case "use" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                // Uses the block at x y z with an empty hand, hitting its top face, straight
                // through the block state's useWithoutItem.
                player.level().getBlockState(pos).useWithoutItem(player.level(), player, new BlockHitResult(Direction.UP, pos));
            }
            case "tick" -> {
                // Runs N ticks, each with its own flush, and the tick after the switch adds one
                // more, so "tick 1200" runs 1201 ticks.
                for (int i = 0; i < (w.length > 1 ? Integer.parseInt(w[1]) : 1); i++) {
                    server.tick();
                    Connection.flush();
                }
            }
            case "click", "shift-click" -> {
                mouseX = Integer.parseInt(w[1]);
                mouseY = Integer.parseInt(w[2]);
                // Shift is held only for this one click and released after it, so later inputs are
                // never shifted.
                Screen.shiftDown = w[0].equals("shift-click");
                // One frame is drawn at the click point first, as a real frame would be before a
                // click, so the click meets whatever state rendering sets up.
                if (screen != null) screen.render(new GuiGraphics(), mouseX, mouseY, 0);
                // Optional fourth word is the mouse button; 0, the default, is the left button and
                // 1 the right, as in "click 63 47 1".
                if (screen != null) screen.mouseClicked(mouseX, mouseY, w.length > 3 ? Integer.parseInt(w[3]) : 0);
                Screen.shiftDown = false;
            }
            case "key" -> {
                // Sends key code w[1] with scan code and modifiers 0.
                if (screen != null) screen.keyPressed(Integer.parseInt(w[1]), 0, 0);
            }
            case "type" -> {
                // Drops "type" with substring(4), trims the rest and sends each character in turn:
                // "type gold" sends g, o, l, d, and inner spaces are kept.
                if (screen != null) line.trim().substring(4).trim().chars().forEach(c -> screen.charTyped((char) c, 0));
            }
            case "scroll" -> {
                // Vertical scroll amount from w[3] at x, y; horizontal scroll is always 0.
                if (screen != null) screen.mouseScrolled(Integer.parseInt(w[1]), Integer.parseInt(w[2]), 0, Double.parseDouble(w[3]));
            }
            case "close" -> {
                if (screen != null) screen.onClose();
            }
            // Emptying lastScreen makes the next view print the open screen in full; with no
            // screen open it prints nothing, since empty equals empty.
            case "screen" -> lastScreen = "";
            // Completes the text after the first '/', as the current player, and blocks on the
            // future; "tab /rpg" completes "rpg". Without a '/', indexOf gives -1 and the whole
            // line is completed.
            case "tab" -> suggestions = server.getCommands().getDispatcher().getCompletionSuggestions(
                    line.substring(line.indexOf('/') + 1), new CommandSourceStack(server, player)).join().getList();
            default -> {
                // Any other line starting with "/" runs as a command of the current player; the
                // prefixed form accepts the leading slash.
                if (line.startsWith("/")) server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player), line);
                else System.out.println("Unknown input: " + line);
            }
        }
        // Every input, even an unknown one, ends with one tick and a flush, so server replies
        // reach the client before view is called.
        server.tick();
        Connection.flush();
    }

    /** What the player sees since the last call: new chat lines, suggestions, new toasts, and the screen when it changed. */
    public String view() {
        Minecraft mc = Minecraft.getInstance();
        StringBuilder out = new StringBuilder();
        List<net.minecraft.network.chat.Component> chat = mc.player.messages;
        // Prints only the lines after chatSeen and moves chatSeen to the end, so each chat line
        // appears once.
        for (; chatSeen < chat.size(); chatSeen++) out.append("[chat] ").append(chat.get(chatSeen).getString()).append('\n');
        for (String suggestion : suggestions) out.append("[suggest] ").append(suggestion).append('\n');
        suggestions = List.of();
        GuiGraphics toasts = new GuiGraphics();
        for (Toast toast : mc.getToasts().getToasts()) {
            // Only toasts not seen before are drawn, once at time 0, into the shared toasts
            // graphics; each of their draws becomes a [toast] line below, item draws included.
            if (toastsSeen.add(toast)) toast.render(toasts, mc.getToasts(), 0);
        }
        // The toast component then draws all its toasts onto a separate GuiGraphics whose draws
        // are never printed.
        mc.getToasts().render(new GuiGraphics());
        for (GuiGraphics.Drawn d : toasts.drawn) out.append("[toast] ").append(d.text()).append('\n');
        // No screen counts as empty text, so closing a screen prints "[screen closed]" once, and a
        // first view with no screen prints nothing.
        String shown = mc.screen == null ? "" : screenText(mc.screen);
        if (!shown.equals(lastScreen)) {
            out.append(shown.isEmpty() ? "[screen closed]\n" : shown);
            lastScreen = shown;
        }
        return out.toString();
    }

    /** The open screen as text: every string and item drawn, top to bottom, left to right. */
    public String screenText(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        // Drawn at the last click point, so a hovered element's tooltip is part of the text, as in
        // "[tooltip] Diamond | ..." at 255,75.
        screen.render(graphics, mouseX, mouseY, 0);
        List<GuiGraphics.Drawn> drawn = new ArrayList<>(graphics.drawn);
        // List.sort is stable, so draws at the same point keep their drawing order.
        drawn.sort(Comparator.comparingInt(GuiGraphics.Drawn::y).thenComparingInt(GuiGraphics.Drawn::x));
        StringBuilder out = new StringBuilder("[screen] " + screen.getTitle().getString() + "\n");
        for (GuiGraphics.Drawn d : drawn) {
            // x is right-aligned in four columns and y left-aligned in four; non-text draws carry
            // their kind, so an item at 39,41 reads "    39,41   [item] 7 minecraft:iron_ingot".
            out.append(String.format("  %4d,%-4d %s%s%n", d.x(), d.y(), d.kind().equals("text") ? "" : "[" + d.kind() + "] ", d.text()));
        }
        return out.toString();
    }

    public static void main(String[] args) throws Exception {
        // Defaults are the folder "world" in the working directory and the player "Steve". The
        // path is made absolute because the constructor needs the world's parent, which a bare
        // relative "world" lacks.
        File world = new File(args.length > 0 ? args[0] : "world");
        HostExample host = new HostExample(world.getAbsoluteFile().toPath(), args.length > 1 ? args[1] : "Steve");
        // Prints what the player sees right after joining, before any input.
        System.out.print(host.view());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines and lines starting with "#" are skipped without echo, input or tick.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            host.input(line);
            System.out.print(host.view());
        }
        // End of input stops the server and clears the client state.
        host.stop();
    }
}
