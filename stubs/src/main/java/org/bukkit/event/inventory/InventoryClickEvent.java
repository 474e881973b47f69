// Stand-in (stubs/): Bukkit's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.inventory.*;

public class InventoryClickEvent extends Event implements Cancellable {
	private boolean cancelled;
	private final InventoryView view;
	private final int rawSlot;
	private final ClickType click;

	/**
	 * Bukkit's constructor also takes a SlotType and an InventoryAction, which this one lacks.
	 */
	public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) { this.view = view; this.rawSlot = rawSlot; this.click = click; }

	public InventoryView getView() { return view; }
	public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
	public int getRawSlot() { return rawSlot; }
	public int getSlot() { return view.convertSlot(rawSlot); }
	public ClickType getClick() { return click; }
	public boolean isShiftClick() { return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT; }
	public boolean isRightClick() { return click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT; }
	public boolean isLeftClick() { return click == ClickType.LEFT || click == ClickType.SHIFT_LEFT; }
	/**
	 * Typed Player here; Bukkit's getWhoClicked returns a HumanEntity.
	 */
	public Player getWhoClicked() { return view.getPlayer(); }

	@Override public boolean isCancelled() { return cancelled; }
	@Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
