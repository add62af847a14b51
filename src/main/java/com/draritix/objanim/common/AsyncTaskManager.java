/*
 * Runs background work on three bounded thread pools (model loading, thumbnails, file I/O) and one
 * scheduler, all reached through a single lazily created instance. The submit methods count the
 * task, wrap it so that success or failure updates the counters and failures are logged, and
 * return the pool's own Future. Scheduled runnables are wrapped the same way, except that their
 * exceptions are swallowed. shutdown drains each pool in turn and then clears the instance, so a
 * later getInstance call builds fresh pools with zeroed counters.
 */
package com.draritix.objanim.common;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class AsyncTaskManager {
    private static final Logger LOGGER = Logger.getLogger(AsyncTaskManager.class.getName());

    /**
     * Created by the first getInstance call and set back to null by shutdown. getInstance is
     * synchronized, so concurrent first calls still build only one manager.
     */
    private static AsyncTaskManager instance;

    private final ExecutorService modelLoader;
    private final ExecutorService thumbnailLoader;
    private final ExecutorService fileIO;
    private final ScheduledExecutorService scheduler;

    // Statistics
    private long tasksSubmitted = 0;
    /**
     * The wrapped tasks bump these counters on pool threads inside synchronized(this) blocks.
     * tasksSubmitted is bumped by the submit methods on the caller's thread.
     */
    private long tasksCompleted = 0;
    private long tasksFailed = 0;

    /**
     * Each pool's core and max sizes are equal, so it stays at that thread count. Once a queue is
     * full (for example 2 running plus 100 queued model loads), CallerRunsPolicy makes the
     * submitting thread run the next task itself, so that submit call blocks until the task ends
     * instead of being rejected.
     */
    private AsyncTaskManager() {
        // Model loader: limited threads to prevent resource exhaustion
        this.modelLoader = new ThreadPoolExecutor(
                2, // core threads
                2, // max threads
                60L, TimeUnit.SECONDS, // keep-alive time
                new LinkedBlockingQueue<>(100), // bounded queue
                createThreadFactory("OBJModelLoader"),
                new ThreadPoolExecutor.CallerRunsPolicy() // execute in caller if queue full
        );

        // Thumbnail loader: single thread, smaller queue
        this.thumbnailLoader = new ThreadPoolExecutor(
                1, // core threads
                1, // max threads
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(50),
                createThreadFactory("OBJThumbLoader"),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        // File I/O: separate from compute
        this.fileIO = new ThreadPoolExecutor(
                2, // core threads
                2, // max threads
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(100),
                createThreadFactory("OBJFileIO"),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        // Scheduled tasks
        this.scheduler = Executors.newScheduledThreadPool(
                1, // single thread for scheduling
                createThreadFactory("OBJScheduler")
        );

        LOGGER.info("AsyncTaskManager initialized with bounded queues");
    }

    public static synchronized AsyncTaskManager getInstance() {
        if (instance == null) {
            instance = new AsyncTaskManager();
        }
        return instance;
    }

    /**
     * Submit model loading task
     */
    public <T> Future<T> submitModelLoad(Callable<T> task) {
        tasksSubmitted++;
        // If the task throws, wrapTask counts the failure and rethrows it, so get() on this Future
        // reports it as an ExecutionException.
        return modelLoader.submit(wrapTask(task));
    }

    /**
     * Submit thumbnail loading task
     */
    public <T> Future<T> submitThumbnailLoad(Callable<T> task) {
        tasksSubmitted++;
        return thumbnailLoader.submit(wrapTask(task));
    }

    /**
     * Submit file I/O task
     */
    public <T> Future<T> submitFileIO(Callable<T> task) {
        tasksSubmitted++;
        return fileIO.submit(wrapTask(task));
    }

    /**
     * Schedule a task at fixed rate
     */
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay,
                                                   long period, TimeUnit unit) {
        // A periodic task that throws would have its later runs cancelled by the scheduler.
        // wrapRunnable catches Exception so the schedule keeps going, and each run counts once as
        // completed or failed.
        return scheduler.scheduleAtFixedRate(wrapRunnable(task), initialDelay, period, unit);
    }

    /**
     * Schedule a one-time task
     */
    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return scheduler.schedule(wrapRunnable(task), delay, unit);
    }

    /**
     * Wrap callable to catch exceptions and update stats
     */
    private <T> Callable<T> wrapTask(Callable<T> task) {
        return () -> {
            try {
                T result = task.call();
                // Inside the lambda, this is the enclosing manager, so all pools share one lock
                // for the counters.
                synchronized (this) { tasksCompleted++; }
                return result;
            } catch (Exception e) {
                synchronized (this) { tasksFailed++; }
                LOGGER.warning("Async task failed: " + e.getMessage());
                throw e;
            }
        };
    }

    /**
     * Wrap runnable to catch exceptions and update stats
     */
    private Runnable wrapRunnable(Runnable task) {
        return () -> {
            try {
                task.run();
                synchronized (this) { tasksCompleted++; }
            } catch (Exception e) {
                synchronized (this) { tasksFailed++; }
                LOGGER.warning("Async task failed: " + e.getMessage());
            }
        };
    }

    /**
     * Create thread factory with naming
     */
    private ThreadFactory createThreadFactory(String namePrefix) {
        return new ThreadFactory() {
            // The counter is held per factory, so each pool numbers its threads from 0, for
            // example OBJFileIO-0 and OBJFileIO-1.
            private int counter = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, namePrefix + "-" + (counter++));
                // Daemon threads do not keep the JVM alive if shutdown is never called.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        };
    }

    /**
     * Get task statistics
     */
    public String getStats() {
        // Reads the counters without the lock, so the three values are a loose snapshot.
        return String.format(
            "AsyncTasks: %d submitted, %d completed, %d failed",
            tasksSubmitted, tasksCompleted, tasksFailed
        );
    }

    public void logStats() {
        LOGGER.info(getStats());
    }

    /**
     * Shutdown all executors gracefully with timeout
     */
    public void shutdown() {
        LOGGER.info("Shutting down AsyncTaskManager...");
        logStats();

        // The four executors shut down one after another, each waiting up to 5 seconds, so
        // shutdown can take about 20 seconds in the worst case.
        shutdownExecutor(modelLoader, "ModelLoader");
        shutdownExecutor(thumbnailLoader, "ThumbnailLoader");
        shutdownExecutor(fileIO, "FileIO");
        shutdownExecutor(scheduler, "Scheduler");

        // Clear instance to allow re-creation on next use
        instance = null;

        LOGGER.info("AsyncTaskManager shutdown complete");
    }

    /**
     * Shutdown a single executor with timeout
     */
    private void shutdownExecutor(ExecutorService executor, String name) {
        try {
            executor.shutdown();
            // shutdown lets running and queued tasks finish while refusing new ones. After 5
            // seconds, shutdownNow interrupts the workers and discards whatever is still queued.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warning(name + " did not terminate in time, forcing shutdown");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.warning(name + " shutdown interrupted");
            executor.shutdownNow();
            // Restores the interrupt status cleared by the exception, so callers up the stack can
            // still see it.
            Thread.currentThread().interrupt();
        } catch (RejectedExecutionException e) {
            // Executor was already terminated, ignore
            LOGGER.fine(name + " was already shut down");
        } catch (Exception e) {
            // Catch any other exceptions to ensure shutdown continues for other executors
            LOGGER.warning("Error shutting down " + name + ": " + e.getMessage());
            try {
                executor.shutdownNow();
            } catch (Exception e2) {
                LOGGER.warning("Force shutdown of " + name + " failed: " + e2.getMessage());
            }
        }
    }
}
