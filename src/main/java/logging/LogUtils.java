/*
 * Maps a Level's numeric value to the matching check on a Logger: 0 trace, 10 debug, 20 info, 30
 * warn, 40 error.
 */
package logging;

import loglevel.Level;

public abstract class LogUtils {

    public static boolean isEnabled(Logger logger, Level level) {
        switch (level.value()) {
            case 0:
                return logger.isTraceEnabled();
            case 10:
                return logger.isDebugEnabled();
            case 20:
                return logger.isInfoEnabled();
            case 30:
                return logger.isWarnEnabled();
            case 40:
                return logger.isErrorEnabled();
            // Any other value, such as 15, throws rather than guessing a level.
            default:
                throw new IllegalArgumentException("Level [" + level + "] not recognized.");
        }
    }
}
