package app.compat;

import android.os.OutcomeReceiver;

public abstract class OutcomeReceiverCompat {
    /**
     * Adapts a continuation so that the first result or error delivered to the receiver resumes
     * it.
     */
    public static final OutcomeReceiver toOutcomeReceiver(t6.d_2 continuation) {
        return j0.s_2.a(new ContinuationOutcomeReceiver(continuation));
    }
}
