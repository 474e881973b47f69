package net.beltaza.spawners;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.spawners.lib.economy.EconomyHook;
import net.beltaza.spawners.lib.gui.Menu;
import net.beltaza.spawners.lib.gui.MenuConfig;
import net.beltaza.spawners.lib.platform.Experience;
import net.beltaza.spawners.lib.text.Text;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * The spawner status menu (main menu): status, fill level and buttons for storage, sale and XP.
 * <p>
 * Redraws happen when a change of the spawner is reported (see {@link SpawnersPlugin#refreshViewers}).
 */
public final class SpawnerMenu extends Menu implements SpawnersPlugin.SpawnerView {

    private final SpawnersPlugin plugin;

    private final SpawnerType type;
    private final MenuConfig config;
    private VirtualSpawner spawner;

    public SpawnerMenu(Player viewer, SpawnersPlugin plugin, VirtualSpawner spawner, SpawnerType type) {
        super(viewer);
        this.plugin = plugin;
        this.spawner = spawner;
        this.type = type;
        // The config reference is taken once, and the open menu keeps using it until it closes.
        this.config = plugin.mainMenuConfig();
    }

    @Override
    protected String title() {
        // Placeholders in the title too, filled from the current menu data.
        return Text.apply(config.title(), placeholders());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        Map<String, String> ph = placeholders();
        config.render(getInventory(), ph);
        // The sell_all button shows the spawner's head/icon.
        if (!type.headTexture().isEmpty() || type.icon() != null) {
            for (int slot : config.slotsOfAction("sell_all")) {
                getInventory().setItem(slot, config.item("sell_all").build(ph, type.headTexture(), type.icon()));
            }
        }
    }

    /**
     * All placeholders of the menu's items and title.
     */
    private Map<String, String> placeholders() {
        Map<String, String> ph = new HashMap<>();
        ph.put("entity", type.displayName());
        ph.put("displayname", type.displayName()); // alias
        ph.put("displayname_caps", type.displayNameCaps());
        ph.put("color", type.colour());
        ph.put("stack", String.valueOf(spawner.stack()));
        ph.put("max_stack", String.valueOf(type.maxStack()));
        ph.put("storage_amount", String.valueOf(spawner.totalItems()));
        // Read on every redraw, so a reloaded storage-per-spawner setting shows at the next
        // redraw.
        boolean perSpawner = plugin.manager().storagePerSpawner();
        ph.put("storage_percentage", String.valueOf(spawner.fillPercent(type, perSpawner)));
        ph.put("storage_max", String.valueOf(spawner.cap(type.storageMaxItems(), perSpawner)));
        ph.put("storage_price", EconomyHook.format(spawner.sellValue(type, plugin.sellRates(viewer))));
        ph.put("xp_amount", String.valueOf(spawner.xp()));
        // Shows only the type's minimum delay, not the rolled one.
        ph.put("speed", String.valueOf(type.delayMin()));
        ph.put("spawner_price", EconomyHook.format(type.price()));
        return ph;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Top inventory only.
        if (!clickedTopInventory(event)) {
            return;
        }
        // Re-resolve: the spawner may have been removed or replaced since the menu opened.
        VirtualSpawner fresh = plugin.resolve(spawner);
        if (fresh == null) {
            viewer.closeInventory();
            return;
        }
        spawner = fresh;

        String action = config.actionAt(event.getSlot());
        if (action == null) {
            return;
        }
        switch (action) {
            case "storage" -> new LootMenu(viewer, plugin, spawner, type).open();
            // Both slots trigger the same sale.
            case "sell_all", "spawner_info" -> {
                // Redraw only when the sale went through.
                if (plugin.sellStorage(viewer, spawner, type)) {
                    changed();
                }
            }
            case "xp_collect" -> {
                // takeXp() returns the amount taken; 0 means there was nothing to collect.
                int taken = spawner.takeXp();
                if (taken > 0) {
                    Experience.gib(viewer, taken);
                    plugin.message(viewer, "spawner.xp-collected", Map.of("amount", String.valueOf(taken)));
                    changed();
                } else {
                    plugin.message(viewer, "spawner.no-xp");
                }
            }
            default -> {
            }
        }
    }

    /**
     * The spawner's numbers changed: redraw and notify all other viewers of the spawner.
     */
    private void changed() {
        refresh();
        plugin.refreshViewers(spawner, viewer);
    }

    /**
     * Redraw trigger (contract of {@link SpawnersPlugin.SpawnerView}): redraws if the spawner at {@code location} is this menu's - otherwise nothing to do.
     */
    @Override
    public void redrawIfShowing(Location location) {
        // The location check comes before resolving, so menus showing other spawners return at
        // once.
        if (!spawner.location().equals(location)) {
            return;
        }
        VirtualSpawner fresh = plugin.resolve(spawner);
        if (fresh == null) {
            // Spawner is gone while the menu is open: close it.
            viewer.closeInventory();
            return;
        }
        spawner = fresh;
        refresh();
    }
}
