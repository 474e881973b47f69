// Stand-in (stubs/): Bukkit's EntityExplodeEvent.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.*;

public class EntityExplodeEvent extends Event implements Cancellable {
	private boolean cancelled;
	private final Location location;
	private final List<Block> blocks;

	/**
	 * No exploding entity or yield here; Bukkit's constructor takes both.
	 */
	public EntityExplodeEvent(Location location, List<Block> blocks) { this.location = location; this.blocks = blocks; }

	public Location getLocation() { return location.clone(); }
	public List<Block> blockList() { return blocks; }

	@Override public boolean isCancelled() { return cancelled; }
	@Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
