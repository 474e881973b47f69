// Stand-in (stubs/): Bukkit's BlockPlaceEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event implements Cancellable {
	private boolean cancelled;
	private final Block block;
	private final ItemStack itemInHand;
	private final Player player;

	/**
	 * Unlike Bukkit's, this constructor omits the replaced state, placed-against block, canBuild
	 * and hand.
	 */
	public BlockPlaceEvent(Block block, ItemStack itemInHand, Player player) { this.block = block; this.itemInHand = itemInHand; this.player = player; }

	public Block getBlock() { return block; }
	public ItemStack getItemInHand() { return itemInHand; }
	public Player getPlayer() { return player; }

	@Override public boolean isCancelled() { return cancelled; }
	@Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
