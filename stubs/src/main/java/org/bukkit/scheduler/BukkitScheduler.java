// Stand-in (stubs/): Bukkit's BukkitScheduler as a concrete class driven by the stand-in's tick.
package org.bukkit.scheduler;

import java.util.*;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/**
 * Tasks run only when tick() is called, on the calling thread; Bukkit's async methods are absent.
 */
public class BukkitScheduler {
	private final List<BukkitTask> tasks = new ArrayList<>();
	private long tick;
	private int nextId = 1;

	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }

	public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }

	private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
		// Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
		if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " tried to schedule a task while disabled");
		BukkitTask t = new BukkitTask(nextId++, plugin, task, tick + Math.max(1, delay), period);
		tasks.add(t);
		return t;
	}

	public synchronized void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); }); }

	/** Stand-in only: one server tick; runs the tasks that are due, oldest first. */
	public void tick() {
		List<BukkitTask> due = new ArrayList<>();
		long now;
		synchronized (this) {
			now = ++tick;
			tasks.removeIf(BukkitTask::isCancelled);
			for (BukkitTask t : tasks) if (t.next <= now) due.add(t);
		}
		for (BukkitTask t : due) {
			if (t.isCancelled()) continue;
			if (t.period < 0) t.cancel(); else t.next = now + t.period;
			try {
				t.task.run();
			} catch (Throwable e) {
				t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
			}
		}
	}
}
