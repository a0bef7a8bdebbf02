// Stand-in for the Paper/Bukkit API: the scheduler. Sync tasks run on the server's main thread at
// its ticks; async tasks start at once on a thread pool.
package standin;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "StandIn async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here; Bukkit runs such a timer only once, raising
        // just a period of zero to one.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Starts on the pool immediately; Bukkit hands an async task to its pool at the next
        // tick's heartbeat.
        return schedule(plugin, task, false, 0, 0);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
    }

    /** Called by the main thread once a tick: runs the sync tasks now due, in the order they were made. */
    void heartbeat() {
        long tick = ++currentTick;
        tasks.values().stream()
                .filter(task -> task.sync && task.due <= tick)
                .sorted(Comparator.comparingInt(Task::getTaskId))
                .toList()
                .forEach(task -> {
                    if (task.period > 0) {
                        task.due = tick + task.period;
                    }
                    task.run();
                });
    }

    /** Gives running async tasks up to five seconds. */
    void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, body, sync, period);
        task.due = currentTick + Math.max(1, delay);
        tasks.put(task.id, task);
        if (!sync) {
            pool.execute(task);
        }
        return task;
    }

    private final class Task implements BukkitTask, Runnable {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private volatile long due;
        private volatile boolean cancelled;

        private Task(int id, Plugin owner, Runnable body, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public void run() {
            if (cancelled) return;
            if (period <= 0) tasks.remove(id);
            try {
                body.run();
            } catch (Throwable throwable) {
                logger.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", throwable);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }
    }
}
