// Stand-in for the Bukkit API: the hands a click on a block can come from.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
