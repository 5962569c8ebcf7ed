/*
 * Renders one grid cell for a file, folder or page: it inflates a fixed layout, fills in the
 * title, date, file count, OCR icon and cloud-sync indicators, and drives the selection, fade and
 * drag-shift visuals. loadThumbnail starts a ThumbnailLoader. Its decodeThumbnail works out the
 * texts and sync flags and decodes a sampled bitmap, then showThumbnail copies those flags into
 * the view and chooses which of four images to reveal. A WorkerDrawable placed on the background
 * image ties that image to its newest loader, and showThumbnail writes back only when
 * AppUtils.getCropState still yields the same loader. SlideAnimator slides contentLayout sideways
 * by half the view width when setDraggedBefore or setDraggedAfter marks a drop spot. The drag and
 * content-hidden flags are changed under the shared lock.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;

import app.scan.core.BackgroundTask;

import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;

import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * A RelativeLayout whose child views live in public fields filled by init; the constructor runs
 * init first, and most methods read those fields without null checks.
 */
public class ThumbnailItemView extends RelativeLayout {
    /**
     * One loader per load request: it computes display data into its own fields, then
     * showThumbnail moves that data into the enclosing view.
     */
    public class ThumbnailLoader extends BackgroundTask {
        /**
         * Results of decodeThumbnail, read back by showThumbnail; each new loader starts with null
         * strings and false flags.
         */
        public String title;
        public String date;
        public String filesCount;
        public String path;
        public int width;
        public int height;
        public boolean selectable;
        public boolean unsupported;
        public boolean hasOcr;
        public boolean hasPartialOcr;
        /**
         * Weak references let a pending load finish without keeping the four image views
         * reachable, so get() may return null by the time results arrive.
         */
        public final WeakReference reference;
        public final WeakReference referenceTag;
        public final WeakReference referenceDB;
        public final WeakReference referenceGD;

        /**
         * The first view is the main image and the other three are folder-style images; width and
         * height become the decode size passed to AppUtils.decodeSampled.
         */
        public ThumbnailLoader(ImageView imageView, ImageView folderView, ImageView driveView, ImageView dropboxView, String path, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
            this.reference = new WeakReference(imageView);
            this.referenceTag = new WeakReference(folderView);
            this.referenceDB = new WeakReference(driveView);
            this.referenceGD = new WeakReference(dropboxView);
            // All four images stay hidden until showThumbnail makes the one that fits the file
            // visible.
            imageView.setVisibility(View.INVISIBLE);
            folderView.setVisibility(View.INVISIBLE);
            driveView.setVisibility(View.INVISIBLE);
            dropboxView.setVisibility(View.INVISIBLE);
        }

