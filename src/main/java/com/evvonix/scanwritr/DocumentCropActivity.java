/*
 * Lets the user adjust a crop frame on a scanned page, turn it in quarter turns and pick a paper
 * format, then crops on a worker thread and returns a result path. onCreate checks the shared
 * CropState to decide what to do: read the launch extras and start loading, reuse a load that has
 * already finished, or wait for one still running. onImageLoaded then feeds the scan into the
 * preview. doCrop runs cropAndSave off the UI thread and reports back through CropHandler
 * messages, which drive the progress bar and end in returnCroppedImage or an error. The views sit
 * in static fields so the static handler and helpers can reach them, and the screen orientation is
 * pinned while a crop or rotation holds a lock.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;
import app.scan.core.BackgroundTask;
import app.scan.core.MenuItem2;

/**
 * Activity to crop a scanned image.
 *
 * On completion, the activity returns the resulting image path in the "IMG_PATH" extra
 * with RESULT_OK.
 *
 * If the activity is cancelled, it just returns RESULT_CANCELED.
 */
public class DocumentCropActivity extends Activity {

    /**
     * Static, so it keeps its value across instances; readIntentExtras overwrites it and onCreate
     * passes it to CropState.loadImageAsync.
     */
    public static String twfFilePath = "";

    public DocumentCropActivity(){
        originalOrientation = getRequestedOrientation();
    }

    /**
     * These views are static so the static CropHandler and the static status bar helpers can reach
     * them without an activity reference; onCreate reassigns them each time the activity is
     * created.
     */
    public static AbxViewFlipper toolbarFlipper;
    public static AbxViewFlipper mainFlipper;
    public static AbxViewWithCrop previewView;
    /**
     * Set from previewView when a crop starts, then read by the crop thread and by CropHandler
     * when the crop completes.
     */
    public static AbxViewWithCrop cropViewForSave;
    public static View statusBar;
    public static RelativeLayout statusBarLayout;
    public static TextView statusText;

    public String imagePath = "";
    /**
     * Rotation and size are static and shared between instances; they come from the intent extras
     * on first load, or from CropState in onImageLoaded.
     */
    public static int imageRotation;
    public static int imageWidth;
    public static int imageHeight;

    public int loadCount;

    public final int holdCount = 2;
    public final int startState = 0;
    public Dialog errorDialog = null;
    public AlertDialog paperFormatDialog = null;
    public AlertDialog goBackDialog = null;
    /**
     * Holds the quarter-turn angle that has been requested but not yet applied to the preview,
     * kept in 0..359 by rotateImage and reduced by each background rotation that finishes;
     * rotateCounter numbers each request so stale tasks can quit. Both are guarded by rotateLock.
     */
    public int rotation;
    public long rotateCounter;
    /**
     * True from the start of doCrop until the crop thread finishes or fails; while it is true,
     * dispatchTouchEvent swallows every touch.
     */
    public boolean cropping = false;
    public boolean firstLoad = true;

