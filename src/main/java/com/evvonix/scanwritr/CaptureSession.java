package com.evvonix.scanwritr;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;

import androidx.fragment.app.FragmentActivity;

import com.evvonix.crop.AbxNativeCPPWrapper;

import java.io.File;
import java.util.ArrayList;

import paper.PaperValidator;

/**
 * State of one camera session of DocumentSnapActivity, kept in static fields so it outlives the
 * activity's recreation: single or batch mode, the batch photos with their rotations, the pages
 * made from them, and the flash mode (0 off, 1 on, 2 auto). In single mode the activity writes
 * photo.jpg itself; in batch mode each photo goes to the batch folder (nextPath, addToBatch) and
 * processPhoto turns it into a page: the paper is found and cropped, enhanced with the default
 * enhance type and saved as a document page.
 */
public abstract class CaptureSession
{
	public static boolean capturing = false;
	public static Activity activity = null;
	public static boolean batch = false;
	public static ArrayList<String> photos = new ArrayList<String>();
	public static ArrayList<Integer> rotations = new ArrayList<Integer>();
	public static ArrayList<String> pages = new ArrayList<String>();
	public static int flashMode = 0;
	public static int photoCounter = 0;

	public static void start(Activity value)
	{
		activity = value;
		capturing = false;
		clearBatch();
		if (activity instanceof DocumentSnapActivity)
		{
			((DocumentSnapActivity) activity).resetBatchButtons();
			((DocumentSnapActivity) activity).updateFlashIcon(flashMode);
		}
	}

	public static void release()
	{
		activity = null;
	}

	/** Leaves batch mode and forgets the batch; files already written stay. */
	public static void endSession()
	{
		batch = false;
		capturing = false;
		clearBatch();
	}

	public static void clearBatch()
	{
		photos.clear();
		rotations.clear();
		pages.clear();
	}

	public static void setSingleMode()
	{
		batch = false;
		clearBatch();
		if (activity instanceof DocumentSnapActivity)
			((DocumentSnapActivity) activity).resetBatchButtons();
	}

	public static void setBatchMode()
	{
		batch = true;
		if (activity instanceof DocumentSnapActivity)
			((DocumentSnapActivity) activity).setDocumentCount(batchCount());
	}

	public static boolean isBatch()
	{
		return batch;
	}

	/** A new file name in the batch folder for the next photo. */
	public static String nextPath()
	{
		String path;
		do
		{
			photoCounter++;
			path = AppUtils.getBatchDir() + "photo_" + System.currentTimeMillis() + "_" + photoCounter + ".jpg";
		}
		while (new File(path).exists());
		return path;
	}

	public static void addToBatch(String path, int rotation)
	{
		photos.add(path);
		rotations.add(rotation);
	}

	public static int batchCount()
	{
		return photos.size();
	}

	/**
	 * Makes a page of batch photo index: loads it, finds the paper as seen upright (the whole photo
	 * when none is found), crops it upright to the quad's size next to the photo,
	 * enhances it with the default enhance type and saves it as a document page.
	 */
	public static void processPhoto(int index)
	{
		try
		{
			String photo = photos.get(index);
			int[] size = new int[2];
			AppUtils.initCrop(photo, rotations.get(index), size);
			if (size[0] < 1 || size[1] < 1)
				return;
			Point[] corners = new Point[4];
			for (int n = 0; n < 4; n++)
				corners[n] = new Point(0, 0);
			// The corners come in the upright frame; the cropper turns them back by the photo's
			// rotation to the stored pixels.
			int rotation = rotations.get(index);
			PaperCropper cropper = new PaperCropper(photo, rotation, size[0], size[1], corners);
			int uprightWidth = (rotation == 90 || rotation == 270) ? size[1] : size[0];
			int uprightHeight = (rotation == 90 || rotation == 270) ? size[0] : size[1];
			int[] quad = new int[] { corners[0].x, corners[0].y, corners[1].x, corners[1].y, corners[2].x, corners[2].y, corners[3].x, corners[3].y };
			if (!PaperValidator.isValidQuad(quad))
			{
				corners[0].set(0, 0);
				corners[1].set(uprightWidth, 0);
				corners[2].set(uprightWidth, uprightHeight);
				corners[3].set(0, uprightHeight);
			}
			// The crop gets the size of the rectangle inside the quad, in the quad's proportions.
			Rect bounds = new Rect(0, 0, uprightWidth, uprightHeight);
			Rect inner = ImageUtils.innerRect(corners[0], corners[1], corners[2], corners[3]);
			cropper.setCropArea(corners, bounds, inner, null, false, null);
			String pagePath = photo.substring(0, photo.length() - 4) + "_page.jpg";
			cropper.cropImage(pagePath, 0);

			ImageUtils.applyEnhancement(true, pagePath, AppUtils.getEnhanceType(), false, true, null, null,
					new int[] { -1, -1 }, 255, 255, 255, 100);
			AbxNativeCPPWrapper.saveSrcMat2File(pagePath, AppUtils.getExportQuality(), AppUtils.getExportResolution());
			AbxNativeCPPWrapper.abxCropEnd();

			String page = AppUtils.saveDocument(pagePath);
			if (page != null && !page.equals(""))
				pages.add(page);
		}
		catch (Throwable e)
		{
			AppUtils.logError(e);
		}
	}

	/**
	 * The batch's result as the main screen reads IMG_BATCH: the pages made by processPhoto,
	 * joined with ';' (empty when there are none).
	 */
	public static String getBatchDir()
	{
		StringBuilder list = new StringBuilder();
		for (String page : pages)
		{
			if (list.length() > 0)
				list.append(';');
			list.append(page);
		}
		return list.toString();
	}

	public static FragmentActivity getActivity()
	{
		return (FragmentActivity) activity;
	}

	/** Steps the flash mode off, on, auto and round again, and shows it on the activity. */
	public static void toggleFlash()
	{
		flashMode = (flashMode + 1) % 3;
		if (activity instanceof DocumentSnapActivity)
			((DocumentSnapActivity) activity).updateFlashIcon(flashMode);
	}

	public static int getFlashMode()
	{
		return flashMode;
	}
}
