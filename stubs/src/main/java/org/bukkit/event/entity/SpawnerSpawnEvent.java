// Stand-in (stubs/): Bukkit's SpawnerSpawnEvent.
package org.bukkit.event.entity;

import org.bukkit.block.CreatureSpawner;
import org.bukkit.event.*;

public class SpawnerSpawnEvent extends Event implements Cancellable {
	private boolean cancelled;
	private final CreatureSpawner spawner;

	/**
	 * Bukkit's also takes the spawned entity; this one only the spawner.
	 */
	public SpawnerSpawnEvent(CreatureSpawner spawner) { this.spawner = spawner; }

	public CreatureSpawner getSpawner() { return spawner; }

	@Override public boolean isCancelled() { return cancelled; }
	@Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
