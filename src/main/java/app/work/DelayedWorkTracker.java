/*
 * Delays handing a WorkSpec to a Scheduler until its next run time, keeping at most one pending
 * runnable per work spec id. schedule replaces any earlier pending runnable for the same id, and
 * cancel drops it; a runnable that has run stays in the map until that id is scheduled or
 * cancelled again.
 */
package app.work;

import androidx.work.RunnableScheduler;
import androidx.work.Logger;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

public class DelayedWorkTracker {
    public static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");
    public final Scheduler processor;
    public final RunnableScheduler scheduler;
    /**
     * Maps each work spec id to its pending Runnable, so cancel can find it.
     */
    public final Map runnables;

    public DelayedWorkTracker(Scheduler processor, RunnableScheduler scheduler) {
        this.processor = processor;
        this.scheduler = scheduler;
        this.runnables = new HashMap();
    }

    public void schedule(WorkSpec workSpec) {
        // Cancelling the previous runnable first keeps a rescheduled spec from running twice.
        Runnable runnable = (Runnable) this.runnables.remove(workSpec.id);
        if (runnable != null) {
            this.scheduler.cancel(runnable);
        }
        Runnable runnableVar = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(DelayedWorkTracker.TAG, String.format("Scheduling work %s", new Object[]{workSpec.id}));
                DelayedWorkTracker.this.processor.schedule(workSpec);
            }
        };
        this.runnables.put(workSpec.id, runnableVar);
        // Delay is workSpec.calculateNextRunTime() minus the current time in ms. For example, a run time 5000 ms ahead of
        // now waits 5000 ms, and a value already past gives a negative delay.
        this.scheduler.scheduleWithDelay(workSpec.calculateNextRunTime() - System.currentTimeMillis(), runnableVar);
    }

    public void cancel(String workSpecId) {
        Runnable runnable = (Runnable) this.runnables.remove(workSpecId);
        if (runnable != null) {
            this.scheduler.cancel(runnable);
        }
    }
}
