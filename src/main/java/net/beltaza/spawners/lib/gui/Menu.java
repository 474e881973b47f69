/*
 * Base for chest menus bound to one viewer. A subclass supplies the title, row count, drawing and
 * click handling, and open builds the inventory with this object as its holder so that
 * MenuListener can route clicks back. open has to run first, since it creates the inventory and
 * decides whether PlaceholderAPI is used. refresh then redraws and, if PlaceholderAPI is on, runs
 * every item name and lore line through it after the menu's own placeholders.
 */
package net.beltaza.spawners.lib.gui;

import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.beltaza.spawners.lib.SKLookup;
import net.beltaza.spawners.lib.config.ConfigFile;
import net.beltaza.spawners.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Ein Kisten-Menue fuer einen Spieler; Klicks kommen ueber den {@link MenuListener}. */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    private Inventory inventory;
    /** config.yml menus.placeholderapi, beim Oeffnen gelesen. */
    private boolean placeholderApi;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    /** Baut das Inventar, zeichnet es und oeffnet es dem Betrachter. */
    public void open() {
        // Read again on every open, so a changed setting reaches menus opened later.
        placeholderApi = placeholderApiWanted();
        String title = title();
        if (placeholderApi) title = PlaceholderAPI.setPlaceholders(viewer, title);
        // The size is rows times nine; for example, three rows give 27 slots.
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title));
        refresh();
        viewer.openInventory(inventory);
    }

    /** Zeichnet neu. */
    public void refresh() {
        draw();
        if (placeholderApi) fillPlaceholderApi();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Ob der Klick im oberen Inventar (diesem Menue) lag. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        // Raw slots number the top inventory first, so in a 27-slot menu raw slot 27 is the first
        // slot of the player's own inventory and yields false; negative raw slots, such as clicks
        // outside the window, also yield false.
        return event.getRawSlot() >= 0 && event.getRawSlot() < event.getView().getTopInventory().getSize();
    }

    private boolean placeholderApiWanted() {
        Plugin papi = SKLookup.find("PlaceholderAPI");
        if (papi == null || !papi.isEnabled()) return false;
        // The config belongs to the plugin whose class loader provides the concrete menu subclass.
        Plugin owner = JavaPlugin.getProvidingPlugin(getClass());
        return ConfigFile.shared(owner, "config.yml").load(false).yaml().getBoolean("menus.placeholderapi", false);
    }

    /** Name und Lore jedes Items gehen nach unseren Platzhaltern noch durch PlaceholderAPI. */
    private void fillPlaceholderApi() {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta == null) continue;
            if (meta.hasDisplayName()) meta.setDisplayName(Text.chat(PlaceholderAPI.setPlaceholders(viewer, meta.getDisplayName())));
            if (meta.hasLore()) {
                List<String> lore = new ArrayList<>();
                for (String line : meta.getLore()) lore.add(Text.chat(PlaceholderAPI.setPlaceholders(viewer, line)));
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
    }
}
