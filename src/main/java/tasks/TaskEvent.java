package tasks;

/**
 * Names the background task that reports to a TaskManager.Listener.
 */
public class TaskEvent {
    public final String name;

    public TaskEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
