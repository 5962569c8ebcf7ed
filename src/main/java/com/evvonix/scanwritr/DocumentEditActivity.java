/*
 * Runs the editor screen for one page. It reads the page and document paths from the launching
 * intent, loads the page's TWF file into the edit view and shows the background image in one of
 * two zoomable view classes. AppUtils.isOldAndroid() picks that class, and every later
 * backgroundView call casts on the same test. Toolbars change through a view flipper as the user
 * adds text, signatures, images, pen or marker strokes, or erases the background; each edit sets
 * dirty and saveNeeded. Saves run writeDocumentFilesNow on a BackgroundTask, then either finish
 * with an action string for the caller or move to a neighbouring page.
 */
package com.evvonix.scanwritr;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.evvonix.crop.AbxNativeCPPWrapper;
import com.evvonix.scanwritr.pageslider.PageSlider;

import app.document.SwrdArchive;
import app.document2.Document;
import app.document2.DocumentException;
import app.document2.TwfFile;
import app.scan.core.BackgroundTask;
import app.scan.core.DebugLog;
import app.scan.core.StrokeRenderer;
import app.scan.core.FontSettings;
import app.scan.core.MatrixUpdateThrottle;
import app.scan.core.SelectableArrayAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Editor for a single document page: texts, signatures, pen and marker strokes and background erasing.
 */

public class DocumentEditActivity extends AppCompatActivity {
    /**
     * Reported to the caller as SWRD_DIRTY by finishWithResult and finishWithAction. It starts
     * from the SWRD_DIRTY intent extra, is set by markDirty, and is cleared only by
     * packageDocumentFiles when a document name is present. Unlike saveNeeded, it stays true after
     * writeDocumentFilesNow, so the caller still learns that the page changed.
     */
    public boolean dirty = false;
    /**
     * Whether the page files need writing. Set by markDirty and cleared by writeDocumentFilesNow,
     * by loadDocument and after a successful save in saveDocumentThenOpen.
     */
    public boolean saveNeeded;
    /**
     * Taken from SWRD_NAME, so it is null when the extra is absent; that is why the checks below
     * test null before isEmpty. It becomes the action bar title and, in packageDocumentFiles, the
     * base name of the .swrd archive.
     */
    public String documentName = "";
    /**
     * True only when documentName is non-empty. It enables the organize menu item, makes doSave
     * save in place instead of finishing, and lets packageDocumentFiles do anything at all.
     */
    public boolean hasDocumentName = false;

    public DebugLog          editSession;

    /**
     * Holds either an AbxZoomableImageViewWithBugFix or an AbxZoomableImageViewNormal, chosen once
     * in onCreate. It is typed Object, so each use casts on AppUtils.isOldAndroid(); that test has
     * to answer the same way for the life of the activity or a cast throws ClassCastException.
     */
    public Object            backgroundView;
    /**
     * Background image of the page: the IMG_PATH extra for a page opened without a TWF file, or
     * the TWF background path after loadDocument. writeDocumentFilesNow erases into this file and
     * stores it as the TWF background.
     */
    public String            imagePath;
    /**
     * The page's TWF file, or null when the editor was opened on a bare image. In that case a save
     * writes a new TWF at AppUtils.getSwrpPath(""), this field stays null, and finishWithAction
     * adds no extras.
     */
    public String            twfPath;
    /**
     * OCR text read from beside the TWF file by loadDocument. When it is non-empty, the page-text
     * menu item shows it instead of starting OCR.
     */
    public String            pageText;
    public AbxEditView       editView;
    public AbxViewFlipper    toolbarFlipper;
    /**
     * Records which of showEditor (0) and showProgress (1) ran last, guarded by stateLock.
     * Starting at -1 makes the first showEditor call from onCreate do its work.
     */
    public int               editorState = -1;
    public Object            stateLock = new Object();
    public Dialog            currentDialog = null;
    public ProgressBar       progressBar = null;
    public boolean           backInProgress = false;
    /**
     * These are child indexes of toolbarFlipper, passed straight to setDisplayedChild by
     * setToolbarState, so each value has to match the position of its toolbar in the layout.
     * stateHidden is used while a save runs.
     */
    public final int         stateHome         = 0;
    public final int         stateText         = 1;
    public final int         stateTyping       = 2;
    public final int         stateSignature    = 3;
    public final int         statePen          = 4;
    public final int         stateMarker       = 5;
    public final int         stateTextSelected = 6;
    public final int         stateOcr          = 7;
    public final int         stateHidden       = 8;

    public final int         stateAlt1         = 1;
    public final int         stateAlt2         = 2;
    public final int         stateAlt3         = 3;
    public final int         stateAlt4         = 4;

    /**
     * Two pen and two marker color buttons. showPenButtons and showMarkerButtons show one pair and
     * hide the other, and setColorButtonsSelected marks all four selected while the color panel is
     * open.
     */
    public Button penColorButton1 = null;
    public Button penColorButton2 = null;
    public Button markerColorButton1 = null;
    public Button markerColorButton2 = null;


    public View prevPageArrow = null;
    public View nextPageArrow = null;
    /**
     * Paths of the neighbouring pages returned by AppUtils.findNextPage, or an empty string when
     * there is no such page. The arrow methods treat the empty string as "no page" and force that
     * arrow to alpha 0.
     */
    public String prevPageTextKey = "";
    public String nextPageTextKey = "";
    /**
     * Last alpha requested for each arrow, read and written under that arrow's own lock. A
     * repeated request for nearly the same alpha starts no new animation.
     */
    public float prevArrowAlpha = 0.0f;
    public Object prevArrowLock = new Object();
    public float nextArrowAlpha = 0.0f;
    public Object nextArrowLock = new Object();
    /**
     * The fade running for each arrow. It is kept so the next fade can detach its listener and
     * cancel it before starting.
     */
    public Animation prevArrowAnimation = null;
    public Animation nextArrowAnimation = null;


    /**
     * Lives in the custom action bar view. Its listener opens the go-to dialog, saves for
     * ORGANIZE, or jumps to a dragged-to page.
     */
    public PageSlider pageSlider = null;
    /**
     * colorPanel contains both the pen and the marker sub-panels. toggleColorPanel, the
     * show-button methods and handleBack decide what to do from colorPanel's visibility alone.
     */
    public View colorPanel = null;
    public View markerColorPanel = null;
    public View penColorPanel = null;

    /**
     * Keeps the selection handles in line with the matrix of the background image.
     */
    public MatrixUpdateThrottle pageTimer = null;

    /**
     * Registered by registerActivityResults from onCreate and null until then. Each result is
     * routed to the matching handle...Result method.
     */
    public ActivityResultLauncher insertImageLauncher;
    public ActivityResultLauncher signatureLauncher;
    public ActivityResultLauncher signatureActionLauncher;
    public ActivityResultLauncher textPropertiesLauncher;

    /**
     * While true, setToolbarState returns without changing anything. It is read and written under
     * busyLock.
     */
    public boolean busy = false;
    public Object busyLock = new Object();

    /**
     * Each callback catches and logs any Throwable, so a failure while navigating or saving is not
     * thrown back into the slider.
     */
    public PageSlider.PageChangeListener pageChangeListener = new PageSlider.PageChangeListener()
    {

        @Override
        public void onPageTapped(View view, int pageIndex) {
            try {
                showGoToPageDialog();
            } catch (Throwable ex) {
                AppUtils.logError(ex);
            }
        }

        @Override
        public void onPageButtonClicked(View view, int pageIndex) {
            try {
                // The slider's page button saves the page and finishes with ORGANIZE, the same as
                // the organize menu item.
                performSaveAction("ORGANIZE");
            } catch (Throwable ex) {
                AppUtils.logError(ex);
            }
        }

        @Override
        public void onPageDragEnded(View view, int pageIndex) {
            try {
                // goToPage treats the index as a 1-based page number and clamps it to the existing
                // pages.
                goToPage(pageIndex);
            } catch (Throwable ex) {
                AppUtils.logError(ex);
            }
        }
    };

