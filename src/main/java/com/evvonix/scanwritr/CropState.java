/*
 * Holds static state for one crop session and runs the image load that fills it. loadImageAsync
 * records the path, rotation, size and source path, then on a background task optionally measures
 * the image, resets the four crop corners to (0, 0), builds the PaperCropper and fills the corners
 * from a saved crop file; the result goes to the attached DocumentCropActivity under lock.
 * rotateBy, setRotation and startProcessing use processor, so they need a load that has run.
 * mapToDisplay and mapFromDisplay convert points between image and screen coordinates, and
 * pointsValid gates the conversion back.
 */
package com.evvonix.scanwritr;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import crop.CropInfoFile;
import app.scan.core.BackgroundTask;

import java.io.File;

public abstract class CropState
{
	public static PaperCropper processor;
	public static int rotation;
	public static int width;
	public static int height;
	public static String imagePath;
	public static boolean done;
	public static boolean running;
	public static DocumentCropActivity activity;
	/**
	 * Guards activity while it is set, cleared or told about a load result.
	 */
	public static Object lock = new Object();
	public static String sourcePath;
	public static boolean pending;
	public static Point[] cropCorners;
	/**
	 * Screen-space points, up to eight, written by mapToDisplay and read by mapFromDisplay.
	 */
	public static Point[] displayPoints;
	public static boolean pointsValid;
	public static boolean busy;
	static
	{
		cropCorners = new Point[4];
		displayPoints = new Point[8];
	}

	public static void rotateBy(int degrees)
	{
		processor.rotate(degrees);
		// Keeps rotation within one turn: 270 + 180 = 450 becomes 90.
		rotation = (rotation + degrees) % 360;
	}

	/**
	 * Each point is shifted by the offset's top-left, then scaled: (150, 80) with offset (50, 20)
	 * and scale 0.5 gives (50, 30). Points past the eighth are ignored. A null entry marks the set
	 * invalid, though the other entries are still written.
	 */
	public static void mapToDisplay(Point[] value, float scale, RectF offset)
	{
		if(value == null)
			return;
		if(displayPoints == null)
			return;
		boolean valid = true;
		int count = value.length;
		if(count > displayPoints.length)
			count = displayPoints.length;
		for(int n = 0; n < count; n++)
		{
			if(value[n] != null)
				displayPoints[n] = new Point((int)((value[n].x - offset.left) * scale), (int)((value[n].y - offset.top) * scale));
			else
				valid = false;
		}
		pointsValid = valid;
	}

	public static void setRotation(int value)
	{
		processor.setRotation(value);
		rotation = value;
	}

	public static boolean isDone()
	{
		return done;
	}

	public static DocumentCropActivity getActivity()
	{
		return activity;
	}

	public static Object getLock()
	{
		return lock;
	}

	public static int getHeight()
	{
		return height;
	}

	public static String getImagePath()
	{
		return imagePath;
	}

	public static int getRotation()
	{
		return rotation;
	}

	public static int getWidth()
	{
		return width;
	}

	public static Point[] getCropCorners()
	{
		return cropCorners;
	}

	public static String getSourcePath()
	{
		return sourcePath;
	}

	public static void setHeight(int value)
	{
		height = value;
	}

	public static void setWidth(int value)
	{
		width = value;
	}

	public static void setRunning(boolean value)
	{
		running = value;
	}

	public static void setDone(boolean value)
	{
		done = value;
	}

	public static void setActivity(DocumentCropActivity DocumentCropActivity)
	{
		synchronized(lock)
		{
			activity = DocumentCropActivity;
		}
	}

	public static void clearActivity()
	{
		synchronized(lock)
		{
			activity = null;
		}
	}

	public static void startProcessing(Point[] inArea, Rect outArea, Rect source, PageSizes.PaperSize size, boolean scale, Handler resultHandler, String destPath, int fillColor)
	{
		processor.setCropArea(inArea, outArea, source, size, scale, resultHandler);
		processor.cropImage(destPath, fillColor);
	}

	public static int getScanHeight()
	{
		return height;
	}

	public static String getScanImagePath()
	{
		return imagePath;
	}

	public static int getScanRotation()
	{
		return rotation;
	}

	public static int getScanWidth()
	{
		return width;
	}

	/**
	 * Copies the four Point references, not new points; value must have room for at least four
	 * entries.
	 */
	public static void copyCropCorners(Point[] value)
	{
		for(int n = 0;n < cropCorners.length; n++)
			value[n] = cropCorners[n];
	}

