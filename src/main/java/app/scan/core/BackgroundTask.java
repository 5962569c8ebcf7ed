/*
 * Runs a unit of work on a worker thread and delivers its start, progress, result and cancellation
 * callbacks on the main looper, in the shape of AsyncTask. execute and execute2 give the instance
 * a single-thread executor and append a random id to the static taskQueue. runTask then polls
 * every 10 ms until that id heads the queue, so serially executed tasks run one after another in
 * call order across instances. Once at the head, the worker posts notifyStarted, waits for the
 * started flag, runs doInBackground and posts the result or onCancelled back. executeParallel uses
 * a cached pool and sets ordered, which bypasses the queue.
 */
package app.scan.core;

import android.os.Handler;
import android.os.Looper;

import com.evvonix.scanwritr.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A wrapper class to emulate the AsyncTask class.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

	/** ids of the queued serial tasks, in the order they were executed */
	public static List taskQueue = new ArrayList();

	public ExecutorService executor;

	public Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set on the main thread only after onStarted returns; the worker spins on it, so
	 * doInBackground never begins before onPreExecute has returned.
	 */
	public volatile boolean started = false;
	public volatile boolean cancelled = false;
	public boolean finished = false;
	/**
	 * Guards notifyCancelled so onCancelled runs at most once, though both cancel and postResult
	 * can post it.
	 */
	public boolean cancelNotified = false;
	/**
	 * True only after executeParallel; such tasks skip the serial queue and keep a null taskId, so
	 * removeFromQueue does nothing for them.
	 */
	public boolean ordered = false;
	public String taskId = null;

	/**
	 * @see android.os.AsyncTask#cancel
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		if (cancelled) {
			return false;
		}
		if (executor == null) {
			return false;
		}
		if (executor.isShutdown() && executor.isTerminated()) {
			return false;
		}
		cancelled = true;
		// shutdownNow interrupts the worker, which ends either sleep loop through its catch;
		// shutdown lets the current work run on.
		if (mayInterruptIfRunning) {
			executor.shutdownNow();
		} else {
			executor.shutdown();
		}
		try {
			// Blocks the caller for up to 3 seconds; onCancelled is posted here only if the
			// executor stopped within that time.
			boolean terminated = executor.awaitTermination(3, TimeUnit.SECONDS);
			if (terminated) {
				mainHandler.post(this::notifyCancelled);
			}
			return terminated;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * @see android.os.AsyncTask#onProgressUpdate
	 */
	protected void onProgress(Progress... progress) {
		onProgressUpdate(progress);
	}

	/**
	 * @see android.os.AsyncTask#onProgressUpdate
	 */
	protected void onProgressUpdate(Progress... progress) {
	}

	/**
	 * @see android.os.AsyncTask#doInBackground
	 */
	protected Result doInBackground(Params... params) {
		return doWork(params);
	}

	/**
	 * The work of a task that does not override doInBackground.
	 */
	protected Result doWork(Params... params) {
		return null;
	}

	/**
	 * @see android.os.AsyncTask#onPostExecute
	 */
	protected void onResult(Result result) {
		onPostExecute(result);
	}

	/**
	 * @see android.os.AsyncTask#onPostExecute
	 */
	protected void onPostExecute(Result result) {
	}

	/**
	 * @see android.os.AsyncTask#onCancelled
	 */
	protected void onCancelled() {
	}

	/**
	 * @see android.os.AsyncTask#onPreExecute
	 */
	protected void onStarted() {
		onPreExecute();
	}

	/**
	 * @see android.os.AsyncTask#onPreExecute
	 */
	protected void onPreExecute() {
	}

	/**
	 * @see android.os.AsyncTask#publishProgress
	 */
	@SafeVarargs
	public final void publishProgress(Progress... progress) {
		mainHandler.post(() -> notifyProgress(progress));
	}

	/**
	 * @see android.os.AsyncTask#execute
	 * @return an instance of this task
	 */
	@SafeVarargs
	public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
		execute2(params);
		return this;
	}

	/**
	 * Executes the task serially, like execute.
	 */
	@SafeVarargs
	public final void executeWrapper(Params... params) {
		execute2(params);
	}

	@SafeVarargs
	public final void execute2(Params... params) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		if (!ordered) {
			taskId = UUID.randomUUID().toString();
			// Ids are appended under the queue lock, so the queue order is the order of execute2
			// calls.
			synchronized (taskQueue) {
				taskQueue.add(taskId);
			}
		}
		executor.execute(() -> runTask(params));
	}

	/**
	 * Execute the task in parallel with other parallel tasks.
	 * 
	 * @param params
	 * @return an instance of this task
	 */
	@SafeVarargs
	public final BackgroundTask<Params, Progress, Result> executeParallel(Params... params) {
		executor = Executors.newCachedThreadPool();
		ordered = true;
		execute2(params);
		return this;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isFinished() {
		return finished;
	}

	public final void notifyCancelled() {
		if (cancelNotified) {
			return;
		}
		cancelNotified = true;
		onCancelled();
	}

	public final void notifyStarted() {
		onStarted();
		started = true;
	}

	public final void deliverResult(Result result) {
		onResult(result);
		finished = true;
	}

	public final void notifyProgress(Progress[] progress) {
		onProgress(progress);
	}

	@SafeVarargs
	public final void postResult(Params... params) {
		Result result = doInBackground(params);
		mainHandler.post(() -> {
			// Checked on the main thread when the post runs, so a cancel during doInBackground
			// replaces onPostExecute with onCancelled and drops the result.
			if (cancelled) {
				notifyCancelled();
			} else {
				deliverResult(result);
			}
		});
	}

	public final void runTask(Params[] params) {
		if (!ordered) {
			// wait until this task is at the head of the serial queue
			while (true) {
				if (cancelled) {
					removeFromQueue();
					return;
				}
				synchronized (taskQueue) {
					// The head is compared by reference against the same String instance that
					// execute2 appended.
					if (taskQueue.get(0) == taskId) {
						break;
					}
				}
				try {
					Thread.sleep(10);
				} catch (Throwable t) {
					removeFromQueue();
					return;
				}
			}
		}
		mainHandler.post(this::notifyStarted);
		while (!started) {
			if (cancelled) {
				removeFromQueue();
				return;
			}
			try {
				Thread.sleep(10);
			} catch (Throwable t) {
				removeFromQueue();
				return;
			}
		}
		try {
			postResult(params);
			// The id is removed on success and on failure alike; a leftover head entry would stall
			// every later serial task in its wait loop.
			removeFromQueue();
		} catch (Throwable t) {
			AppUtils.logError(t);
			removeFromQueue();
		}
	}

	public final void removeFromQueue() {
		if (taskId == null) {
			return;
		}
		synchronized (taskQueue) {
			taskQueue.remove(taskId);
		}
	}

}
