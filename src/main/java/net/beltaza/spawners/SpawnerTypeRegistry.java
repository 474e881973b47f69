package net.beltaza.spawners;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.Plugin;

/**
 * The set of spawner types, keyed by id.
 *
 * One file per type in a types/ folder, so a type can be added by dropping in a
 * file and running a reload.
 */
public final class SpawnerTypeRegistry {

	private final Plugin plugin;
	private final File folder;
	/**
	 * A TreeMap, so all() and ids() come out sorted by id.
	 */
	private final Map<String, SpawnerType> types = new TreeMap<>();

	public SpawnerTypeRegistry(Plugin plugin) {
		this.plugin = plugin;
		this.folder = new File(plugin.getDataFolder(), "types");
	}

	/** Reload all type files. Returns the number of types loaded. */
	public int reload(int globalMaxStack) {
		// Cleared first, so a reload that finds no files leaves no types at all.
		types.clear();
		// Examples are copied only when the folder is missing. Deleted examples in an existing
		// folder are not restored.
		if (!folder.exists()) {
			folder.mkdirs();
			copyPackagedExamples();
		}

		// listFiles returns null when the folder is not a readable directory.
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
		if (files == null || files.length == 0) {
			plugin.getLogger().warning("No spawner types found in " + folder.getPath()
					+ " - players will not be able to receive spawners.");
			return 0;
		}

		// When two files give the same id, only the one listed last is kept, and listing order is
		// not fixed.
		Map<String, SpawnerType> loaded = new LinkedHashMap<>();
		for (File file : files) {
			SpawnerType type = SpawnerType.load(file, globalMaxStack, plugin.getLogger());
			if (type != null) loaded.put(type.id(), type);
		}
		types.putAll(loaded);
		return types.size();
	}

	/** Copy the example type files out of the jar the first time, so there is something to edit. */
	private void copyPackagedExamples() {
		for (String name : new String[]{"pig.yml", "cow.yml", "zombie.yml", "skeleton.yml",
				"creeper.yml", "blaze.yml", "iron_golem.yml"}) {
			String resource = "types/" + name;
			try (InputStream in = plugin.getResource(resource)) {
				// An example that is not packaged in the jar is skipped without a warning.
				if (in == null) continue;
				File out = new File(folder, name);
				if (!out.exists()) {
					Files.copy(in, out.toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				plugin.getLogger().warning("Could not write example spawner type "
						+ name + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Lowercased to match how load() builds ids. A null id finds nothing.
	 */
	public SpawnerType get(String id) { return id == null ? null : types.get(id.toLowerCase()); }
	/**
	 * These are live map views and change on the next reload.
	 */
	public Collection<SpawnerType> all() { return types.values(); }
	public Collection<String> ids() { return types.keySet(); }
}
