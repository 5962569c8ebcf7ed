package detection;

import android.graphics.Point;

import com.evvonix.crop.AbxNativeCPPWrapper;

import paper.PaperValidator;

/**
 * Finds the paper on camera preview frames with the native detector, one frame at a time on a
 * worker thread. Frames arriving while one is analysed are for the caller to drop (isProcessing).
 * getPoints gives the last quad (top left, top right, bottom right, bottom left) in the
 * coordinates of the preview turned by the frame's rotation, or four nulls before the first.
 */
public class PaperDetector {
	public volatile Point[] points = new Point[4];
	public volatile boolean processing = false;

	public boolean isProcessing() {
		return processing;
	}

	public Point[] getPoints() {
		return points;
	}

	/**
	 * nv21 is a preview frame of w x h; rotation is the clockwise turn the preview is shown with.
	 * The luminance plane is copied, so the camera may reuse the buffer at once.
	 */
	public void processFrame(byte[] nv21, final int rotation, final int w, final int h) {
		synchronized (this) {
			if (processing || nv21 == null || nv21.length < w * h) {
				return;
			}
			processing = true;
		}
		final byte[] frame = new byte[w * h];
		System.arraycopy(nv21, 0, frame, 0, frame.length);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int[] rect = new int[8];
					AbxNativeCPPWrapper.abxFindPaperOnCameraPreview(rect, rotation, frame, w, h, w, w);
					Point[] found = new Point[4];
					for (int i = 0; i < 4; i++) {
						found[i] = new Point(rect[i * 2], rect[i * 2 + 1]);
					}
					points = found;
				} catch (Throwable t) {
					android.util.Log.e("PaperDetector", "detection failed", t);
				} finally {
					processing = false;
				}
			}
		}, "PaperDetector").start();
	}

	/** The check of paper.PaperValidator.isValidQuad on points; false while any is missing. */
	public static boolean isValidQuad(Point[] quad) {
		if (quad == null || quad.length < 4) {
			return false;
		}
		int[] c = new int[8];
		for (int i = 0; i < 4; i++) {
			if (quad[i] == null) {
				return false;
			}
			c[i * 2] = quad[i].x;
			c[i * 2 + 1] = quad[i].y;
		}
		return PaperValidator.isValidQuad(c);
	}
}
