/*
 * Combines seven constraint watchers into one listener that reports work ids to a callback. When a
 * watcher reports ids whose constraint is met, the tracker keeps only the ids that no watcher
 * still reports as constrained. Ids that are not met pass through unchanged. Every method
 * synchronizes on one shared lock, so watcher notifications, work replacement and resets never
 * interleave. replaceWorkSpecs detaches the tracker from each watcher before handing over the new
 * work, then reattaches it.
 */
package app.constraints;

import android.content.Context;

import androidx.work.Logger;

import java.util.ArrayList;
import java.util.List;

import app.constraints.controllers.BatteryChargingWatcher;
import app.constraints.controllers.BatteryNotLowWatcher;
import app.constraints.controllers.ConstraintWatcher;
import app.constraints.controllers.NetworkConnectedWatcher;
import app.constraints.controllers.NetworkMeteredWatcher;
import app.constraints.controllers.NetworkNotRoamingWatcher;
import app.constraints.controllers.NetworkUnmeteredWatcher;
import app.constraints.controllers.StorageNotLowWatcher;
import app.tasks.TaskRunner;

public class ConstraintsTracker implements ConstraintWatcher.Listener {

    public static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");

    public final ConstraintsCallback callback;
    public final ConstraintWatcher[] controllers;
    /**
     * Guards the watchers and the callback against concurrent notifications and replacements;
     * every public method takes it for its whole body.
     */
    public final Object lock;

    public ConstraintsTracker(
            Context context,
            TaskRunner taskExecutor,
            ConstraintsCallback callback) {

        Context appContext = context.getApplicationContext();
        this.callback = callback;
        // The order matters only for logging: isConstrained stops at the first watcher that
        // constrains a work id, so that watcher is the one named in the debug message.
        this.controllers = new ConstraintWatcher[]{
                new BatteryChargingWatcher(appContext, taskExecutor),
                new BatteryNotLowWatcher(appContext, taskExecutor),
                new StorageNotLowWatcher(appContext, taskExecutor),
                new NetworkConnectedWatcher(appContext, taskExecutor),
                new NetworkUnmeteredWatcher(appContext, taskExecutor),
                new NetworkNotRoamingWatcher(appContext, taskExecutor),
                new NetworkMeteredWatcher(appContext, taskExecutor)
        };
        this.lock = new Object();
    }

    @Override
    public void onConstraintMet(List workSpecIds) {
        synchronized (lock) {
            // A met signal from one watcher is not enough on its own; each id is checked again
            // against all seven watchers before it is forwarded.
            List<String> eligibleWorkSpecIds = new ArrayList<>();
            for (String workSpecId : (List<String>) workSpecIds) {
                if (isConstrained(workSpecId)) {
                    Logger.get().debug(
                            TAG,
                            String.format("Constraints met for %s", workSpecId));
                    eligibleWorkSpecIds.add(workSpecId);
                }
            }
            // With a null callback the filtering still runs, but its result is dropped.
            if (callback != null) {
                callback.onConstraintsMet(eligibleWorkSpecIds);
            }
        }
    }

    @Override
    public void onConstraintNotMet(List workSpecIds) {
        synchronized (lock) {
            // Not-met ids are forwarded without filtering, since one unmet constraint is enough to
            // block the work.
            if (callback != null) {
                callback.onConstraintsNotMet(workSpecIds);
            }
        }
    }

    /**
     * @param workSpecId the id of the work to check
     * @return {@code true} if all Constraints are met for the specified work
     */
    public boolean isConstrained(String workSpecId) {
        synchronized (lock) {
            // Returns false at the first watcher that reports the work as constrained, so later
            // watchers are not consulted.
            for (ConstraintWatcher controller : controllers) {
                if (controller.isWorkConstrained(workSpecId)) {
                    Logger.get().debug(
                            TAG,
                            String.format(
                                    "Work %s constrained by %s",
                                    workSpecId,
                                    controller.getClass().getSimpleName()));

                    return false;
                }
            }
            // Reached only when none of the seven watchers constrains the id, which is the case in
            // which onConstraintMet forwards it.
            return true;
        }
    }

    /**
     * Replaces all the work tracked by this {@link
     * ConstraintsTracker}.
     *
     */
    public void replaceWorkSpecs(Iterable iterable) {
        synchronized (lock) {
            // Unregister the tracker before replacing the work.
            for (ConstraintWatcher controller : controllers) {
                // With the listener cleared, any notification a watcher sends while its work is
                // being swapped is not delivered to this tracker.
                controller.setListener(null);
            }

            for (ConstraintWatcher controller : controllers) {
                // The same iterable goes to every watcher, so it must be iterable more than once.
                controller.replaceWork(iterable);
            }
            // Register.
            for (ConstraintWatcher controller : controllers) {
                controller.setListener(this);
            }
        }
    }

    public void resetControllers() {
        synchronized (lock) {
            for (ConstraintWatcher controller : controllers) {
                // Each watcher is reset under the lock, so no notification is handled partway
                // through a reset.
                controller.reset();
            }
        }
    }
}
