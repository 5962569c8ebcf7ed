package abxnativecpp;

import android.graphics.Bitmap;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stands in for the image work of the native library libabxnativecpp, which cannot be had. The
 * replacement library (stubs/native/abxnativecpp.c) binds the natives of
 * com.evvonix.crop.AbxNativeCPPWrapper and hands each call on to the method of the same name here.
 * Like the library, it keeps its state in one place for the whole process: the source image that
 * abxCropInit loads (and the enhancements change), its background estimate, and the bitmap the
 * eraser paints on. The hidden-string natives are answered in the C code (they give nothing).
 */
public final class ImageWork {

	/** the source image as 0xRRGGBB pixels, row by row */
	private static int[] src;
	private static int srcW;
	private static int srcH;

	/** background (paper) estimate of the source: a coarse grid of colours, see createBlurImage */
	private static int[] bgGrid;
	private static int bgCols;
	private static int bgRows;
	private static int bgCell;

	/**
	 * Counter-clockwise turn (0, 90, 180, 270) of the frame the paper finders report in: the view
	 * shows the source turned this way (abxCropInit, abxChangeCounterCWOrientation).
	 */
	private static int viewOrientation;

	private static volatile boolean previewAllowed = true;

	private static BufferedImage eraser;
	private static String eraserFormat;

	private ImageWork() {
	}

	// ------------------------------------------------------------------ source and crop

	/**
	 * Loads the picture at path as the source, with its pixels as stored (the EXIF orientation is
	 * not applied: the crop view shows the stored bitmap turned, and the crop corners are turned
	 * back to stored pixels before abxCropImage). rotation is the counter-clockwise turn the
	 * picture is shown with (the wrapper passes the EXIF clockwise turn with 90 and 270 swapped);
	 * the paper finders report their corners in that turned frame. out[0] and out[1] get the
	 * stored width and height, both 0 when it cannot be read. flags is the callers' mode; the
	 * loading does not depend on it.
	 */
	public static synchronized void abxCropInit(String path, int flags, int[] out, int rotation) {
		abxCropEnd();
		BufferedImage img = read(path);
		if (img == null) {
			setSize(out, 0, 0);
			return;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		int[] pix = img.getRGB(0, 0, w, h, null, 0, w);
		viewOrientation = ((rotation % 360) + 360) % 360;
		for (int i = 0; i < pix.length; i++)
			pix[i] &= 0xffffff;
		src = pix;
		srcW = w;
		srcH = h;
		setSize(out, w, h);
	}

	public static synchronized int abxCropEnd() {
		src = null;
		bgGrid = null;
		srcW = 0;
		srcH = 0;
		return 0;
	}

	/** The crop view now shows the source turned clockwise by rotation degrees. */
	public static synchronized void abxChangeCounterCWOrientation(int rotation) {
		viewOrientation = (360 - ((rotation % 360) + 360) % 360) % 360;
	}

	/**
	 * Perspective-warps the quad (x0,y0 top left, x1,y1 top right, x2,y2 bottom right, x3,y3
	 * bottom left, in source pixels) of the source to a width x height JPEG at path. Returns 1 when
	 * written, 0 otherwise.
	 */
	public static synchronized int abxCropImage(String path, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3,
			int width, int height) {
		if (src == null || width < 1 || height < 1)
			return 0;
		double[] m = squareToQuad(x0, y0, x1, y1, x2, y2, x3, y3);
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] dst = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
		int step = Math.max(1, height / 20);
		for (int j = 0; j < height; j++) {
			double v = (j + 0.5) / height;
			for (int i = 0; i < width; i++) {
				double u = (i + 0.5) / width;
				double z = m[6] * u + m[7] * v + 1;
				double x = (m[0] * u + m[1] * v + m[2]) / z;
				double y = (m[3] * u + m[4] * v + m[5]) / z;
				dst[j * width + i] = sample(src, srcW, srcH, x - 0.5, y - 0.5);
			}
			if (j % step == 0)
				progress(j, height);
		}
		progress(height, height);
		return writeImage(out, path, "jpg", 95) ? 1 : 0;
	}

