// Stand-in for the Bukkit API: slots of item stacks; a stack used up to amount 0 is gone, as in the game.
package org.bukkit.inventory;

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

    public void addItem(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (item.isSimilar(getItem(i))) {
                items[i].setAmount(items[i].getAmount() + item.getAmount());
                return;
            }
        }
        for (int i = 0; i < items.length; i++) {
            if (getItem(i) == null) {
                setItem(i, item);
                return;
            }
        }
    }
}
