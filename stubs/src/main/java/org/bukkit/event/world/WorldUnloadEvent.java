// Stand-in (stubs/): Bukkit's WorldUnloadEvent.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.*;

public class WorldUnloadEvent extends Event implements Cancellable {
	private boolean cancelled;
	private final World world;

	public WorldUnloadEvent(World world) { this.world = world; }

	public World getWorld() { return world; }

	@Override public boolean isCancelled() { return cancelled; }
	@Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
