package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.print.PrintAttributes;

import com.evvonix.crop.AbxNativeCPPWrapper;
import com.evvonix.scanwritr.PageSizes.PaperSize;

import app.res.StringResources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A class responsible for converting the underlying image files to a single multi-page PDF File.
 * The raw JPEG data of each image is copied straight into the PDF, one image at a time.
 */
public class PdfExporter
{
	// page attributes
	public List<Long> pageOffsets = null;
	/**
	 * Together with pageOffsets, which holds the offset of each page's image object and is passed
	 * to finishDocument as its imageOffsets, these lists get one entry per addPage and must stay
	 * index-aligned.
	 */
	public List<String> mediaBoxes = null;
	public List<String> imageMatrices = null;

	// output state
	public long offset = 0;
	/**
	 * Supplies the media size and minimum margins for every page added through addPage; exportPdf
	 * does not use it.
	 */
	public PrintAttributes printAttributes = null;
	public BufferedOutputStream outputStream = null;

	// helper objects
	public Context context = null;
	/**
	 * Zero-based index of the next page; that page's image object number is pageIndex + 4.
	 */
	public int pageIndex = 0; // alternative to List.size

	// process synchronization
	public Object lock = new Object();

	/**
	 * Prepares an empty document for addPage/finish; nothing is written until the first addPage.
	 */
	public PdfExporter(Context c, PrintAttributes printAtts) {
		try {
			synchronized (lock) {
				pageIndex = 0;
				offset = 0;
				printAttributes = printAtts;
				pageOffsets = new ArrayList<Long>();
				mediaBoxes = new ArrayList<String>();
				imageMatrices = new ArrayList<String>();
				context = c;
			}
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}
	}

	//
	// public members
	//
	
