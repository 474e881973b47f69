// Stand-in (stubs/): Bukkit's BukkitTask as a concrete class.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's task also offers getTaskId, getOwner and isSync.
 */
public class BukkitTask {
	final int id;
	final Plugin owner;
	final Runnable task;
	final long period;
	long next;
	private volatile boolean cancelled;

	BukkitTask(int id, Plugin owner, Runnable task, long next, long period) {
		this.id = id; this.owner = owner; this.task = task; this.next = next; this.period = period;
	}

	public boolean isCancelled() { return cancelled; }
	public void cancel() { cancelled = true; }
}
