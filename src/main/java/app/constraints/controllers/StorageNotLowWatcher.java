/*
 * A ConstraintWatcher for storage that is not low, whose controller reads that tracker of a
 * Trackers built here from the context and runner.
 */
package app.constraints.controllers;

import android.content.Context;

import androidx.work.impl.constraints.controllers.StorageNotLowController;
import androidx.work.impl.constraints.trackers.Trackers;

import app.tasks.TaskRunner;

public class StorageNotLowWatcher extends ConstraintWatcher {
    public StorageNotLowWatcher(Context context, TaskRunner taskRunner) {
        super(new StorageNotLowController(new Trackers(context, taskRunner).getStorageNotLowTracker()));
    }
}
