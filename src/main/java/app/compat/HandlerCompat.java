package app.compat;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public abstract class HandlerCompat {
    public static Executor createExecutor(Handler handler) {
        return new HandlerExecutor(handler);
    }

    public static class HandlerExecutor implements Executor {
        public final Handler handler;

        public HandlerExecutor(Handler handler) {
            this.handler = (Handler) m0.g_2.g(handler);
        }

        @Override
        public void execute(Runnable runnable) {
            // Handler.post returns false when its looper is quitting; that becomes a
            // RejectedExecutionException, as the Executor contract expects.
            if (!this.handler.post((Runnable) m0.g_2.g(runnable))) {
                throw new RejectedExecutionException(this.handler + " is shutting down");
            }
        }
    }
}
