package app.document2;

import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import com.evvonix.scanwritr.AbxEditPenMarker;
import com.evvonix.scanwritr.AppUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PenElement extends Element {

	//=====================================================
	//	Member Data
	//
	//	marker - AbxEditPenMarker - the Pen information
	//=====================================================

	public int posX, posY;
	public AbxEditPenMarker marker;
	public boolean highlighter;
	
	

	//=====================================================
	//	PenElement constructor
	//
	//	Inputs:		AbxEditPenMarker to initialize with
	//	Returns:	PenElement (void)
	//=====================================================
	public PenElement(AbxEditPenMarker pen) {
		// element type 4 is a highlight marker, 3 a pen marker
		super( (pen.square)? 4 : 3);

		try {

			marker = pen;
			highlighter = pen.square;
		
			// Set header
			byte[] buf = super.getHeader().getBuffer();
		
			int clr = marker.getColor();
			int a = Color.alpha(clr);
			int r = Color.red(clr);
			int g = Color.green(clr);
			int b = Color.blue(clr);
		
			buf[0] = (byte)(a-128); buf[1] = (byte)(r-128); buf[2] = (byte)(g-128);
			buf[3] = (byte)(b-128);
		
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	
	}

	//=====================================================
	//	PenElement constructor
	//
	//	Inputs:		Element Header
	//				InputSteam to read from
	//
	//	Returns:	PenElement (void)
	//=====================================================
	public PenElement( ElementHeader header, InputStream stream, int version) throws DocumentException {
		super(header, stream, version);
	}	

		
	//	Function computeControlPoints()
	//
	//	Computes the Bezier control points for a series of
	//	user generated points.
	//
	public static void computeControlPoints(List knots, Point[] pointOne, Point[] pointTwo) throws Exception {

		// 	Compute Control Points C1, C2, for each point in the input
		//	"knots" List.
		//

		if (knots==null) throw new Exception("Knots == null");
		int n = knots.size() - 1;	// number of segments
		if (n < 1) throw new Exception("At least two knot points required");

		// Special case for completing Bezier curves, a line segment.

		if (n == 1) {
			pointOne[0].x = (2 * ((AbxEditPenMarker.AbxPoint)knots.get(0)).x + ((AbxEditPenMarker.AbxPoint)knots.get(1)).x)/3;
			pointOne[0].y = (2 * ((AbxEditPenMarker.AbxPoint)knots.get(0)).y + ((AbxEditPenMarker.AbxPoint)knots.get(1)).y)/3;
			pointTwo[0].x = 2 * pointOne[0].x - ((AbxEditPenMarker.AbxPoint)knots.get(0)).x;
			pointTwo[0].y = 2 * pointOne[0].y - ((AbxEditPenMarker.AbxPoint)knots.get(0)).y;	  
			return;
		}

		// R holds RHS of system to be solved
		double[] r = new double[n];
		int i;
		// rhs for inner segments
		for( i = 1; i < n-1; ++i) {
			r[i] = 4 * ((AbxEditPenMarker.AbxPoint)knots.get(i)).x + 2 * ((AbxEditPenMarker.AbxPoint)knots.get(i+1)).x;
		}
		// rhs for first and last segment
		r[0] = ((AbxEditPenMarker.AbxPoint)knots.get(0)).x + 2 * ((AbxEditPenMarker.AbxPoint)knots.get(1)).x;
		r[n-1] = (8 * ((AbxEditPenMarker.AbxPoint)knots.get(n-1)).x + ((AbxEditPenMarker.AbxPoint)knots.get(n)).x)/2.0;
		// solves for X
		double[] x = solveCurve(r);
		
		// rhs for inner segments
		for (i=1; i < n-1; ++i){
			r[i] = 4 * ((AbxEditPenMarker.AbxPoint)knots.get(i)).y + 2 * ((AbxEditPenMarker.AbxPoint)knots.get(i+1)).y;
		}
		// rhs for first segment
		r[0] = ((AbxEditPenMarker.AbxPoint)knots.get(0)).y + 2 * ((AbxEditPenMarker.AbxPoint)knots.get(1)).y;
		// rhs for last segment
		r[n-1] = (8 * ((AbxEditPenMarker.AbxPoint)knots.get(n-1)).y + ((AbxEditPenMarker.AbxPoint)knots.get(n)).y)/2.0;

		// solves for Y
		double[] y = solveCurve(r);
		
		// fill output arrays.
		for (i=0; i < n; i++) {

			// first control point
			pointOne[i] = new Point((int)x[i],(int)y[i]);
			
			// second control point
			if (i < n-1)
				pointTwo[i] = new Point((int)(2 * ((AbxEditPenMarker.AbxPoint)knots.get(i+1)).x - x[i+1]),
						(int)(2 * ((AbxEditPenMarker.AbxPoint)knots.get(i+1)).y - y[i+1]));
			else
				pointTwo[i] = new Point((int)((((AbxEditPenMarker.AbxPoint)knots.get(n)).x + x[n-1])/2.0),
						(int)((((AbxEditPenMarker.AbxPoint)knots.get(n)).y + y[n-1])/2.0));

		}
		
		return;

	}

	// Solve the simultaneous equations
	
	//  Solves the tridiagonal system for the first control points
	//	of each curve segment.
	//	
	//  Argument "r" is the RHS matrix
	//
	public static double[] solveCurve(double[] r) {
		
		int n = r.length;
		double[] ret = new double[n];
		double[] tmp = new double[n];
		
		double b = 2.0;
		
		ret[0] = r[0]/2.0;
				
		for (int i=1; i < n; i++) {
			
			tmp[i] = 1 / b;
			b = (i < n-1 ? 4.0: 3.5) - tmp[i];
			ret[i] = (r[i] - ret[i - 1]) / b;
			
		}
		
		for (int i=1; i < n; i++) 
			ret[ n-i-1] -= tmp[n-i] * ret[n-i];
		
		return ret;	
		
	}

	
	
	//=====================================================
	//	drawPoints()
	//
	//	Parameters:
	//		points - int array of points to be drawn.
	//				Points are scaled according to parameters
	//				xscale and yscale, and the draw origin
	//				specified in xpos and ypos.
	//		xscale, yscale - horizontal and vertical scale
	//						to apply to the incoming
	//						points.
	//		pen - the marker to draw into.
	//		xpos, ypos - location at which to draw.
	//
	//	Returns: void
	//=====================================================
	
	public static void drawPoints( int[] points, float xscale, float yscale, AbxEditPenMarker pen, int xpos, int ypos) {

		float[] scaled = new float[points.length];
		int i;
		int npoints = points.length;
		
		pen.getStrokes().clear();

		// scale the points.
		for (i=0; i<npoints; i+=2) {
			scaled[i] = (int) ((float)points[i] * xscale);
			scaled[i+1] = (int) ((float)points[i+1] * yscale);
		}

		int prev_x = points[0];
		int prev_y = points[1];
		
		pen.addPoint((int)scaled[0] + xpos, (int)scaled[1] + ypos);
		
		for (i=6; i < npoints-1; i += 8) {
			// add the curve
			pen.addPoint((int)scaled[i] + xpos, (int)scaled[i+1] + ypos);
			
			// end point of the current segment
			prev_x = points[i];
			prev_y = points[i+1];

			if ((i+3) < npoints-1) {
				// a new stroke starts when the next segment does not begin
				// where the current one ends
				if ((points[i+2] == prev_x) && (points[i+3] == prev_y))  {
						// the points are the same, so we will just continue adding points to the path
				} else {
					// not on the same point, so we create a new stroke
												
					pen.addStroke();
					pen.addPoint((int)scaled[i+2] + xpos, (int)scaled[i+3] + ypos);
					
				}

			} 
		}
	}


	//=====================================================
	//	readIntArray()
	//
	//	Inputs:		InputStream to read
	//
	//	Returns:	An array of integers read from the stream
	//=====================================================


	public static int[] readIntArray( DataInputStream dstream) throws IOException {
		
		// Get the size of the array in integers
		int size = dstream.readInt();
		if (size < 0)
			throw new IOException("Invalid integer array size: " + size);

		// Grow the array as values are actually read from the stream
		int[] values = new int[Math.min(size, 1024)]; 

		for (int i =0; i < size; i++) {
			if (i == values.length)
				values = Arrays.copyOf(values, (int) Math.min((long) size, 2L * values.length));
			values[i] = dstream.readInt();
		}


		return values;
	}


	//=====================================================
	//	writePoint()
	//
	//	Inputs:		Point to write
	//				DataOutput stream to write to.
	//
	//	Returns:	int - the number of integers written (2)
	//=====================================================


	public static int writePoint(Point pt, DataOutputStream dstream) throws IOException {
		dstream.writeInt(pt.x);
		dstream.writeInt(pt.y);

		return 2;
	}
	
	

	//=====================================================
	//	writeMarkerPoints()
	//
	//	Inputs:		DataOutputStream
	//				AbxEditPenMarker 
	//	
	//	Returns:	void
	//
	//=====================================================


	public static void writeMarkerPoints(DataOutputStream dstream, AbxEditPenMarker pen) throws Exception
	{
		Point[] p1, p2;

		ArrayList strokes = pen.getStrokes();

		// determine the number of integers to write
		int npoints = 0;
		for (int i=0; i< strokes.size(); i++) {
			int size = ((ArrayList) strokes.get(i)).size();
			npoints += 8 * (size -1);
		}

		// write number of integers to write
		dstream.writeInt(npoints);

		int nwritten = 0;

		// write the actual points to output strem
		for (int j=0; j < strokes.size(); j++) {

			List stroke = (List) strokes.get(j);

			if (stroke.size() > 2) {  

				p1 = new Point[stroke.size()];
				p2 = new Point[stroke.size()];
				computeControlPoints(stroke, p1, p2);

				for (int i=0; i<stroke.size()-1; i++) {
					// need to write 8 integers (4 points)

					nwritten += writePoint( (Point)stroke.get(i), dstream);		// line segement start point.
					nwritten += writePoint(p1[i], dstream);						// first control point.
					nwritten += writePoint(p2[i], dstream);						// second control point.
					nwritten += writePoint( (Point)stroke.get(i+1), dstream);	// line segment end point.

				}
			} else  {
				// Writing an individual line segment
				for (int i=0; i<stroke.size()-1; i++) {
					nwritten += writePoint((Point)stroke.get(i), dstream);
					nwritten += writePoint((Point)stroke.get(i), dstream);
					nwritten += writePoint((Point)stroke.get(i+1), dstream);
					nwritten += writePoint((Point)stroke.get(i+1), dstream);
				}

			}

		}

		if (nwritten != npoints)
			Log.e("TWFPenMarker.w2s", "Expected to write " + npoints + " integers. Wrote " + nwritten + " integers --- !!!");
		else
			Log.d("TWFPenMarker.w2s","Expected to write " + npoints + " integers. Wrote " + nwritten + " integers.");

		return;

	}


	//=====================================================
	//	readBody()
	//
	//	Inputs:		InputStream to read element from.
	//
	//	Returns:	void
	//=====================================================

	@Override
	public void readBody(InputStream stream) {

		DataInputStream dstream = new DataInputStream(stream);

		try {

			int version = getVersion();
			highlighter = (super.getHeader().getType() == 4);

			int markerColor = (highlighter)? AbxEditPenMarker.HIGHLIGHTER_COLOR : AbxEditPenMarker.BLACK_COLOR; // Default marker color


			if (version < 3) {

				// Extract header information

				byte[] buffer = super.getHeader().getBuffer();

				if ((buffer[0] != 0) || (buffer[1] != 0) || (buffer[2] != 0) || (buffer[3] != 0)) {							
					if (version >= 3) {

						byte[] dwBuf = new byte[4];
						dwBuf[0] = (byte) buffer[0]; 
						dwBuf[1] = (byte) buffer[1]; 
						dwBuf[2] = (byte) buffer[2]; 
						dwBuf[3] = (byte) buffer[3]; 

						markerColor = ByteBuffer.wrap(dwBuf).getInt();

					} else 
						markerColor = Color.argb( (buffer[0]+128), (buffer[1]+128), (buffer[2]+128), (buffer[3]+128));
				}
			}

			posX = dstream.readInt();	// Get origin X
			posY = dstream.readInt();	// Get origin Y

			Point origin = new Point(posX, posY);

			

			// Read pen marker color
			if (version >= 3) 
				markerColor = dstream.readInt();


			int strokeWidth = dstream.readInt(); // Get stroke size

			marker = new AbxEditPenMarker( highlighter, strokeWidth, markerColor );
			marker.setOrigin(origin);

			int[] points = readIntArray(dstream);
			
			// Scale factors for the points
			float xscale = (float) dstream.readFloat();
			float yscale = (float) dstream.readFloat();
		
			
			drawPoints(points, xscale, yscale, this.marker, posX, posY);

		} 
		catch (Throwable ex) {
			AppUtils.logError(ex);
		}

	}

		
	//=====================================================
	//	getPenMarker()
	//
	//	Inputs:		none
	//
	//	Returns:	The required AbxEditPenMarker
	//=====================================================

	public AbxEditPenMarker getPenMarker()
	{
		// Set the square member of the pen to indicate
		//	the presence  of a highlight element.

		if (marker != null)
			marker.setSquare(highlighter);

		return marker;


	} 


	//=====================================================
	//	writeElement()
	//
	//	Inputs:		OutputStream to write to
	//
	//	Returns:	void
	//=====================================================
	public void writeElement( OutputStream stream) throws DocumentException  {

		// write the header
		header.writeTo(stream);

		try {



			// Now write the body. 
			DataOutputStream dstream = new DataOutputStream(stream);
			Point pt2 = marker.getOrigin();
			dstream.writeInt(pt2.x);
			dstream.writeInt(pt2.y);

			// Write the marker color and stroke width
			dstream.writeInt(marker.getColor());
			dstream.writeInt(marker.getStrokeWidth());

			// Need to write points
			writeMarkerPoints( dstream, marker);


			// Missing parameters for x & y scale, so stuff with defaults.
			dstream.writeFloat(1.0f);
			dstream.writeFloat(1.0f);


		} catch (IOException io) {
			throw new DocumentException("IO error writing pen element: " + io.getMessage());
		} catch (Exception e) {
			throw new DocumentException("Error writing pen element: " + e.getMessage());
		}

		return;

	}

	



}
