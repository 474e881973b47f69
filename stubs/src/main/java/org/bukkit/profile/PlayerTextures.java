// Stand-in (stubs/): Bukkit's PlayerTextures, only the skin.
package org.bukkit.profile;

import java.net.URL;

/**
 * Bukkit's interface also holds the cape and skin model.
 */
public class PlayerTextures {
	private URL skin;

	public URL getSkin() { return skin; }
	public void setSkin(URL skin) { this.skin = skin; }
}
