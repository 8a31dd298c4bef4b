// Stand-in for the Bukkit API: slots of item stacks; a stack used up to amount 0 is gone, as in the game.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        if (items[slot] != null && items[slot].getAmount() <= 0) items[slot] = null;
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null ? null : item.clone();
    }

    public ItemStack[] getContents() {
        for (int i = 0; i < items.length; i++) getItem(i);
        return items.clone();
    }

    /** Fills stacks of the same item up to 64, then empty slots; what doesn't fit is returned, as in the game. */
    public HashMap<Integer, ItemStack> addItem(ItemStack item) {
        int left = item.getAmount();
        for (int i = 0; i < items.length && left > 0; i++) {
            if (item.isSimilar(getItem(i))) {
                int put = Math.max(0, Math.min(left, 64 - items[i].getAmount()));
                items[i].setAmount(items[i].getAmount() + put);
                left -= put;
            }
        }
        for (int i = 0; i < items.length && left > 0; i++) {
            if (getItem(i) == null) {
                setItem(i, item);
                items[i].setAmount(Math.min(left, 64));
                left -= items[i].getAmount();
            }
        }
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        if (left > 0) {
            leftover.put(0, item.clone());
            leftover.get(0).setAmount(left);
        }
        return leftover;
    }
}
