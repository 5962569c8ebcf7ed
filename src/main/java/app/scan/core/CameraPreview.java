/*
 * Shows a camera preview on a SurfaceView and fits it to the surface. On the first surfaceChanged
 * it picks a supported preview size closest in aspect ratio to the picture size, resizes and
 * centers the view in its RelativeLayout, adds a matching overlay view once, applies the preview
 * size and starts the preview; later calls only reattach the display and restart the preview.
 * requestBuffer sizes a callback buffer from the stored preview dimensions, and surfaceDestroyed
 * stops and releases the camera.
 */
package app.scan.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.evvonix.scanwritr.AppUtils;

import app.res.IdRes;

/** A basic Camera preview class */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
    public SurfaceHolder holder;
    @SuppressWarnings("deprecation")
	public Camera camera;
	public Context context;
	/**
	 * True when chooseSize swapped a landscape size to match a portrait surface; surfaceChanged
	 * then swaps it back before handing it to the camera.
	 */
	public Boolean rotated = false;
	public Boolean previewStarted = false;
	public int previewWidth;
	public int previewHeight;
	public RectOverlayView overlay = null;
	public byte[] previewBuffer = null;
	
	@SuppressWarnings("deprecation")
    public CameraPreview(Context context, Camera camera) {
    	super(context);
    	
        this.camera = camera;
        this.context = context;
        
        // Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed.
        this.holder = getHolder();
        this.holder.addCallback(this);
        // deprecated setting
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

	public void requestBuffer() {
    	try {
    		if (this.camera == null) {
    			return;
    		}
    		int imageFormat = camera.getParameters().getPreviewFormat();
    		int bpp = ImageFormat.getBitsPerPixel(imageFormat);
    		// Bytes per frame are width × height × bits per pixel / 8, e.g. 1440 × 1080 at the 12
    		// bits of NV21 gives 2,332,800; before surfaceChanged stores dimensions the size is 0
    		// and the method returns.
    		int bufferSize = (this.getPreviewWidth() * this.getPreviewHeight() * bpp) / 8;
    		if (bufferSize < 1) {
    			return;
    		}
    		// The same array is re-queued while the size holds and replaced only when the preview
    		// size changes.
    		if (this.previewBuffer == null) {
    			this.previewBuffer = new byte[bufferSize];
    		} else if (this.previewBuffer.length != bufferSize) {
    			this.previewBuffer = new byte[bufferSize];
    		}
    		this.camera.addCallbackBuffer(this.previewBuffer);
    	} catch (Throwable t) {
    		AppUtils.logError(t);
    	}
	}
	
	public boolean isRotated() {
		return rotated;
	}
	
    public final Camera.Size chooseSize(int width, int height, Camera.Parameters parameters) {
     final Camera.Size pictureSize = parameters.getPictureSize();
     final float pictureAspectRatio = (float)pictureSize.width / pictureSize.height;
     try {
         Camera.Size optimalSize = null;
         float minDiff = Float.MAX_VALUE;
         for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			int maxWidth = width;
			int maxHeight = height;
			// landscape preview size on a portrait surface: compare with swapped bounds
			if (size.width > size.height && width < height) {
				maxWidth = height;
				maxHeight = width;
			}
             final float aspectRatio = (float)size.width / size.height;
             // The first supported size seeds the choice even if it exceeds the bounds, so with a
             // non-empty list a size is returned even when none fits.
             if (optimalSize == null) {
                 optimalSize = size;
                 minDiff = Math.abs(aspectRatio - pictureAspectRatio);
             }
			if (size.width <= maxWidth && size.height <= maxHeight) {
				int cs = optimalSize.width * optimalSize.height;
				int s = size.width * size.height;
				final float diff = Math.abs(aspectRatio - pictureAspectRatio);
				// Among fitting sizes a smaller aspect-ratio gap to the picture wins, and an exact
				// ratio match yields to a larger area. With a 4000 × 3000 picture and a 1080 ×
				// 1920 surface, 1920 × 1080 fits the swapped bounds with a gap of 0.44, but 1440 ×
				// 1080 has gap 0 and wins.
				if (diff < minDiff || (aspectRatio == pictureAspectRatio && s > cs)) {
					optimalSize = size;
					minDiff = diff;
				}
			}
         }
		if (optimalSize.width > optimalSize.height && width < height) {
			// align preview sizes to screen shape
			int tmp = optimalSize.width;
			// The swap is written into the returned Size itself, so 1440 × 1080 comes back as 1080
			// × 1440 with rotated set.
			optimalSize.width = optimalSize.height;
			optimalSize.height = tmp;
			rotated = true;
		} else {
			// keep preview sizes as before
			rotated = false;
		}
         return optimalSize;
     } catch (Throwable t) {
 		AppUtils.logError(t);
     }
     return null;
    }
    
    public int getPreviewHeight() {
    	return previewHeight;
	}
    
    public int getPreviewWidth() {
    	return previewWidth;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	try {
	        this.camera.setPreviewDisplay(holder);
	        if (!this.previewStarted) {
		        Camera.Parameters parameters = this.camera.getParameters();
		        Camera.Size size = this.chooseSize(w, h, parameters);
				double canvasWidth = w;
				double canvasHeight = h;
				// Fits the size into the surface width first: a 1080 × 1440 size on a 1080 × 1920
				// surface gives scale 1 and a 1080 × 1440 view; had the height overflowed, the
				// height would bind instead.
				double scale = canvasWidth / size.width;
				double previewWidth = canvasWidth;
				double previewHeight = scale * size.height;
				if (previewHeight > canvasHeight) {
					scale = canvasHeight / size.height;
					previewWidth = scale * size.width;
					previewHeight = canvasHeight;
				}
				// Both casts require RelativeLayout params and an Activity context holding
				// IdRes.cameraPreview; the overlay goes in at child index 1 with the same params,
				// so it takes the preview's size and position.
				if (canvasWidth != previewWidth || canvasHeight != previewHeight || overlay == null) {
					// center and resize the camera preview
					RelativeLayout.LayoutParams layoutParams = 
							(RelativeLayout.LayoutParams)getLayoutParams();
					layoutParams.width = (int)previewWidth;
					layoutParams.height = (int)previewHeight;
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					setLayoutParams(layoutParams);
					if (overlay == null) {
						overlay = new RectOverlayView(context);
						overlay.setLayoutParams(layoutParams);
						RelativeLayout container = (RelativeLayout)((Activity)context).findViewById(IdRes.cameraPreview);
						container.addView(overlay, 1);
					} else {
						overlay.setLayoutParams(layoutParams);
					}
				}
			    // Continuing the example, the camera gets 1440 × 1080 and previewWidth and
			    // previewHeight become 1440 and 1080, the values requestBuffer uses.
			    if (rotated) {
			        parameters.setPreviewSize(size.height, size.width);
			        this.previewWidth = size.height;
			        this.previewHeight = size.width;
			    } else {
			        parameters.setPreviewSize(size.width, size.height);
			        this.previewWidth = size.width;
			        this.previewHeight = size.height;
			    }
		        this.camera.setParameters(parameters);
		        this.previewStarted = true;
	        }
	        this.camera.startPreview();
    	} catch (Throwable t) {
    		AppUtils.logError(t);
    	}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (this.camera != null) {
		    Log.i("------------------", "[surfaceDestroyed] stopPreview");
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                camera.release();
                // Nulling the field makes requestBuffer return early after release.
                camera = null;
            }
        } catch (Exception e) {
            // ignore failures while releasing the camera
        }
    }

}
