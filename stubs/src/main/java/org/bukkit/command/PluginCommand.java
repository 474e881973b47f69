// Stand-in (stubs/): Bukkit's PluginCommand: a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.List;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
	private final Plugin owner;
	private CommandExecutor executor;
	private TabCompleter completer;

	public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }

	public Plugin getPlugin() { return owner; }
	public void setExecutor(CommandExecutor executor) { this.executor = executor; }
	public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

	@Override public boolean execute(CommandSender sender, String label, String[] args) {
		if (!owner.isEnabled()) {
			sender.sendMessage("§cCannot run /" + label + ": plugin " + owner.getName() + " is disabled.");
			return true;
		}
		if (!testPermission(sender)) return true;
		boolean ok;
		try {
			ok = executor != null && executor.onCommand(sender, this, label, args);
		} catch (Throwable t) {
			Bukkit.getServer().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), t);
			return true;
		}
		if (!ok && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
		return ok;
	}

	/** The completer's answer (the executor's when it completes), or an empty list. */
	public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
		TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
		List<String> out = null;
		try {
			if (c != null) out = c.onTabComplete(sender, this, alias, args);
		} catch (Throwable t) {
			Bukkit.getServer().getLogger().log(Level.SEVERE, "Unhandled exception tab-completing '" + alias + "' in plugin " + owner.getName(), t);
		}
		// Null becomes an empty list here; Bukkit falls back to completing online player names.
		return out != null ? out : List.of();
	}
}
