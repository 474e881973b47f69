/*
 * Closes open menus across the server: closeAll visits each online player through Players.each and
 * closes any view whose top inventory holder passes the filter. The filter may receive null for
 * inventories that have no holder.
 */
package net.beltaza.spawners.lib.gui;

import java.util.function.Predicate;

import net.beltaza.spawners.lib.platform.Players;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/** Hilfen fuer alle offenen Menues. */
public final class Menus {

    private Menus() {}

    /** Schliesst die Ansicht jedes Spielers, dessen oberes Inventar einem passenden Halter gehoert. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> filter) {
        Players.each(plugin, player -> {
            InventoryView view = player.getOpenInventory();
            if (view != null && filter.test(view.getTopInventory().getHolder())) player.closeInventory();
        });
    }
}
