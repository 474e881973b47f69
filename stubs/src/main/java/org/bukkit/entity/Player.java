// Stand-in (stubs/): Bukkit's Player as a concrete class holding the stand-in's player state.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.*;

public class Player implements CommandSender, OfflinePlayer, InventoryHolder {
	private final Server server;
	private final String name;
	private final UUID uuid;
	private final PlayerInventory inventory = new PlayerInventory(this);
	private final InventoryView ownView;
	private final Map<String, Boolean> permissions = new HashMap<>();
	private final List<String> messages = new ArrayList<>();
	private Location location;
	private GameMode gameMode = GameMode.SURVIVAL;
	private boolean sneaking, op, online;
	private int experience;
	private InventoryView menu;

	public Player(Server server, String name, Location location) {
		this.server = server;
		this.name = name;
		this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		this.location = location.clone();
		this.ownView = new InventoryView(new Inventory(this, 5, "Crafting"), inventory, this);
	}

	@Override public String getName() { return name; }
	@Override public UUID getUniqueId() { return uuid; }
	@Override public PlayerInventory getInventory() { return inventory; }
	public Location getLocation() { return location.clone(); }
	public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
	public World getWorld() { return location.getWorld(); }
	public boolean isOnline() { return online; }
	public boolean isOp() { return op; }
	public void setOp(boolean op) { this.op = op; }
	public GameMode getGameMode() { return gameMode; }
	public void setGameMode(GameMode mode) { gameMode = mode; }
	public boolean isSneaking() { return sneaking; }
	public void setSneaking(boolean sneak) { sneaking = sneak; }
	/**
	 * No teleport event fires and it always succeeds; in Bukkit a cancelled PlayerTeleportEvent
	 * makes it return false.
	 */
	public boolean teleport(Location to) { location = to.clone(); return true; }
	public void giveExp(int amount) { experience += amount; }
	public int getTotalExperience() { return experience; }
	/**
	 * Always true here; Bukkit gives false for a player hidden with hidePlayer.
	 */
	public boolean canSee(Player other) { return true; }

	@Override public void sendMessage(String message) {
		if (message == null) return;
		messages.add(message);
		server.print("[to " + name + "] " + Server.plain(message));
	}

	/** Explicit grants/denials first, then the plugin.yml default (true, false, op, not op); unknown nodes need op. */
	@Override public boolean hasPermission(String node) {
		String n = node.toLowerCase(Locale.ROOT);
		Boolean set = permissions.get(n);
		if (set != null) return set;
		return switch (server.permissionDefaults().getOrDefault(n, "op")) {
			case "true" -> true;
			case "false" -> false;
			case "not op" -> !op;
			default -> op;
		};
	}

	public InventoryView getOpenInventory() { return menu != null ? menu : ownView; }

	public InventoryView openInventory(Inventory inventory) {
		// No InventoryOpenEvent fires here, so opening always succeeds; in Bukkit a cancelled
		// event makes openInventory return null.
		menu = new InventoryView(inventory, this.inventory, this);
		return menu;
	}

	public void closeInventory() { menu = null; }

	// ---- stand-in only ----

	public void setOnline(boolean online) { this.online = online; }
	public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(Locale.ROOT), value); }
	public List<String> messages() { return messages; }
	/** The open menu's view, or null when none is open. */
	public InventoryView menu() { return menu; }

	@Override public String toString() { return "Player{" + name + "}"; }
}
