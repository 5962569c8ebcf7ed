/*
 * Gives Appender a second name here, adding no members.
 */
package logappender;

import appender.Appender;

public interface LogAppender extends Appender {
}
