// Stand-in (stubs/): Bukkit's World as a concrete class: changed blocks, spawner mobs, chunk load state, dropped items.
package org.bukkit;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.bukkit.block.Block;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;

public class World {
	private final String name;
	private final Map<String, Material> blocks = new HashMap<>();
	private final Map<String, EntityType> spawned = new HashMap<>();
	private final Set<String> unloadedChunks = new HashSet<>();
	private final List<Item> items = new ArrayList<>();

	public World(String name) { this.name = name; }

	public String getName() { return name; }
	public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
	public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }
	/**
	 * Every chunk counts as loaded until setChunkLoaded marks it otherwise, unlike a real server,
	 * where only chunks in use are loaded.
	 */
	public boolean isChunkLoaded(int x, int z) { return !unloadedChunks.contains(x + "," + z); }

	public Item dropItem(Location location, ItemStack item) {
		Item dropped = new Item(location, item);
		items.add(dropped);
		return dropped;
	}

	/**
	 * Drops at exactly the given location, like dropItem; Bukkit's dropItemNaturally adds a small
	 * random offset.
	 */
	public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

	@Override public String toString() { return name; }

	// ---- stand-in only ----

	public Material typeAt(int x, int y, int z) { return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR); }

	/** Sets a block; a changed block loses its spawner mob. */
	public void setTypeAt(int x, int y, int z, Material type) {
		String key = x + "," + y + "," + z;
		if (typeAt(x, y, z) == type) return;
		spawned.remove(key);
		if (type.isAir()) blocks.remove(key); else blocks.put(key, type);
	}

	public EntityType spawnedAt(int x, int y, int z) { return spawned.get(x + "," + y + "," + z); }

	public void setSpawnedAt(int x, int y, int z, EntityType type) {
		if (type == null) spawned.remove(x + "," + y + "," + z); else spawned.put(x + "," + y + "," + z, type);
	}

	public void setChunkLoaded(int x, int z, boolean loaded) {
		if (loaded) unloadedChunks.remove(x + "," + z); else unloadedChunks.add(x + "," + z);
	}

	/** The dropped item entities lying in this world (live list). */
	public List<Item> droppedItems() { return items; }

	/** Saves the changed blocks as lines "x y z MATERIAL [MOB]". */
	public void save(File file) throws IOException {
		if (blocks.isEmpty() && !file.exists()) return;
		List<String> lines = new ArrayList<>();
		blocks.forEach((k, m) -> lines.add(k.replace(',', ' ') + " " + m + (spawned.containsKey(k) ? " " + spawned.get(k) : "")));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), lines);
	}

	public void load(File file) throws IOException {
		if (!file.isFile()) return;
		for (String line : Files.readAllLines(file.toPath())) {
			String[] p = line.trim().split(" ");
			int x = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]), z = Integer.parseInt(p[2]);
			setTypeAt(x, y, z, Material.valueOf(p[3]));
			if (p.length > 4) setSpawnedAt(x, y, z, EntityType.valueOf(p[4]));
		}
	}
}
