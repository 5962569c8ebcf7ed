/*
 * Shows an image file scaled to fit the view and lets the user drag four edge handles of a crop
 * rectangle, then cuts that rectangle out of the full-resolution file. Drawing lazily decodes a
 * downsampled bitmap, computes the letterboxed drawRect, seeds the handles on first draw and
 * clamps them into drawRect. Touch input moves one handle at a time, each along a single axis, and
 * alignPoints keeps every handle at the midpoint of its side. getCroppedBitmap maps the on-screen
 * rectangle back to file pixels through drawRect, so it depends on a draw having happened after
 * the last size change.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.FileOutputStream;

import app.res.ColorRes;

public class AbxViewWithSimpleRectangleCrop extends View{
	/**
	 * Handles in order: 0 top, 1 right, 2 bottom, 3 left; the rectangle is left x, top y, right x,
	 * bottom y.
	 */
	public int dragMode=0;
	public int lastAction=0;
	public int viewWidth, viewHeight;
	public int spareCounter=0, spareIndex=0;
	public String bitmapFileName="";
	public Bitmap bitmap=null;
	public Paint bitmapPaint;
	public Rect drawRect=new Rect();
	public Rect sourceRect=new Rect();
	public float scale=1.0f;
	public Context context=null;
	public int handleRadius=15;
	public boolean pointsInitialized=false;
	/**
	 * Handles in order: 0 top, 1 right, 2 bottom, 3 left; the rectangle is left x, top y, right x,
	 * bottom y.
	 */
	public Point cropPoints[]=new Point[4];
	public Paint fillPaint=null, handlePaint=null, borderPaint=null, guidePaint=null;
	/**
	 * Distance from the grabbed handle's centre to the finger at ACTION_DOWN, subtracted on each
	 * move so the handle does not jump under the finger.
	 */
	public int touchOffsetX=0, touchOffsetY=0;
	
	public ScaleGestureDetector scaleDetector;
	

	public AbxViewWithSimpleRectangleCrop(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
				
		this.context=context;
		this.initPaints();
	}
	
	public final void initPaints() {
		this.fillPaint=new Paint();
		this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.fillPaint.setColor(AppUtils.getColorRes(this.context, ColorRes.generalTint));
		this.fillPaint.setAlpha(20);
		
		this.handlePaint=new Paint();
		this.handlePaint.setStyle(Paint.Style.STROKE);
		this.handlePaint.setColor(AppUtils.getColorRes(this.context, ColorRes.generalTint));   
		this.handlePaint.setStrokeWidth(AppUtils.dpToPx(this.context, 3));
		this.handlePaint.setAlpha(200);
		this.handlePaint.setAntiAlias(true);
		this.handlePaint.setDither(true);
		
		this.borderPaint=new Paint();
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setColor(AppUtils.getColorRes(this.context, ColorRes.generalTint));
		this.borderPaint.setStrokeWidth(AppUtils.dpToPx(this.context, 3));
		this.borderPaint.setAlpha(200);
		this.borderPaint.setAntiAlias(true);
		this.borderPaint.setDither(true);
		
		this.guidePaint=new Paint();
		this.guidePaint.setStyle(Paint.Style.STROKE);
		this.guidePaint.setColor(Color.argb(255, 255, 255, 255));
		this.guidePaint.setStrokeWidth(AppUtils.dpToPx(this.context, 1));
		this.guidePaint.setAlpha(200);
		this.guidePaint.setAntiAlias(true);
		this.guidePaint.setDither(true);
		
		this.bitmapPaint=new Paint();
		this.bitmapPaint.setAntiAlias(true);
		this.bitmapPaint.setFilterBitmap(true);
		this.bitmapPaint.setDither(true);
		
		this.handleRadius=AppUtils.dpToPx(this.context, 10);
	}
	
	public String getBitmapFileName() {
		return(bitmapFileName);
	}
	
	/**
	 * Returns the path of a PNG holding the selected region at the file's own resolution, or ""
	 * when no file is set or any step throws. The display bitmap is released first and left null,
	 * so the next onDraw decodes it again; BitmapRegionDecoder reads only the cropped region from
	 * disk.
	 */
	public String getCroppedBitmap() {
		String path="";
		
		try {
			if(bitmapFileName.equals("")) return(""); 
			
			this.bitmap.recycle();
			System.gc();
			this.bitmap=null;
			
			// Computed before decoding because it needs drawRect and the handles from the last
			// draw.
			Rect imageBounds=getCropRect();
			
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(bitmapFileName, false);
			Bitmap croppedBitmap;
			try {
				croppedBitmap = decoder.decodeRegion(imageBounds, null);
			} finally {
				decoder.recycle();
			}
			
			path=AppUtils.getTempPathNoFolder("signature-" +SystemClock.elapsedRealtime() + ".png", true);
			FileOutputStream fos = new FileOutputStream(path);  
			try {
				croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}
			croppedBitmap.recycle();
			System.gc();
		}catch(Throwable t) {
			AppUtils.logError(t);
			return("");
		}
		
		return(path);
	}
	

	/**
	 * Drops the current bitmap so the next onDraw decodes the new file; the crop handles keep
	 * their positions and are only clamped into the new drawRect.
	 */
	public void setBitmapFileName(String fileName) {
		try {
			if(this.bitmap!=null) {
				this.bitmap.recycle();
				System.gc();
				this.bitmap=null;
			}
			
			this.bitmapFileName=fileName;
			this.invalidate();
		}catch(Throwable t) {
			AppUtils.logError(t);
		}
	}
	

	/**
	 * Returns the index of the closest handle within 100 px of the touch, or -1 if none is that
	 * near; the strict < keeps the first handle on a tie. cropPoints must already be filled.
	 */
	public final int findNearestPoint(int touchX, int touchY) {
		int nearestPoint=-1, minDist=Integer.MAX_VALUE;
		
		for (int i=0; i<4; i++) {
			Point p=cropPoints[i];
			int dist=distance(p.x, p.y, touchX, touchY);
			
			if(dist<100 && dist<minDist) {
				minDist=dist;
				nearestPoint=i;
			}
		}
		
		return(nearestPoint);
	}
	
	public final int distance(int x0, int y0, int x1, int y1) {
		return((int)Math.abs(Math.sqrt((y1 - y0) * (y1 - y0) + (x1 - x0) * (x1 - x0))));
	}
	
	
	
	/**
	 * Moves a handle along its one axis only, clamped into drawRect and kept at least 10 px from
	 * the opposite handle. For example with top y at 200, dragging the bottom handle to y=150
	 * yields y=210. The other coordinate stays -1 and is not written.
	 */
	public void movePoint(int index, Rect drawRect, int touchX, int touchY) {
		int y, x;
		
		if(cropPoints[index]==null) return;
		
		x=-1;
		y=-1;
		
		switch (index) {
			case 0:     // upper middle
				y=Math.min(drawRect.bottom, Math.max(drawRect.top, touchY));
				y=Math.min(y, this.cropPoints[2].y-10);
				break;
			case 1:     // right middle
				x=Math.min(drawRect.right, Math.max(drawRect.left, touchX));
				x=Math.max(x, this.cropPoints[3].x+10);
				break;
			case 2:     // bottom middle
				y=Math.min(drawRect.bottom, Math.max(drawRect.top, touchY));
				y=Math.max(y, this.cropPoints[0].y+10);
				break;
			case 3:     // left middle
				x=Math.min(drawRect.right, Math.max(drawRect.left, touchX));
				x=Math.min(x, this.cropPoints[1].x-10);
				break;
		}

		if(y>-1) {
			cropPoints[index].y=y;
		}
		
		if(x>-1) {
			cropPoints[index].x=x;
		}

		alignPoints();
	}
	

	/**
	 * Places each handle at the midpoint of one side of a box inset 10% from each edge of w by h;
	 * e.g. w=1000, h=1500 gives top (500,150), right (900,750), bottom (500,1350), left (100,750).
	 */
	public final void initPoints(int w, int h) {
		cropPoints[0]=new Point(w/2, h/10);
		cropPoints[1]=new Point((w/10)*9, h/2);
		cropPoints[2]=new Point(w/2, (h/10)*9);
		cropPoints[3]=new Point(w/10, h/2);

		pointsInitialized=true;
	}

	/**
	 * Order matters: top x is derived from left and right, then bottom copies it; right y is
	 * derived from top and bottom, then left copies it. With left x=100 and right x=500, top and
	 * bottom both move to x=300.
	 */
	public final void alignPoints() {
		if(!this.pointsInitialized) return;
		
		cropPoints[0].set(cropPoints[3].x+(cropPoints[1].x-cropPoints[3].x)/2, cropPoints[0].y);
		cropPoints[2].set(cropPoints[0].x, cropPoints[2].y);
		cropPoints[1].set(cropPoints[1].x, cropPoints[0].y+(cropPoints[2].y-cropPoints[0].y)/2);
		cropPoints[3].set(cropPoints[3].x, cropPoints[1].y);
	}
	
	public final void drawCropOverlay(Canvas canvas) {
		if(!pointsInitialized) return;

		for (int i=0; i<4; i++) {
			Point p=cropPoints[i];
			canvas.drawCircle(p.x, p.y, handleRadius, fillPaint);
			canvas.drawCircle(p.x, p.y, handleRadius, handlePaint);
		}
		
		int x0 = cropPoints[3].x;
		int y0 = cropPoints[0].y;
		int x1 = cropPoints[1].x;
		int y1 = cropPoints[2].y;

		canvas.drawRect(x0, y0, x1, y1, borderPaint);
		canvas.drawRect(x0, y0, x1, y1, guidePaint);
	}
	
	/**
	 * Pulls any handle outside drawRect back onto its border, then re-centres them; onDraw calls
	 * this after drawRect is set, so handles seeded from the view size end up inside the image.
	 */
	public final void clampPoints() {
		if(!this.pointsInitialized) return;
		
		for(int i=0; i<4; i++) {
			Point p=cropPoints[i];
			int x=p.x, y=p.y;
			
			if(x<this.drawRect.left || x>this.drawRect.right) {
				p.x=Math.min(this.drawRect.right, Math.max(this.drawRect.left, x));
			}
			
			if(y<this.drawRect.top || y>this.drawRect.bottom) {
				p.y=Math.min(this.drawRect.bottom, Math.max(this.drawRect.top, p.y));
			}
		}
		
		alignPoints();
	}
	
	

	/**
	 * Keeps handles on the same image spot when the view resizes, by undoing the old letterbox
	 * offset, rescaling by the ratio of fit scales and adding the new offset. Example: 900x600
	 * bitmap, view 1000x1000 to 500x500: old offset y 166.7, new 83.3, ratio 0.5, so y=500 becomes
	 * 166+83=249.
	 */
	public final void remapPoints(int oldw, int oldh, int neww, int newh) {
		if(oldw<1 || oldh<1 || neww<1 || newh<1) return;

		try {
			if(this.bitmap==null || !this.pointsInitialized) return;

			float scaleX=oldw/(float)this.bitmap.getWidth();
			float scaleY=oldh/(float)this.bitmap.getHeight();

			float oldScale=Math.min(scaleX, scaleY);
			float oldFittedWidth=this.bitmap.getWidth()*oldScale;
			float oldFittedHeight=this.bitmap.getHeight()*oldScale;
			float oldCenterX=(oldw-oldFittedWidth)/2.0f;
			float oldCenterY=(oldh-oldFittedHeight)/2.0f;

			scaleX=neww/(float)this.bitmap.getWidth();
			scaleY=newh/(float)this.bitmap.getHeight();

			float newScale=Math.min(scaleX, scaleY);
			float newFittedWidth=this.bitmap.getWidth()*newScale;
			float newFittedHeight=this.bitmap.getHeight()*newScale;
			float newCenterX=(neww-newFittedWidth)/ 2.0f;
			float newCenterY=(newh-newFittedHeight)/2.0f;

			float scale=newScale/oldScale;

			for(int i=0; i<4; i++) {
				Point p=cropPoints[i];
				int x=p.x, y=p.y;
				p.x=(int)((x-oldCenterX)*scale)+(int)newCenterX;
				p.y=(int)((y-oldCenterY)*scale)+(int)newCenterY;
			}
		}catch(Throwable t) {
			AppUtils.logError(t);
		}
	}
	
	/**
	 * Converts the handle rectangle from view coordinates to pixels of the file on disk. Example:
	 * 4000x3000 file in a 1000x750 drawRect at left 0 gives scale 4, so a left edge at x=100 maps
	 * to 400; edges are clipped to the file bounds.
	 */
	private Rect getCropRect() {
		BitmapFactory.Options opts=AppUtils.getImageBounds(this.bitmapFileName);
		
		float scaleX=opts.outWidth/(float)this.drawRect.width();
		float scaleY=opts.outHeight/(float)this.drawRect.height();
		float scale=Math.min(scaleX, scaleY);
		
		int x0=cropPoints[3].x, y0=cropPoints[0].y;
		int x1=cropPoints[1].x, y1=cropPoints[2].y;
		
		int left=(int)((x0-this.drawRect.left)*scale);
		int top=(int)((y0-this.drawRect.top)*scale);
		int right=(int)((x1-this.drawRect.left)*scale);
		int bottom=(int)((y1-this.drawRect.top)*scale);
		
		left=Math.max(left, 0);
		top=Math.max(top, 0);
		
		right=Math.min(right, opts.outWidth);
		bottom=Math.min(bottom, opts.outHeight);
		
		Rect result=new Rect(left, top, right, bottom);
		
		return(result);
	}
	
	/**
	 * Decodes a downsampled bitmap sized against 90% of the view width, used as the limit for both
	 * sides. Example: view width 1000 gives 900, and a 3000x2000 file targets 900x600. Up to five
	 * attempts run, garbage collecting before each, and the loop ends after the first one that
	 * does not throw.
	 */
	public final void loadBitmap(String fileName) {
		try {
			if(this.viewWidth<1 || this.viewHeight<1) return;
			
			BitmapFactory.Options opts=AppUtils.getImageBounds(fileName);
			
			int retryCount=5;
			
			while(retryCount>0) {
				--retryCount;
				
				int maxView=this.viewWidth-(int)(this.viewWidth/10.0f);
				
				try {
					System.gc();
					
					int newWidth=opts.outWidth;
					int newHeight=opts.outHeight;
					
					if(newWidth>maxView) {
						float scaleX=maxView/(float)opts.outWidth;
						
						newWidth=maxView;
						newHeight=(int)(opts.outHeight*scaleX);
					}
					
					if(newHeight>maxView) {
						float scaleY=maxView/(float)opts.outHeight;
						
						newHeight=maxView;
						newWidth=(int)(opts.outWidth*scaleY);
					}
					
					// Requests a sample size for the target width and height before the real
					// decode of the file.
					opts.inSampleSize=AppUtils.getSampleSize(opts, newWidth, newHeight);
					
					opts.inJustDecodeBounds=false;
					this.bitmap=BitmapFactory.decodeFile(fileName, opts);
					
					break;
				}catch(Throwable t) {
					AppUtils.logError(t);
				}
			}
		}catch(Throwable t) {
			AppUtils.logError(t);
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
			
			if(this.viewWidth<1 || this.viewHeight<1) return;
			if(this.bitmapFileName.equals("")) return;
			
			if(this.bitmap==null) {
				loadBitmap(this.bitmapFileName);
			}
			
			if(this.bitmap==null) return;
			
			float scaleX=this.viewWidth / (float)this.bitmap.getWidth();
			float scaleY=this.viewHeight / (float)this.bitmap.getHeight();
			this.scale=Math.min(scaleX, scaleY);
			
			float fittedWidth=this.bitmap.getWidth()*this.scale;
			float fittedHeight=this.bitmap.getHeight()*this.scale;
			
			this.drawRect.set((int)((this.viewWidth-fittedWidth)/2), (int)((this.viewHeight-fittedHeight)/2), (int)(this.viewWidth-(this.viewWidth-fittedWidth)/2), (int)(this.viewHeight-(this.viewHeight-fittedHeight)/2));
			this.sourceRect.set(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
			
			canvas.drawBitmap(this.bitmap, this.sourceRect, this.drawRect, this.bitmapPaint);
			
			// Handles are seeded from the full view size on the first draw only; the clampPoints
			// call below then pulls them into the image.
			if(!this.pointsInitialized) {
				initPoints(this.viewWidth, this.viewHeight);
			}
			
			clampPoints();
			
			drawCropOverlay(canvas);
		}catch(Throwable t) {
			AppUtils.logError(t);
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Runs before viewWidth and viewHeight change, so remapPoints gets the old and the new
		// size; it does nothing on the first layout, when the old size is 0.
		remapPoints(oldw, oldh, w, h);

		this.viewWidth=w;
		this.viewHeight=h;
	}
	
	/**
	 * Returns true for every scale step; the detector is used only through isInProgress, so
	 * pinches stop handle moves without zooming.
	 */
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return true;
		}
	}

	/**
	 * Handle being dragged, or -1; set on ACTION_DOWN and cleared on up, cancel or any pointer up.
	 */
	public int activePointIndex = -1;
	public int activePointerId = -1;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before the first draw seeds the handles, returning false leaves the gesture to other
		// views.
		if (!pointsInitialized) return false;

		scaleDetector.onTouchEvent(event);

		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				int touchX = (int) event.getX();
				int touchY = (int) event.getY();

				// Store the pointer ID
				activePointerId = event.getPointerId(0);

				// Check if the touch is near a point
				activePointIndex = findNearestPoint(touchX, touchY);
				if (activePointIndex > -1) {
					Point activePoint = cropPoints[activePointIndex];
					if (activePoint != null) {
						touchOffsetX = touchX - activePoint.x;
						touchOffsetY = touchY - activePoint.y;
					}
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				int pointerIndex = event.findPointerIndex(activePointerId);
				int touchX = (int) event.getX(pointerIndex);
				int touchY = (int) event.getY(pointerIndex);

				int pointIndex = activePointIndex;

				// Skip move if gesture in progress or no active point
				if (scaleDetector.isInProgress() || pointIndex <= -1) break;

				// Apply grab-point offset to move the point accurately
				touchX -= touchOffsetX;
				touchY -= touchOffsetY;

				movePoint(pointIndex, drawRect, touchX, touchY);
				invalidate();
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				activePointerId = -1;
				activePointIndex = -1;
				invalidate();
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
						>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = event.getPointerId(pointerIndex);

				if (pointerId == activePointerId) {
					// Active finger lifted, switch to another pointer
					int newIndex = pointerIndex == 0 ? 1 : 0;
					activePointerId = event.getPointerId(newIndex);
				}

				// Reset active point when a finger is lifted
				activePointIndex = -1;
				invalidate();
				break;
			}
		}

		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

}
