// Stand-in (stubs/): Bukkit's MemorySection: ordered keys, paths split by the root's separator, block comments per key.
package org.bukkit.configuration;

import java.util.*;

public class MemorySection implements ConfigurationSection {
	private static final class Entry {
		Object value;
		List<String> comments = List.of();
		Entry(Object value) { this.value = value; }
	}

	private final Map<String, Entry> map = new LinkedHashMap<>();
	private final MemorySection root;

	protected MemorySection() { root = this; }
	protected MemorySection(MemorySection root) { this.root = root; }

	/** The root's path separator; YamlConfiguration reads it from its options. */
	protected char pathSeparator() { return root == this ? '.' : root.pathSeparator(); }

	private Entry entry(String path) {
		MemorySection s = this;
		char sep = pathSeparator();
		for (int i; (i = path.indexOf(sep)) >= 0; path = path.substring(i + 1)) {
			Entry e = s.map.get(path.substring(0, i));
			if (e == null || !(e.value instanceof MemorySection m)) return null;
			s = m;
		}
		return s.map.get(path);
	}

	@Override public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

	@Override public Map<String, Object> getValues(boolean deep) {
		Map<String, Object> out = new LinkedHashMap<>();
		collect(out, "", deep);
		return out;
	}

	private void collect(Map<String, Object> out, String prefix, boolean deep) {
		map.forEach((k, e) -> {
			out.put(prefix + k, e.value);
			if (deep && e.value instanceof MemorySection m) m.collect(out, prefix + k + pathSeparator(), true);
		});
	}

	@Override public boolean contains(String path) { return get(path) != null; }
	@Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
	@Override public Object get(String path) { return get(path, null); }

	/**
	 * Only this section's own values are read; Bukkit also falls back to the root's defaults,
	 * which this stub lacks.
	 */
	@Override public Object get(String path, Object def) {
		Entry e = entry(path);
		return e == null ? def : e.value;
	}

	/** null removes; missing sections are created; a Map or section becomes a section (a copy). */
	@Override public void set(String path, Object value) {
		int i = path.indexOf(pathSeparator());
		if (i >= 0) {
			String head = path.substring(0, i);
			Entry e = map.get(head);
			if (e == null || !(e.value instanceof MemorySection)) {
				if (value == null) return;
				if (e == null) map.put(head, e = new Entry(null));
				e.value = new MemorySection(root);
			}
			((MemorySection) e.value).set(path.substring(i + 1), value);
			return;
		}
		if (value == null) {
			map.remove(path);
			return;
		}
		// A Map or section is copied into a new section here; Bukkit's set stores the given object
		// as it is.
		if (value instanceof ConfigurationSection || value instanceof Map) {
			MemorySection s = new MemorySection(root);
			Map<?, ?> m = value instanceof ConfigurationSection c ? c.getValues(false) : (Map<?, ?>) value;
			m.forEach((k, v) -> s.set(String.valueOf(k), v));
			value = s;
		}
		Entry e = map.get(path);
		if (e == null) map.put(path, new Entry(value)); else e.value = value;
	}

	@Override public ConfigurationSection getConfigurationSection(String path) {
		return get(path) instanceof ConfigurationSection c ? c : null;
	}

	@Override public String getString(String path) { return getString(path, null); }

	@Override public String getString(String path, String def) {
		Object v = get(path);
		return v == null || v instanceof ConfigurationSection ? def : v.toString();
	}

	@Override public int getInt(String path) { return getInt(path, 0); }
	@Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
	@Override public long getLong(String path) { return getLong(path, 0); }
	@Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
	@Override public double getDouble(String path) { return getDouble(path, 0); }
	@Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
	@Override public boolean getBoolean(String path) { return getBoolean(path, false); }
	@Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

	@Override public List<String> getStringList(String path) {
		List<String> out = new ArrayList<>();
		if (get(path) instanceof List<?> list)
			for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
		return out;
	}

	@Override public List<String> getComments(String path) {
		Entry e = entry(path);
		return e == null ? List.of() : Collections.unmodifiableList(e.comments);
	}

	@Override public void setComments(String path, List<String> comments) {
		Entry e = entry(path);
		if (e != null) e.comments = comments == null ? List.of() : new ArrayList<>(comments);
	}

}
