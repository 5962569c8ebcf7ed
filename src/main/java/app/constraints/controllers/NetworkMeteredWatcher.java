/*
 * A ConstraintWatcher for a metered network, whose controller reads the network-state tracker of a
 * Trackers built here from the context and runner.
 */
package app.constraints.controllers;

import android.content.Context;

import androidx.work.impl.constraints.controllers.NetworkMeteredController;
import androidx.work.impl.constraints.trackers.Trackers;

import app.tasks.TaskRunner;

public class NetworkMeteredWatcher extends ConstraintWatcher {
    public NetworkMeteredWatcher(Context context, TaskRunner taskRunner) {
        super(new NetworkMeteredController(new Trackers(context, taskRunner).getNetworkStateTracker()));
    }
}