	/**
	 * This is the main export method as opposed to the manual page-by-page way to do the same by way of the class's constructor and addPage/finish.
	 * 
	 * @param pagePaths The array of the image files containing the document pages
	 * @param outputPath The output (PDF) file path
	 * @param context The application context
	 * @param addWatermark Whether or not to add the watermark text to the images when exporting
	 * @param parent The ScanWritrMain activity object or references
	 * @return 0 if successful or -1 otherwise
	 */
	public static int exportPdf(String[] pagePaths, String outputPath, Context context, boolean addWatermark, ScanWritrMain parent)
	{
		FileOutputStream fos = null;
		try {
			List<Long> imageOffsets = new ArrayList<Long>();
			List<String> pageMediaBoxes = new ArrayList<String>();
			List<String> pageImageMatrices = new ArrayList<String>();
			String progressText = context.getString(StringResources.export_preparing_pages);
	
			Point resolution = null;
			File imageFile = null;
			String watermark = "";
			PaperSize ps = null;
	
			// Any value other than "Auto" must be an exact PaperSize constant name; an unknown
			// name makes valueOf throw, and the catch below returns -1.
			String defaultPaperFormat = AppUtils.getDefaultStringPref("pref_output_paper_format", "Auto");
			if (!defaultPaperFormat.equals("Auto")) {
				ps = PageSizes.PaperSize.valueOf(defaultPaperFormat);
			}
	
			File pdf = new File(outputPath);
			BufferedOutputStream outputStream = null;
			if (pdf.exists()) {
				pdf.delete();
			}
	
			fos = new FileOutputStream(pdf);
			outputStream = new BufferedOutputStream(fos);
	
			// Parentheses in the producer are backslash-escaped because the value sits inside a
			// PDF literal string. The returned length is the offset of the first image object.
			long templateCurrentPosition = writeHeader(outputStream, "Example Labs ScanWritr \\(Android\\)");
			if (templateCurrentPosition == -1) {
				return -1;
			}
	
			int pages = pagePaths.length;
			for (int page = 0; page < pages; page++)
			{
				if (addWatermark)
				{
					// Progress is only reported on the watermark path: the dialog opens on the
					// first page and is updated on the later ones.
					if (page == 0) {
						parent.showProgressDialog(context.getResources().getString(StringResources.export_preparing_pdf), progressText.replace("#PAGE#", "" + (page + 1)).replace("#PAGES#", "" + pages), 0, pages);
					} else {
						parent.updateProgress(progressText.replace("#PAGE#", "" + (page + 1)).replace("#PAGES#", "" + pages), page);
					}
					
					watermark = AppUtils.getWatermark(context);
					String finalPath = AppUtils.getTempPathNoFolder("imgw.jpg", true);
					AbxNativeCPPWrapper.addWatermark(pagePaths[page], watermark, finalPath, AppUtils.getExportQuality());
					// If the native call left no output file, the original image is copied to the
					// temp path so the page is still written, without a watermark.
					if (new File(finalPath).exists() == false) {
						AppUtils.copyFileIfDifferent(pagePaths[page], finalPath);
					}
	
					imageFile = new File(finalPath);
				} else {
					imageFile = new File(pagePaths[page]);
				}
	
				if (imageFile.exists() == false) {
					return -1; // file no longer exists
				}
	
				// get page size or use default
				imageOffsets.add(templateCurrentPosition);
				// The same resolution sets the image's /Width and /Height and the page fit. A null
				// result makes the next line throw, and the catch turns that into -1.
				resolution = getImageSize(imageFile.getPath());
				PaperSize pageSize = resolvePaperSize(resolution, ps, context);
				pageMediaBoxes.add(PageSizes.widthString(pageSize) + " " + PageSizes.heightString(pageSize));
				pageImageMatrices.add(imageMatrix(resolution, pageSize));
	
				// write the raw jpg data without re-processing it to minimize memory usage to a minimum
				int newImageObjectNumber = page + 4;
				// Objects 1 to 3 are the page tree, catalog and info object, so page n's image is
				// object n + 4, matching finishDocument's numbering.
				long offsetChange = writeImageObject(outputStream, imageFile, newImageObjectNumber, resolution);
				if (offsetChange == -1) {
					return -1;
				}
				// templateCurrentPosition is the absolute file offset. After the loop it is where
				// finishDocument starts writing.
				templateCurrentPosition += offsetChange;
			}
	
			// append the pdf trailers
			templateCurrentPosition = finishDocument(
				outputStream,
				pageMediaBoxes, 
				pageImageMatrices, 
				templateCurrentPosition, 
				imageOffsets
			);
			
			if (templateCurrentPosition == -1) {
				return -1;
			}
	
			// close the output file
			outputStream.flush();
			outputStream.close();
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
			return -1;
		}
		finally
		{
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable t) {
					AppUtils.logError(t);
				}
			}
		}

		return 0;
	}

	/**
	 * Parses a decimal number written with '.' as separator
	 * 
	 * @param dec The number to parse from a string
	 * @return The parsed float
	 * @throws ParseException
	 */
	public static float parseDecimal(String dec) throws ParseException {
		// Locale.ENGLISH fixes '.' as the separator whatever the device locale is. Input without a
		// leading number throws ParseException.
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).parse(dec).floatValue();
	}

	/**
	 * Writes the image matrix for a given resolution and page size
	 * 
	 * @param resolution The image size
	 * @param paperSize The page media size
	 * @return The image matrix
	 */
	public static String imageMatrix(Point resolution, PaperSize paperSize) {
		double pageWidth = 0;
		double pageHeight = 0;

		PaperSize imgSize = PageSizes.fromDimensions(resolution.x, resolution.y);
		String final_iw = "";
		String final_ih = "";
		String x = "";
		String y = "";

		// An image whose ratio already matches the page fills the whole page.
		if (imgSize == paperSize) {
			return PageSizes.widthString(paperSize) + " 0 0 " + PageSizes.heightString(paperSize) + " 0 0";
		} else {
			double a4w = PageSizes.widthPoints(paperSize);
			double a4h = PageSizes.heightPoints(paperSize);

			double iw = resolution.x;
			double ih = resolution.y;
			double iratio = ih / iw;

			pageWidth = PageSizes.widthPoints(paperSize);
			pageHeight = PageSizes.heightPoints(paperSize);

			// scale image to fit on page
			double firstFitWidth = a4w;
			// Fit to the page width first, or to the height if that is too tall. Example:
			// 1000x1000 pixels on LetterPortrait (612x792) gives 612x612 at x 0, y 90, so "612 0 0
			// 612 0 90".
			double firstFitHeight = a4w * iratio;
			if (firstFitHeight > a4h) {
				firstFitHeight = a4h;
				firstFitWidth = a4h / iratio;
			}

			// center image over the page, still maintaining aspect ratio
			double nx = (pageWidth - firstFitWidth) / 2;
			double ny = (pageHeight - firstFitHeight) / 2;
			final_iw = formatNumber(firstFitWidth);
			final_ih = formatNumber(firstFitHeight);
			x = formatNumber(nx);
			y = formatNumber(ny);
		}

		// The six numbers form a PDF cm matrix: it scales the unit-square image to width by height
		// and moves it to x, y.
		return final_iw + " 0 0 " + final_ih + " " + x + " " + y;
	}

	/**
	 *  A method for returning the jpeg size without decoding the whole image into memory
	 *  as to avoid a common OutOfMemory exception
	 *  
	 * @param imgPath The path of the image file
	 * @return a Point with x = width and y = height or null on error
	 */
	public static Point getImageSize(String imgPath)
	{
		try {
			InputStream fis = new FileInputStream(imgPath);
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the header, so no pixel memory is allocated.
			bfo.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, bfo);
			Point r = new Point(bfo.outWidth, bfo.outHeight);
			fis.close();

			return r;
		}
		catch (Throwable t) {
			AppUtils.logError(t);
			return null;
		}
	}
	
	/**
	 * Picks the page size for an image from the preferred paper format, the image's aspect ratio or the locale default
	 * 
	 * @param resolution The image size in pixels
	 * @param ps The preferred paper size or null for automatic
	 * @param context The application context
	 * @return The resolved PaperSize object
	 */
	public static PaperSize resolvePaperSize(Point resolution, PaperSize ps, Context context)
	{
		PaperSize defaultPaperSize = PageSizes.PaperSize.LetterPortrait;
		// The default is Letter unless AppUtils.isLocaleEligible selects A4.
		if (AppUtils.isLocaleEligible(context)) {
			defaultPaperSize = PageSizes.PaperSize.A4Portrait;
		}

		PaperSize endPaperSize = null;
		PaperSize imgSize = PageSizes.fromDimensions(resolution.x, resolution.y);
		// With a preferred size, A4Portrait picks A4 and any other preference picks Letter. The
		// orientation follows the image, and a square image counts as portrait.
		if (ps != null) {
			if (ps == PageSizes.PaperSize.A4Portrait) {
				if (PageSizes.isLandscape(imgSize)) {
					endPaperSize = PageSizes.PaperSize.A4Landscape;
				} else {
					endPaperSize = PageSizes.PaperSize.A4Portrait;
				}
			} else {
				if (PageSizes.isLandscape(imgSize)) {
					endPaperSize = PageSizes.PaperSize.LetterLandscape;
				} else {
					endPaperSize = PageSizes.PaperSize.LetterPortrait;
				}
			}
		} else {
			// In automatic mode a recognised image ratio becomes the page size directly. An
			// unrecognised one takes the default size turned to the image's orientation.
			if (imgSize == PageSizes.PaperSize.UnknownPortrait || imgSize == PageSizes.PaperSize.UnknownSquare) {
				endPaperSize = PageSizes.toPortrait(defaultPaperSize);
			} else if (imgSize == PageSizes.PaperSize.UnknownLandscape) {
				endPaperSize = PageSizes.toLandscape(defaultPaperSize);
			} else {
				endPaperSize = imgSize;
			}
		}

		return endPaperSize;
	}

	/**
	 * Formats a number with at most one decimal digit and '.' as separator
	 */
	public static String formatNumber(double number) {
		// Pattern "0.#" keeps at most one decimal and no grouping, so 841.919 becomes "841.9".
		// Locale.ENGLISH keeps '.', which PDF numbers require.
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(number);
	}

	/**
	 * Formats a float with at most one decimal digit and '.' as separator
	 */
	public static String formatFloat(float f) {
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(f);
	}

	/**
	 * Writes one page image object to the output
	 *
	 * @param outputStream The PDF output stream
	 * @param imageFile The image file object
	 * @param imageObjectNumber The image object number
	 * @param resolution The image size
	 * @return The number of characters written or -1 on error
	 */
	public static long writeImageObject(BufferedOutputStream outputStream, File imageFile, int imageObjectNumber, Point resolution) {
		try {
			// /Length must equal the bytes copied below. The JPEG data goes in unchanged under
			// DCTDecode.
			long length = imageFile.length();

			String newPage = imageObjectNumber + " 0 obj" + "\n" + "<<" + "\n" + "/Type /XObject" + "\n" + "/Subtype /Image"
					+ "\n" + "/Width " + String.valueOf(resolution.x) + "\n" + "/Height " + String.valueOf(resolution.y) + "\n"
					+ "/BitsPerComponent 8" + "\n" + "/ColorSpace /DeviceRGB" + "\n" + "/Length " + String.valueOf(length)
					+ "\n" + "/Filter [/DCTDecode]" + "\n" + ">>" + "\n" + "stream" + "\n";

			outputStream.write(newPage.getBytes());
			// Characters are counted as bytes, which holds because this header is all ASCII.
			long nextPosition = newPage.length();
			BufferedInputStream fis = new BufferedInputStream(new FileInputStream(imageFile));
			int data = 0;
			byte[] b = new byte[1024];
			data = fis.read(b, 0, 1024);
			while (data != -1) {
				if (data > 0) {
					outputStream.write(b, 0, data);
					nextPosition += data;
					data = fis.read(b, 0, 1024);
				}
			}

			newPage = "\n" + "endstream" + "\n" + "endobj" + "\n";
			outputStream.write(newPage.getBytes());
			nextPosition = nextPosition + newPage.length();

			fis.close();

			// Total size of header, data and trailer; callers add it to their running offset.
			return nextPosition;
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
			return -1;
		}
	}

	/**
	 * Writes the content, page, page tree and catalog objects, the xref table and the trailer
	 * 
	 * @param outputStream The PDF output stream
	 * @param pageMediaBoxes The media boxes for each page
	 * @param imageMatrices The image matrices for each page
	 * @param originalTemplateStartPosition The offset at which the content objects start
	 * @param imageOffsets The image object offsets within the file
	 * @return 0 if successful or -1 otherwise
	 */
	public static int finishDocument(BufferedOutputStream outputStream, List<String> pageMediaBoxes, List<String> imageMatrices, long originalTemplateStartPosition, List<Long> imageOffsets) {
		try {
			List<Long> contentOffsets = new ArrayList<Long>();
			List<Long> pageOffsets = new ArrayList<Long>();
			long newOffset = originalTemplateStartPosition;
			int pageObjectNum = 4; // image object number of the first page
			// Object layout for n pages: 1 page tree, 2 catalog, 3 info, 4..n+3 images, n+4..2n+3
			// content streams, 2n+4..3n+3 page objects. The xref entries below follow this exact
			// order.
			int pages = imageOffsets.size();
			String newContent = "";
			int i = 0;
			for (i = 0; i < pages; i++) {
				contentOffsets.add(newOffset);
				// Draws the page's image through its matrix. /I0 is bound to that page's image
				// object in the page's /Resources.
				newContent = "q" +  "\n" + "q" + "\n" + imageMatrices.get(i) + " cm" + "\n" + "/I0 Do" + "\n" + "Q" + "\n" + "Q" + "\n";

				// /Length counts only the stream text built above, before it is wrapped in the
				// object.
				newContent = (pages + 3 + (i + 1)) + " 0 obj" + "\n" + "<<" + "\n" + "/Length " + newContent.length() + "\n" + ">>" + "\n" + "stream" + "\n" + newContent + "endstream" + "\n" + "endobj" + "\n";
				outputStream.write(newContent.getBytes());
				newOffset = newOffset + newContent.length();
			}

			pageObjectNum = 4;
			for (i = 0; i < pages; i++) {
				// write page
				pageOffsets.add(newOffset);
				// With 2 pages, page 0 is object 7, showing image 4 through content 5.
				newContent = (pages * 2 + 3 + (i + 1)) + " 0 obj" + "\n" + "<<" + "\n" + "/Type /Page" + "\n" + "/Parent 1 0 R" + "\n" + "/Resources <<" + "\n" + "/XObject <<" + "\n" + "/I0 " + pageObjectNum + " 0 R" + "\n" + ">>" + "\n" + ">>" + "\n" + "/MediaBox [0 0 " + pageMediaBoxes.get(i) + "]" + "\n" + "/Contents [" + (pages + 3 + (i + 1)) + " 0 R]" + "\n" + ">>" + "\n" + "endobj" + "\n";
				outputStream.write(newContent.getBytes());
				newOffset = newOffset + newContent.length();
				pageObjectNum++;
			}

			// write pages tree
			String newXref = "";
			String pagesContentString = "";
			pagesContentString = "1 0 obj" + "\n" + "<<" + "\n" + "/Type /Pages" + "\n" + "/Count " + pages + "\n" + "/Kids [" + "\n";
			i = 0;
			while (i < pages) {
				pagesContentString = pagesContentString + (pages * 2 + 3 + (i + 1)) + " 0 R" + "\n";
				i++;
			}

			pagesContentString = pagesContentString + "]" + "\n" + ">>" + "\n" + "endobj" + "\n"; // define the page tree
			outputStream.write(pagesContentString.getBytes());
			// newOffset still holds the start of the page tree, and the catalog follows right
			// after it.
			long catalogOffset = newOffset + pagesContentString.length();

			// write catalog
			newXref = "2 0 obj" + "\n" + "<<" + "\n" + "/Type /Catalog" + "\n" + "/Pages 1 0 R" + "\n" + ">>" + "\n" + "endobj" + "\n";
			outputStream.write(newXref.getBytes());
			long xrefOffset = catalogOffset + newXref.length();

			// write xref
			String byteOffset = String.valueOf(newOffset);
			String catalogOffsetString = String.valueOf(catalogOffset);
			String expectedTrailerOffsetString = String.valueOf(xrefOffset);
			String pagesTemplateOffset = "0000000000";
			String catalogTemplateOffset = "0000000000";
			// Prefixing ten zeros and dropping as many characters as the number has digits pads it
			// to ten digits: "1234" becomes "0000001234". With " 00000 n " and the newline, each
			// entry is the 20 bytes an xref line must be.
			catalogTemplateOffset = (catalogTemplateOffset + catalogOffsetString).substring(catalogOffsetString.length()) + " 00000 n " + "\n";
			pagesTemplateOffset = "0000000000" + byteOffset;
			pagesTemplateOffset = pagesTemplateOffset.substring(byteOffset.length());
			// writeHeader's "%PDF-1.4\n%\n" is 11 characters, so object 3 starts at 11 only while
			// those lines stay unchanged.
			String fileStartOffset = "0000000011"; // offset of the info object
			// Three objects per page plus objects 0 to 3; the trailer's /Size must equal this
			// count.
			int objectCount = pages * 3 + 4;

			// Entries 1, 2 and 3 are the page tree, catalog and info object, in object-number
			// order.
			newXref = "xref" + "\n" // define xref list
					+ "0 " + objectCount + "\n" + "0000000000 65535 f " + "\n" + pagesTemplateOffset
					+ " 00000 n " + "\n" + catalogTemplateOffset + fileStartOffset + " 00000 n " + "\n";

			String stringOffset;
			String newString;
			// Image, content and page entries follow in that order, matching object numbers 4
			// upward.
			for (i = 0; i < pages; i++) {
				stringOffset = String.valueOf(imageOffsets.get(i));
				newString = "0000000000" + stringOffset;
				newString = newString.substring(stringOffset.length()) + " 00000 n " + "\n";
				newXref = newXref + newString;
			}

			for (i = 0; i < pages; i++) {
				stringOffset = String.valueOf(contentOffsets.get(i));
				newString = "0000000000" + stringOffset;
				newString = newString.substring(stringOffset.length()) + " 00000 n " + "\n";
				newXref = newXref + newString;
			}

			for (i = 0; i < pages; i++) {
				stringOffset = String.valueOf(pageOffsets.get(i));
				newString = "0000000000" + stringOffset;
				newString = newString.substring(stringOffset.length()) + " 00000 n " + "\n";
				newXref = newXref + newString;
			}

			// startxref points at the "xref" keyword, which begins right after the catalog.
			newXref = newXref
					+ "trailer" + "\n" + "<<" + "\n" + "/Size " + objectCount + "\n" + "/Info 3 0 R" + "\n" + "/Root 2 0 R" + "\n"
					+ "/ID [<E7C846F4554F3C3E40BB2F49713B52AF><E7C846F4554F3C3E40BB2F49713B52AF>]" + "\n" + ">>" + "\n"
					+ "startxref" + "\n" + expectedTrailerOffsetString + "\n" + "%%EOF" + "\n";

			outputStream.write(newXref.getBytes());

			outputStream.flush();
			
			return 0;
		}
		catch (Throwable t) {
			AppUtils.logError(t);
			return -1;
		}
	}

	/**
	 * Writes the PDF header and the info object with the given producer to the output stream
	 *
	 * @return The number of characters written or -1 on error
	 */
	public static long writeHeader(BufferedOutputStream outputStream, String producer)
	{
		try {
			// The info object's start offset is hard-coded in finishDocument, so these first two
			// lines cannot change length without updating it.
			String newContent = "%PDF-1.4" + "\n" + "%" + "\n" + "3 0 obj" + "\n" + "<<" + "\n" + "/Producer (" + producer + ")"
					+ "\n" + ">>" + "\n" + "endobj" + "\n";
			
			outputStream.write(newContent.getBytes());
			// The character count is the position of the next object; it equals the byte count
			// only for an ASCII producer.
			return newContent.length();
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
			return -1;
		}
	}

	/**
	 * Writes an image object to the output stream and increments the offset after it completes successfully, as to append to the end of the file
	 * 
	 * @param imagePath The image path to use for the page
	 * @param fileOutputStream The file output stream to use for the page
	 * @return True, if successful or false otherwise
	 */
	public boolean addPage(String imagePath, FileOutputStream fileOutputStream) {
		try {
			// Keeps each page's list entries and stream bytes together when addPage and finish are
			// called from different threads.
			synchronized (lock)
			{
				// An offset below 1 means nothing has been written yet. The first call wraps the
				// given stream and writes the header, and later calls ignore fileOutputStream.
				if (offset < 1) {
					if (outputStream == null) {
						outputStream = new BufferedOutputStream(fileOutputStream);
					}

					offset = writeHeader(outputStream, "Example Labs ScanWritr \\(Android\\)");
				}
	
				File imageFile = new File(imagePath);
	
				Point resolution = getImageSize(imageFile.getPath());
				String pageMatrix = buildPageMatrix(resolution, printAttributes);
				// Every page gets the print job's media size as its MediaBox, converted from mils
				// to points.
				String mediaBox = formatFloat(milsToPoints(printAttributes.getMediaSize().getWidthMils()));
				mediaBox += " ";
				mediaBox += formatFloat(milsToPoints(printAttributes.getMediaSize().getHeightMils()));
				pageOffsets.add(offset);
				mediaBoxes.add(mediaBox);
				imageMatrices.add(pageMatrix);
	
				// Post-increment: the first page gets index 0 and object number 4, as in
				// exportPdf.
				int pgnum = pageIndex++;
	
				long written = writeImageObject(
					outputStream,
					imageFile,
					pgnum + 4,
					resolution
				);
				if (written == -1) {
					return false;
				}
				offset += written;
			}
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
			return false;
		}

		return true;
	}

	/**
	 * Finishes the current document after adding 1 or more pages and closes the output stream
	 */
	public void finish() {
		try
		{
			synchronized (lock)
			{
				// Trailers are written only after a header. offset, the end of the last image
				// object, is where the content objects start.
				if (offset > 0) {
					finishDocument(
						outputStream,
						mediaBoxes,
						imageMatrices,
						offset,
						pageOffsets
					);				

					outputStream.flush();
					outputStream.close();
				}

				if (outputStream != null) {
					outputStream.close();
				}

				outputStream = null;
			}
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}
	}

	/**
	 * Converts thousandths of an inch to PDF points
	 * 
	 * @param mils The length in thousandths of an inch
	 * @return The length in points
	 */
	public final float milsToPoints(int mils) {
		// 72 points per inch: 8500 mils gives 8.5 * 72 = 612.
		return ((float) mils / 1000) * 72f;
	}

	/**
	 * Formulates the image page transform matrix for the image drawn to the page object
	 * 
	 * @param resolution The image size in pixels
	 * @param printAttrs4Image The print attributes for the image print job
	 * @return The image matrix string
	 */
	public final String buildPageMatrix(Point resolution, PrintAttributes printAttrs4Image) {
		// The image is fitted inside the media size minus the minimum margins, then centered in
		// that area.
		float imgw = milsToPoints(printAttrs4Image.getMediaSize().getWidthMils() - printAttrs4Image.getMinMargins().getLeftMils() - printAttrs4Image.getMinMargins().getRightMils());
		float imgh = milsToPoints(printAttrs4Image.getMediaSize().getHeightMils() - printAttrs4Image.getMinMargins().getTopMils() - printAttrs4Image.getMinMargins().getBottomMils());
		float xend = milsToPoints(printAttrs4Image.getMinMargins().getLeftMils());
		float yend = milsToPoints(printAttrs4Image.getMinMargins().getBottomMils());

		float iw = resolution.x;
		float ih = resolution.y;

		// scale to the printable width, or to the printable height if the image is too tall
		float scale = imgw / iw;
		float firstFitWidth = iw * scale;
		float firstFitHeight = scale * ih;
		// Example: Letter media (8500 x 11000 mils) with zero margins is 612 x 792. A 1000 x 2000
		// image first scales to 612 x 1224, which is too tall, so scale 0.396 gives 396 x 792 at x
		// 108, y 0.
		if (firstFitHeight > imgh) {
			scale = imgh / ih;
			firstFitWidth = iw * scale;
			firstFitHeight = scale * ih;
		}

		xend += (imgw - firstFitWidth) / 2;
		yend += (imgh - firstFitHeight) / 2;

		String final_iw = formatFloat(firstFitWidth);
		String final_ih = formatFloat(firstFitHeight);
		String x = formatFloat(xend);
		String y = formatFloat(yend);
		return final_iw + " 0 0 " + final_ih + " " + x + " " + y;
	}

}
