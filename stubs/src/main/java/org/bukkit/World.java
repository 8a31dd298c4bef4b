// Stand-in for the Bukkit API: a world is its name and the blocks that have been touched in it;
// an item dropped in it is printed.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<String, Block> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(new Location(this, x, y, z)));
    }

    /** The item lands on the ground; the console prints it. */
    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("[" + name + "] " + item.getType() + " x" + item.getAmount() + " dropped at "
                + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ());
    }
}
