package net.beltaza.spawners;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.beltaza.spawners.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Owns the live spawner data: the in-memory index, loading and saving, the production tick and the count of spawners per chunk.
 * <p>
 * Data lives in <code>data/spawners.yml</code>. A spawner is written under its location key (<code>World;x;y;z</code>) with its state below it: <code>type</code>, <code>stack</code>, <code>xp</code>, the optional <code>owner</code>, and the storage keyed by drop id:
 *
 * <pre>
 * world;10;64;10:
 *   type: iron_golem
 *   stack: 1
 *   xp: 50
 *   owner: "&lt;uuid&gt;"
 *   storage:
 *     iron_ingot: 4096
 * </pre>
 * <p>
 * A save always writes the whole file. The YAML is built on the calling thread and the resulting string is handed to a single writer thread, which writes a temp file and moves it over the data file.
 * <p>
 * Spawners of worlds that are not loaded are kept as parked copies of their file entries and written back unchanged on every save; they become live spawners again when their world loads.
 */
public final class SpawnerManager {

    private final Plugin plugin;
    private final SpawnerTypeRegistry types;

    /** The YAML path separator, so a spawner's whole state can be written below its key. */
    private static final char SEP = '\u001F';

    /** Delay of a queued quick-save: 100 ticks (= 5 s). */
    private static final long QUICK_SAVE_TICKS = 100L;

    /** Live spawners by location key. */
    private final Map<String, VirtualSpawner> byKey = new ConcurrentHashMap<>();

    /** Spawner locations grouped by chunk, so the per-chunk count is O(1). */
    record ChunkKey(String world, int x, int z) {
        static ChunkKey of(String world, int x, int z) {
            // Block to chunk coordinate by arithmetic shift, which floors negatives: 31 gives 1,
            // -1 gives -1, -17 gives -2. Other callers build ChunkKey directly from chunk
            // coordinates, so only pass block coordinates here.
            return new ChunkKey(world, x >> 4, z >> 4);
        }
    }

    private final Map<ChunkKey, Set<String>> byChunk = new ConcurrentHashMap<>();

    /**
     * Spawners of worlds that are not loaded right now, as copies taken from the file. They are written back into it untouched on every save, so a spawner never disappears from the file just because its world is unloaded, and they are promoted to live spawners again when their world loads.
     */
    private final Map<String, ConfigurationSection> parked = new ConcurrentHashMap<>();

    /** Set by {@link #requestSave()}; makes the next save write even when no spawner is dirty. */
    private final AtomicBoolean structureChanged = new AtomicBoolean();

    /** Debounces quick-saves: only one is queued at a time. */
    private final AtomicBoolean quickSaveQueued = new AtomicBoolean();

