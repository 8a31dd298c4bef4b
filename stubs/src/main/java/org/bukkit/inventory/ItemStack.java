// Stand-in for the Bukkit API: a stack of one material with its meta; saved in YAML as a map.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean hasItemMeta() {
        return !metaMap().isEmpty();
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && metaMap().equals(other.metaMap());
    }

    private Map<String, Object> metaMap() {
        return meta == null ? Map.of() : meta.serialize();
    }

    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", "org.bukkit.inventory.ItemStack");
        map.put("type", type.name());
        map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", metaMap());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<?, ?> map) {
        // Requires an "amount" key, unlike Bukkit, which writes no amount for a stack of one and
        // reads a missing one as 1; of the meta, only display name and lore are restored.
        ItemStack item = new ItemStack(Material.matchMaterial((String) map.get("type")), (Integer) map.get("amount"));
        Map<?, ?> saved = (Map<?, ?>) map.get("meta");
        if (saved != null) {
            ItemMeta meta = new ItemMeta();
            meta.setDisplayName((String) saved.get("display-name"));
            meta.setLore((List<String>) saved.get("lore"));
            item.setItemMeta(meta);
        }
        return item;
    }
}
