// Stand-in (stubs/): Bukkit's ItemStack: material, amount and an optional meta, compared by material and meta.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.*;

public class ItemStack implements Cloneable {
	private Material type;
	private int amount;
	private ItemMeta meta;

	public ItemStack(Material type) { this(type, 1); }
	public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

	public Material getType() { return type; }
	public int getAmount() { return amount; }
	public void setAmount(int amount) { this.amount = amount; }
	public int getMaxStackSize() { return type.getMaxStackSize(); }

	public ItemMeta getItemMeta() {
		if (type.isAir()) return null;
		if (meta != null) return meta.clone();
		return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
	}

	/**
	 * Always true here, even for a meta that does not suit the material, where Bukkit first
	 * converts the meta or returns false.
	 */
	public boolean setItemMeta(ItemMeta meta) {
		this.meta = meta == null ? null : meta.clone();
		return true;
	}

	public boolean hasItemMeta() { return meta != null && !meta.isBlank(); }

	public boolean isSimilar(ItemStack other) {
		return other != null && other.type == type && Objects.equals(realMeta(), other.realMeta());
	}

	private ItemMeta realMeta() { return hasItemMeta() ? meta : null; }

	@Override public ItemStack clone() {
		try {
			ItemStack s = (ItemStack) super.clone();
			s.meta = meta == null ? null : meta.clone();
			return s;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
	@Override public int hashCode() { return Objects.hash(type, amount, realMeta()); }
	@Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
