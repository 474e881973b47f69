// Stand-in (stubs/): Bukkit's Item entity (a dropped stack) as a concrete class.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class Item {
	private final Location location;
	private final ItemStack stack;
	private Vector velocity = new Vector(0, 0, 0);

	public Item(Location location, ItemStack stack) { this.location = location.clone(); this.stack = stack.clone(); }

	public ItemStack getItemStack() { return stack.clone(); }
	public Location getLocation() { return location.clone(); }
	/**
	 * Only stores the vector; nothing here moves the item, unlike a running Bukkit server.
	 */
	public void setVelocity(Vector velocity) { this.velocity = velocity; }
	public Vector getVelocity() { return velocity; }
}
