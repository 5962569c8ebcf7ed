/*
 * A ConstraintWatcher for charging, whose controller reads the charging tracker of a Trackers
 * built here from the context and task runner.
 */
package app.constraints.controllers;

import android.content.Context;

import androidx.work.impl.constraints.controllers.BatteryChargingController;
import androidx.work.impl.constraints.trackers.Trackers;

import app.tasks.TaskRunner;

public class BatteryChargingWatcher extends ConstraintWatcher {
    public BatteryChargingWatcher(Context context, TaskRunner taskRunner) {
        super(new BatteryChargingController(new Trackers(context, taskRunner).getBatteryChargingTracker()));
    }
}
