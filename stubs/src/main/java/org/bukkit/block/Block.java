// Stand-in for the Bukkit API: a block; the console prints each change of its type.
package org.bukkit.block;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;

public class Block {
    private final Location location;

    public Block(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public void setType(Material type) {
        Bukkit.getServer().print("[" + location.getWorld().getName() + "] block " + location.getBlockX() + ","
                + location.getBlockY() + "," + location.getBlockZ() + " is now " + type);
    }
}
