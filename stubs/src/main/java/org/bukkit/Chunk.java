// Stand-in (stubs/): Bukkit's Chunk, reduced to what SKSpawners calls.
package org.bukkit;

/**
 * A class here, while Bukkit's Chunk is an interface.
 */
public class Chunk {
	private final World world;
	private final int x, z;

	public Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

	public World getWorld() { return world; }
	public int getX() { return x; }
	public int getZ() { return z; }
}
