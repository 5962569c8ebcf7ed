/*
 * Declares a named logger with five levels from trace to error; each level has an enabled check
 * and message methods that take a plain string or a format with one or two arguments.
 */
package logging;

import loglevel.Level;

public interface Logger {

    boolean isTraceEnabled();

    void trace(String msg);

    void trace(String format, Object param1);

    void trace(String format, Object param1, Object param2);

    boolean isDebugEnabled();

    void debug(String msg);

    void debug(String format, Object param1);

    void debug(String format, Object param1, Object param2);

    boolean isInfoEnabled();

    void info(String msg);

    void info(String format, Object param1);

    void info(String format, Object param1, Object param2);

    boolean isWarnEnabled();

    void warn(String msg);

    void warn(String format, Object param1);

    void warn(String format, Object param1, Object param2);

    boolean isErrorEnabled();

    void error(String msg);

    void error(String format, Object param1);

    void error(String format, Object param1, Object param2);

    /**
     * Takes a Level instead of a fixed method; LogUtils.isEnabled maps Level values onto the five
     * fixed checks.
     */
    boolean isEnabledFor(Level level);

    String getName();
}
