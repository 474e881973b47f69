// Stand-in (stubs/): Bukkit's PlayerProfile as a concrete class.
package org.bukkit.profile;

import java.util.Objects;
import java.util.UUID;

/**
 * Bukkit's PlayerProfile is an interface obtained from Bukkit.createPlayerProfile; here clone,
 * equals and hashCode cover only the skin texture.
 */
public class PlayerProfile implements Cloneable {
	private final UUID uniqueId;
	private final String name;
	private PlayerTextures textures = new PlayerTextures();

	public PlayerProfile(UUID uniqueId, String name) {
		if (uniqueId == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Either the UUID or the name must be set");
		this.uniqueId = uniqueId;
		this.name = name;
	}

	public UUID getUniqueId() { return uniqueId; }
	public String getName() { return name; }
	public PlayerTextures getTextures() { return textures; }

	private String skin() { return String.valueOf(textures.getSkin()); }

	@Override public PlayerProfile clone() {
		PlayerProfile p = new PlayerProfile(uniqueId, name);
		p.textures.setSkin(textures.getSkin());
		return p;
	}

	// URLs are compared as text: URL.equals would resolve host names.
	@Override public boolean equals(Object o) {
		return o instanceof PlayerProfile p && Objects.equals(p.uniqueId, uniqueId) && Objects.equals(p.name, name) && p.skin().equals(skin());
	}

	@Override public int hashCode() { return Objects.hash(uniqueId, name, skin()); }
}
