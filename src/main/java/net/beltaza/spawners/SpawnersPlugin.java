/*
 * Boots and shuts down the spawner plugin, holds the settings read from the config and menu files,
 * and carries the item and loot operations that menus, listeners and commands call. start() loads
 * messages and settings, builds the type registry and the spawner manager, then registers
 * listeners, the command and the optional placeholder hook; reload() repeats the settings steps on
 * the live objects. Spawner items carry their type id in a persistent-data tag, so
 * createSpawnerItem and readType must use the same key. Loot leaves a spawner's storage through
 * take before any stack is built. Items that do not fit, or that are thrown, go out through the
 * shared paced dropper.
 */
package net.beltaza.spawners;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.beltaza.spawners.lib.config.ConfigFile;
import net.beltaza.spawners.lib.economy.EconomyHook;
import net.beltaza.spawners.lib.gui.ItemSpec;
import net.beltaza.spawners.lib.gui.Menu;
import net.beltaza.spawners.lib.gui.MenuConfig;
import net.beltaza.spawners.lib.gui.MenuListener;
import net.beltaza.spawners.lib.gui.Menus;
import net.beltaza.spawners.lib.item.PacedDrops;
import net.beltaza.spawners.lib.platform.Players;
import net.beltaza.spawners.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class SpawnersPlugin extends SpawnersBase {

    /**
     * Tag key under which createSpawnerItem writes the type id and from which readType reads it
     * back; set first in start() because every spawner item depends on it.
     */
    private NamespacedKey typeKey;
    private ConfigFile messagesFile;
    private SpawnerTypeRegistry types;
    private SpawnerManager manager;
    private SpawnerListener listener;
    /**
     * Created on the first readSettings call and only retuned afterwards, so the same dropper
     * instance survives reloads and is flushed once in stop().
     */
    private PacedDrops paced;
    private MenuConfig mainMenu;
    private MenuConfig lootMenu;
    private ItemSpec spawnerItem;
    /**
     * These defaults are replaced by readSettings before any getter is used; each take and drop
     * amount is clamped to at least 1 there.
     */
    private int takeSingle = 1;
    private int takeStack = 64;
    private int dropSingle = 1;
    private int dropStack = 64;
    /**
     * Clamped to at least 0 instead of 1, because 0 means no cap on stacks thrown by dropStored.
     */
    private int dropAllMaxStacks = 64;
    private boolean lootAsStacks;
    private boolean sellRequiresPermission;
    private boolean sellOnBreak;
    private boolean useSellMultiplier;
    private int breakTake = 1;
    private int sneakBreakTake = 64;

    @Override
    protected void start() {
        // Must exist before any spawner item is built or read, so it is the first thing created.
        typeKey = new NamespacedKey(this, "spawner_type");
        messagesFile = new ConfigFile(this, "messages.yml").load(true);
        // Runs before the manager is built, so the paced dropper and menu configs already exist
        // when spawners are loaded.
        readSettings();
        types = new SpawnerTypeRegistry(this);
        // The registry receives the stack cap (200000 when unset) and returns the number of types
        // loaded, which is used only for the startup log line.
        int typen = types.reload(config().yaml().getInt("stacking.max-stack", 200_000));
        manager = new SpawnerManager(this, types);
        manager.applySettings(config().yaml());
        manager.load();
        manager.dropVanishedInLoadedChunks(null);
        // The save interval is read in seconds, 300 when unset.
        manager.startTasks(config().yaml().getInt("data.save-interval-seconds", 300));

        listener = new SpawnerListener(this);
        Bukkit.getPluginManager().registerEvents(listener, this);
        Bukkit.getPluginManager().registerEvents(new MenuListener(this), this);

        SpawnerCommand command = new SpawnerCommand(this);
        // Bukkit's getCommand returns null when the command is not declared in the plugin
        // descriptor, so wiring is skipped rather than failing.
        if (getCommand("spawners") != null) {
            getCommand("spawners").setExecutor(command);
            getCommand("spawners").setTabCompleter(command);
        }
        // The placeholder hook is attempted only when PlaceholderAPI is installed; a refused
        // registration only logs a warning.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (SpawnersPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skspawners_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }
        getLogger().info("Spawners: " + typen + " types, " + manager.all().size() + " placed.");
    }

    @Override
    protected void stop() {
        // Each field is null-checked because start() may have stopped partway, leaving later
        // objects unset.
        if (paced != null) {
            // Flushed before the manager saves, so queued drops are handled before shutdown
            // continues.
            paced.flush();
        }
        closeOpenMenus();
        if (manager != null) {
            manager.stopTasks();
            // Saving comes after stopTasks so no scheduled save runs alongside the final one, and
            // the writer is shut down only after this save.
            manager.save(true, true);
            manager.shutdownWriter();
        }
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
    }

    private void closeOpenMenus() {
        Menus.closeAll(this, holder -> holder instanceof Menu);
    }

    private void readSettings() {
        // Both menu files are reloaded from disk on every call, so reload() picks up edits to them
        // too.
        ConfigFile mainFile = new ConfigFile(this, "menu-main.yml").load(true);
        ConfigFile lootFile = new ConfigFile(this, "menu-loot.yml").load(true);
        mainMenu = MenuConfig.load(mainFile.yaml(), "menu.layout", getLogger());
        lootMenu = MenuConfig.load(lootFile.yaml(), "menu.layout", getLogger());

        int perTick = config().yaml().getInt("drops.per-tick", 32);
        // Only the first call builds the dropper; later calls change its per-tick rate (32 when
        // unset) on the existing instance.
        if (paced == null) {
            paced = new PacedDrops(this, perTick);
        } else {
            paced.proTick(perTick);
        }

        takeSingle = Math.max(1, config().yaml().getInt("loot.take-on-left-click", 1));
        takeStack = Math.max(1, config().yaml().getInt("loot.take-on-right-click", 64));
        dropSingle = Math.max(1, config().yaml().getInt("loot.drop-on-q", 1));
        dropStack = Math.max(1, config().yaml().getInt("loot.drop-on-ctrl-q", 64));
        dropAllMaxStacks = Math.max(0, config().yaml().getInt("loot.drop-all-max-stacks", 64));
        lootAsStacks = config().yaml().getBoolean("loot.as-stacks", false);
        sellRequiresPermission = config().yaml().getBoolean("selling.require-permission", false);
        sellOnBreak = config().yaml().getBoolean("selling.on-break", false);
        useSellMultiplier = config().yaml().getBoolean("selling.use-sell-multiplier", true);
        breakTake = Math.max(1, config().yaml().getInt("breaking.take-per-break", 1));
        sneakBreakTake = Math.max(1, config().yaml().getInt("breaking.take-per-sneak-break", 64));
        // Without a spawner-item section this is null, and createSpawnerItem falls back to a plain
        // spawner block.
        spawnerItem = config().yaml().isConfigurationSection("spawner-item")
                ? ItemSpec.from(config().yaml().getConfigurationSection("spawner-item"),
                "spawner-item", getLogger())
                : null;
    }

    /**
     * Returns the number of spawner types loaded so the caller can report it.
     */
    public int reload() {
        config().load(true);
        messagesFile.load(true);
        readSettings();
        int typen = types.reload(config().yaml().getInt("stacking.max-stack", 200_000));
        manager.applySettings(config().yaml());
        // Tasks are stopped and restarted so a changed save interval takes effect.
        manager.stopTasks();
        manager.startTasks(config().yaml().getInt("data.save-interval-seconds", 300));

        // Any player whose open top inventory belongs to a SpawnerView is closed out, so no
        // spawner menu stays open across the changed settings.
        Players.each(this, player -> {
            InventoryView top = player.getOpenInventory();
            if (top != null && top.getTopInventory().getHolder() instanceof SpawnerView) {
                player.closeInventory();
            }
        });
        return typen;
    }

    /**
     * Looks up whatever spawner the manager currently holds at the same location; the result can
     * be null if the manager is not ready or no spawner is there now.
     */
    public VirtualSpawner resolve(VirtualSpawner spawner) {
        return manager == null ? null : manager.at(spawner.location());
    }

    public void refreshViewers(VirtualSpawner spawner, Player except) {
        Location key = spawner.location();
        // Skips the player who caused the change and any offline player; others see a redraw only
        // if their open spawner view is showing this location.
        Players.each(this, watcher -> {
            if (watcher.equals(except) || !watcher.isOnline()) {
                return;
            }
            InventoryView top = watcher.getOpenInventory();
            if (top != null && top.getTopInventory().getHolder() instanceof SpawnerView view) {
                view.redrawIfShowing(key);
            }
        });
    }

    public SpawnerManager manager() {
        return manager;
    }

    public SpawnerTypeRegistry types() {
        return types;
    }

    public MenuConfig mainMenuConfig() {
        return mainMenu;
    }

    public MenuConfig lootMenuConfig() {
        return lootMenu;
    }

    public int takeSingleAmount() {
        return takeSingle;
    }

    public int takeStackAmount() {
        return takeStack;
    }

    public int dropSingleAmount() {
        return dropSingle;
    }

    public int dropStackAmount() {
        return dropStack;
    }

    public boolean lootAsStacks() {
        return lootAsStacks;
    }

    public int breakTakeAmount(boolean sneaking) {
        return sneaking ? sneakBreakTake : breakTake;
    }

    public void message(Player player, String key) {
        message(player, key, Map.of());
    }

    public void message(Player player, String key, Map<String, String> placeholders) {
        // A missing or empty message key sends nothing, which lets a message be switched off by
        // blanking it in messages.yml.
        String template = messagesFile.yaml().getString(key, "");
        if (template == null || template.isEmpty()) {
            return;
        }
        // The shared prefix is prepended before placeholders are applied, so placeholders inside
        // the prefix are filled too.
        String text = messagesFile.yaml().getString("prefix", "") + template;
        player.sendMessage(Text.chat(Text.apply(text, placeholders)));
    }

    public boolean convertVanillaSpawners() {
        return config().yaml().getBoolean("breaking.vanilla-spawners", false);
    }

    public boolean toolFits(ItemStack tool) {
        // With no required-tool section, or with both material and name blank, any tool fits,
        // including an empty hand.
        ConfigurationSection section = config().yaml().getConfigurationSection("breaking.required-tool");
        if (section == null) {
            return true;
        }
        String wantedMaterial = section.getString("material", "").trim();
        String wantedName = section.getString("name", "").trim();
        if (wantedMaterial.isEmpty() && wantedName.isEmpty()) {
            return true;
        }
        if (tool == null || tool.getType() == Material.AIR) {
            return false;
        }
        if (!wantedMaterial.isEmpty()
                && !tool.getType().name().equalsIgnoreCase(wantedMaterial.replace(' ', '_'))) {
            return false;
        }
        if (!wantedName.isEmpty()) {
            ItemMeta meta = tool.getItemMeta();
            if (meta == null || !meta.hasDisplayName()) {
                return false;
            }
            // Both names are converted to legacy text and stripped of formatting before a
            // case-insensitive compare, so only the visible text must match.
            String held = Text.strip(Text.toLegacy(meta.getDisplayName()));
            String wanted = Text.strip(Text.toLegacy(wantedName));
            if (!held.equalsIgnoreCase(wanted)) {
                return false;
            }
        }
        return true;
    }

    public ItemStack createSpawnerItem(SpawnerType type, int amount) {
        ItemStack item = spawnerItem != null
                ? spawnerItem.build(Map.of(
                        "entity", type.displayName(),
                        "displayname", type.displayName(),
                        "displayname_caps", type.displayNameCaps(),
                        "color", type.colour()))
                : new ItemStack(Material.SPAWNER);
        // Amount is clamped to between 1 and the item's max stack size: 0 gives 1 and 100 gives 64
        // for a 64-sized stack.
        item.setAmount(Math.max(1, Math.min(amount, item.getMaxStackSize())));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The type id goes in the item's persistent data so readType can identify the type
            // regardless of the display name.
            meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, type.id());
            item.setItemMeta(meta);
        }
        return item;
    }

    public void giveSpawnerItems(Player player, SpawnerType type, int amount) {
        int remaining = amount;
        List<ItemStack> overflow = new ArrayList<>();
        // Builds stacks of at most 64 and subtracts the amount actually set on each, so 150
        // becomes 64, 64 and 22; an amount of 0 or less gives nothing.
        while (remaining > 0) {
            ItemStack item = createSpawnerItem(type, Math.min(remaining, 64));
            remaining -= item.getAmount();
            // addItem returns what did not fit, and those leftovers are collected to be dropped at
            // the player's feet in one paced batch.
            overflow.addAll(player.getInventory().addItem(item).values());
        }
        paced.drop(player.getLocation(), overflow);
    }

    /**
     * Splits the amount into stacks the same way as giveSpawnerItems, but drops every stack at the
     * location instead of filling an inventory.
     */
    public void dropSpawnerItems(Location location, SpawnerType type, int amount) {
        int remaining = amount;
        List<ItemStack> items = new ArrayList<>();
        while (remaining > 0) {
            ItemStack item = createSpawnerItem(type, Math.min(remaining, 64));
            remaining -= item.getAmount();
            items.add(item);
        }
        paced.drop(location, items);
    }

    public String readType(ItemStack item) {
        // Anything that is not a spawner block with meta yields null, as does a spawner with no
        // type tag.
        if (item == null || item.getType() != Material.SPAWNER || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(typeKey, PersistentDataType.STRING);
    }

    public void decorateLoot(ItemStack item, SpawnerType.Drop drop, int amount, double multiplier) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        // Lore is the item-lore lines followed by the drop-hint lines, filled with the same
        // placeholders.
        List<String> raw = new ArrayList<>(config().yaml().getStringList("loot.item-lore"));
        raw.addAll(config().yaml().getStringList("loot.drop-hint"));
        List<String> lore = Text.apply(raw, Map.of(
                "amount", String.valueOf(amount),
                "price", EconomyHook.format(drop.sellPrice() * amount * multiplier),
                "unit_price", EconomyHook.format(drop.sellPrice() * multiplier),
                "drop_q", String.valueOf(dropSingle),
                "drop_ctrl_q", String.valueOf(dropStack)));
        meta.setLore(Text.lore(lore));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
    }

    public void giveLoot(Player player, VirtualSpawner spawner, SpawnerType type, String dropId, int amount) {
        SpawnerType.Drop drop = type.drop(dropId);
        if (drop == null) {
            return;
        }
        Integer stored = spawner.storage().get(dropId);
        if (stored == null || stored <= 0) {
            return;
        }
        int space = freeSpaceFor(player, drop.material());
        // The amount taken is the smallest of the request, the stored count and the free room:
        // asking 64 with 40 stored and room for 30 takes 30.
        int take = Math.min(Math.min(amount, stored), space);
        if (take <= 0) {
            message(player, "spawner.inventory-full");
            return;
        }
        spawner.take(dropId, take);
        giveInChunks(player, drop, take);
        message(player, "spawner.loot-taken", Map.of(
                "amount", String.valueOf(take),
                "item", drop.material().name().toLowerCase().replace('_', ' ')));
    }

    public void giveAllLoot(Player player, VirtualSpawner spawner, SpawnerType type) {
        int given = 0;
        // The keys are copied first so storage can change through take while the loop runs.
        for (String dropId : new ArrayList<>(spawner.storage().keySet())) {
            SpawnerType.Drop drop = type.drop(dropId);
            if (drop == null) {
                continue;
            }
            int stored = spawner.storage().getOrDefault(dropId, 0);
            int space = freeSpaceFor(player, drop.material());
            int take = Math.min(stored, space);
            if (take <= 0) {
                continue;
            }
            spawner.take(dropId, take);
            giveInChunks(player, drop, take);
            given += take;
        }
        if (given == 0) {
            // If nothing was given, stored items mean the inventory was full; otherwise the
            // storage was empty.
            message(player, spawner.totalItems() > 0 ? "spawner.inventory-full" : "spawner.storage-empty");
        } else {
            message(player, "spawner.loot-taken-all", Map.of("amount", String.valueOf(given)));
        }
    }

    public void dropAllLoot(Player player, VirtualSpawner spawner, SpawnerType type, boolean atFeet) {
        dropStored(player, spawner, type, spawner.storage(), atFeet);
    }

    /** Drops every drop in [stored] as real stacks. */
    public void dropStored(Player player, VirtualSpawner spawner, SpawnerType type,
                           Map<String, Integer> stored, boolean atFeet) {
        int cap = atFeet ? dropAllMaxStacks : 0;   // 0 = no limit
        int dropped = 0;
        boolean capped = false;

        // Build all stacks first, then hand them off as one batch.
        List<ItemStack> stacks = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : stored.entrySet()) {
            SpawnerType.Drop drop = type.drop(entry.getKey());
            if (drop == null) {
                continue;
            }
            int want = entry.getValue();
            if (cap > 0) {
                // Room is the stacks still allowed times this material's stack size, computed in
                // long to avoid int overflow: with cap 64, 60 stacks built and size 64, room is
                // 256, so a want of 300 is cut to 256 and marked capped.
                long room = (long) (cap - stacks.size()) * drop.material().getMaxStackSize();
                if (room < want) {
                    capped = true;
                    want = (int) Math.max(0, room);
                }
            }
            dropped += takeAsStacks(spawner, entry.getKey(), drop, want, stacks);
        }

        if (atFeet) {
            paced.throwFrom(player, stacks);
        } else {
            paced.drop(player.getLocation(), stacks);
        }

        long left = spawner.totalItems();
        // The partial message is used when the cap cut the drop, or when a throw at the feet left
        // items behind.
        if (dropped > 0 && (capped || (atFeet && left > 0))) {
            message(player, "spawner.loot-dropped-partial", Map.of(
                    "amount", String.valueOf(dropped),
                    "left", String.valueOf(left)));
        } else {
            message(player, dropped > 0 ? "spawner.loot-dropped" : "spawner.storage-empty",
                    Map.of("amount", String.valueOf(dropped)));
        }
    }

    /** Throws [amount] of one stored drop from the player as real stacks. */
    public void dropLoot(Player player, VirtualSpawner spawner, SpawnerType type,
                         String dropId, int amount) {
        SpawnerType.Drop drop = type.drop(dropId);
        if (drop == null) {
            return;
        }
        List<ItemStack> stacks = new ArrayList<>();
        // Nothing is thrown and no message is sent when the storage had none of this drop.
        int dropped = takeAsStacks(spawner, dropId, drop, amount, stacks);
        if (dropped <= 0) {
            return;
        }
        paced.throwFrom(player, stacks);
        message(player, "spawner.loot-dropped-item", Map.of(
                "amount", String.valueOf(dropped),
                "item", drop.material().name().toLowerCase().replace('_', ' ')));
    }

    /** Takes up to [want] of [dropId] out of storage and builds them into stacks. */
    private int takeAsStacks(VirtualSpawner spawner, String dropId,
                             SpawnerType.Drop drop, int want, List<ItemStack> into) {
        // Stacks are built from the count take actually removed, not from want, so the items given
        // always match what left storage.
        int taken = spawner.take(dropId, want);
        int left = taken;
        while (left > 0) {
            int size = Math.min(left, drop.material().getMaxStackSize());
            into.add(drop.toItem(size));
            left -= size;
        }
        return taken;
    }

    public boolean sellsOnBreak() {
        return sellOnBreak;
    }

    public ToDoubleFunction<Material> sellRates(Player player) {
        // When the multiplier setting is off, the neutral rates are used instead of the player's.
        return useSellMultiplier ? SellRates.fuer(this, player) : SellRates.NEUTRAL;
    }

    public boolean sellStorage(Player player, VirtualSpawner spawner, SpawnerType type) {
        // Checks run in order: permission, economy, then a positive sale value; each failure sends
        // its own message and returns false before money moves.
        if (sellRequiresPermission && !player.hasPermission("skspawners.sell")) {
            message(player, "spawner.no-permission");
            return false;
        }
        if (!economy().available()) {
            message(player, "spawner.no-economy");
            return false;
        }
        double price = spawner.sellValue(type, sellRates(player));
        if (price <= 0) {
            message(player, "spawner.storage-empty");
            return false;
        }
        // The item count is read before storage is cleared, since it is needed for the sold
        // message afterwards.
        long items = spawner.totalItems();
        EconomyHook.Booking booked = economy().credit(player, price);
        if (!booked.done()) {
            // A refused booking reports the economy's reason; any other failure is reported as no
            // economy.
            if (booked.refused()) {
                message(player, "spawner.economy-refused", Map.of("reason", booked.reason()));
            } else {
                message(player, "spawner.no-economy");
            }
            return false;
        }
        // Storage is cleared only after the credit has succeeded, so a failed payment leaves the
        // loot in place.
        spawner.clearStorage();
        message(player, "spawner.sold", Map.of(
                "amount", String.valueOf(items),
                "price", EconomyHook.format(price)));
        return true;
    }

    private static int freeSpaceFor(Player player, Material material) {
        int max = material.getMaxStackSize();
        int free = 0;
        // Counts only main storage slots: each empty slot counts a full stack and each partly
        // filled slot of the same material counts its missing amount.
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType().isAir()) {
                free += max;
            } else if (slot.getType() == material && slot.getAmount() < max) {
                free += max - slot.getAmount();
            }
        }
        return free;
    }

    private void giveInChunks(Player player, SpawnerType.Drop drop, int total) {
        int max = drop.material().getMaxStackSize();
        List<ItemStack> spilled = new ArrayList<>();
        int left = total;
        while (left > 0) {
            int size = Math.min(left, max);
            // Stacks are split by the material's max size, and anything addItem cannot place is
            // collected for the paced drop.
            spilled.addAll(player.getInventory().addItem(drop.toItem(size)).values());
            left -= size;
        }
        // Spills go out paced.
        paced.drop(player.getLocation(), spilled);
    }

    /** Redraws when it is showing [location]. */
    interface SpawnerView {
        /**
         * Implemented by inventory holders of spawner menus; reload closes views whose holder
         * implements it, and refreshViewers calls this with the changed spawner's location.
         */
        void redrawIfShowing(Location location);
    }
}
