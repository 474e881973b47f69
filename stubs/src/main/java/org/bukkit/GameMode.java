// Stand-in (stubs/): Bukkit's GameMode.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
