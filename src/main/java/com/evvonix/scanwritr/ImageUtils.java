/*
 * Computes the output page size for a crop, keeps draggable crop corners inside the image and
 * apart from each other, and runs one native enhancement pass on a cropped page. computeCropSize
 * takes its aspect ratio from the four corners, snapping it to a known paper size when one is
 * given or recognised, and then fits that ratio inside the source rectangle. clampCorners relies
 * on innerRect, with corners indexed 0 up-left, 1 up-right, 2 down-right, 3 down-left.
 */
package com.evvonix.scanwritr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.evvonix.crop.AbxNativeCPPWrapper;

/**
 * Abstract class giving simple functions to compute crop size
 * translate automatically recognized papersize/document format
 * into real physical page size.
 */
abstract public class ImageUtils
{
    /**
     * @return Length and Height (x=length, y=height) in pixels
     */
    static public Point computeCropSize(Rect sz, Point[] rtCorners,
                                        PageSizes.PaperSize newPaperSize, boolean isRotated)
    {
        int crWidth = sz.width();
        double crRatio;

        // The ratio is used as height over width (height = width × ratio below).
        crRatio = PageSizes.quadAspectRatio(rtCorners[0], rtCorners[1], rtCorners[3], rtCorners[2]);

        if (null != newPaperSize && PageSizes.isKnown(newPaperSize))
        {
            // When rotated, the given paper size only keeps its dimensions; its orientation
            // follows the measured quad, landscape if the ratio is above 1 and portrait otherwise.
            if (isRotated)
            {
                if (crRatio > 1)
                    newPaperSize = PageSizes.toLandscape(newPaperSize);
                else
                    newPaperSize = PageSizes.toPortrait(newPaperSize);
            }

            crRatio = PageSizes.ratioFor(newPaperSize);
        }
        else
        {
            // With no usable paper size, the measured ratio is snapped to a standard size's exact
            // ratio if it matches one; otherwise the raw measured ratio is kept.
            PageSizes.PaperSize ps = PageSizes.fromRatio(crRatio);
            if (PageSizes.isKnown(ps))
                crRatio = PageSizes.ratioFor(ps);
        }

        int crHeight = (int) (crWidth * crRatio);

        // Full width is tried first; if that makes the page too tall, height is capped and width
        // is derived instead. Example: sz 1000×800 with ratio 1.414 gives height 1414, so height
        // becomes 800 and width 800/1.414 = 565.
        if (crHeight > sz.height())
        {
            crHeight = sz.height();
            crWidth = (int) (crHeight / crRatio);
        }

        return new Point(crWidth, crHeight);
    }


    /**
     * Keeps all corners inside sz and stops the moved corner from
     * crossing the inner rectangle of the other corners.
     */
    static public void clampCorners(int cornerId, Point[] rtCorners, Rect sz)
    {
        // The inner rectangle is taken from the corners as passed in, before the border clamp
        // below.
        Rect inside = innerRect(rtCorners[0], rtCorners[1], rtCorners[2], rtCorners[3]);
        for (int i = 0; i < 4; ++i)
        {
            // Every corner is kept at least one pixel inside sz on each side.
            rtCorners[i].x = Math.max(sz.left + 1, rtCorners[i].x);
            rtCorners[i].x = Math.min(sz.right - 1, rtCorners[i].x);
            rtCorners[i].y = Math.max(sz.top + 1, rtCorners[i].y);
            rtCorners[i].y = Math.min(sz.bottom - 1, rtCorners[i].y);
        }


        // Only the dragged corner is limited by the inner rectangle, whose bounds on that corner's
        // side come from the other corners. Example: dragging corner 0 to x=500 with corners 1 and
        // 2 at x=300 and 320 gives inside.right = min(299, 319) = 299, so x becomes 299. A
        // cornerId outside 0–3 gets only the border clamp.
        switch (cornerId)
        {
            case 0:
                rtCorners[0].x = Math.max(1, Math.min(inside.right, rtCorners[0].x));
                rtCorners[0].y = Math.max(1, Math.min(inside.bottom, rtCorners[0].y));
                break;
            case 1:
                rtCorners[1].x = Math.max(1, Math.max(inside.left, rtCorners[1].x));
                rtCorners[1].y = Math.max(1, Math.min(inside.bottom, rtCorners[1].y));
                break;
            case 2:
                rtCorners[2].x = Math.max(1, Math.max(inside.left, rtCorners[2].x));
                rtCorners[2].y = Math.max(1, Math.max(inside.top, rtCorners[2].y));
                break;
            case 3:
                rtCorners[3].x = Math.max(1, Math.min(inside.right, rtCorners[3].x));
                rtCorners[3].y = Math.max(1, Math.max(inside.top, rtCorners[3].y));
                break;
        }
    }


    /**
     * Returns the rectangle lying inside the four corners.
     */
    static public Rect innerRect(Point upleft, Point upright, Point downright, Point downleft)
    {
        // Each edge takes the tighter of the two corners on that side, moved one pixel inward,
        // e.g. up-left x=10 and down-left x=14 give left = 15.
        return new Rect(Math.max(upleft.x + 1, downleft.x + 1),
                Math.max(upleft.y + 1, upright.y + 1),
                Math.min(upright.x - 1, downright.x - 1),
                Math.min(downleft.y - 1, downright.y - 1));
    }


    /**
     * Universal image correction function. The inPlace argument makes the
     * native code work on its source image instead of dstImage.
     */
    static public void applyEnhancement(boolean cropBackImage, String pagePath, int enhanceType,
                                        boolean rememberEnhance, boolean inPlace,
                                        Bitmap cropImage, Bitmap dstImage, int[] colorLevels,
                                        int upleft, int upright, int downleft, int downright)
    {
        if (cropBackImage)
        {
            // Prepares the crop from the stored page file before any enhancement step runs.
            AppUtils.initCrop(pagePath, 0,
                    new int[2]);
        }

        if (rememberEnhance)
        {
            // The chosen type is saved as its decimal string, e.g. 2 is stored as "2".
            AppUtils.putStringPref("pref_def_document_enhance_type_last",
                    enhanceType + "");
        }

        // Type 0 blurs then normalizes using colorLevels and the four corner values, type 1
        // optimizes colour and type 2 grayscale; any other value skips enhancement. With inPlace
        // set, each branch works on the native source image rather than dstImage.
        switch (enhanceType)
        {
            case 0:
                AbxNativeCPPWrapper.createBlurImage();
                AbxNativeCPPWrapper.normalizeBitmap( (inPlace) ? null : dstImage, colorLevels,
                        upleft, upright, downleft, downright);
                break;
            case 1:
                if (inPlace)
                {
                    AbxNativeCPPWrapper.colorOptimizeSource();
                }
                else
                {
                    AbxNativeCPPWrapper.colorOptimize(cropImage, dstImage);
                }
                break;
            case 2:
                if (inPlace)
                {
                    AbxNativeCPPWrapper.grayscaleOptimizeSource();
                }
                else
                {
                    AbxNativeCPPWrapper.grayscaleOptimize(cropImage, dstImage);
                }
                break;
        }
    }
}
