/*
 * Image view that, once setImageBitmap has been called and drawBorder is true, paints the bitmap
 * itself: scaled down to fit (never up), centred on a white fill, inset inside a 1 dp border. In
 * every other case it falls back to the AppCompatImageView drawing. Because setImageBitmap only
 * stores the bitmap and its size without calling super, that fallback draws whatever the base
 * class already holds.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import app.res.ColorRes;

public class AbxImageView extends AppCompatImageView {

	public Paint borderPaint = new Paint();
	public Paint fillPaint = new Paint();
	public int borderInset = 0; // inset image within border by 3 dp

	public Bitmap bitmap = null;
	public Boolean drawBorder = false;
	public int imageWidth = 0;
	public int imageHeight = 0;
	public Boolean imageLoaded = false;

	public AbxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		borderInset = AppUtils.dpToPx(context, 3);

		fillPaint.setColor(Color.WHITE);
		fillPaint.setStrokeWidth(AppUtils.dpToPx(context, 1));
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		borderPaint.setColor(ResourcesCompat.getColor(getResources(), ColorRes.galleryItemBorder, null));
		borderPaint.setStrokeWidth(AppUtils.dpToPx(context, 1));
		borderPaint.setStyle(Paint.Style.STROKE);
	}
	public void clearImage(){
		imageLoaded = false;
	}
	public Paint getBorderPaint() {
		return borderPaint;
	}
	public Boolean getDrawBorder() {
		return drawBorder;
	}
	@Override
	public void onDraw(Canvas canvas) {
		// Falls back when no bitmap is loaded, its size is zero or the border is off; clearImage
		// only resets the loaded flag.
		if (!imageLoaded || imageWidth==0 || imageHeight==0 || !drawBorder){
			super.onDraw(canvas);
		} else {
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			
			// Each axis shrinks only when the image is larger than the view, and the smaller
			// factor keeps the aspect ratio. A 2000x1000 image in a 500x500 view gives 0.25, a
			// 499x249 box at left 0 and top 125.
			float widthScale = imageWidth > viewWidth?(float)viewWidth / imageWidth:1; 
			float heightScale = imageHeight > viewHeight?(float)viewHeight / imageHeight:1; 
			
			float scale = Math.min(widthScale, heightScale);

			int showWidth = (int)(imageWidth * scale) - 1;
			int showHeight = (int)(imageHeight * scale) - 1;
			// Skips drawing when the scaled box would be under one pixel on either side.
			if (showWidth>=1 && showHeight>=1){
				int left = (viewWidth - showWidth)/2;
				int top = (viewHeight - showHeight)/2;
                int right = showWidth + left;
                int bottom = showHeight + top;

				canvas.save();
				canvas.drawRect(left , top, right, bottom, fillPaint);
				canvas.drawBitmap(bitmap,
						new Rect(0, 0, imageWidth, imageHeight),
						new Rect(left + borderInset, top + borderInset, right - borderInset, bottom - borderInset),
						null);
				canvas.drawRect(left , top, right, bottom, borderPaint);
				canvas.restore();
			}
		}
	}

	public void setBorderPaint(Paint borderPaint) {
		this.borderPaint = borderPaint;
	}
	public void setDrawBorder(Boolean drawBorder) {
		this.drawBorder = drawBorder;
	}
	@Override
	public void setImageBitmap(Bitmap bm){
		bitmap = bm;
		// A null bitmap throws NullPointerException here, before any field is changed.
		imageWidth = bm.getWidth();
		imageHeight = bm.getHeight();
		imageLoaded = true;
	}

}
