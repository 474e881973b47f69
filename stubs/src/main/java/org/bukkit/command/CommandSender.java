// Stand-in (stubs/): Bukkit's CommandSender, reduced to what SKSpawners calls.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);
	boolean hasPermission(String name);
	String getName();
}
