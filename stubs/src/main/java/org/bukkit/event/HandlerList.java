// Stand-in (stubs/): Bukkit's HandlerList, only unregisterAll(Listener).
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {
	public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregister(listener, null); }
}
