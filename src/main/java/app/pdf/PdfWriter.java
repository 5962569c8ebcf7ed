/*
 * Writes a PDF file from a list of PdfPage objects whose elements carry pre-built object text with
 * placeholders, and embeds JPEG files as image XObjects. writePdf runs fixed passes: catalog and
 * page tree, then page objects, then content streams, then image objects, then the info object,
 * xref table and trailer. Each writer method appends its object's start offset to xrefOffsets and
 * adds what it wrote to bytesWritten, so list position gives the object number. imageIndex is a
 * cursor into imagePaths and imageSizes shared across pages, and it must be reset before each pass
 * that walks images.
 */
package app.pdf;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;

import app.context.PdfPage;
import app.context.PdfPage.PageElement;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.PdfExporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class PdfWriter {
	
	public String outputPath;
	public String producer;
	
	public String imagePath = "";
	public List imagePaths = new ArrayList();

	public PdfWriter(String outputPath, String producer, String imagePath, List imagePaths ) {
		this.outputPath = outputPath;
		this.producer = producer;
		this.imagePath = imagePath;
		
		// The incoming list is copied item by item, and its order sets which file each type-7
		// element receives across all pages.
		for (String item : (List<String>) imagePaths ) {
			this.imagePaths.add(item);
		}
	}
	
	/**
	 * Entry i holds the byte offset of object i+1, and the trailer numbers objects by their
	 * position in this list.
	 */
	public List xrefOffsets = new ArrayList();
	public List imageSizes = new ArrayList();
	public long bytesWritten = 0;
	/**
	 * Running position in imagePaths and imageSizes across all pages, not per page.
	 */
	public int imageIndex = 0;
	public int pagesObjectId = 0;
	
	/**
	 * Size of the single page image at imagePath, used for type-6 elements; it is set only when
	 * imagePath is not blank.
	 */
	public Point pageSize;
	
	public void writePdf(List pages) throws IOException {
		bytesWritten = 0L;
			FileOutputStream fs = new FileOutputStream(outputPath, false);
			OutputStreamWriter writer = new OutputStreamWriter(fs, "UTF-8");
			try {

	            long[] pageImageOffsets = new long[pages.size()];
	            writeCatalog(writer, pages.size());
	            // number of objects written before the pages; fixed while the pages are written
	            long baseObjectCount = xrefOffsets.size();
	            // Object numbers after the page and content objects are handed out through this
	            // running offset. With 2 pages and 2 objects before them, the pages are objects 3
	            // and 4, the contents are 5 and 6, and the first page's offset is 6.
	            long pageOffset = baseObjectCount + pages.size()*2;

	            if (!((imagePath + "").trim()).isEmpty()) {
	              pageSize = readImageSize(imagePath);
	            }
	            
	            for (int index=0; index<imagePaths.size(); index++)
	            {
	              imageSizes.add(readImageSize((String)imagePaths.get(index)));
	            }
	            
	            for (int index=0; index<pages.size(); index++)
	              {
	            	  long pageId = index + baseObjectCount + 1;
	            	  long contentId = pageId + pages.size();
	            	  // Each page's starting offset is saved so that the content and image passes
	            	  // give getResourceName and getRef the same values that writePage used.
	            	  pageImageOffsets[index] = pageOffset;
		              PdfPage page = (PdfPage)pages.get(index);
		              
		                // writePage returns how many type 6, 7 or 8 elements the page has, so the
		                // next page starts after them. For example, a page with two images moves
		                // the offset from 6 to 8.
		                pageOffset += writePage(writer, page, index+1, pageId, pagesObjectId, contentId, pageOffset);
	              }

	              // Both later passes take images in the same order as imagePaths, so the cursor
	              // restarts at the first image.
	              imageIndex = 0;
	              for (int index=0; index<pages.size(); index++)
	              {
	            	long contentId = baseObjectCount + index  + 1 + pages.size();
	            	long pageOffset1 = pageImageOffsets[index];
	            	PdfPage page = (PdfPage)pages.get(index);
	                writePageObject(writer, page, index+1, contentId, pageOffset1);
	              }

	              imageIndex = 0;
	              for (int index=0; index<pages.size(); index++)
	              {
	            	  long pageOffset1 = pageImageOffsets[index];
	            	  PdfPage page = (PdfPage)pages.get(index);
	            	  writeImageObjects(fs, writer, page, index+1, pageOffset1);
	              }
	            
	            writeTrailer(writer);
	            writer.flush();
			} finally {
				writer.close();
			}
	          }

	/**
	 * Builds a PDF cm operator that scales the unit image square to fit imageRect while keeping
	 * the image's aspect ratio, then centres it. The matrix has no rotation, so its terms are
	 * width, 0, 0, height, x, y.
	 */
	public final String imageTransform(Point imageSize, RectF imageRect) {
	    float areaWidth = (float)imageRect.width();
	    float areaHeight = (float)imageRect.height();
	    float imageWidth = 0;
	    float imageHeight = 0;

	      // fit the image into the area, keeping its aspect ratio
	      float scale = areaWidth / (float)imageSize.x;
	      imageWidth = scale * (float)imageSize.x;
		  imageHeight = scale * (float)imageSize.y;
		    
	      // If fitting to the width makes the image too tall, it is fitted to the height instead.
	      // For an area of 200x100 and an image of 100x400, the width fit gives 200x800, so the
	      // scale becomes 0.25 and the image is 25x100, placed 87.5 in from the left.
	      if (imageHeight > areaHeight) {
	        scale = areaHeight / (float)imageSize.y;
	        imageWidth = scale * (float)imageSize.x;
	        imageHeight = scale * (float)imageSize.y;
	      }

	    float rectLeft = (float)imageRect.left + (areaWidth - imageWidth) / 2;
	    // The vertical centring starts from imageRect.top.
	    float rectBottom = (float)imageRect.top + (areaHeight - imageHeight) / 2;

	    return PdfExporter.formatFloat(imageWidth) + " 0.00000 0.00000 " + PdfExporter.formatFloat(imageHeight) + " " +
	      PdfExporter.formatFloat(rectLeft) + " " + PdfExporter.formatFloat(rectBottom) + " cm";
	  }

	/**
	 * Writes the page's content stream object from its type-5 element. Each image placeholder line
	 * is swapped for a real cm matrix, each resource name is swapped for the one writePage used,
	 * and then /Length is fixed.
	 */
	public final void writePageObject(OutputStreamWriter writer, PdfPage page, int pageIndex, long pageId, long pageOffset) throws IOException {
		String str = "";	

		PageElement contentElement = null;
		
		// The offset is recorded before the lookup, so this object number keeps its xref slot even
		// when the page has no type-5 element and nothing is written.
		xrefOffsets.add(bytesWritten);
		for (PageElement item : (List<PageElement>) page.elements) {
			// 5: page content stream
			if (item.getType() == 5) {
				contentElement = item;
				break;
			}
		}
		
		if (contentElement == null) {
			return;
		}
		
	    str = pageId + " 0 obj\r\n";
	    
	    String content = contentElement.getContent();
	    
	    int imgIndex = 0;
	    for (PageElement item : (List<PageElement>) page.elements) {
	    	// 7: image, 6: page image, 8: renamed resource
	    	if (item.getType() == 7) {
		      // imgIndex counts images within this page for the page's own names and rectangles,
		      // while imageIndex picks the matching size from the list shared by all pages.
		      String oldTransform = "\n" + page.getImageName(imgIndex) + "\r\n/" + item.getName() + " "; 
		      String newTransform = "\n" + imageTransform((Point)imageSizes.get(imageIndex), page.getImageRect(imgIndex)) + "\r\n/" + item.getResourceName(pageIndex, pageOffset) + " ";
		      content = content.replace(oldTransform, newTransform);
		      imageIndex++;
		      imgIndex++;
	    	} else if (item.getType() == 6) {
		      String oldTransform = "\n" + page.getPageImageName() + "\r\n/" + item.getName() + " ";
		      String newTransform = "\n" + imageTransform((Point)pageSize, page.getPageRect()) + "\r\n/" + item.getResourceName(pageIndex, pageOffset) + " ";
		      content = content.replace(oldTransform, newTransform);
	    	} else if (item.getType() == 8) {
		        String oldItem = "\n/" + item.getName() + " ";
		        String newItem = "\n/" + item.getResourceName(pageIndex, pageOffset) + " ";
		        content = content.replace(oldItem, newItem);
	        }
	    }
	    
	    // The replacements change the stream text, so /Length grows by the difference between the
	    // new and old content lengths.
	    str += updateLength(content, content.length()-contentElement.getContent().length());
	    writer.write(str);
	    bytesWritten += str.length();
	}

	public final long fileLength(String imageFile) {
		File file = new File(imageFile);
		return file.length();
	}


	public final Point readImageSize(String filePath) {
		BitmapFactory.Options imageInfo = AppUtils.getImageBounds(filePath);
	    return new Point((int)imageInfo.outWidth, (int)imageInfo.outHeight);
	  }


	/**
	 * Adds lengthDiff to the first /Length value, which must be followed by a carriage return. For
	 * example, /Length 120 with a difference of 15 becomes /Length 135. Content without /Length is
	 * returned unchanged.
	 */
	public final String updateLength(String content, int lengthDiff) {
		int idx = content.indexOf("\n/Length ");
	    if (idx >= 0) {
	      idx += "\n/Length ".length();
	      int idx2 = content.indexOf("\r", idx);
	      String lengthStr = content.substring(idx, idx2);
	      int lengthValue = Integer.parseInt(lengthStr);
	      lengthValue += lengthDiff;
	      String oldValue = "\n/Length " + lengthStr + "\r";
	      String newValue = "\n/Length " + lengthValue + "\r";
	      return content.replace(oldValue, newValue);
	    }

	    return content;
	}

	
	/**
	 * Writes one image XObject for each type 6 or 7 element. Its size comes from the file's bitmap
	 * bounds and its /Length from the file's size on disk, and then the file bytes are copied in
	 * as the stream.
	 */
	public final void writeImageObjects(FileOutputStream fs, OutputStreamWriter writer, PdfPage page, int pageIndex, long pageObjectId) throws IOException {
	    String str = "";
	    
	    for (PageElement item : (List<PageElement>) page.elements) {
	    	if (item.getType() != 7 && item.getType() != 6) {
	    		continue;
	    	}
	    	
		    xrefOffsets.add(bytesWritten);
	    	
	    	String imagePath = "";
	    	
	    	// Type-7 elements take the next path from imagePaths, while every type-6 element uses
	    	// the single page image.
	    	if (item.getType() == 7) {
		        imagePath = (String)imagePaths.get(imageIndex);
		        imageIndex++;
	    	} else if (item.getType() == 6) {
		        imagePath = this.imagePath;
	    	}
	    	
		    Point imageSize = readImageSize(imagePath);
		    long imageLength = fileLength(imagePath);
	    	
		    str = item.getRef(pageObjectId) + " 0 obj\r\n<<\r\n" +
		          "/Type /XObject\r\n" + 
		          "/Subtype /Image\r\n" + 
		          "/Name /" + item.getResourceName(pageIndex, pageObjectId) + "\r\n" + 
		          "/Width " + imageSize.x + "\r\n" + 
		          "/Height " + imageSize.y + "\r\n" + 
		          "/BitsPerComponent 8\r\n" + 
		          "/ColorSpace /DeviceRGB \r\n" +
		          "/Length " + imageLength + "\r\n" + 
		          "/Filter [/DCTDecode]\r\n" +
		    	">>\r\nstream\r\n";

		      writer.write(str);
		      bytesWritten += str.length();
		      // The writer buffers text, so it is flushed before raw bytes go to fs; otherwise the
		      // image data could land in the file ahead of its dictionary.
		      writer.flush();
		      
		      // the JPEG data goes straight to the file stream
		      int readCount = 0;
		      byte[] bytes = new byte[10240];
		      BufferedInputStream imageStream = new BufferedInputStream(new FileInputStream(imagePath));
		      readCount = imageStream.read(bytes, 0, bytes.length);

		      while (readCount > 0) {
		        fs.write(bytes, 0, readCount);
		        // Raw bytes count one for one, which keeps the later xref offsets in step with the
		        // file.
		        bytesWritten += readCount;
		        readCount = imageStream.read(bytes, 0, bytes.length);
		      }

		      fs.flush();
		      imageStream.close();
		      
		    str = "endstream\r\nendobj\r\n";
		    writer.write(str);

		    bytesWritten += str.length();
	    }
	    return;
	  }

	/**
	 * Writes the info object, then the xref table and trailer. It must run last because it reads
	 * every offset gathered so far.
	 */
	public final void writeTrailer(OutputStreamWriter writer) throws IOException {
		String str = "";

		xrefOffsets.add(bytesWritten);
	    // The info object takes the number after the last recorded object, since its own offset
	    // was just added.
	    int infoObject = xrefOffsets.size();
	    int rootObject = 1;
	    str = infoObject + " 0 obj\r\n" +
	      "<<\r\n" + 
	      "/Producer (" + producer + ")\r\n" +
	      "/Title (ScanWritr Document)\r\n" + 
	    ">>\r\nendobj\r\n";
	    writer.write(str);
	    bytesWritten += str.length();
	    
		long startxref = bytesWritten;

    // The table starts at object 0, so it has one more entry than xrefOffsets, and entry 0 is the
    // free head of the list.
    str = "xref\r\n" + "0 " + (xrefOffsets.size() + 1) + "\r\n";

    str += "0000000000 65535 f\r\n";

    for (int index=0; index<xrefOffsets.size(); index++)
      {
        // Each entry is a ten-digit, zero-padded offset.
        str += String.format("%010d", xrefOffsets.get(index)) + " 00000 n\r\n";
      }

    str += "trailer\r\n" +
      "<<\r\n" + 
      "/Size " + (xrefOffsets.size() + 1) + "\r\n" +
      "/Root " + rootObject +" 0 R\r\n" +
      "/Info " + infoObject + " 0 R\r\n" +
      "/ID [<28bf4e5e4e758a4164004e56fffa0108><28bf4e5e4e758a4164004e56fffa0108>]\r\n" +
    ">>\r\nstartxref\r\n" +
    startxref + "\r\n" +
    "%%EOF\r\n"; 

    writer.write(str);
    bytesWritten += str.length();
	}

	public final void writeCatalog(OutputStreamWriter writer, int pageCount) throws IOException {
		String str = "";

	    // Object 1 starts right after the 13-character header written below.
	    xrefOffsets.add(13L);

	    str += 
	      "%PDF-1.3\r\n" + 
	      "%\r\n";
	    
	    str += 
	      "1 0 obj\r\n<<\r\n" + 
	      "/Type /Catalog\r\n" + 
	      "/Pages 2 0 R\r\n" + 
	      ">>\r\nendobj\r\n"; 
	    
	    // Object 2 starts where the header and object 1 end. This text is the first thing in the
	    // file, so its length is that offset.
	    xrefOffsets.add((long) str.length());
	    pagesObjectId = 2;
	    
	    str +=
	    "2 0 obj\r\n<<\r\n" +
	      "/Type /Pages\r\n" +
	      "/Kids ";

	    //reserve objects 3..
	    for (int i=0; i<pageCount; i++) {
	    	// Kids lists objects 3 up to 2 plus pageCount, which are the numbers writePdf gives
	    	// the page objects.
	    	String delim = i == 0 ? "[" : " ";
	    	str += delim + (3 + i) + " 0 R";
	    }

	    str +=
	      "]\r\n/Count " + pageCount + "\r\n" +
	    ">>\r\n" + "endobj\r\n";

	    writer.write(str);
	    bytesWritten += str.length();
	}

	/**
	 * Writes a page object from its type-4 element, filling in the parent and contents
	 * placeholders and renaming the resources listed in the page's template. Returns how many
	 * resource elements it renamed.
	 */
	public final int writePage(OutputStreamWriter writer, PdfPage page, long pageIndex, long pageId, long parent, long content, long pageOffset) throws IOException {
		String str = "";
		int elementIndex = 0;
		
		PageElement contentElement = null;
		
		xrefOffsets.add(bytesWritten);
		
		for (PageElement item : (List<PageElement>) page.elements) {
			// 4: page object
			if (item.getType() == 4) {
				contentElement = item;
				break;
			}
		}
		
		// Without a type-4 element nothing is written and 0 is returned, so the running offset in
		// writePdf does not advance.
		if (contentElement == null) {
			return elementIndex;
		}
	    
	    str =
	    contentElement.getContent()
	      .replace("/Parent ##CATALOGID## 0 R", "/Parent " + parent + " 0 R")
	      .replace("/Contents ##PAGECONTENTSID## 0 R", "/Contents " + content + " 0 R");

	    String template = page.template();
	    String str2 = template;
	    
		// Renaming is done on a copy of the template, so the whole template can then be swapped
		// into the page text in one replacement.
		for (PageElement item : (List<PageElement>) page.elements) {
			if (item.getType() != 7 && item.getType() != 6 && item.getType() != 8) {
				continue;
			}
	      String oldResource = "/" + item.getName() + " " + item.getRefId() + " 0 R";
	      String newResource = "/" + item.getResourceName(pageIndex, pageOffset) + " " + item.getRef(pageOffset) + " 0 R";
	      str2 = str2.replace(oldResource, newResource);
	      elementIndex++;
		}

	    str =
	      pageId + " 0 obj\r\n" + str.replace("\r\n" + template + "\r\n", "\r\n" + str2 + "\r\n");
	    
	    writer.write(str);

	    bytesWritten += str.length();
	    
	    return elementIndex;
	  }
	}
