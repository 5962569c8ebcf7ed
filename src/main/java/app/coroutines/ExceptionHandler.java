package app.coroutines;

import app.coroutines.context.ExecutionContext;

/**
 * Handles an exception thrown inside an execution context; KEY finds it in that context.
 */
public interface ExceptionHandler extends ExecutionContext.Element {
    ExecutionContext.Key<ExceptionHandler> KEY = new ExecutionContext.Key<ExceptionHandler>() {
    };

    void handleException(ExecutionContext context, Throwable throwable) throws Exception;
}
