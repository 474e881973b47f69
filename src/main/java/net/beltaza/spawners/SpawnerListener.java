/*
 * Ties Bukkit block, spawn, explosion, chunk and world events to the spawners the plugin's manager
 * tracks by block location. Placement is checked at HIGH priority and recorded at MONITOR.
 * Breaking is refused at HIGH for unknown types; at MONITOR it either takes from the stack or
 * removes the spawner and hands out loot, XP and items. Vanilla spawning and nearby MOUNT spawns
 * are cancelled for managed blocks, and explosions and entities cannot remove them. Chunk and
 * world events keep the manager's records in step with loaded worlds through dropVanished, adopt
 * and park.
 */
package net.beltaza.spawners;

import java.util.Locale;
import java.util.Map;

import net.beltaza.spawners.lib.platform.Experience;

import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class SpawnerListener implements Listener {

    /**
     * Shared plugin object that every handler uses to reach the manager, the type registry,
     * messages and the item, loot and XP helpers.
     */
    private final SpawnersPlugin module;

    public SpawnerListener(SpawnersPlugin module) {
        this.module = module;
    }

    /** Prueft Typ, Berechtigung und Chunk-Limit, bevor ein Spawner-Item gesetzt wird. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        // readType yields null for items that are not spawner items, so ordinary block placements
        // pass through untouched.
        String typeId = module.readType(item);
        if (typeId == null) return;

        // The item names a type id that the registry lacks, so placement is refused rather than
        // creating a spawner with no type.
        if (module.types().get(typeId) == null) {
            event.setCancelled(true);
            module.message(event.getPlayer(), "spawner.unknown-type", Map.of("type", typeId));
            return;
        }

        Player player = event.getPlayer();
        if (!player.hasPermission("skspawners.place")) {
            event.setCancelled(true);
            module.message(player, "spawner.no-permission");
            return;
        }

        Location loc = event.getBlock().getLocation();
        var manager = module.manager();
        // Shifting block coordinates right by 4 gives chunk coordinates, e.g. x=37 gives chunk 2
        // and x=-1 gives chunk -1. Records in that chunk are cleaned up first, so they are not
        // counted toward the limit.
        manager.dropVanished(loc.getWorld(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
        int limit = manager.spawnerLimitPerChunk();
        int inChunk = manager.countInChunk(loc);
        // Block ersetzt einen bestehenden Spawner (Kollision) -> kein Mehrwuchs
        if (manager.at(loc) != null) inChunk--;
        // With a limit of 4 and 4 tracked spawners in the chunk, placing onto an existing tracked
        // spawner counts 3 and is allowed, while a fresh spot is cancelled.
        if (inChunk >= limit) {
            event.setCancelled(true);
            module.message(player, "spawner.chunk-limit", Map.of("limit", String.valueOf(limit)));
        }
    }

    /** Nachher: Daten anlegen. Nicht ausgefuehrt, wenn ein anderes Plugin den Build cancelte. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlaced(BlockPlaceEvent event) {
        var item = event.getItemInHand();
        var typeId = module.readType(item);
        // The type is looked up again because this handler is separate from onPlace. A placement
        // cancelled there never reaches this handler, because of ignoreCancelled.
        var type = typeId == null ? null : module.types().get(typeId);
        if (type == null) return;

        var player = event.getPlayer();
        var loc = event.getBlock().getLocation();
        // A new spawner starts with stack 1 and records the placer's UUID; manager.add then makes
        // it findable by location for every other handler.
        var spawner = new VirtualSpawner(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                type.id(), 1, player.getUniqueId());
        module.manager().add(spawner);
        zeigeMob(event.getBlock(), type);
        module.message(player, "spawner.placed",
                Map.of("entity", type.displayName(), "stack", "1"));
    }

    /** Zeigt den Mob des Typs im Spawnerblock an, sofern es ein passender EntityType ist. */
    private void zeigeMob(Block block, SpawnerType type) {
        // getState returns a snapshot, so the change only reaches the world through update(false,
        // false), which does not force the write and applies no physics.
        if (!(block.getState() instanceof CreatureSpawner spawnerState)) return;
        EntityType entityType;
        try {
            // The type id is upper-cased to match an EntityType constant, e.g. "zombie" becomes
            // ZOMBIE. Ids with no matching constant leave the block unchanged.
            entityType = EntityType.valueOf(type.id().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return;
        }
        // Skips the write when the block already shows this mob, since zeigeMob also runs on every
        // managed right-click.
        if (spawnerState.getSpawnedType() == entityType) return;
        spawnerState.setSpawnedType(entityType);
        spawnerState.update(false, false);
    }

    /** Der vanilla-Spawner eines verwalteten Spawners spawnt nie selbst. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        // getSpawner can be null, so the lookup is guarded before the manager is asked about the
        // location.
        var block = event.getSpawner() == null ? null : event.getSpawner().getBlock();
        if (block != null && module.manager().at(block.getLocation()) != null) {
            event.setCancelled(true);
        }
    }

    /** Jockeys (SpawnReason MOUNT) in der Naehe verwalteter Spawner werden unterbunden. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onJockeyMount(CreatureSpawnEvent event) {
        // Only MOUNT spawns are considered; every other spawn reason passes untouched.
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.MOUNT) return;
        if (module.manager().managedNear(event.getLocation(), 5, 2)) {
            event.setCancelled(true);
        }
    }

    /** Rechtsklick: Menue. Sneaking + Spawner-Item in der Hand: stacken. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Only main-hand right-clicks on blocks are handled, so a click that also fires for the
        // off hand is processed once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        var block = event.getClickedBlock();
        if (block == null || block.getType() != Material.SPAWNER) return;

        var spawner = module.manager().at(block.getLocation());
        if (spawner == null) return;
        var type = module.types().get(spawner.typeId());
        if (type == null) return;
        // Ab hier gehoert der Klick den Virtual Spawnern.
        event.setCancelled(true);

        Player player = event.getPlayer();
        zeigeMob(block, type);
        ItemStack held = event.getItem();
        String heldTypeId = module.readType(held);

        // Sneaking with a spawner item of any type goes to stackOnto, which rejects a mismatched
        // type. Without sneaking the menu opens even if a spawner item is held.
        if (player.isSneaking() && heldTypeId != null) {
            stackOnto(player, spawner, type, heldTypeId, held);
            return;
        }
        new SpawnerMenu(player, module, spawner, type).open();
    }

    private void stackOnto(Player player, VirtualSpawner spawner, SpawnerType actualType, String typeId, ItemStack held) {
        if (!typeId.equals(spawner.typeId())) {
            module.message(player, "spawner.stack-mismatch");
            return;
        }
        // E.g. maxStack 10 and stack 7 give room 3. Holding 5 then adds 3 and leaves 2 in hand.
        int room = actualType.maxStack() - spawner.stack();
        if (room <= 0) {
            module.message(player, "spawner.stack-full", Map.of("max", String.valueOf(actualType.maxStack())));
            return;
        }
        int added = Math.min(held.getAmount(), room);
        spawner.addStack(added);
        // In creative mode the held items are not consumed, but the stack still grows.
        if (player.getGameMode() != GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - added);
        }
        // The stack changed in memory, so a save is requested before viewers are refreshed.
        module.manager().requestSave();
        module.message(player, "spawner.stacked",
                Map.of("added", String.valueOf(added), "stack", String.valueOf(spawner.stack())));
        module.refreshViewers(spawner, player);
    }

    /** Verwaltete Spawner mit unbekanntem Typ duerfen nicht abgebaut werden. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (event.getBlock().getType() != Material.SPAWNER) return;
        var spawner = module.manager().at(event.getBlock().getLocation());
        if (spawner == null) return; // lebender vanilla-Spawner
        // Cancelling here at HIGH means onBroken, which ignores cancelled events, never handles a
        // managed spawner of an unknown type.
        if (module.types().get(spawner.typeId()) == null) {
            event.setCancelled(true);
            module.message(event.getPlayer(), "spawner.unknown-type",
                    Map.of("type", spawner.typeId()));
        }
    }

    /**
     * Abbau: ausserhalb des Kreativmodus wird zuerst vom Stack genommen; erst wenn
     * nichts mehr zu nehmen ist, wird der Spawner entfernt und sein Loot ausgegeben.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroken(BlockBreakEvent event) {
        if (event.getBlock().getType() != Material.SPAWNER) return;
        var spawner = module.manager().at(event.getBlock().getLocation());
        if (spawner == null) {
            breakVanilla(event);
            return;
        }

        Player player = event.getPlayer();
        var type = module.types().get(spawner.typeId());
        if (type == null) return; // bereits im HIGH-Handler abgefangen

        if (player.getGameMode() != GameMode.CREATIVE) {
            // The sneak amount is computed only to fill the "sneak" placeholder in the message;
            // the actual take depends on whether the player is sneaking.
            int amount = module.breakTakeAmount(true);
            // taken is how many were actually removed from the stack; it is 0 when nothing more
            // can be taken, and the spawner is then removed below.
            int taken = spawner.takeFromStack(module.breakTakeAmount(player.isSneaking()));
            if (taken > 0) {
                // Cancelling keeps the block in place while items for the taken amount go to the
                // player.
                event.setCancelled(true);
                module.manager().requestSave();
                module.giveSpawnerItems(player, type, taken);
                module.message(player, "spawner.taken", Map.of(
                        "entity", type.displayName(),
                        "taken", String.valueOf(taken),
                        "stack", String.valueOf(spawner.stack()),
                        "sneak", String.valueOf(amount)));
                module.refreshViewers(spawner, player);
                return;
            }
        }

        // Erst entfernen, dann Loot ausgeben.
        event.setDropItems(false);
        event.setExpToDrop(0);
        // If remove returns anything other than this instance, the handler stops, so loot, XP and
        // items come only from the call that actually removed the record.
        if (module.manager().remove(event.getBlock().getLocation()) != spawner) return;

        var loc = event.getBlock().getLocation().add(0.5, 0.5, 0.5);
        // A sale is tried only when selling on break is enabled and storage holds items. If any
        // condition fails or sellStorage returns false, all loot is dropped instead.
        if (!module.sellsOnBreak() || spawner.totalItems() <= 0 || !module.sellStorage(player, spawner, type)) {
            module.dropAllLoot(player, spawner, type, false);
        }
        int xp = spawner.takeXp();
        if (xp > 0) Experience.gib(player, xp);
        // Creative players skip the stack-taking path and reach removal at once, but get no
        // spawner items; otherwise one drop of stack() items appears at the block centre.
        if (player.getGameMode() != GameMode.CREATIVE) {
            module.dropSpawnerItems(loc, type, spawner.stack());
        }
        module.message(player, "spawner.broken",
                Map.of("entity", type.displayName(), "stack", String.valueOf(spawner.stack())));
        module.refreshViewers(spawner, player);
    }

    /** Wandelt einen vanilla-Spawner beim Abbau mit passendem Werkzeug in ein Spawner-Item um. */
    private void breakVanilla(BlockBreakEvent event) {
        // Untracked spawner blocks are converted only when conversion is enabled and the main-hand
        // tool fits; otherwise the break proceeds as vanilla.
        if (!module.convertVanillaSpawners()) return;
        Player player = event.getPlayer();
        if (!module.toolFits(player.getInventory().getItemInMainHand())) return;
        if (!(event.getBlock().getState() instanceof CreatureSpawner vanilla)) return;
        EntityType spawned = vanilla.getSpawnedType();
        // The entity name is lower-cased to form the type id, e.g. ZOMBIE becomes "zombie", the
        // reverse of zeigeMob's mapping.
        var type = spawned == null ? null : module.types().get(spawned.name().toLowerCase(Locale.ROOT));
        if (type == null) {
            module.message(player, "spawner.vanilla-unsupported",
                    Map.of("entity", spawned == null ? "unknown" : spawned.name().toLowerCase(Locale.ROOT)));
            return;
        }
        // The event is not cancelled, so the block still breaks; only its normal drops are
        // suppressed. Creative players get the message but no item.
        event.setDropItems(false);
        if (player.getGameMode() != GameMode.CREATIVE) {
            module.dropSpawnerItems(event.getBlock().getLocation().add(0.5, 0.5, 0.5), type, 1);
        }
        module.message(player, "spawner.vanilla-converted", Map.of("entity", type.displayName()));
    }

    /** Verwaltete Spawner werden von Explosionen nicht zerstoert. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        // Removing tracked blocks from the list keeps them intact while the rest of the explosion
        // proceeds.
        event.blockList().removeIf(this::isOurs);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::isOurs);
    }

    /** Entitaeten duerfen einen verwalteten Spawner nicht in einen anderen Block verwandeln. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Changes that leave the block a spawner are allowed. isOurs needs both the SPAWNER
        // material and a manager record at that location.
        if (event.getTo() != Material.SPAWNER && isOurs(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    private boolean isOurs(Block block) {
        return block.getType() == Material.SPAWNER && module.manager().at(block.getLocation()) != null;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        // A loading chunk gets the same cleanup of stale records that placement runs for its
        // chunk.
        module.manager().dropVanished(chunk.getWorld(), chunk.getX(), chunk.getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(WorldLoadEvent event) {
        World world = event.getWorld();
        // adopt returns how many stored records were reattached to this world; the already-loaded
        // chunks are checked only when at least one was.
        int recovered = module.manager().adopt(world);
        if (recovered > 0) {
            module.getLogger().info(recovered + " spawners in world '" + world.getName() + "' are active again.");
            // Bereits geladene Chunks der Welt pruefen.
            module.manager().dropVanishedInLoadedChunks(world);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        // Records for the unloading world are handed to park. Because of ignoreCancelled, a
        // cancelled unload leaves them untouched.
        module.manager().park(event.getWorld());
    }
}
