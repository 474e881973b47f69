// Stand-in (stubs/): Bukkit's PluginDescriptionFile: name, main, version, softdepend, commands and permission defaults of a plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
	private final String name, version, main;
	private final List<String> softDepend = new ArrayList<>();
	private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
	private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

	public PluginDescriptionFile(String name, String version, String main) { this.name = name; this.version = version; this.main = main; }

	@SuppressWarnings("unchecked")
	public PluginDescriptionFile(Reader reader) {
		Object doc = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
		if (!(doc instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null)
			throw new IllegalArgumentException("plugin.yml needs a name and a main class");
		// Taken as is; Bukkit checks the name's characters and turns spaces into underscores.
		name = map.get("name").toString();
		main = map.get("main").toString();
		// A missing version gives the text null here; Bukkit rejects the file.
		version = String.valueOf(map.get("version"));
		if (map.get("softdepend") instanceof List<?> l) l.forEach(o -> softDepend.add(String.valueOf(o)));
		if (map.get("commands") instanceof Map<?, ?> c)
			c.forEach((k, v) -> commands.put(k.toString(), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
		if (map.get("permissions") instanceof Map<?, ?> p) p.forEach((k, v) -> {
			Object d = v instanceof Map<?, ?> m ? m.get("default") : null;
			String s = d == null ? "op" : d.toString().trim().toLowerCase(Locale.ROOT);
			// Unknown defaults become op here, where Bukkit rejects them; spellings like
			// notoperator also become op.
			permissionDefaults.put(k.toString().toLowerCase(Locale.ROOT), switch (s) {
				case "true", "false" -> s;
				case "not op", "notop", "!op" -> "not op";
				default -> "op";
			});
		});
	}

	public String getName() { return name; }
	public String getVersion() { return version; }
	public String getMain() { return main; }
	public String getFullName() { return name + " v" + version; }
	public List<String> getSoftDepend() { return softDepend; }
	public Map<String, Map<String, Object>> getCommands() { return commands; }

	/** Stand-in only: permission node -> "true", "false", "op" or "not op". */
	public Map<String, String> permissionDefaults() { return permissionDefaults; }
}
