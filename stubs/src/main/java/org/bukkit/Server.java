// Stand-in (stubs/): Bukkit's Server as a concrete class holding the stand-in's state (worlds, players, managers, console output).
package org.bukkit;

import java.io.*;
import java.util.*;
import java.util.logging.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final PluginManager pluginManager = new PluginManager(this);
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final ServicesManager servicesManager = new ServicesManager();
	private final Map<String, World> worlds = new LinkedHashMap<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final Map<String, String> permissionDefaults = new HashMap<>();
	private final List<String> output = new ArrayList<>();
	private final Logger logger = newLogger("Server");

	public PluginManager getPluginManager() { return pluginManager; }
	public BukkitScheduler getScheduler() { return scheduler; }
	public ServicesManager getServicesManager() { return servicesManager; }
	public Logger getLogger() { return logger; }
	/**
	 * The name is looked up exactly as given, so case matters here; CraftBukkit matches world
	 * names case-insensitively.
	 */
	public World getWorld(String name) { return worlds.get(name); }

	public Collection<? extends Player> getOnlinePlayers() {
		return players.values().stream().filter(Player::isOnline).toList();
	}

	public Player getPlayerExact(String name) {
		for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
		return null;
	}

	public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

	public Inventory createInventory(InventoryHolder owner, int size, String title) {
		if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54: " + size);
		return new Inventory(owner, size, title);
	}

	public PlayerProfile createPlayerProfile(UUID uniqueId, String name) { return new PlayerProfile(uniqueId, name); }

	// ---- stand-in only ----

	public Map<String, World> worlds() { return worlds; }
	public Map<String, Player> players() { return players; }
	public Map<String, PluginCommand> commands() { return commands; }
	/** plugin.yml permission defaults: "true", "false", "op" or "not op". */
	public Map<String, String> permissionDefaults() { return permissionDefaults; }

	public void print(String line) {
		synchronized (output) {
			output.add(line);
			System.out.println(line);
		}
	}

	public List<String> output() {
		synchronized (output) { return new ArrayList<>(output); }
	}

	public static String plain(String s) { return s == null ? null : s.replaceAll("§[0-9A-FK-ORXa-fk-orx]", ""); }

	/** A logger whose records are printed as "[name] LEVEL: message". */
	public Logger newLogger(String name) {
		Logger l = new Logger(name, null) {};
		l.setUseParentHandlers(false);
		l.addHandler(new Handler() {
			@Override public void publish(LogRecord r) {
				print("[" + name + "] " + r.getLevel().getName() + ": " + new SimpleFormatter().formatMessage(r));
				if (r.getThrown() != null) {
					StringWriter w = new StringWriter();
					r.getThrown().printStackTrace(new PrintWriter(w));
					for (String line : w.toString().split("\\R")) print(line);
				}
			}
			@Override public void flush() {}
			@Override public void close() {}
		});
		return l;
	}
}
