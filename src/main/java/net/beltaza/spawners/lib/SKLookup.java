package net.beltaza.spawners.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class SKLookup {

    /**
     * Only static lookups; this class is not instantiated.
     */
    private SKLookup() {}

    /** Liefert null, wenn das Plugin nicht geladen ist. */
    public static Plugin find(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
