// Stand-in (stubs/): Bukkit's CreatureSpawnEvent.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.event.*;

public class CreatureSpawnEvent extends Event implements Cancellable {
	private boolean cancelled;
	/**
	 * Only seven reasons here; Bukkit's SpawnReason has many more.
	 */
	public enum SpawnReason { NATURAL, JOCKEY, MOUNT, SPAWNER, SPAWNER_EGG, CUSTOM, DEFAULT }

	private final Location location;
	private final SpawnReason reason;

	public CreatureSpawnEvent(Location location, SpawnReason reason) { this.location = location; this.reason = reason; }

	public Location getLocation() { return location.clone(); }
	public SpawnReason getSpawnReason() { return reason; }

	@Override public boolean isCancelled() { return cancelled; }
	@Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
