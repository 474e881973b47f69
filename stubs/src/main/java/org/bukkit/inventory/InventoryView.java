// Stand-in (stubs/): Bukkit's InventoryView as a concrete class: a top inventory over the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/**
 * Built here from two inventories and a player; Bukkit's InventoryView cannot be constructed this
 * way.
 */
public class InventoryView {
	private final Inventory top, bottom;
	private final Player player;

	public InventoryView(Inventory top, Inventory bottom, Player player) { this.top = top; this.bottom = bottom; this.player = player; }

	public Inventory getTopInventory() { return top; }
	public Inventory getBottomInventory() { return bottom; }
	public String getTitle() { return top.title; }
	public Player getPlayer() { return player; }

	public Inventory getInventory(int rawSlot) {
		if (rawSlot < 0) return null;
		if (rawSlot < top.getSize()) return top;
		return rawSlot < top.getSize() + bottom.getSize() ? bottom : null;
	}

	/** Raw slot to the slot of its inventory: after the top come the player's slots 9-35, then the hotbar 0-8. */
	public int convertSlot(int rawSlot) {
		int s = rawSlot - top.getSize();
		return s < 0 ? rawSlot : s < 27 ? s + 9 : s - 27;
	}
}