        /**
         * Returns the sampled bitmap for a document, AbxDraggableGridView.emptyThumbnail for a
         * document whose thumbnail file is missing or unnamed, and null for anything that is not a
         * document, for a cancelled load, or after a failure. Cancellation is checked before and
         * after the metadata step.
         */
        public Bitmap decodeThumbnail(String... params) {
            try {
                Thread.sleep(10L);
            } catch (Exception exception) {
            }
            if (isCancelled()) {
                System.gc();
                Log.i("BitmapWorker", "We have been cancelled. Quitting.");
                return null;
            }
            File file = new File(this.path);
            // These flags belong to this loader and are copied to the view in showThumbnail.
            // They stay false when sync is disabled or when an exception cuts the metadata step
            // short.
            this.selectable = false;
            this.unsupported = false;
            // Title and count depend on the kind of path, tested in this order: main screen
            // active, local document, non-downloadable folders and cloud roots, and last a
            // downloadable cloud entry. cloudRoot marks a Dropbox or Drive root so that it gets no
            // date below.
            try {
                boolean cloudRoot;
                if (AppController.isMainActive()) {
                    // Page mode: the title is pageLabel, a space and pageNumber, so page 3 gives
                    // pageLabel followed by " 3"; date and count stay blank.
                    this.title = ThumbnailItemView.this.pageLabel + " " + ThumbnailItemView.this.pageNumber;
                    this.filesCount = "";
                    this.date = "";
                    cloudRoot = false;
                } else if (AppUtils.isDocument(file)) {
                    this.title = AppUtils.getBaseName(file);
                    this.filesCount = "";
                    cloudRoot = false;
                } else if (!CloudStaticLogic.isDownloadable(file)) {
                    // The roots of the two cloud stores take the store's own name and show no
                    // count.
                    if (AppUtils.matchesFolderPath(this.path, DropboxSync.getInstance())) {
                        this.title = DropboxSync.getInstance().getName();
                        this.filesCount = "";
                        cloudRoot = true;
                    } else if (!AppUtils.matchesFolderPath(this.path, GDriveStorage.getInstance())) {
                        // Hidden folders named .dropbox or .gdrive get fixed display names and
                        // leave filesCount null, which setFilesNo turns into a hidden counter.
                        if (file.exists() && file.isDirectory()) {
                            if (file.getName().equals(".dropbox")) {
                                this.title = "Dropbox";
                                this.date = "";
                            } else if (file.getName().equals(".gdrive")) {
                                this.title = "Google Drive";
                                this.date = "";
                            } else {
                                this.title = file.getName();
                                File[] arrayOfFile = AppUtils.nonNullFiles(file.listFiles());
                                int m = arrayOfFile.length;
                                int k = 0;
                                // counts visible subfolders and documents
                                for (int i = 0; i < m; i++) {
                                    File file1 = arrayOfFile[i];
                                    // Names starting with a dot are skipped first, so of the
                                    // entries .cache, a subfolder and one document the count is 2;
                                    // plain non-document files are never counted.
                                    if (!file1.getName().startsWith(".") && (file1.isDirectory() || AppUtils.isDocument(file1))) {
                                        k++;
                                    }
                                }
                                this.filesCount = "" + k;
                            }
                        } else {
                            // A path that is missing or is a regular non-document file gets a
                            // blank title and a count of 0.
                            this.title = "";
                            this.filesCount = "0";
                        }
                        cloudRoot = false;
                    } else {
                        this.title = GDriveStorage.getInstance().getName();
                        this.filesCount = "";
                        cloudRoot = true;
                    }
                } else {
                    // Downloadable cloud entries: remote folders show a count of 0 and remote
                    // files show none.
                    this.title = AppUtils.getBaseName(file);
                    if (file.isDirectory())
                        this.filesCount = "0";
                    else
                        this.filesCount = "";
                    cloudRoot = false;
                }
                // Downloadable files take their date text from the value
                // CloudStaticLogic.getRemoteSize returns, and local entries use lastModified; page
                // mode, cloud roots and remote folders keep whatever date the branches above set.
                if (CloudStaticLogic.isDownloadable(file)) {
                    if (!file.isDirectory()) {
                        this.date = AppUtils.formatDateTime(ThumbnailItemView.this.context, CloudStaticLogic.getRemoteSize(file));
                    }
                } else if (!AppController.isMainActive() && !cloudRoot) {
                    this.date = AppUtils.formatDateTime(ThumbnailItemView.this.context, file.lastModified());
                }
                // selectable: document not synced yet, unsupported: document waiting in the upload queue
                if (CloudStaticLogic.isSyncEnabled()) {
                    if (AppUtils.isDocument(file) && !CloudStaticLogic.isDownloadable(file)) {
                        if (!CloudStaticLogic.isQueued(file) && !file.equals(CloudStaticLogic.getUploadingFile())) {
                            if (CloudStaticLogic.isUploaded(file)) {
                                if (CloudStaticLogic.getChangeTime(file) == 0L) {
                                    this.selectable = false;
                                } else {
                                    this.selectable = true;
                                }
                                this.unsupported = false;
                            } else if (CloudStaticLogic.isUploadPending(file)) {
                                this.selectable = false;
                                this.unsupported = true;
                            } else {
                                this.selectable = true;
                                this.unsupported = false;
                            }
                        } else {
                            this.selectable = false;
                            this.unsupported = true;
                        }
                    } else {
                        this.selectable = false;
                        this.unsupported = false;
                    }
                }
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }
            if (isCancelled()) {
                System.gc();
                Log.i("BitmapWorker", "We have been cancelled. Quitting.");
                return null;
            }
            // Remote entries use their cloud-side path, while local ones ask AppUtils for a small
            // thumbnail file, passing whether the file is a page.
            String thumbPath;
            if (CloudStaticLogic.isDownloadable(file)) {
                thumbPath = CloudStaticLogic.getCloudPath(file);
            } else {
                thumbPath = AppUtils.getSmallThumbExtracting(file, false, AppUtils.isPage(file)).getAbsolutePath();
                new File(thumbPath);
                try {
                    Thread.sleep(10L);
                } catch (Exception exception) {
                }
            }

            // Page state 1 means full OCR and 2 partial OCR, which pick the title icon in
            // setTitleAndDate; directories count as 0 and get neither.
            int pageState;
            if (!file.isDirectory())
                pageState = AppUtils.getPageState(file);
            else
                pageState = 0;
            this.hasOcr = pageState == 1;
            this.hasPartialOcr = pageState == 2;
            // Up to three attempts: an OutOfMemoryError runs garbage collection around a 3-second
            // pause and retries, while any other exception ends the load with null. After the
            // third OutOfMemoryError the loop exits and null is returned.
            int attempt = 0;
            // retries the decoding after running out of memory
            while (attempt < 3) {
                try {
                    if (AppUtils.isDocument(file)) {
                        // A document needs a non-empty thumbPath that exists on disk; otherwise
                        // the shared placeholder bitmap is returned so the cell still shows a
                        // bordered item.
                        if (thumbPath != null && !thumbPath.equals("") && new File(thumbPath).exists()) {
                            return AppUtils.decodeSampled(thumbPath, this.width, this.height);
                        }
                        return AbxDraggableGridView.emptyThumbnail;
                    }
                    return null;
                } catch (Exception ex) {
                    AppUtils.logError(ex);
                    Log.e("BitmapWorker", "doInBackground: ", ex);
                    return null;
                } catch (OutOfMemoryError error) {
                    try {
                        System.gc();
                        Thread.sleep(3000L);
                        System.gc();
                    } catch (Exception exception) {
                    }
                    AppUtils.logError(error);
                    attempt++;
                }
            }
            return null;
        }

        @Override
        public Object doInBackground(Object[] params) {
            return decodeThumbnail((String[]) params);
        }

        @Override
        public void onResult(Object result) {
            showThumbnail((Bitmap) result);
        }

