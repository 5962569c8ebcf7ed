/*
 * Gives LoggerBase a second name here, adding no members.
 */
package logadapter;

import logbase.LoggerBase;

public interface LoggerAdapter extends LoggerBase {
}
