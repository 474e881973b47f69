// Stand-in (stubs/): Bukkit's ClickType.
package org.bukkit.event.inventory;

/**
 * Bukkit's ClickType also has NUMBER_KEY, DOUBLE_CLICK and other values.
 */
public enum ClickType { LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, DROP, CONTROL_DROP }
