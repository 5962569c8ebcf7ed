/*
 * A ConstraintWatcher for a connected network, whose controller reads the network-state tracker of
 * a Trackers built here from the context and runner.
 */
package app.constraints.controllers;

import android.content.Context;

import androidx.work.impl.constraints.controllers.NetworkConnectedController;
import androidx.work.impl.constraints.trackers.Trackers;

import app.tasks.TaskRunner;

public class NetworkConnectedWatcher extends ConstraintWatcher {
    public NetworkConnectedWatcher(Context context, TaskRunner taskRunner) {
        super(new NetworkConnectedController(new Trackers(context, taskRunner).getNetworkStateTracker()));
    }
}
