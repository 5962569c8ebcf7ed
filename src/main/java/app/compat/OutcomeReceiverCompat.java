/*
 * Creates an OutcomeReceiver that resumes the given coroutine continuation with the first result
 * or error delivered.
 */
package app.compat;

import android.os.OutcomeReceiver;

import kotlin.coroutines.Continuation;

public abstract class OutcomeReceiverCompat {
    public static final OutcomeReceiver toOutcomeReceiver(Continuation continuation) {
        return (OutcomeReceiver) (new ContinuationOutcomeReceiver(continuation));
    }
}
