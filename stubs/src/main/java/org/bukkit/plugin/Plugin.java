// Stand-in (stubs/): Bukkit's Plugin, reduced to what SKSpawners and the server call.
package org.bukkit.plugin;

import java.io.*;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
	File getDataFolder();
	PluginDescriptionFile getDescription();
	Logger getLogger();
	InputStream getResource(String filename);
	void saveResource(String resourcePath, boolean replace);
	String getName();
	Server getServer();
	boolean isEnabled();
	void onEnable();
	void onDisable();
}
