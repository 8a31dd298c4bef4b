// Stand-in for the Bukkit API: a block; the console prints each change of its type.
package org.bukkit.block;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;

public class Block {
    private final Location location;
    private Material type = Material.AIR;

    public Block(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        Bukkit.getServer().print("[" + location.getWorld().getName() + "] block " + location.getBlockX() + ","
                + location.getBlockY() + "," + location.getBlockZ() + " is now " + type);
    }
}
