// Stand-in (stubs/): Bukkit's Inventory as a concrete class; an item whose amount fell to 0 counts as an empty slot.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Bukkit's Inventory is an interface; here it is a class built from holder, size and title.
 */
public class Inventory {
	private final InventoryHolder holder;
	private final ItemStack[] slots;
	final String title;

	public Inventory(InventoryHolder holder, int size, String title) {
		this.holder = holder;
		this.slots = new ItemStack[size];
		this.title = title;
	}

	public InventoryHolder getHolder() { return holder; }
	public int getSize() { return slots.length; }

	public ItemStack getItem(int index) {
		ItemStack s = slots[index];
		return s == null || s.getType().isAir() || s.getAmount() <= 0 ? null : s;
	}

	/** Stores a copy. */
	public void setItem(int index, ItemStack item) {
		slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
	}

	public ItemStack[] getContents() {
		ItemStack[] out = new ItemStack[slots.length];
		for (int i = 0; i < out.length; i++) out[i] = getItem(i);
		return out;
	}

	public ItemStack[] getStorageContents() { return getContents(); }

	/** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
	public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
		HashMap<Integer, ItemStack> left = new HashMap<>();
		for (int n = 0; n < items.length; n++) {
			ItemStack item = items[n];
			if (item == null) throw new IllegalArgumentException("Item cannot be null");
			int amount = item.getAmount(), max = item.getMaxStackSize();
			for (int i = 0; i < slots.length && amount > 0; i++) {
				ItemStack s = getItem(i);
				if (s != null && s.getAmount() < max && s.isSimilar(item)) {
					int add = Math.min(amount, max - s.getAmount());
					s.setAmount(s.getAmount() + add);
					amount -= add;
				}
			}
			for (int i = 0; i < slots.length && amount > 0; i++) {
				if (getItem(i) != null) continue;
				slots[i] = item.clone();
				slots[i].setAmount(Math.min(amount, max));
				amount -= slots[i].getAmount();
			}
			if (amount > 0) {
				ItemStack rest = item.clone();
				rest.setAmount(amount);
				left.put(n, rest);
			}
		}
		return left;
	}
}
