package app.compat;

import android.os.OutcomeReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The inherited boolean records whether an outcome arrived, so the continuation is resumed at most
 * once.
 */
public final class ContinuationOutcomeReceiver extends AtomicBoolean implements OutcomeReceiver {
    public final t6.d_2 continuation;

    public ContinuationOutcomeReceiver(t6.d_2 continuation) {
        super(false);
        this.continuation = continuation;
    }

    public void onError(Throwable th) {
        // Only the first onError or onResult wins the compareAndSet; later calls are ignored.
        if (compareAndSet(false, true)) {
            t6.d_2 continuation = this.continuation;
            q6.i_2.a_2 companion = q6.i_2.a;
            continuation.resumeWith(q6.i_2.a(q6.j_2.a(th)));
        }
    }

    public void onResult(Object obj) {
        if (compareAndSet(false, true)) {
            this.continuation.resumeWith(q6.i_2.a(obj));
        }
    }

    @Override
    public String toString() {
        return "ContinuationOutcomeReceiver(outcomeReceived = " + get() + ")";
    }
}
