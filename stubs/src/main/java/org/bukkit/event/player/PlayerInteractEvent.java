// Stand-in (stubs/): Bukkit's PlayerInteractEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.*;

public class PlayerInteractEvent extends Event implements Cancellable {
	private boolean cancelled;
	private final Player player;
	private final Action action;
	private final ItemStack item;
	private final Block clicked;
	private final EquipmentSlot hand;

	public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, EquipmentSlot hand) {
		this.player = player; this.action = action; this.item = item; this.clicked = clicked; this.hand = hand;
	}

	public Player getPlayer() { return player; }
	public Action getAction() { return action; }
	/** The very stack in the hand, or null. */
	public ItemStack getItem() { return item; }
	public Block getClickedBlock() { return clicked; }
	public EquipmentSlot getHand() { return hand; }

	/**
	 * A plain flag here; Bukkit's cancel denies both useItemInHand and useInteractedBlock, and
	 * isCancelled reads the latter.
	 */
	@Override public boolean isCancelled() { return cancelled; }
	@Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