    /**
     * Initializes the editor from the intent extras and loads the page given by TWF_PATH.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // setTheme comes before setContentView so that the inflated views pick up this theme.
            setTheme(R.style.scanWritrMainCompat);
            setContentView(R.layout.activity_document_edit);

            // set up the top navigation bar
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_top);
            setSupportActionBar(toolbar);

            ActionBar topAB = getSupportActionBar();
            topAB.setDisplayShowHomeEnabled(true);
            topAB.setDisplayHomeAsUpEnabled(true);
            topAB.setDisplayShowCustomEnabled(true);
            topAB.setDisplayShowTitleEnabled(false);

            // MATCH_PARENT in both directions lets the slider layout fill the whole bar. The title
            // was turned off above, so only this custom view shows.
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            View customView = LayoutInflater.from(this).inflate(R.layout.view_actionbar_with_page_slider, null);

            topAB.setCustomView(customView, layoutParams);

            pageSlider = (PageSlider)customView.findViewById(R.id.pgMain);
            pageSlider.setOnPageChangeListener(pageChangeListener);


            // Both background views exist in the layout. Only the chosen one is made visible here
            // and stored in backgroundView.
            if (AppUtils.isOldAndroid()) {
                AbxZoomableImageViewWithBugFix imageView = (AbxZoomableImageViewWithBugFix) findViewById(R.id.iv_background_with_bug_fix);
                backgroundView = imageView;
                imageView.setVisibility(View.VISIBLE);
            } else {
                AbxZoomableImageViewNormal imageView = (AbxZoomableImageViewNormal) findViewById(R.id.iv_background_normal);
                backgroundView = imageView;
                imageView.setVisibility(View.VISIBLE);
            }

            editView = (AbxEditView) findViewById(R.id.editView);

            toolbarFlipper = (AbxViewFlipper) findViewById(R.id.toolbarFlipper);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);

            penColorButton1 = (Button)findViewById(R.id.btnPenColor1);
            penColorButton2 = (Button)findViewById(R.id.btnPenColor2);
            markerColorButton1 = (Button)findViewById(R.id.btnMarkerColor1);
            markerColorButton2 = (Button)findViewById(R.id.btnMarkerColor2);

            prevPageArrow = findViewById(R.id.ibPrevPage);
            nextPageArrow = findViewById(R.id.ibNextPage);
            colorPanel = findViewById(R.id.cpLinearLayout);
            markerColorPanel = findViewById(R.id.cpMarkerColors);
            penColorPanel = findViewById(R.id.cpPenColors);

            // pageTimer is built from backgroundView and editView, so it has to be created after
            // both are found.
            pageTimer = new MatrixUpdateThrottle(backgroundView, editView);

            editSession = new DebugLog();

            // Any of these extras may be missing, in which case getStringExtra gives null.
            imagePath = getIntent().getStringExtra("IMG_PATH");
            twfPath = getIntent().getStringExtra("TWF_PATH");
            documentName = getIntent().getStringExtra("SWRD_NAME");
            dirty = getIntent().getBooleanExtra("SWRD_DIRTY", false);
            boolean showDocumentCategory = false;
            // The category dialog is wanted only when AppUtils.isDocumentCategoryEnabled() and the
            // extra is present. It is shown at the end of loadDocument's UI runnable.
            if (AppUtils.isDocumentCategoryEnabled() && getIntent().hasExtra("SHOW_DOC_CATEGORY")) {
                showDocumentCategory = getIntent().getBooleanExtra("SHOW_DOC_CATEGORY", false);
            }

            if (documentName != null && !documentName.isEmpty()) {
                hasDocumentName = true;
            } else {
                hasDocumentName = false;
            }

            // With a TWF path the page is read from its file. Without one, the editor starts on
            // the bare image and marks itself dirty, so leaving asks to save and a save writes a
            // new TWF file.
            if (twfPath != null) {
                setTitle(AppUtils.getBaseName(new File(twfPath)));
                loadDocument(twfPath, showDocumentCategory);
                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P033", twfPath);
            } else {
                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P033", "dirty " + imagePath);
                markDirty();
            }

            // loadBitmap must run after loadDocument: loadDocument calls AppUtils.setCurrentPath
            // with the TWF background, and loadBitmap reads AppUtils.getCurrentPath.
            loadBitmap();

            // The edit view and the background view are linked both ways. The edit view gets this
            // activity and the zoom view, and the background view gets the editor.
            editView.setActivity(this);
            editView.setZoomView(backgroundView);


            if (AppUtils.isOldAndroid()) {
                ((AbxZoomableImageViewWithBugFix) backgroundView).attachEditor(editView, this);
            } else {
                ((AbxZoomableImageViewNormal) backgroundView).attachEditor(editView, this);
            }
            editView.startCursorBlink();

            // showEditor sets editorState to 0, shows the home toolbar, and forces a matrix update
            // so the selection handles line up.
            showEditor();

            registerButtonListeners();

            registerActivityResults();

            // Back presses go through handleBack, which closes the color panel first. The callback
            // is created enabled, so the default back handling of the activity does not run.
            OnBackPressedCallback callback = new OnBackPressedCallback(true)
            {
                @Override
                public void handleOnBackPressed() {
                    DocumentEditActivity.this.handleBack();
                }
            };
            getOnBackPressedDispatcher().addCallback(this, callback);

        } catch (Throwable ex) {
            // Any failure during setup is only logged, and the activity stays open with whatever
            // had been set up by then.
            AppUtils.logError(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_document_edit, menu);
        // setOptionalIconsVisible makes icons show on overflow items. Menus of other types are
        // left as they are.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // The editor leaves its current text, pen or eraser mode before any item is handled,
            // so the actions below see the edits finished.
            if (editView != null) {
                editView.finishCurrentMode();
            }


            if (id == android.R.id.home) {
                handleBack();
            } else if (id == R.id.mnSaveFile) {
                saveDocumentNow();
            } else if (id == R.id.mnCrop) {
                // The name "saved" here means the page has content. A re-crop confirmation is
                // shown if there are unsaved changes, or if getElementCount() after
                // readHeaderAndThumbnail is above 2. For example, a count of 3 asks first, while a
                // count of 2 on an unchanged page starts CROP at once.
                boolean saved = saveNeeded;
                if (!saved) {
                    TwfFile twfFile = new TwfFile(twfPath);
                    twfFile.readHeaderAndThumbnail();

                    if (twfFile.getElementCount() > 2) {
                        saved = true;
                    }
                }
                if (saved) {
                    AppUtils.showDialogRes(this, R.string.crop_and_enhance, R.string.prompt_crop_enhance_again, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                performSaveAction("CROP");
                            } catch (Throwable ex) {
                                AppUtils.logError(ex);
                            }
                        }
                    }, null);
                } else {
                    performSaveAction("CROP");
                }
            } else if (id == R.id.mnShare) {
                performSaveAction("SHARE");
            } else if (id == R.id.mnShareFax) {
                performSaveAction("FAX");
            } else if (id == R.id.mnSharePrint) {
                performSaveAction("PRINT");
            } else if (id == R.id.mnShareEmail) {
                performSaveAction("MAIL");
            } else if (id == R.id.mnPageText) {
                // With stored OCR text the bottom sheet shows it. Otherwise startOcr saves and
                // finishes with the OCR action for the caller.
                if (pageText != null && pageText.length() > 0) {
                    showOcrText(pageText);
                } else {
                    startOcr();
                }
            } else if (id == R.id.mnOrganizePages) {
                performSaveAction("ORGANIZE");
            } else {
                Toast.makeText(this, "This menu option does not exist", Toast.LENGTH_SHORT).show();
            }
            // Both paths return true, so every item counts as handled, including unknown ones and
            // ones whose action failed.
            return true;
        } catch (Throwable ex) {
            AppUtils.logError(ex);
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Logged only when there is a twfPath. originalFile is only written to the log.
        if (twfPath != null) {
            File twfFile = new File(twfPath);
            File originalFile = AppUtils.getOriginalJpgFile(twfFile, false);
            Log.d("EDIT", "onPrepareOptionsMenu: "+twfFile.getAbsolutePath());
            Log.d("EDIT", "onPrepareOptionsMenu: "+originalFile.getAbsolutePath());
        }
        // organizing pages needs a document name
        setMenuItemEnabled(menu.findItem(R.id.mnOrganizePages), hasDocumentName);
        // The save item is always hidden here; saving is reached from the toolbar output button
        // through doSave.
        MenuItem showSimpleToolbarItem = menu.findItem(R.id.mnSaveFile);
        showSimpleToolbarItem.setVisible(false);

        // The title switches between showing and extracting text, matching what
        // onOptionsItemSelected does for the same pageText.
        if (pageText != null && !pageText.isEmpty()) {
            MenuItem showPageTextItem = menu.findItem(R.id.mnPageText);
            showPageTextItem.setTitle(R.string.show_page_text_content);
        } else {
            MenuItem showPageTextItem = menu.findItem(R.id.mnPageText);
            showPageTextItem.setTitle(R.string.extract_text_page_content);
        }

        // show icons on the overflow menu items
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                // Reflection calls the same setOptionalIconsVisible as onCreateOptionsMenu. The
                // simple-name test limits it to MenuBuilder classes, and any failure is only
                // logged.
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Throwable ex) {
                AppUtils.logError(ex);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dims the icon to alpha 102 of 255, about 40 percent, when disabled and restores 255 when
     * enabled. If the item has no icon, setEnabled has already applied before the exception from
     * getIcon() is logged.
     */
    public final void setMenuItemEnabled(MenuItem item, boolean enabled) {
        try {
            item.setEnabled(enabled);
            item.getIcon().setAlpha(enabled ? 255 : 102);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            // Analytics activity start and stop reports are paired across onStart and onStop.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }



    @Override
    public void onResume() {
        try {
            super.onResume();
            // Failures from initRenderer are swallowed without logging, so resuming still goes on
            // to the display, drawing and rendering calls.
            try {
                if (AppUtils.isOldAndroid()) {
                    ((AbxZoomableImageViewWithBugFix) backgroundView).initRenderer();
                } else {
                    ((AbxZoomableImageViewNormal) backgroundView).initRenderer();
                }
            } catch (Throwable ex) { }
            if (AppUtils.isOldAndroid()) {
                ((AbxZoomableImageViewWithBugFix) backgroundView).resumeDisplay();
            } else {
                ((AbxZoomableImageViewNormal) backgroundView).onResume();
            }
            // Drawing and rendering that showFontSettings suspended start again on return.
            editView.resumeDrawing();
            if (AppUtils.isOldAndroid()) {
                ((AbxZoomableImageViewWithBugFix) backgroundView).resumeRendering();
            } else {
                ((AbxZoomableImageViewNormal) backgroundView).resume();
            }

        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Only the background display is paused here. onResume re-creates its renderer first
            // and then resumes it.
            if (AppUtils.isOldAndroid()) {
                ((AbxZoomableImageViewWithBugFix) backgroundView).pauseDisplay();
            } else {
                ((AbxZoomableImageViewNormal) backgroundView).onPause();
            }

        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Saves the page in the background and then opens the page at the given offset.
     *
     * @param pageOffset Offset of the page to open afterwards; 0 only shows a "saved" message.
     * @param packageDocument Pack the document files after saving if true.
     */
    public void saveDocumentThenOpen(final int pageOffset, final boolean packageDocument) {
        // Hiding the toolbars and disabling the edit view stops further edits while the background
        // thread reads the edit view's lists. onSaved restores both.
        setToolbarState(stateHidden);
        editView.setEnabled(false);
        AppUtils.featureFlag = true;

        BackgroundTask saveThread = new BackgroundTask()
        {
            @Override
            public Object doInBackground(Object[] params) {
                return saveInBackground((String[]) params);
            }

            @Override
            public void onPostExecute(Object result) {
                onSaved((Boolean) result);
            }

            public Boolean saveInBackground(String... imagePaths)
            {
                try {
                    // writeDocumentFilesNow runs only when saveNeeded is set. Packaging still runs
                    // when nothing had to be written.
                    if (saveNeeded) {
                        writeDocumentFilesNow();
                    }
                    if (packageDocument) {
                        packageDocumentFiles();
                    }
                    return Boolean.TRUE;
                } catch (Throwable ex) {
                    AppUtils.logError(ex);
                    return Boolean.FALSE;
                }
            }


            // With pageOffset 0 a success shows file_saved; a non-zero offset skips the message
            // and, on success only, moves to that page. A failed save leaves saveNeeded set, so
            // the page is not left and the next save tries again.
            public void onSaved(Boolean success) {
                if (!success) {
                    Toast.makeText(DocumentEditActivity.this,
                            getString(R.string.error_save_file), Toast.LENGTH_SHORT).show();
                } else {
                    if (pageOffset == 0) {
                        Toast.makeText(DocumentEditActivity.this,
                                R.string.file_saved, Toast.LENGTH_SHORT).show();
                    }
                }

                setToolbarState(stateHome);
                if (success) {
                    // Clearing saveNeeded here also covers the case where only packaging ran.
                    saveNeeded = false;
                }
                editView.setEnabled(true);
                if (pageOffset != 0 && success) {
                    openPageOffset(pageOffset);
                }
            }
        };
        // The empty array reaches doInBackground as params; saveInBackground does not read its
        // image paths.
        saveThread.execute(new String[0]);
    }

    /**
     * Saves, packages and finishes with SAVE through performSaveAction.
     */
    public void saveDocument() {
        performSaveAction("SAVE");
    }

    /**
     * Saves and packages in place without leaving the editor; offset 0 means no page change.
     */
    public void saveDocumentNow() {
        saveDocumentThenOpen(0, true);
    }

    /**
     * No OCR runs here. The page is saved and the activity finishes with OCR for the caller to
     * handle.
     */
    public final void startOcr() {
        performSaveAction("OCR");
    }

    /**
     * Saves the page in the background and then finishes with the given action.
     *
     * @param saveAction The action returned to the caller, e.g. "SAVE", "CROP" or "SHARE".
     */
    public final void performSaveAction(final String saveAction) {
        setToolbarState(stateHidden);
        editView.setEnabled(false);
        AppUtils.featureFlag = true;

        BackgroundTask saveThread = new BackgroundTask()
        {
            @Override
            public Object doInBackground(Object[] params) {
                return saveInBackground((String[]) params);
            }

            @Override
            public void onPostExecute(Object result) {
                onSaved((Boolean) result);
            }

            // Only the SAVE action packages the document files. Every other action just writes the
            // page if needed.
            public Boolean saveInBackground(String... imagePaths)
            {
                try {
                    if (saveNeeded) {
                        writeDocumentFilesNow();
                    }
                    if (saveAction.equals("SAVE")) {
                        packageDocumentFiles();
                    }
                    return Boolean.TRUE;
                } catch (Throwable ex) {
                    AppUtils.logError(ex);
                    return Boolean.FALSE;
                }
            }


            // finishWithAction runs even after a failed save, so the caller gets the action after
            // the error toast. Temp folders are cleared afterwards.
            public void onSaved(Boolean success) {
                if (!success) {
                    Toast.makeText(DocumentEditActivity.this,
                            getString(R.string.error_save_file), Toast.LENGTH_SHORT).show();
                }
                finishWithAction(saveAction);
                AppUtils.clearTempFolders();
            }
        };
        saveThread.execute(new String[0]);
    }

    /**
     * Acts only when there is a document name. The folder holding the TWF file is the document
     * folder, and the .swrd file sits beside it, named from documentName. For example, twfPath
     * /d/Tax/p1.twf with documentName "Tax" gives folder /d/Tax and archive /d/Tax.swrd.
     */
    public final void packageDocumentFiles() {
        if (hasDocumentName) {
            File file = new File(twfPath).getParentFile();
            File documentFile = new File(file.getParent(), documentName + ".swrd");
            // The archive's entry is removed from AppUtils.pageIndex before
            // SwrdArchive.readIndexedArchive is given the folder.
            AppUtils.pageIndex.removeIndexEntry(documentFile.getAbsolutePath());
            SwrdArchive.readIndexedArchive(file);

            // The twf2 path is worked out before deleteTwf2 runs, because it is still needed below
            // to find the .index.twd file beside it.
            File twf2File = AppUtils.getTwf2File(documentFile);
            AppUtils.deleteTwf2(documentFile);

            // If an .index.twd exists, its entry is renamed from the twf2 path to the .swrd path
            // and the file is saved. Errors are logged and do not stop dirty from being cleared.
            try {
                File indexFile = new File(twf2File.getParent(), ".index.twd");
                if (indexFile.exists()) {
                    Document indexTwd = new Document(indexFile.getAbsolutePath());
                    indexTwd.loadFromFile();
                    indexTwd.renamePage(twf2File, documentFile);
                    indexTwd.save();
                }
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }
            // After packaging, the caller is told SWRD_DIRTY false.
            dirty = false;
        }
    }

    /**
     * Writes the page in three steps: erased areas into the background image, a large and a small
     * thumbnail of the edited page, then the TWF file with background, texts, strokes and
     * signatures. Callers run it on a background thread and catch any Throwable.
     */
    public final void writeDocumentFilesNow() throws DocumentException {
        Log.i("Save", "Saving erased background...");
        // Erasing is applied to the image file at imagePath, and only when the background view
        // holds at least one erased path.
        if (AppUtils.isOldAndroid()) {
            if (((AbxZoomableImageViewWithBugFix) backgroundView).getErasedPathsCount() > 0) {
                eraseBackground(imagePath, ((AbxZoomableImageViewWithBugFix) backgroundView).getErasedPaths());
            }
        } else if (((AbxZoomableImageViewNormal) backgroundView).getErasedPathsCount() > 0) {
            eraseBackground(imagePath, ((AbxZoomableImageViewNormal) backgroundView).getErasedPaths());
        }

        // A new path is fetched even when twfPath is set. It is only used for a page opened
        // without a TWF file, as both the thumbnail base and the new TWF file.
        String newJpgPath = AppUtils.getSwrpPath("", false);

        Log.i("Save", "Saving thumbnail...");
        File dirtyOrTwfJpgFile;
        if (twfPath != null) {
            dirtyOrTwfJpgFile = new File(twfPath);
        } else {
            dirtyOrTwfJpgFile = new File(newJpgPath);
        }
        // Thumbnail file paths are derived from the TWF file, or from the new path when there is
        // none.
        File largeFile = AppUtils.getLargeThumb(dirtyOrTwfJpgFile, true, false);
        String thumbFile = largeFile.getAbsolutePath();
        String smallThumbFile = AppUtils.getSmallThumb(dirtyOrTwfJpgFile, true).getAbsolutePath();

        // The small thumbnail is requested at a height of 200, and its path is stored in the TWF
        // file below.
        int INTERNAL_THUMB_HEIGHT = 200;
        editView.exportContent(thumbFile, AppUtils.getCurrentPath(), true, smallThumbFile, INTERNAL_THUMB_HEIGHT);
        Log.i("Save", "Saving thumbnail done.");

        Log.i("Save", "Saving TWF file...");
        TwfFile twfFile;
        // An existing TWF file is opened with readHeaderAndThumbnail before its fields are
        // replaced; a new page starts from a TwfFile at the new path.
        if (twfPath != null) {
            twfFile = new TwfFile(twfPath);
            twfFile.readHeaderAndThumbnail();
        } else {
            twfFile = new TwfFile(newJpgPath);
        }
        // Texts, strokes and signatures are taken from the edit view at save time, so the file
        // matches what is on screen now.
        twfFile.setThumbnail(smallThumbFile);
        twfFile.setBackground(imagePath);
        twfFile.setTexts(editView.getTextList());
        twfFile.setPenMarkers(editView.getPensMarkers());
        twfFile.setSignatures(editView.getSignatureList());

        // a new page gets the current date as its title
        if (twfPath == null) {
            twfFile.setTitle(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        }

        twfFile.saveFile();
        Log.d("EDIT", "saveTwfFile: " + "saved " + twfPath);

        // dirty stays set, so the result still tells the caller the page changed.
        saveNeeded = false;
    }

    /**
     * Opens the bitmap at path in the native wrapper, calls drawFills on each erased path, then
     * closes it with the same path. Every element must be a StrokeRenderer or the cast throws.
     */
    public final void eraseBackground(String path, ArrayList erasedPaths) {
        Log.i("eraseBackground", "Erasing background...");
        AbxNativeCPPWrapper.abxOpenBitmap(path);
        for (int i = 0; i < erasedPaths.size(); i++) {
            ((StrokeRenderer) erasedPaths.get(i)).drawFills();
        }
        Log.i("eraseBackground", "Saving background with erased background...");
        AbxNativeCPPWrapper.abxCloseBitmap(path);
        Log.i("eraseBackground", "Background erased.");
    }


    public void showTextToolbar() {
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P041");
        setToolbarState(stateTextSelected);
    }

    public void showSignatureToolbar() {
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P035");
        setToolbarState(stateSignature);
    }


    /**
     * @return true if there is no editor or the editor is in its default mode.
     */
    public boolean isInDefaultMode() {
        return editView == null || editView.getMode() == 0;
    }

    /**
     * showMainToolbar, showMainToolbarAgain and restoreMainToolbar all switch to stateHome, which
     * also closes the color panel.
     */
    public void showMainToolbar() {
        setToolbarState(stateHome);
    }

    public void showMainToolbarAgain() {
        setToolbarState(stateHome);
    }

    public void restoreMainToolbar() {
        setToolbarState(stateHome);
    }

    /**
     * Shows the toolbar for editing a pen or marker stroke.
     */
    public void showToolbarForPen(boolean markerMode) {
        // The pen or marker buttons are swapped before the flipper changes. stateMarker is one of
        // the two states that keep an open color panel open.
        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P050");
            if (markerMode) {
                showMarkerButtons();
            } else {
                showPenButtons();
            }
            setToolbarState(stateMarker);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }



    /**
     * Passes alwaysUpdate false. showEditor and showProgress use the forced form with true.
     */
    public void updateSelectionHandles() {
        updateSelectionHandlesState(false);
    }

    /**
     * With a document name the page is saved and packaged and the editor stays open. Without one
     * it saves and finishes with SAVE; packageDocumentFiles then does nothing, because it needs a
     * name.
     */
    public void doSave(View view) {
        try {
            if (hasDocumentName) {
                saveDocumentThenOpen(0, true);
            } else {
                saveDocument();
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
            Toast.makeText(view.getContext(), getString(R.string.error_save_file), Toast.LENGTH_SHORT).show();
        }
    }

    public void goBack(View view) {
        if (backInProgress) {
            return;
        }
        try {
            // With unsaved changes a non-cancelable dialog offers three choices: save, which
            // finishes with SAVE; no, which leaves without saving and clears temp folders; and
            // cancel, which stays. Without changes the editor leaves at once.
            if (dirty) {
                AlertDialog.Builder loadAlert = new AlertDialog.Builder(this);
                loadAlert.setTitle(R.string.save_document_title);
                loadAlert.setMessage(R.string.save_document_message);
                loadAlert.setCancelable(false);
                loadAlert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveDocument();
                    }
                });
                loadAlert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(true);
                    }
                });
                loadAlert.setNeutralButton(R.string.cancel, null);
                loadAlert.show();
            } else {
                finishWithResult(true);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Returns RESULT_CANCELED together with the current dirty flag. Temp folders are cleared only
     * when asked.
     */
    public final void finishWithResult(boolean deleteCacheFolder) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SWRD_DIRTY", dirty);
        setResult(RESULT_CANCELED, returnIntent);
        if (deleteCacheFolder) {
            AppUtils.clearTempFolders();
        }
        finish();
    }

    public void finishWithAction(String action) {
        try {
            Intent returnIntent = new Intent();
            // Extras are only added when there is a TWF path; otherwise the caller gets RESULT_OK
            // with an empty intent.
            if (twfPath != null) {
                returnIntent.putExtra("IMG_PATH", twfPath);
                returnIntent.putExtra("ACTION", action);
                returnIntent.putExtra("SWRD_DIRTY", dirty);
                if (documentName != null && !documentName.isEmpty()) {
                    returnIntent.putExtra("SWRD_NAME", documentName);
                }
            }
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }


    /**
     * Handles the back/home button: closes the color panel if it is open, else leaves the editor.
     */
    public void handleBack() {
        try {
            if (colorPanel.getVisibility() == View.VISIBLE) {
                hideColorPanel();
            } else {
                goBack(null);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }


    /**
     * Runs on the UI thread from DelayedRefreshTask and asks the edit view to show the soft
     * keyboard.
     */
    public class RefreshEditViewTask implements Runnable {
        @Override
        public void run() {
            editView.showKeyboard();
        }
    }

    /**
     * Waits a second in the background, then refreshes the edit view on the UI thread.
     */
    public class DelayedRefreshTask implements Runnable {
        @Override
        public void run() {
            try {
                // The sleep runs on the plain Thread started by handleTextPropertiesResult. The
                // keyboard request is then posted back with runOnUiThread.
                Thread.sleep(1000);
                DocumentEditActivity.this.runOnUiThread(new RefreshEditViewTask());
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }
        }
    }

    /**
     * Created only for its side effect: it replaces the animation's listener with one that sets
     * the view GONE when the animation ends. The fade methods detach that listener before
     * cancelling, so a cancelled fade-out does not hide the arrow.
     */
    public class HideOnAnimationEnd {
        public final View view;

        public HideOnAnimationEnd(View view, Animation animation) {
            this.view = view;
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } catch (Throwable ex) {
                        AppUtils.logError(ex);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * While busy, toolbar changes are ignored.
     */
    public void setBusy(boolean busy) {
        try {
            // This lock pairs with the read of busy in setToolbarState.
            synchronized (busyLock) {
                this.busy = busy;
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Shows the flipper child with the given index unless busy. It closes the color panel for
     * every state except pen and marker, and on the text toolbar it decides whether the paste
     * button shows.
     */
    public void setToolbarState(int state) {
        try {
            synchronized (busyLock) {
                if (busy) {
                    return;
                }
            }
            if (toolbarFlipper.getDisplayedChild() != state) {
                toolbarFlipper.setDisplayedChild(state);
            }
            // the color panel is only kept open on the pen and marker toolbars
            if (state != statePen && state != stateMarker) {
                hideColorPanel();
            }
            // hasPrimaryClip is tested before getPrimaryClipDescription is used. The paste button
            // shows only for a text/plain clip, which pasteFromClipboard reads as text from item
            // 0.
            if (state == stateText) {
                View pasteButton = findViewById(R.id.pasteFromClipboard);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (!clipboard.hasPrimaryClip()) {
                    pasteButton.setVisibility(View.GONE);
                } else if (!clipboard.getPrimaryClipDescription().hasMimeType("text/plain")) {
                    pasteButton.setVisibility(View.GONE);
                } else {
                    pasteButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * openPageOffset shows this overlay before it saves and then changes page.
     */
    public void setGrayOverlayVisible(boolean visible) {
        try {
            findViewById(R.id.viewGrayOverlay).setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Uses the focused view's window token. With no focused view nothing happens.
     */
    private void hideKeyboard() {
        try {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }



    /**
     * Hands the time to pageTimer.waitForFrame, which may block the caller. With no pageTimer it
     * returns at once.
     */
    public void setPageTime(long imageViewMatrixTime) throws InterruptedException {
        if (pageTimer != null) {
            pageTimer.waitForFrame(imageViewMatrixTime);
        }
    }

    /**
     * Fully shows each arrow that has a neighbouring page and fades out the other. It runs after a
     * page loads and from onEditorIdle.
     */
    public final void updateNavArrows() {
        if (prevPageTextKey.equals("")) {
            fadePrevArrow(0.0f);
        } else {
            fadePrevArrow(1.0f);
        }
        if (nextPageTextKey.equals("")) {
            fadeNextArrow(0.0f);
        } else {
            fadeNextArrow(1.0f);
        }
    }

    /**
     * Like updateNavArrows but with a chosen alpha. An arrow with no neighbouring page is still
     * forced to 0, so fading in to 1.0 never reveals a missing page.
     */
    public final void fadeNavArrows(float alpha) {
        fadePrevArrow(prevPageTextKey.equals("") ? 0.0f : alpha);
        fadeNextArrow(nextPageTextKey.equals("") ? 0.0f : alpha);
    }

    /**
     * Fades from the last requested alpha rather than the view's current alpha. For example, going
     * from 1.0 to 0 runs a 500 ms fade and then hides the view, while going from 0 to 1.0 first
     * makes the view visible.
     */
    public final void fadePrevArrow(float newControlAlpha) {
        synchronized(prevArrowLock) {
            if (AppUtils.isApproxEqual(prevArrowAlpha, newControlAlpha)) { // skip if no change
                return;
            }
            if (prevArrowAnimation != null) {
                prevArrowAnimation.setAnimationListener(null);
                prevArrowAnimation.cancel();
            }
            if (newControlAlpha > 0) {
                prevPageArrow.setVisibility(View.VISIBLE);
            }
            prevArrowAnimation = AppUtils.fadeAnimate(prevPageArrow, prevArrowAlpha, newControlAlpha, 500, Boolean.FALSE);
            // Only a fade to exactly 0 hides the view at its end; a partial alpha leaves it
            // visible.
            if (newControlAlpha == 0.0f && prevArrowAnimation != null) {
                new HideOnAnimationEnd(prevPageArrow, prevArrowAnimation);
            }
            prevArrowAlpha = newControlAlpha;
        }
    }

    /**
     * Same steps as fadePrevArrow, with its own lock, alpha and animation for the next-page arrow.
     */
    public final void fadeNextArrow(float newControlAlpha) {
        synchronized(nextArrowLock) {
            if (AppUtils.isApproxEqual(nextArrowAlpha, newControlAlpha)) { // skip if no change
                return;
            }
            if (nextArrowAnimation != null) {
                nextArrowAnimation.setAnimationListener(null);
                nextArrowAnimation.cancel();
            }
            if (newControlAlpha > 0) {
                nextPageArrow.setVisibility(View.VISIBLE);
            }
            nextArrowAnimation = AppUtils.fadeAnimate(nextPageArrow, nextArrowAlpha, newControlAlpha, 500, Boolean.FALSE);
            if (newControlAlpha == 0.0f && nextArrowAnimation != null) {
                new HideOnAnimationEnd(nextPageArrow, nextArrowAnimation);
            }
            nextArrowAlpha = newControlAlpha;
        }
    }


    /**
     * Shows the text in a bottom sheet. Its repeat button dismisses the sheet and calls startOcr,
     * which saves and finishes the activity with OCR.
     */
    public final void showOcrText(String text) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.ocr_text_dialog,null,false);
        TextView ocrTextView = (TextView) view.findViewById(R.id.ocrTextView);
        Button ocrButton = (Button) view.findViewById(R.id.btnRepeat);
        ocrTextView.setText(text);
        final BottomSheetDialog sheet = new BottomSheetDialog(DocumentEditActivity.this);

        ocrButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                sheet.dismiss();
                startOcr();
            }
        });

        sheet.setContentView(view);
        sheet.show();
    }


    /**
     * Shows only the marker or only the pen sub-panel inside colorPanel, then marks all four color
     * buttons selected.
     */
    public final void showColorPanel(boolean showMarkerButtons) {
        try {
            markerColorPanel.setVisibility(showMarkerButtons ? View.VISIBLE : View.GONE);
            penColorPanel.setVisibility(showMarkerButtons ? View.GONE : View.VISIBLE);
            colorPanel.setVisibility(View.VISIBLE);
            setColorButtonsSelected(true);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Also deselects all four color buttons. Calling it when the panel is already hidden changes
     * nothing visible.
     */
    public final void hideColorPanel() {
        try {
            colorPanel.setVisibility(View.GONE);
            setColorButtonsSelected(false);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * The argument only matters when opening; an open panel closes whichever colors it shows.
     */
    public final void toggleColorPanel(boolean showMarkerButtons) {
        try {
            if (colorPanel.getVisibility() == View.VISIBLE) {
                hideColorPanel();
            } else {
                showColorPanel(showMarkerButtons);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public final void showMarkerButtons() {
        try {
            markerColorButton1.setVisibility(View.VISIBLE);
            markerColorButton2.setVisibility(View.VISIBLE);
            penColorButton1.setVisibility(View.GONE);
            penColorButton2.setVisibility(View.GONE);
            // An open panel is shown again with marker colors so it matches the buttons; a closed
            // panel stays closed.
            if (colorPanel.getVisibility() == View.VISIBLE) {
                showColorPanel(true);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }
    /**
     * Mirror of showMarkerButtons for the pen buttons and pen colors.
     */
    public final void showPenButtons() {
        try {
            markerColorButton1.setVisibility(View.GONE);
            markerColorButton2.setVisibility(View.GONE);
            penColorButton1.setVisibility(View.VISIBLE);
            penColorButton2.setVisibility(View.VISIBLE);
            if (colorPanel.getVisibility() == View.VISIBLE) {
                showColorPanel(false);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public final void setColorButtonsSelected(boolean selected) {
        try {
            if (selected) {
                markerColorButton1.setSelected(true);
                markerColorButton2.setSelected(true);
                penColorButton1.setSelected(true);
                penColorButton2.setSelected(true);
            } else {
                markerColorButton1.setSelected(false);
                markerColorButton2.setSelected(false);
                penColorButton1.setSelected(false);
                penColorButton2.setSelected(false);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Color.argb packs four values from 0 to 255 into one int. For example, (128, 255, 255, 0)
     * gives half-transparent yellow, 0x80FFFF00. useBackground is passed through to the edit view,
     * and the marker colors set it to true.
     */
    public final void setPenColor(int a, int r, int g, int b, boolean useBackground) {
        try {
            if (editView != null) {
                editView.setPenColor(Color.argb(a, r, g, b), useBackground);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Looks up the pages one before and one after the current TWF path. An empty result means
     * there is no such page, and that arrow stays hidden.
     */
    public final void refreshAdjacentPageText() {
        prevPageTextKey = AppUtils.findNextPage(getDocumentPath(), -1);
        nextPageTextKey = AppUtils.findNextPage(getDocumentPath(), 1);
    }

    /**
     * The pen colors are opaque (alpha 255) with useBackground false.
     */
    public void setBlackPen(View view) {
        setPenColor(255, 0, 0, 0, false);
    }

    public void setBluePen(View view) {
        setPenColor(255, 0, 0, 255, false);
    }

    public void setRedPen(View view) {
        setPenColor(255, 255, 0, 0, false);
    }

    /**
     * The marker colors use alpha 128 with useBackground true.
     */
    public void setGreenMarker(View view) {
        setPenColor(128, 0, 255, 0, true);
    }

    public void setPinkMarker(View view) {
        setPenColor(128, 255, 0, 255, true);
    }

    public void setYellowMarker(View view) {
        setPenColor(128, 255, 255, 0, true);
    }



    public void startEditing(View view) {
        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P037");
            setToolbarState(stateTyping);
            editView.editSelectedText();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Accepts the new text and removes empty texts.
     *
     * @param view The Accept button that was clicked.
     */
    public void acceptNewText(View view) {
        try {
            setToolbarState(stateHome);
            // Text is committed before empty texts are removed, so accepting an empty entry leaves
            // nothing behind.
            editView.commitText();
            editView.removeEmptyTexts();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Cancels adding a new text.
     *
     * @param view The Cancel button that was clicked.
     */
    public void cancelNewText(View view) {
        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P040");
            setToolbarState(stateHome);
            editView.exitTextMode();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Discards the erasing done since the eraser was started.
     *
     * @param view The Cancel button that was clicked.
     */
    public void cancelNewEraser(View view) {
        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P058");
            setToolbarState(stateHome);
            editView.restoreErasedPaths();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Erased areas reach the image file only at the next save, from the background view's erased
     * paths.
     */
    public void acceptNewEraser(View view) {
        try {
            AppUtils.sendAnalyticsEvent("edit", "add", "eraser", null);
            setToolbarState(stateHome);
            editView.endEraseMode();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Inserts the text of the first clip item at the edit view's cursor. An empty clipboard or an
     * item without text throws, and the error is logged.
     */
    public void pasteFromClipboard(View view) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            ClipData.Item item = clip.getItemAt(0);
            String clipboardText = item.getText().toString();

            editView.getText().insert(editView.getSelectionStart(), clipboardText);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void increaseFont(View view) {
        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P038");
            editView.increaseFontSize();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void decreaseFont(View view) {
        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P038");
            editView.decreaseFontSize();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void increaseSignature(View view) {
        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P043");
            // Each press passes +0.05 or -0.05 to scaleSelectedSignature.
            editView.scaleSelectedSignature(0.05f);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void decreaseSignature(View view) {
        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P043");
            editView.scaleSelectedSignature(-0.05f);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void increasePenThickness(View view) {
        try {
            // Increase and decrease pass the same steps, 5 and 2, with opposite signs.
            editView.adjustPenWidth(5, 2);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void decreasePenThickness(View view) {
        try {
            editView.adjustPenWidth(-5, -2);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Deletes the selected text, signature or pen marker.
     *
     * @param view The delete button that was clicked.
     */
    public void deleteSelected(View view) {
        try {
            editView.deleteSelected();
            // The selection handles are refreshed after the item is deleted so they match the new
            // selection.
            updateSelectionHandles();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Clears every selection without changing the toolbar. Several back buttons in
     * registerButtonListeners use it.
     */
    public void cancelSelection(View view) {
        try {
            editView.clearSelections();
            updateSelectionHandles();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Going back to the home toolbar also closes the color panel before pen mode is cancelled.
     */
    public void cancelNewPenMarker(View view) {
        try {
            setToolbarState(stateHome);
            editView.cancelPen();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void acceptNewPenMarker(View view) {
        try {
            setToolbarState(stateHome);
            editView.endPenMode();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }


    /**
     * Feeds the background view's matrix to pageTimer: renderMatrix for one view class,
     * committedMatrix for the other. Nothing happens before onCreate has set both fields.
     */
    public void updateSelectionHandlesState(boolean alwaysUpdate) {
        if (pageTimer != null && backgroundView != null) {
            if (AppUtils.isOldAndroid()) {
                pageTimer.updateMatrix(((AbxZoomableImageViewWithBugFix) backgroundView).renderMatrix, alwaysUpdate);
            } else {
                pageTimer.updateMatrix(((AbxZoomableImageViewNormal) backgroundView).committedMatrix, alwaysUpdate);
            }
        }
    }

    /**
     * Returns the matrix pageTimer last kept, or null when there is no pageTimer.
     */
    public Matrix getImageMatrix() {
        if (pageTimer != null) {
            return pageTimer.lastMatrix;
        }
        return null;
    }


    public void startTypingNewText(View view) {
        try {
            setToolbarState(stateTyping);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * The pen and marker color buttons open the pen or the marker sub-panel respectively.
     */
    public void togglePenColors(View view) {
        try {
            toggleColorPanel(false);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }
    public void toggleMarkerColors(View view) {
        try {
            toggleColorPanel(true);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void insertImageFromGallery(View view) {
        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P005");
            AppUtils.sendAnalyticsEvent("gallery", "insert image from gallery", null, null);
            // Any MIME type may be picked; handleInsertImageResult then rejects non-image
            // extensions. Request code 4 selects insertImageLauncher in launchPicker.
            launchPicker(Intent.ACTION_GET_CONTENT, "*/*", getString(R.string.select_source), 4);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Only request code 4 is mapped to a launcher.
     */
    private void launchPicker(String action, String contentType, String chooserTitle, int requestCode) {
        Intent intent = new Intent(action);
        intent.setType(contentType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra("com.evvonix.scanwritr.package.name", App.getAppContext().getPackageName());
        if (requestCode == 4) {
            this.insertImageLauncher.launch(intent);
        }
    }

    /**
     * Each lambda passes the button found again by its id, not the clicked view. A missing id
     * makes setOnClickListener throw; that is logged, and the buttons after it stay unwired.
     */
    public final void registerButtonListeners() {
        try {
            findViewById(R.id.btn_toolbar_add_text).setOnClickListener(v -> insertText(findViewById(R.id.btn_toolbar_add_text)));
            findViewById(R.id.btn_toolbar_signature).setOnClickListener(v -> insertSignaturePenMarker(findViewById(R.id.btn_toolbar_signature)));
            findViewById(R.id.btn_toolbar_erasebg).setOnClickListener(v -> startErasing(findViewById(R.id.btn_toolbar_erasebg)));
            findViewById(R.id.btn_toolbar_output).setOnClickListener(v -> doSave(findViewById(R.id.btn_toolbar_output)));
            findViewById(R.id.btn_cancel_new_text_2).setOnClickListener(v -> cancelNewText(findViewById(R.id.btn_cancel_new_text_2)));
            findViewById(R.id.btn_cancel_new_text).setOnClickListener(v -> cancelNewText(findViewById(R.id.btn_cancel_new_text)));
            findViewById(R.id.pasteFromClipboard).setOnClickListener(v -> pasteFromClipboard(findViewById(R.id.pasteFromClipboard)));
            findViewById(R.id.btn_increase_font).setOnClickListener(v -> increaseFont(findViewById(R.id.btn_increase_font)));
            findViewById(R.id.btn_decrease_font).setOnClickListener(v -> decreaseFont(findViewById(R.id.btn_decrease_font)));
            findViewById(R.id.btn_show_font_settings).setOnClickListener(v -> showFontSettings(findViewById(R.id.btn_show_font_settings)));
            findViewById(R.id.btn_accept_new_text).setOnClickListener(v -> acceptNewText(findViewById(R.id.btn_accept_new_text)));
            findViewById(R.id.btn_selected_toolbar_back).setOnClickListener(v -> cancelSelection(findViewById(R.id.btn_selected_toolbar_back)));
            findViewById(R.id.btn_selected_toolbar_delete).setOnClickListener(v -> deleteSelected(findViewById(R.id.btn_selected_toolbar_delete)));
            findViewById(R.id.btn_cancel_pen_marker).setOnClickListener(v -> cancelNewPenMarker(findViewById(R.id.btn_cancel_pen_marker)));
            findViewById(R.id.btn_increase_pen_thickness).setOnClickListener(v -> increasePenThickness(findViewById(R.id.btn_increase_pen_thickness)));
            findViewById(R.id.btn_decrease_pen_thickness).setOnClickListener(v -> decreasePenThickness(findViewById(R.id.btn_decrease_pen_thickness)));
            findViewById(R.id.btnPenColor1).setOnClickListener(v -> togglePenColors(findViewById(R.id.btnPenColor1)));
            findViewById(R.id.btnMarkerColor1).setOnClickListener(v -> toggleMarkerColors(findViewById(R.id.btnMarkerColor1)));
            findViewById(R.id.btn_accept_new_pen_marker).setOnClickListener(v -> acceptNewPenMarker(findViewById(R.id.btn_accept_new_pen_marker)));
            findViewById(R.id.btn_cancel_selection).setOnClickListener(v -> cancelSelection(findViewById(R.id.btn_cancel_selection)));
            findViewById(R.id.btn_increase_pen_thickness_2).setOnClickListener(v -> increasePenThickness(findViewById(R.id.btn_increase_pen_thickness_2)));
            findViewById(R.id.btn_decrease_pen_thickness_2).setOnClickListener(v -> decreasePenThickness(findViewById(R.id.btn_decrease_pen_thickness_2)));
            findViewById(R.id.btnPenColor2).setOnClickListener(v -> togglePenColors(findViewById(R.id.btnPenColor2)));
            findViewById(R.id.btnMarkerColor2).setOnClickListener(v -> toggleMarkerColors(findViewById(R.id.btnMarkerColor2)));
            findViewById(R.id.btn_delete_selected).setOnClickListener(v -> deleteSelected(findViewById(R.id.btn_delete_selected)));
            findViewById(R.id.btn_cancel_edit_signature).setOnClickListener(v -> cancelSelection(findViewById(R.id.btn_cancel_edit_signature)));
            findViewById(R.id.btn_increase_signature).setOnClickListener(v -> increaseSignature(findViewById(R.id.btn_increase_signature)));
            findViewById(R.id.btn_decrease_signature).setOnClickListener(v -> decreaseSignature(findViewById(R.id.btn_decrease_signature)));
            findViewById(R.id.btn_show_signature_settings).setOnClickListener(v -> showSignatureSettings(findViewById(R.id.btn_show_signature_settings)));
            findViewById(R.id.btn_delete_signature).setOnClickListener(v -> deleteSelected(findViewById(R.id.btn_delete_signature)));
            findViewById(R.id.btn_cancel_new_eraser).setOnClickListener(v -> cancelNewEraser(findViewById(R.id.btn_cancel_new_eraser)));
            findViewById(R.id.btn_accept_new_eraser).setOnClickListener(v -> acceptNewEraser(findViewById(R.id.btn_accept_new_eraser)));
            findViewById(R.id.btn_yellow_marker).setOnClickListener(v -> setYellowMarker(findViewById(R.id.btn_yellow_marker)));
            findViewById(R.id.btn_pink_marker).setOnClickListener(v -> setPinkMarker(findViewById(R.id.btn_pink_marker)));
            findViewById(R.id.btn_green_marker).setOnClickListener(v -> setGreenMarker(findViewById(R.id.btn_green_marker)));
            findViewById(R.id.btn_black_pen).setOnClickListener(v -> setBlackPen(findViewById(R.id.btn_black_pen)));
            findViewById(R.id.btn_blue_pen).setOnClickListener(v -> setBluePen(findViewById(R.id.btn_blue_pen)));
            findViewById(R.id.btn_red_pen).setOnClickListener(v -> setRedPen(findViewById(R.id.btn_red_pen)));
            findViewById(R.id.btn_insert_image).setOnClickListener(v -> insertImageFromGallery(findViewById(R.id.btn_insert_image)));
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Called from onCreate. registerForActivityResult has to run before the activity is started,
     * so calling it later would fail, and the failure would only be logged here.
     */
    public void registerActivityResults()
    {
        try {
            this.signatureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        handleNewSignatureResult(result);
                    });

            this.signatureActionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        handleSignatureSettingsResult(result);
                    });

            this.textPropertiesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        handleTextPropertiesResult(result);
                    });

            this.insertImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        handleInsertImageResult(result);
                    });

        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }



    /**
     * A result that is not RESULT_OK is ignored. An image result inserts the image and copies it
     * to the stored signature PNG. A drawn result inserts the drawing, and its data is saved to
     * the stored signature data file.
     */
    private void handleNewSignatureResult(ActivityResult result) {
        try {
            if (result.getResultCode() != RESULT_OK) {
                return;
            }

            Intent data = result.getData();
            boolean isImage = data.getBooleanExtra("SIGNATURE_IS_IMAGE", true);

            if (isImage) {
                String newPath = data.getStringExtra("IMG_PATH");
                // An empty IMG_PATH returns without marking anything dirty. A missing one makes
                // equals throw, and the error dialog is shown.
                if (newPath.equals("")) {
                    return;
                }
                insertImage(newPath);
                AppUtils.getSignatureBzr(true);
                AppUtils.copyFileIfDifferent(newPath, AppUtils.getSignaturePng(true));
            } else {
                // Null inserts the drawn signature held by AppUtils.penMarker. Its data is
                // saved as the stored signature drawing.
                insertImage(null);
                AppUtils.getSignaturePng(true);
                String signatureDataPath = AppUtils.getSignatureBzr(true);
                editView.saveSignatureData(signatureDataPath);
            }

            refreshAndMarkDirty();
        } catch (Throwable ex) {
            AppUtils.showDialogByRes(this, R.string.signature, R.string.error_could_not_create_signature, false, null);
            AppUtils.logError(ex);
        }
    }

    /**
     * Handles the result the same way as a new signature, but replaces the selected signature with
     * updateSignature and then refreshes the selection handles.
     */
    private void handleSignatureSettingsResult(ActivityResult result) {
        try {
            if (result.getResultCode() != RESULT_OK) {
                return;
            }

            Intent data = result.getData();
            boolean isImage = data.getBooleanExtra("SIGNATURE_IS_IMAGE", true);

            if (isImage) {
                String newPath = data.getStringExtra("IMG_PATH");
                if (newPath.equals("")) {
                    return;
                }
                editView.updateSignature(newPath);
                AppUtils.getSignatureBzr(true);
                AppUtils.copyFileIfDifferent(newPath, AppUtils.getSignaturePng(true));
            } else {
                editView.updateSignature(null);
                AppUtils.getSignaturePng(true);
                String signatureDataPath = AppUtils.getSignatureBzr(true);
                editView.saveSignatureData(signatureDataPath);
            }

            updateSelectionHandles();

            refreshAndMarkDirty();

        } catch (Throwable ex) {
            AppUtils.showDialogByRes(this, R.string.signature, R.string.error_could_not_create_signature, false, null);
            AppUtils.logError(ex);
        }
    }


    private void handleTextPropertiesResult(ActivityResult result) {
        try {
            if (result.getResultCode() != RESULT_OK) {
                return;
            }

            Intent data = result.getData();
            // Missing extras fall back to 0 for bold, italic and size and to opaque black for
            // color. Any non-zero bold or italic counts as on, which fits showFontSettings sending
            // -1 for on.
            int bold = data.getIntExtra("TEXT_PROPERTY_BOLD", 0);
            int italic = data.getIntExtra("TEXT_PROPERTY_ITALIC", 0);
            int size = data.getIntExtra("TEXT_PROPERTY_SIZE", 0);

            int color = data.getIntExtra("TEXT_PROPERTY_COLOR", Color.rgb(0, 0, 0));
            String typeface = data.getStringExtra("TEXT_PROPERTY_FONT");

            // The fields are set on the object returned by getCurrentFont, and that object is then
            // passed to setCurrentFont.
            FontSettings f = editView.getCurrentFont();
            f.color = color;
            f.size = size;
            f.family = typeface;
            f.bold = (bold != 0);
            f.italic = (italic != 0);

            editView.setCurrentFont(f);
            // The keyboard is asked for again after a one-second delay on a separate thread,
            // because showFontSettings hid it before the properties screen opened.
            new Thread(new DelayedRefreshTask()).start();


            refreshAndMarkDirty();

        } catch (Throwable ex) {
            AppUtils.showDialogByRes(this, R.string.signature, R.string.error_could_not_create_signature, false, null);
            AppUtils.logError(ex);
        }
    }

    /**
     * Turns the picked content into a file path, converts any other image type into a downscaled
     * PNG copy, then inserts the result as a signature image and marks the page dirty.
     */
    private void handleInsertImageResult(ActivityResult result) {
        try {
            if (result.getResultCode() != RESULT_OK) {
                return;
            }

            Intent data = result.getData();
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P046");

            String newPath = AppUtils.getPathFromIntent(this, data);
            if (newPath.equals("")) {
                AppUtils.showDialogByRes(this, R.string.loading_image, R.string.error_unable_to_open_image, false, null);
                return;
            }


            // Paths with no extension, or with png in any case, are inserted as they are. Any
            // other extension must pass AppUtils.isImageExtension.
            String extension = AppUtils.getExtension(newPath);
            if (!extension.equals("") && !extension.toLowerCase().equals("png")) {
                try{
                    if (!AppUtils.isImageExtension(extension)) {
                        AppUtils.showDialogByRes(this,R.string.insert_image,
                                R.string.only_images_allowed,false,null);
                        return;
                    }
                    Random random = new Random();
                    String randomStr = String.format("%04d", random.nextInt(10000));
                    // Drops the last four characters and adds four random digits and .png. For
                    // example, /x/photo.jpg with 0042 gives /x/photo0042.png, while /x/photo.jpeg
                    // gives /x/photo.0042.png.
                    String transformedPath = newPath.substring(0, newPath.length() - 4) + randomStr + ".png";

                    AppUtils.copyFileIfDifferent(newPath,transformedPath);
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory
                    BitmapFactory.decodeFile(transformedPath, bitmapOptions);

                    // scale down to the screen size, in either orientation
                    int width = bitmapOptions.outWidth;
                    int height = bitmapOptions.outHeight;
                    Point screenRes = AppUtils.getDisplaySize(this);
                    // computeScale is tried with the image in both orientations, and the larger
                    // result is kept.
                    float scaleWidth = Math.max(AppUtils.computeScale(screenRes.x, screenRes.y, width, height),
                            AppUtils.computeScale(screenRes.x, screenRes.y, height, width));
                    float widthF = width;
                    // Works out to 1/scale, truncated. For example, scale 0.3 gives 3.33, so 3,
                    // and the image decodes at a third of each side. A scale of 1 or more gives 0
                    // or 1, which BitmapFactory treats as no subsampling.
                    bitmapOptions.inSampleSize = (int)(widthF / (scaleWidth * widthF));
                    bitmapOptions.inJustDecodeBounds = false; // load the image into memory
                    Bitmap bitmap = BitmapFactory.decodeFile(transformedPath, bitmapOptions);

                    // The decoded bitmap overwrites the copied file as PNG; the quality value 100
                    // has no effect for PNG.
                    FileOutputStream out = new FileOutputStream(transformedPath);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }

                    newPath = transformedPath;

                } catch (Exception ex) {
                    // Any failure during conversion shows the open-image error, and nothing is
                    // inserted.
                    AppUtils.showDialogByRes(this, R.string.loading_image,
                            R.string.error_unable_to_open_image, false, null);
                    return;
                }
            }

            insertImage(newPath);
            refreshAndMarkDirty();

        } catch (Throwable ex) {
            AppUtils.showDialogByRes(this, R.string.signature, R.string.error_could_not_create_signature, false, null);
            AppUtils.logError(ex);
        }
    }

    /**
     * Asks the background view for a new frame and invalidates the edit view before marking the
     * page dirty.
     */
    public final void refreshAndMarkDirty() {
        if (AppUtils.isOldAndroid()) {
            ((AbxZoomableImageViewWithBugFix) backgroundView).requestFrame();
        } else {
            ((AbxZoomableImageViewNormal) backgroundView).requestRender();
        }
        editView.invalidate();
        markDirty();
    }

    /**
     * Opens the signature editor only when a signature is selected. handleSignatureSettingsResult
     * then replaces that signature.
     */
    public void showSignatureSettings(View view) {
        try {
            if (!editView.hasSelectedSignature()) {
                return;
            }

            Intent intent = new Intent(view.getContext(), NewSignatureActivity.class);
            signatureActionLauncher.launch(intent);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Drawing and background rendering are suspended before the text properties screen opens;
     * onResume resumes both on return. Bold and italic go out as -1 for on or 0 for off.
     */
    public void showFontSettings(View view) {
        try {
            editView.suspendDrawing();

            if (AppUtils.isOldAndroid()) {
                ((AbxZoomableImageViewWithBugFix) backgroundView).suspendRendering();
            } else {
                ((AbxZoomableImageViewNormal) backgroundView).pause();
            }

            FontSettings settings = editView.getCurrentFont();
            editView.hideKeyboard();
            Intent intent = new Intent(view.getContext(), TextPropertiesActivity.class);
            intent.putExtra("TEXT_PROPERTY_SIZE", settings.size);
            intent.putExtra("TEXT_PROPERTY_COLOR", settings.color);
            intent.putExtra("TEXT_PROPERTY_BOLD", settings.bold ? -1 : 0);
            intent.putExtra("TEXT_PROPERTY_ITALIC", settings.italic ? -1 : 0);
            intent.putExtra("TEXT_PROPERTY_FONT", settings.family);
            textPropertiesLauncher.launch(intent);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Adds an image, or the stored signature if imageFile is null, centered on the screen and
     * scaled down to at most a third of the view.
     */
    public final void insertImage(String imageFile) {
        SignatureImage signatureImage;
        if (imageFile == null) {
            signatureImage = new SignatureImage(AppUtils.penMarker);
        } else {
            signatureImage = new SignatureImage(imageFile, 0, false);
        }
        Rect originalBox = signatureImage.getBounds();

        int height;
        if (AppUtils.isOldAndroid()) {
            height = ((AbxZoomableImageViewWithBugFix) backgroundView).getHeight();
        } else {
            height = ((AbxZoomableImageViewNormal) backgroundView).getHeight();
        }
        int width;
        if (AppUtils.isOldAndroid()) {
            width = ((AbxZoomableImageViewWithBugFix) backgroundView).getWidth();
        } else {
            width = ((AbxZoomableImageViewNormal) backgroundView).getWidth();
        }
        float mScaleFactor;
        if (AppUtils.isOldAndroid()) {
            mScaleFactor = ((AbxZoomableImageViewWithBugFix) backgroundView).currentScale;
        } else {
            mScaleFactor = ((AbxZoomableImageViewNormal) backgroundView).currentScale;
        }

        // Sizes are compared in screen pixels, the bounds times currentScale. For example, an
        // image 900 tall at scale 1 in a view 1200 tall is above 400 (1200 / 3, integer division),
        // so both scales become 1200 / 900 / 3, about 0.444.
        float scaledHeight = originalBox.height() * mScaleFactor;
        if (scaledHeight > height / 3) {
            signatureImage.scaleX = signatureImage.scaleY = height / scaledHeight / 3.0F;
            originalBox = signatureImage.getBounds();
        }
        float scaledWidth = originalBox.width() * mScaleFactor;
        // The width check uses the bounds recomputed after the height step and multiplies onto
        // that scale, so both limits hold at the end.
        if (scaledWidth > width / 3) {
            signatureImage.scaleX = signatureImage.scaleY = signatureImage.scaleX * (width / scaledWidth / 3.0F);
            originalBox = signatureImage.getBounds();
        }

        // The view centre is converted to canvas coordinates, and the image offset is put half its
        // bounds to the left of and above that point.
        Point bestOffset = new Point(width / 2, height / 2);
        Point drawableOffset = editView.toCanvasPoint(bestOffset);
        signatureImage.offset = new Point(drawableOffset.x - originalBox.width() / 2,
                drawableOffset.y - originalBox.height() / 2);

        editView.addSignature(signatureImage);

        // The new signature ends up as the only selection.
        editView.clearSelections();
        editView.selectLastSignature();

        markDirty();
    }

    public void insertSignaturePenMarker(View view) {
        try {

            // With signatures hidden the list has two entries: 0 is pen and 1 is marker. Otherwise
            // 0 is signature, 1 is pen and 2 is marker. isSignatureHidden is read again on click,
            // so the mapping follows its value at that moment.
            AppUtils.showItemsDialog(this, getString(R.string.add_signature_pen_marker),
                    AppUtils.isSignatureHidden().booleanValue() ? new String[]{getString(R.string.pen), getString(R.string.marker)} :
                            new String[]{getString(R.string.signature), getString(R.string.pen), getString(R.string.marker)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (AppUtils.isSignatureHidden()) {
                                    if (which == 0) insertPen(view);
                                    if (which == 1) insertMarker(view);
                                } else {
                                    if (which == 0) insertSignature(view);
                                    if (which == 1) insertPen(view);
                                    if (which == 2) insertMarker(view);
                                }

                            } catch (Throwable ex) {
                                AppUtils.logError(ex);
                            }
                        }
                    });

        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }

    }

    /**
     * Marker and pen both use the statePen toolbar; only the visible color buttons and the edit
     * view mode differ.
     */
    public void insertMarker(View view) {
        try {
            AppUtils.sendAnalyticsEvent("edit", "add", "marker", null);
            showMarkerButtons();
            setToolbarState(statePen);
            editView.startHighlighter();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }
    public void insertPen(View view) {
        try {
            AppUtils.sendAnalyticsEvent("edit", "add", "pen", null);
            showPenButtons();
            setToolbarState(statePen);
            editView.startPen();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void startErasing(View view) {
        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P057");
            // The eraser works on the current background path. The toolbar is not changed here.
            editView.startEraseMode(AppUtils.getCurrentPath());
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void insertText(View view) {
        try {
            AppUtils.sendAnalyticsEvent("edit", "add", "text", null);
            // stateText also makes setToolbarState decide whether the paste button shows.
            setToolbarState(stateText);
            editView.startTextEntry();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Inserts the stored signature image or drawing; if there is none, opens the signature editor.
     */
    public void insertSignature(View view) {
        try {
            // Tries the stored PNG first, then the stored drawing, and opens NewSignatureActivity
            // only if neither exists. Each step catches its own failure, so a problem with the PNG
            // still lets the drawing be tried.
            try {
                File signature = new File(AppUtils.getSignaturePng(false));
                if (signature.exists()) {
                    // The PNG is copied to a temp file named with elapsedRealtime, giving each
                    // insertion its own file.
                    String filePath = AppUtils.getTempPathNoFolder("signature-" + SystemClock.elapsedRealtime() + ".png", true);
                    AppUtils.copyFileIfDifferent(signature.getAbsolutePath(), filePath);
                    insertImage(filePath);
                    updateSelectionHandles();
                    return;
                }
            } catch (Throwable ex) {
                AppUtils.logError(ex);
            }
            try {
                File signature = new File(AppUtils.getSignatureBzr(false));
                if (signature.exists()) {
                    // After drawFromFile, insertImage(null) builds the signature from
                    // AppUtils.penMarker.
                    SignatureImage.drawFromFile(signature.getAbsolutePath());
                    insertImage(null);
                    updateSelectionHandles();
                    return;
                }
            } catch (Throwable ex) {
                AppUtils.logError(ex);
            }
            try {
                AppUtils.sendAnalyticsEvent("edit", "add", "signature", null);
            } catch (Throwable ex) {
                AppUtils.logError(ex);
            }

            Intent intent = new Intent(view.getContext(), NewSignatureActivity.class);
            signatureLauncher.launch(intent);
        } catch (Throwable ex) {
            AppUtils.showDialogByRes(this, R.string.signature, R.string.error_could_not_add_signature, false, null);
            AppUtils.logError(ex);
        }
    }

    /**
     * dirty feeds the result sent to the caller, and saveNeeded triggers the next write.
     */
    public void markDirty() {
        dirty = true;
        saveNeeded = true;
    }

    /**
     * Does nothing when editorState is already 0. Otherwise it shows the home toolbar and the edit
     * view and forces a handle update. The progress bar is hidden separately by hideProgress.
     */
    public void showEditor() {
        synchronized (stateLock) {
            if (editorState != 0) {
                editorState = 0;
                setToolbarState(stateHome);
                editView.setVisibility(View.VISIBLE);
                updateSelectionHandlesState(true);
            }
        }
    }

    /**
     * The edit view is made INVISIBLE rather than GONE, so it keeps its layout size while hidden.
     */
    public void showProgress() {
        synchronized (stateLock) {
            if (editorState != 1) {
                editorState = 1;
                progressBar.setVisibility(View.VISIBLE);
                setToolbarState(stateHidden);
                editView.setVisibility(View.INVISIBLE);
                updateSelectionHandlesState(true);
            }
        }
    }

    /**
     * Acts only when the bar is not already GONE, and then asks the background view to draw a
     * frame.
     */
    public void hideProgress() {
        try {
            if (progressBar.getVisibility() != View.GONE) {
                progressBar.setVisibility(View.GONE);
                if (AppUtils.isOldAndroid()) {
                    ((AbxZoomableImageViewWithBugFix) backgroundView).requestFrame();
                } else {
                    ((AbxZoomableImageViewNormal) backgroundView).requestRender();
                }
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public boolean isProgressShowing() {
        try {
            if (progressBar.getVisibility() != View.VISIBLE) {
                return false;
            }
            return true;
        } catch (Throwable ex) {
            AppUtils.logError(ex);
            return false;
        }
    }

    public String getDocumentPath() {
        return twfPath;
    }


    /**
     * The arrow handlers step one page either way through openPageOffset.
     */
    public void openNextPage(View view) {
        openPageOffset(1);
    }

    public void openPrevPage(View view) {
        openPageOffset(-1);
    }

    /**
     * Opens the page at the given offset from the current one, saving the current page first if needed.
     */
    public void openPageOffset(int offset) {
        try {
            String pagePath = AppUtils.findNextPage(getDocumentPath(), offset);
            // An empty result means there is no page at that offset, so nothing happens.
            if (pagePath.equals("")) {
                return;
            }

            if (editView != null) {
                editView.finishCurrentMode();
            }
            // With unsaved changes the page is saved first, and saveDocumentThenOpen calls back
            // here with the same offset. It clears saveNeeded before that call, so the second pass
            // opens the page.
            if (saveNeeded) {
                setGrayOverlayVisible(true);
                saveDocumentThenOpen(offset, false);
            } else {
                Log.d("EditActivity", "openPage: "+saveNeeded);
                if (AppUtils.isOldAndroid()) {
                    ((AbxZoomableImageViewWithBugFix) backgroundView).showPage(pagePath);
                } else {
                    ((AbxZoomableImageViewNormal) backgroundView).loadImage(pagePath);
                }
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Shows the current background image and sets the page size of the editor from it.
     */
    public void loadBitmap() {
        // setImageBitmap gets the path even when it is empty, but only a non-empty path is
        // measured. The outWidth and outHeight from getImageBounds become the editor's page size.
        String currentPath = AppUtils.getCurrentPath();
        if (AppUtils.isOldAndroid()) {
            ((AbxZoomableImageViewWithBugFix) backgroundView).setImageBitmap(currentPath);
        } else {
            ((AbxZoomableImageViewNormal) backgroundView).setImageBitmap(currentPath);
        }

        Log.d("ERROR_ABX", "bitmapFileName: " + currentPath);
        if (!currentPath.equals("")) {
            BitmapFactory.Options opt = AppUtils.getImageBounds(currentPath);
            editView.setPageSize(opt.outWidth, opt.outHeight);
        }
    }

    /**
     * Loads the page without the category dialog.
     */
    public void loadDocument(String twfPath) {
        loadDocument(twfPath, false);
    }

    /**
     * Loads the page from its .TWF file.
     * @param twfPath The .TWF file of the page.
     * @param showCategoryDialog Ask for a document category after loading if true.
     */
    public void loadDocument(String twfPath, final boolean showCategoryDialog) {
        try {
            AppUtils.clearTempFolders();
            TwfFile twfFile = new TwfFile(twfPath);
            // twfPath is set before readFile, so it already names the new file if reading throws.
            this.twfPath = twfPath;
            twfFile.readFile();
            this.imagePath = twfFile.getBackgroundPath();
            this.editView.setTextList(twfFile.getTexts());
            this.editView.setPensMarkers(twfFile.getPenMarkers());
            this.editView.setSignatureList(twfFile.getSignatures());
            this.editView.clearErasedPaths();
            this.pageText = AppUtils.readOcrText(new File(twfPath));
            // The background becomes the current path that loadBitmap, startErasing and
            // writeDocumentFilesNow read.
            AppUtils.setCurrentPath(this.imagePath);
            // Title, page numbers, arrows and the category dialog are updated on the UI thread.
            // The runnable uses the twfPath passed to this method.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    try {
                        ActionBar actionBar = DocumentEditActivity.this.getSupportActionBar();
                        if (actionBar != null) {
                            File indexFile = new File(AppUtils.getDocumentsDir(), "swrd_index.txt");
                            // With swrd_index.txt in the documents folder the title is the
                            // document name with a page subtitle; without it, the title is the TWF
                            // file's base name.
                            if (indexFile.exists()) {
                                // indexOfPath is 0-based and the subtitle is 1-based. For example,
                                // index 2 of 7 fills #PAGENO# with 3 and #PAGECOUNT# with 7.
                                int thisPageNumber = AppUtils.pageIndex.indexOfPath(twfPath) + 1;
                                int pageCount = AppUtils.pageIndex.getCount();
                                actionBar.setTitle(documentName);
                                actionBar.setSubtitle(
                                        getString(R.string.pages_subtitle)
                                                .replace("#PAGENO#", "" + thisPageNumber)
                                                .replace("#PAGECOUNT#", "" + pageCount));
                                pageSlider.setTitle(documentName);
                                pageSlider.updatePageInfo(pageCount, thisPageNumber);
                            } else {
                                String title = AppUtils.getBaseName(new File(twfPath));
                                actionBar.setTitle(title);
                            }
                        }
                        actionBar.show();
                        refreshAdjacentPageText();
                        updateNavArrows();
                        if (showCategoryDialog) {
                            showDocumentCategoryDialog();
                        }

                    } catch (Throwable ex) {
                        AppUtils.logError(ex);
                    }
                }
            });
            // saveNeeded is cleared because the editor now matches the file just read. dirty is
            // left as it was.
            saveNeeded = false;
        } catch (Exception ex) {
            // A failed read shows an error, prints the stack trace and finishes the activity.
            Toast.makeText(this, getString(R.string.error_open_file), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
            finish();
        }
    }

    public final void showDocumentCategoryDialog() {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(R.string.select_document_type);
            // The category labels are fixed strings added in order, so a list index below
            // docTypes.length maps straight to docTypes.
            final String[] docTypes = new String[] { "Kurs", "Møte", "Kontor rek.", "Data utstyr", "Forbruksmateriell", "Program/software", "Kontor/lokaler", "Diett (overtid)", "Diverse/annet" };
            SelectableArrayAdapter adapter =
                    new SelectableArrayAdapter(this, R.layout.alert_dialog_legeregnskap_doc_categories);
            // The "none" entry, added right after the categories at index docTypes.length, is
            // shown in bold.
            adapter.setSelectedPosition(docTypes.length);
            for (int x = 0; x < docTypes.length; x++) {
                adapter.add(docTypes[x]);
            }
            adapter.add(getResources().getString(R.string.document_type_none));
            dlg.setAdapter(adapter,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which1) {
                            try {
                                // An index at docTypes.length or above is the none entry. A lower
                                // index adds that label to the page as text and marks it dirty.
                                if (which1 >= docTypes.length) {
                                    return; // no category
                                }
                                editView.addTextFromString(docTypes[which1]);
                                markDirty();
                            } catch (Throwable ex) {
                                AppUtils.logError(ex);
                            }
                        }
                    });
            dlg.show();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Sets the slider to the current page's 1-based number out of the page count. The go-to
     * dialog's cancel button calls it.
     */
    public void updatePageSlider() {

        int pageNumber = AppUtils.pageIndex.indexOfPath(twfPath) + 1;
        int numberOfPages = AppUtils.pageIndex.getCount();

        pageSlider.updatePageInfo(numberOfPages, pageNumber);

    }

    /**
     * Shows the page arrows while zoomed out to at most the minimum scale, hides them otherwise.
     */
    public void onScaleChanged(float scale, float minScale, float maxScale) {
        try {
            // A scale within rounding of minScale counts as zoomed out. For example, scale 1.0
            // with minScale 1.0 shows the arrows, and 1.5 hides them.
            if (scale < minScale || AppUtils.isApproxEqual(scale, minScale).booleanValue()) {
                fadeNavArrows(1.0f);
            } else {
                fadeNavArrows(0.0f);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Called by the editor after a tap that hit no item.
     *
     * @param idle True if the tap cleared a selection.
     */
    public void onEditorIdle(boolean idle) {
        try {
            // Only a tap that cleared nothing acts. If both arrows are hidden, the arrows for
            // existing pages are shown; otherwise the arrows fade out.
            if (!idle) {
                if (prevArrowAlpha == 0 && nextArrowAlpha == 0) {
                    updateNavArrows();
                } else {
                    fadeNavArrows(0);
                }
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Returns pageTimer's frame counter, or 0 when there is no pageTimer.
     */
    public long getPageTime() {
        if (pageTimer != null) {
            return pageTimer.getFrameCounter();
        }
        return 0;
    }

    public void showGoToPageDialog() {
        try {
            // 19 dp of horizontal padding is converted to pixels for the input's container.
            int figPadding = 19;
            final int viewPadding = AppUtils.dpToPx(this, figPadding);

            AlertDialog.Builder alert =
                    new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.go_to_page));

            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The field starts at 1 with select-all on focus, so typing replaces it.
            input.setText("1");
            input.setSelectAllOnFocus(true);
            input.setFocusableInTouchMode(true);
            input.setFocusable(true);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            input.setLayoutParams(lp);

            LinearLayout dlgLayout = new LinearLayout(this);
            dlgLayout.setPadding(viewPadding, 0, viewPadding, 0);
            dlgLayout.addView(input);
            dlgLayout.setFocusableInTouchMode(false);
            dlgLayout.setFocusable(false);

            alert.setView(dlgLayout);

            input.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Done key also navigates but returns false, so the TextView's own
                    // handling of the action still runs. goToPage closes the dialog only when the
                    // page actually changes.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            goToPageFromInput(input);
                        } catch (Throwable ex) {
                            try {
                                AppUtils.logError(ex);
                            } catch (Throwable ex2) {
                            }
                        }
                    }
                    return false;
                }
            });

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        hideKeyboard();
                        goToPageFromInput(input);
                    } catch (Throwable ex) {
                        AppUtils.logError(ex);
                    }
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        hideKeyboard();
                        updatePageSlider();
                    } catch (Throwable ex) {
                        AppUtils.logError(ex);
                    }
                }
            });

            // Kept so that goToPage can dismiss the dialog after navigating.
            currentDialog = alert.create();
            // let the dialog take focus and show the keyboard
            currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            currentDialog.show();

        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * An empty or non-numeric entry makes parseInt throw; the callers log it, and no page changes.
     */
    public final void goToPageFromInput(EditText input) {
        int pageIndex = Integer.parseInt(input.getText().toString());
        goToPage(pageIndex);
    }

    /**
     * Opens the page with the given 1-based number, clamped to the existing pages.
     */
    public final void goToPage(int pageIndex) {
        // indexOfPath is 0-based, while the argument is 1-based. For example, on the 3rd of 5
        // pages (index 2), 9 is clamped to 5, becomes index 4 and opens offset +2. An argument of
        // 0 is raised to 1 and gives offset -2.
        int pageNo = AppUtils.pageIndex.indexOfPath(twfPath);
        int pageCount = AppUtils.pageIndex.getCount();
        if (pageIndex < 1) {
            pageIndex = 1; // goto first page
        }
        if (pageIndex > pageCount) {
            pageIndex = pageCount; // goto last page
        }
        pageIndex--; // convert from 1-index to 0-index
        int relativePageOffset = pageIndex - pageNo;
        // Asking for the current page returns before the dismiss step, so the dialog stays open.
        if (relativePageOffset == 0) {
            return;
        }
        openPageOffset(relativePageOffset);
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }
}
