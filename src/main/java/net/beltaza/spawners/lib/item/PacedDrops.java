/*
 * Queues item stacks for dropping and releases them in order, at most perTick per server tick. The
 * work is done by a repeating task that exists only while the queue is non-empty. drop and
 * throwFrom enqueue stacks and start the task; pump drains the queue each tick and stops the task
 * once it is empty, so the next enqueue starts a fresh one. flush spawns everything at once.
 */
package net.beltaza.spawners.lib.item;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

import net.beltaza.spawners.lib.platform.Scheduler;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Wirft Stacks gedrosselt in die Welt: hoechstens {@code perTick} Stacks je Server-Tick,
 * der Rest wartet in Reihenfolge.
 */
public final class PacedDrops {

    /** Ein wartender Stack; ohne Wurf (velocity null) faellt er natuerlich. */
    private record Pending(Location at, ItemStack stack, Vector velocity) {}

    private final Plugin plugin;
    private final Deque<Pending> queue = new ArrayDeque<>();
    private int perTick;
    private Scheduler.Task task;

    public PacedDrops(Plugin plugin, int perTick) {
        this.plugin = plugin;
        // Clamped like any later change: a count of zero or less becomes one.
        proTick(perTick);
    }

    /** Stellt die Menge je Tick neu ein; Wartendes bleibt. */
    public void proTick(int perTick) {
        this.perTick = Math.max(1, perTick);
    }

    /** Laesst die Stacks an der Stelle natuerlich fallen. */
    public void drop(Location location, Collection<ItemStack> stacks) {
        // Each stack gets its own copy of the location, so later changes to the caller's Location
        // do not move queued drops.
        for (ItemStack stack : stacks) queue.add(new Pending(location.clone(), stack, null));
        start();
    }

    /** Wirft die Stacks aus den Augen des Spielers in Blickrichtung, wie die Drop-Taste. */
    public void throwFrom(Player player, Collection<ItemStack> stacks) {
        Location eye = player.getEyeLocation();
        // The look direction is a unit vector, so each throw starts at 0.3 blocks per tick.
        Vector velocity = eye.getDirection().multiply(0.3);
        for (ItemStack stack : stacks) queue.add(new Pending(eye.clone(), stack, velocity));
        start();
    }

    /** Wirft alles Wartende sofort (beim Stoppen des Plugins). */
    public void flush() {
        stopTask();
        while (!queue.isEmpty()) spawn(queue.poll());
    }

    private void start() {
        if (task == null && !queue.isEmpty()) task = Scheduler.timer(plugin, this::pump, 1L, 1L);
    }

    private void pump() {
        // Example with perTick 2 and five stacks: two are dropped after the first tick, four after
        // the second and five after the third, when the task stops.
        for (int i = 0; i < perTick && !queue.isEmpty(); i++) spawn(queue.poll());
        if (queue.isEmpty()) stopTask();
    }

    private void stopTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private static void spawn(Pending pending) {
        if (pending.velocity() == null) {
            pending.at().getWorld().dropItemNaturally(pending.at(), pending.stack());
        } else {
            Item item = pending.at().getWorld().dropItem(pending.at(), pending.stack());
            item.setVelocity(pending.velocity());
        }
    }
}
