// Stand-in (stubs/): Bukkit's PlayerInventory: 36 storage slots, 0-8 the hotbar.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
	private int held;

	/**
	 * Only the 36 storage slots; Bukkit's player inventory also holds armor and off-hand.
	 */
	public PlayerInventory(InventoryHolder owner) { super(owner, 36, "Inventory"); }

	public ItemStack getItemInMainHand() {
		ItemStack s = getItem(held);
		return s != null ? s : new ItemStack(Material.AIR);
	}

	public int getHeldItemSlot() { return held; }

	public void setHeldItemSlot(int slot) {
		if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
		held = slot;
	}
}
