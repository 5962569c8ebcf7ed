/*
 * A ConstraintWatcher for a network that is not roaming, whose controller reads the network-state
 * tracker of a Trackers built here from context and runner.
 */
package app.constraints.controllers;

import android.content.Context;

import androidx.work.impl.constraints.controllers.NetworkNotRoamingController;
import androidx.work.impl.constraints.trackers.Trackers;

import app.tasks.TaskRunner;

public class NetworkNotRoamingWatcher extends ConstraintWatcher {
    public NetworkNotRoamingWatcher(Context context, TaskRunner taskRunner) {
        super(new NetworkNotRoamingController(new Trackers(context, taskRunner).getNetworkStateTracker()));
    }
}