	public static boolean isPointsValid()
	{
		return pointsValid;
	}

	/**
	 * pending is cleared and running is set before the task starts. The fields are written on the
	 * calling thread, and the background work reads them back through the getters.
	 */
	public static void loadImageAsync(final String path, final int rotation, final int width, final int height, final boolean detectSize, final String sourcePath)
	{
		pending = false;
		running = true;
		CropState.imagePath = path;
		CropState.rotation = rotation;
		CropState.width = width;
		CropState.height = height;
		CropState.sourcePath = sourcePath;
		new BackgroundTask()
		{
			@Override
			public Object doInBackground(Object[] params)
			{
				return runDetection((Boolean[])params);
			}

			@Override
			public void onResult(Object result)
			{
				applyResult((Boolean)result);
			}

			public Boolean runDetection(Boolean... params)
			{
				try
				{
					// With detection on, a zero width or height from initCrop ends the load with
					// false before any cropper is built.
					if(params[0])
					{
						int[] size = new int[2];
						AppUtils.initCrop(CropState.getImagePath(), CropState.getRotation(), size);
						if(size[0] != 0 && size[1] != 0)
						{
							CropState.setWidth(size[0]);
							CropState.setHeight(size[1]);
						}
						else
						{
							return false;
						}
					}
					// Corners are zeroed before the cropper is built, so a load without saved crop
					// data starts from (0, 0).
					for(int n = 0; n < 4; n++)
						CropState.getCropCorners()[n] = new Point(0, 0);
					processor = new PaperCropper(CropState.getImagePath(), CropState.getRotation(), CropState.getWidth(), CropState.getHeight(), CropState.getCropCorners());
					// Saved crop data is read only when a source path is given; a null path throws
					// here, and the load reports false.
					if(!CropState.getSourcePath().equals(""))
					{
						/*
							Get crop area
						 */
						int[] temp = new int[9];
						// Reads nine ints: four x, y corner pairs followed by the rotation angle
						// they were saved at.
						CropInfoFile.read(new File(CropState.getSourcePath()), temp);
						int angle = temp[8];
						if(CropInfoFile.isValid(temp))
						{
							for(int n = 0; n < 4; n++)
							{
								Point pt = new Point(temp[n*2], temp[n*2+1]);
								// Corners saved at 90 or 270 are rotated back by the complement,
								// with height and width swapped; for example, 90 gives abs(90 -
								// 360) % 360 = 270. At 180 they rotate by 180 with width and
								// height in order. At 0 the point is left unchanged.
								if(angle == 90 || angle == 270)
									AppUtils.rotatePoint(pt, Math.abs(angle - 360) % 360, CropState.getHeight(), CropState.getWidth());
								else if(angle == 180)
									AppUtils.rotatePoint(pt, Math.abs(angle - 360) % 360, CropState.getWidth(), CropState.getHeight());
								CropState.getCropCorners()[n] = new Point(pt.x, pt.y);
							}
						}
					}
					return true;
				}
				catch(Throwable error)
				{
					AppUtils.logError(error);
				}
				return false;
			}

			public void applyResult(Boolean result)
			{
				try
				{
					// done is set before the activity is told. running is cleared on both the
					// normal and the error path, so isRunning does not stay true.
					CropState.setDone(result);
					synchronized(CropState.getLock())
					{
						if(CropState.getActivity() != null)
							CropState.getActivity().onImageLoaded(result);
					}
					CropState.setRunning(false);
				}
				catch(Throwable error)
				{
					CropState.setRunning(false);
					AppUtils.logError(error);
				}
			}

		}.execute(new Boolean[] {detectSize});
	}

	public static boolean isRunning()
	{
		return running;
	}

	public static boolean isPending()
	{
		return pending;
	}

	/**
	 * Clearing pointsValid makes mapFromDisplay leave its array untouched until mapToDisplay runs
	 * again with every point present.
	 */
	public static void beginCrop()
	{
		pending = true;
		pointsValid = false;
	}

	public static void mapFromDisplay(Point[] value, float scale, RectF offset)
	{
		if(!pointsValid)
			return;
		// Reverses mapToDisplay: (50, 30) with scale 0.5 and offset (50, 20) gives back (150, 80).
		// The int casts can lose a pixel over a round trip.
		for(int n = 0; n < value.length && n < displayPoints.length; n++)
			value[n] = new Point((int)(displayPoints[n].x / scale + offset.left), (int)(displayPoints[n].y / scale + offset.top));
	}


}
