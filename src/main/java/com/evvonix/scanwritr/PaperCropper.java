/*
 * Finds and applies the four paper corners of a photo through the native cropper. The constructor
 * detects corners and writes them back into the caller's points. setCropArea sets the corners and
 * the output offset to use, and cropImage rotates those corners into the image's frame, runs the
 * native crop and reports the final points. setCropArea must run before cropImage, which otherwise
 * has four null corners.
 */
package com.evvonix.scanwritr;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.evvonix.crop.AbxNativeCPPWrapper;

import paper.PaperValidator;
import com.evvonix.scanwritr.PageSizes.PaperSize;

public class PaperCropper {
	public int rotation;
	public int imageWidth;
	public int imageHeight;
	public int cropOffsetX = 0;
	public int cropOffsetY = 0;
	public Point[] corners = new Point[4];
	public Handler progressHandler = null;

	public PaperCropper(String imagePath, int rotation, int imageWidth,
			int imageHeight, Point[] corners) {
		int[] iCorners = new int[] { corners[0].x, corners[0].y, corners[1].x,
				corners[1].y, corners[2].x, corners[2].y, corners[3].x,
				corners[3].y };

		// Detection updates iCorners in place; if the first result is not a valid quad, the second
		// detector is tried on the same array.
		AbxNativeCPPWrapper.abxFindPaperV2(iCorners, 3);
		if (!PaperValidator.isValidQuad(iCorners)) {
			// use second algorithm
			AbxNativeCPPWrapper.abxFindPaper(iCorners);
		}
		// A quad that PaperValidator calls degenerate at 100 is cleared to all zeros.
		if (PaperValidator.isDegenerate(iCorners, 100)) {
			for (int i = 0; i < 8; i++)
				iCorners[i] = 0;
		}
		// Results go into the caller's Point objects, not into this.corners.
		corners[0].x = iCorners[0];
		corners[0].y = iCorners[1];
		corners[1].x = iCorners[2];
		corners[1].y = iCorners[3];
		corners[2].x = iCorners[4];
		corners[2].y = iCorners[5];
		corners[3].x = iCorners[6];
		corners[3].y = iCorners[7];

		this.rotation = rotation;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public void setCropArea(Point[] corners, Rect rect, Rect crop, PaperSize paperSize,
			boolean isLandscape, Handler progressHandler) {
		Point cropOffset = ImageUtils.computeCropSize(crop, corners, paperSize,
				isLandscape);
		this.cropOffsetX = cropOffset.x;
		this.cropOffsetY = cropOffset.y;
		this.corners = corners;
		this.progressHandler = progressHandler;
	}

	/** crops the image at the given path using the current corners */
	public void cropImage(String imagePath, int thumbnailSize) {
		// Rotates the stored points in place, so the caller's array sees the rotated values, and a
		// second call would rotate them again.
		AppUtils.rotatePoint(corners[0], rotation, imageWidth, imageHeight);
		AppUtils.rotatePoint(corners[1], rotation, imageWidth, imageHeight);
		AppUtils.rotatePoint(corners[2], rotation, imageWidth, imageHeight);
		AppUtils.rotatePoint(corners[3], rotation, imageWidth, imageHeight);

		int[] newCorners = new int[8];
		int x1 = corners[0].x;
		int y1 = corners[0].y;
		int x2 = corners[1].x;
		int y2 = corners[1].y;
		int x3 = corners[2].x;
		int y3 = corners[2].y;
		int x4 = corners[3].x;
		int y4 = corners[3].y;

		AbxNativeCPPWrapper.setProgressHandler(progressHandler);
		AbxNativeCPPWrapper.abxCropImage(imagePath, x1, y1, x2, y2, x3, y3, x4,
				y4, cropOffsetX, cropOffsetY);
		AbxNativeCPPWrapper.abxCropEnd();

		newCorners[0] = x1;
		newCorners[1] = y1;
		newCorners[2] = x2;
		newCorners[3] = y2;
		newCorners[4] = x3;
		newCorners[5] = y3;
		newCorners[6] = x4;
		newCorners[7] = y4;
		// The rotated corners are reported together with the rotation that produced them.
		AppController.setPointValues(newCorners, rotation);
	}

	public void rotate(int rotate) {
		// For example, 270 plus 180 gives 90.
		rotation = (this.rotation + rotate) % 360;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
}
