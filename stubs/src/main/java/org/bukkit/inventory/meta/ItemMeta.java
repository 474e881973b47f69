// Stand-in (stubs/): Bukkit's ItemMeta as a concrete class: name, lore, flags, persistent data.
package org.bukkit.inventory.meta;

import java.util.*;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
	private String displayName;
	private List<String> lore;
	private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
	private PersistentDataContainer data = new PersistentDataContainer();

	public boolean hasDisplayName() { return displayName != null; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String name) { displayName = name; }
	public boolean hasLore() { return lore != null; }
	public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
	public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
	public void addItemFlags(ItemFlag... flags) { Collections.addAll(this.flags, flags); }
	public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }
	public PersistentDataContainer getPersistentDataContainer() { return data; }

	public boolean isBlank() { return displayName == null && lore == null && flags.isEmpty() && data.isEmpty(); }

	protected List<Object> state() { return Arrays.asList(displayName, lore, flags, data); }

	@Override public ItemMeta clone() {
		try {
			ItemMeta m = (ItemMeta) super.clone();
			m.lore = lore == null ? null : new ArrayList<>(lore);
			m.flags = EnumSet.copyOf(flags);
			m.data = data.copy();
			return m;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && state().equals(((ItemMeta) o).state()); }
	@Override public int hashCode() { return state().hashCode(); }
	@Override public String toString() { return getClass().getSimpleName() + state(); }
}