	/** Writes the source, scaled down so its shorter side is at most resolution, as a JPEG. */
	public static synchronized void saveSrcMat2File(String path, int quality, int resolution) {
		if (src == null)
			return;
		int w = srcW;
		int h = srcH;
		int[] pix = src;
		int shorter = Math.min(w, h);
		if (resolution > 0 && shorter > resolution) {
			int nw = Math.max(1, (int) ((long) w * resolution / shorter));
			int nh = Math.max(1, (int) ((long) h * resolution / shorter));
			pix = scaleBox(pix, w, h, nw, nh);
			w = nw;
			h = nh;
		}
		writeImage(toImage(pix, w, h), path, "jpg", quality);
	}

	// ------------------------------------------------------------------ paper detection

	/**
	 * Finds the page as the largest region that stands out from the colour of the image border
	 * (the background the page lies on). flags is the size of the smoothing box (the callers pass
	 * 3). rect gets TL, TR, BR, BL as x,y pairs in source pixels of the frame the view shows (see
	 * abxCropInit), or all 0 when nothing is found.
	 */
	public static synchronized void abxFindPaperV2(int[] rect, int flags) {
		if (src == null) {
			clear(rect);
			return;
		}
		Small s = shrink(src, srcW, srcH, 320);
		int n = s.w * s.h;
		int[] rgb = boxBlurRgb(s.rgb, s.w, s.h, Math.max(1, flags));
		// background colour: the median of the outermost ring of pixels, per channel
		int ring = 2 * (s.w + s.h) - 4;
		int[][] ch = new int[3][ring];
		int k = 0;
		for (int x = 0; x < s.w; x++) {
			k = addChannels(ch, k, rgb[x]);
			k = addChannels(ch, k, rgb[(s.h - 1) * s.w + x]);
		}
		for (int y = 1; y < s.h - 1; y++) {
			k = addChannels(ch, k, rgb[y * s.w]);
			k = addChannels(ch, k, rgb[y * s.w + s.w - 1]);
		}
		int br = median(ch[0], k), bg = median(ch[1], k), bb = median(ch[2], k);
		int[] dist = new int[n];
		for (int i = 0; i < n; i++) {
			int p = rgb[i];
			int d = Math.abs(((p >> 16) & 255) - br) + Math.abs(((p >> 8) & 255) - bg) + Math.abs((p & 255) - bb);
			dist[i] = Math.min(255, d / 3);
		}
		int t = otsu(dist);
		boolean[] mask = new boolean[n];
		for (int i = 0; i < n; i++)
			mask[i] = dist[i] > t;
		cornersOf(mask, s.w, s.h, srcW, srcH, rect);
		turnCcw(rect, srcW, srcH, viewOrientation);
	}

	/**
	 * Finds the page as the largest region brighter than the Otsu threshold of the luminance.
	 * rect as in abxFindPaperV2.
	 */
	public static synchronized void abxFindPaper(int[] rect) {
		if (src == null) {
			clear(rect);
			return;
		}
		Small s = shrink(src, srcW, srcH, 320);
		int[] lum = new int[s.w * s.h];
		for (int i = 0; i < lum.length; i++)
			lum[i] = luma(s.rgb[i]);
		brightRegionCorners(lum, s.w, s.h, srcW, srcH, rect);
		turnCcw(rect, srcW, srcH, viewOrientation);
	}

	public static void abxFindPaperOnCameraPreviewAllow() {
		previewAllowed = true;
	}

	public static void abxFindPaperOnCameraPreviewDisallow() {
		previewAllowed = false;
	}

