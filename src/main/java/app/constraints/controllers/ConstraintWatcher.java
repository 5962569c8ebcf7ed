/*
 * Adapts one androidx.work constraint controller to a Listener that gets work ids instead of
 * WorkSpecs. setListener makes this object the controller's callback, replaceWork gives the
 * controller the work to track, and each met or not-met update is turned into a list of ids and
 * passed on.
 */
package app.constraints.controllers;

import java.util.ArrayList;
import java.util.List;

import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.model.WorkSpec;

/**
 * One constraint controller of androidx.work, reporting the ids of the work it tracks.
 */
public abstract class ConstraintWatcher implements ConstraintController.OnConstraintUpdatedCallback {
    public interface Listener {
        void onConstraintMet(List workSpecIds);

        void onConstraintNotMet(List workSpecIds);
    }

    public final ConstraintController<?> controller;
    public Listener listener;

    public ConstraintWatcher(ConstraintController<?> controller) {
        this.controller = controller;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        // A null listener also removes the callback, so the controller stops reporting here.
        controller.setCallback(listener == null ? null : this);
    }

    public void replaceWork(Iterable workSpecs) {
        // The cast is unchecked: the elements must be WorkSpec objects.
        controller.replace((Iterable<WorkSpec>) workSpecs);
    }

    public void reset() {
        controller.reset();
    }

    public boolean isWorkConstrained(String workSpecId) {
        return controller.isWorkSpecConstrained(workSpecId);
    }

    /**
     * The ids keep the WorkSpecs' order; an empty list gives an empty list.
     */
    private static List<String> ids(List<WorkSpec> workSpecs) {
        List<String> ids = new ArrayList<>();
        for (WorkSpec workSpec : workSpecs) {
            ids.add(workSpec.id);
        }
        return ids;
    }

    @Override
    public void onConstraintMet(List<WorkSpec> workSpecs) {
        if (listener != null) {
            listener.onConstraintMet(ids(workSpecs));
        }
    }

    @Override
    public void onConstraintNotMet(List<WorkSpec> workSpecs) {
        if (listener != null) {
            listener.onConstraintNotMet(ids(workSpecs));
        }
    }
}