        /**
         * Applies a finished load. A cancelled load is treated as having no bitmap. Folders and
         * special folders are shown even without a bitmap, and a non-folder with no bitmap takes
         * the fallback branch at the end.
         */
        public void showThumbnail(Bitmap bitmap) {
            boolean coverImage;

            if (isCancelled())
                bitmap = null;

            File file = new File(this.path);
            coverImage = false;
            // The four references are final and set in the constructor, so this test turns on
            // whether there is a bitmap or the path is a folder.
            if ((this.reference != null) && (this.referenceTag != null) && (this.referenceDB != null) && (this.referenceGD != null) && ((bitmap != null) || (file.isDirectory()) || (AppUtils.isSpecialFolder(file)))) {
                ImageView imageView1 = (ImageView) this.reference.get();
                ImageView imageView2 = (ImageView) this.referenceTag.get();
                ImageView imageView3 = (ImageView) this.referenceDB.get();
                ImageView imageView4 = (ImageView) this.referenceGD.get();
                // Writes only when AppUtils.getCropState for the main image is this very loader
                // and the view is still alive; for any other value nothing in this block runs.
                if ((this == AppUtils.getCropState(imageView1)) && (imageView1 != null)) {
                    // The view's copies of the four flags change only here, once a matching load
                    // completes.
                    ThumbnailItemView.this.selectable = this.selectable;
                    ThumbnailItemView.this.unsupported = this.unsupported;
                    ThumbnailItemView.this.hasOcr = this.hasOcr;
                    ThumbnailItemView.this.hasPartialOcr = this.hasPartialOcr;
                    // A document shows the bordered main image and sets the two cloud icons from
                    // the flags. A folder leaves the main image unbordered and reveals one folder
                    // image: dropBoxImage for the Dropbox root, googleDriveImage for the Drive
                    // root, or folderImage for any other folder.
                    if (AppUtils.isDocument(file)) {
                        ((AbxImageView) imageView1).setDrawBorder(Boolean.valueOf(true));
                        imageView1.setVisibility(View.VISIBLE);
                        ThumbnailItemView.this.bitmap = bitmap;
                        imageView1.setImageBitmap(bitmap);

                        ThumbnailItemView.this.setCloudNoSyncVisible(ThumbnailItemView.this.selectable);
                        ThumbnailItemView.this.setCloudQueueVisible(ThumbnailItemView.this.unsupported);
                    } else {
                        ((AbxImageView) imageView1).setDrawBorder(Boolean.valueOf(false));
                        if (AppUtils.matchesFolderPath(this.path, DropboxSync.getInstance())) {
                            // coverImage marks a cloud root, which later keeps the selection
                            // layout hidden.
                            coverImage = true;
                            imageView4.setVisibility(View.VISIBLE);
                        } else if (AppUtils.matchesFolderPath(this.path, GDriveStorage.getInstance())) {
                            coverImage = true;
                            imageView3.setVisibility(View.VISIBLE);
                        } else {
                            imageView2.setVisibility(View.VISIBLE);
                        }
                        // For folders the view's bitmap becomes the shared folder icon, but only
                        // while the view has a parent.
                        if (getParent() != null) {
                            ThumbnailItemView.this.bitmap = AbxDraggableGridView.folderIcon;
                        }
                    }
                    setTitleAndDate(this.title, this.date, ThumbnailItemView.this.hasOcr, ThumbnailItemView.this.hasPartialOcr);
                    ThumbnailItemView.this.setFilesNo(this.filesCount);
                    // Alpha is set only when the parent is visible: 1.0 for local entries, and 0.3
                    // dims entries that are downloadable from the cloud.
                    if (ThumbnailItemView.this.checkParentVisible()) {
                        if (!CloudStaticLogic.isDownloadable(file)) {
                            AppUtils.setAlpha(imageView1, 1.0F);
                        } else {
                            AppUtils.setAlpha(imageView1, 0.3F);
                        }
                    }
                    // Selection controls stay hidden on cloud roots, and on downloadable entries
                    // while a selection is active; in every other case they are shown.
                    if ((!coverImage) && ((!CloudStaticLogic.isDownloadable(file)) || (!AppController.hasSelection()))) {
                        ThumbnailItemView.this.showSelectedLayout();
                    } else {
                        ThumbnailItemView.this.hideSelectedLayout();
                    }
                    // The fade state is applied last, after all visibility changes.
                    ThumbnailItemView.this.applyAnimationState();
                }
            } else {
                // Fallback for a non-folder with no bitmap, including cancelled loads: the texts
                // and selection layout are still set and the folder icon becomes the view's
                // bitmap. This branch skips the loader-identity check above and passes the
                // loader's own OCR flags rather than the view's.
                try {
                    setTitleAndDate(this.title, this.date, this.hasOcr, this.hasPartialOcr);
                    ThumbnailItemView.this.showSelectedLayout();
                    AbxDraggableGridView localAbxDraggableGridView = (AbxDraggableGridView) ThumbnailItemView.this.getParent();
                    ThumbnailItemView.this.bitmap = AbxDraggableGridView.folderIcon;
                    ThumbnailItemView.this.applyAnimationState();
                } catch (Exception ex) {
                    AppUtils.logError(ex);
                }
            }
        }
    }


    /**
     * Eases a view horizontally toward a target offset. Each frame is posted through handler 10 ms
     * ahead, passed to the UI thread through the activity, moves by at most pixelsPerStep per
     * elapsed time unit, and the run stops once the target is reached.
     */
    public class SlideAnimator {

        public int duration = 2000;

        public int viewWidth = 0;
        public View view = null;
        public int targetOffset = 0;
        /**
         * Holds the offset in pixels applied by the last frame, which is the start point for the
         * next step; reset() returns it to 0.
         */
        public int speed = 0;
        /**
         * viewWidth divided by duration; the float cast keeps the fraction, so width 300 over
         * duration 200 gives 1.5 rather than 1.
         */
        public float pixelsPerStep = 0;
        public long lastTime = 0;
        /**
         * True while a frame is scheduled; animateTo posts a new frame only when this is false, so
         * repeated calls just retarget the animation already running.
         */
        public boolean running = false;
        public Handler handler = new Handler();
        public Object lock = new Object();

