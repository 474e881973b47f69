// Stand-in (stubs/): Bukkit's BlockExplodeEvent.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.*;

public class BlockExplodeEvent extends Event implements Cancellable {
	private boolean cancelled;
	private final Block block;
	private final List<Block> blocks;

	public BlockExplodeEvent(Block block, List<Block> blocks) { this.block = block; this.blocks = blocks; }

	public Block getBlock() { return block; }
	public List<Block> blockList() { return blocks; }

	@Override public boolean isCancelled() { return cancelled; }
	@Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
