// Stand-in (stubs/): Bukkit's JavaPlugin, reduced to what SKSpawners and the server call.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private ClassLoader classLoader;
	private Logger logger;
	private volatile boolean enabled;

	/** Stand-in only: set up by the loader right after the no-arg constructor; loader is null for the built-in stand-ins. */
	public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
		this.classLoader = loader;
		this.logger = server.newLogger(description.getName());
	}

	@Override public void onEnable() {}
	@Override public void onDisable() {}

	@Override public final Server getServer() { return server; }
	@Override public final PluginDescriptionFile getDescription() { return description; }
	@Override public final String getName() { return description.getName(); }
	@Override public final File getDataFolder() { return dataFolder; }
	@Override public final Logger getLogger() { return logger; }
	@Override public final boolean isEnabled() { return enabled; }

	/**
	 * Public and only sets the flag here; Bukkit's is protected and also calls onEnable or
	 * onDisable.
	 */
	public final void setEnabled(boolean enabled) { this.enabled = enabled; }

	@Override public InputStream getResource(String filename) {
		URL url = classLoader == null ? null : classLoader.getResource(filename);
		if (url == null) return null;
		try {
			URLConnection c = url.openConnection();
			c.setUseCaches(false);
			return c.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	@Override public void saveResource(String resourcePath, boolean replace) {
		if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
		String path = resourcePath.replace('\\', '/');
		InputStream in = getResource(path);
		if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
		File out = new File(dataFolder, path);
		try (in) {
			if (out.exists() && !replace) {
				logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
				return;
			}
			out.getParentFile().mkdirs();
			Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
		}
	}

	public PluginCommand getCommand(String name) {
		// Exact name only; Bukkit lowercases it and also tries the plugin-name-prefixed form.
		PluginCommand c = server.getPluginCommand(name);
		return c != null && c.getPlugin() == this ? c : null;
	}

	/** The plug-in (loaded from a plugin.yml) whose class loader loaded that class. */
	public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
		ClassLoader cl = clazz.getClassLoader();
		for (Plugin p : Bukkit.getPluginManager().getPlugins())
			if (p instanceof JavaPlugin j && j.classLoader != null && j.classLoader == cl) return j;
		throw new IllegalArgumentException(clazz + " is not provided by a plugin");
	}

	@Override public String toString() { return description == null ? super.toString() : description.getFullName(); }
}