        /**
         * Runs from handler and hands frameRunnable to the UI thread; if the activity cannot be
         * reached, running is cleared so a later animateTo can start again.
         */
        public Runnable uiRunnable = new Runnable() {
            public void run() {
                synchronized (lock) {
                    try {
                        AppController.getActivity().runOnUiThread(frameRunnable);
                    } catch (Throwable e1) {
                        running = false;
                    }
                }
            }
        };

        public Runnable frameRunnable = new Runnable() {
            public void run() {
                synchronized (lock) {
                    try {
                        long currentTime = AppUtils.getElapsedTime();
                        long elapsed = currentTime - lastTime;

                        // Step since the last frame, clamped so the move never overshoots: from 0
                        // toward -200 with elapsed 10 and pixelsPerStep 2, offset is max(-200, 0 -
                        // 20) = -20.
                        int offset = (int) (elapsed * pixelsPerStep);

                        if (targetOffset > speed) {
                            offset = Math.min(targetOffset, speed + offset);
                        } else {
                            offset = Math.max(targetOffset, speed - offset);
                        }

                        // Within 10 px of the target the offset snaps to it, so the loop ends on
                        // the exact target.
                        if (Math.abs(offset - targetOffset) < 10) {
                            offset = targetOffset;
                        }

                        boolean more = offset != targetOffset;

                        AppUtils.translateInstant(view, offset);
                        view.invalidate();

                        // Time is read again after drawing, so the next step is measured from the
                        // end of this frame.
                        lastTime = AppUtils.getElapsedTime();
                        speed = offset;

                        // Frames keep coming until the target is reached; any Throwable in a frame
                        // also clears running.
                        if (more) {
                            postFrame();
                        } else {
                            running = false;
                        }
                    } catch (Throwable e2) {
                        running = false;
                    }
                }
            }
        };

        /**
         * viewWidth and pixelsPerStep are fixed here, so targets stay scaled to this width even if
         * the view later resizes.
         */
        public SlideAnimator(int duration, View view, int viewWidth) {
            try {
                this.duration = duration;
                this.viewWidth = viewWidth;
                this.pixelsPerStep = (float) viewWidth / duration;
                this.view = view;
            } catch (Throwable e2) {
                AppUtils.logError(e2);
            }
        }

        /**
         * Zeroes the recorded and target offsets without moving the view; recycle moves
         * contentLayout back to 0 itself.
         */
        public void reset() {
            try {
                synchronized (lock) {
                    speed = 0;
                    targetOffset = 0;
                }
            } catch (Throwable e) {
                AppUtils.logError(e);
            }
        }

        /**
         * pixels is a fraction of viewWidth: with width 400, -0.5 gives a target of -200 and 0.5
         * gives 200. lastTime restarts here so idle time is not counted as movement.
         */
        public void animateTo(float pixels) {
            try {
                synchronized (lock) {
                    lastTime = AppUtils.getElapsedTime();
                    targetOffset = (int) (viewWidth * pixels);
                    if (!running) {
                        postFrame();
                    }
                }
            } catch (Throwable e2) {
                AppUtils.logError(e2);
            }
        }

        /**
         * running is set before posting, so a later animateTo under the lock sees it at once and
         * does not post a second frame chain.
         */
        public final void postFrame() {
            try {
                running = true;
                handler.postDelayed(uiRunnable, 10);
            } catch (Throwable e2) {
                AppUtils.logError(e2);
            }
        }
    }

    /**
     * Placeholder drawable with no bitmap that records which loader owns the image view it is set
     * on; the weak reference does not keep that loader reachable, so getWorker may return null.
     */
    public static class WorkerDrawable extends BitmapDrawable {
        public final WeakReference thumbnailReference;

        public WorkerDrawable(Resources resources, Bitmap bitmap, ThumbnailLoader thumbnailloader) {
            super(resources, bitmap);
            this.thumbnailReference = new WeakReference(thumbnailloader);
        }

        public ThumbnailLoader getWorker() {
            return (ThumbnailLoader) this.thumbnailReference.get();
        }
    }

    public RelativeLayout mainLayout = null;
    public RelativeLayout selectedLayout = null;
    public FrameLayout indicatorsLayout = null;
    public RelativeLayout contentLayout = null;
    public CheckBox selectedCheckBox = null;
    public TextView selectedLabel = null;
    public AppCompatImageView backgroundImage = null;
    public ImageView folderImage = null;
    public ImageView googleDriveImage = null;
    public ImageView dropBoxImage = null;
    public Bitmap bitmap = null;
    public ImageView indicatorImage = null;
    public ImageView clickableImage = null;
    public ImageView checkBoxBackground = null;
    public ImageView cloudNoSyncImage = null;
    public ImageView cloudQueueImage = null;
    public View labelBackground = null;
    public View itemBorder = null;
    /**
     * 1 means a one-line title with the date shown and 2 a two-line title with the date hidden;
     * only setTwoLineTitle changes it.
     */
    public int layoutMode = 1;
    public int pageNumber = 0;

    /**
     * Holds the hidden argument of the last setDraggedAfter call that got past its checks.
     */
    public boolean dragAfterFlag = false;

