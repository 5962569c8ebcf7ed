/*
 * Lets the user pick how the PDF is laid out before it is sent or shared, and returns the choice
 * to the caller as an activity result. onCreate reads SEND_EMAIL and MAIL_DEFAULT_RECIPIENT from
 * the intent, picks send or share/upload wording, and attaches itself to PdfExportManager. The
 * export handlers start a generation there, and onPdfGenerated either finishes with the PDF path
 * or shows an error. Choosing the default document finishes at once with a marker path instead of
 * a file.
 */
package com.evvonix.scanwritr;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;
import app.res.StyleRes;
import app.scan.core.PdfExportManager;

public class TemplateExportActivity extends AppCompatActivity {
    /**
     * onPdfGenerated returns to child 0 on failure, and showResultView switches to child 1.
     */
    private AbxViewFlipper viewFlipper = null;
    private TextView headerTitle = null;
    private TextView headerOriginal = null;
    private TextView headerGallery = null;
    private TextView headerNotes = null;
    private LinearLayout galleryTemplatesLayout = null;

    /**
     * Kept so that onPause can dismiss the error dialog if it is still showing.
     */
    private AlertDialog preparingDialog = null;
    /**
     * Stays empty in the result when the starting intent has no recipient extra.
     */
    private String mailDefaultRecipient = "";
    /**
     * Defaults to true when the extra is missing, which selects the send wording.
     */
    private boolean sendEmail = true;

    public void showResultView() {
        try {
            viewFlipper.setDisplayedChild(1);
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setTheme(StyleRes.scanWritrMainCompat);
            setContentView(LayoutRes.activity_export_template);

            Toolbar toolbar = findViewById(IdRes.toolbar_top);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            viewFlipper = (AbxViewFlipper)findViewById(IdRes.vfMain);
            headerOriginal = (TextView)findViewById(IdRes.txtHeaderOriginal);
            headerGallery = (TextView)findViewById(IdRes.txtHeaderGallery);
            headerNotes = (TextView)findViewById(IdRes.txtHeaderNotes);

            galleryTemplatesLayout = (LinearLayout)findViewById(IdRes.llGalleryTemplates);
            if (AppUtils.hidesGalleryTemplates()) {
                galleryTemplatesLayout.setVisibility(View.GONE);
            }

            //Extras
            Intent extras = getIntent();
            if (extras != null) {
                sendEmail = extras.getBooleanExtra("SEND_EMAIL", true);
                if (extras.hasExtra("MAIL_DEFAULT_RECIPIENT")) {
                    // Appending "" turns a null extra value into the text "null" rather than
                    // leaving a null string.
                    mailDefaultRecipient = extras.getStringExtra("MAIL_DEFAULT_RECIPIENT") + "";
                }
            }

            //Set Header label
            if (sendEmail) {
                actionBar.setTitle(getString(StringResources.pdf_send));
                headerOriginal.setText(getString(StringResources.template_send_header_original));
                headerGallery.setText(getString(StringResources.template_send_header_gallery));
                headerNotes.setText(getString(StringResources.template_send_header_notes));
            }
            else {
                actionBar.setTitle(getString(StringResources.pdf_share_or_upload));
                headerOriginal.setText(getString(StringResources.template_share_upload_header_original));
                headerGallery.setText(getString(StringResources.template_share_upload_header_gallery));
                headerNotes.setText(getString(StringResources.template_share_upload_header_notes));
            }

            PdfExportManager.attachActivity(this);
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * On failure, the error dialog is stored in preparingDialog and the flipper goes back to child
     * 0. On success, the path and the two values read in onCreate are returned with RESULT_OK and
     * the activity finishes.
     */
    public void onPdfGenerated(String pdfPath, boolean success) {
        try {
            if (!success) {
                preparingDialog = AppUtils.showMessageDialog(
                        this,
                        this.getResources().getString(StringResources.template_preparing),
                        this.getResources().getString(StringResources.template_preparing_error),
                        true, null);
                viewFlipper.setDisplayedChild(0);
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("PDF_PATH", pdfPath);
            intent.putExtra("SEND_EMAIL", sendEmail);
            intent.putExtra("MAIL_DEFAULT_RECIPIENT", mailDefaultRecipient);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Cancels the export in PdfExportManager before returning RESULT_CANCELED.
     */
    public void goBack(View v) {
        try {
            PdfExportManager.cancelExport();
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void exportDefaultDocument(View v) {
        try {
            Intent intent = new Intent();
            // USE_DEFAULT_DOCUMENT takes the place of a generated file, so a reader of PDF_PATH
            // gets either this marker or a real path and has to tell the two apart.
            intent.putExtra("PDF_PATH", "USE_DEFAULT_DOCUMENT");
            intent.putExtra("SEND_EMAIL", sendEmail);
            intent.putExtra("MAIL_DEFAULT_RECIPIENT", mailDefaultRecipient);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void exportPortraitAlbum(View v) {
        try {
            // The two album exports pass true first, an empty template name and 0. They differ
            // only in the second flag, true here for portrait and false for landscape.
            PdfExportManager.startExport(true, true, "", 0);
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void exportLandscapeAlbum(View v) {
        try {
            PdfExportManager.startExport(true, false, "", 0);
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void exportSinglePagePortrait(View v) {
        try {
            // The template exports pass false for both flags, together with a template name and 1,
            // 2 or 3 respectively.
            PdfExportManager.startExport(false, false, "single-page-portrait", 1);
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void exportTwoPagesLandscape(View v) {
        try {
            PdfExportManager.startExport(false, false, "two-pages-landscape", 2);
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void exportThreePagesPortrait(View v) {
        try {
            PdfExportManager.startExport(false, false, "three-pages-portrait", 3);
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Pairs with attachActivity in onCreate.
            PdfExportManager.detachActivity();
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        try {
            super.onPause();

            // Only the error dialog from onPdfGenerated is tracked; it is dismissed on every
            // pause, so it is gone when the user returns.
            if (preparingDialog != null && preparingDialog.isShowing()) {
                preparingDialog.dismiss();
            }
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }
}
