// Stand-in (stubs/): Bukkit's PluginManager as a concrete class: plug-ins by name, enable/disable, event handlers.
package org.bukkit.plugin;

import java.lang.reflect.*;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private record Handler(Listener listener, Plugin plugin, Method method, EventPriority priority, boolean ignoreCancelled) {}

	private final Server server;
	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final Map<Class<?>, List<Handler>> handlers = new HashMap<>();
	private final Set<Plugin> disabling = new HashSet<>();

	public PluginManager(Server server) { this.server = server; }

	public Plugin getPlugin(String name) { return plugins.get(name); }
	public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

	public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

	public void enablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) return;
		plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
		((JavaPlugin) plugin).setEnabled(true);
		try {
			plugin.onEnable();
		} catch (Throwable t) {
			server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
			disablePlugin(plugin);
		}
	}

	/** onDisable, then its tasks, listeners and services go; isEnabled is false at the end. */
	public void disablePlugin(Plugin plugin) {
		if (!plugin.isEnabled() || !disabling.add(plugin)) return;
		try {
			plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
			// isEnabled still reads true during onDisable here; Bukkit sets it false before
			// calling onDisable.
			plugin.onDisable();
		} catch (Throwable t) {
			server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
		} finally {
			server.getScheduler().cancelTasks(plugin);
			unregister(null, plugin);
			server.getServicesManager().unregisterAll(plugin);
			((JavaPlugin) plugin).setEnabled(false);
			disabling.remove(plugin);
		}
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " tried to register a listener while disabled");
		// Only public methods; Bukkit also scans the listener class's declared non-public methods.
		for (Method m : listener.getClass().getMethods()) {
			EventHandler h = m.getAnnotation(EventHandler.class);
			if (h == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
			m.setAccessible(true);
			handlers.computeIfAbsent(m.getParameterTypes()[0], k -> new ArrayList<>())
					.add(new Handler(listener, plugin, m, h.priority(), h.ignoreCancelled()));
		}
	}

	/** Stand-in only: drops the handlers of that listener, or of that plug-in (null matches nothing). */
	public void unregister(Listener listener, Plugin plugin) {
		handlers.values().forEach(l -> l.removeIf(h -> h.listener == listener || h.plugin == plugin));
	}

	/** Runs the handlers of exactly this event class, LOWEST to MONITOR. */
	public void callEvent(Event event) {
		List<Handler> list = new ArrayList<>(handlers.getOrDefault(event.getClass(), List.of()));
		list.sort(Comparator.comparing(Handler::priority));
		for (Handler h : list) {
			// Handlers of a disabled plug-in still run here; Bukkit skips them.
			if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
			try {
				h.method.invoke(h.listener, event);
			} catch (InvocationTargetException | IllegalAccessException e) {
				Throwable cause = e instanceof InvocationTargetException i ? i.getCause() : e;
				server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), cause);
			}
		}
	}
}
