// Stand-in (stubs/): Bukkit's InventoryHolder.
package org.bukkit.inventory;

public interface InventoryHolder {
	Inventory getInventory();
}
