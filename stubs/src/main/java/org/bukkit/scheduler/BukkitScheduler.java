// Stand-in for the Bukkit API: tasks run on a tick clock that the server advances.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private record Task(long due, Runnable task) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    /**
     * Returns no task, so unlike Bukkit a scheduled task cannot be cancelled.
     */
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(tick + Math.max(delay, 1), task));
    }

    public void tick() {
        tick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.due() <= tick) {
                tasks.remove(t);
                t.task().run();
            }
        }
    }
}
