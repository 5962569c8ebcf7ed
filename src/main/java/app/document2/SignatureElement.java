/*
 * Converts a SignatureImage to and from a signature element body holding either an embedded JPEG
 * or PNG image or a vector path. readBody takes the offset, then the mode (a byte, except for
 * version 3+ type 7, which is always vector), then the image bytes copied to a temp file or the
 * points drawn into the shared AppUtils.penMarker, then fill-in data and two scale floats.
 * writeElement writes the same fields and sets header type 7 or 8 so the reader picks the matching
 * path.
 */
package app.document2;

import android.graphics.Point;
import android.os.SystemClock;

import com.evvonix.scanwritr.AbxEditPenMarker;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.SignatureImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SignatureElement extends Element {

	// No initializer: Element's constructor calls readBody, which sets it, before an initializer
	// would run and clear it again.
	public SignatureImage signature;
	

	/**
	 * Type 2 is only a starting value; writeElement resets the header type to 7 or 8 from the
	 * signature's mode.
	 */
	public SignatureElement(SignatureImage s) {
		super(2);
		signature = s;
	}
	
	public SignatureElement(ElementHeader header, InputStream stream, int version) throws DocumentException {
		super(header,stream,version);
	}
	
	
	@Override
	public void readBody(InputStream stream) throws DocumentException {

		DataInputStream dstream = new DataInputStream(stream);

		try {
			String pathName = "";
			int xPos=0, yPos=0;
			int mType = 0;
			int mStrokeWidth = 15;
			int mExtra = 0, mColorValue = -1, mFontNameID = -1;
			float mXScale=1.0f, mYScale=1.0f;
			int mPenColor = AbxEditPenMarker.BLACK_COLOR;

			xPos = dstream.readInt();			
			yPos = dstream.readInt();

			int version = getVersion();
			// Before version 3, the type is read directly
			if (version < 3) {
				// read() returns one unsigned byte, or -1 at end of stream, which then fails the
				// mode check below.
				mType = dstream.read();
			} else {

				// Element type 7 holds a vector signature
				if (getHeader().getType() == 7) {
					
					// Type 7 has no mode byte; its pen colour is read and dropped, so only the
					// stroke width is applied to the marker.
					mType = 2;
					// Skip the pen color
					dstream.readInt();
					mStrokeWidth = dstream.readInt();

				} else
					mType = dstream.read();
			}


			// Modes 0 and 1 embed image bytes preceded by their length; writeImageFile names the
			// copy .jpeg for 0 and .png otherwise.
			if ((mType == 0) || (mType == 1)) {
				// Handle a file format (PNG or JPEG)
				// Generate temp filename
				pathName = writeImageFile(mType, stream, dstream.readInt());
			} else if (mType == 2) {

				// Read in the Path as a vector image.
				int [] points = PenElement.readIntArray(dstream);

				// The points are drawn unscaled at origin 0,0 into the shared AppUtils.penMarker,
				// replacing its strokes; scale and offset are kept on the SignatureImage instead.
				PenElement.drawPoints(points, 1.0f, 1.0f, AppUtils.penMarker, 0, 0);
			} else {

				throw new DocumentException("Bad signature type value read from file: " + mType);

			}

			// Look to see if the image is a fill-in or Signing marker
			if (getVersion() < 3) {
				// Before version 3 the extra byte and both ints, font ID then colour value, are
				// always present, whatever kind the byte names.
				mExtra = dstream.read();
				
				mFontNameID = dstream.readInt();
				mColorValue = dstream.readInt();
			} else {
				 // From version 3 on, type 7 carries no extra block; other types carry the byte
				 // and one int, the font ID when extra is 1 and the colour value otherwise, as
				 // writeElement lays them out.
				 boolean is_fill_in_or_marker  = !(getHeader().getType() == 7);
				 
				 if (is_fill_in_or_marker) {
					 mExtra = dstream.read();
					 if (mExtra == 1) 
						 mFontNameID = dstream.readInt();
					 else
						 mColorValue = dstream.readInt();
					 
				 }
			}

			mXScale = dstream.readFloat();
			mYScale = dstream.readFloat();
			

			if (mType == 2) {
				
				signature = new SignatureImage( AppUtils.penMarker);
				signature.penMarker.setStrokeWidth(mStrokeWidth);
			} else {
				
				if (mExtra == 1) {
					signature = new SignatureImage( pathName, 0, false, mExtra, mFontNameID );
				} else if (mExtra == 2) {
					signature = new SignatureImage( pathName, 0, false, mExtra, mColorValue );
				} else {
					signature = new SignatureImage( pathName, 0, false );
				}
			}

			signature.offset = new Point(xPos, yPos);		
			signature.mode = mType;
			
			// extra keeps the kind and extraIndex the font or colour index, as writeElement writes them
			signature.extra = mExtra;
			if (mExtra == 1) {
				signature.extraIndex = mFontNameID;
			} else {
				signature.extraIndex = mColorValue;
			}

			signature.scaleX = mXScale;
			signature.scaleY = mYScale;

		} catch (EOFException eof) {
			// EOFException must be caught before IOException, its superclass; every failure,
			// runtime ones included, surfaces as a DocumentException.
			throw new DocumentException ("End of file reached reading signature element: " + eof.getMessage());
		} catch (IOException io) {
			throw new DocumentException ("IO error reading signature element: " + io.getMessage());
		} catch (Exception e ) {
			throw new DocumentException ("Error reading signature element: " + e.getMessage());
		}

		return;
	
	}

	public SignatureImage getSignature() {

		return signature;
	
	}

	/**
	 * Copies exactly size bytes from the raw stream into a new temp file and returns its path;
	 * DataInputStream adds no buffer of its own, so reading the raw stream keeps the position in
	 * step.
	 */
	public final String writeImageFile(int mType, InputStream stream, int size) throws IOException {

		
		String ext = (mType == 0)? ".jpeg" : ".png";

		String pathName= AppUtils.getTempPathNoFolder("signature-" + SystemClock.elapsedRealtime() + ext, true);

		int fBufSize = 10240;
		byte [] fBuf = new byte[fBufSize];

		int toRead;
		OutputStream ostream = new FileOutputStream(pathName);

		try {
			// Write the output file
			while (size > 0) {
				// A read may return fewer bytes than asked, so size drops by the actual count; for
				// 25000 bytes, full reads go 10240, 10240, 4520.
				toRead = Math.min(size, fBufSize);

				int nRead = stream.read(fBuf, 0, toRead);
				ostream.write(fBuf,0,nRead);
				size -= nRead;
			}
		} finally {
			ostream.close();
		}

		return pathName;
	}

	public final void copyFileTo(String pathName, DataOutputStream dstream) throws IOException {

		int fBufSize = 10240;
		int nRead;
		byte [] fBuf = new byte[fBufSize];

		InputStream istream = new FileInputStream(pathName);
		try {
			while ((nRead = istream.read(fBuf, 0, fBufSize)) > 0) {
				dstream.write(fBuf, 0, nRead);
			}
		} finally {
			istream.close();
		}
	}

	
	
	public void writeElement(OutputStream stream) throws DocumentException {
		
		if (signature == null) return;
		
		byte epilog;

		// A vector signature (mode 2) is written as element type 7,
		//	an image signature as element type 8.

		
		if (signature.mode == 2) {
			epilog = 7;
		} else {
			epilog = 8;
		}


		// Setting the type before the header is written decides how readBody parses the body: 7
		// skips the mode byte, 8 reads it.
		header.setType( epilog );

		// Write header
		header.writeTo(stream);

		// handle the body
		try {
			DataOutputStream dstream = new DataOutputStream(stream);

			if (signature.mode == 2) 
			{
				
				// The marker origin, scaled, is folded into the stored offset; reading puts this
				// sum back into offset and redraws the points at origin 0,0.
				dstream.writeInt(signature.offset.x
									+ (int) (signature.penMarker.getOrigin().x * this.signature.scaleX));
				dstream.writeInt(signature.offset.y 
									+ (int) (signature.penMarker.getOrigin().y * this.signature.scaleY));
				
				// Write pen color
				dstream.writeInt(signature.penMarker.getColor());
				
				//	Write stroke width
				dstream.writeInt(signature.penMarker.getStrokeWidth());
				// Write points with scaled coordinates.
				PenElement.writeMarkerPoints(dstream, signature.penMarker);
				
			} else if ((signature.mode == 0) ||
											(signature.mode == 1)) {
				
				// Write offset
				dstream.writeInt(signature.offset.x);
				// The image layout follows the reader's non-7 path: offset, mode byte, length,
				// image bytes, extra byte, then one int.
				dstream.writeInt(signature.offset.y); 

				// Write mode
				dstream.write(signature.mode); 

				// Write size of picture
				File fi = new File(signature.path);

				dstream.writeInt((int) fi.length());
				this.copyFileTo(signature.path, dstream);
				
				dstream.write(signature.extra); 
				dstream.writeInt(signature.extraIndex);
				
			} else
				throw new DocumentException("Bad mType value encountered while writing signature element: " + signature.mode);

			//	Write x-scale factor.
			dstream.writeFloat(signature.scaleX);

			//	Write y-scale factor.
			dstream.writeFloat(signature.scaleY);

		} catch (DocumentException dx) {
			throw dx;
		} catch (IOException io) {
			throw new DocumentException("IO error writing text element: " + io.getMessage());
		} catch (Exception e) {
			throw new DocumentException("Error writing text element: " + e.getMessage());
		}

		return;

	}

	
}