    private final File dataFile;
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "SKSpawners-Save"));
    private Scheduler.Task tickTask;
    private Scheduler.Task saveTask;

    // Limits and runtime settings, mirrored from settings.yml.
    private boolean requireLoadedChunk = true;
    /** Activation radius around online players; 0 disables it. */
    private double activationRadius = 0;

    private int globalMaxStack = 200_000;
    private int spawnerLimitPerChunk = 100;
    /**
     * Capacity basis handed to production and the menus. Read by the tick thread and reloadable, hence {@code volatile}.
     */
    private volatile boolean storagePerSpawner = true;

    /** A write has failed since the last good one: the next save is forced, even if nothing changed. */
    private volatile boolean writeFailed;

    public SpawnerManager(Plugin plugin, SpawnerTypeRegistry types) {
        this.plugin = plugin;
        this.types = types;
        this.dataFile = new File(plugin.getDataFolder(), "data/spawners.yml");
    }

    /**
     * Reads the runtime settings from settings.yml.
     */
    public void applySettings(ConfigurationSection c) {
        this.requireLoadedChunk = c.getBoolean("production.require-loaded-chunk", true);
        this.activationRadius = c.getDouble("production.activation-radius", 0);
        // Zero or negative values become 1.
        this.globalMaxStack = Math.max(1, c.getInt("stacking.max-stack", 200_000));
        this.spawnerLimitPerChunk = Math.max(1, c.getInt("stacking.limit-per-chunk", 100));
        this.storagePerSpawner = c.getBoolean("stacking.storage-per-spawner", true);
    }

    /* ---------------- Limits ---------------- */

    public int globalMaxStack() {
        return globalMaxStack;
    }

    public boolean storagePerSpawner() {
        return storagePerSpawner;
    }

    public int spawnerLimitPerChunk() {
        return spawnerLimitPerChunk;
    }

    /* ---------------- Lookup / placement ---------------- */

    /** The spawner at this block position, or {@code null}. */
    public VirtualSpawner at(Location block) {
        return byKey.get(VirtualSpawner.key(
                block.getWorld().getName(), block.getBlockX(), block.getBlockY(), block.getBlockZ()));
    }

    /** Registers a spawner and queues a save. */
    public void add(VirtualSpawner spawner) {
        put(spawner);
        requestSave();
    }

    private void put(VirtualSpawner spawner) {
        String key = spawner.key();
        byKey.put(key, spawner);
        // compute runs atomically per chunk key, so two spawners added to the same chunk at once
        // share one set instead of one replacing the other.
        byChunk.compute(chunkOf(spawner), (k, set) -> {
            if (set == null) {
                set = ConcurrentHashMap.newKeySet();
            }
            set.add(key);
            return set;
        });
    }

    /**
     * Removes the spawner at this location and returns it (may be {@code null}).
     */
    public VirtualSpawner remove(Location block) {
        String key = VirtualSpawner.key(
                block.getWorld().getName(), block.getBlockX(), block.getBlockY(), block.getBlockZ());
        VirtualSpawner spawner = byKey.remove(key);
        if (spawner != null) {
            unindex(spawner, key);
            requestSave();
        }
        return spawner;
    }

    /**
     * Removes <em>this</em> spawner, and only this one, from the live data: the same key may meanwhile have been claimed by a different spawner object, which must not be unindexed. Returns whether
     * this spawner was still the registered one.
     */
    private boolean removeExact(VirtualSpawner spawner) {
        String key = spawner.key();
        // Removes only while the key still maps to this object, as decided by equals; a newer
        // spawner under the same key stays registered.
        if (!byKey.remove(key, spawner)) {
            return false;
        }
        unindex(spawner, key);
        return true;
    }

    private void unindex(VirtualSpawner spawner, String key) {
        byChunk.computeIfPresent(chunkOf(spawner), (k, set) -> {
            set.remove(key);
            // Returning null removes the mapping, so a chunk with no spawners has no entry and
            // countInChunk reports 0 for it.
            return set.isEmpty() ? null : set;
        });
    }

    public Collection<VirtualSpawner> all() {
        // This is the live view of the map, not a copy: it follows later additions and removals.
        return byKey.values();
    }

    /**
     * How many spawners stand in {@code target}'s chunk.
     */
    public int countInChunk(Location target) {
        Set<String> keys = byChunk.get(ChunkKey.of(
                target.getWorld().getName(), target.getBlockX(), target.getBlockZ()));
        return keys == null ? 0 : keys.size();
    }

    /**
     * Is a managed spawner within {@code xz} blocks horizontally (per axis) and {@code y} blocks vertically of {@code target}? Walks only the chunks around {@code target}, never all spawners.
     */
    public boolean managedNear(Location target, int xz, int y) {
        World world = target.getWorld();
        if (world == null) {
            return false;
        }
        int bx = target.getBlockX();
        int by = target.getBlockY();
        int bz = target.getBlockZ();
        // The chunk range covers the box: bx 5, xz 8 walks chunks -1 to 0. The exact per-axis test
        // below is still needed because a chunk reaches past the box. A negative xz walks nothing
        // and returns false.
        for (int cx = (bx - xz) >> 4; cx <= (bx + xz) >> 4; cx++) {
            for (int cz = (bz - xz) >> 4; cz <= (bz + xz) >> 4; cz++) {
                Set<String> keys = byChunk.get(new ChunkKey(world.getName(), cx, cz));
                if (keys == null) {
                    continue;
                }
                for (String key : keys) {
                    VirtualSpawner spawner = byKey.get(key);
                    // A key can still sit in a chunk set for a moment after leaving byKey, between
                    // the remove and the unindex.
                    if (spawner == null) {
                        continue;
                    }
                    Location at = spawner.location();
                    if (Math.abs(at.getBlockX() - bx) <= xz
                            && Math.abs(at.getBlockZ() - bz) <= xz
                            && Math.abs(at.getBlockY() - by) <= y) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static ChunkKey chunkOf(VirtualSpawner spawner) {
        Location l = spawner.location();
        return ChunkKey.of(spawner.world().getName(), l.getBlockX(), l.getBlockZ());
    }

    /**
     * Drops the spawners of a chunk whose block is not a {@code minecraft:spawner} any more. This catches block changes that fire no block event, such as {@code /fill}, {@code /setblock} and
     * WorldEdit.
     * <p>
     * Dropping the registration <strong>does not hand anything out</strong>: the stack, stored loot, collected XP and owner are let go, and the log line is the trail.
     *
     * @return how many spawners were dropped
     */
    public int dropVanished(World world, int cx, int cz) {
        Set<String> keys = byChunk.get(new ChunkKey(world.getName(), cx, cz));
        if (keys == null || keys.isEmpty()) {
            return 0;
        }
        int dropped = 0;
        // Iterates a fixed copy because removeExact removes keys from this set and may drop the
        // set from byChunk.
        for (String key : List.copyOf(keys)) {
            VirtualSpawner spawner = byKey.get(key);
            if (spawner == null) {
                continue;
            }
            Location at = spawner.location();
            Material material =
                    world.getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()).getType();
            if (material == Material.SPAWNER) {
                continue;
            }
            // Only the spawner that was looked up: another spawner object registered under the
            // same key meanwhile is left alone, see removeExact().
            if (!removeExact(spawner)) {
                continue;
            }
            dropped++;
            plugin.getLogger().warning("Spawner at " + key + " removed from the data: the block there is " + material
                    + " now (WorldEdit, /fill or /setblock). It held " + spawner.typeId()
                    + " x" + spawner.stack() + ", " + spawner.totalItems() + " items, " + spawner.xp()
                    + " XP, owner " + (spawner.owner() == null ? "none" : spawner.owner())
                    + ". Nothing was handed out.");
        }
        if (dropped > 0) {
            requestSave();
        }
        return dropped;
    }

    /**
     * Applies {@link #dropVanished(World, int, int)} to every loaded chunk that holds a spawner, optionally limited to one world. Does nothing on Folia.
     *
     * @return how many spawners were dropped
     */
    public int dropVanishedInLoadedChunks(World only) {
        if (Scheduler.folia()) {
            // Folia: chunk blocks may only be read from the owning region's thread.
            return 0;
        }
        int dropped = 0;
        // Copied because dropVanished can remove chunk entries while this loop runs.
        for (ChunkKey ck : List.copyOf(byChunk.keySet())) {
            if (only != null && !only.getName().equals(ck.world())) {
                continue;
            }
            World world = Bukkit.getWorld(ck.world());
            if (world != null && world.isChunkLoaded(ck.x(), ck.z())) {
                dropped += dropVanished(world, ck.x(), ck.z());
            }
        }
        return dropped;
    }

    /**
     * Brings the parked spawners of a world that just loaded back into the live data. Entries that cannot be read stay parked.
     *
     * @return how many spawners were adopted
     */
    public int adopt(World world) {
        int adopted = 0;
        for (Map.Entry<String, ConfigurationSection> e : List.copyOf(parked.entrySet())) {
            Coords at = Coords.parse(e.getKey());
            if (at == null || !at.world().equals(world.getName())) {
                continue;
            }
            VirtualSpawner spawner = read(world, at, e.getValue());
            // The spawner goes live only if this exact section was still parked. If read()
            // returned null, the entry stays parked and is retried on the next load of the world.
            if (spawner != null && parked.remove(e.getKey(), e.getValue())) {
                put(spawner);
                adopted++;
            }
        }
        return adopted;
    }

    /**
     * Parks a world before it unloads: its spawners are taken out of the live data and kept as detached copies, so every save keeps writing them into the file until they are adopted again.
     *
     * @return how many spawners were parked
     */
    public int park(World world) {
        int parkedNow = 0;
        // Copied because removeExact changes byKey during the loop. If another object has claimed
        // the key meanwhile, the copy made for it is discarded.
        for (VirtualSpawner spawner : List.copyOf(byKey.values())) {
            if (!spawner.world().getName().equals(world.getName())) {
                continue;
            }
            YamlConfiguration copy = newYaml();
            String key = spawner.key();
            write(copy, key, spawner.snapshotAndClean());
            if (removeExact(spawner)) {
                // Parked in the same shape load() parks file entries, so save() writes both back
                // the same way.
                parked.put(key, copy.getConfigurationSection(key));
                parkedNow++;
            }
        }
        // snapshotAndClean cleared the dirty flags, so the parked state is saved like a removal.
        if (parkedNow > 0) {
            requestSave();
        }
        return parkedNow;
    }

    /* ---------------- Lifecycle ---------------- */

    /**
     * Starts the tick and the backstop-save timer.
     */
    public void startTasks(int backstopSaveSeconds) {
        // Runs once per second (20 ticks); nextCycle deadlines are therefore met to within about a
        // second.
        tickTask = Scheduler.timer(plugin, this::tick, 20L, 20L);
        // Time backstop, at least every 30 s.
        long backstopTicks = Math.max(30, backstopSaveSeconds) * 20L;
        // save(false) writes only when something changed or the previous write failed.
        saveTask = Scheduler.timer(plugin, () -> save(false), backstopTicks, backstopTicks);
    }

    public void stopTasks() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    /** Shuts the writer down and waits up to 10 s for queued writes. */
    public void shutdownWriter() {
        // After shutdown the writer rejects new tasks, so from here on only save(force, true) can
        // still write the file.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Spawner save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /* ---------------- Tick ---------------- */

    private void tick() {
        long now = System.currentTimeMillis();
        // Capture player positions once per tick (only when the activation radius is active).
        List<Location> players = null;
        if (activationRadius > 0) {
            players = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                players.add(p.getLocation());
            }
            // Returning here advances no nextCycle, so production simply resumes once someone is
            // online.
            if (players.isEmpty()) {
                return; // nobody online: freeze every spawner
            }
        }
        // Squared radius against distanceSquared avoids a square root: radius 32 compares against
        // 1024.
        double radiusSq = activationRadius * activationRadius;
        for (VirtualSpawner s : byKey.values()) {
            // A freshly placed spawner has nextCycle 0, which is never after now, so it always
            // reaches the first-cycle branch below.
            if (s.nextCycle() > now) {
                continue;
            }
            SpawnerType type = types.get(s.typeId());
            if (type == null) {
                s.setNextCycle(now + 60_000); // type no longer exists - pause
                continue;
            }
            // rollDelay() is treated as seconds here: a roll of 15 schedules the first production
            // 15 000 ms later.
            if (s.nextCycle() == 0) { // freshly placed: start the first cycle
                s.setNextCycle(now + type.rollDelay() * 1000L);
                continue;
            }
            Location loc = s.location();
            if (requireLoadedChunk && !loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                s.setNextCycle(now + 10_000); // unloaded: check again in 10 s
                continue;
            }
            if (players != null && !anyPlayerNear(players, loc, radiusSq)) {
                s.setNextCycle(now + 5_000); // no one near: check again in 5 s
                continue;
            }
            s.produce(type, storagePerSpawner);
            // The next cycle counts from now, not from the old nextCycle, so cycles missed while
            // unloaded, out of range or frozen are never made up.
            s.setNextCycle(now + type.rollDelay() * 1000L);
        }
    }

    private static boolean anyPlayerNear(List<Location> players, Location loc, double radiusSq) {
        for (Location p : players) {
            // Worlds are compared by identity before distanceSquared, which throws for locations
            // in different worlds in Bukkit; a player in another world never counts.
            if (p.getWorld() == loc.getWorld() && p.distanceSquared(loc) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    /* ---------------- Persistence ---------------- */

    /**
     * Loads the data from {@code data/spawners.yml}. Spawners of worlds that are not loaded yet are kept as parked copies rather than dropped.
     */
    public void load() {
        // A load replaces all data, live and parked, rather than merging into it.
        byKey.clear();
        byChunk.clear();
        parked.clear();
        if (!dataFile.exists()) {
            return; // first run
        }
        YamlConfiguration cfg = newYaml();
        try {
            cfg.load(dataFile);
        } catch (IOException | InvalidConfigurationException e) {
            // Set the broken file aside as a copy, not by renaming: the original stays where it
            // is, and a repaired file simply goes back in.
            File mangled = new File(dataFile.getParentFile(), dataFile.getName() + ".broken-"
                    + LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
            try {
                Files.copy(dataFile.toPath(), mangled.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                // A failed copy is attached to the load error, so both show up in one log entry.
                e.addSuppressed(copyError);
            }
            plugin.getLogger().log(Level.SEVERE, "data/spawners.yml cannot be read. A copy is kept as " + mangled.getName()
                    + " - repair it and put it back while the server is stopped. Starting without spawners.", e);
            // Nothing is loaded, so the next save writes only the spawners known by then over
            // data/spawners.yml; the old content survives only in the .broken copy.
            return;
        }
        // [0] parked for worlds that are not loaded, [1] unreadable entries - both get written back.
        int[] kept = new int[2];
        collect(cfg, "", kept);
        int waiting = kept[0];
        int skipped = kept[1];
        plugin.getLogger().info("Loaded " + byKey.size() + " spawners"
                + (waiting > 0 ? ", " + waiting + " kept for worlds that are not loaded yet" : "")
                + (skipped > 0 ? ", " + skipped + " unreadable entries kept unchanged in the file"
                        : "") + ".");
    }

    /**
     * Walks the file below {@code prefix} and picks up every spawner entry. A section whose key is not a location key and that holds no {@code type} is descended into, its key joined to the path
     * with {@code '.'}.
     */
    private void collect(ConfigurationSection section, String prefix, int[] kept) {
        for (String k : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(k);
            if (entry == null) {
                continue;
            }
            // The default '.' joins a nested section back into one key: section "a" holding
            // "b;1;64;2" gives the path "a.b;1;64;2", which parses with world "a.b". The entry is
            // then parked and written back under that single flat key.
            String path = prefix.isEmpty() ? k : prefix + "." + k;
            Coords at = Coords.parse(path);
            if (at != null || entry.contains("type")) {
                World world = at == null ? null : Bukkit.getWorld(at.world());
                VirtualSpawner spawner = world == null ? null : read(world, at, entry);
                if (spawner != null) {
                    put(spawner);
                } else {
                    // Either the world is not loaded (yet) or the entry cannot be read. Either way
                    // the data goes back into the file untouched, so neither is lost by a save.
                    parked.put(path, entry);
                    // Slot 1 counts a key that is not a location, or a loaded world whose entry
                    // could not be read. Slot 0 counts a location whose world is not loaded.
                    kept[(at == null || world != null) ? 1 : 0]++;
                }
            } else {
                collect(entry, path, kept);
            }
        }
    }

    /** A location key broken back into its parts. */
    record Coords(String world, int x, int y, int z) {

        static Coords parse(String segment) {
            // The limit -1 keeps trailing empty parts, so "w;1;2;" still has four parts and fails
            // in parseInt instead of being shortened. The last three parts are coordinates and
            // everything before is the world, so a world name may contain ';': "a;b;1;64;-3" gives
            // world "a;b" at 1, 64, -3.
            String[] parts = segment.split(";", -1);
            if (parts.length < 4) {
                return null;
            }
            int n = parts.length;
            try {
                return new Coords(
                        String.join(";", Arrays.copyOf(parts, n - 3)),
                        Integer.parseInt(parts[n - 3]),
                        Integer.parseInt(parts[n - 2]),
                        Integer.parseInt(parts[n - 1]));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Turns one file entry into a spawner, or {@code null} if it has no type.
     */
    private VirtualSpawner read(World world, Coords at, ConfigurationSection entry) {
        String typeId = entry.getString("type", "");
        // A missing or empty type yields null, and the caller keeps the entry parked.
        if (typeId == null || typeId.isEmpty()) {
            return null;
        }
        UUID owner = null;
        String rawOwner = entry.getString("owner", "");
        if (rawOwner != null && !rawOwner.isEmpty()) {
            try {
                owner = UUID.fromString(rawOwner);
            } catch (IllegalArgumentException e) {
                // A broken owner does not lose the spawner: it is loaded without an owner.
                plugin.getLogger().warning("Spawner at " + at.world() + ";" + at.x() + ";" + at.y()
                        + ";" + at.z() + ": owner '" + rawOwner + "' is not a UUID - loaded without an owner.");
            }
        }
        VirtualSpawner spawner =
                new VirtualSpawner(world, at.x(), at.y(), at.z(), typeId, Math.max(1, entry.getInt("stack", 1)), owner);
        Map<String, Integer> storage = new LinkedHashMap<>();
        ConfigurationSection stored = entry.getConfigurationSection("storage");
        if (stored != null) {
            for (String dropId : stored.getKeys(false)) {
                long amount = stored.getLong(dropId);
                if (amount > 0) {
                    // Non-positive amounts are dropped and larger ones capped at the int range: 3
                    // 000 000 000 becomes 2 147 483 647.
                    storage.put(dropId, (int) Math.min(amount, Integer.MAX_VALUE));
                }
            }
        }
        // XP is clamped to the range 0 through Integer.MAX_VALUE.
        spawner.restore(storage, (int) Math.max(0, Math.min(entry.getLong("xp", 0), Integer.MAX_VALUE)), 0);
        return spawner;
    }

    /** Writes one spawner into the file below its key (via the configured {@link #SEP} separator). */
    private static void write(YamlConfiguration cfg, String key, VirtualSpawner.Snapshot s) {
        // With SEP as the path separator, a '.' in a world name or drop id stays part of the key
        // instead of opening a new section: "world.nether;1;2;3" remains one key.
        String prefix = key + SEP;
        cfg.set(prefix + "type", s.typeId());
        cfg.set(prefix + "stack", s.stack());
        cfg.set(prefix + "xp", s.xp());
        // No owner leaves the key out entirely; read() treats a missing owner as none.
        if (s.owner() != null) {
            cfg.set(prefix + "owner", s.owner().toString());
        }
        for (Map.Entry<String, Integer> e : s.storage().entrySet()) {
            // Storage keyed by drop id.
            cfg.set(prefix + "storage" + SEP + e.getKey(), e.getValue());
        }
    }

    private static YamlConfiguration newYaml() {
        YamlConfiguration cfg = new YamlConfiguration();
        // Reading and writing must use the same separator, so every YAML this class loads, writes
        // or parks comes from here.
        cfg.options().pathSeparator(SEP);
        return cfg;
    }

    /**
     * Marks that something changed and schedules a short-delayed quick-save. Debounced via a queued flag so no burst of quick-saves piles up. Scheduling failures are caught so a stopped scheduler
     * does not break the caller.
     */
    void requestSave() {
        // Set before the debounce check, so a request that joins an already queued quick-save
        // still marks the data as changed.
        structureChanged.set(true);
        if (!quickSaveQueued.compareAndSet(false, true)) {
            return; // a quick-save is already queued
        }
        try {
            Scheduler.later(plugin, () -> {
                // Cleared before saving, so a request made during this save queues a fresh
                // quick-save rather than being swallowed.
                quickSaveQueued.set(false);
                save(false);
            }, QUICK_SAVE_TICKS);
        } catch (RuntimeException e) {
            // structureChanged stays set, so the next backstop save still writes the change.
            quickSaveQueued.set(false); // do not wedge the flag if scheduling fails
        }
    }

    /**
     * Saves with the write on the writer thread, see {@link #save(boolean, boolean)}.
     */
    public void save(boolean force) {
        save(force, false);
    }

    /**
     * Serialises every spawner, parked ones included, and writes the data file. Without {@code force}, nothing is written when nothing changed since the previous save; a failed previous write
     * forces the save.
     * <p>
     * {@code synchronously} writes the file on the calling thread instead of handing it to the writer thread.
     */
    public void save(boolean force, boolean synchronously) {
        // A failed write forces the next save, so it is retried even if nothing changed since.
        if (writeFailed) {
            force = true;
        }
        // The flag is consumed even if the write later fails; writeFailed is what forces the
        // retry.
        boolean dirty = structureChanged.getAndSet(false);
        if (!dirty) {
            // Changes inside a spawner only set its own dirty flag.
            for (VirtualSpawner spawner : byKey.values()) {
                if (spawner.dirty()) {
                    dirty = true;
                    break;
                }
            }
        }
        if (!force && !dirty) {
            return;
        }
        // Spawners of unloaded worlds first, the live ones over the top: for a key present in
        // both, the live data wins.
        YamlConfiguration cfg = newYaml();
        for (Map.Entry<String, ConfigurationSection> p : parked.entrySet()) {
            // getValues(true) also yields the intermediate sections, such as "storage" next to
            // "storage.iron_ingot"; only the leaves are copied, and setting them recreates the
            // sections.
            for (Map.Entry<String, Object> v : p.getValue().getValues(true).entrySet()) {
                if (!(v.getValue() instanceof ConfigurationSection)) {
                    // Parked sections always come from a newYaml() config, so their deep keys are
                    // joined with SEP, the same separator as this config.
                    cfg.set(p.getKey() + SEP + v.getKey(), v.getValue());
                }
            }
        }
        for (VirtualSpawner spawner : byKey.values()) {
            write(cfg, spawner.key(), spawner.snapshotAndClean());
        }
        // saveToString() runs on the calling thread - only the actual file write may be
        // asynchronous. The string is safe to hand to the writer thread.
        String data = cfg.saveToString();
        if (synchronously) {
            writeToDisk(data);
        } else {
            // The string is immutable, and the single-thread writer runs writes one at a time in
            // submission order, so the last queued save is the one left on disk.
            writer.execute(() -> writeToDisk(data));
        }
    }

    /**
     * Writes the serialised data to {@code data/spawners.yml}: write to a temp file, fsync, then move it over the data file. On a filesystem without atomic moves a plain replace is used instead.
     */
    private void writeToDisk(String data) {
        try {
            dataFile.getParentFile().mkdirs();
            // The temp file sits in the same directory, so the move is a rename within one
            // filesystem.
            File tmp = new File(dataFile.getParentFile(), dataFile.getName() + ".tmp");
            try (FileChannel channel = FileChannel.open(tmp.toPath(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE)) {
                ByteBuffer bytes = ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8));
                while (bytes.hasRemaining()) {
                    channel.write(bytes); // covers partial writes
                }
                channel.force(true); // data on disk before the move commits the name
            }
            try {
                Files.move(tmp.toPath(), dataFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback without ATOMIC_MOVE: the replace is no longer guaranteed to be
                // all-or-nothing.
                Files.move(tmp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            writeFailed = false;
        } catch (IOException e) {
            // Written on the writer thread and read by the next save() on the caller's thread,
            // hence the volatile field.
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE, "Could not save spawner data - will retry on the next save", e);
        }
    }
}
