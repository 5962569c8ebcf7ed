/*
 * Static state for enhancing one loaded image and previewing the result. attachActivity stores the
 * activity and, unless an enhancement is running, loads the image on a background task; loading
 * decodes a downsampled original plus a mutable working copy, then starts an enhancement with
 * default parameters. startEnhance stores the five parameters, notifies the activity and runs
 * ImageUtils.applyEnhancement on a serial BackgroundTask under bitmapLock, then enables the
 * preview and reports completion. drawPreview paints the working bitmap fitted into a canvas.
 * activityLock guards the activity, processLock the processing flag and bitmapLock the bitmaps.
 */
package app.scan.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.evvonix.crop.AbxNativeCPPWrapper;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.DocumentEnhanceActivity;
import com.evvonix.scanwritr.ImageUtils;

public abstract class DocumentEnhanceState {

	public static boolean processing = false;
	/**
	 * Indices 0 to 2 hold red, green and blue, 3 the level and 4 the threshold; the startEnhance
	 * variants reuse stored entries for values they are not given.
	 */
	public static int[] params = new int[5];
	public static boolean empty = true;
	public static Bitmap original = null;
	/**
	 * Mutable copy of original made by loadImage; it is the bitmap drawPreview paints.
	 */
	public static Bitmap working = null;
	public static Object bitmapLock = new Object();
	public static Object activityLock = new Object();
	public static Object processLock = new Object();
	/**
	 * Set by the enhancement task's onResult and cleared by releaseBitmaps, so nothing is drawn
	 * between a load and the first finished enhancement.
	 */
	public static boolean previewEnabled = false;
	public static boolean saveSource = false;
	public static boolean enhanceColor = false;
	public static String outputPath = null;
	public static String outputName = null;
	public static String loadedPath = null;
	public static DocumentEnhanceActivity activity;

