// Stand-in (stubs/): Bukkit's ServicesManager as a concrete class.
package org.bukkit.plugin;

import java.util.*;

public class ServicesManager {
	private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

	public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
		// No ServiceRegisterEvent is fired here, unlike Bukkit.
		providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
		providers.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
	}

	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
		Collection<RegisteredServiceProvider<T>> all = getRegistrations(service);
		return all.isEmpty() ? null : all.iterator().next();
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
		List<RegisteredServiceProvider<T>> out = new ArrayList<>();
		for (RegisteredServiceProvider<?> r : providers) if (r.getService() == service) out.add((RegisteredServiceProvider<T>) r);
		return out;
	}

	/**
	 * No ServiceUnregisterEvent either.
	 */
	public synchronized void unregisterAll(Plugin plugin) { providers.removeIf(r -> r.getPlugin() == plugin); }
}
