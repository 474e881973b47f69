// Stand-in (stubs/): Bukkit's SkullMeta: an ItemMeta with an owner profile.
package org.bukkit.inventory.meta;

import java.util.*;
import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
	private PlayerProfile profile;

	public PlayerProfile getOwnerProfile() { return profile == null ? null : profile.clone(); }
	public void setOwnerProfile(PlayerProfile profile) { this.profile = profile == null ? null : profile.clone(); }

	@Override public boolean isBlank() { return super.isBlank() && profile == null; }

	@Override protected List<Object> state() {
		List<Object> s = new ArrayList<>(super.state());
		s.add(profile);
		return s;
	}

	@Override public SkullMeta clone() {
		SkullMeta m = (SkullMeta) super.clone();
		m.profile = profile == null ? null : profile.clone();
		return m;
	}
}
