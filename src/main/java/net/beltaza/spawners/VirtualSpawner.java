/*
 * Holds one spawner block's fixed position and type along with its changeable stack size, owner,
 * stored item counts and stored XP. produce() adds one cycle's drops, scaled by stack and held
 * under a cap; when drops exceed the free room, fitInto() splits that room in proportion. take(),
 * clearStorage() and takeXp() drain the storage, and sellValue() prices it. Mutators set a dirty
 * flag, which snapshotAndClean() resets under the same lock while it copies the state for saving;
 * restore() loads saved state without setting it.
 */
package net.beltaza.spawners;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public final class VirtualSpawner {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private final String typeId;

    private int stack;
    private UUID owner;
    /**
     * Keeps drop ids in first-insertion order, so copies and snapshots list them in that order
     * too.
     */
    private final Map<String, Integer> storage = new LinkedHashMap<>();
    private int xp;

    private long nextCycle;
    /**
     * Set by every mutator except restore() and setNextCycle(), and cleared only by
     * snapshotAndClean().
     */
    private boolean dirty;

    public VirtualSpawner(World world, int x, int y, int z, String typeId, int stack, UUID owner) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.typeId = typeId;
        this.stack = stack;
        this.owner = owner;
    }

    /**
     * Verteilt einen Zyklus auf den Speicher. Item-Mengen werden proportional gekuerzt,
     * wenn der freie Platz nicht reicht; XP wird am Cap abgeschnitten.
     */
    synchronized boolean produce(SpawnerType type, boolean stackScaling) {
        boolean changed = false;
        long cap = cap(type.storageMaxItems(), stackScaling);
        // Room can be zero or negative when storage already holds the cap, for example after the
        // stack shrank; items are then skipped, but XP below is still produced.
        long room = cap - totalItems();

        if (room > 0) {
            // Rohdaten: roh[i] ist die volle Menge EINES Zyklus, gerechnet in long
            List<String> ids = new ArrayList<>();
            List<Long> roh = new ArrayList<>();
            long summe = 0;
            for (SpawnerType.Drop drop : type.drops()) {
                int pick = drop.roll();
                if (pick <= 0) continue;
                // Each drop's amount is clamped to int range, so the multiplication in fitInto
                // stays within long.
                long full = Math.min((long) pick * stack, Integer.MAX_VALUE);
                ids.add(drop.id());
                roh.add(full);
                summe += full;
            }

            if (summe > 0) {
                long[] anteile = new long[roh.size()];
                // If everything fits, the raw amounts are stored unchanged; otherwise they are
                // scaled down so that their sum stays at most room.
                if (summe <= room) {
                    for (int i = 0; i < anteile.length; i++) anteile[i] = roh.get(i);
                } else {
                    fitInto(room, summe, roh, anteile);
                }
                for (int i = 0; i < anteile.length; i++) {
                    if (anteile[i] <= 0) continue;
                    // addCapped keeps an existing count from wrapping past Integer.MAX_VALUE.
                    storage.merge(ids.get(i), (int) anteile[i], VirtualSpawner::addCapped);
                    changed = true;
                }
            }
        }

        long xpCap = cap(type.storageMaxXp(), stackScaling);
        if (xpCap > 0 && xp < xpCap) {
            long xpFull = (long) type.rollXp() * stack;
            if (xpFull > 0) {
                // The addition is done in long and then clamped, so stored XP never exceeds xpCap.
                // For example, xp 90, cap 100 and a roll of 20 give 100.
                xp = (int) Math.min(xpCap, xp + xpFull);
                changed = true;
            }
        }
        if (changed) dirty = true;
        return changed;
    }

    /**
     * Einsortieren unter dem Cap: verteilt `room` proportional zu roh[i]/summe
     * (Floor + Largest-Remainder) und schreibt das Ergebnis nach `out`.
     */
    static void fitInto(long room, long summe, List<Long> roh, long[] out) {
        // Worked case: room 5 and raw amounts [3,3,3] with summe 9 give floors [1,1,1] and
        // remainders [6,6,6]. The two missing items go to indices 0 and 1, because the strict
        // comparison keeps the earliest index on ties. The result is [2,2,1].
        long[] rest = new long[out.length];
        long vergeben = 0;
        for (int i = 0; i < out.length; i++) {
            long p = roh.get(i) * room;          // <= Int.MAX * Int.MAX passt in Long
            out[i] = p / summe;
            rest[i] = p % summe;
            vergeben += out[i];
        }
        // Die durch das Abrunden fehlenden Items bekommen die groessten Reste,
        // je eines, bis room erreicht ist oder kein Rest mehr uebrig ist.
        long fehlt = room - vergeben;
        while (fehlt > 0) {
            int beste = -1;
            for (int i = 0; i < rest.length; i++) {
                if (rest[i] > 0 && (beste < 0 || rest[i] > rest[beste])) beste = i;
            }
            if (beste < 0) break;
            out[beste]++;
            // Zeroing the remainder means each index gets at most one extra item. The loop may
            // therefore end with fehlt still above zero, leaving part of room unused.
            rest[beste] = 0;
            fehlt--;
        }
    }

    private static int addCapped(int a, int b) {
        return (int) Math.min(Integer.MAX_VALUE, (long) a + b);
    }

    public synchronized long totalItems() {
        long sum = 0;
        for (int v : storage.values()) sum += v;
        return sum;
    }

    /** Speicher-Grenze dieses Spawners: Basis x Stack bei stackScaling, Basis sonst. */
    synchronized long cap(int perOne, boolean stackScaling) {
        // Math.max(1, stack) stops a zero or negative stack from shrinking the cap below the base
        // value. For example, a base of 64 with a stack of 3 gives 192.
        long scaled = stackScaling ? (long) perOne * Math.max(1, stack) : perOne;
        return Math.min(Integer.MAX_VALUE, scaled);
    }

    public int fillPercent(SpawnerType type, boolean stackScaling) {
        long cap = cap(type.storageMaxItems(), stackScaling);
        // A cap of zero or less counts as empty, which also avoids dividing by zero.
        if (cap <= 0) return 0;
        // The percentage is rounded and clamped, so 1 item of 3 shows 33, and storage above a
        // reduced cap still shows 100.
        return Math.min(100, (int) Math.round(totalItems() * 100.0 / cap));
    }

    /** Verkaufswert des kompletten Speichers; der Faktor je Material kommt vom Aufrufer. */
    public synchronized double sellValue(SpawnerType type, ToDoubleFunction<Material> sellRate) {
        double sum = 0;
        for (Map.Entry<String, Integer> e : storage.entrySet()) {
            SpawnerType.Drop drop = type.drop(e.getKey());
            // Stored ids that the given type no longer defines add nothing to the value.
            if (drop != null) {
                sum += drop.sellPrice() * e.getValue() * sellRate.applyAsDouble(drop.material());
            }
        }
        return sum;
    }

    public synchronized int take(String dropId, int amount) {
        Integer have = storage.get(dropId);
        if (have == null || have <= 0 || amount <= 0) return 0;
        int taken = Math.min(have, amount);
        // A fully taken entry is removed rather than left at zero.
        if (taken >= have) storage.remove(dropId);
        else storage.put(dropId, have - taken);
        dirty = true;
        return taken;
    }

    /** Leert den kompletten Item-Speicher. */
    public synchronized void clearStorage() {
        if (!storage.isEmpty()) {
            storage.clear();
            dirty = true;
        }
    }

    /** Entnimmt alle gespeicherte XP und liefert den Betrag zurueck. */
    public synchronized int takeXp() {
        int taken = xp;
        if (taken > 0) {
            xp = 0;
            dirty = true;
        }
        return taken;
    }

    public synchronized Map<String, Integer> storage() {
        return new LinkedHashMap<>(storage);
    }

    /** Unveraenderlicher Datensatz zum Speichern. */
    record Snapshot(String typeId, int stack, int xp, UUID owner, Map<String, Integer> storage) {}

    /** Liefert den Snapshot und setzt dirty im selben Lock zurueck. */
    synchronized Snapshot snapshotAndClean() {
        dirty = false;
        // The storage map is copied, so later changes to this spawner do not alter a snapshot that
        // is waiting to be saved.
        return new Snapshot(typeId, stack, xp, owner, new LinkedHashMap<>(storage));
    }

    synchronized void restore(Map<String, Integer> restored, int restoredXp, long cycleMillis) {
        storage.clear();
        storage.putAll(restored);
        this.xp = restoredXp;
        this.nextCycle = cycleMillis;
    }

    public synchronized int xp() { return xp; }

    public String typeId() {
        return typeId;
    }

    public synchronized int stack() {
        return stack;
    }

    public synchronized void addStack(int amount) {
        stack = (int) Math.min(Integer.MAX_VALUE, (long) stack + amount);
        dirty = true;
    }

    /** Setzt den Stack hart auf einen Wert. */
    public synchronized void setStack(int value) {
        this.stack = value;
        dirty = true;
    }

    public synchronized int takeFromStack(int amount) {
        // The request is refused when it would take the whole stack or more, so this method never
        // brings stack to zero or below. A refusal returns 0 and leaves dirty untouched.
        if (amount <= 0 || stack <= amount) return 0;
        stack -= amount;
        dirty = true;
        return amount;
    }

    public synchronized UUID owner() {
        return owner;
    }

    public synchronized void setOwner(UUID owner) {
        this.owner = owner;
        dirty = true;
    }

    long nextCycle() {
        return nextCycle;
    }

    void setNextCycle(long time) {
        this.nextCycle = time;
    }

    synchronized boolean dirty() {
        return dirty;
    }

    public World world() {
        return world;
    }

    public Location location() {
        return new Location(world, x, y, z);
    }

    public String key() {
        return key(world.getName(), x, y, z);
    }

    // Koordinaten im Schluessel: ein Block liegt exakt auf einer Stelle, also eindeutig
    public static String key(String world, int x, int y, int z) {
        // The key joins the parts with semicolons, so world "w" at 10, 64, -5 becomes
        // "w;10;64;-5".
        return world + ";" + x + ";" + y + ";" + z;
    }
}
