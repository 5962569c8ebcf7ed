package app.context;

import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One page layout of a PDF template (a .twpdf file), which PdfWriter fills with page images.
 *
 * A template is ASCII text in sections. Each section starts with a line beginning with
 * "%%TWPDF " and runs to the next such line:
 * <ul>
 * <li>"%%TWPDF PAGE": the page object as it follows "n 0 obj\r\n", up to and with "endobj\r\n",
 * lines ended by "\r\n". It holds "/Parent ##CATALOGID## 0 R", "/Contents ##PAGECONTENTSID## 0 R"
 * and one line starting with "/Resources" that names each resource below as "/name refId 0 R".</li>
 * <li>"%%TWPDF CONTENT": the content stream object in the same form, starting "<<\r\n/Length n\r\n".
 * Each image is drawn by a line holding its placeholder followed by "\r\n/name Do": "##IMAGE1##"
 * for the first IMAGE, "##IMAGE2##" for the second and so on, "##PAGEIMAGE##" for the
 * PAGEIMAGE. PdfWriter puts the image's placement there. /Length is set from the stream on
 * loading.</li>
 * <li>"%%TWPDF IMAGE name refId x y width height": a slot filled with the next page image, fitted
 * into the area whose lower left corner is x,y, in PDF units.</li>
 * <li>"%%TWPDF PAGEIMAGE name refId x y width height": the same for the one image that every
 * page shows.</li>
 * <li>"%%TWPDF RESOURCE name refId": another resource that is renamed per page.</li>
 * </ul>
 * Lines before the first section are ignored. Sections keep their order in {@link #elements}.
 */
public class PdfPage {
	public static final String SECTION = "%%TWPDF ";

	public static final int TYPE_PAGE = 4;
	public static final int TYPE_CONTENT = 5;
	public static final int TYPE_PAGE_IMAGE = 6;
	public static final int TYPE_IMAGE = 7;
	public static final int TYPE_RESOURCE = 8;

	public List<PageElement> elements = new ArrayList<PageElement>();
	public List<RectF> imageRects = new ArrayList<RectF>();
	public RectF pageRect = null;
	public String resources = "";

	/**
	 * A section of the template. Images and resources are numbered in template order, from 1;
	 * on a page whose resources start after object number pageOffset, the n-th one is object
	 * pageOffset + n.
	 */
	public static class PageElement {
		public int type;
		public String content = "";
		public String name = "";
		public long refId = 0;
		public int resourceIndex = 0;

		public PageElement(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		public String getContent() {
			return content;
		}

		public String getName() {
			return name;
		}

		/**
		 * The resource's name on the page of the given number, unique in the document.
		 */
		public String getResourceName(long pageIndex, long pageOffset) {
			return name + "P" + pageIndex;
		}

		public long getRef(long pageOffset) {
			return pageOffset + resourceIndex;
		}

		public long getRefId() {
			return refId;
		}
	}

	public PdfPage() {
	}

	public PdfPage(InputStream in) throws IOException {
		try {
			parse(readAll(in));
		} finally {
			in.close();
		}
	}

	/**
	 * The page object's resources line, which PdfWriter rewrites with the numbered resources.
	 */
	public String template() {
		return resources;
	}

	public String getImageName(int index) {
		return "##IMAGE" + (index + 1) + "##";
	}

	public RectF getImageRect(int index) {
		return imageRects.get(index);
	}

	public String getPageImageName() {
		return "##PAGEIMAGE##";
	}

	public RectF getPageRect() {
		return pageRect;
	}

	public final void parse(String text) throws IOException {
		int resourceCount = 0;
		int pos = text.startsWith(SECTION) ? 0 : text.indexOf("\n" + SECTION);
		if (pos < 0) {
			throw new IOException("No template sections");
		}
		if (pos > 0) pos++;
		while (pos >= 0 && pos < text.length()) {
			int lineEnd = text.indexOf('\n', pos);
			if (lineEnd < 0) lineEnd = text.length();
			String[] fields = text.substring(pos + SECTION.length(), lineEnd).trim().split("\\s+");
			int bodyStart = Math.min(lineEnd + 1, text.length());
			int next = text.indexOf("\n" + SECTION, lineEnd);
			int bodyEnd = next < 0 ? text.length() : next + 1;
			String body = text.substring(bodyStart, bodyEnd);
			pos = next < 0 ? -1 : next + 1;

			PageElement e;
			String kind = fields[0];
			if (kind.equals("PAGE")) {
				e = new PageElement(TYPE_PAGE);
				e.content = body;
				resources = findResources(body);
			} else if (kind.equals("CONTENT")) {
				e = new PageElement(TYPE_CONTENT);
				e.content = fixLength(body);
			} else if (kind.equals("IMAGE") || kind.equals("PAGEIMAGE")) {
				if (fields.length < 7) {
					throw new IOException("Bad template line: " + kind);
				}
				e = new PageElement(kind.equals("IMAGE") ? TYPE_IMAGE : TYPE_PAGE_IMAGE);
				e.name = fields[1];
				e.refId = Long.parseLong(fields[2]);
				float x = Float.parseFloat(fields[3]);
				float y = Float.parseFloat(fields[4]);
				// top holds the lower edge, as PdfWriter.imageTransform places from it upwards
				RectF rect = new RectF(x, y, x + Float.parseFloat(fields[5]), y + Float.parseFloat(fields[6]));
				if (e.type == TYPE_IMAGE)
					imageRects.add(rect);
				else
					pageRect = rect;
				e.resourceIndex = ++resourceCount;
			} else if (kind.equals("RESOURCE")) {
				if (fields.length < 3) {
					throw new IOException("Bad template line: RESOURCE");
				}
				e = new PageElement(TYPE_RESOURCE);
				e.name = fields[1];
				e.refId = Long.parseLong(fields[2]);
				e.resourceIndex = ++resourceCount;
			} else {
				throw new IOException("Unknown template section: " + kind);
			}
			elements.add(e);
		}
	}

	public static String findResources(String page) {
		for (String line : page.split("\r\n")) {
			if (line.startsWith("/Resources")) {
				return line;
			}
		}
		return "";
	}

	/**
	 * Sets the /Length of a stream object to the bytes between "stream" and "endstream", whose
	 * line ends are not counted.
	 */
	public static String fixLength(String object) {
		int lengthAt = object.indexOf("\n/Length ");
		int start = object.indexOf("stream\r\n");
		int end = object.lastIndexOf("endstream");
		if (lengthAt < 0 || start < 0 || end < start) {
			return object;
		}
		start += "stream\r\n".length();
		if (end > start && object.charAt(end - 1) == '\n') end--;
		if (end > start && object.charAt(end - 1) == '\r') end--;
		int numberAt = lengthAt + "\n/Length ".length();
		int numberEnd = object.indexOf('\r', numberAt);
		if (numberEnd < 0) {
			return object;
		}
		return object.substring(0, numberAt) + (end - start) + object.substring(numberEnd);
	}

	public static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		// One char per byte, so lengths in chars are lengths in bytes.
		return new String(out.toByteArray(), "ISO-8859-1");
	}
}
