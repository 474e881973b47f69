// Stand-in (stubs/): PlaceholderAPI's PlaceholderExpansion, reduced to what SKSpawners calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.*;
import org.bukkit.plugin.Plugin;
import standin.StandIn;

public abstract class PlaceholderExpansion {
	public abstract String getIdentifier();
	public abstract String getAuthor();
	public abstract String getVersion();

	public boolean persist() { return false; }

	public String onRequest(OfflinePlayer player, String params) { return null; }

	/** Registers under the identifier; false while PlaceholderAPI is not enabled or the identifier is taken. */
	public boolean register() {
		Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
		return papi != null && papi.isEnabled() && StandIn.current().expansions().putIfAbsent(getIdentifier().toLowerCase(), this) == null;
	}
}
