package pdf;

import android.content.Context;

import app.context.PdfPage;

import java.io.IOException;

/**
 * A page layout read from a template shipped with the app: the asset of that name, such as
 * "portraitphoto-portrait-1.twpdf".
 */
public class PdfTarget extends PdfPage {
	public final String templateName;

	public PdfTarget(Context context, String template) throws IOException {
		super(context.getAssets().open(template));
		this.templateName = template;
	}
}
