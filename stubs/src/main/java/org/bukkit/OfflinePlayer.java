// Stand-in (stubs/): Bukkit's OfflinePlayer, reduced to what SKSpawners calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
	UUID getUniqueId();
	String getName();
}
