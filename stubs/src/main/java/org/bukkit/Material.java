// Stand-in for the Bukkit API: the materials the plug-in names, and DIAMOND and IRON_INGOT to try rewards with.
package org.bukkit;

public enum Material {
    AIR, ARROW, BARREL, BARRIER, CHEST, DIAMOND, EMERALD, ENDER_CHEST, IRON_INGOT, NAME_TAG, PAPER, TRIPWIRE_HOOK,
    GRAY_DYE, LIME_DYE, RED_DYE, GRAY_STAINED_GLASS_PANE,
    WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX, LIGHT_BLUE_SHULKER_BOX, YELLOW_SHULKER_BOX,
    LIME_SHULKER_BOX, PINK_SHULKER_BOX, GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX, CYAN_SHULKER_BOX,
    PURPLE_SHULKER_BOX, BLUE_SHULKER_BOX, BROWN_SHULKER_BOX, GREEN_SHULKER_BOX, RED_SHULKER_BOX, BLACK_SHULKER_BOX;

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase().replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
