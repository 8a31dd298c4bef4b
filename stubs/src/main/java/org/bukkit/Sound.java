// Stand-in for the Bukkit API: the one sound the plug-in plays.
package org.bukkit;

public enum Sound {
    ENTITY_GENERIC_EXPLODE
}
