package tasks;

/**
 * Background tasks report to a Listener: onTaskResult with the task's result, then
 * onTaskFinished once the task is over.
 */
public abstract class TaskManager {

    public interface Listener {
        void onTaskFinished(TaskEvent event, Object param);

        void onTaskResult(TaskEvent event, Object param);
    }
}
