package ly.persona.sdk.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's network and caching work on background threads.
 */
public final class TaskRunner {

    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(4);

    private TaskRunner() {
    }

    /**
     * The task runs on a background thread once its delay, in milliseconds, has passed.
     */
    public static void execute(Task task) {
        EXECUTOR.schedule(task, task.delay, TimeUnit.MILLISECONDS);
    }

    public abstract static class Task implements Runnable {

        final String name;
        final int delay;
        final String tag;

        public Task(String name, int delay, String tag) {
            this.name = name;
            this.delay = delay;
            this.tag = tag;
        }
    }
}