	/**
	 * The page on a preview frame: yuv is NV21 with rows of videoWidth bytes, of which the first
	 * previewWidth (at most w) are looked at. rect gets TL, TR, BR, BL in the w x h frame turned
	 * clockwise by orientation, as the preview is shown. Does nothing while disallowed.
	 */
	public static void abxFindPaperOnCameraPreview(int[] rect, int orientation, byte[] yuv, int w, int h, int previewWidth,
			int videoWidth) {
		if (!previewAllowed || yuv == null || rect == null || w < 2 || h < 2)
			return;
		int fw = Math.min(w, previewWidth > 0 ? previewWidth : w);
		int stride = videoWidth >= fw ? videoWidth : w;
		if ((long) stride * h > yuv.length)
			return;
		// luminance, shrunk by whole steps so the long side is at most 160
		int step = Math.max(1, (Math.max(fw, h) + 159) / 160);
		int sw = fw / step;
		int sh = h / step;
		if (sw < 2 || sh < 2)
			return;
		int[] lum = new int[sw * sh];
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				int sum = 0;
				for (int dy = 0; dy < step; dy++) {
					int row = (y * step + dy) * stride + x * step;
					for (int dx = 0; dx < step; dx++)
						sum += yuv[row + dx] & 255;
				}
				lum[y * sw + x] = sum / (step * step);
			}
		}
		int[] quad = new int[8];
		brightRegionCorners(lum, sw, sh, fw, h, quad);
		boolean found = false;
		for (int v : quad)
			found |= v != 0;
		if (!found) {
			clear(rect);
			return;
		}
		int turn = ((orientation % 360) + 360) % 360;
		int[] out = new int[8];
		for (int i = 0; i < 4; i++) {
			int x = quad[i * 2];
			int y = quad[i * 2 + 1];
			int rx = x, ry = y;
			if (turn == 90) {
				rx = h - y;
				ry = x;
			} else if (turn == 180) {
				rx = fw - x;
				ry = h - y;
			} else if (turn == 270) {
				rx = y;
				ry = fw - x;
			}
			// a clockwise turn moves each corner one place on: the old bottom left is the new top left
			int j = (i + turn / 90) % 4;
			out[j * 2] = rx;
			out[j * 2 + 1] = ry;
		}
		System.arraycopy(out, 0, rect, 0, Math.min(8, rect.length));
	}

	// ------------------------------------------------------------------ enhancement

	/**
	 * Estimates the background (the paper with its shading) of the source: for cells of the
	 * image, the mean colour of their brightest tenth, smoothed over the neighbouring cells.
	 */
	public static synchronized void createBlurImage() {
		if (src == null)
			return;
		int cell = Math.max(8, Math.max(srcW, srcH) / 48);
		int cols = (srcW + cell - 1) / cell;
		int rows = (srcH + cell - 1) / cell;
		int[] grid = new int[cols * rows];
		int[] hist = new int[256];
		for (int gy = 0; gy < rows; gy++) {
			for (int gx = 0; gx < cols; gx++) {
				int x0 = gx * cell, y0 = gy * cell;
				int x1 = Math.min(srcW, x0 + cell), y1 = Math.min(srcH, y0 + cell);
				java.util.Arrays.fill(hist, 0);
				int count = (x1 - x0) * (y1 - y0);
				for (int y = y0; y < y1; y++)
					for (int x = x0; x < x1; x++)
						hist[luma(src[y * srcW + x])]++;
				int limit = 255, seen = 0;
				while (limit > 0 && seen + hist[limit] < (count + 9) / 10)
					seen += hist[limit--];
				long r = 0, g = 0, b = 0;
				int c = 0;
				for (int y = y0; y < y1; y++) {
					for (int x = x0; x < x1; x++) {
						int p = src[y * srcW + x];
						if (luma(p) >= limit) {
							r += (p >> 16) & 255;
							g += (p >> 8) & 255;
							b += p & 255;
							c++;
						}
					}
				}
				c = Math.max(1, c);
				grid[gy * cols + gx] = (int) (r / c) << 16 | (int) (g / c) << 8 | (int) (b / c);
			}
		}
		grid = boxBlurRgb(grid, cols, rows, 3);
		bgGrid = grid;
		bgCols = cols;
		bgRows = rows;
		bgCell = cell;
	}

	/**
	 * Text enhancement: each pixel is divided by the background, so the paper's shading goes, then
	 * stretched between the black and white levels (levels[0], levels[1] on 0..255; -1 finds them
	 * from the image) and laid on the paper colour r, g, b. level (0..100) is how far the result
	 * replaces the original. With dst null the source changes in place; otherwise dst gets the
	 * result at its own size.
	 */
	public static synchronized void normalizeBitmap(Bitmap dst, int[] levels, int r, int g, int b, int level) {
		if (src == null)
			return;
		if (bgGrid == null)
			createBlurImage();
		int w = dst == null ? srcW : dst.getWidth();
		int h = dst == null ? srcH : dst.getHeight();
		int[] pix = dst == null ? src : scaleBox(src, srcW, srcH, w, h);
		int[] bg = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bg[y * w + x] = background((x + 0.5) * srcW / w, (y + 0.5) * srcH / h);
		// ratio of each pixel's luminance to its background's, in 1/256 steps
		int[] hist = new int[512];
		for (int i = 0; i < pix.length; i++)
			hist[Math.min(511, luma(pix[i]) * 256 / Math.max(1, luma(bg[i])))]++;
		int black = levels != null && levels.length > 0 && levels[0] >= 0 ? levels[0] : percentile(hist, pix.length, 1);
		int white = levels != null && levels.length > 1 && levels[1] >= 0 ? levels[1] : percentile(hist, pix.length, 50);
		if (white <= black)
			white = black + 1;
		int strength = Math.max(0, Math.min(100, level));
		int[] paper = { r, g, b };
		for (int i = 0; i < pix.length; i++) {
			int p = pix[i];
			int q = bg[i];
			int outPix = 0;
			for (int c = 0; c < 3; c++) {
				int shift = 16 - 8 * c;
				int v = (p >> shift) & 255;
				int back = Math.max(1, (q >> shift) & 255);
				int n = ((v * 256 / back) - black) * 255 / (white - black);
				n = clamp(n) * clamp(paper[c]) / 255;
				outPix |= clamp(v + (n - v) * strength / 100) << shift;
			}
			pix[i] = outPix;
		}
		if (dst != null)
			putPixels(dst, pix, w, h);
	}

	/** Colour enhancement of src into dst: contrast stretched on the luminance, colours kept and strengthened. */
	public static void colorOptimize(Bitmap srcBitmap, Bitmap dst) {
		if (srcBitmap == null || dst == null)
			return;
		int[] pix = getPixels(srcBitmap, dst.getWidth(), dst.getHeight());
		colourEnhance(pix);
		putPixels(dst, pix, dst.getWidth(), dst.getHeight());
	}

	public static synchronized void colorOptimizeSource() {
		if (src != null)
			colourEnhance(src);
	}

	/** Grey enhancement of src into dst: the luminance with its contrast stretched. */
	public static void grayscaleOptimize(Bitmap srcBitmap, Bitmap dst) {
		if (srcBitmap == null || dst == null)
			return;
		int[] pix = getPixels(srcBitmap, dst.getWidth(), dst.getHeight());
		greyEnhance(pix);
		putPixels(dst, pix, dst.getWidth(), dst.getHeight());
	}

	public static synchronized void grayscaleOptimizeSource() {
		if (src != null)
			greyEnhance(src);
	}

	// ------------------------------------------------------------------ watermark and eraser

	/** Draws the PNG stamp at the bottom right of the picture at in, a quarter of its width wide, and writes out as JPEG. */
	public static void addWatermark(String in, String stamp, String out, int quality) {
		BufferedImage page = read(in);
		BufferedImage mark = read(stamp);
		if (page == null || mark == null)
			return;
		BufferedImage img = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(page, 0, 0, null);
		int mw = Math.max(1, page.getWidth() / 4);
		int mh = Math.max(1, mark.getHeight() * mw / Math.max(1, mark.getWidth()));
		int margin = page.getWidth() / 50;
		g.drawImage(mark, page.getWidth() - mw - margin, page.getHeight() - mh - margin, mw, mh, null);
		g.dispose();
		writeImage(img, out, "jpg", quality);
	}

	public static synchronized void abxOpenBitmap(String path) {
		BufferedImage img = read(path);
		if (img == null) {
			eraser = null;
			return;
		}
		eraser = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = eraser.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		eraserFormat = path.toLowerCase(java.util.Locale.US).endsWith(".png") ? "png" : "jpg";
	}

	/** Saves the opened bitmap to path in the format it was read in and lets it go. */
	public static synchronized void abxCloseBitmap(String path) {
		if (eraser == null)
			return;
		writeImage(eraser, path, eraserFormat, 95);
		eraser = null;
	}

	/** Fills the polygon of n points (x,y pairs) on the opened bitmap in colour r, g, b. */
	public static synchronized void abxDrawPoly(int[] pts, int n, int r, int g, int b) {
		if (eraser == null || pts == null)
			return;
		n = Math.min(n, pts.length / 2);
		int[] xs = new int[n];
		int[] ys = new int[n];
		for (int i = 0; i < n; i++) {
			xs[i] = pts[i * 2];
			ys[i] = pts[i * 2 + 1];
		}
		Graphics2D gr = eraser.createGraphics();
		gr.setColor(new java.awt.Color(clamp(r), clamp(g), clamp(b)));
		gr.fillPolygon(xs, ys, n);
		gr.dispose();
	}

	// ------------------------------------------------------------------ helpers

	private static final class Small {
		int[] rgb;
		int w;
		int h;
	}

	private static void progress(int done, int max) {
		com.evvonix.crop.AbxNativeCPPWrapper.cropProgress(done, max);
	}

	private static void setSize(int[] out, int w, int h) {
		if (out != null && out.length > 1) {
			out[0] = w;
			out[1] = h;
		}
	}

	private static void clear(int[] rect) {
		if (rect != null)
			java.util.Arrays.fill(rect, 0);
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	private static int luma(int p) {
		return (((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 8;
	}

	private static BufferedImage read(String path) {
		try {
			if (path == null || !new File(path).isFile())
				return null;
			return ImageIO.read(new File(path));
		} catch (Throwable e) {
			return null;
		}
	}

	private static BufferedImage toImage(int[] pix, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		System.arraycopy(pix, 0, ((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0, w * h);
		return img;
	}

	private static boolean writeImage(BufferedImage img, String path, String format, int quality) {
		try {
			File file = new File(path);
			file.delete();
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
			if (!writers.hasNext())
				return false;
			ImageWriter writer = writers.next();
			try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
				writer.setOutput(out);
				ImageWriteParam param = writer.getDefaultWriteParam();
				if ("jpg".equals(format)) {
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
				}
				writer.write(null, new IIOImage(img, null, null), param);
			} finally {
				writer.dispose();
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Turns a found quad (TL, TR, BR, BL of a w x h picture) into the frame of the picture turned
	 * counter-clockwise by turn degrees, keeping the order TL, TR, BR, BL there. All 0 stays 0.
	 */
	private static void turnCcw(int[] rect, int w, int h, int turn) {
		if (rect == null || rect.length < 8 || (turn != 90 && turn != 180 && turn != 270))
			return;
		boolean found = false;
		for (int i = 0; i < 8; i++)
			found |= rect[i] != 0;
		if (!found)
			return;
		int[] out = new int[8];
		for (int i = 0; i < 4; i++) {
			int x = rect[i * 2], y = rect[i * 2 + 1];
			int rx = turn == 90 ? y : (turn == 180 ? w - x : h - y);
			int ry = turn == 90 ? w - x : (turn == 180 ? h - y : x);
			// a counter-clockwise quarter turn makes the old top right the new top left
			int j = (i + 4 - turn / 90) % 4;
			out[j * 2] = rx;
			out[j * 2 + 1] = ry;
		}
		System.arraycopy(out, 0, rect, 0, 8);
	}

	/** Bilinear sample at x, y (pixel centres at whole numbers), clamped to the edges. */
	private static int sample(int[] pix, int w, int h, double x, double y) {
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		if (x > w - 1) x = w - 1;
		if (y > h - 1) y = h - 1;
		int ix = (int) x, iy = (int) y;
		int jx = Math.min(w - 1, ix + 1), jy = Math.min(h - 1, iy + 1);
		double fx = x - ix, fy = y - iy;
		int a = pix[iy * w + ix], b = pix[iy * w + jx], c = pix[jy * w + ix], d = pix[jy * w + jx];
		int out = 0;
		for (int shift = 16; shift >= 0; shift -= 8) {
			double top = ((a >> shift) & 255) * (1 - fx) + ((b >> shift) & 255) * fx;
			double bottom = ((c >> shift) & 255) * (1 - fx) + ((d >> shift) & 255) * fx;
			out |= clamp((int) Math.round(top * (1 - fy) + bottom * fy)) << shift;
		}
		return out;
	}

	/**
	 * The projective map of the unit square onto the quad (0,0 to p0, 1,0 to p1, 1,1 to p2, 0,1 to
	 * p3): x = (a u + b v + c) / (g u + h v + 1), y = (d u + e v + f) / (g u + h v + 1).
	 */
	private static double[] squareToQuad(double x0, double y0, double x1, double y1, double x2, double y2, double x3,
			double y3) {
		double dx3 = x0 - x1 + x2 - x3, dy3 = y0 - y1 + y2 - y3;
		if (Math.abs(dx3) < 1e-9 && Math.abs(dy3) < 1e-9)
			return new double[] { x1 - x0, x2 - x1, x0, y1 - y0, y2 - y1, y0, 0, 0 };
		double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
		double den = dx1 * dy2 - dx2 * dy1;
		if (Math.abs(den) < 1e-9)
			den = 1e-9;
		double g = (dx3 * dy2 - dx2 * dy3) / den;
		double h = (dx1 * dy3 - dx3 * dy1) / den;
		return new double[] { x1 - x0 + g * x1, x3 - x0 + h * x3, x0, y1 - y0 + g * y1, y3 - y0 + h * y3, y0, g, h };
	}

	/** Area-average (or, when enlarging, nearest) scaling of 0xRRGGBB pixels. */
	private static int[] scaleBox(int[] pix, int w, int h, int nw, int nh) {
		int[] out = new int[nw * nh];
		for (int y = 0; y < nh; y++) {
			int y0 = (int) ((long) y * h / nh), y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * h / nh));
			for (int x = 0; x < nw; x++) {
				int x0 = (int) ((long) x * w / nw), x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * w / nw));
				long r = 0, g = 0, b = 0;
				for (int yy = y0; yy < y1; yy++) {
					for (int xx = x0; xx < x1; xx++) {
						int p = pix[yy * w + xx];
						r += (p >> 16) & 255;
						g += (p >> 8) & 255;
						b += p & 255;
					}
				}
				int c = (y1 - y0) * (x1 - x0);
				out[y * nw + x] = (int) (r / c) << 16 | (int) (g / c) << 8 | (int) (b / c);
			}
		}
		return out;
	}

	private static Small shrink(int[] pix, int w, int h, int maxSide) {
		Small s = new Small();
		double f = Math.min(1.0, maxSide / (double) Math.max(w, h));
		s.w = Math.max(2, (int) Math.round(w * f));
		s.h = Math.max(2, (int) Math.round(h * f));
		s.rgb = scaleBox(pix, w, h, s.w, s.h);
		return s;
	}

	private static int[] boxBlurRgb(int[] pix, int w, int h, int size) {
		int rad = size / 2;
		if (rad < 1)
			return pix.clone();
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int r = 0, g = 0, b = 0, c = 0;
				for (int yy = Math.max(0, y - rad); yy <= Math.min(h - 1, y + rad); yy++) {
					for (int xx = Math.max(0, x - rad); xx <= Math.min(w - 1, x + rad); xx++) {
						int p = pix[yy * w + xx];
						r += (p >> 16) & 255;
						g += (p >> 8) & 255;
						b += p & 255;
						c++;
					}
				}
				out[y * w + x] = (r / c) << 16 | (g / c) << 8 | (b / c);
			}
		}
		return out;
	}

	private static int addChannels(int[][] ch, int k, int p) {
		ch[0][k] = (p >> 16) & 255;
		ch[1][k] = (p >> 8) & 255;
		ch[2][k] = p & 255;
		return k + 1;
	}

	private static int median(int[] values, int count) {
		int[] v = java.util.Arrays.copyOf(values, count);
		java.util.Arrays.sort(v);
		return v[count / 2];
	}

	/** Otsu's threshold of values on 0..255. */
	private static int otsu(int[] values) {
		int[] hist = new int[256];
		for (int v : values)
			hist[v]++;
		long total = values.length, sum = 0;
		for (int i = 0; i < 256; i++)
			sum += (long) i * hist[i];
		long sumB = 0, wB = 0;
		double best = -1;
		int t = 0;
		for (int i = 0; i < 256; i++) {
			wB += hist[i];
			if (wB == 0)
				continue;
			long wF = total - wB;
			if (wF == 0)
				break;
			sumB += (long) i * hist[i];
			double mB = sumB / (double) wB, mF = (sum - sumB) / (double) wF;
			double between = wB * (double) wF * (mB - mF) * (mB - mF);
			if (between > best) {
				best = between;
				t = i;
			}
		}
		return t;
	}

	private static int percentile(int[] hist, int total, int percent) {
		long limit = (long) total * percent / 100, seen = 0;
		for (int i = 0; i < hist.length; i++) {
			seen += hist[i];
			if (seen > limit)
				return i;
		}
		return hist.length - 1;
	}

	private static void brightRegionCorners(int[] lum, int w, int h, int fullW, int fullH, int[] rect) {
		int t = otsu(lum);
		boolean[] mask = new boolean[w * h];
		for (int i = 0; i < mask.length; i++)
			mask[i] = lum[i] > t;
		cornersOf(mask, w, h, fullW, fullH, rect);
	}

	/**
	 * The largest 4-connected region of mask and its extreme corners (smallest and largest x+y and
	 * x-y), scaled from the w x h mask to fullW x fullH. A region under a twentieth of the picture,
	 * or one that fills all of it, is no page: rect becomes all 0.
	 */
	private static void cornersOf(boolean[] mask, int w, int h, int fullW, int fullH, int[] rect) {
		int n = w * h;
		int[] label = new int[n];
		int[] queue = new int[n];
		int bestLabel = 0, bestSize = 0, next = 0;
		for (int i = 0; i < n; i++) {
			if (!mask[i] || label[i] != 0)
				continue;
			next++;
			int head = 0, tail = 0;
			queue[tail++] = i;
			label[i] = next;
			while (head < tail) {
				int p = queue[head++];
				int x = p % w, y = p / w;
				if (x > 0 && mask[p - 1] && label[p - 1] == 0) { label[p - 1] = next; queue[tail++] = p - 1; }
				if (x < w - 1 && mask[p + 1] && label[p + 1] == 0) { label[p + 1] = next; queue[tail++] = p + 1; }
				if (y > 0 && mask[p - w] && label[p - w] == 0) { label[p - w] = next; queue[tail++] = p - w; }
				if (y < h - 1 && mask[p + w] && label[p + w] == 0) { label[p + w] = next; queue[tail++] = p + w; }
			}
			if (tail > bestSize) {
				bestSize = tail;
				bestLabel = next;
			}
		}
		if (bestSize < n / 20 || bestSize >= n) {
			clear(rect);
			return;
		}
		int tl = -1, tr = -1, brc = -1, bl = -1;
		for (int i = 0; i < n; i++) {
			if (label[i] != bestLabel)
				continue;
			int x = i % w, y = i / w;
			if (tl < 0 || x + y < tl % w + tl / w) tl = i;
			if (brc < 0 || x + y > brc % w + brc / w) brc = i;
			if (tr < 0 || x - y > tr % w - tr / w) tr = i;
			if (bl < 0 || x - y < bl % w - bl / w) bl = i;
		}
		int[] idx = { tl, tr, brc, bl };
		for (int c = 0; c < 4; c++) {
			int x = idx[c] % w, y = idx[c] / w;
			// the outer edge of the corner pixel, on the side it faces
			double ex = (c == 1 || c == 2) ? x + 1 : x;
			double ey = (c >= 2) ? y + 1 : y;
			rect[c * 2] = (int) Math.round(Math.min(fullW - 1, ex * fullW / w));
			rect[c * 2 + 1] = (int) Math.round(Math.min(fullH - 1, ey * fullH / h));
		}
	}

	/** Background colour at source position x, y, interpolated between the cell centres. */
	private static int background(double x, double y) {
		double gx = Math.max(0, Math.min(bgCols - 1, x / bgCell - 0.5));
		double gy = Math.max(0, Math.min(bgRows - 1, y / bgCell - 0.5));
		return sample(bgGrid, bgCols, bgRows, gx, gy);
	}

	/** The luminance's 1st and 99th percentiles, the upper at least one above the lower. */
	private static int[] lumaRange(int[] pix) {
		int[] hist = new int[256];
		for (int p : pix)
			hist[luma(p)]++;
		int lo = percentile(hist, pix.length, 1);
		return new int[] { lo, Math.max(lo + 1, percentile(hist, pix.length, 99)) };
	}

	private static void colourEnhance(int[] pix) {
		int[] range = lumaRange(pix);
		int lo = range[0], hi = range[1];
		for (int i = 0; i < pix.length; i++) {
			int p = pix[i];
			int l = luma(p);
			int nl = clamp((l - lo) * 255 / (hi - lo));
			int out = 0;
			for (int shift = 16; shift >= 0; shift -= 8) {
				int v = ((p >> shift) & 255) - l;
				// the colour's distance from grey grows by a quarter
				out |= clamp(nl + v * 5 / 4) << shift;
			}
			pix[i] = out;
		}
	}

	private static void greyEnhance(int[] pix) {
		int[] range = lumaRange(pix);
		int lo = range[0], hi = range[1];
		for (int i = 0; i < pix.length; i++) {
			int v = clamp((luma(pix[i]) - lo) * 255 / (hi - lo));
			pix[i] = v << 16 | v << 8 | v;
		}
	}

	private static int[] getPixels(Bitmap bitmap, int w, int h) {
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		int[] pix = new int[bw * bh];
		bitmap.getPixels(pix, 0, bw, 0, 0, bw, bh);
		for (int i = 0; i < pix.length; i++)
			pix[i] &= 0xffffff;
		return bw == w && bh == h ? pix : scaleBox(pix, bw, bh, w, h);
	}

	private static void putPixels(Bitmap bitmap, int[] pix, int w, int h) {
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++)
			argb[i] = 0xff000000 | pix[i];
		bitmap.setPixels(argb, 0, w, 0, 0, w, h);
	}
}
