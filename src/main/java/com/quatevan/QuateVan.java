/*
 * Runs admin-managed loot crates on a Bukkit server, keeping crate definitions, rewards, chances,
 * broadcast flags and placed-crate locations in the plugin config and saving it after each change.
 * An admin command opens a chain of chest menus; clicks are routed by comparing the open view's
 * title with fixed title strings, and per-player maps carry the selected crate and reward slot
 * from one menu to the next. Edits that need free text record a pending mode and close the menu;
 * the player's next chat message is consumed, passed to the main thread and applied. Placed crate
 * blocks are keyed by world and block coordinates: left-click previews, a sneaking admin's
 * left-click picks the crate up, and right-click uses up one matching key and awards a weighted
 * random reward.
 */
package com.quatevan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as the plugin main class, the event listener and the executor for the "quatevan" command;
 * onEnable registers it in all three roles.
 */
public class QuateVan extends JavaPlugin implements Listener, CommandExecutor {

    private final Map<UUID, String> editorMaps = new HashMap<>();
    /**
     * Crate id each player last chose in the editor or just created. The settings, block, rewards
     * and reward-edit handlers and the chat handler read it and return early when it is absent. It
     * lives only in memory.
     */
    private final Map<UUID, String> selectedCrates = new HashMap<>();
    /**
     * Pending text-input mode per player: "create-id", "rename", "rename-key", "chance-add" or
     * "chance-edit". onChat reads and removes entries on the async chat thread while click
     * handlers and scheduled tasks write them on the main thread, hence the concurrent map.
     */
    private final Map<UUID, String> chatInputs = new ConcurrentHashMap<>();
    /**
     * Copy of the main-hand item captured three seconds after "Add Reward", held until the typed
     * chance passes validation and the item is stored in a free reward slot.
     */
    private final Map<UUID, ItemStack> pendingItems = new HashMap<>();
    /**
     * Reward slot index, 0 to 44, open in the reward-edit menu. It is set when an existing reward
     * is clicked, and the chance-edit and replace or delete actions use it.
     */
    private final Map<UUID, Integer> pendingRewards = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config only when no config file exists yet, so the message tables and
        // defaults are there on first start.
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // the check avoids a NullPointerException during enable.
        if (getCommand("quatevan") != null) {
            getCommand("quatevan").setExecutor(this);
        }
        getLogger().info("QuateVan v1.0.0 enabled successfully!");
    }

    @Override
    public void onDisable() {
        // Each edit already saves; this writes out whatever is in memory once more on shutdown.
        saveConfig();
        getLogger().info("QuateVan disabled.");
    }

    // ==========================================
    // Localization Helpers
    // ==========================================
    public String getLang() {
        // Lowercased, so a config value of "TR" still selects the "messages.tr" subtree. The
        // default is "en".
        return getConfig().getString("language", "en").toLowerCase();
    }

    /**
     * Tries messages.<lang>.<key>, then messages.en.<key>, then a red "[Missing string: key]"
     * marker. For example, with language "tr" and key "no-key", a missing Turkish entry falls back
     * to the English one. The prefix comes only from the current language, with its own default,
     * and '&' codes are translated after joining so the prefix colours apply.
     */
    public String getMsg(String key) {
        String lang = getLang();
        String path = "messages." + lang + "." + key;
        String msg = getConfig().getString(path);
        if (msg == null) {
            msg = getConfig().getString("messages.en." + key, "&c[Missing string: " + key + "]");
        }
        String prefix = getConfig().getString("messages." + lang + ".prefix", "&8[&6QuateVan&8] &7");
        return ChatColor.translateAlternateColorCodes('&', prefix + msg);
    }

    /**
     * Uses the same language-then-English lookup but adds no prefix and falls back to an empty
     * string. The usage help calls it with the key "prefix" to get the bare prefix text.
     */
    public String getRawMsg(String key) {
        String lang = getLang();
        String path = "messages." + lang + "." + key;
        String msg = getConfig().getString(path);
        if (msg == null) {
            msg = getConfig().getString("messages.en." + key, "");
        }
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    /**
     * These titles also identify the menus: onInventoryClick and onInventoryDrag compare the view
     * title with them by exact equality. Each must stay distinct, and changing one changes which
     * handler a click reaches.
     */
    private String getGuiTitleEditor() {
        return ChatColor.translateAlternateColorCodes('&', "&8QuateVan Editor");
    }

    private String getGuiTitleSettings() {
        return ChatColor.translateAlternateColorCodes('&', "&8Kasa Ayarlari");
    }

    private String getGuiTitleRewards() {
        return ChatColor.translateAlternateColorCodes('&', "&8Kasa Odulleri");
    }

    private String getGuiTitleRewardEdit() {
        return ChatColor.translateAlternateColorCodes('&', "&8Odul Duzenleme");
    }

    private String getGuiTitleBlockMenu() {
        return ChatColor.translateAlternateColorCodes('&', "&8Kasa Blogu Secimi");
    }

    private String getGuiTitlePreview() {
        return ChatColor.translateAlternateColorCodes('&', "&8Kasa Odulleri ve Sanslar");
    }

    // ==========================================
    // GUI Builders
    // ==========================================
    public void openEditor(Player p) {
        // A six-row, 54-slot menu. The top five rows list crates and the bottom row holds the
        // controls.
        Inventory gui = Bukkit.createInventory(null, 54, getGuiTitleEditor());
        Set<String> ids = getCrateIds();
        // Crates fill slots 0 to 44 in the iteration order of getCrateIds. The click handler turns
        // a slot back into a crate by indexing a list built from that same order, so the two
        // orders must match. Crates past the 45th are not shown.
        int slot = 0;
        for (String id : ids) {
            if (slot < 45) {
                String cName = getConfig().getString("crates." + id + ".name", id);
                ItemStack chest = new ItemStack(Material.CHEST);
                ItemMeta meta = chest.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', cName));
                    meta.setLore(Arrays.asList(
                            ChatColor.GRAY + "ID: " + id,
                            ChatColor.YELLOW + "Click to edit"
                    ));
                    chest.setItemMeta(meta);
                }
                gui.setItem(slot, chest);
                slot++;
            }
        }
        // Create New Button
        ItemStack createItem = new ItemStack(Material.EMERALD);
        ItemMeta createMeta = createItem.getItemMeta();
        if (createMeta != null) {
            createMeta.setDisplayName(ChatColor.GREEN + "Create New Crate");
            createItem.setItemMeta(createMeta);
        }
        // Slots 49 and 53 are in the bottom row, out of reach of the crate list, and the click
        // handler checks for them before treating a slot as a crate index.
        gui.setItem(49, createItem);

        // Close Button
        ItemStack closeItem = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = closeItem.getItemMeta();
        if (closeMeta != null) {
            closeMeta.setDisplayName(ChatColor.RED + "Close");
            closeItem.setItemMeta(closeMeta);
        }
        gui.setItem(53, closeItem);

        p.openInventory(gui);
    }

    /**
     * Builds a 27-slot menu whose button slots 10, 12, 14, 16, 22 and 26 must match the settings
     * branch of onInventoryClick. The lore shows the current crate and key names, which default to
     * the id and "<id> Key".
     */
    public void openSettings(Player p, String id) {
        Inventory gui = Bukkit.createInventory(null, 27, getGuiTitleSettings());
        String cName = getConfig().getString("crates." + id + ".name", id);
        String kName = getConfig().getString("crates." + id + ".keyname", id + " Key");

        // Rename Crate
        ItemStack nameTag = new ItemStack(Material.NAME_TAG);
        ItemMeta ntMeta = nameTag.getItemMeta();
        if (ntMeta != null) {
            ntMeta.setDisplayName(ChatColor.YELLOW + "Crate Display Name");
            ntMeta.setLore(Arrays.asList(
                    ChatColor.translateAlternateColorCodes('&', cName),
                    ChatColor.YELLOW + "Click to edit"
            ));
            nameTag.setItemMeta(ntMeta);
        }
        gui.setItem(10, nameTag);

        // Rename Key
        ItemStack keyItem = new ItemStack(Material.TRIPWIRE_HOOK);
        ItemMeta kMeta = keyItem.getItemMeta();
        if (kMeta != null) {
            kMeta.setDisplayName(ChatColor.AQUA + "Key Display Name");
            kMeta.setLore(Arrays.asList(
                    ChatColor.translateAlternateColorCodes('&', kName),
                    ChatColor.YELLOW + "Click to edit"
            ));
            keyItem.setItemMeta(kMeta);
        }
        gui.setItem(12, keyItem);

        // Edit Rewards
        ItemStack rewardsItem = new ItemStack(Material.CHEST);
        ItemMeta rMeta = rewardsItem.getItemMeta();
        if (rMeta != null) {
            rMeta.setDisplayName(ChatColor.GOLD + "Edit Rewards");
            rewardsItem.setItemMeta(rMeta);
        }
        gui.setItem(14, rewardsItem);

        // Block Type
        ItemStack blockItem = new ItemStack(Material.BARREL);
        ItemMeta bMeta = blockItem.getItemMeta();
        if (bMeta != null) {
            bMeta.setDisplayName(ChatColor.YELLOW + "Crate Block Type");
            blockItem.setItemMeta(bMeta);
        }
        gui.setItem(16, blockItem);

        // Delete
        ItemStack delItem = new ItemStack(Material.BARRIER);
        ItemMeta dMeta = delItem.getItemMeta();
        if (dMeta != null) {
            dMeta.setDisplayName(ChatColor.RED + "Delete Crate");
            delItem.setItemMeta(dMeta);
        }
        gui.setItem(22, delItem);

        // Back
        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta bkMeta = backItem.getItemMeta();
        if (bkMeta != null) {
            bkMeta.setDisplayName(ChatColor.YELLOW + "Back");
            backItem.setItemMeta(bkMeta);
        }
        gui.setItem(26, backItem);

        p.openInventory(gui);
    }

    /**
     * Reward n is stored under crates.<id>.rewards.<n> with n from 0 to 44 and is drawn in
     * inventory slot n, so the click handler can use the clicked slot directly as the reward
     * index.
     */
    public void openRewards(Player p, String id) {
        Inventory gui = Bukkit.createInventory(null, 54, getGuiTitleRewards());
        // Render existing rewards
        for (int i = 0; i < 45; i++) {
            ItemStack reward = getConfig().getItemStack("crates." + id + ".rewards." + i);
            if (reward != null) {
                double chance = getConfig().getDouble("crates." + id + ".chances." + i, 0.0);
                // Cloned so the chance and hint lines added to the lore change only the displayed
                // copy, not the item held in the config.
                ItemStack display = reward.clone();
                ItemMeta meta = display.getItemMeta();
                if (meta != null) {
                    List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Chance: " + chance + "%");
                    lore.add(ChatColor.YELLOW + "Click to edit");
                    meta.setLore(lore);
                    display.setItemMeta(meta);
                }
                gui.setItem(i, display);
            }
        }

        // Add New Reward
        ItemStack addItem = new ItemStack(Material.EMERALD);
        ItemMeta aMeta = addItem.getItemMeta();
        if (aMeta != null) {
            aMeta.setDisplayName(ChatColor.GREEN + "Add Reward");
            aMeta.setLore(Collections.singletonList(ChatColor.GRAY + "Item in main hand will be selected after 3s"));
            addItem.setItemMeta(aMeta);
        }
        // The emerald sits at 49 and Back at 53. Neither can be a reward index, because rewards
        // only use slots below 45.
        gui.setItem(49, addItem);

        // Back
        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta bkMeta = backItem.getItemMeta();
        if (bkMeta != null) {
            bkMeta.setDisplayName(ChatColor.YELLOW + "Back");
            backItem.setItemMeta(bkMeta);
        }
        gui.setItem(53, backItem);

        p.openInventory(gui);
    }

    /**
     * Builds a 27-slot menu for one reward: the item with its current chance in slot 4, and
     * buttons at 11, 13, 15, 22 and 26 that the reward-edit branch of onInventoryClick matches by
     * slot.
     */
    public void openRewardEdit(Player p, String id, int slot) {
        Inventory gui = Bukkit.createInventory(null, 27, getGuiTitleRewardEdit());
        ItemStack reward = getConfig().getItemStack("crates." + id + ".rewards." + slot);
        double chance = getConfig().getDouble("crates." + id + ".chances." + slot, 0.0);
        // Reads crates.<id>.broadcasts.<slot>, which is false when unset, so the toggle's dye and
        // label show the stored state.
        boolean bc = getConfig().getBoolean("crates." + id + ".broadcasts." + slot, false);

        if (reward != null) {
            ItemStack display = reward.clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add(ChatColor.GRAY + "Current Chance: " + chance + "%");
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            gui.setItem(4, display);
        }

        // Change Chance
        ItemStack chgChance = new ItemStack(Material.PAPER);
        ItemMeta cMeta = chgChance.getItemMeta();
        if (cMeta != null) {
            cMeta.setDisplayName(ChatColor.YELLOW + "Change Chance");
            chgChance.setItemMeta(cMeta);
        }
        gui.setItem(11, chgChance);

        // Replace Item
        ItemStack chgItem = new ItemStack(Material.EMERALD);
        ItemMeta iMeta = chgItem.getItemMeta();
        if (iMeta != null) {
            iMeta.setDisplayName(ChatColor.GREEN + "Replace Item");
            chgItem.setItemMeta(iMeta);
        }
        gui.setItem(13, chgItem);

        // Delete
        ItemStack delItem = new ItemStack(Material.RED_DYE);
        ItemMeta dMeta = delItem.getItemMeta();
        if (dMeta != null) {
            dMeta.setDisplayName(ChatColor.RED + "Delete Reward");
            delItem.setItemMeta(dMeta);
        }
        gui.setItem(15, delItem);

        // Broadcast Toggle
        ItemStack bcItem = new ItemStack(bc ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta bcMeta = bcItem.getItemMeta();
        if (bcMeta != null) {
            bcMeta.setDisplayName(bc ? ChatColor.GREEN + "Broadcast: ON" : ChatColor.GRAY + "Broadcast: OFF");
            bcItem.setItemMeta(bcMeta);
        }
        gui.setItem(22, bcItem);

        // Back
        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta bkMeta = backItem.getItemMeta();
        if (bkMeta != null) {
            bkMeta.setDisplayName(ChatColor.YELLOW + "Back");
            backItem.setItemMeta(bkMeta);
        }
        gui.setItem(26, backItem);

        p.openInventory(gui);
    }

    /**
     * Read-only view of a crate's rewards. onInventoryClick cancels every click in this view,
     * matched by its title.
     */
    public void openPreview(Player p, String id) {
        Inventory gui = Bukkit.createInventory(null, 54, getGuiTitlePreview());
        
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta gMeta = glass.getItemMeta();
        if (gMeta != null) {
            gMeta.setDisplayName(" ");
            glass.setItemMeta(gMeta);
        }

        // Put borders
        for (int i = 0; i < 9; i++) {
            gui.setItem(i, glass);
            gui.setItem(i + 45, glass);
        }
        for (int r = 1; r <= 4; r++) {
            gui.setItem(r * 9, glass);
            gui.setItem(r * 9 + 8, glass);
        }

        // Inner 4x7 area inside the border where rewards are shown
        int[] displaySlots = {
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };

        // index packs rewards into the inner area regardless of their config slot. Rewards stored
        // at 0, 5 and 12 appear in display slots 10, 11 and 12. At most 28 are shown, and later
        // rewards are skipped.
        int index = 0;
        for (int i = 0; i < 45; i++) {
            ItemStack reward = getConfig().getItemStack("crates." + id + ".rewards." + i);
            if (reward != null && index < displaySlots.length) {
                double chance = getConfig().getDouble("crates." + id + ".chances." + i, 0.0);
                ItemStack display = reward.clone();
                ItemMeta meta = display.getItemMeta();
                if (meta != null) {
                    List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Chance: " + chance + "%");
                    lore.add(ChatColor.DARK_GRAY + "Preview Item");
                    meta.setLore(lore);
                    display.setItemMeta(meta);
                }
                gui.setItem(displaySlots[index], display);
                index++;
            }
        }

        p.openInventory(gui);
    }

    /**
     * Fills slots 0 to 17 with 18 block choices. The click handler saves the type of whichever
     * item is clicked, so the order here does not matter; Back sits at 26.
     */
    public void openBlockMenu(Player p, String id) {
        Inventory gui = Bukkit.createInventory(null, 27, getGuiTitleBlockMenu());
        Material[] blocks = {
                Material.CHEST, Material.ENDER_CHEST,
                Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX,
                Material.MAGENTA_SHULKER_BOX, Material.LIGHT_BLUE_SHULKER_BOX,
                Material.YELLOW_SHULKER_BOX, Material.LIME_SHULKER_BOX,
                Material.PINK_SHULKER_BOX, Material.GRAY_SHULKER_BOX,
                Material.LIGHT_GRAY_SHULKER_BOX, Material.CYAN_SHULKER_BOX,
                Material.PURPLE_SHULKER_BOX, Material.BLUE_SHULKER_BOX,
                Material.BROWN_SHULKER_BOX, Material.GREEN_SHULKER_BOX,
                Material.RED_SHULKER_BOX, Material.BLACK_SHULKER_BOX
        };

        for (int i = 0; i < blocks.length; i++) {
            ItemStack item = new ItemStack(blocks[i]);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Turns, for example, LIGHT_BLUE_SHULKER_BOX into the label "LIGHT BLUE SHULKER
                // BOX".
                meta.setDisplayName(ChatColor.GOLD + blocks[i].name().replace("_", " "));
                item.setItemMeta(meta);
            }
            gui.setItem(i, item);
        }

        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta bkMeta = backItem.getItemMeta();
        if (bkMeta != null) {
            bkMeta.setDisplayName(ChatColor.YELLOW + "Back");
            backItem.setItemMeta(bkMeta);
        }
        gui.setItem(26, backItem);

        p.openInventory(gui);
    }

    // ==========================================
    // Command Handling
    // ==========================================
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The subcommands below treat the sender as a Player for menus, messages and the givecrate
        // default target, so other senders are stopped here.
        if (!(sender instanceof Player)) {
            sender.sendMessage(getMsg("player-only"));
            return true;
        }
        Player p = (Player) sender;
        if (!p.hasPermission("quatevan.admin")) {
            p.sendMessage(getMsg("no-permission"));
            return true;
        }

        // With no arguments, lists the subcommands, each prefixed by the raw language prefix.
        if (args.length == 0) {
            p.sendMessage(getRawMsg("prefix") + ChatColor.YELLOW + "/quatevan editor");
            p.sendMessage(getRawMsg("prefix") + ChatColor.YELLOW + "/quatevan givekey <id> <player> <amount>");
            p.sendMessage(getRawMsg("prefix") + ChatColor.YELLOW + "/quatevan givecrate <id> [player]");
            p.sendMessage(getRawMsg("prefix") + ChatColor.YELLOW + "/quatevan language <en|tr>");
            return true;
        }

        // Only the subcommand name is lowercased. Crate ids in args[1] stay as typed and are
        // matched case-sensitively against config keys.
        String sub = args[0].toLowerCase();

        if (sub.equals("language") || sub.equals("lang")) {
            if (args.length < 2) {
                p.sendMessage(getMsg("lang-usage"));
                return true;
            }
            String langChoice = args[1].toLowerCase();
            // Accepts only "en" and "tr". getLang reads the config on each call, so the new
            // language applies to the next message without a reload.
            if (langChoice.equals("en") || langChoice.equals("tr")) {
                getConfig().set("language", langChoice);
                saveConfig();
                p.sendMessage(getMsg("lang-changed").replace("%lang%", langChoice.toUpperCase()));
            } else {
                p.sendMessage(getMsg("lang-usage"));
            }
            return true;
        }

        if (sub.equals("editor")) {
            openEditor(p);
            return true;
        }

        if (sub.equals("givekey")) {
            // Needs an id, a player name and an amount; fewer arguments print the usage message.
            if (args.length < 4) {
                p.sendMessage(getMsg("usage-givekey"));
                return true;
            }
            String id = args[1];
            // Resolves only an online player, and a null result is reported as a missing player.
            Player target = Bukkit.getPlayer(args[2]);
            if (target == null) {
                p.sendMessage(getMsg("specify-player"));
                return true;
            }
            int amount;
            try {
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException e) {
                p.sendMessage(getMsg("valid-number"));
                return true;
            }

            // Zero and negative amounts are rejected here, and an unparsable amount was already
            // rejected above.
            if (amount < 1) {
                p.sendMessage(getMsg("min-amount"));
                return true;
            }

            if (!getCrateIds().contains(id)) {
                p.sendMessage(getMsg("id-not-found"));
                return true;
            }

            String kName = getConfig().getString("crates." + id + ".keyname", id + " Key");
            // A key is identified by its lore line "QuateVan-Key-ID: <id>", not its display name.
            // onInteract matches that line, so keys already handed out keep working after the key
            // name is changed.
            ItemStack keyItem = new ItemStack(Material.TRIPWIRE_HOOK, amount);
            ItemMeta kMeta = keyItem.getItemMeta();
            if (kMeta != null) {
                kMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', kName));
                kMeta.setLore(Collections.singletonList(ChatColor.GRAY + "QuateVan-Key-ID: " + id));
                keyItem.setItemMeta(kMeta);
            }

            giveOrDrop(target, keyItem);
            p.sendMessage(getMsg("key-given"));
            target.sendMessage(getMsg("key-received").replace("%key_name%", ChatColor.translateAlternateColorCodes('&', kName)));
            return true;
        }

        if (sub.equals("givecrate")) {
            if (args.length < 2) {
                p.sendMessage(getMsg("usage-givecrate"));
                return true;
            }
            String id = args[1];
            if (!getCrateIds().contains(id)) {
                p.sendMessage(getMsg("id-not-found"));
                return true;
            }

            // The target is optional and defaults to the sender. A named player who is not online
            // gives null and is reported.
            Player target = args.length >= 3 ? Bukkit.getPlayer(args[2]) : p;
            if (target == null) {
                p.sendMessage(getMsg("specify-player"));
                return true;
            }

            giveCrateItem(target, id);
            // When admins give a crate to themselves, they get only the "received" message instead
            // of both.
            if (target.equals(p)) {
                p.sendMessage(getMsg("crate-received"));
            } else {
                p.sendMessage(getMsg("crate-given"));
                target.sendMessage(getMsg("crate-received"));
            }
            return true;
        }

        p.sendMessage(getMsg("unknown-command"));
        return true;
    }

    /**
     * Looks up the configured block type; a name matchMaterial cannot resolve falls back to CHEST.
     * The lore line "QuateVan-ID: <id>" is what onPlace reads to register the placed block as that
     * crate.
     */
    private void giveCrateItem(Player target, String id) {
        String matName = getConfig().getString("crates." + id + ".blocktype", "CHEST");
        Material mat = Material.matchMaterial(matName);
        if (mat == null) mat = Material.CHEST;

        String cName = getConfig().getString("crates." + id + ".name", id);
        ItemStack crateItem = new ItemStack(mat);
        ItemMeta meta = crateItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', cName));
            meta.setLore(Collections.singletonList(ChatColor.GRAY + "QuateVan-ID: " + id));
            crateItem.setItemMeta(meta);
        }
        giveOrDrop(target, crateItem);
    }

    private void giveOrDrop(Player target, ItemStack item) {
        // addItem returns the stacks that did not fit, and each is dropped at the player's feet,
        // so a full inventory still receives the item.
        target.getInventory().addItem(item).values().forEach(left -> target.getWorld().dropItemNaturally(target.getLocation(), left));
    }

    /**
     * Returns only the top-level ids under "crates", not nested keys, and an empty set when that
     * section is absent.
     */
    private Set<String> getCrateIds() {
        if (!getConfig().contains("crates")) return Collections.emptySet();
        return getConfig().getConfigurationSection("crates").getKeys(false);
    }

    // ==========================================
    // Event Listeners
    // ==========================================
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Routes by view title, and each menu branch cancels the event first so items cannot be
        // moved. Clicks in the player's own inventory below a menu are then ignored.
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        String title = e.getView().getTitle();

        if (title.equals(getGuiTitlePreview())) {
            e.setCancelled(true);
            return;
        }

        // GUI Editor Handling
        if (title.equals(getGuiTitleEditor())) {
            e.setCancelled(true);
            if (e.getClickedInventory() == null || e.getClickedInventory().equals(p.getInventory())) return;

            int slot = e.getSlot();
            // Records the "create-id" mode and closes the menu; the player's next chat message
            // becomes the new crate id.
            if (slot == 49) { // Create New
                chatInputs.put(p.getUniqueId(), "create-id");
                p.closeInventory();
                p.sendMessage(getMsg("type-new-id"));
                return;
            }
            if (slot == 53) { // Close
                p.closeInventory();
                return;
            }

            // Select Existing Crate
            List<String> ids = new ArrayList<>(getCrateIds());
            if (slot < ids.size()) {
                String id = ids.get(slot);
                selectedCrates.put(p.getUniqueId(), id);
                openSettings(p, id);
            }
            return;
        }

        if (title.equals(getGuiTitleSettings())) {
            e.setCancelled(true);
            if (e.getClickedInventory() == null || e.getClickedInventory().equals(p.getInventory())) return;
            // Without a selected crate, for example after the plugin reloaded its in-memory maps,
            // clicks here are ignored.
            String id = selectedCrates.get(p.getUniqueId());
            if (id == null) return;

            int slot = e.getSlot();
            if (slot == 10) { // Rename Crate
                chatInputs.put(p.getUniqueId(), "rename");
                p.closeInventory();
                p.sendMessage(getMsg("type-new-crate-name"));
            } else if (slot == 12) { // Rename Key
                chatInputs.put(p.getUniqueId(), "rename-key");
                p.closeInventory();
                p.sendMessage(getMsg("type-new-key-name"));
            } else if (slot == 14) { // Edit Rewards
                openRewards(p, id);
            } else if (slot == 16) { // Block Type
                openBlockMenu(p, id);
            } else if (slot == 22) { // Delete
                // Setting the path to null removes the whole crate section, including its names,
                // rewards, chances and broadcast flags.
                getConfig().set("crates." + id, null);
                saveConfig();
                p.closeInventory();
                p.sendMessage(getMsg("crate-deleted"));
            } else if (slot == 26) { // Back
                openEditor(p);
            }
            return;
        }

        if (title.equals(getGuiTitleBlockMenu())) {
            e.setCancelled(true);
            if (e.getClickedInventory() == null || e.getClickedInventory().equals(p.getInventory())) return;
            String id = selectedCrates.get(p.getUniqueId());
            if (id == null) return;

            int slot = e.getSlot();
            if (slot == 26) { // Back
                openSettings(p, id);
                return;
            }

            // Saves the material name of any non-air item clicked. Back was handled above, and
            // empty slots 18 to 25 have no item, so they are ignored.
            ItemStack clicked = e.getCurrentItem();
            if (clicked != null && clicked.getType() != Material.AIR) {
                getConfig().set("crates." + id + ".blocktype", clicked.getType().name());
                saveConfig();
                p.sendMessage(getMsg("block-saved"));
                openSettings(p, id);
            }
            return;
        }

        if (title.equals(getGuiTitleRewards())) {
            e.setCancelled(true);
            if (e.getClickedInventory() == null || e.getClickedInventory().equals(p.getInventory())) return;
            String id = selectedCrates.get(p.getUniqueId());
            if (id == null) return;

            int slot = e.getSlot();
            // Closes the menu and waits 60 ticks, three seconds at the normal 20 ticks per second,
            // so the player can put the reward item in the main hand. The held stack is then
            // cloned and the player is asked for a chance in chat.
            if (slot == 49) { // Add Reward
                p.closeInventory();
                p.sendMessage(getMsg("pick-item-3s"));
                Bukkit.getScheduler().runTaskLater(this, () -> {
                    // The player may have left during the delay, and the task then does nothing.
                    if (!p.isOnline()) return;
                    ItemStack hand = p.getInventory().getItemInMainHand();
                    if (hand == null || hand.getType() == Material.AIR) {
                        p.sendMessage(getMsg("no-item-in-hand"));
                        return;
                    }
                    pendingItems.put(p.getUniqueId(), hand.clone());
                    chatInputs.put(p.getUniqueId(), "chance-add");
                    p.sendMessage(getMsg("type-chance"));
                }, 60L);
                return;
            }
            if (slot == 53) { // Back
                openSettings(p, id);
                return;
            }

            // Only a slot holding a stored reward opens the edit menu. That slot is saved in
            // pendingRewards for the edit actions and the chance prompt.
            if (getConfig().getItemStack("crates." + id + ".rewards." + slot) != null) {
                pendingRewards.put(p.getUniqueId(), slot);
                openRewardEdit(p, id, slot);
            }
            return;
        }

        if (title.equals(getGuiTitleRewardEdit())) {
            e.setCancelled(true);
            if (e.getClickedInventory() == null || e.getClickedInventory().equals(p.getInventory())) return;
            String id = selectedCrates.get(p.getUniqueId());
            Integer rSlot = pendingRewards.get(p.getUniqueId());
            if (id == null || rSlot == null) return;

            int slot = e.getSlot();
            // Sets the "chance-edit" mode; onChat writes the typed value to the slot held in
            // pendingRewards.
            if (slot == 11) { // Edit Chance
                chatInputs.put(p.getUniqueId(), "chance-edit");
                p.closeInventory();
                p.sendMessage(getMsg("type-chance"));
            } else if (slot == 13) { // Edit Item
                p.closeInventory();
                p.sendMessage(getMsg("pick-item-3s"));
                // Uses the same three-second capture as adding a reward, but overwrites only the
                // item at this slot and keeps its chance and broadcast flag.
                Bukkit.getScheduler().runTaskLater(this, () -> {
                    if (!p.isOnline()) return;
                    ItemStack hand = p.getInventory().getItemInMainHand();
                    if (hand == null || hand.getType() == Material.AIR) {
                        p.sendMessage(getMsg("no-item-in-hand"));
                        return;
                    }
                    getConfig().set("crates." + id + ".rewards." + rSlot, hand.clone());
                    saveConfig();
                    p.sendMessage(getMsg("reward-edited"));
                    openRewardEdit(p, id, rSlot);
                }, 60L);
            } else if (slot == 15) { // Delete
                // Clears the item, chance and broadcast flag together, so the slot counts as free
                // for the next free-slot search in onChat.
                getConfig().set("crates." + id + ".rewards." + rSlot, null);
                getConfig().set("crates." + id + ".chances." + rSlot, null);
                getConfig().set("crates." + id + ".broadcasts." + rSlot, null);
                saveConfig();
                p.sendMessage(getMsg("reward-deleted"));
                openRewards(p, id);
            } else if (slot == 22) { // Broadcast
                // Flips the stored flag, which is false when unset, and reopens the menu so the
                // dye and label show the new state.
                boolean current = getConfig().getBoolean("crates." + id + ".broadcasts." + rSlot, false);
                getConfig().set("crates." + id + ".broadcasts." + rSlot, !current);
                saveConfig();
                openRewardEdit(p, id, rSlot);
            } else if (slot == 26) { // Back
                openRewards(p, id);
            }
            return;
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        String title = e.getView().getTitle();
        if (title.equals(getGuiTitlePreview()) || title.equals(getGuiTitleEditor()) || title.equals(getGuiTitleSettings())
                || title.equals(getGuiTitleBlockMenu()) || title.equals(getGuiTitleRewards()) || title.equals(getGuiTitleRewardEdit())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        if (!chatInputs.containsKey(uuid)) return;

        e.setCancelled(true);
        String mode = chatInputs.remove(uuid);
        String msg = e.getMessage().trim();

        // Config writes and inventory opening are moved to the main thread with runTask, since
        // most Bukkit API calls must run there. mode and msg are captured as effectively final
        // locals.
        Bukkit.getScheduler().runTask(this, () -> {
            String id = selectedCrates.get(uuid);
            if (mode.equals("create-id")) {
                // A dot would be read as a path separator in keys such as "crates.<id>.name", and
                // spaces are rejected too, so the id stays a single config key.
                if (msg.contains(" ") || msg.contains(".")) {
                    p.sendMessage(getMsg("id-no-spaces"));
                    return;
                }
                if (getCrateIds().contains(msg)) {
                    p.sendMessage(getMsg("id-exists"));
                    return;
                }
                // A new crate gets a bold gold "&6&l" name and key name built from the id, and the
                // CHEST block type.
                getConfig().set("crates." + msg + ".name", "&6&l" + msg);
                getConfig().set("crates." + msg + ".keyname", "&6&l" + msg + " Key");
                getConfig().set("crates." + msg + ".blocktype", "CHEST");
                saveConfig();
                // Selects the new crate so the settings menu opened next acts on it.
                selectedCrates.put(uuid, msg);
                p.sendMessage(getMsg("crate-created"));
                openSettings(p, msg);
                return;
            }

            // Every mode below edits the selected crate, so nothing happens without one.
            if (id == null) return;

            if (mode.equals("rename")) {
                getConfig().set("crates." + id + ".name", msg);
                saveConfig();
                p.sendMessage(getMsg("crate-name-updated"));
                openSettings(p, id);
            } else if (mode.equals("rename-key")) {
                getConfig().set("crates." + id + ".keyname", msg);
                saveConfig();
                p.sendMessage(getMsg("key-name-updated"));
                openSettings(p, id);
            } else if (mode.equals("chance-add")) {
                try {
                    // The chance is a percentage from 0 to 100 inclusive, and decimals such as
                    // "12.5" are accepted. Values outside that range report an error and keep the
                    // pending item.
                    double chance = Double.parseDouble(msg);
                    if (chance < 0) {
                        p.sendMessage(getMsg("chance-min"));
                        return;
                    }
                    if (chance > 100) {
                        p.sendMessage(getMsg("chance-max"));
                        return;
                    }
                    // The pending item is taken only after the chance passes the range checks
                    // above.
                    ItemStack pending = pendingItems.remove(uuid);
                    if (pending == null) return;

                    // Find free slot
                    for (int i = 0; i < 45; i++) {
                        if (getConfig().getItemStack("crates." + id + ".rewards." + i) == null) {
                            getConfig().set("crates." + id + ".rewards." + i, pending);
                            getConfig().set("crates." + id + ".chances." + i, chance);
                            // A new reward starts with broadcasting off.
                            getConfig().set("crates." + id + ".broadcasts." + i, false);
                            saveConfig();
                            p.sendMessage(getMsg("reward-added").replace("%chance%", String.valueOf(chance)));
                            openRewards(p, id);
                            return;
                        }
                    }
                    p.sendMessage(getMsg("reward-list-full"));
                } catch (NumberFormatException ex) {
                    p.sendMessage(getMsg("valid-number"));
                }
            } else if (mode.equals("chance-edit")) {
                // Uses the slot chosen in the rewards menu; without one, the typed value is
                // dropped.
                Integer rSlot = pendingRewards.get(uuid);
                if (rSlot == null) return;
                try {
                    double chance = Double.parseDouble(msg);
                    if (chance < 0) {
                        p.sendMessage(getMsg("chance-min"));
                        return;
                    }
                    if (chance > 100) {
                        p.sendMessage(getMsg("chance-max"));
                        return;
                    }
                    getConfig().set("crates." + id + ".chances." + rSlot, chance);
                    saveConfig();
                    p.sendMessage(getMsg("chance-updated"));
                    openRewardEdit(p, id, rSlot);
                } catch (NumberFormatException ex) {
                    p.sendMessage(getMsg("valid-number"));
                }
            }
        });
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent e) {
        // Only items with lore are checked. A line such as a grey "QuateVan-ID: gold" is split on
        // the marker to give "gold", which is stored under placed_crates.<world,x,y,z>.
        ItemStack item = e.getItemInHand();
        if (!item.hasItemMeta() || !item.getItemMeta().hasLore()) return;
        for (String line : item.getItemMeta().getLore()) {
            if (line.contains("QuateVan-ID: ")) {
                String id = line.split("QuateVan-ID: ")[1].trim();
                Location loc = e.getBlock().getLocation();
                getConfig().set("placed_crates." + locToString(loc), id);
                saveConfig();
                e.getPlayer().sendMessage(getMsg("crate-placed"));
                return;
            }
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent e) {
        // No player can break a registered crate block. Removal goes through the sneaking admin
        // left-click in onInteract.
        Location loc = e.getBlock().getLocation();
        String key = locToString(loc);
        if (getConfig().contains("placed_crates." + key)) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(getMsg("crate-break-warn"));
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        // Clicks on air have no block and are ignored.
        Block b = e.getClickedBlock();
        if (b == null) return;
        Location loc = b.getLocation();
        String key = locToString(loc);
        if (!getConfig().contains("placed_crates." + key)) return;

        // Cancelled before the hand check, so neither the main-hand nor the off-hand event opens
        // the underlying chest or shulker box. Only the main-hand event is processed, so one click
        // does not act twice.
        e.setCancelled(true);
        if (e.getHand() != EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        String id = getConfig().getString("placed_crates." + key);

        // Matches left-click actions by name, so LEFT_CLICK_BLOCK qualifies. Right clicks are
        // handled further down.
        if (e.getAction().name().contains("LEFT_CLICK")) {
            // A sneaking admin's left-click drops the registration, clears the block and returns a
            // crate item for the same id.
            if (p.isSneaking() && p.hasPermission("quatevan.admin")) {
                getConfig().set("placed_crates." + key, null);
                saveConfig();
                b.setType(Material.AIR);
                giveCrateItem(p, id);
                p.sendMessage(getMsg("crate-removed"));
            } else {
                openPreview(p, id);
            }
            return;
        }

        if (e.getAction().name().contains("RIGHT_CLICK")) {
            ItemStack keyItem = null;
            // Takes the first stack with a lore line ending in the key marker for this crate.
            // endsWith is used because the line begins with a colour code.
            for (ItemStack item : p.getInventory().getContents()) {
                if (item != null && item.hasItemMeta() && item.getItemMeta().hasLore()) {
                    for (String line : item.getItemMeta().getLore()) {
                        if (line.endsWith("QuateVan-Key-ID: " + id)) {
                            keyItem = item;
                            break;
                        }
                    }
                }
                if (keyItem != null) break;
            }

            if (keyItem == null) {
                p.sendMessage(getMsg("no-key"));
                return;
            }

            // Opening sound
            p.playSound(p.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.0f);

            // Weighted random reward selection
            List<Integer> validSlots = new ArrayList<>();
            List<Double> chances = new ArrayList<>();
            double totalChance = 0;

            for (int i = 0; i < 45; i++) {
                if (getConfig().getItemStack("crates." + id + ".rewards." + i) != null) {
                    double chance = getConfig().getDouble("crates." + id + ".chances." + i, 0.0);
                    if (chance > 0) {
                        validSlots.add(i);
                        chances.add(chance);
                        totalChance += chance;
                    }
                }
            }

            // Returns before the key is used, so a crate with no weighted rewards does not take a
            // key.
            if (totalChance <= 0 || validSlots.isEmpty()) {
                p.sendMessage(getMsg("no-rewards"));
                return;
            }
            // Uses up one key from the found stack; a stack of 1 goes to 0 and is removed.
            keyItem.setAmount(keyItem.getAmount() - 1);

            // roll falls in [0, total). With weights 50, 30 and 20 and a draw of 0.63, roll is 63:
            // the running sum 50 is too small and 80 is not, so the second reward's slot wins.
            double roll = new Random().nextDouble() * totalChance;
            double sum = 0;
            int wonSlot = -1;
            for (int i = 0; i < validSlots.size(); i++) {
                sum += chances.get(i);
                if (roll <= sum) {
                    wonSlot = validSlots.get(i);
                    break;
                }
            }

            if (wonSlot != -1) {
                // The item is read fresh from the config and handed over; a leftover that does not
                // fit is dropped at the player.
                ItemStack wonItem = getConfig().getItemStack("crates." + id + ".rewards." + wonSlot);
                boolean broadcast = getConfig().getBoolean("crates." + id + ".broadcasts." + wonSlot, false);
                if (wonItem != null) {
                    giveOrDrop(p, wonItem);
                    String cName = getConfig().getString("crates." + id + ".name", id);
                    p.sendMessage(getMsg("reward-won").replace("%crate_name%", ChatColor.translateAlternateColorCodes('&', cName)));

                    // Broadcasting to the whole server only happens when this reward's flag is on.
                    if (broadcast) {
                        String bcMsg = getMsg("reward-broadcast")
                                .replace("%player%", p.getName())
                                .replace("%crate_name%", ChatColor.translateAlternateColorCodes('&', cName));
                        Bukkit.broadcastMessage(bcMsg);
                    }
                }
            }
        }
    }

    /**
     * Builds keys such as "world,10,64,-3" from block coordinates, so any point inside a block
     * maps to the same key. Commas join the parts because a dot would split the placed_crates
     * config path.
     */
    private String locToString(Location loc) {
        return loc.getWorld().getName() + "," + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }
}
