/*
 * Static state shared between document conversion work and the activity showing it. attachActivity
 * records the activity and clears idle, detachActivity drops it, and requestStop raises a flag
 * read through isStopRequested. addTempFile collects paths that deleteTempFiles later removes, and
 * reset empties that list, clears the stop flag and marks the state idle.
 */
package app.scan.core;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.DocumentConvertActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class DocumentConvertState {

	public static boolean stopRequested;
	public static boolean idle = true;
	public static DocumentConvertActivity activity;
	public static List tempFiles = new ArrayList();
	public static Object lock = new Object();

	public static void addTempFile(String tempFile) {
		tempFiles.add(tempFile);
	}

	public static void attachActivity(DocumentConvertActivity owner) {
		try {
			synchronized (lock) {
				activity = owner;
				idle = false;
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public static void requestStop() {
		stopRequested = true;
	}

	public static void deleteTempFiles() {
		try {
			for (Object obj: tempFiles) {
				String temp = (String) obj;
				File file = new File(temp);
				// Each temp path also goes through the small and large thumbnail helpers with true
				// before the file itself is removed.
				AppUtils.getSmallThumb(file, true);
				AppUtils.getLargeThumbFile(file, true);
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public static void detachActivity() {
		try {
			synchronized (lock) {
				activity = null;
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public static boolean isStopRequested() {
		return stopRequested;
	}

	public static void reset() {
		synchronized (lock) {
			tempFiles.clear();
			stopRequested = false;
			idle = true;
		}
	}

}
