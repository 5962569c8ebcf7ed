package app.work;

import androidx.work.RunnableScheduler;
import androidx.work.l_2;

import java.util.HashMap;
import java.util.Map;

public class DelayedWorkTracker {
    public static final String TAG = l_2.f("DelayedWorkTracker");
    public final j2.b_2 processor;
    public final RunnableScheduler scheduler;
    public final Map runnables;

    public DelayedWorkTracker(j2.b_2 processor, RunnableScheduler scheduler) {
        this.processor = processor;
        this.scheduler = scheduler;
        this.runnables = new HashMap();
    }

    public void schedule(q2.p_2 workSpec) {
        // Keeps one pending runnable per work id; an earlier one is cancelled before the new one
        // is scheduled.
        Runnable runnable = (Runnable) this.runnables.remove(workSpec.a);
        if (runnable != null) {
            this.scheduler.cancel(runnable);
        }
        Runnable runnableVar = new Runnable() {
            @Override
            public void run() {
                l_2.c().a(DelayedWorkTracker.TAG, String.format("Scheduling work %s", new Object[]{workSpec.a}));
                DelayedWorkTracker.this.processor.e(workSpec);
            }
        };
        this.runnables.put(workSpec.a, runnableVar);
        // Delay is workSpec.a() minus the current time in ms. For example, a() 5000 ms ahead of
        // now waits 5000 ms, and a value already past gives a negative delay.
        this.scheduler.scheduleWithDelay(workSpec.a() - System.currentTimeMillis(), runnableVar);
    }

    public void cancel(String workSpecId) {
        Runnable runnable = (Runnable) this.runnables.remove(workSpecId);
        if (runnable != null) {
            this.scheduler.cancel(runnable);
        }
    }
}
