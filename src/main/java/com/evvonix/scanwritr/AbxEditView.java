package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import app.scan.core.FontSettings;
import app.scan.core.TextStyle;
import app.export.DocumentExporter;
import app.res.ColorRes;
import app.res.StringResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit overlay view for the document editor. Coordinates with the zoomable image view
 * to render text, pens, signatures and interactions for the currently selected page.
 */
public class AbxEditView extends AppCompatEditText {

	/** Android context for resources and system services. */
	public Context context = null;
	/** Text elements placed on the document for the current page. */
	public List<TextStyle> textItems = new ArrayList<>();
	/** Zoomable image view that renders the page and manages transformations. */
	public Object zoomView = null;
	/** Activity that owns this view and coordinates UI updates. */
	public DocumentEditActivity activity = null;
	/** Timestamp of the last signature move. */
	public long lastMoveTime = SystemClock.elapsedRealtime();
	/** Set to scroll the edited text into view on the next draw. */
	public boolean pendingRedraw = false;
	/** Flag indicating a pen/highlight stroke is in progress. */
	public boolean penInProgress = false;
	/** Suspends drawing of the overlay. */
	public boolean drawingSuspended = false;
	/** True when caret is at the end of the text. */
	public boolean caretAtEnd = true;
	/** True when text should render in bold. */
	public boolean textBold;
	/** True when text should render in italics. */
	public boolean textItalic;
	/** Paint reused for measuring and drawing text. */
	public Paint textPaint = new Paint();
	/** Paint for guide lines; set up but not drawn. */
	public Paint guidePaint = new Paint();
	/** Paint for hover previews; set up but not drawn. */
	public Paint hoverPaint = new Paint();
	/** Scale applied to text when rendering on the canvas. */
	public float textScale = 1;
	/** Default pen color stored for new pen strokes. */
	public int penColor = AbxEditPenMarker.BLACK_COLOR;
	/** Default highlighter color stored for new highlighter strokes. */
	public int highlighterColor = AbxEditPenMarker.HIGHLIGHTER_COLOR;
	/** Last-used ink pen width (-1 = not set). */
	public int penWidth = -1;
	/** Last-used highlighter width (-1 = not set). */
	public int highlighterWidth = -1;
	/**
	 * The active interaction mode for the edit view.
	 *<br>0 = Normal Mode
	 *<br>1 = Text Entry Mode
	 *<br>2 = Text Editing Mode
	 *<br>3 = Pen Drawing Mode
	 *<br>4 = Erase Mode
	 */
	public int mode = 0;
	/** Index of the currently selected text element, or -1. */
	public int selectedTextIndex = -1;
	/** Index of the text element being edited, or -1. */
	public int editingTextIndex = -1;
	/** Paint used to draw the text caret. */
	public Paint caretPaint = new Paint();
	/** True while an active text drag gesture is in progress. */
	public boolean movingText = false;
	/** True while an active pen stroke drag gesture is in progress. */
	public boolean movingPen = false;
	/** True while an active signature move gesture is in progress. */
	public boolean movingSignature = false;
	/** View's width in pixels. */
	public int viewWidth;
	/** View's height in pixels. */
	public int viewHeight;
	/** Page width. */
	public long pageWidth;
	/** Page height. */
	public long pageHeight;
	/** Horizontal distance from the moving item's origin to the touch point. */
	public int dragOffsetX;
	/** Vertical distance from the moving item's origin to the touch point. */
	public int dragOffsetY;
	/** Fill paint used to draw selection highlights around elements. */
	public Paint selectionFill = new Paint();
	/** Stroke paint used to outline selected elements. */
	public Paint selectionStroke = new Paint();
	/** Collection of pen and highlighter marker paths. */
	public List<AbxEditPenMarker> penMarkers = new ArrayList<>();
	/** Index of the currently selected pen marker, or -1. */
	public int selectedPenIndex = -1;
	/** True when the active pen stroke uses highlighter ink. */
	public boolean highlightMode = false;
	/** Erased path count kept when the last erase mode ended. */
	public int erasedCount = 0;
	/** Signature images placed on the current page. */
	public List<SignatureImage> signatures = new ArrayList<>();
	/** Index of the currently selected signature, or -1. */
	public int selectedSignatureIndex = -1;
	/** Controller for propagating text changes back to the model. */
	public TextChangeWatcher textWatcher = new TextChangeWatcher(this);
	/** Font family for text. */
	public String fontFamily = "Sans Serif";
	/** Font color for text entry. */
	public int fontColor = Color.rgb(0, 0, 0);
	/** Font size for text. */
	public int fontSize = -1;
	/** Font family saved when editing began. */
	public String pendingFamily = fontFamily;
	/** Font color saved when editing began. */
	public int pendingColor = fontColor;
	/** Bold flag saved when editing began. */
	public boolean pendingBold = textBold;
	/** Italic flag saved when editing began. */
	public boolean pendingItalic = textItalic;
	/** Font size saved when editing began. */
	public int pendingSize = -1;
	public Paint extraPaint = new Paint();
	public boolean bitmapReady = false;
	public Bitmap cachedBitmap = null;
	public Object bitmapLock = new Object();
	public Bitmap[] bitmapBuffers = new Bitmap[2];
	public int bitmapIndex = -1;
	public Object drawLock = new Object();
	public Object renderLock = new Object();
	public Rect sourceRect = new Rect(0, 0, 1, 1);
	public RectF targetRect = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
	/** Last canvas size seen by onDraw. */
	public int canvasWidth;
	public int canvasHeight;
	public Rect clipRect = new Rect(0, 0, 1, 1);
	public Rect dirtyRect = new Rect(0, 0, 1, 1);
	/** Position of the last touch-down. */
	public int touchStartX;
	public int touchStartY;
	/** Last gesture handled, to skip repeated handling. */
	public float downX = -1;
	public float downY = -1;
	public float lastTouchX = -1;
	public float lastTouchY = -1;
	/** Caret visibility, toggled by the blink thread. */
	public boolean cursorBlink = false;
	public ScaleGestureDetector mScaleDetector;
	/** Thread currently blinking the caret, or null. */
	private Thread blinkThread = null;

	public AbxEditView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		initPaints();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	private Matrix getZoomableViewMatrix()
	{
		// The cast must match the zoom view class chosen by AppUtils.isOldAndroid, and zoomView
		// must already be set.
		if(AppUtils.isOldAndroid())
			return ((AbxZoomableImageViewWithBugFix)zoomView).matrix;
		else
			return ((AbxZoomableImageViewNormal)zoomView).imageMatrix;
	}

	private void setLockToolbar(boolean lock)
	{
		try {
			if(activity != null) activity.setBusy(lock);
		} catch (Throwable t) { AppUtils.logError(t); }
	}

	/**
	 * Removes text items whose text is blank.
	 */
	public void removeEmptyTexts() {
		// The loop walks backwards so that removing an item does not shift items still to be
		// checked.
		for (int i = textItems.size() - 1; i >= 0; i--) {
			TextStyle item = textItems.get(i);
			if (item.title.trim().equals("")) textItems.remove(i);
		}
	}

	/**
	 * Deletes whichever text, pen or signature is selected.
	 */
	public void deleteSelected() {
		if (selectedTextIndex > -1) {
			deleteText();
		} else if (selectedPenIndex > -1) {
			deletePen();
		} else if (selectedSignatureIndex > -1) {
			deleteSignature();
		}
	}

