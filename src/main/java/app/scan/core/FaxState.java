/*
 * Static state shared by fax sending and the activity showing it: the fax number, the current page
 * index and the idle and stop flags. attachActivity stores the activity, clears idle and replays
 * the stored page onto it; setPageIndex stores a page and forwards it to any attached activity
 * under the lock. requestStop sets faxStarted, which isStopRequested reports, and reset returns to
 * idle at page 0.
 */
package app.scan.core;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.DocumentFaxItActivity;

public abstract class FaxState {

	public static boolean faxStarted;
	public static boolean faxIdle = true;
	public static int pageIndex;
	public static String faxNumber = "0";
	public static DocumentFaxItActivity activity;
	public static Object lock = new Object();

	public static String getFaxNumber() {
		return faxNumber;
	}

	public static void setFaxNumber(String number) {
		faxNumber = number;
	}

	public static void attachActivity(DocumentFaxItActivity owner) {
		try {
			synchronized (lock) {
				activity = owner;
				faxIdle = false;
				// Re-applying the stored page lets a newly attached activity show the page reached
				// while none was attached.
				setPageIndex(pageIndex);
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public static void requestStop() {
		faxStarted = true;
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
		return faxStarted;
	}

	public static boolean isIdle() {
		return faxIdle;
	}

	public static void reset() {
		try {
			synchronized (lock) {
				faxStarted = false;
				faxIdle = true;
				pageIndex = 0;
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public static void setPageIndex(int page) {
		try {
			synchronized (lock) {
				pageIndex = page;
				if (activity != null) {
					activity.setDisplayedPage(page);
				}
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

}
