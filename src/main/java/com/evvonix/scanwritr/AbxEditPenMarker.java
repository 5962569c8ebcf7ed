/*
 * Records freehand pen strokes as lists of integer points relative to an origin and draws them on
 * a Canvas, either as straight segments (square mode) or as cubic curves through neighbouring
 * midpoints (round mode). addStroke and addPoint build the stroke list and set dirty; drawAll then
 * rebuilds cachedPaths once and replays the cached paths on later calls until something sets dirty
 * again. drawSmoothed builds new paths on every call and leaves the cache alone. getBounds caches
 * the point extent until addPoint or translate clears boundsValid, and updateScale derives scale
 * from that extent. Both drawing routes divide coordinates by scale through addCurveSegment.
 */
package com.evvonix.scanwritr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;

public class AbxEditPenMarker {
	public class AbxPoint extends Point{
		public int tagA = 0;
		public int tagB = 0;
		
		public AbxPoint(int x, int y) {
			super(x, y);
		}
	}

	public static final int HIGHLIGHTER_COLOR = Color.argb(128, 255, 255, 0);
	public static final int BLACK_COLOR = Color.argb(255, 0, 0, 0);
	
	public int strokeWidth;
	public int color;
	public boolean square;
	public Paint paint;
	
	/**
	 * Each inner list is one stroke, in drawing order; points are stored relative to originX and
	 * originY.
	 */
	public ArrayList<ArrayList<AbxPoint>> strokes;
	public boolean dirty = true;
	/**
	 * Index i holds the built path for stroke i; it is only valid after a drawAll call that saw
	 * dirty or forceRedraw.
	 */
	public ArrayList<Path> cachedPaths;
	/**
	 * Kept in origin-relative coordinates; getBounds adds the origin to a copy on the way out.
	 */
	public Rect bounds;
	public boolean boundsValid;
 
	// rendering scale, never below 1 (see updateScale)
	public float scale;
	public int originX;  // translate all points by origin when drawing/getting bounds
	public int originY;
	
	public AbxEditPenMarker(boolean square, int strokeWidth, int color) {
		scale = (float)1.0;
		strokes = new ArrayList<ArrayList<AbxPoint>>();
		dirty = true;
		cachedPaths = new ArrayList<Path>();
		bounds = new Rect();
		boundsValid = false;

		// Any failure is logged instead of thrown, so construction always returns; the paint field
		// is assigned inside initPaint.
		try {
			initPaint(square, strokeWidth, color);
		} catch (Throwable e) {
			AppUtils.logError(e);
		}
	}
	
