// Stand-in (stubs/): Bukkit's BlockBreakEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.*;

public class BlockBreakEvent extends Event implements Cancellable {
	private boolean cancelled;
	private final Block block;
	private final Player player;
	private boolean dropItems = true;
	private int exp;

	public BlockBreakEvent(Block block, Player player) { this.block = block; this.player = player; }

	public Block getBlock() { return block; }
	public Player getPlayer() { return player; }
	public boolean isDropItems() { return dropItems; }
	public void setDropItems(boolean dropItems) { this.dropItems = dropItems; }
	public int getExpToDrop() { return exp; }
	public void setExpToDrop(int exp) { this.exp = exp; }

	@Override public boolean isCancelled() { return cancelled; }
	@Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
