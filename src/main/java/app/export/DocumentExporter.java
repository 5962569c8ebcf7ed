package app.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.scan.core.TextStyle;

import com.evvonix.scanwritr.AbxEditPenMarker;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.SignatureImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Draws a page as it is shown in the editor: the background JPEG with the page's signatures, pen
 * and highlighter markers and texts on top, in page pixels, saved as a JPEG.
 */
public class DocumentExporter {

	/**
	 * @param outPath where the rendered page is written
	 * @param backgroundPath the page's background JPEG
	 * @param thumbPath where a small thumbnail of the rendered page is written, or null for none
	 * @param signatures SignatureImages
	 * @param pens AbxEditPenMarkers
	 * @param texts TextStyles
	 * @return outPath, or an empty string when the page could not be rendered
	 */
	public static String renderToFile(String outPath, String backgroundPath, String thumbPath,
			List signatures, List pens, List texts, Context context) {
		Bitmap page = null;
		try {
			if (backgroundPath == null || !new File(backgroundPath).exists())
				return "";

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			page = BitmapFactory.decodeFile(backgroundPath, options);
			if (page == null)
				return "";
			if (!page.isMutable()) {
				Bitmap copy = page.copy(Bitmap.Config.ARGB_8888, true);
				page.recycle();
				page = copy;
			}

			Canvas canvas = new Canvas(page);
			drawSignatures(canvas, signatures);
			drawPens(canvas, pens);
			drawTexts(canvas, texts, context);

			File out = new File(outPath);
			if (out.getParentFile() != null && !out.getParentFile().exists())
				out.getParentFile().mkdirs();
			FileOutputStream stream = new FileOutputStream(out);
			try {
				page.compress(Bitmap.CompressFormat.JPEG, 95, stream);
			} finally {
				stream.close();
			}

			if (thumbPath != null)
				AppUtils.saveThumb(outPath, thumbPath);
			return outPath;
		} catch (Throwable t) {
			AppUtils.logError(t);
			return "";
		} finally {
			if (page != null)
				page.recycle();
		}
	}

	/**
	 * Pen signatures are drawn like markers at their offset and scale; image signatures are drawn
	 * from their file into the rectangle of their offset and scaled size.
	 */
	public static void drawSignatures(Canvas canvas, List signatures) {
		if (signatures == null) return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		for (Object o : signatures) {
			SignatureImage si = (SignatureImage) o;
			if (si == null) continue;
			if (si.mode == 2) {
				si.drawScaled(canvas, 0, 0, 1f, true);
			} else if (si.path != null && !si.path.equals("")) {
				Bitmap image = BitmapFactory.decodeFile(si.path);
				if (image == null) continue;
				float left = si.offset == null ? 0 : si.offset.x;
				float top = si.offset == null ? 0 : si.offset.y;
				RectF dest = new RectF(left, top,
						left + image.getWidth() * si.scaleX, top + image.getHeight() * si.scaleY);
				canvas.drawBitmap(image, null, dest, paint);
				image.recycle();
			}
		}
	}

	public static void drawPens(Canvas canvas, List pens) {
		if (pens == null) return;
		for (Object o : pens) {
			AbxEditPenMarker pen = (AbxEditPenMarker) o;
			if (pen == null || pen.getStrokes().size() < 1) continue;
			pen.drawSmoothed(canvas, 0, 0, 1f, true);
		}
	}

	/**
	 * Each text's committed text (title) is drawn with its baseline at its origin, in its font,
	 * colour and size.
	 */
	public static void drawTexts(Canvas canvas, List texts, Context context) {
		if (texts == null) return;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setStyle(Paint.Style.FILL);
		for (Object o : texts) {
			TextStyle ti = (TextStyle) o;
			if (ti == null || ti.origin == null) continue;
			String text = ti.title;
			if (text == null || text.equals("")) continue;
			paint.setColor(ti.getFontSpec().color);
			paint.setTextSize(ti.getFontSpec().size);
			paint.setTypeface(ti.getTypeface(context));
			canvas.drawText(text, ti.origin.x, ti.origin.y, paint);
		}
	}
}