	public void addStroke(){
		// For example, strokes [[p1], []] stays unchanged, so repeated calls never pile up empty
		// strokes.
		if (strokes.size()>0 && (strokes.get(strokes.size()-1).size()==0)){return;} // last stroke is already empty
		strokes.add(new ArrayList<AbxPoint>());
		dirty = true;
	}
	public void addPoint(int x, int y){
		boundsValid = false;
		
		// On the first point the origin is reset to 0,0, so that point is stored in absolute
		// coordinates; later points are stored relative to whatever origin is current.
		if (strokes.size()==0){
			originX = 0;
			originY = 0;
		}

		x -= originX;
		y -= originY;
		if (strokes.size()==0){
			strokes.add(new ArrayList<AbxPoint>());
		}
		strokes.get(strokes.size()-1).add(new AbxPoint(x,y));
		dirty = true;
	}
	/**
	 * Cached paths are built with coordinates divided by scale, so the width is divided the same
	 * way: strokeWidth 10, scaleFactor 2 and scale 1.5 give 13.33.
	 */
	public void drawAll(Canvas canvas, int offX, int offY, float scaleFactor, Paint pen, Paint marker, boolean forceRedraw){
		if (strokes.size()<1){return;}
		
		paint.setStrokeWidth(strokeWidth * scaleFactor / scale);
		
		// Clearing first lets drawCachedStroke append the rebuilt path for stroke i at index i.
		if (dirty || forceRedraw){cachedPaths.clear();}
		// we maintain stroke order
		for (int i=0; i< strokes.size(); i++){
			drawCachedStroke(canvas, strokes.get(i), offX, offY, scaleFactor, paint, dirty || forceRedraw, i);
		}
		// Cleared only after every stroke has a fresh cached path, so the next call can draw from
		// the cache.
		dirty = false;
	}
	/**
	 * The net mapping is offX + (origin + p) * scaleFactor when forPrint is false, and offX /
	 * scale + (origin + p) * scaleFactor when it is true, because addCurveSegment gets scaleFactor
	 * * scale and divides by scale again. The width is not divided by scale.
	 */
	public void drawSmoothed(Canvas canvas, int offX, int offY, float scaleFactor, boolean forPrint){
		Paint p = new Paint(paint);
		p.setStrokeWidth(strokeWidth * scaleFactor);
		for (int s=0; s< strokes.size(); s++){
			Path path = new Path();
			ArrayList<AbxPoint> points = strokes.get(s);
			// Drops a point that lies within 1 pixel of its predecessor on both axes; for example
			// (1,1) after (0,0) is removed. This changes the stored stroke itself, and the first
			// and last points are never removed.
			for(int i=1; i< points.size()-1; i++){
				AbxPoint Pointa = points.get(i-1);
				AbxPoint Pointb = points.get(i);
				if (Math.abs(Pointa.x - Pointb.x)<2 && Math.abs(Pointa.y - Pointb.y)<2){
					points.remove(i);
				}
			}
			// Both control points equal the end point, so each cubic is a straight segment; i == 0
			// only moves the pen to the first point.
			if (square){
				for(int i=0; i< points.size(); i++){
					AbxPoint prevPoint = points.get((i==0)?0:(i-1));
					AbxPoint nextPoint = points.get(i);
					addCurveSegment(path, prevPoint.x, prevPoint.y, 
							nextPoint.x, nextPoint.y, nextPoint.x, nextPoint.y, 
							offX, offY, scaleFactor * scale, i>0, forPrint);
				}
			} else {
				int cnt = points.size();
				// Strokes with fewer than two points add nothing to the path. With
				// (0,0),(10,0),(10,10), the path moves to (0,0), curves to (5,0), then curves to
				// (10,5) with controls (7.5,0) and (10,2.5), and finally to (10,10).
				if (cnt>=2){
					AbxPoint previousPoint = points.get(0);
					addCurveSegment(path, previousPoint.x, previousPoint.y, 
							previousPoint.x, previousPoint.y, previousPoint.x, previousPoint.y, 
							offX, offY, scaleFactor * scale, false, forPrint);
					
					PointF previousControlPoint = midpoint(previousPoint, points.get(1));
					
					addCurveSegment(path, previousPoint.x, previousPoint.y, 
							previousControlPoint.x, previousControlPoint.y,
							previousControlPoint.x, previousControlPoint.y, 
							offX, offY, scaleFactor * scale, true, forPrint);

					for (int i = 1; i < cnt - 1; i++) {
						AbxPoint currentPoint = points.get(i);
						AbxPoint nextPoint = points.get(i + 1);
						PointF startControlPoint = midpointPointFPoint(previousControlPoint, currentPoint);
						PointF midPoint = midpoint(currentPoint, nextPoint);
						PointF nextControlPoint = midpointPointPointF(currentPoint, midPoint);
		
						addCurveSegment(path, startControlPoint.x, startControlPoint.y,
								nextControlPoint.x, nextControlPoint.y, 
								midPoint.x, midPoint.y, 
								offX, offY, scaleFactor * scale, true, forPrint);

						previousControlPoint = new PointF(midPoint.x, midPoint.y);
					}
					AbxPoint lastPoint = points.get(cnt-1);
					addCurveSegment(path, previousControlPoint.x, previousControlPoint.y, 
							lastPoint.x, lastPoint.y, lastPoint.x, lastPoint.y, 
							offX, offY, scaleFactor * scale, true, forPrint);
				}
			}
			canvas.drawPath(path, p);
		}
	}
	/**
	 * Maps an origin-relative point to the canvas by adding the origin, multiplying by scaleFactor
	 * and adding the offset (times scale unless forPrint), then divides everything by scale; when
	 * append is false only p3 is used, as a moveTo.
	 */
	public final void addCurveSegment(Path path, float p1x, float p1y, 
			float p2x, float p2y, float p3x, float p3y, 
			int offX, int offY, float scaleFactor, boolean append, boolean forPrint){
		float p1xx, p1yy, p2xx, p2yy, p3xx, p3yy;
		if (forPrint){
			p1xx = offX + (originX + p1x) * scaleFactor ;
			p1yy = offY + (originY + p1y) * scaleFactor ;
			p2xx = offX + (originX + p2x) * scaleFactor ;
			p2yy = offY + (originY + p2y) * scaleFactor ;
			p3xx = offX + (originX + p3x) * scaleFactor ;
			p3yy = offY + (originY + p3y) * scaleFactor ;
		} else {
			p1xx = offX * scale + (originX + p1x) * scaleFactor ;
			p1yy = offY * scale + (originY + p1y) * scaleFactor ;
			p2xx = offX * scale + (originX + p2x) * scaleFactor ;
			p2yy = offY * scale + (originY + p2y) * scaleFactor ;
			p3xx = offX * scale + (originX + p3x) * scaleFactor ;
			p3yy = offY * scale + (originY + p3y) * scaleFactor ;
		}
		if (!append){
			path.moveTo(p3xx / scale, p3yy / scale);
		} else {
			path.cubicTo(p1xx / scale, p1yy / scale,
					p2xx / scale, p2yy / scale,
					p3xx / scale, p3yy / scale);
		}
	}
	/**
	 * Always passes forPrint true, so the offset ends up divided by scale along with the points,
	 * which matches the width drawAll sets. With forceRedraw false it only replays
	 * cachedPaths.get(currentPath), so the cache must already hold that index.
	 */
	public final void drawCachedStroke(Canvas canvas, ArrayList<AbxPoint> points, int offX, int offY, 
			float scaleFactor, Paint paint, boolean forceRedraw, int currentPath){
		if (forceRedraw){
			Path path = new Path();
			for(int i=1; i< points.size()-1; i++){
				AbxPoint Pointa = points.get(i-1);
				AbxPoint Pointb = points.get(i);
				if (Math.abs(Pointa.x - Pointb.x)<2 && Math.abs(Pointa.y - Pointb.y)<2){
					points.remove(i);
				}
			}
			if (square){
				for(int i=0; i< points.size(); i++){
					AbxPoint prevPoint = points.get((i==0)?0:(i-1));
					AbxPoint nextPoint = points.get(i);
					addCurveSegment(path, prevPoint.x, prevPoint.y, 
							nextPoint.x, nextPoint.y, nextPoint.x, nextPoint.y, 
							offX, offY, scaleFactor, i>0, true);
				}
			} else {
				int cnt = points.size();
				if (cnt>=2){
					AbxPoint previousPoint = points.get(0);
					addCurveSegment(path, previousPoint.x, previousPoint.y, 
							previousPoint.x, previousPoint.y, previousPoint.x, previousPoint.y, 
							offX, offY, scaleFactor, false, true);
					
					PointF previousControlPoint = midpoint(previousPoint, points.get(1));
					
					addCurveSegment(path, previousPoint.x, previousPoint.y, 
							previousControlPoint.x, previousControlPoint.y,
							previousControlPoint.x, previousControlPoint.y, 
							offX, offY, scaleFactor, true, true);
		
					for (int i = 1; i < cnt - 1; i++) {
						AbxPoint currentPoint = points.get(i);
						AbxPoint nextPoint = points.get(i + 1);
						PointF startControlPoint = midpointPointFPoint(previousControlPoint, currentPoint);
						PointF midPoint = midpoint(currentPoint, nextPoint);
						PointF nextControlPoint = midpointPointPointF(currentPoint, midPoint);
		
						addCurveSegment(path, startControlPoint.x, startControlPoint.y,
								nextControlPoint.x, nextControlPoint.y, 
								midPoint.x, midPoint.y, 
								offX, offY, scaleFactor, true, true);

						previousControlPoint = new PointF(midPoint.x, midPoint.y);
					}
					AbxPoint lastPoint = points.get(cnt-1);
					addCurveSegment(path, previousControlPoint.x, previousControlPoint.y, 
							lastPoint.x, lastPoint.y, lastPoint.x, lastPoint.y, 
							offX, offY, scaleFactor, true, true);
				}
			}
			// drawAll clears the cache before any rebuild, so here the size equals currentPath and
			// add puts the path at index currentPath.
			if (cachedPaths.size()-1 <= currentPath){
				cachedPaths.add(path);
			} else {
				cachedPaths.set(currentPath, path);
			}
		}
		canvas.drawPath(cachedPaths.get(currentPath), paint);
	}

