// Stand-in (stubs/): Bukkit's CreatureSpawner, a snapshot of a spawner block and its mob.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public class CreatureSpawner extends BlockState {
	private EntityType spawnedType;

	public CreatureSpawner(Block block) {
		super(block);
		spawnedType = block.getWorld().spawnedAt(block.getX(), block.getY(), block.getZ());
	}

	public EntityType getSpawnedType() { return spawnedType; }
	public void setSpawnedType(EntityType type) { spawnedType = type; }

	@Override protected void apply() {
		Block b = getBlock();
		b.getWorld().setSpawnedAt(b.getX(), b.getY(), b.getZ(), spawnedType);
	}
}
