/*
 * Handles coroutine exceptions only on API levels 26 and 27, by passing them to the thread's
 * pre-handler. That pre-handler is reached through a reflected static method on Thread. The
 * reflective lookup runs once and its outcome is cached in a volatile field.
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import app.coroutines.ExceptionHandler;

import app.coroutines.context.ContextElementBase;
import app.coroutines.context.ExecutionContext;

public final class CrashHandler extends ContextElementBase implements ExceptionHandler {
    public CrashHandler() {
        super(ExceptionHandler.KEY);
    }

    /**
     * Holding this object means the lookup has not run yet. After the lookup the field holds
     * either the Method or null, so a failed lookup is not retried.
     */
    private volatile Object _preHandler = this;

    @Override
    public void handleException(ExecutionContext context, Throwable throwable)
            throws IllegalAccessException, InvocationTargetException {
        // On any other API level the exception is not forwarded anywhere by this handler.
        if (26 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 28) {
            Method method = getPreHandler();
            // The reflected method is static, so it is invoked with a null receiver. A missing
            // method or a non-handler result leads to no call.
            Object handler = method != null ? method.invoke(null) : null;
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
                    (Thread.UncaughtExceptionHandler)
                            (handler instanceof Thread.UncaughtExceptionHandler ? handler : null);
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(
                        Thread.currentThread(), throwable);
            }
        }
    }

    public final Method getPreHandler() {
        Object rv = _preHandler;
        if (rv == this) {
            rv = null;
            try {
                Method method = Thread.class.getDeclaredMethod(
                        "getUncaughtExceptionPreHandler");

                // Only a public static method is accepted; anything else is cached as null.
                rv = Modifier.isPublic(method.getModifiers()) &&
                        Modifier.isStatic(method.getModifiers()) ? method : null;
            } catch (Throwable ignored) {
            }
            _preHandler = rv;
        }
        return (Method) (rv instanceof Method ? rv : null);
    }
}
