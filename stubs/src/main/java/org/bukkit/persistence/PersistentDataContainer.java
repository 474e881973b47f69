// Stand-in (stubs/): Bukkit's PersistentDataContainer as a concrete map of keys to values.
package org.bukkit.persistence;

import java.util.*;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
	private final Map<NamespacedKey, Object> values = new HashMap<>();

	/**
	 * Ignores the type here; Bukkit converts the value through it.
	 */
	public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, Objects.requireNonNull(value)); }

	public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
		Object v = values.get(key);
		// Another stored type gives null here; Bukkit throws IllegalArgumentException.
		return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
	}

	public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
	public boolean isEmpty() { return values.isEmpty(); }

	public PersistentDataContainer copy() {
		PersistentDataContainer c = new PersistentDataContainer();
		c.values.putAll(values);
		return c;
	}

	@Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }
	@Override public int hashCode() { return values.hashCode(); }
}
