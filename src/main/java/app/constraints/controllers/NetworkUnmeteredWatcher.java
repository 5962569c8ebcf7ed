/*
 * A ConstraintWatcher for an unmetered network, whose controller reads the network-state tracker
 * of a Trackers built here from the context and runner.
 */
package app.constraints.controllers;

import android.content.Context;

import androidx.work.impl.constraints.controllers.NetworkUnmeteredController;
import androidx.work.impl.constraints.trackers.Trackers;

import app.tasks.TaskRunner;

public class NetworkUnmeteredWatcher extends ConstraintWatcher {
    public NetworkUnmeteredWatcher(Context context, TaskRunner taskRunner) {
        super(new NetworkUnmeteredController(new Trackers(context, taskRunner).getNetworkStateTracker()));
    }
}
