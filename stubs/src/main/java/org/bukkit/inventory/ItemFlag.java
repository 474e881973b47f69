// Stand-in (stubs/): Bukkit's ItemFlag, only the flags SKSpawners uses.
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ATTRIBUTES, HIDE_ENCHANTS }
