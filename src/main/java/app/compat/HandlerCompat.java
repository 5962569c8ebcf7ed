/*
 * Adapts an Android Handler to the Executor interface: each runnable is posted to the handler's
 * message queue and runs on its looper thread.
 */
package app.compat;

import android.os.Handler;

import androidx.core.util.Preconditions;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public abstract class HandlerCompat {
    public static Executor createExecutor(Handler handler) {
        return new HandlerExecutor(handler);
    }

    public static class HandlerExecutor implements Executor {
        public final Handler handler;

        public HandlerExecutor(Handler handler) {
            this.handler = (Handler) Preconditions.checkNotNull(handler);
        }

        @Override
        public void execute(Runnable runnable) {
            // post returns false when the looper is quitting; the task is then rejected rather
            // than silently lost.
            if (!this.handler.post((Runnable) Preconditions.checkNotNull(runnable))) {
                throw new RejectedExecutionException(this.handler + " is shutting down");
            }
        }
    }
}