    /**
     * Restored by removeOrientationLock once the last lock is released.
     */
    public final int originalOrientation;
    /**
     * Ids of the operations currently pinning the screen orientation: 3 for a rotation, 4 for a
     * crop. Because addOrientationLock checks contains first, each id appears at most once.
     */
    public ArrayList<Integer> orientationLocks = new ArrayList<>();
    public Object rotateLock = new Object();
    /**
     * cropLock serialises the background rotation tasks so only one calls previewView.rotate at a
     * time.
     */
    public Object cropLock = new Object();
    /**
     * Created on the first crop and reused for later ones.
     */
    public Handler cropHandler = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);

            // Registers this instance with CropState; onDestroy removes it again with
            // clearActivity.
            CropState.setActivity(this);
            AppController.resetPointValues();
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            this.setContentView(LayoutRes.activity_document_crop);

            toolbarFlipper = (AbxViewFlipper)findViewById(IdRes.toolbarFlipper);
            mainFlipper = (AbxViewFlipper)findViewById(IdRes.mainFlipper);
            previewView = (AbxViewWithCrop)findViewById(IdRes.bitmapPreview);
            statusBar = findViewById(IdRes.statusBar);
            statusBarLayout = (RelativeLayout)findViewById(IdRes.statusBarLayout);
            statusText =  (TextView)findViewById(IdRes.txtStatus);

            // Restores the stored paper format so the paper format button shows the matching icon.
            initPaperFormat();

            Log.i("DocumentCropActivity", "Loading image..."+loadCount);

            loadCount++;

            // Child 0 of mainFlipper stays visible until the image is ready; onImageLoaded and the
            // check further down switch to child 1.
            if(mainFlipper.getDisplayedChild() != 0) {
                mainFlipper.setDisplayedChild(0);
            }

            // Three cases follow. If nothing has started, the extras are read and the async load
            // begins. If loading has already finished, its result is reused. If loading is still
            // running, nothing is done here.
            if(CropState.isPending()){
                Log.i("ScanWritr", "---------------- Crop has not been initialized yet. Initializing...");
                CropState.busy = false;

                // doLoad is false if the extras are missing, because readIntentExtras returns
                // false on any failure.
                boolean doLoad = readIntentExtras();
                CropState.loadImageAsync(imagePath, imageRotation, imageWidth, imageHeight, doLoad, twfFilePath);
                Log.d("ERROR_ABX", "setBitmap2: " + imagePath);
                // The preview gets the image from the extras straight away, without waiting for
                // the async load.
                previewView.setImage(imagePath, imageRotation, imageWidth, imageHeight,imageRotation);
            }
            else if(!CropState.isRunning()){
                Log.i("ScanWritr", "---------------- Crop already been initialized completly. No need for another initialization.");

                // busy is still true while a crop is under way, so the toolbar goes straight to
                // child 2, the same child doCrop shows while cropping.
                if(CropState.busy){
                    toolbarFlipper.setDisplayedChild(2);
                }
                else {
                    // Re-applies the stored scan rotation before onImageLoaded refreshes the
                    // preview; onImageLoaded finishes the activity if the load did not succeed.
                    CropState.setRotation(CropState.getScanRotation());
                    onImageLoaded(CropState.isDone());
                }

            }else{
                Log.i("ScanWritr", "---------------- Crop has already started initializing. Waiting for initialization to complete...");
            }

            // When no load is in progress, the flipper moves to child 1; while one is running it
            // stays on child 0 until onImageLoaded switches it.
            if(!CropState.isRunning() && mainFlipper.getDisplayedChild() != 1){
                mainFlipper.setDisplayedChild(1);
            }

            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P009");

            bindButtons();
        }catch(Throwable t){
            AppUtils.logError(t);
        }
    }

    /**
     * Handles motion events globally & ignores them while auto cropping
     * @param event touch event
     * @return true if cropping
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Touches reach the views normally, but while a crop runs they are consumed here so the
        // crop frame cannot be moved.
        if (!cropping) {
            return super.dispatchTouchEvent(event);
        }
        return true;
    }

    @SuppressWarnings("unused")
    public void doCrop(final View v){
        try{
            Rect rct = previewView.getInnerCropRect();
            // Both sides of the inner crop rectangle must be at least 50 pixels; a 40 by 300
            // rectangle fails on width and only shows the error dialog.
            if(rct.width() < 50 || rct.height() < 50){
                errorDialog = AppUtils.showMessageDialog(DocumentCropActivity.this, getString(StringResources.title_activity_document_crop),
                        getString(StringResources.error_crop_too_small), false, null);
            }else {

                // Lock 4 pins the orientation for the crop. It is released on error through
                // message -1 or the catch below; on success the activity finishes.
                addOrientationLock(4);

                CropState.busy = true;
                if (cropHandler == null) {
                    // Built on the UI thread from the click handler, so the implicit no-argument
                    // Handler constructor uses the main looper and handleMessage can touch the
                    // views.
                    cropHandler = new CropHandler(this, getString(StringResources.enhancing_image));
                }

                cropping = true;
                toolbarFlipper.setDisplayedChild(2);

                // The crop thread reads this static copy rather than previewView.
                cropViewForSave = previewView;

                Thread cropThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            AbxViewWithCrop cropView = cropViewForSave;
                            if (cropView == null) return;

                            // A null paper format means Auto. The handler is passed in so
                            // cropAndSave can post to it.
                            cropView.cropAndSave(loadPaperFormat(), true, cropHandler);

                            // Message 3 tells the handler the crop finished, which leads to
                            // returnCroppedImage.
                            Message msg = new Message();
                            msg.what = 3;
                            cropHandler.sendMessage(msg);

                            cropping = false;
                        }
                        catch (Exception ex) {
                            cropping = false;

                            ex.printStackTrace();
                            // The toast runnable and message -1 both go to the handler; -1 calls
                            // onImageLoaded(false), which shows an error and finishes the
                            // activity.
                            cropHandler.post(cropErrorRunnable);
                            Message msg = new Message();
                            msg.what = -1;
                            cropHandler.sendMessage(msg);
                            CropState.busy = true;
                        }
                    }
                };
                cropThread.start();
            }
        }catch(Throwable t){
            // A failure while starting the crop undoes the UI state set above and releases the
            // crop orientation lock.
            CropState.busy = false;
            cropping = false;
            DocumentCropActivity.toolbarFlipper.setDisplayedChild(0);
            AppUtils.logError(t);
            removeOrientationLock(4);
        }
    }

    public Runnable cropErrorRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), getResources().getString(StringResources.error_cannot_crop), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Static, so it reaches the activity only through the activity field; the views it updates are
     * the static ones.
     */
    public static class CropHandler extends Handler{
        public DocumentCropActivity activity;
        public String text;

        public CropHandler(DocumentCropActivity caller, String loadingMessage){
            activity = caller;
            text = loadingMessage;

        }

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                // If the status bar views are not assigned yet, for example before onCreate has
                // set them, every message is dropped.
                if(statusBar == null || statusBarLayout == null){
                    return;
                }

                switch(msg.what){
                    case -1://error with crop
                        if(activity != null){
                            activity.onImageLoaded(false);
                            activity.removeOrientationLock(4);
                        }
                        break;
                    case 1://update status bar
                        // arg1 and arg2 carry the progress and the maximum, and the bar is filled
                        // in proportion to them.
                        setStatusBarWidth(msg.arg1, msg.arg2);
                        break;
                    case 3://DONE CROPPING!
                        if(cropViewForSave != null) {
                            cropViewForSave.invalidate();
                        }
                        zeroStatusBarWidth();
                        // This fixed temporary file name is what is sent back as the IMG_PATH
                        // result.
                        String path = AppUtils.getTempPathNoFolder("croppedphoto.jpg", false);
                        if(activity != null){
                            activity.returnCroppedImage(path);
                        }
                        break;
                }
            }catch(Throwable t){
                AppUtils.logError(t);
                if(activity != null){
                    activity.onImageLoaded(false);
                }
            }
        }

    }

    public void doSwitchPaperFormat(final View view){
        try {
            // The list order decides the choice: index 0 is Auto (a null size), 1 is A4 portrait
            // and 2 is Letter portrait, matched in the switch below.
            MenuItem2[] menuOptions = {
                    new MenuItem2(getString(StringResources.import_force_auto), DrawableRes.ic_paper_format, "Auto"),
                    new MenuItem2(getString(StringResources.import_force_a4), DrawableRes.ic_paper_format_a4, "A4"),
                    new MenuItem2(getString(StringResources.import_force_letter), DrawableRes.ic_paper_format_letter, "Letter")
            };

            paperFormatDialog = AppUtils.showListDialog(DocumentCropActivity.this,
                    getString(StringResources.import_choose_paper_format), menuOptions,
                    getResources(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    try{
                                        applyPaperFormat(null);
                                    }catch(Throwable t){
                                        AppUtils.logError(t);
                                    }

                                    break;
                                case 1:
                                    try{
                                        applyPaperFormat(PageSizes.PaperSize.A4Portrait);
                                    }catch(Throwable t){
                                        AppUtils.logError(t);
                                    }

                                    break;
                                case 2:
                                    try{
                                        applyPaperFormat(PageSizes.PaperSize.LetterPortrait);
                                    }catch(Throwable t){
                                        AppUtils.logError(t);
                                    }

                                    break;
                                default:
                                    break;
                            }
                        }
                    }, null);
        }catch(Throwable t){
            AppUtils.logError(t);
        }
    }

    /**
     * Records the choice, stores it under pref_paper_format_basic_last as Auto or the size's
     * toString, and sets the button icon; a null size means Auto. The crop view itself is not
     * touched.
     */
    public final void applyPaperFormat(final PageSizes.PaperSize paperSize){
        try{
            if(paperSize == null){
                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P012", "Auto");
            }else{
                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P012", paperSize.toString());
            }

            //update pref value
            if(paperSize == null){
                AppUtils.putStringPref("pref_paper_format_basic_last", "Auto");
            }else{
                AppUtils.putStringPref("pref_paper_format_basic_last", paperSize.toString());
            }


            ImageButton btn = (ImageButton)findViewById(IdRes.btn_paper_format);
            // Any size that is neither A4 nor Letter, including null, gets the Auto icon.
            if(PageSizes.isA4(paperSize)){
                btn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), DrawableRes.ic_paper_format_a4));
            }else if(PageSizes.isLetter(paperSize)){
                btn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), DrawableRes.ic_paper_format_letter));
            }else{
                btn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), DrawableRes.ic_paper_format));
            }
            btn.invalidate();
        }catch(Throwable t){
            AppUtils.logError(t);
        }
    }

    /**
     * The dialog is built once and reused on later presses; its texts depend on whether
     * AppController has a current name at the moment it is first built.
     */
    public void goBack(final View v){
        try{
            if(goBackDialog == null){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if(AppController.getCurrentName() != null){
                    builder.setTitle(StringResources.discard_document_title);
                    builder.setMessage(StringResources.discard_document_message);
                }else{
                    builder.setTitle(StringResources.cancel_recrop_title);
                    builder.setMessage(StringResources.cancel_recrop_message);
                }

                builder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goBackDialog.dismiss();
                        // The tracking event depends on which flipper child is showing: child 0
                        // before the image is ready, otherwise the crop screen.
                        if(mainFlipper.getDisplayedChild() == 0){
                            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P013");
                        }else{
                            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P017");
                        }

                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });


                builder.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goBackDialog.dismiss();
                    }
                });
                goBackDialog = builder.show();

            }else{
                goBackDialog.show();
            }
        }catch(Throwable t){
            AppUtils.logError(t);
        }
    }

    @SuppressWarnings("unused")
    public void onImageLoaded(final boolean success){
        try {
            if (!success) {
                AppController.showMessage(StringResources.error_unable_to_open_image);
                // finish is called without setResult here, so the activity keeps the Android
                // default result, RESULT_CANCELED.
                finish();
            } else {
                // On success the scan data is copied from CropState into the fields before the
                // preview shows it.
                imagePath = CropState.getScanImagePath();
                imageRotation = CropState.getScanRotation();
                imageWidth = CropState.getScanWidth();
                imageHeight = CropState.getScanHeight();
                if (previewView != null) {
                    Log.d("ERROR_ABX", "setBitmap3: " + imagePath);
                    previewView.setImage(imagePath, imageRotation, imageWidth, imageHeight, imageRotation);
                }
                if (mainFlipper != null) {
                    mainFlipper.setDisplayedChild(1);
                }
            }
        }catch(Throwable t){
            AppUtils.logError(t);
        }
    }

    @Override
    public void onBackPressed(){
        // Back uses the same confirmation as the cancel buttons; goBack ignores its View argument,
        // so a new empty View is enough.
        this.goBack(new View(this));
    }

    @Override
    public void onStart() {
        try{
            super.onStart();
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }catch(Throwable t){
            AppUtils.logError(t);
        }
    }

    @Override
    public void onStop() {
        try{
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }catch(Throwable t){
            AppUtils.logError(t);
        }
    }

    @Override
    public void onPause(){
        try{
            super.onPause();
            // Any dialog still showing is dismissed so that none stays attached to the window if
            // the activity goes away.
            if(errorDialog != null) {
                if(errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
            }
            if(paperFormatDialog != null){
                if(paperFormatDialog.isShowing()){
                    paperFormatDialog.dismiss();
                }
            }
            if(goBackDialog != null){
                if(goBackDialog.isShowing()){
                    goBackDialog.dismiss();
                }
            }
            if(previewView != null) {
                previewView.updateCropFromScale();
            }

        }catch(Throwable t){
            AppUtils.logError(t);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both fields may point to the same view, because doCrop copies previewView into
        // cropViewForSave.
        if(cropViewForSave != null) cropViewForSave.recycleBitmaps();
        if(previewView != null) previewView.recycleBitmaps();

        CropState.clearActivity();
    }

    public final PageSizes.PaperSize loadPaperFormat(){
        try{
            String paperFormat = AppUtils.getPaperFormat();

            // Auto maps to null, the value doCrop passes for an automatic format. A name that
            // matches no PaperSize constant makes valueOf throw, which is logged and also yields
            // null.
            if(paperFormat.equals("Auto")) return null;

            return PageSizes.PaperSize.valueOf(paperFormat);
        }catch(Throwable t){
            AppUtils.logError(t);
            return null;
        }
    }

    public final boolean readIntentExtras() {
        try {
            // A missing extras bundle throws here and is caught, giving false; missing ints
            // default to 0 and the missing boolean to false.
            Bundle getExtras = getIntent().getExtras();
            imagePath = getExtras.getString("IMG_PATH");
            imageRotation = getExtras.getInt("IMG_ROTATE");
            imageWidth = getExtras.getInt("IMG_W");
            imageHeight = getExtras.getInt("IMG_H");
            twfFilePath = getExtras.getString("TWF_FILE");
            return getExtras.getBoolean("IMG_DO_LOAD");
        } catch (Throwable t) {
            AppUtils.logError(t);
            return false;
        }
    }

    public void returnCroppedImage(String path){
        try{
            Intent toReturn = new Intent();
            toReturn.putExtra("IMG_PATH", path);

            setResult(Activity.RESULT_OK, toReturn);
            finish();
        }catch(Throwable t){
            AppUtils.logError(t);
        }
    }

    public final void initPaperFormat(){
        try{
            String pf = AppUtils.getPaperFormat();
            // A stored name that is not a PaperSize constant throws in valueOf; the error is
            // logged and the button keeps its layout icon.
            if(pf.equals("Auto")){
                applyPaperFormat(null);
            }else{
                applyPaperFormat(PageSizes.PaperSize.valueOf(pf));
            }
        }catch(Throwable t){
            AppUtils.logError(t);
        }
    }

    public final void bindButtons(){
        try{
            // Each listener passes its button's view, which none of the target methods uses.
            findViewById(IdRes.btn_cancel1).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    goBack(findViewById(IdRes.btn_cancel1));
                }
            });

            findViewById(IdRes.btn_rotate_left).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    rotateLeft(findViewById(IdRes.btn_rotate_left));
                }
            });

            findViewById(IdRes.btn_rotate_right).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    rotateRight(findViewById(IdRes.btn_rotate_right));
                }
            });

            findViewById(IdRes.btn_paper_format).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    doSwitchPaperFormat(findViewById(IdRes.btn_paper_format));
                }
            });

            findViewById(IdRes.btn_crop).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    doCrop(findViewById(IdRes.btn_crop));
                }
            });

            findViewById(IdRes.btn_cancel2).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    goBack(findViewById(IdRes.btn_cancel2));
                }
            });

        }catch(Throwable t){
            AppUtils.logError(t);
        }
    }

    public static void zeroStatusBarWidth(){
        // Empties the progress bar after a crop by setting its width to 0.
        ViewGroup.LayoutParams p = statusBar.getLayoutParams();
        p.width = 0;
        statusBar.setLayoutParams(p);
    }

    public static void setStatusBarWidth(final double progress, final double max){
        // The bar width is the parent's width scaled by progress over max: progress 30 of 120 on
        // an 800 pixel layout gives 200. With max 0 the quotient is infinite or NaN, which the int
        // cast turns into Integer.MAX_VALUE (for a non-zero layout width) or 0.
        int newWidth = (int)(((double)statusBarLayout.getWidth())*(progress/max));
        ViewGroup.LayoutParams p = statusBar.getLayoutParams();
        p.width = newWidth;
        statusBar.setLayoutParams( p);
    }

    public void removeOrientationLock(final Integer requestedLock){
        // The parameter is an Integer, so this calls remove(Object) and drops the id itself, not
        // the element at that index.
        orientationLocks.remove(requestedLock);
        // restore the original orientation once no lock is held
        if(orientationLocks.size() < 1){
            setRequestedOrientation(originalOrientation);
        }
    }

    public void addOrientationLock(final Integer requestedLock){
        // Every call pins the orientation the screen has right now, even when the id is already
        // held.
        if(!orientationLocks.contains(requestedLock)) orientationLocks.add(requestedLock);
        setRequestedOrientation(AppUtils.getScreenOrientation(this));
    }

    @SuppressWarnings("unused")
    public void rotateLeft(final View view){
        rotateImage(-90);
    }

    @SuppressWarnings("unused")
    public void rotateRight(final View view){
        rotateImage(90);
    }

    /**
     * Rotate the preview view the number of degrees
     * @param deg the number of degrees to rotate
     */
    public final void rotateImage(final int deg){

        // The tracking call sits before the try, so it is sent even if the rotation setup fails.
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P011");

        try {
            addOrientationLock(3);

            long counter;
            int currRotation;

            // Under rotateLock the request gets a new counter and the pending angle is wrapped
            // into 0..359: starting from 0, a left turn gives -90, which becomes 270.
            synchronized (rotateLock) {
                counter = ++rotateCounter;
                rotation += deg;
                rotation %= 360;
                if (rotation < 0) {
                    rotation += 360;
                }
                currRotation = rotation;
            }

            // The counter and the pending angle arrive as params[0] and params[1]; the angle is
            // widened to long to match the Long parameter type.
            new BackgroundTask<Long,Integer,Boolean>() {
                @Override
                public Boolean doInBackground(final Long... params) {
                    try {
                        synchronized (cropLock) {
                            //Make sure it's still current
                            long threadRotateCount = params[0];
                            int currRotation = params[1].intValue();

                            // A task whose counter is older than the latest request quits. With
                            // two quick right turns (counters 1 and 2, pending 90 then 180), task
                            // 1 may exit and task 2 then rotates by 180 at once.
                            if (threadRotateCount < rotateCounter) {
                                Log.i("ScanWritr", "Another thread is already rotating the image. Quittig.");
                                return false;
                            }

                            if (currRotation != 0) {
                                Log.i("ScanWritr", "Rotating by " + currRotation + " degrees...");
                                previewView.rotate(currRotation);
                                synchronized (rotateLock) {
                                    // Subtracting the applied angle leaves only the turns
                                    // requested in the meantime: pending 180 with 90 applied
                                    // leaves 90, and with no new turns it returns to 0.
                                    rotation = (rotation - currRotation) % 360;
                                }
                                Log.i("ScanWritr", "Rotating by " + currRotation + " degrees done.");
                            } else {
                                // A pending angle of 0, such as a left turn followed by a right
                                // one, needs no work and no redraw.
                                return false;
                            }
                            return true;
                        }

                    } catch (Throwable t) {
                        AppUtils.logError(t);
                        return false;
                    }
                }

                @Override
                public void onPostExecute(final Boolean itWorked) {
                    if (itWorked) {
                        // The preview is redrawn only if a rotation was applied, but the
                        // orientation lock is released either way.
                        previewView.invalidate();
                    }
                    removeOrientationLock(3);
                }
            }.execute(counter, (long)currRotation);
        } catch (Throwable t) {
            AppUtils.logError(t);
            // If the setup fails before the task starts, the rotation lock is released here
            // instead of in onPostExecute.
            removeOrientationLock(3);
        }
    }

}
