// Stand-in (stubs/): Bukkit's EventPriority, in calling order.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
