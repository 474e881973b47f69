/*
 * Cancels every click while a Menu is the top inventory, including clicks in the player's own
 * inventory below it, and hands the event to that menu; menus use clickedTopInventory to tell the
 * two apart.
 */
package net.beltaza.spawners.lib.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;

/** Reicht Klicks in einem {@link Menu} an das Menue weiter; das Item bleibt, wo es ist. */
public final class MenuListener implements Listener {

    public MenuListener(Plugin plugin) {
        // Each menu knows its plugin itself; the parameter keeps the registration uniform.
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Menu menu) {
            event.setCancelled(true);
            menu.onClick(event);
        }
    }
}
