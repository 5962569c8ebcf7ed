/*
 * Declares static native entry points into the abxnativecpp library for cropping, paper detection,
 * drawing, eraser and bitmap adjustment work, and relays crop progress to the Java side through an
 * Android Handler. The static initializer loads the library when the class is first initialized,
 * so every native method is only usable once that load succeeds. Progress goes through one static
 * Handler shared by all callers: setProgressHandler stores it and cropProgress posts to it.
 */
package com.evvonix.crop;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

public class AbxNativeCPPWrapper {
	/**
	 * progress handler
	 */
	private static Handler mProgressHandler = null;
	public static native void abxDrawPoly(int[] poly, int cnt, int red, int green, int blue);
	public static native void abxDrawRect(int left, int top, int right, int bottom, int lineColour, int fillColour, int fillType);
	
	public static native ByteBuffer abxCreateByteBuffer(int w, int h);

	public static native void abxOpenBitmap(String fileName);
	public static native void abxCloseBitmap(String fileName);
	public static native void abxEraserEnd();
	public static native void abxInitEraserBitmap(String fileName);
	public static native void abxEraserGetPixel(int offsetX, int offsetY, int rgb[]);

	public static native void abxCropInit(String fileName, int flags, int size[], int rotation);
	/**
	 * Takes four corner points as x0,y0 through x3,y3 plus an output width and height, and returns
	 * the native int result unchanged.
	 */
	public static native int abxCropImage(String fileName, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int width, int height);
	public static native int abxCropEnd();
	
	public static native void abxFindPaper(int rect[]);
	public static native void abxFindPaperV2(int rect[], int flags);

	public static native void abxFindPaperOnCameraPreviewAllow();
	public static native void abxFindPaperOnCameraPreviewDisallow();
	public static native void abxFindPaperOnCameraPreview(int rect[], int orientation, byte[] yuv, int w, int h, int previewWidth, int videoWidth);
	public static native void abxChangeCounterCWOrientation(int rotation);
	public static native Bitmap abxCreateBitmap(int w, int h);

	public static native String getinte();
	public static native String getU(String inte);
	public static native String getP(int count, String iVector);
	
	public static native void colorOptimize(Bitmap bitmap, Bitmap mask);
	public static native void colorOptimizeSource();
	public static native void grayscaleOptimize(Bitmap bitmap, Bitmap mask);
	public static native void grayscaleOptimizeSource();
	public static native void normalizeBitmap(Bitmap bitmap, int levels[], int red, int green, int blue, int level);
	public static native void addWatermark(String fileInput, String stamp, String fileOutput, int quality);
	public static native void createBlurImage();

	public static native void saveSrcMat2File(String fileName, int quality, int resolution);
	public static native void setBrightnessAndContrast(Bitmap bitmap,Bitmap mask, float brightness, float contrast);
	public static native void inte(String inte);
	static {
        System.loadLibrary("abxnativecpp");
    }
	
	/**
	 * Forwards crop progress to the progress handler as message 1, if a handler is set.
	 * @param progress
	 */
	public static void cropProgress( int progress, int maxProgress) {
		if (mProgressHandler==null){return;}
		// Handler.sendMessage may be called from any thread; the message is delivered later on the
		// handler's own looper thread, not inside this call.
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = progress;
		msg.arg2 = maxProgress;
		mProgressHandler.sendMessage(msg);
	}

	public static void setProgressHandler(Handler progressHandler) {
		// Passing null turns forwarding off, because cropProgress returns early on a null handler.
		mProgressHandler = progressHandler;
	}

}
