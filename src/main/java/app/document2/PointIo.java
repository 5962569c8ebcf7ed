/*
 * Reads one point as two big-endian ints, x then y, from a data stream.
 */
package app.document2;

import android.graphics.Point;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class PointIo {

	public static Point readPoint( DataInputStream stream ) throws IOException {
		int x = stream.readInt();
		int y = stream.readInt();
		return new Point(x,y);
	}
	
}