    /**
     * Forwards the change to the outside listener first, then tints mainLayout: checked gives
     * black at alpha 40 of 255, unchecked is fully transparent.
     */
    public CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(compoundbutton, flag);
            }

            mainLayout.setBackgroundColor(flag ? Color.argb(40, 0, 0, 0) : Color.argb(0, 0, 0, 0));
        }
    };
    public TextView titleText = null;
    public TextView dateText = null;
    public CompoundButton.OnCheckedChangeListener checkedChangeListener = null;
    public OnClickListener clickListener = null;
    public TextView filesCountText = null;
    /**
     * Read from string resources in init and used by decodeThumbnail for page-mode titles.
     */
    public String pageLabel = "";
    /**
     * Holds the item's path for the click listeners; setTag and getTag use this field instead of
     * View's own tag storage.
     */
    public Object tag = null;
    /**
     * Path of the last load started by loadThumbnail, reused by reloadThumbnail; reset() blanks
     * it.
     */
    public String twfFile;
    public int position = 0;
    public View rootView = null;
    /**
     * True while setContentHidden keeps contentLayout at alpha 0; resetAlpha and
     * applyAnimationState honour it.
     */
    public boolean contentHidden = false;
    public boolean draggedAfter = false;
    public boolean draggedBefore = false;
    /**
     * Set by loadThumbnail, set to -1 by reset(), and read by setThumbPosition.
     */
    public int containerHeight;
    public int imageHeight;
    public Context context;
    /**
     * Filled by startFade; index 0 is the one applyAnimationState plays.
     */
    public Animation[] animations = new Animation[2];
    /**
     * Guards setContentHidden, setDraggedAfter and setDraggedBefore; it is separate from
     * SlideAnimator's own lock.
     */
    public Object lock = new Object();

    /**
     * Copied from the finished loader in showThumbnail: selectable drives the no-sync icon and
     * unsupported the queue icon.
     */
    public boolean selectable = false;
    public boolean unsupported = false;

    public boolean hasOcr = false;
    public boolean hasPartialOcr = false;
    public SlideAnimator slideAnimator;
    public String pendingFile;
    /**
     * Set by startFade and cleared by cancelFade; decides whether applyAnimationState replays the
     * fade-in.
     */
    public boolean isFaded = false;

    /**
     * Flips the checkbox, which then fires onCheckedListener; the view argument is ignored, so
     * toggleMarked can pass null.
     */
    public OnClickListener toggleClickListener = new OnClickListener() {

        public void onClick(View view) {
            selectedCheckBox.setChecked(!ThumbnailItemView.this.selectedCheckBox.isChecked());
        }
    };
    /**
     * Uploads the file at the tag's path; the tag must be set before this icon is clicked, or
     * getTag().toString() throws.
     */
    public OnClickListener cloudNoSyncClickListener = new OnClickListener() {

        public void onClick(View view) {
            CloudStaticLogic.uploadFileFromMain(new File(getTag().toString()));
        }
    };
    public OnClickListener noopClickListener = new OnClickListener() {
        public void onClick(View view) {
        }
    };

    /**
     * With a selection active, tapping a document toggles its checkbox while any other entry still
     * goes to the outside click listener; without a selection every tap goes there.
     */
    public OnClickListener clickableListener = new OnClickListener() {
        public void onClick(View view) {
            if (AppController.hasSelection()) {
                String s = getTag().toString();
                if (AppUtils.isDocument(new File(s))) {
                    selectedCheckBox.setChecked(!ThumbnailItemView.this.selectedCheckBox.isChecked());
                } else if (ThumbnailItemView.this.clickListener != null) {
                    ThumbnailItemView.this.clickListener.onClick(view);
                }
            } else if (ThumbnailItemView.this.clickListener != null) {
                ThumbnailItemView.this.clickListener.onClick(view);
            }
        }
    };

    /**
     * context is stored before init because init reads this.context for the page label.
     */
    public ThumbnailItemView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    /**
     * A detached view counts as visible; an attached one counts only if its parent is exactly
     * VISIBLE, so INVISIBLE and GONE both give false. A parent that is not a View makes the cast
     * throw, and the result stays true.
     */
    public final boolean checkParentVisible() {
        boolean flag = true;
        try {
            View parent = (View) getParent();
            if (parent == null) {
                return true;
            }
            if (parent.getVisibility() != View.VISIBLE) {
                flag = false;
            }
        } catch (Throwable throwable) {
        }
        return flag;
    }

    /**
     * Restores full alpha on the whole item while keeping contentLayout at 0 if its content is
     * hidden.
     */
    public final void resetAlpha() {
        AppUtils.setAlpha(contentLayout, contentHidden ? 0.0F : 1.0F);
        AppUtils.setAlpha(rootView, 1.0F);
    }

    /**
     * Does nothing under a non-visible parent. Unfaded: only restore alpha. Faded: restore alpha
     * and replay animations[0], the 0.3-to-1 fade-in, unless the content is hidden.
     */
    public final void applyAnimationState() {
        if (!checkParentVisible()) {
            return;
        }
        if (!isFaded) {
            resetAlpha();
            return;
        }

        if (animations != null && backgroundImage != null) {
            resetAlpha();
            if (!contentHidden) {
                rootView.startAnimation(animations[0]);
            }
        }
    }

    public boolean isMarked() {
        return selectedCheckBox.isChecked();
    }

    /**
     * visible set to true hides contentLayout at alpha 0 and false shows it; without forced, a
     * call matching the current state is ignored. Showing also re-runs applyAnimationState.
     */
    public void setContentHidden(boolean visible, boolean forced) {
        synchronized (lock) {
            if (contentLayout == null)
                return;
            if (!forced)
                if (visible == contentHidden)
                    return;
            final float alpha = visible ? 0.0f : 1.0f;
            AppUtils.setAlpha(contentLayout, alpha);
            contentHidden = visible;
            if (!visible) {
                applyAnimationState();

            }
        }
    }

    public boolean isContentHidden() {
        return contentHidden;
    }

    /**
     * Slides contentLayout left by half the view width, or back to 0, through a slideAnimator made
     * on first use with duration 200; width 300 gives a target of -150. Setting the flag clears
     * draggedBefore, so the two flags are never both true.
     */
    public void setDraggedAfter(boolean dragged, boolean forced, boolean hidden) {
        synchronized (lock) {

            if (contentLayout == null)
                return;
            if (!forced)
                if (dragged == draggedAfter)
                    return;

            // The width is read on each call, but only the first call's width reaches the
            // animator.
            final int w = this.getWidth();
            if (slideAnimator == null)
                slideAnimator = new SlideAnimator(200, contentLayout, w);

            dragAfterFlag = hidden;

            final float liftAmount = dragged ? -0.5F : 0.0F;
            slideAnimator.animateTo(liftAmount);

            Log.d("DRAGDROP", "isItemDraggedAfter(" + dragged + ", " + forced + ", " + hidden + ")");

            draggedAfter = dragged;
            if (dragged) {
                draggedBefore = false;
            }
        }
    }

    public boolean isDraggedAfter() {
        return draggedAfter;
    }

    /**
     * Mirror of setDraggedAfter: slides right by half the width and clears draggedAfter when set.
     */
    public void setDraggedBefore(boolean dragged, boolean forced) {
        synchronized (lock) {

            if (contentLayout == null)
                return;
            if (!forced)
                if (dragged == draggedBefore)
                    return;

            final int w = this.getWidth();
            if (slideAnimator == null)
                slideAnimator = new SlideAnimator(200, contentLayout, w);


            final float liftAmount = dragged ? 0.5F : 0.0F;
            slideAnimator.animateTo(liftAmount);

            Log.d("DRAGDROP", "isItemDraggedBefore(" + dragged + ", " + forced + ") -- " + getPosition() + ", " +getTwfFile());

            draggedBefore = dragged;
            if (dragged) {
                draggedAfter = false;
            }
        }
    }

    public boolean isDraggedBefore() {
        return draggedBefore;
    }

    /**
     * Reloads the last path passing imageHeight for both sizes, so containerHeight equals
     * imageHeight afterwards; after reset() both are -1.
     */
    public void reloadThumbnail() {
        loadThumbnail(twfFile, imageHeight, imageHeight) ;
    }
    /**
     * Starts a load only when AppUtils.cancelPendingLoad returns true for this path and image. The
     * first size is stored as imageHeight and used as the decode width, the second as
     * containerHeight and the decode height. The WorkerDrawable is put on the image before the
     * task starts, so the view refers to this loader for the whole run.
     */
    public void loadThumbnail(String paramString, int paramInt1, int paramInt2) {
        if (AppUtils.cancelPendingLoad(paramString, this.backgroundImage)) {
            this.twfFile = paramString;
            this.imageHeight = paramInt1;
            this.containerHeight = paramInt2;

            ThumbnailLoader thumbnailloader = new ThumbnailLoader(this.backgroundImage, this.folderImage, this.googleDriveImage, this.dropBoxImage, paramString, paramInt1, paramInt2);
            ThumbnailItemView.WorkerDrawable workerdrawable = new ThumbnailItemView.WorkerDrawable(getResources(), null, thumbnailloader);

            this.backgroundImage.setImageDrawable(workerdrawable);
            thumbnailloader.executeParallel(new String[0]);
        }
    }

    /**
     * Either OCR flag prefixes the title with four spaces and covers the first three with an 11 dp
     * icon at ALIGN_BASELINE (1); partial OCR wins when both are set. Example: title Report with
     * full OCR shows the OCR icon, a space, then Report.
     */
    public void setTitleAndDate(String paramString1, String paramString2, boolean paramBoolean1, boolean paramBoolean2) {
        boolean flag = true;
        SpannableString spannablestring;
        try {
            if (!paramBoolean1) {
                flag = paramBoolean2;
            }
            spannablestring = new SpannableString((flag ? "    " : "") + paramString1);
            if (flag) {
                Object drawable;
                if (paramBoolean2) {
                    drawable = ContextCompat.getDrawable(this.context, DrawableRes.ind_partial_ocr);
                } else {
                    drawable = ContextCompat.getDrawable(this.context, DrawableRes.ind_ocr);
                }
                int k = AppUtils.dpToPx(this.context, 11);
                ((Drawable) drawable).setBounds(0, 0, k, k);
                spannablestring.setSpan(new ImageSpan((Drawable) drawable, 1), 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            this.titleText.setText(spannablestring);
            this.dateText.setText(paramString2);
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
        }
    }

    /**
     * singleLine set to true switches to two title lines with 1 dp bottom padding and hides the
     * date, and false returns to one line with the date shown. layoutMode skips the work when the
     * mode already matches, and the typeface is compared by reference.
     */
    public void setTwoLineTitle(boolean singleLine, Typeface typeface) {

        if (this.titleText.getTypeface() != typeface) {
            this.titleText.setTypeface(typeface);
        }

        if ((singleLine) && (this.layoutMode != 2)) {
            titleText.setSingleLine(false);
            titleText.setLines(2);
            titleText.setPadding(titleText.getPaddingLeft(), titleText.getPaddingTop(), titleText.getPaddingRight(), AppUtils.dpToPx(context, 1));
            dateText.setVisibility(View.GONE);
            this.layoutMode = 2;
        } else if (!singleLine && this.layoutMode != 1) {
            titleText.setLines(1);
            titleText.setSingleLine(true);
            dateText.setVisibility(View.VISIBLE);
            titleText.setPadding(titleText.getPaddingLeft(), titleText.getPaddingTop(), titleText.getPaddingRight(), AppUtils.dpToPx(context, 0));
            this.layoutMode = 1;
        }
    }


    /**
     * null or empty text hides the counter as INVISIBLE (j is 4, the value of View.INVISIBLE),
     * while any other text shows it; the counter keeps its space in the layout either way.
     */
    public void setFilesNo(String paramString) {
        int j = 4;
        try {
            if (paramString == null) {
                this.filesCountText.setText("");
                this.filesCountText.setVisibility(View.INVISIBLE);
            } else {
                this.filesCountText.setText(paramString);
                TextView localTextView = this.filesCountText;
                int i;
                if (paramString.length() > 0)
                    i = View.VISIBLE;
                else {
                    i = j;
                }
                localTextView.setVisibility(i);
            }
        } catch (Throwable localThrowable) {
            AppUtils.logError(localThrowable);
        }
    }

    /**
     * Does nothing if the layout has no itemBorder.
     */
    public void setFocus(int visibility) {
        View border = this.itemBorder;
        if (border != null)
            border.setVisibility(visibility);
    }

    public void setFocus(boolean focused) {
        setFocus(focused ? View.VISIBLE : View.INVISIBLE);
    }

    public void setChecked(boolean checked) {
        if (this.selectedCheckBox.isChecked() != checked) {
            this.selectedCheckBox.setChecked(checked);
        }
    }

    public void setImage(int resId) {
        this.backgroundImage.setImageResource(resId);
    }

    public void setImageScale(ImageView.ScaleType scaleType) {
        this.backgroundImage.setScaleType(scaleType);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    /**
     * Overrides View's version: the listener is only stored, and clicks reach it through
     * clickableListener on clickableImage rather than through this view.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Stores the value in the tag field rather than View's built-in tag; getTag reads the same
     * field.
     */
    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Places the count text 52% of the way down the visible image, centred on a 13 dp text height.
     * Example at 1 px per dp: containerHeight 200, topMargin 10 and imageHeight 120 give i 150, j
     * 120, k 13, m 25, and a topMargin of 25 + (int)(62.4 - 6.5) = 80. Size unit 0 is pixels, so k
     * is applied as it is.
     */
    public void setThumbPosition(boolean paramBoolean) {
        try {
            RelativeLayout.LayoutParams localLayoutParams1 = (RelativeLayout.LayoutParams) this.backgroundImage.getLayoutParams();
            RelativeLayout.LayoutParams localLayoutParams2 = (RelativeLayout.LayoutParams) this.filesCountText.getLayoutParams();
            int i = this.containerHeight - AppUtils.dpToPx(this.context, 40) - localLayoutParams1.topMargin;
            int j = Math.min(this.imageHeight, i);
            int k = AppUtils.dpToPx(this.context, 13);
            int m = localLayoutParams1.topMargin + (int) ((i - j) / 2.0F);
            localLayoutParams2.topMargin = (m + (int) (0.52F * j - k * 0.5F));
            this.filesCountText.setTextSize(0, k);
            this.filesCountText.setLayoutParams(localLayoutParams2);
        } catch (Throwable localThrowable) {
            AppUtils.logError(localThrowable);
        }
    }

    /**
     * Returns a reused cell to rest: content shown, both drag flags cleared, animator offsets
     * zeroed, and contentLayout moved straight to 0 without waiting for any animation.
     */
    public void recycle(final FileGridAdapter.FileEntry entry) {
        try {
            setContentHidden(false, false);
            setDraggedAfter(false, false, false);
            setDraggedBefore(false, false);
            if (slideAnimator != null) {
                slideAnimator.reset();
                AppUtils.translateInstant(contentLayout, 0.0F);
            }else {
                AppUtils.translateInstant(contentLayout, 0.0F);
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Ignored under a non-visible parent, so isFaded stays set there.
     */
    public void cancelFade() {
        if (!checkParentVisible())
            return;
        this.isFaded = false;
        this.resetAlpha();

    }

    /**
     * -1 marks both sizes as unknown until the next loadThumbnail.
     */
    public void reset() {
        twfFile = "";
        pendingFile = "";
        imageHeight = -1;
        containerHeight = -1;
    }

    /**
     * Shows the text label and its background in place of the checkbox, and showCheckBox does the
     * reverse; each view is changed only when its text or visibility actually differs.
     */
    public void showLabel(String label) {
        if (!this.selectedLabel.getText().equals(label))
            this.selectedLabel.setText(label);
        if (this.selectedLabel.getVisibility() != View.VISIBLE) {
            this.selectedLabel.setVisibility(View.VISIBLE);
        }
        if (this.checkBoxBackground.getVisibility() != View.VISIBLE) {
            this.checkBoxBackground.setVisibility(View.VISIBLE);
        }

        if (this.selectedCheckBox.getVisibility() != INVISIBLE)
            this.selectedCheckBox.setVisibility(INVISIBLE);
    }

    public void showCheckBox() {
        if (selectedLabel.getVisibility() != View.INVISIBLE) {
            selectedLabel.setVisibility(View.INVISIBLE);
        }
        if (checkBoxBackground.getVisibility() != View.INVISIBLE) {
            checkBoxBackground.setVisibility(View.INVISIBLE);
        }
        if (selectedCheckBox.getVisibility() != View.VISIBLE) {
            selectedCheckBox.setVisibility(View.VISIBLE);
        }
    }

    public void hideSelectedLayout() {
        if (selectedLayout.getVisibility() != View.INVISIBLE) {
            selectedLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void showSelectedLayout() {
        if (selectedLayout.getVisibility() != View.VISIBLE)
            selectedLayout.setVisibility(View.VISIBLE);
    }

    public void setIndicatorsVisible(boolean visible) {
        if (visible) {
            if (indicatorsLayout.getVisibility() != View.VISIBLE) {
                indicatorsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (indicatorsLayout.getVisibility() != View.INVISIBLE) {
                indicatorsLayout.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Showing also forces the indicators layout visible; hiding leaves that layout as it is, so it
     * stays visible until setIndicatorsVisible(false).
     */
    public void setCloudQueueVisible(boolean visible) {
        if (visible) {
            if (cloudQueueImage.getVisibility() != View.VISIBLE) {
                cloudQueueImage.setVisibility(View.VISIBLE);
            }

            if (indicatorsLayout.getVisibility() != View.VISIBLE) {
                indicatorsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (cloudQueueImage.getVisibility() != View.INVISIBLE) {
                cloudQueueImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same rule as setCloudQueueVisible, applied to the no-sync icon.
     */
    public void setCloudNoSyncVisible(boolean visible) {
        if (visible) {
            if (cloudNoSyncImage.getVisibility() != View.VISIBLE) {
                cloudNoSyncImage.setVisibility(View.VISIBLE);
            }

            if (indicatorsLayout.getVisibility() != View.VISIBLE) {
                indicatorsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (cloudNoSyncImage.getVisibility() != View.INVISIBLE) {
                cloudNoSyncImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void toggleMarked() {
        this.toggleClickListener.onClick(null);
    }

    /**
     * Holds the document bitmap, or the shared folder icon set by showThumbnail; null until a load
     * has applied.
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getPosition() {
        return this.position;
    }

    @Override
    public Object getTag() {
        return this.tag;
    }

    public String getTwfFile() {
        return this.twfFile;
    }

    /**
     * Inflates selectable_imageview into this view with attachToRoot set to true, so rootView is
     * this view and every lookup searches its new children. The toggle listener goes on the label,
     * the checkbox background and the selected layout, and clickableListener goes on the clickable
     * image.
     */
    public final void init(Context paramContext) {
        LayoutInflater localLayoutInflater = (LayoutInflater) paramContext.getSystemService("layout_inflater");
        if (localLayoutInflater != null)
            this.rootView = localLayoutInflater.inflate(LayoutRes.selectable_imageview, this, true);
        this.mainLayout = (RelativeLayout) this.rootView.findViewById(IdRes.rlMain);
        this.selectedCheckBox = (CheckBox) rootView.findViewById(IdRes.chkSelected);
        this.selectedLabel = (TextView) rootView.findViewById(IdRes.lblSelected);
        this.backgroundImage = (AppCompatImageView) rootView.findViewById(IdRes.ivBackground);
        this.folderImage = (ImageView) rootView.findViewById(IdRes.ivBackgroundFolder);
        this.googleDriveImage = (ImageView) rootView.findViewById(IdRes.ivBackgroundFolderGoogleDrive);
        this.dropBoxImage = (ImageView) rootView.findViewById(IdRes.ivBackgroundFolderDropBox);
        this.titleText = (TextView) rootView.findViewById(IdRes.lblTitle);
        this.dateText = (TextView) rootView.findViewById(IdRes.lblDateTime);
        this.filesCountText = (TextView) rootView.findViewById(IdRes.lblFilesCount);
        this.selectedLayout = (RelativeLayout) rootView.findViewById(IdRes.rvSelected);
        this.indicatorsLayout = (FrameLayout) rootView.findViewById(IdRes.rvIndicators);
        this.contentLayout = (RelativeLayout) this.rootView.findViewById(IdRes.rlContent);
        this.clickableImage = (ImageView) rootView.findViewById(IdRes.ivClickable);
        this.checkBoxBackground = (ImageView) rootView.findViewById(IdRes.ivCheckBox_Background);
        this.pageLabel = this.context.getResources().getString(StringResources.page);
        this.labelBackground = rootView.findViewById(IdRes.labelBackground);
        this.itemBorder = rootView.findViewById(IdRes.itemBorder);
        this.selectedCheckBox.setOnCheckedChangeListener(this.onCheckedListener);
        this.selectedLabel.setOnClickListener(this.toggleClickListener);
        this.checkBoxBackground.setOnClickListener(this.toggleClickListener);
        this.selectedLayout.setOnClickListener(this.toggleClickListener);
        this.clickableImage.setOnClickListener(this.clickableListener);
        this.cloudNoSyncImage = (ImageView) rootView.findViewById(IdRes.indCloudNosync);
        this.cloudQueueImage = (ImageView) rootView.findViewById(IdRes.indCloudQueue);
        this.cloudNoSyncImage.setOnClickListener(this.cloudNoSyncClickListener);
    }

    /**
     * Dims the whole item to 0.3, clears the main image and builds two 300 ms decelerating
     * 0.3-to-1 fade-ins for applyAnimationState to play later. Nothing changes under a non-visible
     * parent.
     */
    public void startFade() {
        if (!checkParentVisible())
            return;

        this.isFaded = true;
        ((AbxImageView) backgroundImage).clearImage();
        animations[0] = new AlphaAnimation(0.3f, 1.0f);
        animations[0].setInterpolator(new DecelerateInterpolator());
        animations[0].setDuration(300);

        animations[1] = new AlphaAnimation(0.3f, 1.0f);
        animations[1].setInterpolator(new DecelerateInterpolator());
        animations[1].setDuration(300);


        AppUtils.setAlpha(rootView, 0.3F);
    }
}
