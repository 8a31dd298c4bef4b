// Stand-in for a Minecraft server: loads the plug-in jars in plugins/, then reads console lines that act as players.
// One tick passes after each line. Colour codes are removed from what it prints.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Each new Server replaces the static one here, whereas Bukkit.setServer refuses to set a
        // second server.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && server.line(line); line = in.readLine()) {
            // each line is run by line()
        }
        server.stop();
    }

    /** Reads plugin.yml from the loader, registers its commands, creates the main class and enables it. */
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<?, ?> listed = (Map<?, ?>) description.get("commands");
        if (listed != null) listed.keySet().forEach(c -> commands.put(c.toString(), new Command()));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name);
        plugins.add(plugin);
        print("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
    }

    /** Runs one console line, then one tick; false on "stop". */
    public boolean line(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    // Joining fires no PlayerJoinEvent here, unlike a real server.
                    players.put(w[1].toLowerCase(), new Player(w[1], w.length > 2 && w[2].equals("op")));
                    print(w[1] + " joined the game");
                }
                case "cmd" -> dispatch(w[1].equals("console") ? console : player(w[1]), rest(line, 2));
                case "chat" -> {
                    // The chat event runs on the line's own thread here, whereas a real server
                    // usually fires AsyncPlayerChatEvent off the main thread.
                    AsyncPlayerChatEvent e = call(new AsyncPlayerChatEvent(player(w[1]), rest(line, 2)));
                    if (!e.isCancelled()) print("<" + w[1] + "> " + e.getMessage());
                }
                case "give" -> {
                    Material type = Material.matchMaterial(w[2]);
                    if (type == null) throw new IllegalArgumentException("no material " + w[2]);
                    player(w[1]).getInventory().addItem(new ItemStack(type, w.length > 3 ? Integer.parseInt(w[3]) : 1));
                }
                case "hold" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                case "sneak" -> player(w[1]).setSneaking(w[2].equals("on"));
                case "click", "drag" -> click(player(w[1]), Integer.parseInt(w[2]), w[0].equals("drag"));
                case "place" -> {
                    Player p = player(w[1]);
                    ItemStack hand = p.getInventory().getItemInMainHand();
                    if (hand == null) throw new IllegalArgumentException(w[1] + " holds nothing");
                    Block block = block(w);
                    if (!call(new BlockPlaceEvent(block, p, hand)).isCancelled()) {
                        block.setType(hand.getType());
                        hand.setAmount(hand.getAmount() - 1);
                    }
                }
                case "break" -> {
                    Block block = block(w);
                    if (!call(new BlockBreakEvent(block, player(w[1]))).isCancelled()) block.setType(Material.AIR);
                }
                case "left" -> call(new PlayerInteractEvent(player(w[1]), Action.LEFT_CLICK_BLOCK, block(w), EquipmentSlot.HAND));
                case "right" -> { // as in the game, a right click comes for the main hand, then for the off hand
                    call(new PlayerInteractEvent(player(w[1]), Action.RIGHT_CLICK_BLOCK, block(w), EquipmentSlot.HAND));
                    call(new PlayerInteractEvent(player(w[1]), Action.RIGHT_CLICK_BLOCK, block(w), EquipmentSlot.OFF_HAND));
                }
                case "wait" -> {
                    for (int i = Integer.parseInt(w[1]); i > 1; i--) scheduler.tick();
                }
                case "show" -> show(player(w[1]));
                case "" -> {
                }
                default -> print("Unknown console line. Lines: join, cmd, chat, give, hold, sneak, click, drag, "
                        + "place, break, left, right, wait, show, stop");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("Missing or wrong values in: " + line);
        } catch (RuntimeException e) {
            print("Error: " + e);
            if (e.getCause() != null) e.getCause().printStackTrace(out);
        }
        scheduler.tick();
        return true;
    }

    private void dispatch(CommandSender sender, String text) {
        String[] words = text.replaceFirst("^/", "").split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command.");
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A click on a raw slot of the open view: the top inventory first, then the player's 36 slots. */
    private void click(Player p, int rawSlot, boolean drag) {
        InventoryView view = p.getOpenInventory();
        if (view == null) throw new IllegalArgumentException(p.getName() + " has no inventory open");
        Inventory top = view.getTopInventory();
        if (drag) {
            ItemStack hand = p.getInventory().getItemInMainHand();
            // Unlike the game, where a drag spreads the cursor stack, this puts one item from the
            // main-hand stack into the slot, and only for a top slot when the event is not
            // cancelled.
            if (!call(new InventoryDragEvent(view)).isCancelled() && hand != null && rawSlot < top.getSize()) {
                ItemStack one = hand.clone();
                one.setAmount(1);
                top.setItem(rawSlot, one);
                hand.setAmount(hand.getAmount() - 1);
            }
            return;
        }
        boolean inTop = rawSlot < top.getSize();
        Inventory clicked = inTop ? top : rawSlot < top.getSize() + 36 ? view.getBottomInventory() : null;
        InventoryClickEvent e = call(new InventoryClickEvent(p, view, clicked, inTop ? rawSlot : rawSlot - top.getSize()));
        // Unlike the game, where a click picks the item onto the cursor, an uncancelled click on a
        // top slot moves it straight into the player's inventory, and a click on the player's own
        // slots changes nothing.
        if (!e.isCancelled() && inTop && e.getCurrentItem() != null) { // an item taken out of the open inventory
            p.getInventory().addItem(e.getCurrentItem());
            top.setItem(rawSlot, null);
        }
    }

    private void show(Player p) {
        InventoryView view = p.getOpenInventory();
        print("[" + p.getName() + "] view: " + (view == null ? "none" : view.getTitle()));
        if (view != null) list(p, view.getTopInventory());
        print("[" + p.getName() + "] inventory:");
        list(p, p.getInventory());
    }

    private void list(Player p, Inventory inventory) {
        ItemStack[] items = inventory.getContents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            ItemMeta meta = items[i].getItemMeta();
            print("[" + p.getName() + "]   " + i + ": " + items[i].getType() + " x" + items[i].getAmount()
                    + (meta.getDisplayName() == null ? "" : " \"" + meta.getDisplayName() + "\"")
                    + (meta.hasLore() ? " " + meta.getLore() : ""));
        }
    }

    private <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    private Block block(String[] w) {
        return world.getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    private Player player(String name) {
        Player p = getPlayer(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online (join " + name + ")");
        return p;
    }

    private static String rest(String line, int words) {
        String[] parts = line.trim().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    public void print(String text) {
        out.println(text.replaceAll("§.", ""));
    }

    public File getFolder() {
        return folder;
    }

    public World getWorld() {
        return world;
    }

    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