	/**
	 * Takes no lock itself; loadImage reaches it while the load task holds bitmapLock, and other
	 * callers use releaseBitmapsSynced.
	 */
	public static void releaseBitmaps() {
		try {
			if (original != null) {
				original.recycle();
			}
			if (working != null) {
				working.recycle();
			}
			original = null;
			working = null;
			empty = true;
			previewEnabled = false;
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}
	
	public static void releaseBitmapsSynced() {
		try {
			synchronized (bitmapLock) {
				releaseBitmaps();
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}
	
	public static void setOutputName(String value) {
		outputName = value;
	}

	public static Object getActivityLock() {
		return activityLock;
	}

	public static Object getBitmapLock() {
		return bitmapLock;
	}

	public static Object getProcessLock() {
		return processLock;
	}

	public static DocumentEnhanceActivity getActivity() {
		return activity;
	}

	public static boolean isEnhanceColor() {
		return enhanceColor;
	}

	public static boolean isSaveSource() {
		return saveSource;
	}

	public static int[] getParams() {
		return params;
	}
	
	public static String getOutputPath() {
		return outputPath;
	}
	
	public static void setPreviewEnabled(boolean value) {
		previewEnabled = value;
	}
	
	public static void setProcessing(boolean value) {
		processing = value;
	}
	
	public static void runEnhance(int r, int g, int b, int level, int threshold, boolean enhanceColor, boolean saveSource) {
		applyEnhance(r, g, b, level, threshold, enhanceColor, saveSource);
	}
	
	public static void attachActivity(DocumentEnhanceActivity activity, String imagePath) {
		try {
			synchronized (activityLock) {
				DocumentEnhanceState.activity = activity;
			}
			synchronized (processLock) {
				// Held under processLock so the flag cannot change between check and call: a
				// running enhancement is reported to the new activity instead of reloading the
				// image.
				if (processing) {
					DocumentEnhanceState.activity.onEnhancementProgress(saveSource, params);
				} else {
					loadImageAsync(imagePath, true);
				}
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public static void detachActivity() {
		synchronized (activityLock) {
			activity = null;
		}
	}

	public static void drawPreview(Canvas canvas) {
		try {
			synchronized (bitmapLock) {
				if (!previewEnabled) {
					return;
				}
				if (working == null) {
					return;
				}
				if (working.isRecycled()) {
					return;
				}
				double w = working.getWidth();
				double h = working.getHeight();
				double cw = canvas.getWidth();
				double ch = canvas.getHeight();
				// Fits the bitmap inside the canvas and centers it: 2000 × 1000 on a 1000 × 1000
				// canvas gives scale 0.5 and a 1000 × 500 rectangle at top 250; 1000 × 2000
				// overflows the height at scale 1, so scale becomes 0.5 and the rectangle is 500 ×
				// 1000 at left 250.
				double s = cw / w;
				double rw = s * w;
				double rh = s * h;
				if (rh > ch) {
					s = ch / h;
					rw = s * w;
					rh = s * h;
				}
				double left = (cw - rw) / 2;
				double top = (ch - rh) / 2;
				Rect src = new Rect(0, 0, (int)w, (int)h);
				Rect dst = new Rect((int)left, (int)top, (int)(left + rw), (int)(top + rh));
				canvas.drawBitmap(working, src, dst, null);
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public static boolean startEnhance(int r, int g, int b, int level, int threshold, boolean enhanceColor, boolean saveSource, String outputPath) {
		boolean started = false;
		try {
			// activityLock is taken before processLock; only one enhancement runs at a time, and
			// none starts without an attached activity.
			synchronized (activityLock) {
				synchronized (processLock) {
					if (activity == null) {
						return started;
					}
					if (processing) {
						return started;
					}
					started = true;
					processing = true;
					params[0] = r;
					params[1] = g;
					params[2] = b;
					params[3] = level;
					params[4] = threshold;
					DocumentEnhanceState.enhanceColor = enhanceColor;
					DocumentEnhanceState.saveSource = saveSource;
					DocumentEnhanceState.outputPath = outputPath;
					activity.onEnhancementStarted(saveSource, params);
				}
			}
			// Queued through execute2 with no arguments, so it waits its turn in the shared serial
			// queue behind any earlier load task.
			new BackgroundTask() {

				@Override
				public Object doInBackground(Object... params) {
					try {
						// bitmapLock is held for the whole enhancement and any source save, so
						// drawPreview and a load task wait until it ends.
						synchronized (getBitmapLock()) {
							runEnhance(getParams()[0], getParams()[1], getParams()[2], getParams()[3], getParams()[4], isEnhanceColor(), isSaveSource());
							if (isSaveSource()) {
								AbxNativeCPPWrapper.saveSrcMat2File(getOutputPath(), AppUtils.getExportQuality(), AppUtils.getExportResolution());
							}
						}
					} catch (Throwable t) {
						AppUtils.logError(t);
					}
					return null;
				}

				@Override
				public void onResult(Object result) {
					try {
						synchronized (getActivityLock()) {
							setPreviewEnabled(true);
							if (getActivity() != null) {
								getActivity().onEnhancementFinished(isSaveSource());
							}
						}
					} catch (Throwable t) {
						AppUtils.logError(t);
					}
					synchronized (getProcessLock()) {
						// processing is cleared only after the finished callback, so a new
						// startEnhance is refused until then.
						setProcessing(false);
					}
				}
			}.execute2();
		} catch (Throwable t) {
			AppUtils.logError(t);
			started = false;
		}
		if (!started) {
			try {
				synchronized (processLock) {	
					processing = false;
				}
			} catch (Throwable t) {
				processing = false;
				AppUtils.logError(t);
			}
		}
		return started;
	}

	public static boolean startEnhanceWithRgb(int r, int g, int b, boolean saveSource, String outputPath) {
		try {
			// Keeps the stored level but passes threshold 0 and enhanceColor false;
			// startEnhanceWithLevel does the same for the colour, while startEnhanceStored and
			// startEnhanceWithThreshold keep or set the threshold.
			return startEnhance(r, g, b, params[3], 0, false, saveSource, outputPath);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
		return false;
	}

	public static boolean startEnhanceWithLevel(int level, boolean saveSource, String outputPath) {
		try {
			return startEnhance(params[0], params[1], params[2], level, 0, false, saveSource, outputPath);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
		return false;
	}

	public static boolean startEnhanceStored(boolean saveSource, String outputPath) {
		try {
			return startEnhance(params[0], params[1], params[2], params[3], params[4], false, saveSource, outputPath);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
		return false;
	}

	public static boolean startEnhanceWithThreshold(int threshold, boolean saveSource, String outputPath) {
		try {
			return startEnhance(params[0], params[1], params[2], params[3], threshold, false, saveSource, outputPath);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
		return false;
	}

	public static void applyEnhance(int r, int g, int b, int level, int threshold, boolean enhanceColor, boolean saveSource) {
		try {
			// The bitmap checks apply only without saveSource; a source save proceeds with
			// whatever bitmaps exist.
			if (!saveSource) {
				if (original == null) {
					return;
				}
				if (original.isRecycled()) {
					return;
				}
				if (working == null) {
					return;
				}
				if (working.isRecycled()) {
					return;
				}
			}
			int colorCorrection[] = new int[] {-1, -1};
			ImageUtils.applyEnhancement(enhanceColor, loadedPath, threshold, true, saveSource, original, working, colorCorrection, r, g, b, level);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}
	
	public static int getRgbColor() {
		try {
			return Color.argb(255, params[0], params[1], params[2]);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
		return Color.argb(255, 255, 255, 255);
	}
	
	public static int getThresholdValue() {
		try {
			return params[4];
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
		return 0;
	}

	public static String getOutputName() {
		return outputName;
	}

	public static boolean isEmpty() {
		synchronized (bitmapLock) {
			return empty;
		}
	}

	public static void loadImageAsync(String imagePath, boolean enhanceImage) {
		try {
			new BackgroundTask() {
	
				@Override
				public void onResult(Object result) {
					onLoaded((Boolean)result);
				}
	
				@Override
				public Boolean doInBackground(Object... params) {
					try {
						synchronized (getBitmapLock()) {
							// params[0] is the path and params[1] the enhanceImage flag; a false
							// flag short-circuits, so nothing loads and the activity is told it
							// finished.
							return (Boolean)params[1] && loadImage((String)params[0]);
						}
					} catch (Throwable t) {
						AppUtils.logError(t);
					}
					return Boolean.FALSE;
				}
	
				public void onLoaded(Boolean result) {
					try {
						if (result) {
							// A successful load starts an enhancement with white 255/255/255,
							// level 100, the threshold from AppUtils.getEnhanceType(), colour
							// enhancement on and no source save.
							startEnhance(255, 255, 255, 100, AppUtils.getEnhanceType(), true, false, null);
						} else {
							synchronized (getActivityLock()) {
								if (getActivity() != null) {
									getActivity().onEnhancementFinished(false);
								}
							}
						}
					} catch (Throwable t) {
						AppUtils.logError(t);
					}
				}
			}.execute2(imagePath, enhanceImage);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public static boolean loadImage(String imagePath) {
		try {
			Point size = null;
			synchronized (activityLock) {
				// Loading needs an attached activity and a display of at least 1 × 1 pixels.
				if (activity == null) {
					return false;
				}
				size = AppUtils.getDisplaySize(activity);
				if (size.x < 1 || size.y < 1) {
					return false;
				}
			}
			// isEmpty is checked first so loadedPath is only compared after a load has set it; the
			// same path yields false, so no new enhancement starts.
			if (!isEmpty() && loadedPath.equals(imagePath)) {
				return false;
			}
			loadedPath = imagePath;
			releaseBitmaps();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the image dimensions without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			int w = options.outWidth;
			int h = options.outHeight;
			float scale = Math.max(AppUtils.computeScale(size.x, size.y, w, h),
					AppUtils.computeScale(size.x, size.y, h, w));
			float width = w;
			// width / (scale × width) is 1 / scale truncated: scale 0.25 samples every 4th pixel,
			// 0.4 gives 2, and a scale of 1 or more gives at most 1, which BitmapFactory treats as
			// full size.
			options.inSampleSize = (int)(width / (scale * width));
			options.inJustDecodeBounds = false;
			original = BitmapFactory.decodeFile(imagePath, options);
			working = original.copy(original.getConfig(), true);
			empty = false;
			return true;
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
		return false;
	}

}
