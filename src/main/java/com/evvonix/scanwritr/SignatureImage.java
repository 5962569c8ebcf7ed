/*
 * Holds one signature to be placed on a page, either as pen strokes copied from an
 * AbxEditPenMarker or as an image file, together with its page offset and scale. The image
 * constructor can shrink the file, crop it with the native crop library, normalize and rotate it,
 * and then make light or color-matched pixels transparent, saving the result as a PNG in the temp
 * folder. mode selects the representation: drawing acts only on strokes, while getBounds switches
 * between the image size from the cached options and the stroke bounds. The rectangle
 * (-100,-100,-99,-99) is returned whenever there is nothing to measure.
 */
package com.evvonix.scanwritr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.evvonix.crop.AbxNativeCPPWrapper;

import app.document2.PenElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class SignatureImage {
    //2 for a pen-drawn signature, 1 for a PNG image, 0 for any other image
    public int mode;
    /**
     * Image file in use; empty for a stroke signature or when image processing stopped early.
     */
    public String path;
    /**
     * Top-left position added to the bounds in unscaled units; the draw methods multiply it by
     * their scale.
     */
    public Point offset;
    public AbxEditPenMarker penMarker;
    /**
     * Dimensions of the image at path from AppUtils.getImageBounds; null until an image is loaded,
     * and getImageBounds treats null as no image.
     */
    public BitmapFactory.Options options;
    /**
     * Size factors applied to the stored bounds; the draw methods pass scaleX alone as the stroke
     * scale.
     */
    public float scaleX, scaleY;
    public int extra;
    public int extraIndex;

    /**
     * Starts from defaults with a new black marker of width 1 and copies the given strokes into
     * it; an error while copying is logged and keeps whatever had been copied.
     */
    public SignatureImage(AbxEditPenMarker marker) {
        offset = new Point();
        mode = 2;
        path = "";
        penMarker = new AbxEditPenMarker(false, 1, AbxEditPenMarker.BLACK_COLOR);
        extra = 0;
        extraIndex = -1;
        scaleX = 1f;
        scaleY = 1f;
        options = null;

        try {
            loadMarker(marker);
        } catch (Throwable tr) {
            AppUtils.logError(tr);
        }
    }

    /**
     * Reads an int array through PenElement and draws it with AppUtils.penMarker at scale 1 and
     * origin 0; closing the DataInputStream in finally also closes the file stream, even when
     * drawing throws.
     */
    public static void drawFromFile(String fileName) throws IOException {
        FileInputStream mdnis = new FileInputStream(fileName);
        DataInputStream mdis = new DataInputStream(mdnis);
        try {
            PenElement.drawPoints(PenElement.readIntArray(mdis), 1f, 1f, AppUtils.penMarker, 0, 0);
        } finally {
            mdis.close();
        }
    }

    /**
     * Create a new SignatureImage by loading a signature from an image file
     * @param path The path of the image to open
     * @param rotation The image rotation in degrees
     * @param invert Set to true to crop the image and make its light pixels transparent
     */
    public SignatureImage(String path, int rotation, boolean invert) {
        this(path, rotation, invert, 0, -1);
    }

    /**
     * Create a new SignatureImage by loading a signature from an image file
     * @param path The path of the image to open
     * @param rotation The image rotation in degrees
     * @param invert Set to true to crop the image and make its light pixels transparent
     * @param transMode 0 keeps the pixels, 1 clears the pixels matching the color, 2 clears all others
     * @param grayTolerance The color that the pixels are compared with
     */
    public SignatureImage(String path, int rotation, boolean invert, int transMode, int grayTolerance) {
        // Same defaults as the marker constructor, so any early return below leaves mode 2 with an
        // empty path.
        offset = new Point();
        mode = 2;
        this.path = "";
        penMarker = new AbxEditPenMarker(false, 1, AbxEditPenMarker.BLACK_COLOR);
        extra = 0;
        extraIndex = -1;
        scaleX = 1f;
        scaleY = 1f;
        options = null;

        try {
            // From here this.path holds the caller's file while the local path is switched to the
            // working copy; the check after the retry loop compares the two.
            this.path = path;
            FileOutputStream fos;
            String sigPath = "";
            int maxSize = 1500;
            int scale = maxSize;

            if (invert) {
                //Scale image so decode will be effective.
                System.gc();
                // opts holds only the image dimensions here; the same object is reused for the
                // real decode below.
                BitmapFactory.Options opts = AppUtils.getImageBounds(path);
                scale = Math.min(maxSize, Math.max(opts.outWidth, opts.outHeight));
                // Up to five decode attempts at 1500, 1350, 1200, 1050 and 900 pixels. A failure,
                // such as running out of memory, is logged and the next smaller size is tried, and
                // the first successful save ends the loop.
                for(int tries = 0; tries < 5; tries++) {
                    scale = maxSize - (tries * 150);
                    try {
                        System.gc();

                        int width = opts.outWidth;
                        int height = opts.outHeight;
                        // Fits the longer side within scale and keeps the aspect ratio: 4000x3000
                        // at 1500 gives 1500x1125, while 3000x4000 first gives 1500x2000 and the
                        // height check then recomputes from the original size to 1125x1500.
                        if (width > scale) {
                            float ratio = ((float)scale) / width;
                            width = scale;
                            height = (int)(height * ratio);
                        }
                        if (height > scale) {
                            float ratio = ((float)scale) / opts.outHeight;
                            height = scale;
                            width = (int)(opts.outWidth * ratio);
                        }
                        opts.inSampleSize = AppUtils.getSampleSize(opts, width, height);
                        opts.inJustDecodeBounds = false;
                        opts.inMutable = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
                        // The JPEG copy at quality 100 becomes the working file for cropping and
                        // the pixel pass.
                        sigPath = AppUtils.getTempPathNoFolder("signature_opt.jpg", true);
                        try {
                            fos = new FileOutputStream(sigPath);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            } finally {
                                fos.close();
                            }

                            bitmap.recycle();
                            System.gc();
                            path = sigPath;
                            break;
                        } catch (Throwable error) {
                            AppUtils.logError(error);
                        }
                    } catch (Throwable error) {
                        AppUtils.logError(error);
                    }
                }
                if (path.equals(this.path)) {
                    // No working copy was written, so the caller's own image is left uncropped.
                    this.path = "";
                    return;
                }

                //Crop image automatically on all sides.
                int[] imageBounds = new int[2];
                // abxCropEnd runs both before initCrop and after cropping, around the native
                // calls; initCrop reports the detected width and height in imageBounds, and a
                // value below 1 in either stops processing with an empty path.
                AbxNativeCPPWrapper.abxCropEnd();
                AppUtils.initCrop(path, rotation, imageBounds);
                if((imageBounds[0] < 1) || (imageBounds[1] < 1)) {
                    this.path = "";
                    return;
                }

                //Normalize the image and rotate it.
                AbxNativeCPPWrapper.createBlurImage();
                AbxNativeCPPWrapper.normalizeBitmap(null, new int[]{-1, -1}, 255, 255, 255, 100);
                // Corner points are passed in a different order for each rotation; for 90 and 270
                // the last two arguments are swapped, and any other angle uses the 0-degree order.
                switch(rotation) {
                    case 0:
                        AbxNativeCPPWrapper.abxCropImage(path, 0, 0, opts.outWidth, 0, opts.outWidth, opts.outHeight, 0, opts.outHeight, opts.outWidth, opts.outHeight);
                        break;
                    case 90:
                        AbxNativeCPPWrapper.abxCropImage(path, 0, opts.outHeight, 0, 0, opts.outWidth, 0, opts.outWidth, opts.outHeight, opts.outHeight, opts.outWidth);
                        break;
                    case 180:
                        AbxNativeCPPWrapper.abxCropImage(path, opts.outWidth, opts.outHeight, 0, opts.outHeight, 0, 0, opts.outWidth, 0, opts.outWidth, opts.outHeight);
                        break;
                    case 270:
                        AbxNativeCPPWrapper.abxCropImage(path, opts.outWidth, 0, opts.outWidth, opts.outHeight, 0, opts.outHeight, 0, 0, opts.outHeight, opts.outWidth);
                        break;
                    default:
                        AbxNativeCPPWrapper.abxCropImage(path, 0, 0, opts.outWidth, 0, opts.outWidth, opts.outHeight, 0, opts.outHeight, opts.outWidth, opts.outHeight);
                        break;
                }
                AbxNativeCPPWrapper.abxCropEnd();
            }
            // The pixel pass runs for invert and for any transMode other than 0; with neither, the
            // file is used as given.
            if(invert || (transMode != 0)) {
                // scale is the size of the last decode attempt, or 1500 when invert is off.
                // setPixels needs a mutable bitmap, so the edits are made on the copy.
                Bitmap bitmap = AppUtils.decodeScaledBitmap(path, scale);
                Bitmap mutableBitmap = AppUtils.copyBitmapViaFile(bitmap);
                int w = mutableBitmap.getWidth();
                int h = mutableBitmap.getHeight();
                // Sized for one band of 100 full rows and reused for every band.
                int[] buffer = new int[w * 100];
                int height = h;
                //Process the image in bands of at most 100 rows.
                for (int y = 0; y < h; ) {
                    height = 100;
                    if(y + height > h) height = h - y;
                    mutableBitmap.getPixels(buffer, 0, w, 0, y, w, height);
                    for (int x = 0; x < (w * height); x++) {
                        int pixel = buffer[x];
                        // invert takes precedence over transMode. A pixel is cleared when
                        // red+green+blue exceeds 450, an average above 150: (200,180,90) sums to
                        // 470 and becomes transparent white, while (120,120,120) sums to 360 and
                        // stays.
                        if(invert) {
                            int val = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
                            if (val > 450) {
                                buffer[x] = Color.argb(0, 255, 255, 255);
                            }
                        } else if(transMode == 1) {
                            if(colorsMatch(pixel, grayTolerance)) {
                                buffer[x] = Color.TRANSPARENT;
                            }
                        } else if(transMode == 2 && !colorsMatch(pixel, grayTolerance)) {
                            buffer[x] = Color.TRANSPARENT;
                        }
                    }
                    mutableBitmap.setPixels(buffer, 0, w, 0, y, w, height);
                    y += height;
                    Log.i("Processing signature.", "Processed " + y + " of " + h + " rows.");
                }

                // Deletes the file this pass read from (the JPEG working copy when invert is set)
                // before the PNG result is written.
                File file = new File(path);
                if (file.exists()) file.delete();

                sigPath = AppUtils.getTempPathNoFolder("signature_opt.png", true);
                fos = new FileOutputStream(sigPath);
                try {
                    mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } finally {
                    fos.close();
                }

                mutableBitmap.recycle();
                System.gc();

                // PNG keeps the transparency, so this branch always ends in mode 1 with the
                // dimensions read from the new file.
                this.path = sigPath;
                mode = 1;
                options = AppUtils.getImageBounds(this.path);
            }
            else {
                // Without processing, updateFormat sets mode from the file extension and reads its
                // dimensions.
                this.path = path;
                updateFormat();
            }
        }
        catch(Throwable tr) {
            // Any failure is logged and leaves the fields as they were set up to that point.
            AppUtils.logError(tr);
        }
    }

    /**
     * Replaces this object's strokes with copies of the marker's points. After the clear, the
     * first stroke's points go in through addPoint directly, and a new stroke is opened before
     * each later one. Stroke width is copied, the origin is reset to (0,0) and path is cleared,
     * which switches to mode 2.
     */
    public void loadMarker(AbxEditPenMarker marker) {
        mode = 2;
        penMarker.setStrokeWidth(marker.getStrokeWidth());
        penMarker.setOrigin(new Point(0, 0));
        path = "";
        ArrayList strokes = penMarker.getStrokes();
        ArrayList mstrokes = marker.getStrokes();
        strokes.clear();
        for(int i = 0; i < mstrokes.size(); i++) {
            if(i > 0) penMarker.addStroke();
            ArrayList points = (ArrayList)mstrokes.get(i);
            for(int j = 0; j < points.size(); j++) {
                penMarker.addPoint(((AbxEditPenMarker.AbxPoint)points.get(j)).x, ((AbxEditPenMarker.AbxPoint)points.get(j)).y);
            }
        }
    }

    /**
     * Changing the file also refreshes mode and options through updateFormat.
     */
    public void setPath(String value) {
        path = value;
        updateFormat();
    }

    /**
     * Draws the strokes only in mode 2 with at least one stroke; the origin is moved by the offset
     * multiplied by scale, and scaleX times scale is the stroke scale.
     */
    public void drawPreview(Canvas gc, int originX, int originY, float scale, boolean horzFlip) {
        if((mode == 2) && (penMarker.getStrokes().size() >= 1)) {
            penMarker.drawAll(gc,
                    originX + (int) (offset.x * scale),
                    originY + (int) (offset.y * scale),
                    scaleX * scale,
                    null,
                    null,
                    horzFlip);
        }
    }

    /**
     * Like drawPreview but draws smoothed strokes, and the scaled offset is also multiplied by
     * penMarker.scale before it is added to the origin.
     */
    public void drawScaled(Canvas gc, int originX, int originY, float scale, boolean horzFlip) {
        if((mode == 2) && (penMarker.getStrokes().size() >= 1)) {
            penMarker.drawSmoothed(gc,
                    (int)(originX + ((int)(offset.x * scale) * penMarker.scale)),
                    (int)(originY + ((int)(offset.y * scale) * penMarker.scale)),
                    scaleX * scale,
                    horzFlip);
        }
    }

    /**
     * Stroke bounds scaled by scaleX and scaleY, then moved by offset: marker bounds
     * (10,20,110,70) with scale 2 and offset (5,5) give left 25, top 45, width 200 and height 100,
     * so (25,45,225,145).
     */
    public final Rect getMarkerBounds() {
        if(mode == 2 && penMarker != null) {
            if(penMarker.getStrokes().size() < 1) return new Rect(-100, -100, -99, -99);
            Rect opts = penMarker.getBounds();
            float width = opts.width() * scaleX;
            float height = opts.height() * scaleY;
            int left = offset.x + (int)(opts.left * scaleX);
            int top = offset.y + (int)(opts.top * scaleY);
            return new Rect(left, top, (int)(left + width), (int)(top + height));
        }
        else {
            return new Rect(-100, -100, -99, -99);
        }
    }

    /**
     * Modes 0 and 1 measure the image; every other mode measures the strokes.
     */
    public Rect getBounds() {
        if (mode == 0 || mode == 1) {
            return getImageBounds();
        } else {
            return getMarkerBounds();
        }
    }

    /**
     * The sentinel is returned for mode 2, for missing options or for an empty path. Otherwise,
     * for example, an 800x200 image at scale 0.5 with offset (100,50) gives (100,50,500,150).
     */
    public final Rect getImageBounds() {
        if (mode == 2 || options == null) {
            return new Rect(-100, -100, -99, -99);
        }
        if (path.equals("")) return new Rect(-100, -100, -99, -99);
        BitmapFactory.Options opts = options;
        float width = opts.outWidth * scaleX;
        float height = opts.outHeight * scaleY;
        return new Rect(offset.x, offset.y, (int)(offset.x + width), (int)(offset.y + height));
    }

    /**
     * True when red, green and blue each differ by at most 10, alpha ignored: 0xFF808080 against
     * (135,128,118) differs by -7, 0 and 10, so it matches.
     */
    public final boolean colorsMatch(int program, int color) {
        return ((withinTolerance(Color.red(program), Color.red(color), 10)) &&
                (withinTolerance(Color.green(program), Color.green(color), 10)) &&
                (withinTolerance(Color.blue(program), Color.blue(color), 10)));
    }

    /**
     * Both limits are inclusive, so a difference of exactly plus or minus tolerance passes.
     */
    public final boolean withinTolerance(int value, int reference, int tolerance) {
        int temp = value - reference;
        return ((temp <= tolerance) && (temp >= (tolerance * -1)));
    }

    /**
     * Maps getBounds to screen coordinates by scaling each edge and adding the screen offset:
     * bounds (10,20,110,70) with factor 2 and offset (5,5) give (25,45,225,145). The sentinel
     * rectangle is scaled the same way.
     */
    public Rect getScaledRect(int screenOffsetX, int screenOffsetY, float scaleFactor) {
        Rect opts = getBounds();
        return new Rect(
                screenOffsetX + (int)(opts.left * scaleFactor),
                screenOffsetY + (int)(opts.top * scaleFactor),
                screenOffsetX + (int)(opts.right * scaleFactor),
                screenOffsetY + (int)(opts.bottom * scaleFactor));
    }

    /**
     * Writes the strokes through PenElement.writeMarkerPoints; the stream is flushed after writing
     * and closed in finally even when writing throws.
     */
    public void saveMarker(String fileName) throws Exception {
        FileOutputStream mdfos = new FileOutputStream(fileName);
        DataOutputStream mdos = new DataOutputStream(mdfos);
        try {
            PenElement.writeMarkerPoints(mdos, penMarker);
            mdos.flush();
        } finally {
            mdos.close();
        }
    }

    /**
     * The extension test ignores case and surrounding spaces, so "sig.PNG " gives mode 1 and
     * "sig.jpg" gives mode 0; the image dimensions are then read again.
     */
    public final void updateFormat() {
        if(path.toLowerCase(Locale.US).trim().endsWith(".png"))
            mode = 1;
        else
            mode = 0;
        options = AppUtils.getImageBounds(path);
    }
}
