/*
 * Wraps Bukkit's scheduler so callers hold a plain Task whose cancel stops the underlying
 * BukkitTask. later runs once after a delay and timer repeats with a period, both counted in ticks
 * on the main thread. folia reports whether a Folia region class is present, which is checked once
 * when the class loads.
 */
package net.beltaza.spawners.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Aufgaben ueber Bukkits Scheduler. */
public final class Scheduler {

    private static final boolean FOLIA = hasClass("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {}

    /** Eine geplante Aufgabe, die sich stoppen laesst. */
    public interface Task {
        void cancel();
    }

    /** Ob der Server Folia ist (dessen Regions-Klassen vorhanden sind). */
    public static boolean folia() {
        return FOLIA;
    }

    public static Task later(Plugin plugin, Runnable task, long ticks) {
        BukkitTask handle = Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
        return handle::cancel;
    }

    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask handle = Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
        return handle::cancel;
    }

    private static boolean hasClass(String name) {
        try {
            // Loading the class by name is the whole test; only its absence counts as false.
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
