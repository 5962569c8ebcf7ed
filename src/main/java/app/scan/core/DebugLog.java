/*
 * Writes debug log lines tagged with the caller's class, method and line number, taken from a new
 * stack trace.
 */
package app.scan.core;

import android.util.Log;

public class DebugLog {

	public DebugLog() {
		Log.d("Constructing class", getCallerName(1));
	}

	public void logDebug(String msg) {
		Log.d(getCallerName(1), msg);
	}

	public final String getCallerName(int level) {
		final StackTraceElement[] ste = new Throwable().getStackTrace();
		// Index level + 1 skips this method's own frame.
		final StackTraceElement se = ste[level + 1];
		return se.getClassName() + "." + se.getMethodName() + "(Line " + se.getLineNumber() + ")";
	}

}
