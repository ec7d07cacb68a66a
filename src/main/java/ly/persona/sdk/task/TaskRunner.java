package ly.persona.sdk.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's network and caching work on background threads.
 */
public final class TaskRunner {

    /**
     * Four threads, so at most four tasks run at once; the rest wait in the queue.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(4);

    private TaskRunner() {
    }

    /**
     * The task runs on a background thread once its delay, in milliseconds, has passed.
     */
    public static void execute(Task task) {
        // A delay of 0 runs the task as soon as a thread is free. An exception thrown by the task
        // is kept in the returned future, which is dropped here.
        EXECUTOR.schedule(task, task.delay, TimeUnit.MILLISECONDS);
    }

    /**
     * The name and tag tell the caller's tasks apart when reading the code; only the delay is used.
     */
    public abstract static class Task implements Runnable {

        final int delay;

        public Task(String name, int delay, String tag) {
            this.delay = delay;
        }
    }
}
