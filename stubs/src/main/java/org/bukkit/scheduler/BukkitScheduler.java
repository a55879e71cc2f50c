// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

// Ticks come from the server, 20 to a second
public class BukkitScheduler {
	private static class Task {
		final Runnable runnable;
		final long period;
		long next;

		Task (Runnable runnable, long next, long period) {
			this.runnable = runnable;
			this.next = next;
			this.period = period;
		}
	}

	private final List<Task> tasks = new ArrayList<>();
	private long tick;
	private int lastId;

	public int scheduleSyncRepeatingTask (JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.add(new Task(task, tick + Math.max(delay, 1), period));
		return ++lastId;
	}

	public void cancelAllTasks () {
		tasks.clear();
	}

	// Runs the tasks that are due; a task may cancel others while it runs
	public void tick () {
		tick++;
		for (Task task : new ArrayList<>(tasks)) {
			if (task.next <= tick && tasks.contains(task)) {
				task.next += task.period;
				task.runnable.run();
			}
		}
	}
}
