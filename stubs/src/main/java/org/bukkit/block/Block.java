// Stand-in (stubs/): Bukkit's Block as a concrete view of one position in a stand-in World.
package org.bukkit.block;

import org.bukkit.*;

public class Block {
	private final World world;
	private final int x, y, z;

	public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

	public World getWorld() { return world; }
	public int getX() { return x; }
	public int getY() { return y; }
	public int getZ() { return z; }
	public Material getType() { return world.typeAt(x, y, z); }
	public void setType(Material type) { world.setTypeAt(x, y, z, type); }
	public Location getLocation() { return new Location(world, x, y, z); }

	/**
	 * Only spawners get a typed state; Bukkit also types chests, hoppers and others.
	 */
	public BlockState getState() { return getType() == Material.SPAWNER ? new CreatureSpawner(this) : new BlockState(this); }
}
