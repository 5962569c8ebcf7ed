/*
 * Lets the user make a signature either by drawing it or by taking an image from the gallery or
 * camera, then returns the result to the calling activity. Drawn strokes live in the shared
 * AppUtils.penMarker: the touch listener adds to it, the draw listener paints it, and
 * centerDrawing moves it to the middle of the view when the view's size changes. Images come back
 * through the two result launchers, are processed by SignatureImage on a background task, shown in
 * previewView, and cropped to a file on accept. The fields loading, imageMode and sourceMode hold
 * the screen state. The acceptEnabled and undoEnabled flags drive the menu through
 * invalidateOptionsMenu and onPrepareOptionsMenu.
 */
package com.evvonix.scanwritr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringResources;
import app.res.StyleRes;
import app.scan.core.BackgroundTask;

import com.google.android.gms.analytics.GoogleAnalytics;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class NewSignatureActivity extends androidx.appcompat.app.AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    public AbxViewFlipper mainFlipper;
    public AbxViewFlipper bottomFlipper;
    public AbxViewWithSimpleRectangleCrop previewView;
    public Button snapButton;
    public Button galleryButton;
    public Button signButton;
    public AbxDrawableView drawView;
    public ActivityResultLauncher<Intent> cameraLauncher;
    public ActivityResultLauncher<Intent> galleryLauncher;

    /**
     * True while the loading page is shown; openFromGallery, takePhoto and acceptSignature return
     * at once while it is set, and showMainPage clears it.
     */
    public boolean loading = false;
    /**
     * Chooses what acceptSignature returns: the cropped image file when true, the drawn strokes
     * when false. The draw listener also hides the guide line when it is true.
     */
    public boolean imageMode = false;

    /**
     * Paint for the guide line only, set up in initViews; the strokes are drawn by the marker
     * itself.
     */
    public Paint strokePaint = new Paint();

    public int lastTouchX = 0;
    public int lastTouchY = 0;
    /**
     * Last view size seen by centerDrawing. Both start at 0, so the first layout with a real size
     * always centres the strokes, and later passes at the same size leave them where they are.
     */
    public int lastViewWidth = 0;
    public int lastViewHeight = 0;

    /**
     * 1 means drawing, 2 gallery image, 3 camera image. It is set before loadImage or
     * updateModeButtons, which tint the matching button and enable undo from it.
     */
    public int sourceMode = 1;

    /**
     * Read by onPrepareOptionsMenu; change them only through setUndoEnabled and setAcceptEnabled
     * so the menu is rebuilt.
     */
    public boolean undoEnabled = false;
    public boolean acceptEnabled = false;

    /**
     * Must run after setContentView, since it looks up the views. It replaces AppUtils.penMarker
     * with a new black marker 5 dp wide, so strokes left from an earlier use of this screen are
     * dropped. The global layout listener fires on every layout pass, and centerDrawing's size
     * check keeps the strokes from moving on each one.
     */
    public final void initViews() {
        try {
            mainFlipper = findViewById(IdRes.vfMain);
            bottomFlipper = findViewById(IdRes.vfBottom);
            previewView = findViewById(IdRes.iv_signature_preview);
            snapButton = findViewById(IdRes.btn_signature_snap);
            galleryButton = findViewById(IdRes.btn_signature_gallery);
            signButton = findViewById(IdRes.btn_signature_sign);

            drawView = findViewById(IdRes.v_draw_signature);
            ViewTreeObserver vto = drawView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    centerDrawing();
                }

            });

            AppUtils.penMarker = new AbxEditPenMarker(false, AppUtils.dpToPx(this, 5), AbxEditPenMarker.BLACK_COLOR);
            attachTouchListener();
            attachDrawListener();
            // Alpha 50 of 255 gives a faint dark blue line, 1 dp wide with round caps.
            strokePaint.setColor(Color.argb(50, 0, 0, 100));
            strokePaint.setStrokeWidth(AppUtils.dpToPx(this, 1));
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStyle(Paint.Style.STROKE);

            // Starts in drawing mode: the sign button is tinted and undo is enabled.
            updateModeButtons(sourceMode);

        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Moves the strokes so their bounding box sits in the middle of the view. Example: a 1080x600
     * view with bounds from (200,100) to (600,300), a 400x200 box, gives newL 340 and newT 200, so
     * the marker is moved by (140, 100).
     */
    public final void centerDrawing() {
        try {
            int newViewWidth = drawView.getWidth();
            int newViewHeight = drawView.getHeight();

            if ((lastViewWidth != newViewWidth) || (lastViewHeight != newViewHeight)) {
                lastViewWidth = newViewWidth;
                lastViewHeight = newViewHeight;

                AbxEditPenMarker oldM = AppUtils.penMarker;
                Rect oldBounds = oldM.getBounds();
                int newL = (int)((newViewWidth - oldBounds.width()) / 2.0f);
                int newT = (int)((newViewHeight - oldBounds.height()) / 2.0f);
                oldM.translate(-oldBounds.left + newL, -oldBounds.top + newT);
                drawView.invalidate();
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Builds an intent for openable content of the given action and MIME type. Type 1 goes to
     * galleryLauncher, whose result arrives in onGalleryResult.
     */
    private void launchPicker(String actionType, String mimeType, String title, int resultType) {
        Intent yourIntent = new Intent(actionType);
        yourIntent.setType(mimeType);
        yourIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // Only the gallery picker (type 1) has a launcher
        if (resultType == 1) {
            galleryLauncher.launch(yourIntent);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the bottom toolbar keeps its space and the layout does
     * not jump while loading.
     */
    public final void setBottomToolbarVisible(boolean newValue) {
        try {
            LinearLayout toolbar = findViewById(IdRes.bottomToolbar);
            int i;

            for (i = 0; i < toolbar.getChildCount(); i++) {
                toolbar.getChildAt(i).setVisibility(newValue ? View.VISIBLE : View.INVISIBLE);
            }

        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which copies the
     * flag into the menu item.
     */
    public final void setAcceptEnabled(boolean newValue) {
        acceptEnabled = newValue;
        invalidateOptionsMenu();
    }

    public final void setUndoEnabled(boolean newValue) {
        undoEnabled = newValue;
        invalidateOptionsMenu();
    }

    /**
     * Child 2 of the main flipper is the loading page. The bottom buttons are hidden until
     * showMainPage brings them back.
     */
    public final void showLoading() {
        mainFlipper.setDisplayedChild(2);
        setBottomToolbarVisible(false);
        loading = true;
    }

    /**
     * Page 0 is the drawing page and page 1 the image preview, as signManually and the image paths
     * use them.
     */
    public final void showMainPage(int pageNumber) {
        mainFlipper.setDisplayedChild(pageNumber);
        setBottomToolbarVisible(true);
        loading = false;
    }

    /**
     * Masking the action with 255 drops the pointer index bits, so ACTION_POINTER_UP matches for
     * any finger. Each down starts a new stroke, so one undo removes one continuous line. Lifting,
     * cancelling or raising any pointer enables accept. Returning true keeps the later events of
     * the gesture coming to this listener. Coordinates are cut to whole pixels.
     */
    public final void attachTouchListener() {
        drawView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int)event.getX();
                int y = (int)event.getY();
                int actionCode = event.getAction() & 255;

                switch (actionCode) {
                    case MotionEvent.ACTION_DOWN:
                        AppUtils.penMarker.addStroke();
                        AppUtils.penMarker.addPoint(x, y);
                        drawView.invalidate();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        AppUtils.penMarker.addPoint(x, y);
                        drawView.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setAcceptEnabled(true);
                        break;

                    default:
                        break;
                }

                return true;
            }
        });
    }

    public final void attachDrawListener() {
        drawView.setDrawListener(new AbxDrawableView.DrawListener() {
            @Override
            public void draw(Canvas canvas) {
                try {
                    // The guide line is drawn only in drawing mode; the strokes are drawn in both
                    // modes, after the line, so they cover it.
                    if (imageMode == false) {
                        // Guide line for the hand-drawn signature
                        int y = (int)((canvas.getHeight() / 4.0f) * 3);
                        int margin = AppUtils.dpToPx(drawView.getContext(), 10);
                        canvas.drawLine(margin, y, canvas.getWidth() - margin, y, strokePaint);
                    }

                    AppUtils.penMarker.drawAll(canvas, 0, 0, 1.0f, null, null, true);
                }
                catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }
        });
    }

    /**
     * Puts the bottom flipper back to child 0, which takePhoto switched to 1, before the result
     * code is checked, so this also happens on cancel. The camera screen returns the path and
     * rotation as IMG_PATH and IMG_ROTATE extras. An empty path shows an error and leaves the mode
     * unchanged. Mode 3 is set before loadImage, so its button update tints the camera button.
     */
    public final void onCameraResult(ActivityResult activityResult) {
        try {
            bottomFlipper.setDisplayedChild(0);
            if (activityResult.getResultCode() != RESULT_OK) { return; }
            Intent data = activityResult.getData();
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P045");

            String filePath = data.getExtras().getString("IMG_PATH");
            if (filePath.equals("")) {
                AppUtils.showDialogByRes(this, StringResources.signature, StringResources.error_unable_to_open_image, false, null);
                return;
            }

            int rotate = data.getExtras().getInt("IMG_ROTATE");
            sourceMode = 3;
            loadImage(filePath, rotate, 2);
        } catch (Exception ex) {
            AppUtils.reportError(getApplication(), getApplicationContext(), ex);
        }
    }

    /**
     * Resolves a file path from the returned content. The rotation comes from the file's EXIF
     * data, because the gallery gives none. An empty path shows the error dialog and leaves the
     * mode unchanged.
     */
    public final void onGalleryResult(ActivityResult activityResult) {
        try {
            bottomFlipper.setDisplayedChild(0);
            if (activityResult.getResultCode() != RESULT_OK) { return; }
            Intent intent = activityResult.getData();
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P046");

            String filePath = AppUtils.getPathFromIntent(this, intent);
            if (filePath.equals("")) {
                AppUtils.showDialogByRes(this, StringResources.signature, StringResources.error_unable_to_open_image, false, null);
                return;
            }

            int rotate = AppUtils.getExifRotation(filePath);
            sourceMode = 2;
            loadImage(filePath, rotate, 1);
        } catch (Exception ex) {
            AppUtils.reportError(getApplication(), getApplicationContext(), ex);
        }
    }

    /**
     * Shows the loading page, then builds a SignatureImage from the file off the main thread and
     * takes its output path. Any failure gives an empty string. Both outcomes set imageMode and go
     * to the preview page, but accept is enabled only when a path came back.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadImage(final String file, final int rotate, final int mode) {
        showLoading();
        updateModeButtons(sourceMode);

        final BackgroundTask<String, Void, String> loader = new BackgroundTask<String, Void, String>() {
            @Override
            public String doInBackground(String... param) {
                try {
                    SignatureImage cropper = new SignatureImage(file, rotate, true);
                    return cropper.path;
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }

                return "";
            }

            @Override
            public void onPostExecute(String result) {
                imageMode = true;
                if (result.equals("") == false) {
                    previewView.setBitmapFileName(result);
                    setAcceptEnabled(true);
                    showMainPage(1);
                }
                else {
                    setAcceptEnabled(false);
                    AppUtils.showMessageDialog(NewSignatureActivity.this, getString(StringResources.signature), getString(StringResources.error_unable_to_open_image), false, null);
                    showMainPage(1);
                }
            }
        };

        loader.execute(file);
    }

    /**
     * Clears all three button backgrounds, then tints the button for sourceMode with the general
     * tint at alpha 153 of 255, about 60 percent. Undo is on in mode 1 and off in modes 2 and 3.
     * Any other value leaves every button clear and undo unchanged.
     */
    public final void updateModeButtons(int newMode) {
        try {
            final int transparent = Color.argb(0, 255, 255, 255);
            int c = AppUtils.getColorRes(this, ColorRes.generalTint);
            final int tint = Color.argb(153, Color.red(c), Color.green(c), Color.blue(c));

            galleryButton.setBackgroundColor(transparent);
            snapButton.setBackgroundColor(transparent);
            signButton.setBackgroundColor(transparent);

            switch (sourceMode) {
                case 2:
                    galleryButton.setBackgroundColor(tint);
                    setUndoEnabled(false);
                    break;

                case 3:
                    snapButton.setBackgroundColor(tint);
                    setUndoEnabled(false);
                    break;

                case 1:
                    signButton.setBackgroundColor(tint);
                    setUndoEnabled(true);
                    break;
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Ignored while an image is loading.
     */
    public void openFromGallery(View view) {
        try {
            if (loading) { return; }

            launchPicker(Intent.ACTION_GET_CONTENT, "image/*", getString(StringResources.select_signature_source), 1);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Goes back to drawing without clearing the strokes. Accept is enabled only when at least one
     * stroke is already there.
     */
    public void signManually(View view) {
        try {
            imageMode = false;
            sourceMode = 1;
            if (AppUtils.penMarker.getStrokes().size() > 0) {
                setAcceptEnabled(true);
            }
            else {
                setAcceptEnabled(false);
            }
            showMainPage(0);
            updateModeButtons(sourceMode);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Without camera permission it asks with request code 100, and onPermissionsGranted calls this
     * method again once it is granted. With permission, the bottom flipper shows child 1 until
     * onCameraResult resets it. The scan screen is started with ALLOW_MULTISCAN and ALLOW_ED both
     * false.
     */
    public void takePhoto(View view) {
        try {
            if (loading) { return; }

            if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                bottomFlipper.setDisplayedChild(1);
                Intent intent = new Intent(this, DocumentSnapActivity.class);
                intent.putExtra("ALLOW_MULTISCAN", false);
                intent.putExtra("ALLOW_ED", false);
                cameraLauncher.launch(intent);
            } else {
                EasyPermissions.requestPermissions(this, getString(StringResources.request_camera_permission), 100, Manifest.permission.CAMERA);
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Ignored while loading; otherwise imageMode decides between the cropped image and the drawn
     * strokes.
     */
    public void acceptSignature(View view) {
        if (loading) { return; }

        if (imageMode) {
            finishWithImageSignature();
        }
        else {
            finishWithVectorSignature();
        }
    }

    /**
     * Removes the most recent stroke. Example: with 3 strokes, index 2 is removed and accept stays
     * on; with 1 stroke, index 0 is removed and accept turns off. With no strokes nothing happens.
     */
    public void doUndo(View view) {
        int count;

        count = AppUtils.penMarker.getStrokes().size();

        if (count > 0) {
            AppUtils.penMarker.getStrokes().remove(count - 1);
            drawView.invalidate();

            if (count == 1) {
                setAcceptEnabled(false);
            }
        }
    }

    /**
     * Without a preview file the caller gets RESULT_CANCELED at once. Otherwise the crop runs in
     * the background. A path is returned as IMG_PATH with SIGNATURE_IS_IMAGE true. An empty result
     * shows an error, sets the result to cancelled, and goes back to the preview page without
     * finishing.
     */
    @SuppressLint("StaticFieldLeak")
    public final void finishWithImageSignature() {
        if (previewView.getBitmapFileName().equals("")) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        showLoading();
        final BackgroundTask<Boolean, Void, String> task = new BackgroundTask<Boolean, Void, String>() {
            @Override
            public String doInBackground(Boolean... params) {
                try {
                    return previewView.getCroppedBitmap();
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }

                return "";
            }

            @Override
            public void onPostExecute(String result) {
                if (result.equals("")) {
                    AppUtils.showDialogByRes(NewSignatureActivity.this, StringResources.signature, StringResources.error_could_not_create_signature, false, null);
                    setResult(RESULT_CANCELED);
                    showMainPage(1);
                } else {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("SIGNATURE_IS_IMAGE", true);
                    returnIntent.putExtra("IMG_PATH", result);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        };

        task.execute();
    }

    /**
     * Sends no stroke data in the intent, only SIGNATURE_IS_IMAGE false; the strokes stay in
     * AppUtils.penMarker.
     */
    public final void finishWithVectorSignature() {
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P047");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SIGNATURE_IS_IMAGE", false);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void goBack(View view) {
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P048");
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * setContentView must come before initViews, which looks up the views.
     * registerForActivityResult is called during onCreate, as the library requires it to happen
     * before the activity is started. The opening tracking event is outside the try, so it is sent
     * even when setup fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setTheme(StyleRes.scanWritrMainCompat);
            setContentView(LayoutRes.activity_new_signature);
            Toolbar toolbar = findViewById(IdRes.toolbar_top);
            setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar bar = getSupportActionBar();
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(StringResources.signature_or_image);
            initViews();

            cameraLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> { onCameraResult(result); });
            galleryLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> { onGalleryResult(result); });

        }
        catch (Exception ex) {
            AppUtils.reportError(this.getApplication(), this.getApplicationContext(), ex);
        }
        AppUtils.sendTracking(this.getApplication(), this.getApplicationContext(), "P044");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.newsignature, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home button cancels. Accept and undo run their actions and then fall through to the
     * superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack(null);
            return true;
        }
        else if (item.getItemId() == IdRes.menuAccept) {
            acceptSignature(null);
        }
        else if (item.getItemId() == IdRes.menuUndo) {
            doUndo(null);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called again after each invalidateOptionsMenu, so the two items always show the current
     * flags.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(IdRes.menuAccept).setEnabled(acceptEnabled);
        menu.findItem(IdRes.menuUndo).setEnabled(undoEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Paired with onStop so analytics sees when this screen starts and stops.
     */
    @Override
    public void onStart() {
        try {
            super.onStart();
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
        catch (Throwable te) {
            AppUtils.logError(te);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        catch (Throwable te) {
            AppUtils.logError(te);
        }
    }

    /**
     * Code 100 matches the request in takePhoto, so a grant goes straight on to open the camera
     * screen.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 100) {
            takePhoto(null);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions with this activity as listener.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
