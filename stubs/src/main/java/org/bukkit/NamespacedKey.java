// Stand-in (stubs/): Bukkit's NamespacedKey, reduced to what SKSpawners calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
	private final String namespace, key;

	public NamespacedKey(Plugin plugin, String key) {
		this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
		this.key = key.toLowerCase(Locale.ROOT);
		if (!namespace.matches("[a-z0-9._-]+") || !this.key.matches("[a-z0-9/._-]+"))
			throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
	}

	public String getNamespace() { return namespace; }
	public String getKey() { return key; }

	@Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
	@Override public int hashCode() { return toString().hashCode(); }
	@Override public String toString() { return namespace + ":" + key; }
}