	/**
	 * Sets up paints, the text watcher and the newline filter.
	 */
	public final void initPaints() {

		super.addTextChangedListener(textWatcher);

		// set default font
		fontFamily = "Sans Serif";

		// selection boxes
		selectionFill.setStyle(Paint.Style.FILL);
		selectionFill.setColor(AppUtils.getColorRes(context, ColorRes.generalTint));
		// Alpha 50 out of 255 keeps the selection fill translucent over the content.
		selectionFill.setAlpha(50);

		selectionStroke.setStyle(Paint.Style.STROKE);
		selectionStroke.setColor(AppUtils.getColorRes(context, ColorRes.generalTint));
		selectionStroke.setStrokeWidth(AppUtils.dpToPx(context, 2));
		selectionStroke.setStrokeCap(Paint.Cap.ROUND);
		selectionStroke.setAntiAlias(true);

		caretPaint.setStyle(Paint.Style.STROKE);
		caretPaint.setColor(Color.BLACK);
		caretPaint.setStrokeWidth(AppUtils.dpToPx(context, 2));
		caretPaint.setStrokeCap(Paint.Cap.ROUND);
		caretPaint.setAntiAlias(true);

		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setColor(Color.argb(50, 51, 213, 229));
		guidePaint.setStrokeWidth(AppUtils.dpToPx(context, 2));
		guidePaint.setStrokeCap(Paint.Cap.ROUND);
		guidePaint.setStrokeJoin(Paint.Join.ROUND);
		guidePaint.setAntiAlias(true);

		hoverPaint.setStyle(Paint.Style.FILL);
		hoverPaint.setColor(Color.argb(10, 51, 213, 229));
		hoverPaint.setAntiAlias(true);

		// a typed line break starts a new text item below instead
		final InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter() {
			@Override
			public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
				// Only an insertion that is exactly one line break is caught; it is dropped and a
				// new line item is started. Returning null keeps any other input unchanged, so
				// pasted text with embedded line breaks passes through.
				if (String.valueOf(source.subSequence(start, end)).equals("\r\n") || String.valueOf(source.subSequence(start, end)).equals("\n") || String.valueOf(source.subSequence(start, end)).equals("\r")) {
					splitTextAtNewline();
					return "";
				}
				return null;
			}
		};
		setFilters(filters);
	}

	/**
	 * Measures the width of a substring for caret placement.
	 * @param text full text string
	 * @param idx character index
	 * @return width in pixels
	 */
	public final float measureTextPrefix(String text, int idx) {

		try {

			// An index outside 0..length measures the whole string. -1 is returned on error.
			if (idx < 0 || idx > text.length()) return textPaint.measureText(text);

			return textPaint.measureText(text, 0, idx);

		} catch (Throwable e) {
			AppUtils.logError(e);
			return -1;
		}

	}

	/**
	 * Watches edit box changes and applies them to the active text element.
	 */
	public class TextChangeWatcher implements TextWatcher {

		public AbxEditView owner;

		public TextChangeWatcher(AbxEditView owner) {
			this.owner = owner;
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int before, int after) {
			Log.i("beforeTextChanged", "Sequence: " + sequence + " start: " + start + " count: " + before + " after: " + after);
		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			Log.i("onTextChanged", "Sequence: " + sequence + " start: " + start + " count: " + count);
		}

		@Override
		public void afterTextChanged(Editable text) {
			// Edits reach the item only in text editing mode, so setText calls made in any other
			// mode leave the items alone.
			if (owner != null && owner.mode == 2) {
				Log.i("afterTextChanged", "Sequence: " + text + " editing: " + textItems.get(selectedTextIndex).text);
				TextStyle ti = textItems.get(selectedTextIndex);
				// The live text goes to text, not title. title is written only when editing is
				// committed.
				ti.text = text.toString();
				requestRedraw();
			}
		}

	}

	/**
	 * Starts a background thread that blinks the text cursor while text is edited.
	 */
	public void startCursorBlink() {

		if (blinkThread != null) blinkThread.interrupt();
		blinkThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				while (!Thread.currentThread().isInterrupted()) {
					try {
						// The caret toggles twice a second while an item is being edited. The
						// redraw is posted to the UI thread because views may only be touched
						// there.
						Thread.sleep(500);
					} catch (InterruptedException t) {
						return;
					}
					if (editingTextIndex > -1) {
						cursorBlink = !cursorBlink;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								activity.editView.invalidate();
							}
						});
					}
				}
			}
		});
		blinkThread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (blinkThread != null) {
			blinkThread.interrupt();
			blinkThread = null;
		}
	}

	/**
	 * Requests a page refresh that scrolls the edited text into view.
	 */
	public final void requestRedraw() {
		// Only text entry and editing modes scroll. drawSelectedText consumes the flag once and
		// then calls scrollToCaret.
		if (mode != 1 && mode != 2) return;
		pendingRedraw = true;
		activity.updateSelectionHandlesState(true);
	}

	/**
	 * Called when the edit view's size changed.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		// save view's width and height for repositioning
		this.viewWidth = w;
		this.viewHeight = h;

		// redraw for resize if needed
		if (mode == 1 || mode == 2) requestRedraw();
	}

	/**
	 * Handles drawing the overlay onto the canvas.
	 */
	@Override
	public void onDraw(Canvas canvas) {

		if(activity == null)
		{
			return;
		}

		try
		{

			long t = activity.getPageTime();

			// Nothing is drawn until the zoom view reports that its page is ready.
			if (!(AppUtils.isOldAndroid()
							? ((AbxZoomableImageViewWithBugFix)zoomView).isDirtyAndLoaded()
							: ((AbxZoomableImageViewNormal)zoomView).isImageShown()
			)) return;
			if (zoomView == null || drawingSuspended) return;

			// A canvas of a new size is only recorded, and a page refresh is requested. This frame
			// draws nothing, and drawing resumes on the next pass at the new size.
			if (canvasWidth != canvas.getWidth() || canvasHeight != canvas.getHeight())
			{
				canvasWidth = canvas.getWidth();
				canvasHeight = canvas.getHeight();
				if(activity!= null) activity.updateSelectionHandlesState(true);
				return;
			}

			Matrix m = activity.getImageMatrix();
			if (m == null) return;
			float[] mv = new float[9];
			m.getValues(mv);
			// Only the X scale is read. The overlay treats the page as equally scaled on both axes
			// and uses this value for y as well.
			float scaleX = mv[Matrix.MSCALE_X]; // The zoom scale
			float imgViewOffsetX = mv[Matrix.MTRANS_X]; // The X offset
			float imgViewOffsetY = mv[Matrix.MTRANS_Y]; // The Y offset

			// draw signature images first
			drawSignatures(canvas, scaleX, imgViewOffsetX, imgViewOffsetY, false);
			drawPens(canvas, scaleX, imgViewOffsetX, imgViewOffsetY, false);
			drawTexts(canvas, scaleX, imgViewOffsetX, imgViewOffsetY);

			// Selection outlines and the caret are drawn after all content so they stay on top.
			drawSelectedText(canvas, scaleX, imgViewOffsetX, imgViewOffsetY);

			drawSelectedSignature(canvas, scaleX, imgViewOffsetX, imgViewOffsetY);
			drawSelectedPen(canvas, scaleX, imgViewOffsetX, imgViewOffsetY);

			drawCaret(canvas, scaleX, imgViewOffsetX, imgViewOffsetY);

			if (activity != null) {
				activity.setPageTime(t);
			}

		}
		catch(Throwable t)
		{
			AppUtils.logError(t);
		}

	}

	/**
	 * Handles touch input, delegating to pen, text, selection, and scaling gestures.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {

		if (zoomView == null) return false;

		// The scale detector sees every event first. While a pinch is in progress the event goes
		// only to the zoom view, so no item is moved or drawn on during a zoom.
		mScaleDetector.onTouchEvent(e);

		if (mScaleDetector.isInProgress()) {

			if (AppUtils.isOldAndroid())
				((AbxZoomableImageViewWithBugFix)zoomView).dispatchTouchEvent(e);
			else
				((AbxZoomableImageViewNormal)zoomView).dispatchTouchEvent(e);

			invalidate();

			return true;
		}

		boolean passthru = false;

		int x = 0;
		int y = 0;

		int action = e.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
			case MotionEvent.ACTION_DOWN: {

				y = (int) e.getY();
				x = (int) e.getX();

				touchStartX = x;
				touchStartY = y;

				// A drag starts only in normal mode, and only when the touch lands on the item
				// that is already selected. A first touch on an unselected item just selects it on
				// release.
				movingText = findTextHit(x, y, selectedTextIndex) == selectedTextIndex && selectedTextIndex != -1 && mode == 0;
				movingPen = findPenPreferred(x, y, selectedPenIndex) == selectedPenIndex && selectedPenIndex != -1 && mode == 0;
				movingSignature = findSignaturePreferred(x, y, selectedSignatureIndex) == selectedSignatureIndex && selectedSignatureIndex != -1 && mode == 0;

				if (movingText) {

					Point p = toViewPoint(textItems.get(selectedTextIndex).origin);

					// The grab offset keeps the item's origin at the same distance from the finger
					// during the drag, so the item does not jump to the touch point.
					dragOffsetX = x - p.x;
					dragOffsetY = y - p.y;

				} else if (movingPen) {

					Point p = toViewPoint(penMarkers.get(selectedPenIndex).getOrigin());

					dragOffsetX = x - p.x;
					dragOffsetY = y - p.y;

				} else if (movingSignature) {

					Point p = toViewPoint(signatures.get(selectedSignatureIndex).offset);

					dragOffsetX = x - p.x;
					dragOffsetY = y - p.y;

				} else if (mode == 3) { // Start item

					// pen tool

					Matrix m = getZoomableViewMatrix();
					float[] mv = new float[9];
					m.getValues(mv);
					float scaleX = mv[Matrix.MSCALE_X];

					// While a pen session is open, further touches add strokes to the last marker
					// instead of creating a new one. startPen and startHighlighter close the
					// session.
					if (penInProgress && penMarkers.size() >= 1) {
						AbxEditPenMarker marker = penMarkers.get(penMarkers.size() - 1);
						marker.addStroke();
					} else {
						// Without a remembered width, the width comes from the view height in page
						// units, so a new stroke looks the same on screen at any zoom. A view
						// height of 2000 at scale 2 gives 2000 / 100 / 2 = 10 for a pen and 2000 /
						// 20 / 2 = 50 for a highlighter.
						int w = highlightMode && highlighterWidth > -1
							? highlighterWidth
							: !highlightMode && penWidth > -1
							? penWidth
							: (int)(this.viewHeight / (highlightMode ? 20.0F : 100.0F) / scaleX)
						;
						penInProgress = true;
						AbxEditPenMarker marker = new AbxEditPenMarker(highlightMode, w, penColorFor(highlightMode));
						penMarkers.add(marker);
					}

					Point op = toCanvasPoint(new Point(x, y));
					AbxEditPenMarker marker = penMarkers.get(penMarkers.size() - 1);
					marker.addPoint(op.x, op.y);

				} else if (mode == 4) { // Start erase path

					// erase tool

					Matrix m = getZoomableViewMatrix();
					float[] mv = new float[9];
					m.getValues(mv);
					float scaleX = mv[Matrix.MSCALE_X];

					float erase_divisor = 20f;

					// The eraser size is the view height / 20 in page units, so 2000 px at scale 2
					// gives 50.
					int eraseSize = (int)(this.viewHeight / erase_divisor / scaleX);
					if (AppUtils.isOldAndroid()) ((AbxZoomableImageViewWithBugFix)zoomView).beginPath(x, y, eraseSize);
					else ((AbxZoomableImageViewNormal)zoomView).beginErasePath(x, y, eraseSize);

				} else {

					passthru = true;

				}

				break;
			}

			// some devices deliver ACTION_POINTER_UP instead of ACTION_UP
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {

				y = (int) e.getY();
				x = (int) e.getX();

				int py = y - dragOffsetY;
				int px = x - dragOffsetX;

				// Pen markers get their origin on every move, so the release only clears the flag.
				// Text and signatures get a final move here.
				if (movingText) {

					movingText = false;
					moveTextPosition(selectedTextIndex, px, py, true);

				}

				if (movingPen) {

					movingPen = false;
					invalidate();

				}

				if (movingSignature) {

					movingSignature = false;
					// The final position goes through moveSignatureTo with commit set, which
					// always updates lastMoveTime.
					Point pp = toCanvasPoint(new Point(px, py));
					moveSignatureTo(selectedSignatureIndex, pp, true);
					invalidate();

				}

				// refresh image view
				requestZoomRender();

				// perform tap
				handleGesture(touchStartX, touchStartY, e.getX(), e.getY(), true);

				// hide cursor when not editing
				if (mode != 2) setCursorVisible(false);

				// Release events always reach the zoom view too.
				passthru = true;

				break;
			}
			case MotionEvent.ACTION_MOVE: {

				y = (int) e.getY();
				x = (int) e.getX();

				int py = y - dragOffsetY;
				int px = x - dragOffsetX;

				// Each drag or draw branch breaks out before passthru is set. This way the zoom
				// view does not pan the page under a moving item, a pen stroke or the eraser.
				if (movingText) {
					moveTextTo(selectedTextIndex, px, py);
					if (activity != null) activity.markDirty();
					break;
				}

				if (movingPen) {
					AbxEditPenMarker marker = penMarkers.get(selectedPenIndex);
					marker.setOrigin(toCanvasPoint(new Point(px, py)));
					if (activity != null) activity.markDirty();
					break;
				}

				if (movingSignature) {
					Point p = toCanvasPoint(new Point(px, py));
					moveSignature(selectedSignatureIndex, p);
					requestZoomRender();
					if (activity != null) activity.markDirty();
					break;
				}

				if (mode == 3 && penMarkers.size() > 0) {

					// draw
					Point op = toCanvasPoint(new Point(x, y));
					AbxEditPenMarker marker = penMarkers.get(penMarkers.size() - 1);
					marker.addPoint(op.x, op.y);

					break;
				}

				if (mode == 4) {

					// erase
					Point op = toCanvasPoint(new Point(x, y));
					if (AppUtils.isOldAndroid()) ((AbxZoomableImageViewWithBugFix)zoomView).extendPath(op.x, op.y);
					else ((AbxZoomableImageViewNormal)zoomView).addErasePoint(op.x, op.y);
					requestZoomRender();

					break;
				}

				passthru = true;

				break;
			}
			default:

				passthru = true;

				break;
		}

		// The overlay is invalidated after every event, handled or not.
		invalidate();

		if (passthru) {

			if (AppUtils.isOldAndroid()) ((AbxZoomableImageViewWithBugFix)zoomView).dispatchTouchEvent(e);
			else ((AbxZoomableImageViewNormal)zoomView).dispatchTouchEvent(e);

			// Events passed on to the zoom view also move focus back to this view.
			requestFocus();

		}

		// The event is always consumed, and the zoom view only gets what is passed on to it
		// explicitly.
		return true;
	}

	public Point toViewPoint(Point p) {
		// Without a zoom view, the same point object is returned unchanged.
		if (zoomView == null) return p;
		Matrix m = getZoomableViewMatrix();
		float[] mv = new float[9];
		m.getValues(mv);
		float scaleX = mv[0];
		float offsetX = mv[2];
		float offsetY = mv[5];
		Point r = new Point();
		// view = offset + page * scale on each axis. With scale 2 and offset (100, 50), the page
		// point (10, 20) becomes (120, 90). Results are truncated to whole pixels.
		r.x = (int) (offsetX + ((float) p.x * scaleX));
		r.y = (int) (offsetY + ((float) p.y * scaleX));
		return r;
	}

	public Point toCanvasPoint(Point p) {
		if (zoomView == null) return p;
		Matrix m = getZoomableViewMatrix();
		float[] mv = new float[9];
		m.getValues(mv);
		float scaleX = mv[0];
		float offsetX = mv[2];
		float offsetY = mv[5];
		Point r = new Point();
		// This is the inverse of toViewPoint: (120, 90) with scale 2 and offset (100, 50) gives
		// back (10, 20). Because of truncation, a round trip can be off by one unit.
		r.x = (int) ((p.x - offsetX) / scaleX);
		r.y = (int) ((p.y - offsetY) / scaleX);
		return r;
	}

	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// No scaling is done here. The detector is only used to tell that a pinch is in
			// progress, and the zoom view handles the pinch.
			return false;

		}

	}

	public final void scrollZoomView(float x, float y) {
		if (AppUtils.isOldAndroid()) ((AbxZoomableImageViewWithBugFix)zoomView).setTranslation(x, y);
		else ((AbxZoomableImageViewNormal)zoomView).setTranslation(x, y);
	}

	/**
	 * Handles a tap: selects or creates text, toggles caret, or clears selection.
	 */
	public void handleTap(float down_x, float down_y, float x, float y) {
		handleGesture(down_x, down_y, x, y, false);
	}

	public void handleGesture(float down_x, float down_y, float x, float y, Boolean notify) {

		boolean tapped = false;

		// A gesture with the same down and up coordinates as the last one handled is ignored, so a
		// gesture reported twice acts only once.
		if (down_x == downX && down_y == downY && x == lastTouchX && y == lastTouchY) { // same gesture as last time
			return;
		} else {
			downX = down_x;
			downY = down_y;
			lastTouchX = x;
			lastTouchY = y;
		}


		// A tap is a gesture that moved less than 10 px on both axes.
		int tapThreshold = 10;
		if (Math.abs(down_x - x) < tapThreshold && Math.abs(down_y - y) < tapThreshold) tapped = true;


		if (tapped) {

			if (mode == 1) { // Text entry mode
				// add a text at finger position
				if (tapped) {
					createTextAt((int) x, (int) y);
				}
			} else if (mode == 2) { // already in text mode
				if (tapped) {
					showKeyboard();
				}
				// If placing the caret throws, the caret goes to the end of the text instead.
				try {
					caretAtEnd = false;
					super.setSelection(caretIndexAt((int) x, (int) y));
				} catch (Throwable t) {
					caretAtEnd = true;
					super.setSelection(this.getText().length());
				}
			} else if (mode == 0) { // no selection mode

				// Hits are tried in the order text, pen, signature, so text wins when items
				// overlap.
				int idx;
				idx = findTextHit((int) x, (int) y, selectedTextIndex);
				if (idx > -1) {
					// clearSelections runs between lock and unlock, so the deselect callbacks it
					// triggers reach the activity while the toolbar is locked.
					setLockToolbar(true);
					clearSelections();
					setLockToolbar(false);
					selectText(idx);
					invalidate();
					return;
				}
				idx = findPenPreferred((int) x, (int) y, selectedPenIndex);
				if (idx > -1) {
					setLockToolbar(true);
					clearSelections();
					setLockToolbar(false);
					selectPen(idx);
					invalidate();
					return;
				}
				idx = findSignaturePreferred((int) x, (int) y, selectedSignatureIndex);
				if (idx > -1) {
					setLockToolbar(true);
					clearSelections();
					setLockToolbar(false);
					selectSignature(idx);
					invalidate();
					return;
				}
				// Nothing was hit, so every selection is cleared. When notify is set, the activity
				// learns whether anything had been selected.
				Boolean cleared = clearSelections();
				if (notify) notifyToolbar(cleared);

			}
		}
	}

	/**
	 * Notifies the activity of a tap that hit nothing.
	 * @param cleared whether a selection was cleared
	 */
	public final void notifyToolbar(boolean cleared) {
		try {
			if (activity != null) activity.onEditorIdle(cleared);
		} catch (Throwable t) { AppUtils.logError(t); }

	}

	/**
	 * Scrolls the page so the selected text is in view.
	 */
	public void scrollToCaret() {
		if (selectedTextIndex < 0) return;
		Matrix m = getZoomableViewMatrix();
		float[] mv = new float[9];
		m.getValues(mv);
		float scaleX = mv[0];
		float offsetX = mv[2];
		float offsetY = mv[5];
		Rect pr = textItems.get(selectedTextIndex).boundsRect;
		// A missing or empty boundsRect falls back to paddingRect.
		if (pr == null || pr.width() < 1) pr = textItems.get(selectedTextIndex).paddingRect;
		// The target point lies half a line height to the right of the box. When it is off screen
		// horizontally, the page is shifted to put it at the view centre: rx 1300 in a 1000 px
		// view moves offsetX 800 to the left.
		float rx = offsetX + (pr.right + pr.height() / 2) * scaleX;
		float ry = offsetY + (pr.top + (pr.height() / 2)) * scaleX;
		float rt = offsetY + pr.top * scaleX;
		float rb = offsetY + pr.bottom * scaleX;
		if (rx < 0 || rx > viewWidth) {
			offsetX -= rx - viewWidth / 2;
			scrollZoomView(offsetX, offsetY);
		}
		// When the top or bottom of the box is off screen, the box's vertical middle is moved to
		// the view centre, keeping any horizontal shift just made.
		if (rt < 0 || rt > viewHeight || rb < 0 || rb > viewHeight) {
			scrollZoomView(offsetX, offsetY - (ry - viewHeight / 2));
		}
		if (activity != null) activity.updateSelectionHandlesState(true);
	}

	/**
	 * Hides the on-screen keyboard.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	/**
	 * Starts a new empty text item at the given view position and begins editing it.
	 */
	public final void createTextAt(int x, int y) {
		caretAtEnd = true;
		TextStyle nt = new TextStyle();
		nt.setColor(fontColor);
		// An unset font size defaults to a thirtieth of the page height, so a page 3000 high gives
		// 100.
		if (fontSize == -1) fontSize = (int) (pageHeight / 30.0F);
		nt.setSize(fontSize);
		// The tap point becomes the text origin in page units, which drawTexts uses as the start
		// of the baseline.
		Point p = toCanvasPoint(new Point(x, y));
		nt.origin = new Point(p.x, p.y);
		nt.title = "";
		nt.setFamily(fontFamily);
		nt.setBold(textBold);
		nt.setItalic(textItalic);
		addText(nt);
		editingTextIndex = selectedTextIndex = textItems.size() - 1;
		showKeyboard();
		// The box is cleared before mode becomes 2, so the watcher does not copy the clearing into
		// any item.
		super.setText("");
		mode = 2;
		activity.startTypingNewText(null);
	}

	public void startTextEntry() {
		Toast.makeText(context, context.getResources().getString(StringResources.tap_to_write), Toast.LENGTH_SHORT).show();

		super.setText("");
		mode = 1;
	}

	public void resumeDrawing() {
		drawingSuspended = false;
	}

	public void commitText() {
		commitEditingText(true);
		if (activity != null) activity.markDirty();
	}

	/**
	 * Re-enters edit mode for the selected text element.
	 */
	public void editSelectedText() {
		if (selectedTextIndex == -1) return;
		caretAtEnd = true;
		TextStyle ti = textItems.get(selectedTextIndex);
		fontColor = ti.getFontSpec().color;
		fontSize = ti.getFontSpec().size;
		fontFamily = ti.getFontSpec().family;
		textBold = ti.getFontSpec().bold;
		textItalic = ti.getFontSpec().italic;
		// The font is saved here so exitTextMode can write it back, undoing changes made while
		// editing.
		pendingColor = fontColor;
		pendingSize = fontSize;
		pendingFamily = fontFamily;
		pendingBold = textBold;
		pendingItalic = textItalic;
		editingTextIndex = selectedTextIndex;
		// text is preset to title, and the box is filled before mode becomes 2. The watcher
		// therefore ignores the fill, and the live text starts out equal to the title.
		ti.text = ti.title;
		showKeyboard();
		super.setText(ti.title);
		super.setSelection(ti.title.length());
		mode = 2;
		invalidate();
	}

	/**
	 * Determines which character index is under the touch position.
	 * @param x touch x
	 * @param y touch y
	 * @return caret index or text length on miss
	 */
	public final int caretIndexAt(int x, int y) {

		try {

			// The selected item accepts touches up to 20 dp outside its box. A touch farther away,
			// or any touch outside editing mode, leaves the caret at the end.
			int slop = AppUtils.dpToPx(activity, 20);

			// don't change selection if touch missed text
			boolean miss = selectedTextIndex == -1 || mode != 2;
			miss = findTextWithSlop(x, y, selectedTextIndex, slop) != selectedTextIndex ? true : miss;
			if (miss) {
				caretAtEnd = true;
				return getText().length();
			}

			Matrix m = getZoomableViewMatrix();
			float[] mv = new float[9];
			m.getValues(mv);
			float scaleX = mv[0];
			float offsetX = mv[2];

			String s = getText().toString();
			int left = (textItems.get(selectedTextIndex).paddingRect.left);
			TextStyle sel = textItems.get(selectedTextIndex);
			textPaint.setTypeface(sel.getTypeface(context));
			float selSize = sel.getFontSpec().size;
			float selScale = 1;
			if (selSize < 300) {
				textPaint.setTextSize(selSize);
			} else {
				textPaint.setTextSize(300);
				selScale = selSize / 300.0F;
			}
			// This returns the first index whose prefix ends to the right of the touch. With
			// 10-unit characters, scale 1, zero offset and a left edge of 0, a touch at x = 25
			// lies in the third character and returns 3, which puts the caret after that
			// character. A touch left of the text returns 0.
			for (int i = 0; i < getText().length(); i++) {
				String next = s.substring(0, i);
				float width = textPaint.measureText(next) * selScale;
				int rx = (int) ((int) ((left + width) * scaleX) + offsetX);
				if (rx > x) {
					caretAtEnd = false;
					return i;
				}
			}

			caretAtEnd = true;
			return getText().length();

		} catch (Throwable t) {
			AppUtils.logError(t);
			caretAtEnd = true;
			return getText().length();
		}

	}

	/**
	 * Removes the currently selected text element.
	 */
	public void deleteText() {
		try {
			if (selectedTextIndex < 0) return;
			if (selectedTextIndex >= textItems.size()) return;
			textItems.remove(selectedTextIndex);
			selectedTextIndex = -1;
			if (activity != null) {
				AppUtils.sendTracking(activity.getApplication(), activity.getApplicationContext(), "P036");
				activity.showMainToolbar();
				activity.markDirty();
			}
			AppUtils.sendAnalyticsEvent("edit", "remove", "text", null);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	/**
	 * Removes the currently selected pen or highlighter marker.
	 */
	public void deletePen() {
		try {
			if (selectedPenIndex < 0) return;
			if (selectedPenIndex >= penMarkers.size()) return;
			// The marker kind is read before removal because it is needed for the tracking label.
			boolean square = penMarkers.get(selectedPenIndex).square;
			penMarkers.remove(selectedPenIndex);
			selectedPenIndex = -1;
			if (activity != null) {
				AppUtils.sendTracking(activity.getApplication(), activity.getApplicationContext(), "P051");
				activity.restoreMainToolbar();
				activity.markDirty();
			}
			AppUtils.sendAnalyticsEvent("edit", "remove", square ? "marker" : "pen", null);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	/**
	 * Removes the currently selected signature.
	 */
	public void deleteSignature() {
		try {
			if (selectedSignatureIndex < 0) return;
			if (selectedSignatureIndex >= signatures.size()) return;
			// The path is read before removal so the cached image can be dropped afterwards.
			String path = signatures.get(selectedSignatureIndex).path;
			signatures.remove(selectedSignatureIndex);
			selectedSignatureIndex = -1;
			if (activity != null) {
				AppUtils.sendTracking(
						activity.getApplication(),
						activity.getApplicationContext(),
						"P042");
				activity.showMainToolbarAgain();
				activity.markDirty();
			}
			removeSignatureImage(path);
			AppUtils.sendAnalyticsEvent("edit", "remove", "signature", null);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	/**
	 * Drops the zoom view's cached image for a signature file.
	 */
	public final void removeSignatureImage(String path) {
		if (AppUtils.isOldAndroid()) ((AbxZoomableImageViewWithBugFix)zoomView).markForRelease(path);
		else ((AbxZoomableImageViewNormal)zoomView).queueTextureRemoval(path);
	}

	/**
	 * De-selects the currently selected text element.
	 */
	public void deselectText() {
		selectedTextIndex = -1;
		if (activity != null) activity.showMainToolbar();
	}

	/**
	 * De-selects the currently selected pen marker.
	 */
	public void deselectPen() {
		selectedPenIndex = -1;
		if (activity != null) activity.restoreMainToolbar();
	}

	/**
	 * De-selects the currently selected signature.
	 */
	public void deselectSignature() {
		selectedSignatureIndex = -1;
		if (activity != null) activity.showMainToolbarAgain();
	}

	/**
	 * Clears any selected text, pen, or signature elements.
	 */
	public Boolean clearSelections() {
		try {
			// Returns true if anything was selected or being edited.
			Boolean changed = false;
			if (selectedTextIndex > -1) {
				deselectText();
				changed = true;
			}
			if (editingTextIndex > -1) {
				editingTextIndex = -1;
				changed = true;
			}
			if (selectedPenIndex > -1) {
				deselectPen();
				changed = true;
			}
			if (selectedSignatureIndex > -1) {
				deselectSignature();
				changed = true;
			}
			return changed;
		} catch (Throwable t) {
			AppUtils.logError(t);
			return false;
		}
	}

	/**
	 * Updates a text element's position.
	 */
	public final void moveTextTo(int index, int px, int py) {
		moveTextPosition(index, px, py, false);
	}

	/**
	 * Moves a text element to the given view position.
	 */
	public final void moveTextPosition(int index, int px, int py, boolean commit) {
		if (index < 0) return;
		if (index >= textItems.size()) return;
		Point p = toCanvasPoint(new Point(px, py));
		textItems.get(index).origin = new Point(p.x, p.y);
		invalidate();
	}

	/**
	 * Returns the current interaction mode.
	 * @return mode id
	 */
	public int getMode() {
		return mode;
	}

	public final void moveSignature(int index, Point p) {
		moveSignatureTo(index, p, false);
	}

	/**
	 * Moves a signature to a new canvas position.
	 * @param index signature index
	 * @param p new canvas point
	 * @param commit whether the move is finished
	 */
	public final void moveSignatureTo(int index, Point p, boolean commit) {
		if (index < 0) return;
		if (index >= signatures.size()) return;

		SignatureImage si = signatures.get(index);
		si.offset = new Point(p);
		// A signature in mode 2 with a pen marker has that marker marked dirty after every move.
		if (si.mode == 2 && si.penMarker != null) si.penMarker.markDirty();

		long t = SystemClock.elapsedRealtime();
		// lastMoveTime advances at most once per 100 ms while dragging, and always on the final
		// move.
		if (t > (lastMoveTime + 100) || commit) lastMoveTime = t;

		invalidate();
	}

	/**
	 * Grows or shrinks the selected signature, keeping its bottom-left corner in place.
	 * @param delta change of the scale factors
	 */
	public void scaleSelectedSignature(float delta) {
		try {
			if (selectedSignatureIndex < 0) return;
			SignatureImage si = signatures.get(selectedSignatureIndex);
			Rect before = si.getBounds();
			// Both scale factors stay at 0.1 or above.
			si.scaleX = Math.max(0.1F, si.scaleX + delta);
			si.scaleY = Math.max(0.1F, si.scaleY + delta);
			Rect after = si.getBounds();
			// The offset is shifted by the change in the left and bottom edges, so the bottom-left
			// corner stays in place. If the bottom moves from 300 to 340, the offset moves up by
			// 40.
			int dx = before.left - after.left;
			int dy = before.bottom - after.bottom;
			si.offset = new Point(si.offset.x + dx, si.offset.y + dy);
			if (si.mode == 2 && si.penMarker != null) si.penMarker.markDirty();
			if (activity != null) {
				activity.updateSelectionHandles();
				activity.markDirty();
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	/**
	 * Ends whatever mode is active, or clears the selection in normal mode.
	 */
	public void finishCurrentMode() {
		try {
			if (mode == 1) {
				exitTextMode();
			} else if (mode == 2) {
				commitText();
			} else if (mode == 3) {
				endPenMode();
			} else if (mode == 4) {
				endEraseMode();
			} else {
				clearSelections();
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	/**
	 * Draws the caret (if editing)
	 */
	public final void drawCaret(Canvas canvas, float overallScaleFactor, float offsetX, float offsetY)
	{

			// The caret is drawn only in the blink thread's visible phase, so it shows for 500 ms
			// and then hides for 500 ms.
			if(!(editingTextIndex>=0) || activity== null || !cursorBlink)
				return;

			if (textItems.size() <= editingTextIndex) {
				return;
			}
			Rect rect = textItems.get(editingTextIndex).boundsRect;
			int left;
			int right;
			int top;
			int bottom;
			// An empty item has zero width, so the caret is drawn at its left edge. Otherwise the
			// caret is drawn 2 px inside the right edge of boundsRect, which drawTexts cuts at the
			// caret position. Top and bottom are inset by 2 px.
			if((textItems.get(editingTextIndex)).text.equals(""))
			{
				// empty text: caret in the middle
				left = (int)offsetX + (int)((rect.left+rect.width()/2)*overallScaleFactor);
				right = (int)offsetX + (int)((rect.left+rect.width()/2)*overallScaleFactor);
				top = (int)offsetY +  (int)(rect.top*overallScaleFactor)+2;
				bottom = (int)offsetY +  (int)(rect.bottom*overallScaleFactor)-2;
			}
			else
			{
				left = (int)offsetX +  (int)(rect.right*overallScaleFactor)-2;
				right = (int)offsetX +  (int)(rect.right*overallScaleFactor)-2;
				top = (int)offsetY +  (int)(rect.top*overallScaleFactor)+2;
				bottom = (int)offsetY +  (int)(rect.bottom*overallScaleFactor)-2;
			}

			canvas.drawLine(left, top, right, bottom, caretPaint);

	}

	/**
	 * Draws all text elements and updates their bounds.
	 * @param canvas
	 * @param overallScaleFactor
	 * @param offsetX
	 * @param offsetY
	 */
	public final void drawTexts(
					Canvas canvas,
					float overallScaleFactor,
					float offsetX,
					float offsetY)
	{
		float textPreviewFontSizeMax = 300;
		if (textItems.size() < 1) return;
		for (int i = 0; i < textItems.size(); i++) {
			TextStyle ti = textItems.get(i);
			textPaint.setColor(ti.getFontSpec().color);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTypeface(ti.getTypeface(context));

			// Fonts of 300 or more are laid out at 300, and the canvas is scaled by textScale
			// instead, so a size of 600 draws at 300 with textScale 2. paddingRect stays in page
			// units because every measured width and metric is multiplied back by textScale.
			if (ti.getFontSpec().size < textPreviewFontSizeMax) {
				textPaint.setTextSize(ti.getFontSpec().size);
				textScale = 1;
			} else {
				textPaint.setTextSize(textPreviewFontSizeMax); // draw at max size
				textScale = ti.getFontSpec().size / textPreviewFontSizeMax;
			}

			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setDither(true);
			Point p = ti.origin;
			float x = p.x;
			float y = p.y;

			canvas.save();
			canvas.scale(overallScaleFactor * textScale, overallScaleFactor * textScale);

			// The item being edited shows its live text from the edit box, and the others show
			// their committed title.
			if (i == editingTextIndex)
			{
				ti.paddingRect.set(
								(int)(x),
								(int)(y + textPaint.ascent() * textScale),
								(int)(x + textPaint.measureText(ti.text) * textScale),
								(int)(y + textPaint.descent() * textScale)
				);
				// boundsRect marks where the caret sits. It spans the full text width when the
				// caret is at the end, and otherwise the width of the text before the selection
				// start.
				if (caretAtEnd) {
					ti.boundsRect.set(ti.paddingRect.left, ti.paddingRect.top, ti.paddingRect.right, ti.paddingRect.bottom);
				} else {
					float len = measureTextPrefix(ti.text, getSelectionStart());
					ti.boundsRect.set(ti.paddingRect.left, ti.paddingRect.top, ti.paddingRect.left + (int)(len * textScale), ti.paddingRect.bottom);
				}
				// The canvas is scaled by overallScaleFactor times textScale, so both the view
				// offset and the page position are divided back by that product. The glyphs then
				// land at offset + x * overallScaleFactor in view pixels.
				canvas.drawText(ti.text, offsetX / overallScaleFactor / textScale + x / textScale, offsetY / overallScaleFactor / textScale + y / textScale, textPaint);
			}
			else
			{
				ti.paddingRect.set(
								(int)(x),
								(int)(y + textPaint.ascent() * textScale),
								(int)(x + textPaint.measureText(ti.title) * textScale),
								(int)(y + textPaint.descent() * textScale)
				);
				if (caretAtEnd) {
					ti.boundsRect.set(ti.paddingRect.left, ti.paddingRect.top, ti.paddingRect.right, ti.paddingRect.bottom);
				} else {
					float len = measureTextPrefix(ti.title, getSelectionStart());
					ti.boundsRect.set(ti.paddingRect.left, ti.paddingRect.top, ti.paddingRect.left + (int)(len * textScale), ti.paddingRect.bottom);
				}
				canvas.drawText(ti.title, offsetX / overallScaleFactor / textScale + x / textScale, offsetY / overallScaleFactor / textScale + y / textScale, textPaint);
			} // end if

			canvas.restore();

		}
	}

	/**
	 * Draws a rectangle around selected text.
	 * @param canvas
	 * @param scaleX
	 * @param offsetX
	 * @param offsetY
	 */
	public final void drawSelectedText(Canvas canvas, float scaleX, float offsetX, float offsetY)
	{
		if (movingText) return;
		if (textItems.size() <= selectedTextIndex) return;
		if (selectedTextIndex > -1) {
			Rect r = textItems.get(selectedTextIndex).paddingRect;

			// The outline is padded by 5 view pixels on each side, and it is skipped while the
			// item is being dragged.
			Rect result = new Rect(
							(int)(scaleX * r.left + offsetX) - 5,
							(int)(scaleX * r.top + offsetY) - 5,
							(int)(scaleX * r.right + offsetX) + 5,
							(int)(scaleX * r.bottom + offsetY) + 5
			);

			canvas.drawRect(result, selectionFill);
			canvas.drawRect(result, selectionStroke);

			if (pendingRedraw) {
				pendingRedraw = false;
				scrollToCaret();
			}
		}
	}

	/**
	 * Draws a rectangle around selected signature.
	 * @param canvas
	 * @param scaleX
	 * @param offsetX
	 * @param offsetY
	 */
	public final void drawSelectedSignature(Canvas canvas, float scaleX, float offsetX, float offsetY)
	{
		if (movingSignature) return;
		if (selectedSignatureIndex > -1) {
			SignatureImage si = signatures.get(selectedSignatureIndex);
			Rect sr = si.getScaledRect((int) offsetX, (int) offsetY, scaleX);
			canvas.drawRect(sr, selectionFill);
			canvas.drawRect(sr, selectionStroke);
		}
	}

	/**
	 * Draws a rectangle around selected pen marker.
	 * @param canvas
	 * @param scaleX
	 * @param offsetX
	 * @param offsetY
	 */
	public final void drawSelectedPen(Canvas canvas, float scaleX, float offsetX, float offsetY) {
		if (movingPen) return;
		if (selectedPenIndex > -1) {
			AbxEditPenMarker am = penMarkers.get(selectedPenIndex);
			Rect sr = am.getPaddedBounds((int) offsetX, (int) offsetY, scaleX);
			canvas.drawRect(sr, selectionFill);
			canvas.drawRect(sr, selectionStroke);
		}
	}

	public final void drawPens(Canvas canvas, float scaleX, float offsetX, float offsetY, boolean finger) {
		for (int i = 0; i < penMarkers.size(); i++) {
			AbxEditPenMarker am = penMarkers.get(i);
			am.resetScale();
			canvas.save();
			// The canvas is translated to the page offset and scaled, so markers draw in page
			// units starting from origin 0.
			canvas.translate(offsetX, offsetY);
			canvas.scale(scaleX * am.scale, scaleX * am.scale);
			am.drawAll(canvas, 0, 0, 1f, selectionFill, selectionStroke, finger);
			canvas.restore();
		}
	}

	public final void drawSignatures(Canvas canvas, float scaleX, float offsetX, float offsetY, boolean finger) {

		AppUtils.dpToPx(context, 5);

		for (int i = 0; i < signatures.size(); i++) {

			SignatureImage si = signatures.get(i);

			// Only signatures in mode 2 are drawn by this overlay.
			if (si.mode == 2) {
				si.penMarker.updateScale(si.scaleX);
				canvas.save();
				canvas.translate(offsetX, offsetY);
				canvas.scale(scaleX * si.penMarker.scale, scaleX * si.penMarker.scale);
				si.drawPreview(canvas, 0, 0, 1f, finger);
				canvas.restore();
			}

		}

	}

	/**
	 * Tests to see if a tap occurred on a text element.
	 * @param x
	 * @param y
	 * @param preferredIndex
	 * @return
	 */
	public final int findTextHit(int x, int y, int preferredIndex) {
		return findTextWithSlop(x, y, preferredIndex, 0);
	}

	/**
	 * Returns the index of the text item touched at (x, y), or -1 if none.
	 * Checks the preferred index (previously selected) first, with its bounds grown by slop.
	 * Results depend on current scale transform.
	 */
	public final int findTextWithSlop(int x, int y, int preferredIndex, int slop) {

		if (zoomView == null) return -1;

		Matrix m = getZoomableViewMatrix();

		float[] mv = new float[9];

		m.getValues(mv);

		float scale = mv[Matrix.MSCALE_X];
		float offsetX = mv[Matrix.MTRANS_X];
		float offsetY = mv[Matrix.MTRANS_Y];

		// The selected item is tested first, with its box grown by slop, so it wins over items
		// drawn above it. Otherwise the topmost hit is returned.
		if (textItems.size() <= preferredIndex || preferredIndex < 0) return findTextAt(x, y);

		Rect bounds = textItems.get(preferredIndex).paddingRect;

		if (bounds.left * scale + offsetX - slop > x
		    || bounds.right * scale + offsetX + slop < x
		    || bounds.top * scale + offsetY - slop > y
		    || bounds.bottom * scale + offsetY + slop < y
		) return findTextAt(x, y);

		return preferredIndex;

	}

	/**
	 * Returns the index of the topmost text item touched at (x, y), or -1 if none.
	 * Results depend on current scale transform.
	 */
	public final int findTextAt(int x, int y) {

		if (zoomView == null) return -1;

		Matrix m = getZoomableViewMatrix();

		float[] mv = new float[9];

		m.getValues(mv);

		float scale = mv[Matrix.MSCALE_X];
		float offsetX = mv[Matrix.MTRANS_X];
		float offsetY = mv[Matrix.MTRANS_Y];

		Rect bounds;

		// The search runs from the end of the list, so the item drawn last, which is on top, wins.
		for (int i = textItems.size() - 1; i >= 0; i--) {

			bounds = textItems.get(i).paddingRect;

			if (bounds.left * scale + offsetX <= x
			    && bounds.right * scale + offsetX >= x
			    && bounds.top * scale + offsetY <= y
			    && bounds.bottom * scale + offsetY >= y) {

				return i;

			}

		}

		return -1;

	}

	public final int findPenAt(int x, int y) {

		if (zoomView == null) return -1;

		Matrix m = getZoomableViewMatrix();

		float[] mv = new float[9];

		m.getValues(mv);

		float scale = mv[Matrix.MSCALE_X];
		float offsetX = mv[Matrix.MTRANS_X];
		float offsetY = mv[Matrix.MTRANS_Y];

		for (int i = penMarkers.size() - 1; i >= 0; i--) {

			Rect bounds = penMarkers.get(i).getPaddedBounds((int) offsetX, (int) offsetY, scale);
			if (bounds.contains(x, y)) return i;

		}
		return -1;

	}

	public final int findPenPreferred(int x, int y, int preferredIndex) {

		if (zoomView == null) return -1;

		Matrix m = getZoomableViewMatrix();

		float[] mv = new float[9];

		m.getValues(mv);

		float scale = mv[Matrix.MSCALE_X];
		float offsetX = mv[Matrix.MTRANS_X];
		float offsetY = mv[Matrix.MTRANS_Y];

		// The selected marker wins when the touch is inside its padded bounds. Otherwise the
		// topmost marker under the touch is returned.
		if (penMarkers.size() <= preferredIndex || preferredIndex < 0) return findPenAt(x, y);

		Rect bounds = penMarkers.get(preferredIndex).getPaddedBounds((int) offsetX, (int) offsetY, scale);

		if (!bounds.contains(x, y)) return findPenAt(x, y);

		return preferredIndex;

	}


	public final int findSignatureAt(int x, int y) {

		if (zoomView == null) return -1;

		Matrix m = getZoomableViewMatrix();

		float[] mv = new float[9];

		m.getValues(mv);

		float scale = mv[Matrix.MSCALE_X];
		float offsetX = mv[Matrix.MTRANS_X];
		float offsetY = mv[Matrix.MTRANS_Y];

		for (int i = signatures.size() - 1; i >= 0; i--) {

			Rect bounds = signatures.get(i).getScaledRect((int) offsetX, (int) offsetY, scale);
			if (bounds.contains(x, y)) return i;

		}

		return -1;

	}

	public final int findSignaturePreferred(int x, int y, int preferredIndex) {

		if (zoomView == null) return -1;

		Matrix m = getZoomableViewMatrix();

		float[] mv = new float[9];

		m.getValues(mv);

		float scale = mv[Matrix.MSCALE_X];
		float offsetX = mv[Matrix.MTRANS_X];
		float offsetY = mv[Matrix.MTRANS_Y];

		// The selected signature wins when the touch is inside its bounds. Otherwise the topmost
		// signature under the touch is returned.
		if (signatures.size() <= preferredIndex || preferredIndex < 0) return findSignatureAt(x, y);

		Rect bounds = signatures.get(preferredIndex).getScaledRect((int) offsetX, (int) offsetY, scale);

		if (!bounds.contains(x, y)) return findSignatureAt(x, y);

		return preferredIndex;

	}

	/**
	 * Shows the soft keyboard if this view gets the focus.
	 */
	public void showKeyboard() {
		// The keyboard is shown only if this view actually took focus.
		if (requestFocus()) {
			InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Returns the currently applied font as a font settings object.
	 * @return font settings
	 */
	public FontSettings getCurrentFont() {
		return new FontSettings(fontColor, fontSize, fontFamily, textBold, textItalic);
	}

	public Typeface getDefaultTypeface() {
		return AppUtils.getTypeface(context, fontFamily, textBold, textItalic);
	}

	public void applyFont(int color, int size, String fontFamily, boolean bold, boolean italic) {
		this.fontColor = color;
		this.fontSize = size;
		this.fontFamily = fontFamily;
		this.textBold = bold;
		this.textItalic = italic;
		invalidate();
	}

	public final void selectText(int idx) {
		TextStyle ti = textItems.get(idx);
		applyFont(ti.getFontSpec().color, ti.getFontSpec().size, ti.getFontSpec().family, ti.getFontSpec().bold, ti.getFontSpec().italic);
		selectedTextIndex = idx;
		if (activity != null) {
			activity.showTextToolbar();
			activity.updateSelectionHandles();
		}
	}

	public final void selectPen(int idx) {
		try {
			selectedPenIndex = idx;
			if (activity != null) {
				AbxEditPenMarker marker = penMarkers.get(idx);
				activity.showToolbarForPen(marker.square);
			}
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public void selectSignature(int idx) {
		selectedSignatureIndex = idx;
		if (activity != null) activity.showSignatureToolbar();
		if (activity != null) activity.updateSelectionHandles();
	}

	public void selectLastSignature() {
		selectedSignatureIndex = signatures.size() - 1;
		if (activity != null) activity.showSignatureToolbar();
		if (activity != null) activity.updateSelectionHandles();
	}

	/** Resets the kept erased path count and the zoom view's erase state. */
	public void clearErasedPaths() {
		erasedCount = 0;
		if (zoomView != null) {
			if (AppUtils.isOldAndroid()) ((AbxZoomableImageViewWithBugFix)zoomView).resetErase();
			else ((AbxZoomableImageViewNormal)zoomView).resetEraseState();
		}
	}

	/** Drops the erased paths added since the last erase mode ended. */
	public void restoreErasedPaths() {
		// Erased paths beyond the count kept at the last endEraseMode are dropped, which undoes
		// the current erase session.
		if (AppUtils.isOldAndroid()) ((AbxZoomableImageViewWithBugFix)zoomView).removePathsFrom(erasedCount);
		else ((AbxZoomableImageViewNormal)zoomView).truncateErasedPaths(erasedCount);
		requestZoomRender();
		mode = 0;
	}

	public final void requestZoomRender() {
		if (AppUtils.isOldAndroid()) ((AbxZoomableImageViewWithBugFix)zoomView).requestFrame();
		else ((AbxZoomableImageViewNormal)zoomView).requestRender();
	}

	/** Start eraser mode */
	public void startEraseMode(String color) {
		activity.setToolbarState(7);
		mode = 4;
	}

	public void cancelPen() {
		mode = 0;
		// Only an open pen session owns the marker at the end of the list. It is removed together
		// with all its strokes.
		if (penInProgress) {
			if (penMarkers.size() > 0) penMarkers.remove(penMarkers.size() - 1);
		}
		invalidate();
	}

	public void endPenMode() {
		mode = 0;
		if (activity != null) activity.markDirty();
	}

	public void endEraseMode() {
		mode = 0;
		// The path count is kept so restoreErasedPaths can roll back to this point.
		if (AppUtils.isOldAndroid()) erasedCount = ((AbxZoomableImageViewWithBugFix)zoomView).getErasedPathsCount();
		else erasedCount = ((AbxZoomableImageViewNormal)zoomView).getErasedPathsCount();
		if (activity != null) activity.markDirty();
	}

	public void startPen() {
		highlightMode = false;
		penInProgress = false;
		mode = 3;
	}

	public void startHighlighter() {
		highlightMode = true;
		penInProgress = false;
		mode = 3;
	}

	public void setPenColor(int color, boolean highlight) {
		try {

			// The default colour is stored even when there is no marker to recolour.
			if (highlight) highlighterColor = color;
			else penColor = color;

			if (selectedPenIndex < 0 && mode != 3) return;
			if (mode == 3 && !penInProgress) return;

			AbxEditPenMarker marker = selectedPenIndex >= 0
				? penMarkers.get(selectedPenIndex)
				: penMarkers.get(penMarkers.size() - 1);

			marker.setColor2(color);
			activity.markDirty();
			invalidate();
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	/** Changes the width of the selected or current stroke, kept within 1..1000. */
	public void adjustPenWidth(int amount, int amount_pen) {
		try {
			if (selectedPenIndex < 0 && mode != 3) return;
			if (mode == 3 && !penInProgress) return;
			// The target is the selected marker, or else the last marker while a pen session is
			// open.
			AbxEditPenMarker marker = selectedPenIndex >= 0
				? penMarkers.get(selectedPenIndex)
				: penMarkers.get(penMarkers.size() - 1);
			int width = 0;
			// Square markers change by amount and the others by amount_pen. The result is
			// remembered as the default width for new strokes of that kind.
			if (marker.isSquare()) width = marker.getStrokeWidth() + amount;
			else width = marker.getStrokeWidth() + amount_pen;
			width = Math.max(1, width);
			width = Math.min(1000, width);
			marker.setStrokeWidth(width);
			if (marker.isSquare()) {
				highlighterWidth = width;
			} else {
				penWidth = width;
			}
			activity.markDirty();
			invalidate();
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	public boolean hasSelectedSignature() {
		return selectedSignatureIndex > -1;
	}

	public void decreaseFontSize() {
		if (fontSize == -1) return;
		// Sizes step down by 5 and stop once the size is 7 or less, so the smallest size reached
		// lies between 3 and 7. An unset size (-1) is left alone. selectedTextIndex must be valid.
		if (fontSize <= 7) return;
		fontSize -= 5;
		textItems.get(selectedTextIndex).getFontSpec().size = fontSize;
		invalidate();
	}

	public void increaseFontSize() {
		if (fontSize == -1) return;
		fontSize += 5;
		textItems.get(selectedTextIndex).getFontSpec().size = fontSize;
		invalidate();
	}

	public void setCurrentFont(FontSettings fs) {
		fontColor = fs.color;
		fontSize = fs.size;
		fontFamily = fs.family;
		textBold = fs.bold;
		textItalic = fs.italic;
		textItems.get(selectedTextIndex).applyFontSpec(context, fs.color, fs.size, fs.family, fs.bold, fs.italic);
		invalidate();
	}

	public void exitTextMode() {
		finishTextEdit(true);
	}

	public void finishTextEdit(boolean apply) {
		if (selectedTextIndex < 0 || selectedTextIndex >= textItems.size()) {
			mode = 0;
			return;
		}
		TextStyle ti = textItems.get(selectedTextIndex);
		// With apply set, the font saved when editing began is written back, so font changes made
		// since then are dropped.
		if (apply) ti.applyFontSpec(context, pendingColor, pendingSize, pendingFamily, pendingBold, pendingItalic);
		ti.text = "";
		hideKeyboard();
		selectedTextIndex = -1;
		editingTextIndex = -1;
		mode = 0;
		// The box is cleared only after mode is 0, so the watcher leaves the item alone. Items
		// left with a blank title are then removed.
		super.setText("");
		removeEmptyTexts();
		invalidate();
	}

	/**
	 * Commits the edited text and starts a new text item on the line below.
	 */
	public boolean splitTextAtNewline()
	{
		try {

			if (textItems.size() < 1) return false;

			TextStyle ti = textItems.get(selectedTextIndex);
			// The distance to the previous item is reused as the line spacing, so lines started
			// with Enter keep the same pitch. The first item, or an item above the previous one,
			// gets 0.
			int diff = selectedTextIndex > 0 ? Math.max(0, ti.origin.y - textItems.get(selectedTextIndex - 1).origin.y) : 0;
			if (textItems.size() <= selectedTextIndex) return false;
			int h = textItems.get(selectedTextIndex).paddingRect.height();
			boolean tooSmall = diff < ti.getFontSpec().size;
			if (tooSmall) diff = (int) (h * 1.2f);
			long y = ti.origin.y + diff;
			// The new line is never placed below the page height.
			y = y > pageHeight ? pageHeight : y;
			// The current item is committed before the new one is added, so its typed text becomes
			// its title and the edit indexes are reset. editSelectedText then loads the new empty
			// item into the edit box.
			commitEditingText(false);
			TextStyle nt = new TextStyle();
			nt.setColor(ti.getFontSpec().color);
			nt.setSize(ti.getFontSpec().size);
			nt.origin = new Point(ti.origin.x, (int) y);
			nt.setFamily(ti.getFontSpec().family);
			nt.setBold(ti.getFontSpec().bold);
			nt.setItalic(ti.getFontSpec().italic);
			nt.title = "";
			addText(nt);
			selectedTextIndex = textItems.size() - 1;
			editSelectedText();
			requestRedraw();
		} catch (Throwable t) {
			AppUtils.logError(t);
			return false;
		}
		return true;
	}

	public void commitEditingText(boolean allChanges)
	{
		if(editingTextIndex > -1)
		{
			TextStyle ti = textItems.get(editingTextIndex);
			// The current font and the box text become the item's committed state. text is cleared
			// because it only holds the live edit.
			ti.setColor(fontColor);
			ti.setSize(fontSize);
			ti.title = this.getText().toString();
			ti.text = "";
			ti.setFamily(fontFamily);
			ti.setBold(textBold);
			ti.setItalic(textItalic);
		}
		// A full commit also ends editing, without restoring the saved font. The newline split
		// skips this step, so empty items are kept.
		if(allChanges)
		{
			this.finishTextEdit(false);
			invalidate();
		}
		this.selectedTextIndex = -1;
		this.editingTextIndex = -1;
	}

	/**
	 * Adds the given string as a text item centred near the top of the page.
	 */
	public void addTextFromString(String s)
	{
		try {
			long w = pageWidth;
			long h = pageHeight;
			int x = (int) (w / 2.0F);
			// shrink the font for long strings so they fit the page width
			float size = s.length() * 18.0F > w ? (w / s.length()) - 2.0F : (w / 1.5f / s.length()) - 2.0F;
			float maxSize = h / 20.0F;
			size = size > maxSize ? maxSize : size;
			// The baseline sits maxSize below the page top, plus half the font size. With a page
			// height of 1600, maxSize is 80, and a size of 78 puts y at 119.
			int y = (int) (maxSize + size / 2.0F);
			int textSize = (int) size;
			// Text that would be smaller than 5 is not added.
			if (textSize < 5) return;
			TextStyle nt = new TextStyle();
			nt.setColor(fontColor);
			nt.setSize(textSize);
			Point origin = new Point(x, y);
			nt.setFamily(fontFamily);
			nt.setBold(textBold);
			nt.setItalic(textItalic);
			nt.title = s;
			// measure the text to centre it horizontally
			Paint textPaint = new Paint();
			textPaint.setColor(nt.getFontSpec().color);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTypeface(nt.getTypeface(context));
			float textScale = 1;
			// This uses the same 300 cap as drawTexts, so the measured width matches what is
			// drawn.
			if (size < 300) {
				textPaint.setTextSize(textSize);
				textScale = 1;
			} else {
				textPaint.setTextSize(300);
				textScale = textSize / 300.0F;
			}

			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setDither(true);
			// This is half the drawn width. The origin moves left by it so the text is centred on
			// the page middle.
			int end = (int)(textPaint.measureText(s) * textScale / 2);
			nt.origin = new Point(origin.x - end, origin.y);
			addText(nt);
			selectText(textItems.size() - 1);
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

	/**
	 * Exports the current markup through the document exporter.
	 * @param filePath path of file
	 * @param title path of the page's background image
	 * @param published not used
	 * @param attested path of the small thumbnail, passed on to the exporter
	 * @param production not used
	 * @return exporter result, or an empty string on error
	 */
	public String exportContent(
					String filePath,
					String title,
					boolean published,
					String attested,
					int production)
	{
		try {
			return DocumentExporter.renderToFile(
							filePath,
							title,
							attested,
							signatures,
							penMarkers,
							textItems,
							context
			);
		} catch (Throwable t) {
			AppUtils.logError(t);
			return "";
		}
	}

	/**
	 * Updates the selected signature from a file path, or turns it into a pen signature when the path is null.
	 **/
	public void updateSignature(String filePath) {
		if (selectedSignatureIndex < 0) return;
		SignatureImage current = signatures.get(selectedSignatureIndex);
		// Only signatures in mode 0 or 1 have their previous image dropped from the zoom view's
		// cache, after the new path or pen marker has been loaded.
		boolean removeOld = current.mode == 0 || current.mode == 1;
		String oldFilePath = current.path;
		if (filePath == null) {
			current.loadMarker(AppUtils.penMarker);
		} else {
			current.setPath(filePath);
		}
		if (removeOld) {
			removeSignatureImage(oldFilePath);
		}
	}

	public void addText(TextStyle t) {
		AppUtils.sendTracking(activity.getApplication(), activity.getApplicationContext(), "P034");
		textItems.add(t);
		invalidate();
	}

	public void addSignature(SignatureImage si) {
		signatures.add(si);
	}

	/**
	 * Loads the given file into the most recently added signature.
	 */
	public void loadLastSignature(String path) throws Exception {
		if (signatures.size() < 1) return;
		signatures.get(signatures.size() - 1).setPath(path);
	}

	/**
	 * Writes the strokes of the selected drawn signature to the given file, which
	 * SignatureImage.drawFromFile reads back.
	 */
	public void saveSignatureData(String path) throws Exception {
		if (selectedSignatureIndex < 0) return;
		signatures.get(selectedSignatureIndex).saveMarker(path);
	}

	public void setTextList(List<TextStyle> l) {
		// Items are copied into this view's own list, so later adds or removals in the given list
		// have no effect here. The items themselves are shared.
		textItems.clear();
		for (int i = 0; i < l.size(); i++) textItems.add(l.get(i));

	}

	public void setPensMarkers(List<AbxEditPenMarker> l) {
		penMarkers.clear();
		for (int i = 0; i < l.size(); i++) penMarkers.add(l.get(i));

	}

	public void setSignatureList(List<SignatureImage> l) {
		signatures.clear();
		for (int i = 0; i < l.size(); i++) signatures.add(l.get(i));

	}

	public List<TextStyle> getTextList() {
		return textItems;
	}

	public List<AbxEditPenMarker> getPensMarkers() {
		return penMarkers;
	}

	public List<SignatureImage> getSignatureList() {
		return signatures;
	}

	public void suspendDrawing() {
		drawingSuspended = true;
	}

	public void setZoomView(Object view) {
		zoomView = view;
	}

	public void setActivity(DocumentEditActivity a) {
		activity = a;
	}

	public void setPageSize(long x, long y) {
		pageWidth = x;
		pageHeight = y;
	}

	public final int penColorFor(boolean highlight) {
		try {
			return highlight ? highlighterColor : penColor;
		} catch (Throwable t) {
			AppUtils.logError(t);
			return highlight ? AbxEditPenMarker.HIGHLIGHTER_COLOR : AbxEditPenMarker.BLACK_COLOR;
		}
	}

}
