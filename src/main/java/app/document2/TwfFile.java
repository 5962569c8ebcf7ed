/*
 * Holds a document as a title, lists of text, signature and pen elements, and single background
 * and thumbnail images, and moves it to and from a file. parseStream reads a FileHeader and then
 * header.getCount() elements, sorting each by its type into the lists or image fields. writeStream
 * recomputes the count and writes the header, the optional thumbnail, the background, then texts,
 * signatures and pens. The get and set methods convert between elements and the TextStyle,
 * SignatureImage and AbxEditPenMarker objects callers use.
 */
package app.document2;

import android.util.Log;

import app.scan.core.DebugLog;
import app.scan.core.TextStyle;

import com.evvonix.scanwritr.AbxEditPenMarker;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.SignatureImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TwfFile {

	public DebugLog logger = new DebugLog();

	public File file = null;
	public FileHeader header = null;
	public String title;
	public ImageElement background;
	/**
	 * Raw Vectors holding TextElement, SignatureElement and PenElement objects; the getters and
	 * writeStream cast each entry to that class.
	 */
	public Vector texts, signatures, pens;
	public ImageElement thumbnail;

	//=====================================================
	//	TwfFile( String ) - Constructor
	//
	//	Inputs:		String : The path for the file
	//
	//	Returns:	void
	//=====================================================

	public TwfFile(String path)  throws DocumentException {
		// Defaults to creating the file, empty, when it is missing.
		this(path, true);
	}

	public TwfFile( String path, boolean create) throws DocumentException {
		
		file = new File(path);
		header = new FileHeader();
		signatures =  new Vector();
		texts = new Vector();
		pens = new Vector();
		background = null;
		
		// With create false, a missing file stays absent and only fails later, when readFile
		// throws a DocumentException.
		if (create) {
			// If the file doesn't exist, then create it.
			try {
				if(! file.exists())
					file.createNewFile();
			} catch (IOException e) {
				logger.logDebug("IOException: " + e.getMessage());
				logger.logDebug(e.getStackTrace().toString());
				throw new DocumentException("Failed to create file " + file.getAbsolutePath() + " :" + e.getMessage());
			}		
		}
	}
	
	//=====================================================
	//	addPen( AbxEditPenMarker marker)
	//
	//	Inputs:		AbxEditPenMarker - the PenMarker to add to 
	//					the file. 
	//
	//	Returns:	void
	//=====================================================

	public final void addPen(AbxEditPenMarker marker)
	{
		// The PenElement constructor copies the marker's colour into the element header right
		// away.
		PenElement bit = new PenElement(marker);
		pens.add(bit);

	}

	//=====================================================
	//	addSignature( SignatureImage)
	//
	//	Inputs:		SignatureImage - the signature to add to 
	//					the file. 
	//
	//	Returns:	void
	//=====================================================

	public final void addSignature(SignatureImage signature)
	{
		SignatureElement bit = new SignatureElement(signature);
		signatures.add(bit);

	}

	//=====================================================
	//	addText( TextStyle)
	//
	//	Inputs:		TextStyle - the Text to add to 
	//					the file. 
	//
	//	Returns:	void
	//=====================================================

	public final void addText(TextStyle text)
	{
		TextElement bit = new TextElement(text);
		texts.add(bit);

	}

	public String getBackgroundPath() {
		if (background == null)
			return null;
		else
			return background.getFile().getAbsolutePath();
	}
	
	//=====================================================
	//	getTitle()
	//
	//	Inputs:		none
	//
	//	Returns:	The document title
	//=====================================================

	public String getTitle()
	{
		return title;
	}
	
	//=====================================================
	//	getElementCount()
	//
	//	Inputs:		none
	//
	//	Returns:	the number of elements in the file
	//=====================================================

	public int getElementCount()
	{
		// Reflects the last parsed header, or the count set by the last writeStream.
		if (header != null)
			return header.getCount();
		else
			return 0;
	}



	//=====================================================
	//	getPenMarkers()
	//
	//	Inputs:		none
	//
	//	Returns:	the pen markers in the file, 
	//				as AbxEditPenMarkers
	//=====================================================

	public List getPenMarkers()
	{
		List markers = new ArrayList();
		
		for (Object o: pens) {
			PenElement pe = (PenElement) o;
			// getPenMarker also sets the marker's square flag from the element's highlighter
			// state; a marker that failed to load is added as null.
			markers.add(pe.getPenMarker());
		}

		return markers;


	}


	//=====================================================
	//	getSignatures()
	//
	//	Inputs:		none
	//
	//	Returns:	the signatures in the file, 
	//				as SignatureImages
	//=====================================================

	public List getSignatures()
	{
		List sigs = new ArrayList();
		
		for (Object o: signatures) {
			SignatureElement pe = (SignatureElement) o;
			sigs.add(pe.getSignature());
		}

		return sigs;


	}

	
	
	//=====================================================
	//	getTexts()
	//
	//	Inputs:		none
	//
	//	Returns:	the text items in the file, 
	//				as TextStyles
	//=====================================================

	public List getTexts()
	{
		List texts_list = new ArrayList();
		
		for (Object o: this.texts) {
			TextElement pe = (TextElement) o;
			texts_list.add(pe.getText());
		}

		return texts_list;
	}


	public String getThumbnailPath()
	{
		if (thumbnail == null)
			return null;
		else
			return thumbnail.getFile().getAbsolutePath();
	}

	public ImageElement getThumbnail()
	{
		return thumbnail;
	}

	//=====================================================
	//	readFile()
	//
	//	Inputs:		none
	//
	//	Returns:	void
	//=====================================================

	public void readFile() throws DocumentException
	{
		
		try {
			InputStream istream = new FileInputStream(file);
			try {
				// Parses the header and every element; the stream is closed even if parsing
				// throws.
				readStream(istream, false);
			} finally {
				AppUtils.closeQuietly(istream);
			}
		} catch (FileNotFoundException e) {
			throw new DocumentException("File " + file.getName() + " not found: " + e.getMessage());
		}
		
	}
	
	public void readFirstPage() throws DocumentException
	{
		
		try {
			InputStream istream = new FileInputStream(file);
			try {
				// Reads the header and only the element at index 0.
				parseStream(istream, false, true);
			} finally {
				AppUtils.closeQuietly(istream);
			}
		} catch (FileNotFoundException e) {
			throw new DocumentException("File " + file.getName() + " not found: " + e.getMessage());
		}
		
	}

	public void readHeaderAndThumbnail() throws DocumentException
	{		
		try {
			InputStream istream = new FileInputStream(file);
			try {
				// titleOnly makes parseStream return right after the header, so no element is
				// parsed here.
				readStream(istream, true);
			} finally {
				AppUtils.closeQuietly(istream);
			}
		} catch (FileNotFoundException e) {
			throw new DocumentException("File " + file.getName() + " not found: " + e.getMessage());
		}
		
	}

	public void readStream(InputStream stream, boolean titleOnly) throws DocumentException {

		parseStream(stream, titleOnly, false);
		
	}

	public void parseStream(InputStream stream, boolean titleOnly, boolean firstPageOnly) throws DocumentException {
		
		// The FileHeader constructor consumes the header, leaving the stream at the first element.
		header = new FileHeader(stream);
		title = header.getTitle();

		// titleOnly alone stops here; with firstPageOnly also set, reading goes on to the first
		// element.
		if (titleOnly && ! firstPageOnly)
			return;
		
		for (int i=0; i<header.getCount(); i++) {
			// For files saved by writeStream, element 0 is the thumbnail when there is one and the
			// background otherwise.
			if (firstPageOnly && i>0)
				return;
						
			// The file version is passed on so each element body is parsed in its matching layout.
			Element element = Element.readElement(stream, header.getVersion());
			// Elements are appended to the current lists, which are not cleared first; background
			// and thumbnail take the last element of their type.
			switch (element.getHeader().getType()) {

			case 1:		// text
				texts.add( (TextElement) element);
				break;

			case 2:		// signatures
			// Types 2, 7 and 8 are signatures; 7 and 8 are the types writeElement gives vector and
			// image signatures.
			case 7:
			case 8:
				signatures.add( (SignatureElement) element);
				break;

			case 3:		// pen and highlight markers
			case 4:
				pens.add( (PenElement) element);
				break;

			case 0:		// background image
				background = (ImageElement) element;
				break;

			case 5:		// thumbnail
				thumbnail = (ImageElement) element;
				break;

			default:
				// An unknown type is logged and dropped; it has already been consumed from the
				// stream, so parsing continues with the next element.
				Log.d("TWFFile", "Got weird element.");
				break;
			}

		}
	}

	//=====================================================
	//	saveFile()
	//
	//	Inputs:		none
	//
	//	Returns:	void
	//=====================================================

	public void saveFile() throws DocumentException
	{
		// Writes to the current file; the path is ignored when changePath is false.
		saveAs(false, "");
	}


	public void saveAs(boolean changePath, String path) throws DocumentException {

		try {
			if (changePath)
				file = new File(path);
			
			// If the file doesn't exist, then create it.
			if(! file.exists())
				file.createNewFile();

			// FileOutputStream truncates any existing contents before writing.
			OutputStream ostream = new FileOutputStream(file);

			try {
				writeStream(ostream);
			} finally {
				ostream.close();
			}

		} catch (FileNotFoundException fe) {
			throw new DocumentException("File " + file.getName() + " not found: " + fe.getMessage());
		}
		catch (IOException e) {
			throw new DocumentException("Problem writing " + file.getName() + " : " + e.getMessage());
		} 
		catch (RuntimeException re) {
			// writeStream wraps all of its failures in RuntimeException, which is turned into a
			// DocumentException here.
			throw new DocumentException("Problem writing " + file.getName() + " : " + re.getMessage());
		}

		return;
	}



	//===================================================
	//	writeStream( OutputStream stream )
	//
	//	Input Parameters:
	//			OutputStream - the stream to be written
	//
	//===================================================
	public void writeStream(OutputStream stream) {

		header.setTitle(title);
		// The count must equal the number of elements written, since the reader loops exactly that
		// many times; the final 1 is the background. Two texts, one signature, three pens and a
		// thumbnail give 2+1+3+1+1 = 8.
		header.setCount(texts.size() + signatures.size() + pens.size() + ((thumbnail == null)? 0 : 1) + 1);
		
		try {
			// Write the header(s)
			
			Log.i("TWFFile.write", "Saving header...");
			header.writeTo(stream);
			
			// Output the thumbnail, if any.
			if (thumbnail == null)
				Log.i("TWFFile.write", "Skipping thumbnail save...");
			else {
				Log.i("TWFFile.write", "Saving thumbnail...");
				// The thumbnail goes first so readFirstPage can get it by reading only element 0.
				thumbnail.writeTo(stream);
			}

			// Write Background image
						
			Log.i("TWFFile.write", "Saving background...");
			// The background is written and counted unconditionally, so it must be set before
			// saving.
			background.writeTo(stream);
			
			// Write any text items.
			Log.i("TWFFile.write", "Saving texts...");
			for (Object o: texts) {
				TextElement te = (TextElement) o;
				te.writeElement(stream);
			}
			// Write any signatures
			Log.i("TWFFile.write", "Saving signatures...");
			for (Object o: signatures) {
				SignatureElement se = (SignatureElement) o;
				se.writeElement(stream);
			}
			
			// Write any pens.
			Log.i("TWFFile.write", "Saving pens and markers...");
			for (Object o: pens) {
				PenElement pe = (PenElement) o;
				pe.writeElement(stream);
			}

			Log.i("TWFFile.write", "Done saving.");

		} catch (Exception e) {
			Log.d("File writing", "IO error writing file");
			// Any failure, checked or not, is rethrown as a RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}


	}



	public void setBackground(String path) {

		File bg_file = new File(path);
		// A missing file leaves the previous background unchanged.
		if (bg_file.exists()) {
			background = new ImageElement(bg_file);
		}

	}


	public void setTitle(String title) {
		this.title = title;
	}

	public void setPenMarkers(List pens_list) {
		
		// Replaces all pen elements; every list entry must be an AbxEditPenMarker or the cast
		// throws ClassCastException.
		pens.clear();
		
		for (Object o : pens_list) {
			AbxEditPenMarker wpp = (AbxEditPenMarker) o;
			addPen(wpp);
		}
		
	}
	
	public void setSignatures(List signatures_list) {
		
		// Same replace-and-wrap pattern for SignatureImage entries.
		signatures.clear();
		
		for (Iterator it = signatures_list.iterator(); it.hasNext();) {
			SignatureImage wsi = (SignatureImage) it.next();
			addSignature(wsi);
		}
		
	}
	
	public void setTexts(List texts_list) {

		texts.clear();
		
		for (Object o: texts_list) {
			TextStyle wti = (TextStyle) o;
			addText(wti);
		}
		
	}

	public void setThumbnail(String path) {
		File tFile = new File(path);
		if (tFile.exists()) {
			// A missing file leaves the previous thumbnail unchanged.
			thumbnail = new ImageElement(tFile, true);
		}
	}

}
