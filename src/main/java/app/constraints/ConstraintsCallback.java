package app.constraints;

import java.util.List;

/**
 * Told which work ids have all their constraints met, and which have lost one.
 */
public interface ConstraintsCallback {
    void onConstraintsMet(List<String> workSpecIds);

    void onConstraintsNotMet(List workSpecIds);
}
