/*
 * Runs a full-screen document camera. It opens a camera, hosts a CameraPreview in previewLayout,
 * and feeds preview frames to a paper detector; GridOverlay draws a tiled guide grid and the
 * detected paper outline on drawView. A shot starts at takePhoto, which fades out the bottom
 * toolbar. When the fade ends, a CountdownCapture thread sets the flash, optionally autofocuses,
 * and calls takePicture. pictureCallback then either adds the JPEG to a CaptureSession batch and
 * resumes the preview, or writes it to a temp file and returns its path as the activity result.
 * onResume opens the camera and starts the 10 ms refresh loop, and onPause undoes both; the static
 * camera is shared with the timer threads and static handler.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.evvonix.crop.AbxNativeCPPWrapper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.scan.core.BackgroundTask;
import app.scan.core.CameraPreview;
import app.scan.core.ProgressDialogFragment;
import app.res.AnimRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringResources;

public class DocumentSnapActivity extends AppCompatActivity
{
	/**
	 * Log tag, used by the focus and autofocus log lines.
	 */
	public final String TAG = "DocumentSnapActivity";

	/**
	 * Static so that the zoom timer tasks and the static cameraHandler can reach it through
	 * getCamera. It is null whenever releaseCamera has run or opening failed, so every user checks
	 * it or runs inside a try.
	 */
	public static Camera camera = null;
	/**
	 * Index of the last camera opened, or -1 when none was found. findDefaultCamera and
	 * openCameraAt write it, and switchToNextCamera saves it under the "camera_index" preference.
	 */
	public static int cameraIndex = -1;
	/**
	 * Per-instance front-camera flag. It drives the 10-second countdown and keeps preview
	 * callbacks running during that countdown. The static usingFrontCamera below drives the
	 * horizontal mirroring of the drawn paper outline instead.
	 */
	public boolean isFrontCamera = false;
	public static boolean usingFrontCamera = false;

	/**
	 * Read from the ALLOW_MULTISCAN extra, default true; when false, setToolbarVisible keeps the
	 * top toolbar hidden.
	 */
	public boolean allowMultiscan;
	/**
	 * Read from the ALLOW_ED extra, default true; when false, the grid button is hidden and
	 * neither the grid nor the detected outline is drawn.
	 */
	public boolean allowEdit;

	public RelativeLayout previewLayout;
	public AbxDrawableView drawView;
	public CameraPreview preview;
	public AbxViewFlipper viewSwitcher;
	public AbxViewFlipper cameraPreviewSwitcher;
	public static RelativeLayout zoomLayout;
	public static View zoomStatusView;
	public View focusView;
	public Button batchModeButton;
	public Button singleModeButton;
	public Button applyBatchButton;
	public LinearLayout topToolbar;
	public ImageButton flashButton;

	/**
	 * Set under batchLock when batch processing starts, so a second tap on the apply button
	 * returns at once.
	 */
	public boolean batchProcessing;

	public Object batchLock = new Object();

	/**
	 * Clockwise degrees (0, 90, 180 or 270) from the display to the camera sensor, computed in
	 * setCameraDisplayOrientation. It is written into each photo's EXIF data, used to rotate focus
	 * areas, and returned as IMG_ROTATE.
	 */
	public int rotation = 0;
	/**
	 * One Path reused for every frame; drawDetectedPaper resets it before adding the four corners.
	 */
	public Path path = new Path();
	/**
	 * Width and height returned as IMG_W and IMG_H and passed to initCrop.
	 */
	public int[] imageSize = new int[2];
	/**
	 * elapsedRealtime in milliseconds of the last frame handed to the detector; refreshRunnable
	 * compares it against a 500 ms limit.
	 */
	public long lastPreviewTime = 0;
	public detection.PaperDetector detector = new detection.PaperDetector();

	/**
	 * Starts true so that the first startPreviewCallbacks call registers the callback instead of
	 * returning early; it is guarded by previewLock.
	 */
	public boolean previewPaused = true;
	/**
	 * False once paused or going back; GridOverlay draws the detected paper only while this is
	 * true.
	 */
	public boolean active = true;
	public Object previewLock = new Object();
	/**
	 * True while an autofocus request is running, guarded by focusLock, so focusAtPoint ignores
	 * taps until the autofocus callback or pauseCamera clears it.
	 */
	public boolean focusing = false;
	public Object focusLock = new Object();
	/**
	 * Last tap position in previewLayout coordinates. The touch listener updates this object in
	 * place, and showFocusAnimation fills in the preview centre when it is still null.
	 */
	public Point focusPoint = null;
	/**
	 * Captured while the object is constructed, before onCreate; removeRequestedOrientation
	 * restores it once no orientation lock flag remains.
	 */
	public final int originalOrientation = getRequestedOrientation();
	/**
	 * Orientation lock flags currently held: 1 while batch processing, 2 while a capture runs. The
	 * screen stays fixed while the list is non-empty.
	 */
	public ArrayList<Integer> requestedOrientations = new ArrayList<Integer>();
	public final Activity hostActivity = this;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			// The title and window flags must be set before setContentView below.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(1024,1024);

			// Hide from actionbar
			getSupportActionBar().hide();

			// Every findViewById below depends on this layout having been set first.
			setContentView(LayoutRes.activity_document_snap);
			zoomStatusView = findViewById(IdRes.cameraZoomStatus);
			zoomLayout = (RelativeLayout)findViewById(IdRes.cameraZoomLayout);
			viewSwitcher = (AbxViewFlipper)findViewById(IdRes.viewSwitcher);
			cameraPreviewSwitcher = (AbxViewFlipper) findViewById(IdRes.cameraPreviewSwitcher);
			previewLayout = (RelativeLayout)findViewById(IdRes.cameraPreview);
			focusView = findViewById(IdRes.focus_view);
			drawView = (AbxDrawableView)findViewById(IdRes.camera_custom_draw);
			batchModeButton = (Button) findViewById(IdRes.btn_switch_to_batch_mode);
			singleModeButton = (Button) findViewById(IdRes.btn_switch_to_single_mode);
			applyBatchButton = (Button) findViewById(IdRes.btn_apply_batch_photos);
			topToolbar = (LinearLayout) findViewById(IdRes.topToolbar);
			flashButton = (ImageButton) findViewById(IdRes.btnFlash);

			// Needs previewLayout, which is assigned just above.
			setupPreviewTouch();

			View btnZoomIn = (ImageButton)findViewById(IdRes.button_zoom_in);
			View btnZoomOut = (ImageButton)findViewById(IdRes.button_zoom_out);

			// Pressing starts a timer that zooms one step right away and then every 250 ms;
			// releasing or cancelling stops it. A tracking event is sent for every touch event on
			// the button, not only for presses.
			btnZoomIn.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					AppUtils.sendTracking(DocumentSnapActivity.this.getApplication(),DocumentSnapActivity.this.getApplicationContext(),"P003");
					return zoomInTouch(v, event);
				}
			});

			btnZoomOut.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					AppUtils.sendTracking(DocumentSnapActivity.this.getApplication(),DocumentSnapActivity.this.getApplicationContext(),"P003");
					return zoomOutTouch(v, event);
				}
			});

			// Hands this activity to CaptureSession. startBatchProcessing later shows its dialog
			// on the activity returned by CaptureSession.getActivity.
			CaptureSession.start(this);
			AppUtils.sendTracking(this.getApplication(),this.getApplicationContext(),"P002");

			// gridOverlay is a field initialised at declaration, so it already exists here;
			// drawView will call its draw method on each redraw.
			drawView.setDrawListener(gridOverlay);
			// Loads the saved grid style without writing it back, and sets the grid button icon.
			loadGridStyle();

			// Must be read before showToolbar, because setToolbarVisible forces the toolbar
			// invisible when multiscan is off.
			allowMultiscan = getIntent().getBooleanExtra("ALLOW_MULTISCAN",true);
			showToolbar();

			// Must be read before hideGridButtonIfNeeded, which checks it.
			allowEdit = getIntent().getBooleanExtra("ALLOW_ED", true);

			hideGridButtonIfNeeded();
			setupButtonListeners();

			View btnSwitchCamera = (View)findViewById(IdRes.btnToggleBetweenCameras);
			// The camera switch button is shown only when the device reports more than one camera.
			btnSwitchCamera.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuRes.activity_document_snap, menu);
		return true;

	}

	@Override
	public void onDestroy()
	{
		// The camera and the grid bitmap are freed after the superclass call;
		// CaptureSession.release runs last.
		super.onDestroy();

		try
		{
			releaseCamera();
			gridOverlay.recycleBitmap();
			CaptureSession.release();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Back goes through goBack so the session is ended and RESULT_CANCELED is set. Each volume
		// key event zooms by one step and then updates the zoom bar. Returning true for every key,
		// including keys not listed, stops all keys from reaching the default handling.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				goBack(null);
				break;
			}

			case KeyEvent.KEYCODE_VOLUME_UP:
			{
				applyZoom(camera, true);
				updateZoomStatus(camera);
				break;
			}

			case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				applyZoom(camera, false);
				updateZoomStatus(camera);
				break;
			}
		}

		return true;

	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		// Key-up is consumed only for the three keys that onKeyDown handles.
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			return false;

		} else {
			return true;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		try
		{
			// Releases the camera so other apps can use it while this screen is in the background.
			pauseCamera();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	@Override
	public void onResume()
	{
		super.onResume();

		try
		{
			resumeCamera();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * openCamera(-1) reopens the camera saved under "camera_index", or the default one. openCamera
	 * already starts the preview callbacks, so the later startPreviewCallbacks call is a no-op
	 * unless opening failed. The refresh loop is posted with no delay.
	 */
	public final void resumeCamera()
	{
		openCamera(-1);
		updateZoomStatus(camera);
		this.handler.postDelayed(this.refreshRunnable, 0L);
		startPreviewCallbacks();
		active = true;
	}

	/**
	 * Undoes resumeCamera in reverse order. The refresh loop stops first so it no longer touches
	 * the preview. Preview callbacks are detached while the camera still exists, and the camera is
	 * then released. focusing is cleared because no autofocus callback can arrive after the
	 * release, and a stuck flag would block later taps.
	 */
	public final void pauseCamera()
	{
		// When the activity is paused, release the camera.
		handler.removeCallbacks(this.refreshRunnable);
		pausePreviewCallbacks();
		active = false;
		releaseCamera();
		gridOverlay.recycleBitmap();

		synchronized (focusLock)
		{
			focusing = false;
		}
	}

	@Override
	public void onStart()
	{
		try
		{
			super.onStart();

			GoogleAnalytics.getInstance(this).reportActivityStart(this);

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	@Override
	public void onStop()
	{
		try
		{
			super.onStop();

			GoogleAnalytics.getInstance(this).reportActivityStop(this);

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	// UI BUTTON LISTENERS

	private void setupButtonListeners()
	{
		// Each listener looks its view up again by id and passes it to the handler method.
		try
		{
			findViewById(IdRes.button_back).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					goBack(findViewById(IdRes.button_back));
				}
			});

			findViewById(IdRes.button_toggle_grid).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					toggleGrid(findViewById(IdRes.button_toggle_grid));
				}
			});

			findViewById(IdRes.button_take_photo).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					takePhoto(findViewById(IdRes.button_take_photo));
				}
			});

		}
		catch (Throwable err)
		{
			com.evvonix.scanwritr.AppUtils.logError(err);
		}
	}

	public void setSingleCameraMode(View v)
	{
		try
		{
			CaptureSession.setSingleMode();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	public void setBatchCameraMode(View v)
	{
		try
		{
			CaptureSession.setBatchMode();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * The check and set of batchProcessing happen together under batchLock, so only the first call
	 * goes on. The orientation is locked with flag 1 before processing starts.
	 */
	public void processBatchCameraPhotos(View v)
	{
		try
		{
			synchronized (batchLock)
			{
				if (batchProcessing)
				{
					return;
				}

				batchProcessing = true;
				lockOrientation(1);
			}

			startBatchProcessing();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Shows the processing views (child 1 of both flippers) and stops the detector. A background
	 * task then processes the batch photos one by one, showing progress in a dialog; finishBatch
	 * returns the batch directory whether the task completes or is cancelled. For example, with 3
	 * photos the message reads photo 1, then 2, then 3 of 3.
	 */
	public void startBatchProcessing()
	{
		try
		{
			setToolbarVisible(false);
			((AbxViewFlipper)findViewById(IdRes.viewSwitcher)).setDisplayedChild(1);
			cameraPreviewSwitcher.setDisplayedChild(1);
			pausePreviewCallbacks();
			final int photoCount = CaptureSession.batchCount();
			String title = getResources().getString(StringResources.camera_batch_processing_photos);
			// The string resource holds #PHOTO# and #PHOTOS# placeholders for the current photo
			// number and the total.
			String message = getResources().getString(StringResources.camera_batch_processing_photo).replace("#PHOTO#", "1")
					.replace("#PHOTOS#", "" + photoCount);
			ProgressDialogFragment progressDialog = ProgressDialogFragment.createInstance();
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);

			BackgroundTask<Void, Integer, Boolean> task = new BackgroundTask<Void, Integer, Boolean>()
			{
				@Override
				public void onCancelled()
				{
					try
					{
						ProgressDialogFragment.getInstance().dismiss();
						DocumentSnapActivity.finishBatchOf(DocumentSnapActivity.this);

					} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }
				}

				@Override
				public Boolean doInBackground(Void... params)
				{
					try
					{
						// Process the batch photos one by one, reporting progress as 1-based index
						for (int index = 0; index < photoCount; index++)
						{
							// Published before processing, so the dialog names the photo being
							// worked on; the index is 1-based.
							publishProgress(new Integer[] { index + 1, photoCount });
							CaptureSession.processPhoto(index);

							// Cancellation is checked after each photo, so the photo in progress
							// always finishes.
							if (isCancelled())
							{
								return null;
							}
						}

						// The Boolean result is null on every path; onPostExecute ignores it.
						return null;

					} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

					return null;
				}

				@Override
				public void onPostExecute(Boolean result)
				{
					try
					{
						// Both completion paths dismiss the dialog and then end the activity with
						// the batch result.
						ProgressDialogFragment.getInstance().dismiss();
						DocumentSnapActivity.finishBatchOf(DocumentSnapActivity.this);

					} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }
				}

				@Override
				public void onProgressUpdate(Integer... values)
				{
					int current = values[0];

					try
					{
						ProgressDialogFragment.getInstance().setMessage(DocumentSnapActivity.this.getResources()
								.getString(StringResources.camera_batch_processing_photo).replace("#PHOTO#", "" + current)
								.replace("#PHOTOS#", "" + photoCount));

					} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }
				}
			};

			// The cast requires CaptureSession's stored activity to be a DocumentSnapActivity; its
			// fragment manager hosts the dialog.
			FragmentActivity sessionActivity = (DocumentSnapActivity) CaptureSession.getActivity();
			progressDialog.setTask(task);
			ProgressDialogFragment.disableCancel(true);
			progressDialog.show(sessionActivity.getSupportFragmentManager(), "AbxProgressDialog");
			task.execute(new Void[0]);

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Reads the batch directory before the session ends. The result carries an empty image path
	 * plus that directory.
	 */
	public final void finishBatch()
	{
		String batchDir = CaptureSession.getBatchDir();
		CaptureSession.endSession();
		returnResult("", batchDir);
	}

	public void toggleFlash(View v)
	{
		try
		{
			CaptureSession.toggleFlash();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Flash mode codes match those in CountdownCapture: 0 off, 1 on, 2 auto. Any other value
	 * leaves the icon unchanged.
	 */
	public void updateFlashIcon(int flashMode)
	{
		try
		{
			if (flashMode == 0)
			{
				flashButton.setImageResource(DrawableRes.ic_action_flash_off);
			}

			if (flashMode == 1)
			{
				flashButton.setImageResource(DrawableRes.ic_action_flash_on);
			}

			if (flashMode == 2)
			{
				flashButton.setImageResource(DrawableRes.ic_action_flash_automatic);
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * The synchronized block plus CaptureSession.capturing let only one capture run at a time.
	 * beginCapture sets the flag and locks the orientation. Preview callbacks pause at once only
	 * for the back camera; the front camera keeps them running through its countdown, and
	 * CountdownCapture pauses them afterwards.
	 */
	public void takePhoto(View v)
	{
		try
		{
			synchronized (this)
			{
				if (CaptureSession.capturing)
				{
					return;
				}

				beginCapture();

				if (!isFrontCamera)
				{
					pausePreviewCallbacks();
				}
			}

			// Without a camera, endCapture releases the capture flag and the orientation lock so a
			// later tap can try again.
			if (camera == null)
			{
				endCapture();
				return;
			}

			setToolbarVisible(false);
			// The capture itself starts only when this fade-out animation ends, through
			// FadeOutListener.
			fadeOutToolbar();

		}
		catch (Throwable err)
		{
			com.evvonix.scanwritr.AppUtils.logError(err);
			endCapture();
		}
	}

	public void toggleGrid(View v)
	{
		try
		{
			// Cycles NO_GRID, then LINES, then CROSSES, then back to NO_GRID, saving the new style
			// so it can be restored next time.
			setGridStyle(nextGridStyle(gridOverlay.getGridStyle()), true);
			drawView.invalidate();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * The next camera is opened only to resolve and record its index and is released at once.
	 * resumeCamera then reopens it from the saved "camera_index" preference. For example, with two
	 * cameras and index 1 the order wraps round to 0.
	 */
	public void switchToNextCamera(View v)
	{
		try
		{
			pauseCamera();
			camera = openNextCamera(cameraIndex);
			releaseCamera();
			AppUtils.putIntPref("camera_index", cameraIndex);
			resumeCamera();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Ends the capture session, stops frame delivery and closes the screen with RESULT_CANCELED
	 * and no result data.
	 */
	public void goBack(View v)
	{
		try
		{
			AppUtils.sendTracking(DocumentSnapActivity.this.getApplication(),DocumentSnapActivity.this.getApplicationContext(),"P004");
			CaptureSession.endSession();
			pausePreviewCallbacks();
			active = false;
			setResult(RESULT_CANCELED);
			finish();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Does nothing if already paused, so it can be called from several paths. Under previewLock it
	 * disallows native paper finding and clears the camera's buffered preview callback.
	 */
	public final void pausePreviewCallbacks()
	{
		try
		{
			synchronized (previewLock)
			{
				if (previewPaused)
				{
					// nothing to do here...
					return;
				}

				previewPaused = true;
				AbxNativeCPPWrapper.abxFindPaperOnCameraPreviewDisallow();

				if (camera != null)
				{
					camera.setPreviewCallbackWithBuffer(null);
				}
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Does nothing unless paused. previewPaused becomes false even when no camera is open, in
	 * which case no callback is registered and a later call returns early.
	 */
	public final void startPreviewCallbacks()
	{
		try
		{
			synchronized (previewLock)
			{
				if (!previewPaused)
				{
					// nothing to do here...
					return;
				}

				// resume callbacks
				AbxNativeCPPWrapper.abxFindPaperOnCameraPreviewAllow();
				previewPaused = false;

				if (camera != null)
				{
					camera.setPreviewCallbackWithBuffer(previewCallback);
				}
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Sends the result back: the single image path (empty for a batch), the batch directory (empty
	 * for a single shot), the rotation and the image size. The screen then closes with RESULT_OK.
	 */
	public void returnResult(String imgPath, String batchDir)
	{
		try
		{
			Intent resultIntent = new Intent();
			resultIntent.putExtra("IMG_PATH", imgPath);
			resultIntent.putExtra("IMG_BATCH",batchDir);
			resultIntent.putExtra("IMG_ROTATE",rotation);
			resultIntent.putExtra("IMG_W", imageSize[0]);
			resultIntent.putExtra("IMG_H", imageSize[1]);
			setResult(RESULT_OK, resultIntent);
			finish();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	public void returnImagePath(String imgPath)
	{
		// Single image path Result
		returnResult(imgPath, "");
	}

	/**
	 * Records the rotation as an EXIF orientation tag instead of rotating the pixels. For example,
	 * 90 becomes ORIENTATION_ROTATE_90; any value other than 0, 90, 180 or 270 becomes NORMAL.
	 * saveAttributes rewrites the file's metadata in place.
	 */
	public final void rotateImageFile(String filePath, int rotation)
	{
		try
		{
			ExifInterface exif = new ExifInterface(filePath);

			switch (rotation)
			{
				case 0:
				{
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_NORMAL);
					break;
				}

				case 90:
				{
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
					break;
				}

				case 180:
				{
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_180);
					break;
				}

				case 270:
				{
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_270);
					break;
				}

				default:
				{
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_NORMAL);
					break;
				}
			}

			exif.saveAttributes();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Receives the JPEG bytes. Data is written only when external storage is mounted read-write;
	 * otherwise the preview resumes and the shot is discarded. endCapture runs in both the inner
	 * and the outer finally blocks. The second run only calls setRequestedOrientation with the
	 * original orientation again, since flag 2 is already gone.
	 */
	public Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
	{

		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			try
			{
				Log.i("---------------------", "Camera capture completed.");

				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state))
				{
					// We can read and write the media
					try
					{
						// Batch mode saves the shot, tags its rotation, records it with the
						// rotation, updates the button label and resumes the preview for the next
						// page. cancelAutoFocus resets the focus that was locked for this shot.
						if (CaptureSession.isBatch())
						{
							// add to batch only
							String batchPath = CaptureSession.nextPath();
							FileOutputStream fos = new FileOutputStream(batchPath);
							try
							{
								fos.write(data);
							} finally
							{
								fos.close();
							}
							rotateImageFile(batchPath, DocumentSnapActivity.getRotation2(DocumentSnapActivity.this));
							CaptureSession.addToBatch(batchPath, DocumentSnapActivity.getRotation2(DocumentSnapActivity.this));
							DocumentSnapActivity.camera.cancelAutoFocus();
							updateDocumentCount(CaptureSession.batchCount());
							resumePreview();

						} else {
							// run doc snap
							String imgPath = com.evvonix.scanwritr.AppUtils.getTempPathNoFolder("photo.jpg", true);
							FileOutputStream fos = new FileOutputStream(imgPath);
							try
							{
								fos.write(data);
							} finally
							{
								fos.close();
							}
							com.evvonix.scanwritr.AppUtils.initCrop(imgPath, DocumentSnapActivity.getRotation2(DocumentSnapActivity.this), DocumentSnapActivity.getImageSize(DocumentSnapActivity.this));
							final TextView dialoguePhotoText = (TextView)findViewById(IdRes.txt_processing_photo);
							dialoguePhotoText.setText(StringResources.saving_photo);
							dialoguePhotoText.invalidate();
							rotateImageFile(imgPath, DocumentSnapActivity.getRotation2(DocumentSnapActivity.this));
							returnImagePath(imgPath);
						}

					} catch (Throwable err)
					{
						com.evvonix.scanwritr.AppUtils.logError(err);
						resumePreview();
					} finally
					{
						endCapture();
					}
				}

				else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
				{
					// We can only read the media
					resumePreview();
				}

				else
				{
					resumePreview();
				}
			}

			catch (Throwable err)
			{
				com.evvonix.scanwritr.AppUtils.logError(err);

			}

			finally
			{
				endCapture();
			}
		}
	};

	/**
	 * Restores everything a shot changed: the top toolbar, child 0 of both flippers, the bottom
	 * toolbar that fadeOutToolbar disabled and hid, and the focus indicator. It restarts frame
	 * delivery and calls startPreview, because the preview does not run again after takePicture
	 * until it is restarted.
	 */
	public final void resumePreview()
	{
		try
		{
			setToolbarVisible(true);
			AbxViewFlipper viewSwitcher = (AbxViewFlipper)findViewById(IdRes.viewSwitcher);
			viewSwitcher.setDisplayedChild(0);
			// The shot faded the bottom toolbar out (fadeOutToolbar); the next shot needs it back.
			View bottomToolbar = findViewById(IdRes.ll_toolbar);
			bottomToolbar.setEnabled(true);
			bottomToolbar.setVisibility(View.VISIBLE);
			cameraPreviewSwitcher.setDisplayedChild(0);
			hideFocusView();
			startPreviewCallbacks();
			camera.startPreview();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	public final void hideFocusView()
	{
		focusView.clearAnimation();
		focusView.setVisibility(View.GONE);

	}

	/**
	 * Flag 2 keeps the screen orientation fixed from the tap until the picture is saved, so the
	 * rotation used for EXIF data and cropping stays valid.
	 */
	public final void beginCapture()
	{
		try
		{
			CaptureSession.capturing = true;
			lockOrientation(2);

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Releases only flag 2. The original orientation returns only if no batch lock (flag 1) is
	 * also held.
	 */
	public final void endCapture()
	{
		try
		{
			removeRequestedOrientation(2);
			CaptureSession.capturing = false;

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Clears the preview reference but leaves the old preview view in the layout; openCamera
	 * removes surplus views later. The preview is stopped and the callback cleared before release,
	 * because a released camera can no longer be used.
	 */
	public final void releaseCamera()
	{
		try
		{
			preview = null;

			if (camera != null)
			{// release the camera for other applications
				Log.i("------------------","[releaseCameraPreview] stopPreview");
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Scans every camera and remembers the last index for each facing. It prefers back, then
	 * front, then any other facing. For example, a back camera at 0 and a front camera at 1 opens
	 * 0. A front-only device shows the front-only notice. With no cameras, cameraIndex becomes -1
	 * and null is returned; an exception from Camera.open is logged and also gives null.
	 */
	public final Camera findDefaultCamera()
	{
		try
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			int backIndex = -1;
			int frontIndex = -1;
			int defaultIndex = -1;
			int totalNumberOfCameras = Camera.getNumberOfCameras();

			for (int i = 0; i < totalNumberOfCameras; i++)
			{
				Camera.getCameraInfo(i, info);

				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					frontIndex = i;

				} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					backIndex = i;

				} else
				{
					defaultIndex = i;
				}
			}

			TextView frontCameraOnly = (TextView)findViewById(IdRes.txt_front_camera_only);
			isFrontCamera = false;

			if (backIndex > -1)
			{
				frontCameraOnly.setVisibility(View.GONE);
				DocumentSnapActivity.cameraIndex = backIndex;
				DocumentSnapActivity.usingFrontCamera = false;
				return Camera.open(backIndex);

			} else if (frontIndex > -1)
			{
				frontCameraOnly.setText(StringResources.front_camera_only);
				frontCameraOnly.setVisibility(View.VISIBLE);
				isFrontCamera = true;
				DocumentSnapActivity.cameraIndex = frontIndex;
				DocumentSnapActivity.usingFrontCamera = true;
				return Camera.open(frontIndex);

			} else if (defaultIndex > -1)
			{
				frontCameraOnly.setVisibility(View.GONE);
				DocumentSnapActivity.cameraIndex = defaultIndex;
				DocumentSnapActivity.usingFrontCamera = false;
				return Camera.open(defaultIndex);
			}

			DocumentSnapActivity.cameraIndex = -1;
			usingFrontCamera = false;
			return null;

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }
		return null;
	}

	/**
	 * An index outside 0 to count-1 (for example a saved 2 on a two-camera device, or -1) falls
	 * back to findDefaultCamera. Unlike that method, it sets both isFrontCamera and
	 * usingFrontCamera from the chosen camera, and shows front_camera_info for a front camera.
	 */
	public final Camera openCameraAt(int index)
	{
		try
		{
			if (index < 0 || index >= Camera.getNumberOfCameras())
			{
				return findDefaultCamera();
			}

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(index, info);
			TextView frontCameraOnly = (TextView) findViewById(IdRes.txt_front_camera_only);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				isFrontCamera = true;
				frontCameraOnly.setText(StringResources.front_camera_info);
				frontCameraOnly.setVisibility(View.VISIBLE);

			} else {
				isFrontCamera = false;
				frontCameraOnly.setVisibility(View.GONE);
			}

			if (index >= 0 && index < Camera.getNumberOfCameras())
			{
				DocumentSnapActivity.cameraIndex = index;
				DocumentSnapActivity.usingFrontCamera = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
				return Camera.open(index);
			}

			return findDefaultCamera();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

		return null;

	}


	/**
	 * Moves to the next index and wraps from the last camera to 0. An index of -1 also leads to
	 * camera 0.
	 */
	public final Camera openNextCamera(int currentIndex)
	{
		try
		{
			if (currentIndex == (Camera.getNumberOfCameras() - 1))
			{
				// we are at last index. get the first selected instead
				return openCameraAt(0);
			}

			return openCameraAt(++currentIndex);

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

		return null;

	}

	/**
	 * Reads and writes parameters on the static camera after checking the argument for null; every
	 * caller passes that same static camera. It steps the zoom by one and clamps it to 0..max. For
	 * example, max 30 and current 30 with zoomIn stays at 30.
	 */
	public final void applyZoom(Camera camera, Boolean zoomIn)
	{
		if (camera == null)
		{
			return;
		}

		try
		{
			Camera.Parameters params = DocumentSnapActivity.camera.getParameters();
			if (params == null) return;
			if (!params.isZoomSupported()) return;

			int curZoomValue = params.getZoom();
			int maxZoomValue = params.getMaxZoom();

			if (zoomIn){
				curZoomValue++;
			} else {
				curZoomValue--;
			}

			curZoomValue = Math.max(0, curZoomValue);
			curZoomValue = Math.min(maxZoomValue, curZoomValue);
			params.setZoom(curZoomValue);
			camera.setParameters(params);

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }
	}

	/**
	 * Static so that cameraHandler can call it. The bar width is the zoom value times the layout
	 * width divided by the maximum zoom. Multiplying first keeps the integer result exact: zoom
	 * 10, width 600 and max 30 give 200 px. A maximum of 0 is skipped to avoid dividing by zero.
	 */
	public static void updateZoomStatus(Camera camera)
	{
		if (camera == null) return;

		try
		{
			Camera.Parameters params = DocumentSnapActivity.camera.getParameters();
			if (params == null) return;
			if (!params.isZoomSupported()) return;

			View zoomIndicator = zoomStatusView;
			View zoomIndicatorLayout = zoomLayout;
			int zoomValue = params.getZoom();
			int maxZoomValue = params.getMaxZoom();
			if (maxZoomValue != 0){
				int screenPercent = zoomValue * zoomIndicatorLayout.getWidth() / maxZoomValue;
				ViewGroup.LayoutParams params1 = zoomIndicator.getLayoutParams();
				params1.width = screenPercent;
				zoomIndicator.setLayoutParams(params1);
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	public boolean zoomInTouch(View v, MotionEvent event)
	{
		// The event is passed to the activity's own touch handling as well; its return value is
		// ignored.
		super.onTouchEvent(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			{
				// The zoom timer runs on its own thread. Each tick zooms one step and posts a
				// message so the zoom bar is redrawn through cameraHandler.
				v.setPressed(true);
				// Start zoom in task and loop.
				zoomInLock.lock();

				try
				{
					zoomInTimer = new Timer();
					zoomInTask = new ZoomInTask();
					zoomInTimer.schedule(zoomInTask, 0, 250);

				} catch (Exception e) { } finally
				{
					zoomInLock.unlock();
				}

				break;
			}

			// Returning true for ACTION_DOWN keeps this button receiving the gesture, so ACTION_UP
			// or ACTION_CANCEL arrives here to stop the timer.
			case MotionEvent.ACTION_UP:
			{
				v.setPressed(false);
				// Stop timer.
				zoomInLock.lock();

				try
				{
					if (zoomInTimer != null)
					{
						zoomInTimer.cancel();
						zoomInTimer = null;
					}
				} catch (Exception e) { e.printStackTrace(); } finally
				{
					zoomInLock.unlock();
				}

				break;
			}

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				// Stop timer.
				v.setPressed(false);
				zoomInLock.lock();

				try
				{
					if (zoomInTimer != null)
					{
						zoomInTimer.cancel();
						zoomInTimer = null;
					}
				} catch (Exception e) { e.printStackTrace();} finally
				{
					zoomInLock.unlock();
				}

				break;
			}
		}

		return true;
	}

	public boolean zoomOutTouch(View v, MotionEvent event)
	{
		// Same as zoomInTouch, stepping the zoom down instead.
		super.onTouchEvent(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			{
				v.setPressed(true);
				// Start zoom out task and loop.
				zoomOutLock.lock();

				try
				{
					zoomOutTimer = new Timer();
					zoomOutTask = new ZoomOutTask();
					zoomOutTimer.schedule(zoomOutTask, 0, 250);

				} catch (Exception e) { } finally
				{
					zoomOutLock.unlock();
				}

				break;
			}

			case MotionEvent.ACTION_UP:
			{
				v.setPressed(false);
				// Stop timer.
				zoomOutLock.lock();

				try
				{
					if (zoomOutTimer != null)
					{
						zoomOutTimer.cancel();
						zoomOutTimer = null;
					}
				} catch (Exception e) { e.printStackTrace(); } finally
				{
					zoomOutLock.unlock();
				}

				break;
			}

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				// Stop timer.
				v.setPressed(false);
				zoomOutLock.lock();

				try
				{
					if (zoomOutTimer != null)
					{
						zoomOutTimer.cancel();
						zoomOutTimer = null;
					}
				} catch (Exception e) { e.printStackTrace();} finally
				{
					zoomOutLock.unlock();
				}

				break;
			}
		}

		return true;
	}

	/**
	 * Guards zoomInTimer, which touch events replace and clear.
	 */
	public Lock zoomInLock = new ReentrantLock();
	public Timer zoomInTimer;
	public ZoomInTask zoomInTask;
	/**
	 * Runs on the Timer thread. It changes only camera parameters and leaves the view update to
	 * cameraHandler.
	 */
	public class ZoomInTask extends TimerTask
	{
		@Override
		public void run()
		{
			DocumentSnapActivity.zoomBy(DocumentSnapActivity.this, DocumentSnapActivity.getCamera(), true);
			DocumentSnapActivity.getCameraHandler().obtainMessage(1).sendToTarget();
		}
	}

	public Lock zoomOutLock = new ReentrantLock();
	public Timer zoomOutTimer;
	public ZoomOutTask zoomOutTask;
	public class ZoomOutTask extends TimerTask
	{
		@Override
		public void run()
		{
			DocumentSnapActivity.zoomBy(DocumentSnapActivity.this, DocumentSnapActivity.getCamera(), false);
			DocumentSnapActivity.getCameraHandler().obtainMessage(1).sendToTarget();
		}
	}

	/**
	 * Static handler built with the no-argument constructor, so it delivers messages on the looper
	 * of the thread that initialises the class. Any message, whatever its what value, redraws the
	 * zoom bar.
	 */
	public static Handler cameraHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			DocumentSnapActivity.updateZoomStatusStatic(DocumentSnapActivity.getCamera());
		}
	};

	/**
	 * Hides the faded view when its animation ends. Only the listener that was given a flipper
	 * starts the capture. It shows child 1 of that flipper, seeds the countdown text with "10" for
	 * the front camera, and starts CountdownCapture on a new thread.
	 */
	public class FadeOutListener implements Animation.AnimationListener
	{
		public View v;
		public final int hiddenState = View.INVISIBLE;
		public AbxViewFlipper nextFlipper = null;

		public FadeOutListener(View v, AbxViewFlipper nextFlipper)
		{
			this.v = v;
			this.nextFlipper = nextFlipper;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			v.setVisibility(hiddenState);

			if (nextFlipper != null)
			{
				if (isFrontCameraOf(DocumentSnapActivity.this))
				{
					( (TextView) DocumentSnapActivity.this.findViewById(IdRes.txt_processing_photo) )
							.setText("10");
				}

				nextFlipper.setDisplayedChild(1);
				new Thread(new CountdownCapture()).start();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) { }

		@Override
		public void onAnimationStart(Animation animation) { }
	}

	public final void fadeOutToolbar()
	{
		try
		{
			// Views are animated from last to first, each starting 100 ms after the previous one.
			// Index 0 starts last and carries the flipper, so the capture starts after every fade
			// has finished. With the single view here the offset is 0.
			View[] views = { findViewById(IdRes.ll_toolbar)};
			AbxViewFlipper viewSwitcher = (AbxViewFlipper)findViewById(IdRes.viewSwitcher);
			int offset = 0;
			Animation anim;

			for (int t = views.length - 1; t >= 0; t--)
			{
				views[t].setEnabled(false);
				anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
				anim.setStartOffset(offset);
				anim.setAnimationListener(new FadeOutListener(views[t], t == 0 ? viewSwitcher: null));
				offset = offset + 100;
				views[t].startAnimation(anim);
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Runs off the UI thread. Text changes go through runOnUiThread, while camera calls are made
	 * directly. Any failure calls endCapture so the next tap can capture again.
	 */
	public class CountdownCapture implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				if (DocumentSnapActivity.isFrontCameraOf(DocumentSnapActivity.this))
				{
					// 10 seconds countdown
					for (int t = 9; t >= 0; t--)
					{
						Thread.sleep(1000);
						String Count = t > 0 ? String.valueOf(t) : DocumentSnapActivity.this.getString(StringResources.processing_photo);
						DocumentSnapActivity.this.runOnUiThread(
								new ProcessingTextUpdater( Count ) );
					}
				}

				// For the front camera, frames went to the detector during the countdown and are
				// stopped only now; the back camera stopped in takePhoto.
				if (DocumentSnapActivity.isFrontCameraOf(DocumentSnapActivity.this))
				{
					DocumentSnapActivity.pausePreviewCallbacksOf(DocumentSnapActivity.this);
				}

				try
				{
					// Sets the flash
					int flashMode = CaptureSession.getFlashMode();

					Camera.Parameters params = DocumentSnapActivity.getCamera().getParameters();
					List<String> supportedFlash = params.getSupportedFlashModes();

					if (flashMode == 2 && supportedFlash != null && supportedFlash.contains(Camera.Parameters.FLASH_MODE_AUTO))
					{
						params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						DocumentSnapActivity.getCamera().setParameters(params);
					}

					else if (flashMode == 1 && supportedFlash != null && supportedFlash.contains(Camera.Parameters.FLASH_MODE_ON))
					{
						params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
						DocumentSnapActivity.getCamera().setParameters(params);
					}

					else if (flashMode == 0 && supportedFlash != null && supportedFlash.contains(Camera.Parameters.FLASH_MODE_OFF))
					{
						params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						DocumentSnapActivity.getCamera().setParameters(params);
					}

				} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

				// take picture. Try focus first if autofocus camera feature
				boolean canAutoFocus = DocumentSnapActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

				if (canAutoFocus)
				{
					DocumentSnapActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							DocumentSnapActivity.showFocusAtOf(DocumentSnapActivity.this, DocumentSnapActivity.getFocusPoint(DocumentSnapActivity.this));
						}
					});

					DocumentSnapActivity.getCamera().autoFocus(new Camera.AutoFocusCallback()
					{
						@Override
						public void onAutoFocus(boolean success, Camera camera)
						{
							try
							{
								Log.i(TAG, "onAutoFocus: success " + success);
								DocumentSnapActivity.this.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										DocumentSnapActivity.this.focusView.setVisibility(View.GONE);
									}
								});

								// capture image
								Log.i("---------------------", "Calling camera capture...");
								// Calls preview.requestBuffer just before takePicture; any error
								// from it is ignored.
								DocumentSnapActivity.stopPreviewProcessingOf(DocumentSnapActivity.this);
								DocumentSnapActivity.getCamera().takePicture(DocumentSnapActivity.getShutterCallback(DocumentSnapActivity.this), null, DocumentSnapActivity.getPictureCallback(DocumentSnapActivity.this));

							} catch (Throwable err) {
								com.evvonix.scanwritr.AppUtils.logError(err);
								DocumentSnapActivity.unlockCaptureOf(DocumentSnapActivity.this);
							}
						}
					});
				} else {

					DocumentSnapActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							DocumentSnapActivity.this.focusView.setVisibility(View.GONE);
						}
					});

					// capture image
					Log.i("---------------------", "Calling camera capture...");
					DocumentSnapActivity.stopPreviewProcessingOf(DocumentSnapActivity.this);
					DocumentSnapActivity.getCamera().takePicture(DocumentSnapActivity.getShutterCallback(DocumentSnapActivity.this), null, DocumentSnapActivity.getPictureCallback(DocumentSnapActivity.this));
				}

			} catch (Throwable err) {
				com.evvonix.scanwritr.AppUtils.logError(err);
				DocumentSnapActivity.unlockCaptureOf(DocumentSnapActivity.this);
			}
		}
	}

	/**
	 * Frames reach the detector only while callbacks are unpaused and a grid is shown. A frame
	 * that arrives while the detector is busy is skipped, so at most one frame is processed at a
	 * time.
	 */
	public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
	{
		@Override
		public void onPreviewFrame(byte[] data, Camera camera)
		{
			try
			{
				if (DocumentSnapActivity.isPreviewPaused(DocumentSnapActivity.this))
				{
					return;
				}

				if (gridOverlay.getGridStyle() == GridStyle.NO_GRID)
				{
					// No doc snap if no grid
					return;
				}

				if (!DocumentSnapActivity.getDetector(DocumentSnapActivity.this).isProcessing())
				{
					DocumentSnapActivity.getDetector(DocumentSnapActivity.this).processFrame(data, DocumentSnapActivity.getRotation2(DocumentSnapActivity.this),
							DocumentSnapActivity.getPreview(DocumentSnapActivity.this).getPreviewWidth(),
							DocumentSnapActivity.getPreview(DocumentSnapActivity.this).getPreviewHeight());
					// Stamped only when a frame was actually handed to the detector, which is what
					// the 500 ms check in refreshRunnable measures.
					DocumentSnapActivity.setLastPreviewTime(DocumentSnapActivity.this, SystemClock.elapsedRealtime());
				}

			} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

		}
	};

	/**
	 * A handler for refreshing the contents of the grid view periodically with a 10
	 * milliseconds interval.
	 */
	public Handler handler = new Handler();

	/**
	 * Loops every 10 ms from resumeCamera until pauseCamera removes it, and reposts itself in
	 * finally so an error does not end the loop. While editing is allowed, it calls
	 * stopPreviewProcessing if no frame has reached the detector for 500 ms or more, and redraws
	 * drawView on every second tick.
	 */
	public Runnable refreshRunnable =

			new Runnable()
			{
				// Alternates between 0 and 1, so the overlay is redrawn about every 20 ms instead
				// of every 10.
				private int phase = 0;

				@Override
				public void run()
				{
					try
					{
						if (isAllowEdit(DocumentSnapActivity.this))
						{
							if (SystemClock.elapsedRealtime() - DocumentSnapActivity.getLastPreviewTime(DocumentSnapActivity.this) >= 500)
							{
								if (gridOverlay.getGridStyle() != GridStyle.NO_GRID
										&& !DocumentSnapActivity.isPreviewPaused(DocumentSnapActivity.this))
								{
									DocumentSnapActivity.stopPreviewProcessingOf(DocumentSnapActivity.this);
								}
							}

							if (gridOverlay.getGridStyle() != GridStyle.NO_GRID
									&& phase == 0
									&& !DocumentSnapActivity.isPreviewPaused(DocumentSnapActivity.this))
							{
								DocumentSnapActivity.getDrawView(DocumentSnapActivity.this).invalidate();
							}
						}

					} catch (Throwable err) {
						com.evvonix.scanwritr.AppUtils.logError(err);

					} finally
					{
						phase = phase + 1;
						if (phase > 1)
						{
							phase = 0;
						}

						handler.postDelayed(this, 10L);
					}

				}
			};

	/**
	 * Passed this activity as its Context at construction; drawView calls its draw method after
	 * onCreate registers it.
	 */
	public GridOverlay gridOverlay = new GridOverlay(this);

	/**
	 * On a camera error the camera is released and the default camera is reopened; the saved index
	 * is not used here. The preview is resumed and any capture lock released before the error
	 * toast is shown. If recovery throws, the error is logged and no toast appears.
	 */
	public Camera.ErrorCallback errorCallback = new Camera.ErrorCallback()
	{
		@Override
		public void onError(int error, Camera camera)
		{
			try
			{
				DocumentSnapActivity.this.releaseCamera();
				DocumentSnapActivity.openCameraOf(DocumentSnapActivity.this, null);
				DocumentSnapActivity.resumePreviewOf(DocumentSnapActivity.this);
				DocumentSnapActivity.unlockCaptureOf(DocumentSnapActivity.this);

			} catch (Throwable err)
			{
				com.evvonix.scanwritr.AppUtils.logError(err);
				return;
			}

			try
			{
				String errMsg = DocumentSnapActivity.getHostActivity(DocumentSnapActivity.this).getResources().getString(StringResources.error_camera_problem);
				Toast.makeText(DocumentSnapActivity.getHostActivity(DocumentSnapActivity.this), errMsg, Toast.LENGTH_SHORT).show();

			} catch (Throwable err) { }
		}
	};

	/**
	 * Shows child 1 of the preview flipper at the shutter moment; resumePreview switches back to
	 * child 0.
	 */
	public Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
	{
		@Override
		public void onShutter()
		{
			try
			{
				cameraPreviewSwitcher.setDisplayedChild(1);

			} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

		}
	};

	/**
	 * The batch-mode button is always hidden here. With a count of 0 the single-mode button
	 * returns. Otherwise the apply button shows the count in place of #DOCS#, using the singular
	 * text for 1 and the plural text for 2 or more; for example, 3 uses the plural text with "3".
	 */
	public final void updateDocumentCount(int count)
	{
		try
		{
			batchModeButton.setVisibility(View.GONE);

			if (count < 1)
			{
				singleModeButton.setVisibility(View.VISIBLE);
				applyBatchButton.setVisibility(View.GONE);

			} else {
				singleModeButton.setVisibility(View.GONE);
				applyBatchButton.setVisibility(View.VISIBLE);
				String batchMsg = null;

				if (count < 2)
				{
					batchMsg = getResources().getString(StringResources.camera_accept_documents_single);

				} else {
					batchMsg = getResources().getString(StringResources.camera_accept_documents_plural);
				}

				batchMsg = batchMsg.replace("#DOCS#", "" + count);
				applyBatchButton.setText(batchMsg);
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	public void setDocumentCount(int count)
	{
		try
		{
			updateDocumentCount(count);

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	public void resetBatchButtons()
	{
		try
		{
			batchModeButton.setVisibility(View.VISIBLE);
			singleModeButton.setVisibility(View.GONE);
			applyBatchButton.setVisibility(View.GONE);

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * The cycling order comes from nextGridStyle, not from the order of these values.
	 */
	public enum GridStyle
	{
		NO_GRID,
		LINES,
		CROSSES
	}

	/**
	 * DrawListener for drawView. It builds one small grid tile per style, tiles it across the
	 * canvas, then draws the detected paper quad with fading and corner interpolation.
	 */
	public class GridOverlay implements AbxDrawableView.DrawListener
	{
		public Context context = null;
		public Bitmap gridBitmap = null;
		public GridStyle gridStyle = GridStyle.NO_GRID;
		/**
		 * Style the cached tile was built for. The initial null differs from every style, so the
		 * first draw always builds a tile.
		 */
		public GridStyle renderedStyle = null;
		public Paint dotPaint = null;
		public Paint strokePaint = null;
		public Paint fillPaint = null;
		public final int animationDuration = 250;
		/**
		 * Visibility of the paper outline between 0 (hidden) and 1 (fully drawn), eased toward its
		 * target on every frame.
		 */
		public double smoothedProgress = 0;
		/**
		 * Corners drawn on the previous frame, in detector coordinates; new corners are
		 * interpolated from these.
		 */
		public Point[] lastPoints = new Point[4];
		public long lastFrameTime;

		public GridOverlay(Context context)
		{
			this.context = context;
		}

		public GridStyle getGridStyle()
		{
			return gridStyle;
		}

		/**
		 * Rebuilds the tile only when the style changed or the bitmap is missing or recycled.
		 * renderedStyle is updated before the early returns, so NO_GRID, or a canvas under 10 px,
		 * leaves only a recycled bitmap, which draw treats as no grid.
		 */
		public final void prepareGridBitmap(Canvas canvas, Context context)
		{
			try
			{
				// Keep existing grid. Only recreate if grid style has changed.
				if (gridBitmap != null && gridStyle == renderedStyle && !gridBitmap.isRecycled()) return;
				// Grid style has changed. Recreate grid.
				renderedStyle = gridStyle;
				recycleBitmap();
				if (gridStyle == GridStyle.NO_GRID) return;
				int width = canvas.getWidth();
				int height = canvas.getHeight();
				if (width < 10 || height < 10) return;

				if (dotPaint == null)
				{
					dotPaint = new Paint();
					dotPaint.setARGB(255, 230, 0, 0);
					dotPaint.setAlpha(80);
				}

				if (strokePaint == null)
				{
					strokePaint = new Paint();
					strokePaint.setStyle(Paint.Style.STROKE);
					strokePaint.setColor(Color.argb(255, 255, 255, 255));
					strokePaint.setAntiAlias(true);
					strokePaint.setStrokeCap(Paint.Cap.ROUND);
					strokePaint.setStrokeCap(Paint.Cap.ROUND);
					strokePaint.setStrokeWidth(AppUtils.dpToPx(context, 4));
				}

				if (fillPaint == null)
				{
					fillPaint = new Paint();
					fillPaint.setStyle(Paint.Style.FILL);
					fillPaint.setColor(Color.argb(20, 255, 255, 255));
					fillPaint.setAntiAlias(true);
				}

				// Holds the smaller canvas side. The tile is 20 dp, grown to a seventh of that
				// side. For example, a 1080x1920 canvas gives 1080/7, about 154 px, when 20 dp is
				// smaller than that.
				int maxDimension = width > height ? height : width;
				float xyDim = AppUtils.dpToPx(DocumentSnapActivity.getHostActivity(DocumentSnapActivity.this), 20);

				if (xyDim < (float)maxDimension / 7f)
				{
					// Grow grid size.
					xyDim = (float)maxDimension / 7f;
				}

				gridBitmap = Bitmap.createBitmap((int)xyDim, (int)xyDim, Bitmap.Config.ARGB_8888);
				Paint dark = new Paint();
				Paint light = new Paint();
				dark.setStrokeWidth(3f);
				dark.setStyle(Paint.Style.STROKE);
				dark.setAntiAlias(true);
				dark.setColor(Color.argb(255, 150, 150, 150));
				light.setStrokeWidth(1f);
				light.setStyle(Paint.Style.STROKE);
				light.setAntiAlias(true);
				light.setColor(Color.argb(255, 255, 255, 255));
				Canvas gridCanvas = new Canvas(gridBitmap);

				// Lines style draws full-length centre lines that overrun the tile by 10 px, so
				// neighbouring tiles join into a continuous grid. Crosses style draws only the
				// middle fifth, from 2/5 to 3/5. The 3 px grey stroke goes first and the 1 px
				// white stroke on top, giving outlined lines.
				if (gridStyle == GridStyle.LINES)
				{
					gridCanvas.drawLine(xyDim / 2f, -10, xyDim / 2f, 10 + xyDim, dark);
					gridCanvas.drawLine(-10, xyDim / 2f, 10 + xyDim, xyDim / 2f, dark);
					gridCanvas.drawLine(xyDim / 2f, -10, xyDim / 2f, 10 + xyDim, light);
					gridCanvas.drawLine(-10, xyDim / 2f, 10 + xyDim, xyDim / 2f, light);
				}

				else
				{
					gridCanvas.drawLine(xyDim / 2f, xyDim / 5 * 2, xyDim / 2f, xyDim / 5 * 3, dark);
					gridCanvas.drawLine(xyDim / 5 * 2, xyDim / 2f, xyDim / 5 * 3, xyDim / 2f, dark);
					gridCanvas.drawLine(xyDim / 2f, xyDim / 5 * 2, xyDim / 2f, xyDim / 5 * 3, light);
					gridCanvas.drawLine(xyDim / 5 * 2, xyDim / 2f, xyDim / 5 * 3, xyDim / 2f, light);
				}

			} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

		}

		/**
		 * Leaves gridBitmap pointing at the recycled bitmap; every reader checks isRecycled before
		 * use.
		 */
		public void recycleBitmap()
		{
			try
			{
				if (gridBitmap == null) return;
				if (gridBitmap.isRecycled()) return;
				gridBitmap.recycle();
				System.gc();

			} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

		}

		/**
		 * The easing step is the time since the last frame divided by 250 ms, capped at 1. For
		 * example, 25 ms gives 0.1, so progress moves from 0 to 0.1, giving stroke alpha 25 and
		 * fill alpha 5. An invalid quad fades out at the last drawn corners. The first valid quad
		 * jumps straight to its corners; later ones move each corner the same fraction toward the
		 * new position.
		 */
		public final void drawDetectedPaper(Canvas canvas)
		{
			double progress = smoothedProgress;
			Point[] points = new Point[4];

			try
			{
				double animationProgress = (SystemClock.elapsedRealtime() - lastFrameTime) / (double)animationDuration;

				if (animationProgress > 1)
				{
					animationProgress = 1;
				}

				Point[] newPoints = DocumentSnapActivity.getDetector(DocumentSnapActivity.this).getPoints();
				if (newPoints == null) return;
				if (newPoints[0] == null) return;
				boolean targetValidity = detection.PaperDetector.isValidQuad(newPoints);
				double progressTarget = targetValidity ? 1.0d : 0.0d;
				progress += (progressTarget - progress) * animationProgress;
				Point[] theseTwoInterpolations;

				if (!targetValidity)
				{
					theseTwoInterpolations = lastPoints;

				} else if (lastPoints[0] == null)
				{
					theseTwoInterpolations = newPoints;

				} else
				{
					theseTwoInterpolations = points;

					for (int i = 0; i < 4; i++)
					{
						theseTwoInterpolations[i] = new Point(
								(int)(lastPoints[i].x + (newPoints[i].x - lastPoints[i].x)
										* animationProgress),
								(int)(lastPoints[i].y + (newPoints[i].y - lastPoints[i].y)
										* animationProgress));
					}
				}

				Point p = theseTwoInterpolations[0];
				// Returns without drawing while no valid quad has been seen yet, because
				// lastPoints is still empty.
				if (p == null) return;
				smoothedProgress = progress;
				lastPoints = theseTwoInterpolations;
				// Maps detector coordinates into previewLayout coordinates. With the front camera
				// the x value is mirrored against the canvas width to match the mirrored preview.
				p = DocumentSnapActivity.mapPointOf(DocumentSnapActivity.this, p, DocumentSnapActivity.getPreviewLayout(DocumentSnapActivity.this));
				Point mappedPoint = new Point(p.x, p.y);
				DocumentSnapActivity.getPath(DocumentSnapActivity.this).reset();

				if (DocumentSnapActivity.isFrontCameraStatic())
				{
					DocumentSnapActivity.getPath(DocumentSnapActivity.this).moveTo(canvas.getWidth() - mappedPoint.x, mappedPoint.y);

				} else
				{
					DocumentSnapActivity.getPath(DocumentSnapActivity.this).moveTo(mappedPoint.x, mappedPoint.y);
				}

				for (int i2 = 1; i2 < 4; i2++)
				{
					p = DocumentSnapActivity.mapPointOf(DocumentSnapActivity.this, theseTwoInterpolations[i2], DocumentSnapActivity.getPreviewLayout(DocumentSnapActivity.this));
					mappedPoint = new Point(p.x, p.y);

					if (DocumentSnapActivity.isFrontCameraStatic())
					{
						DocumentSnapActivity.getPath(DocumentSnapActivity.this).lineTo(canvas.getWidth() - mappedPoint.x, mappedPoint.y);

					} else {
						DocumentSnapActivity.getPath(DocumentSnapActivity.this).lineTo(mappedPoint.x, mappedPoint.y);
					}
				}

				DocumentSnapActivity.getPath(DocumentSnapActivity.this).close();
				// Stroke alpha ranges up to 255 and fill alpha up to 50, each clamped in case
				// progress leaves the 0..1 range.
				int alpha = (int)(progress * 255);
				int fillAlpha = (int)(progress * 50);

				if (alpha < 0)
				{
					alpha = 0;
				}

				if (fillAlpha > 50)
				{
					fillAlpha = 50;
				}

				if (fillAlpha < 0)
				{
					fillAlpha = 0;
				}

				if (alpha > 255)
				{
					alpha = 255;
				}

				strokePaint.setAlpha(alpha);
				fillPaint.setAlpha(fillAlpha);

				// Draw the actual lines
				canvas.drawPath(DocumentSnapActivity.getPath(DocumentSnapActivity.this), fillPaint);
				canvas.drawPath(DocumentSnapActivity.getPath(DocumentSnapActivity.this), strokePaint);

			} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); } finally
			{
				try
				{
					// Runs even on the early returns, so the next easing step always measures from
					// this call.
					lastFrameTime = SystemClock.elapsedRealtime();

				} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }
			}
		}

		/**
		 * Does nothing when there is no grid bitmap or editing is off, so the detected outline
		 * appears only together with a grid.
		 */
		@Override
		public void draw(Canvas canvas)
		{
			try
			{
				prepareGridBitmap(canvas, context);
				if (gridBitmap == null) return;
				if (gridBitmap.isRecycled()) return;
				if (!isAllowEdit(DocumentSnapActivity.this)) return;
				int width = canvas.getWidth();
				int height = canvas.getHeight();
				if (width < 10 || height < 10) return;

				// Draw grid
				int cntX = (int)((width / gridBitmap.getWidth())) + 1;
				int cntY = (int)((height / gridBitmap.getHeight())) + 1;
				int sizeX = cntX * gridBitmap.getWidth();
				int sizeY = cntY * gridBitmap.getHeight();
				int x0 = (int)((width - sizeX) / 2f);
				int y0 = (int)((height - sizeY) / 2f);

				for (int x = x0; x < x0 + sizeX; x += gridBitmap.getWidth())
				{
					for (int y = y0; y < y0 + sizeY; y += gridBitmap.getHeight())
					{
						canvas.drawBitmap(gridBitmap, x, y, dotPaint);
					}
				}

				if (DocumentSnapActivity.getPath(DocumentSnapActivity.this) != null && DocumentSnapActivity.isActive(DocumentSnapActivity.this))
				{
					drawDetectedPaper(canvas);
				}

			} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

		}

		/**
		 * The tile for the new style is rebuilt lazily on the next draw.
		 */
		public void setStyle(GridStyle style)
		{
			try
			{
				gridStyle = style;

			} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

		}
	}

	/**
	 * Stored as text under pref_snap_grid_style_last; loadGridStyle reads the same three strings.
	 */
	public final void saveGridStyle(GridStyle style)
	{
		try
		{
			if (style == GridStyle.CROSSES)
			{
				AppUtils.putStringPref("pref_snap_grid_style_last", "Crosses");

			} else if (style == GridStyle.LINES)
			{
				AppUtils.putStringPref("pref_snap_grid_style_last", "Lines");

			} else {
				AppUtils.putStringPref("pref_snap_grid_style_last", "None");
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * A pref_snap_grid_style value of "LastUsed" (also the default) means the last used style,
	 * which itself defaults to "Lines". Any text other than "Crosses" or "Lines" gives NO_GRID.
	 * Passing false keeps loading from overwriting the saved value.
	 */
	public final void loadGridStyle()
	{
		try
		{
			String styleText = AppUtils.getDefaultStringPref("pref_snap_grid_style", "LastUsed");
			String lastUsedText = AppUtils.getDefaultStringPref("pref_snap_grid_style_last", "Lines");

			if (styleText.equals("LastUsed"))
			{
				styleText = lastUsedText;
			}

			if (styleText.equals("Crosses"))
			{
				setGridStyle(GridStyle.CROSSES, false);

			} else if (styleText.equals("Lines"))
			{
				setGridStyle(GridStyle.LINES, false);

			} else {
				setGridStyle(GridStyle.NO_GRID, false);
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * The button icon shows the style the next tap will switch to, not the current one. For
	 * example, with LINES active the icon shows crosses.
	 */
	public final void setGridStyle(GridStyle style, boolean save)
	{
		try
		{
			gridOverlay.setStyle(style);

			GridStyle coming = nextGridStyle(style);
			ImageButton gridButton = (ImageButton)findViewById(IdRes.button_toggle_grid);
			if (coming == GridStyle.CROSSES)
			{
				gridButton.setImageDrawable( ContextCompat.getDrawable(getApplicationContext(), DrawableRes.ic_grid_cross) );

			} else if (coming == GridStyle.LINES)
			{
				gridButton.setImageDrawable( ContextCompat.getDrawable(getApplicationContext(), DrawableRes.ic_grid_lines) );

			} else {
				gridButton.setImageDrawable( ContextCompat.getDrawable(getApplicationContext(), DrawableRes.ic_grid_none) );
			}

			if (save)
			{
				saveGridStyle(style);
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * The cycle always returns a different style; the LINES fallback after the catch is reached
	 * only if the comparison itself throws.
	 */
	public final GridStyle nextGridStyle(GridStyle style)
	{
		try
		{
			if (style == GridStyle.NO_GRID)
			{
				return GridStyle.LINES;

			} else if (style == GridStyle.LINES)
			{
				return GridStyle.CROSSES;

			} else {
				return GridStyle.NO_GRID;
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

		return GridStyle.LINES;
	}

	/**
	 * Only ACTION_DOWN is handled. An existing focusPoint is updated in place rather than
	 * replaced. Returning false means the view does not claim the gesture.
	 */
	public final void setupPreviewTouch()
	{
		previewLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					float x = event.getX();
					float y = event.getY();

					Point focusPoint = new Point((int)x, (int)y);

					if (DocumentSnapActivity.getFocusPoint(DocumentSnapActivity.this) == null)
					{
						DocumentSnapActivity.setFocusPoint(DocumentSnapActivity.this, new Point(focusPoint));
					}

					else
					{
						DocumentSnapActivity.getFocusPoint(DocumentSnapActivity.this).set((int)x, (int)y);
					}

					DocumentSnapActivity.focusAtOf(DocumentSnapActivity.this, focusPoint);
				}

				return false;
			}
		});
	}

	/**
	 * With editing off, the grid button is hidden so the style cannot change; the loaded style
	 * still applies.
	 */
	public final void hideGridButtonIfNeeded()
	{
		try
		{
			if (!allowEdit)
			{
				View gridButton = findViewById(IdRes.button_toggle_grid);
				gridButton.setVisibility(View.GONE);
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	public final void showToolbar()
	{
		setToolbarVisible(true);
	}

	/**
	 * INVISIBLE rather than GONE keeps the toolbar's space in the layout, so the rest of the
	 * screen does not move when it hides.
	 */
	public final void setToolbarVisible(boolean visible)
	{
		try
		{
			if (!allowMultiscan)
			{
				visible = false;
			}

			topToolbar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * A null point means the preview centre, which also becomes focusPoint if none has been set. A
	 * 1 ms translate with fill-after shifts the indicator 25 dp left and up from the point, and
	 * then the focusing animation plays on it.
	 */
	public final void showFocusAnimation(Point pt)
	{
		// show focus circle
		if (pt == null)
		{
			pt = new Point(previewLayout.getWidth() / 2, previewLayout.getHeight() / 2);

			if (DocumentSnapActivity.getFocusPoint(DocumentSnapActivity.this) == null)
			{
				focusPoint = new Point(pt.x, pt.y);
			}
		}

		AnimationSet animationSet = new AnimationSet(true);
		Animation a = AnimationUtils.loadAnimation(this, R.anim.camera_focusing);
		float x = pt.x;
		float y = pt.y;
		Animation a2 = new TranslateAnimation(TranslateAnimation.ABSOLUTE, x -
				AppUtils.dpToPx(DocumentSnapActivity.this, 50) / 2, TranslateAnimation.ABSOLUTE,
				x - AppUtils.dpToPx(DocumentSnapActivity.this, 50) / 2,
				TranslateAnimation.ABSOLUTE, y - AppUtils.dpToPx(DocumentSnapActivity.this, 50) /
				2, TranslateAnimation.ABSOLUTE, y - AppUtils.dpToPx(DocumentSnapActivity.this, 50) / 2);

		a2.setDuration(1);
		a2.setFillAfter(true);
		focusView.setVisibility(View.VISIBLE);
		animationSet.addAnimation(a2);
		animationSet.addAnimation(a);
		focusView.startAnimation(animationSet);

	}

	/**
	 * A null id opens the default camera, and -1 opens the one saved under "camera_index". The
	 * stored value -2 means nothing saved, which also gives the default. Any other id opens that
	 * index, falling back to the default if out of range. Picture-size errors are ignored so the
	 * preview can still start.
	 */
	public final void openCamera(Integer cameraId /* Nullable */)
	{
		try
		{
			if (cameraId == null)
			{
				camera = findDefaultCamera();
			}

			else if (cameraId == -1)
			{
				int cachedId = AppUtils.getIntPref("camera_index", -2);

				if (cachedId == -2)
				{
					// reset to default camera
					camera = findDefaultCamera();
				} else
				{
					camera = openCameraAt(cachedId);
				}
			} else
			{
				camera = openCameraAt(cameraId);
			}

			if (camera == null)
			{
				return;
			}

			camera.setErrorCallback(errorCallback);

			// Create our Preview view and set it as the content of our
			// activity.
			preview = new CameraPreview(this, camera);
			setCameraDisplayOrientation(this, cameraIndex, camera);
			// Keeps at most the last three children before the new preview is inserted at index 0,
			// the bottom of the z-order. For example, 5 children lose the first 2.
			int previewCount = previewLayout.getChildCount();

			if (previewCount > 3)
			{
				for (int t = 0; t < previewCount - 3; t++)
				{
					previewLayout.removeViewAt(0);
				}
			}

			previewLayout.addView(preview, 0);

			try
			{
				configurePictureSize();

			} catch (Throwable err) { }

			startPreviewCallbacks();

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Combines the sensor mounting angle with the display rotation. For example, a back sensor at
	 * 90 with the display at 0 gives 90; a front sensor at 270 gives 270, then 90 after the mirror
	 * correction. The stored rotation uses the back-camera formula for every camera, so that front
	 * sensor stores 270. this.rotation is written explicitly because a local variable has the same
	 * name.
	 */
	public void setCameraDisplayOrientation(Activity activity, int cameraIndex, Camera camera)
	{
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraIndex, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;

		switch (rotation)
		{
			case Surface.ROTATION_0:
			{
				degrees = 0;
				break;
			}

			case Surface.ROTATION_90:
			{
				degrees = 90;
				break;
			}

			case Surface.ROTATION_180:
			{
				degrees = 180;
				break;
			}

			case Surface.ROTATION_270:
			{
				degrees = 270;
				break;
			}
		}

		int result;

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror

		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}

		camera.setDisplayOrientation(result);
		this.rotation = (info.orientation - degrees + 360) % 360;

	}

	/**
	 * These static accessors let the anonymous callbacks, timer tasks and worker threads reach
	 * instance state. They read and write fields directly, without any locking.
	 */
	public static Point getFocusPoint(DocumentSnapActivity activity)
	{
		return activity.focusPoint;
	}

	public static void setFocusPoint(DocumentSnapActivity activity, Point point)
	{
		activity.focusPoint = point;
	}

	public static void setLastPreviewTime(DocumentSnapActivity activity, long lastPreviewTime)
	{
		activity.lastPreviewTime = lastPreviewTime;
	}

	public static boolean isAllowEdit(DocumentSnapActivity activity)
	{
		return activity.allowEdit;
	}

	public static CameraPreview getPreview(DocumentSnapActivity activity)
	{
		return activity.preview;
	}

	public static int getRotation2(DocumentSnapActivity activity)
	{
		return activity.rotation;
	}

	public static AbxDrawableView getDrawView(DocumentSnapActivity activity)
	{
		return activity.drawView;
	}

	public static boolean isActive(DocumentSnapActivity activity)
	{
		return activity.active;
	}

	public static void setFocusing(DocumentSnapActivity activity, boolean focusing)
	{
		activity.focusing = focusing;
	}

	public static void hideFocusViewOf(DocumentSnapActivity activity)
	{
		activity.hideFocusView();
	}

	public static long getLastPreviewTime(DocumentSnapActivity activity)
	{
		return activity.lastPreviewTime;
	}

	public static Path getPath(DocumentSnapActivity activity)
	{
		return activity.path;
	}

	public static detection.PaperDetector getDetector(DocumentSnapActivity activity)
	{
		return activity.detector;
	}

	public static Object getFocusLock(DocumentSnapActivity activity)
	{
		return activity.focusLock;
	}

	public static int[] getImageSize(DocumentSnapActivity activity)
	{
		return activity.imageSize;
	}

	public static boolean isPreviewPaused(DocumentSnapActivity activity)
	{
		return activity.previewPaused;
	}

	public static void stopPreviewProcessingOf(DocumentSnapActivity activity)
	{
		activity.stopPreviewProcessing();
	}

	/**
	 * The call goes to CameraPreview; any error, including a null preview after releaseCamera, is
	 * ignored.
	 */
	public final void stopPreviewProcessing()
	{
		try { preview.requestBuffer(); } catch (Throwable err) { }
	}

	public static void finishBatchOf(DocumentSnapActivity activity)
	{
		activity.finishBatch();
	}

	public static void openCameraOf(DocumentSnapActivity activity, Integer cameraId)
	{
		activity.openCamera(cameraId);
	}

	public static void resumePreviewOf(DocumentSnapActivity activity)
	{
		activity.resumePreview();
	}

	public static void unlockCaptureOf(DocumentSnapActivity activity)
	{
		activity.endCapture();
	}

	public static void showFocusAtOf(DocumentSnapActivity activity, Point point)
	{
		activity.showFocusAnimation(point);
	}

	public static void focusAtOf(DocumentSnapActivity activity, Point point)
	{
		activity.focusAtPoint(point);
	}

	public static Point mapPointOf(DocumentSnapActivity activity, Point point, View view)
	{
		return activity.mapPoint(point, view);
	}

	/**
	 * Only one focus request runs at a time, and focusing is cleared on the early return for an
	 * unmeasured preview. The tap is made relative to the preview rectangle and scaled into a
	 * 0..2000 space around a box 100 dp wide. For example, rect 1080x1440 at top 240, a tap at
	 * (540,960) and a half-size of 150 px give (722,791,1277,1208). Rotation 90 turns that into
	 * (641,573,1358,1428), and shifting by -1000 gives (-359,-427,358,428).
	 */
	public final void focusAtPoint(Point point)
	{
		synchronized (focusLock)
		{
			if (focusing)
			{
				// We are already focusing
				return;
			}

			focusing = true;
		}

		// Map coordinate of the touch from the screen coordinate to
		// the camera area coordinate.
		Point touchPoint = new Point(point.x, point.y);
		Rect previewRect = computePreviewRect();

		// If the preview is not yet initialized, return immediately.
		if (previewRect.width() < 1 || previewRect.height() < 1)
		{
			synchronized (focusLock)
			{
				focusing = false;
			}

			return;
		}
		touchPoint.x = touchPoint.x - previewRect.left;
		touchPoint.y = touchPoint.y - previewRect.top;
		float focusRadius = AppUtils.dpToPx(this, 100);
		int focusRadiusInt = (int)(focusRadius / 2f);
		Rect focusArea = new Rect((touchPoint.x - focusRadiusInt) * 2000 / previewRect.width(),
				(touchPoint.y - focusRadiusInt) * 2000 / previewRect.height(),
				(touchPoint.x + focusRadiusInt) * 2000 / previewRect.width(),
				(touchPoint.y + focusRadiusInt) * 2000 / previewRect.height());

		// Map the device UI rotation to the camera sensor rotation.
		int cameraRotation = DocumentSnapActivity.getRotation2(DocumentSnapActivity.this);

		// Rotations 90, 180 and 270 turn the box into sensor orientation and pad it by the
		// half-size on each side; rotation 0 uses it unchanged.
		switch (cameraRotation)
		{
			case 90:
			{
				focusArea.set(focusArea.top - focusRadiusInt, 2000 - focusArea.right - focusRadiusInt,
						focusArea.bottom + focusRadiusInt, 2000 - focusArea.left + focusRadiusInt);
				break;
			}

			case 180:
			{
				focusArea.set(2000 - focusArea.right - focusRadiusInt,
						2000 - focusArea.bottom - focusRadiusInt,
						2000 - focusArea.left + focusRadiusInt,
						2000 - focusArea.top + focusRadiusInt);
				break;
			}

			case 270:
			{
				focusArea.set(2000 - focusArea.bottom - focusRadiusInt, focusArea.left - focusRadiusInt,
						2000 - focusArea.top + focusRadiusInt, focusArea.right + focusRadiusInt);
				break;
			}
		}

		// Shift the area into the camera's -1000..1000 range
		focusArea.set(Math.max(-1000, focusArea.left - 1000), Math.max(-1000, focusArea.top - 1000),
				Math.min(1000, focusArea.right - 1000), Math.min(1000, focusArea.bottom - 1000));
		applyFocusRect(focusArea);
		autoFocus2(null);
	}

	/**
	 * Fit-inside scaling: preview width and height swap when the preview is rotated. The image is
	 * scaled to the view width, or to the height if that would overflow, then centred. For
	 * example, a 1080x1440 preview in a 1080x1920 view gets scale 1 and offset 240, so (100,100)
	 * maps to (100,340). A missing preview returns the point unchanged.
	 */
	public final Point mapPoint(Point screenPoint, View previewView)
	{
		try
		{
			if (this.preview == null || previewView == null) return screenPoint;
			double previewW = preview.isRotated() ? preview.getPreviewHeight() : preview.getPreviewWidth();
			double previewH = preview.isRotated() ? preview.getPreviewWidth() : preview.getPreviewHeight();
			double viewW = previewView.getWidth();
			double viewH = previewView.getHeight();
			double scaleFit = viewW / previewW;
			double scaledW = previewW * scaleFit;
			double scaledH = previewH * scaleFit;
			if (scaledH > viewH)
			{
				scaleFit = viewH / previewH;
				scaledW = previewW * scaleFit;
				scaledH = previewH * scaleFit;
			}

			double cropSideX = (viewW - scaledW) / 2d;
			double cropSideY = (viewH - scaledH) / 2d;
			int mappedX = (int)(screenPoint.x * scaleFit + cropSideX);
			int mappedY = (int)(screenPoint.y * scaleFit + cropSideY);
			return new Point(mappedX, mappedY);

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

		return screenPoint;
	}

	/**
	 * Uses the picture size, not the preview size, swapped for 90 and 270 degrees, and only ever
	 * shrinks it to fit, keeping the aspect ratio centred. For example, 4000x3000 at 90 degrees in
	 * a 1080x1920 layout becomes 1080x1440 at (0,240). An empty Rect when no camera or layout
	 * exists tells focusAtPoint to stop.
	 */
	public final Rect computePreviewRect()
	{
		Rect previewRect = new Rect();
		if (DocumentSnapActivity.camera == null) return previewRect;
		if (this.previewLayout == null) return previewRect;
		Camera.Size s = DocumentSnapActivity.camera.getParameters().getPictureSize();
		int w;
		int h;

		if (rotation == 90 || rotation == 270)
		{
			w = s.height;
			h = s.width;

		} else {
			w = s.width;
			h = s.height;
		}

		float factor;

		if (previewLayout.getWidth() < w)
		{
			factor = (float)previewLayout.getWidth() / w;
			h = (int)(h * factor);
			w = (int)(previewLayout.getWidth());
		}

		if (previewLayout.getHeight() < h)
		{
			factor = (float)previewLayout.getHeight() / h;
			w = (int)(w * factor);
			h = (int)(previewLayout.getHeight());
		}

		int left = (int)((float)(previewLayout.getWidth() - w) / 2f);
		int top = (int)((float)(previewLayout.getHeight() - h) / 2f);
		previewRect.set(left, top, w + left, h + top);
		return previewRect;
	}

	/**
	 * Switches to FOCUS_MODE_AUTO when supported, replacing the continuous-picture mode chosen in
	 * configurePictureSize, so the focus area applies to the next autoFocus. All errors are
	 * silently ignored.
	 */
	public final void applyFocusRect(Rect focusRect)
	{
		try
		{
			if (camera == null) return;
			Camera.Parameters cameraParams = camera.getParameters();
			addFocusArea(cameraParams, focusRect);

			if (supportsFocusMode(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			camera.setParameters(cameraParams);

		} catch (Throwable err) { }

	}

	// Support for focus area
	public final void addFocusArea(Camera.Parameters cameraParams, Rect focusRect)
	{
		try
		{
			// Skipped when the camera reports no focus-area support; otherwise one area with
			// weight 1000 is set.
			int maxAreas = cameraParams.getMaxNumFocusAreas();
			if (maxAreas < 1) return;
			ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
			areas.add(new Camera.Area(focusRect, 1000));
			cameraParams.setFocusAreas(areas);
			Log.i(TAG, "setFocusArea, left: " + focusRect.left + ", top: " + focusRect.top + ", width: " + focusRect.width() + ", height: " + focusRect.height() + ", x: " + ( focusRect.left + focusRect.width() / 2 ) + ", y: " + ( focusRect.top + focusRect.height() / 2 ));

		} catch (Throwable err) { }

	}

	/**
	 * Does nothing on devices without the autofocus feature. The focus indicator shows at
	 * focusPoint. On completion, focusing is cleared and the indicator hidden under focusLock
	 * before any caller callback runs; focusAtPoint passes null.
	 */
	public final void autoFocus2(Camera.AutoFocusCallback callback)
	{
		try
		{
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
			{
				showFocusAnimation(focusPoint);

				camera.autoFocus(new Camera.AutoFocusCallback()
				{
					@Override
					public void onAutoFocus(boolean success, Camera camera)
					{
						try
						{
							Log.i(TAG, "onAutoFocus, Success: " + success);
							synchronized (focusLock)
							{
								DocumentSnapActivity.setFocusing(DocumentSnapActivity.this, false);
								DocumentSnapActivity.hideFocusViewOf(DocumentSnapActivity.this);

								if (callback != null)
								{
									callback.onAutoFocus(success, camera);
								}
							}

						} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

					}
				});
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

	}

	/**
	 * Returns false when no camera is open, when the camera lists no focus modes, or when reading
	 * the parameters fails.
	 */
	public boolean supportsFocusMode(final String focusMode)
	{
		boolean supported = false;

		try
		{
			if (this.camera == null) return false;
			Camera.Parameters params = this.camera.getParameters();
			List<String> supportedFocusModes = params.getSupportedFocusModes();

			if (supportedFocusModes != null && supportedFocusModes.contains(focusMode))
			{
				supported = true;
			}

		} catch (Throwable err) { com.evvonix.scanwritr.AppUtils.logError(err); }

		return supported;
	}

	public static Camera getCamera()
	{
		return camera;
	}

	public static Handler getCameraHandler()
	{
		return cameraHandler;
	}

	//Update PictureSize
	public final void configurePictureSize()
	{
		// Chooses the supported picture size with the most pixels; on a tie the first listed size
		// is kept. For example, 1920x1080 (2,073,600 px) wins over 1600x1200 (1,920,000 px). The
		// JPEG quality is set to its maximum of 100, and continuous-picture focus is used when
		// supported.
		if (camera == null) return;
		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> CamSizes = params.getSupportedPictureSizes();
		int W = 0;
		int H = 0;
		int maxPx = 0;

		for (int i = 0; i < CamSizes.size(); i++)
		{
			Camera.Size cSize = CamSizes.get(i);
			W = cSize.width;
			H = cSize.height;

			if ((W * H) > maxPx)
			{
				maxPx = W * H;
				params.setPictureSize(W,H);
			}
		}

		params.setJpegQuality(100);

		if (this.supportsFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
		{
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		camera.setParameters(params);
	}

	public static Activity getHostActivity(DocumentSnapActivity activity)
	{
		return activity.hostActivity;
	}

	/**
	 * The argument is only checked for null; updateZoomStatus reads parameters from the static
	 * camera.
	 */
	public static void updateZoomStatusStatic(Camera cam)
	{
		updateZoomStatus(cam);
	}

	public static Camera.PictureCallback getPictureCallback(DocumentSnapActivity activity)
	{
		return activity.pictureCallback;
	}

	public static Camera.ShutterCallback getShutterCallback(DocumentSnapActivity activity)
	{
		return activity.shutterCallback;
	}

	public static RelativeLayout getPreviewLayout(DocumentSnapActivity activity)
	{
		return activity.previewLayout;
	}

	public static boolean isFrontCameraOf(DocumentSnapActivity activity)
	{
		return activity.isFrontCamera;
	}

	public static boolean isFrontCameraStatic()
	{
		return DocumentSnapActivity.usingFrontCamera;
	}

	public static void pausePreviewCallbacksOf(DocumentSnapActivity activity)
	{
		activity.pausePreviewCallbacks();
	}

	public static void rotateImageFileOf(DocumentSnapActivity activity, String path, int rotation)
	{
		activity.rotateImageFile(path, rotation);
	}

	public static void updateDocumentCountOf(DocumentSnapActivity activity, int cnt)
	{
		activity.updateDocumentCount(cnt);
	}

	public static void zoomBy(DocumentSnapActivity activity, Camera cam, Boolean zoomIn)
	{
		activity.applyZoom(cam, zoomIn);
	}

	/**
	 * Must run on the UI thread; CountdownCapture posts one instance per countdown step through
	 * runOnUiThread.
	 */
	public class ProcessingTextUpdater implements Runnable
	{
		public String text = null;

		public ProcessingTextUpdater(String text)
		{
			this.text = text;
		}

		@Override
		public void run()
		{
			final TextView dialoguePhotoText = (TextView)DocumentSnapActivity.this.findViewById(IdRes.txt_processing_photo);
			dialoguePhotoText.setText(text);
			dialoguePhotoText.invalidate();
		}
	}

	/**
	 * A flag already held is not added twice. The screen is fixed to its current orientation on
	 * every call.
	 */
	public void lockOrientation(Integer BlockFlag)
	{
		if (!requestedOrientations.contains(BlockFlag))
		{
			requestedOrientations.add(BlockFlag);
		}

		setRequestedOrientation(AppUtils.getScreenOrientation(DocumentSnapActivity.this));
	}

	/**
	 * The parameter is an Integer, so remove(Object) removes the matching value rather than the
	 * element at that index. The requested orientation returns to its original value only when no
	 * flags remain.
	 */
	public void removeRequestedOrientation(Integer BlockFlag)
	{
		requestedOrientations.remove(BlockFlag);

		if(requestedOrientations.size()<1)
		{
			setRequestedOrientation(originalOrientation);
		}
	}

}