	/**
	 * Computed in float so halves survive: (0,0) and (3,1) give (1.5,0.5). The two overloads below
	 * do the same for mixed Point and PointF arguments.
	 */
	public static PointF midpoint(Point a, Point b) {
		return new PointF(a.x + (b.x - a.x) / (float) 2.0,
				a.y + (b.y - a.y) / (float) 2.0);
	}

	public static PointF midpointPointFPoint(PointF a, Point b) {
		return new PointF(a.x + (b.x - a.x) / (float) 2.0,
				a.y + (b.y - a.y) / (float) 2.0);
	}
	public static PointF midpointPointPointF(Point a, PointF b) {
		return new PointF(a.x + (b.x - a.x) / (float) 2.0,
				a.y + (b.y - a.y) / (float) 2.0);
	}
	public void markDirty(){
		dirty = true;
		return;
	}
	/**
	 * Returns a copy, so callers cannot change the cache. Right and bottom are the largest
	 * coordinates themselves, so a single point gives a zero-size rect. With no points the rect
	 * stays inverted (left Integer.MAX_VALUE, right Integer.MIN_VALUE), so its width and height
	 * are negative.
	 */
	public Rect getBounds(){
		if (boundsValid){
			Rect r = new Rect(bounds);
			r.offset(originX, originY);
			return r;
		}
		int size = 0;
		int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE, top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
		while (size < strokes.size()){
			ArrayList<AbxPoint> s = strokes.get(size);
			int daSize = 0;
			while(daSize < s.size()){
				AbxPoint dot = s.get(daSize);
				left   = Math.min(left  , dot.x);
				top    = Math.min(top   , dot.y);
				right  = Math.max(right , dot.x);
				bottom = Math.max(bottom, dot.y);
				daSize++;
			}
			size++;
		} 
		bounds.set(left, top, right, bottom);
		boundsValid = true;
		Rect r = new Rect(bounds);
		r.offset(originX, originY);
		return r;
	}
	public int getColor(){
		return this.color;
	}
	public boolean isSquare(){
		return this.square;
	}
	public int getStrokeWidth(){
		return this.strokeWidth;
	}
	public ArrayList<ArrayList<AbxPoint>> getStrokes(){
		return this.strokes;
	}
	public Point getOrigin(){
		return new Point(originX, originY);
	}
	/**
	 * Pads by half the scaled stroke width: bounds (10,20,50,60), scaleFactor 2, x=y=5 and
	 * strokeWidth 8 give (17,37,113,117).
	 */
	public Rect getPaddedBounds(int x, int y, float scaleFactor){
		Rect r = getBounds();
		int padding = (int)(strokeWidth * scaleFactor / 2);
		return new Rect(
				((int)(r.left * scaleFactor)) + x - padding ,
				((int)(r.top * scaleFactor)) + y - padding ,
				((int)(r.right * scaleFactor)) + x + padding ,
				((int)(r.bottom * scaleFactor)) + y + padding );
	}
	/**
	 * No dirty flag is needed here, because cached paths hold only geometry and the paint is
	 * applied at each draw.
	 */
	public void setColor2(int clr) {
		this.color = clr;
		initPaint(this.square, this.strokeWidth, this.color);
	}
	public void resetScale(){
		updateScale((float)1.0);
	}
	/**
	 * scale = max(width, height) * scaleFactor / 400, never below 1: bounds 1000x600 with factor 1
	 * give 2.5. A change sets dirty because cached paths have the old scale built in.
	 */
	public void updateScale(float scaleFactor){
		Rect b = getBounds();
		float newScale = Math.max(b.width() * scaleFactor, b.height() * scaleFactor) / 400;
		if (newScale<1){
			newScale = (float)1.0;
		}
		if (newScale != scale){
			scale = newScale;
			dirty = true;
		}
	}
	/**
	 * The square setting changes the path geometry, so the cache must be rebuilt, unlike a color
	 * or width change.
	 */
	public void setSquare(boolean square) {
		this.square = square;
		initPaint(this.square, this.strokeWidth, this.color);
		dirty = true;
	}
	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
		initPaint(this.square, this.strokeWidth, this.color);
	}
	/**
	 * Cached paths include the origin, so they must be rebuilt; the bounds cache is
	 * origin-relative and stays valid.
	 */
	public void setOrigin(Point newOrigin) {
		this.originX = newOrigin.x;
		this.originY = newOrigin.y;
		dirty = true;
	}

	/**
	 * Initialize the paint based on the pen settings
	 * 
	 * @param square - true: square caps and bevelled joins, false: round caps and joins
	 */
	public final void initPaint(boolean square, int strokeWidth, int color) {
		this.square = square;
		this.strokeWidth = strokeWidth;
		this.color = color;
		paint = new Paint();
		paint.setColor(this.color);
		paint.setStrokeCap(square?Paint.Cap.SQUARE:Paint.Cap.ROUND);
		paint.setStrokeJoin(square?Paint.Join.BEVEL:Paint.Join.ROUND);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Moves the stored origin-relative points rather than the origin, and only invalidates the
	 * bounds cache; drawAll rebuilds paths only when dirty or forceRedraw is set.
	 */
	public void translate(int dx, int dy) {
		int size = 0;
		while (size < strokes.size()){
			ArrayList<AbxPoint> s = strokes.get(size);
			int daSize = 0;
			while(daSize < s.size()){
				AbxPoint dot = s.get(daSize);
				dot.x += dx;
				dot.y += dy;
				daSize++;
			}
			size++;
		} 
		boundsValid = false;
	}
}
