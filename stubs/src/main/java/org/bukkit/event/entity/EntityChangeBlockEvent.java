// Stand-in (stubs/): Bukkit's EntityChangeBlockEvent.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.*;

public class EntityChangeBlockEvent extends Event implements Cancellable {
	private boolean cancelled;
	private final Block block;
	private final Material to;

	/**
	 * No entity or block data here, unlike Bukkit's constructor, which takes both.
	 */
	public EntityChangeBlockEvent(Block block, Material to) { this.block = block; this.to = to; }

	public Block getBlock() { return block; }
	public Material getTo() { return to; }

	@Override public boolean isCancelled() { return cancelled; }
	@Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
