package app.tasks;

import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs tasks on one background thread in the order they were given, and posts to the main thread.
 * It is WorkManager's task executor.
 */
public class TaskRunner extends WorkManagerTaskExecutor {

    public TaskRunner() {
        this(Executors.newSingleThreadExecutor());
    }

    public TaskRunner(Executor backgroundExecutor) {
        super(backgroundExecutor);
    }
}
