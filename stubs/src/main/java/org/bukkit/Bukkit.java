// Stand-in (stubs/): Bukkit's static facade, reduced to what SKSpawners and the server call.
package org.bukkit;

import java.util.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	/**
	 * Unlike Bukkit, whose setServer throws once a server is set, this stub lets each test set a
	 * new one.
	 */
	private static volatile Server server;

	private Bukkit() {}

	public static Server getServer() { return server; }

	/** Replaces any earlier server (the stand-in starts one per test). */
	public static void setServer(Server s) { server = s; }

	public static PluginManager getPluginManager() { return server.getPluginManager(); }
	public static BukkitScheduler getScheduler() { return server.getScheduler(); }
	public static ServicesManager getServicesManager() { return server.getServicesManager(); }
	public static World getWorld(String name) { return server.getWorld(name); }
	public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
	public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

	public static Inventory createInventory(InventoryHolder owner, int size, String title) {
		return server.createInventory(owner, size, title);
	}

	public static PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
		return server.createPlayerProfile(uniqueId, name);
	}
}
