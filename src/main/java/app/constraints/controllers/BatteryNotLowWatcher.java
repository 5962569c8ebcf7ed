/*
 * A ConstraintWatcher for a battery that is not low, whose controller reads that tracker of a
 * Trackers built here from the context and runner.
 */
package app.constraints.controllers;

import android.content.Context;

import androidx.work.impl.constraints.controllers.BatteryNotLowController;
import androidx.work.impl.constraints.trackers.Trackers;

import app.tasks.TaskRunner;

public class BatteryNotLowWatcher extends ConstraintWatcher {
    public BatteryNotLowWatcher(Context context, TaskRunner taskRunner) {
        super(new BatteryNotLowController(new Trackers(context, taskRunner).getBatteryNotLowTracker()));
    }
}
