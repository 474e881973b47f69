// Stand-in (stubs/): Bukkit's Command, reduced to what SKSpawners and the server call.
package org.bukkit.command;

public abstract class Command {
	private final String name;
	private String description = "", usage, permission;

	protected Command(String name) { this.name = name; this.usage = "/" + name; }

	public String getName() { return name; }
	public String getDescription() { return description; }
	public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
	public String getUsage() { return usage; }
	public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }
	public String getPermission() { return permission; }
	public void setPermission(String permission) { this.permission = permission; }

	public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

	/**
	 * The permission counts as one node here; Bukkit splits it at ';' and passes when any part is
	 * granted.
	 */
	public boolean testPermissionSilent(CommandSender target) { return permission == null || permission.isEmpty() || target.hasPermission(permission); }

	public boolean testPermission(CommandSender target) {
		if (testPermissionSilent(target)) return true;
		target.sendMessage("§cYou do not have permission to use this command.");
		return false;
	}
}
