/*
 * Runs one PDF export at a time in the background and hands its result to whichever export
 * activity is attached. startExport marks the shared static state as exporting and starts a
 * BackgroundTask that runs exportByOrientation or exportInChunks. Both collect full-size image
 * paths for the selected pages, build a list of PdfTarget layouts and give them to PdfWriter,
 * writing to lastPath. When the task ends, finish clears exporting and either delivers the result
 * to the attached activity or keeps it in pendingResult for attachActivity to deliver later.
 * Wherever both locks are held, stateLock is taken before activityLock.
 */
package app.scan.core;

import android.graphics.BitmapFactory;

import pdf.PdfTarget;
import app.pdf.PdfWriter;
import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.FileGridAdapter;
import com.evvonix.scanwritr.TemplateExportActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class PdfExportManager {

    //activity attachment
    public static TemplateExportActivity activity = null;
    /**
     * null means there is no undelivered result. True or false is the outcome of an export that
     * finished while no activity was attached.
     */
    public static Boolean pendingResult = null;
    public static boolean firstAttach = true;

    //export state
    public static boolean cancelled = false;
    public static boolean exporting = false;
    /**
     * Set to the output path before the writer is created, and passed to onPdfGenerated.
     */
    public static String lastPath = "";

    //export settings
    public static boolean wideLayout = false;


    public static Object stateLock = new Object();
    public static Object getStateLock() { return stateLock; }
    public static Object activityLock = new Object();
    public static Object getActivityLock() { return activityLock; }


    public static TemplateExportActivity getActivity() { return activity; }
    public static boolean isCancelled() { return cancelled; }
    public static String getLastPath() { return lastPath; }
    public static void setPendingResult(Boolean result) { pendingResult = result; }
    public static void setExporting(boolean isExporting) { exporting = isExporting; }

    /**
     * While an export runs, the new activity shows its progress view. Otherwise a kept result is
     * delivered once and cleared, so a later attach doesn't repeat it.
     */
    public static void attachActivity(TemplateExportActivity act) {
        try {
            synchronized (stateLock) {
                synchronized (activityLock) {
                    activity = act;

                    firstAttach = false;

                    if (exporting && act != null)
                        act.showResultView();
                    else if (pendingResult != null && act != null) {
                        act.onPdfGenerated(lastPath, pendingResult);
                        pendingResult = null;
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * finish reads the activity under this lock, so once detached an activity gets no result; the
     * result is kept in pendingResult instead.
     */
    public static void detachActivity(){
        synchronized (activityLock) {
            activity = null;
        }
    }



    /**
     * Walks the pages in order and adds one target per output sheet; a sheet holds one page, or
     * two pages when they are paired.
     */
    public static void exportByOrientation(boolean portraitOnly) {
        try {
            FileGridAdapter pageIndex = AppUtils.pageIndex;
            if (pageIndex == null) return;
            boolean isWide = wideLayout;
            List<File> files = pageIndex.getExpandedSelectedFiles();
            List<PdfTarget> targets = new ArrayList<>();

            //full-size image paths of all pages
            List<String> fullSizeFiles = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                File largeThumb = AppUtils.getLargeThumb(file, false, true);
                fullSizeFiles.add(largeThumb.getAbsolutePath());
            }
            //test if target suffix is still the same, only create a new target if needed
            PdfTarget target = null;
            String prevTarget = "";
            boolean firstPageTween = false;

            for (int i = 0; i < files.size();) {
                //cancel if needed
                if (cancelled) return;

                String filePath = fullSizeFiles.get(i);
                //get dimensions from jpeg info
                BitmapFactory.Options originalOptions = AppUtils.getImageBounds(filePath);

                // True for a portrait page (height greater than width); square pages count as
                // landscape.
                firstPageTween = originalOptions.outHeight > originalOptions.outWidth;
                //pair with the next page if it has the same orientation and differs from the requested one
                boolean secondPageTween = false;
                if ((i + 1) < files.size()) {
                    BitmapFactory.Options originalOptions2 = AppUtils.getImageBounds(fullSizeFiles.get(i + 1));
                    // Pairs two pages only when the next page has the same orientation and that
                    // orientation differs from the requested one. With portraitOnly true, two
                    // landscape pages in a row share one sheet as
                    // "two-landscapephotos-portrait-2.twpdf", while a portrait page is never
                    // paired and gets "portraitphoto-portrait-1.twpdf".
                    secondPageTween = firstPageTween == originalOptions2.outHeight > originalOptions2.outWidth && firstPageTween != portraitOnly;
                }

                //prepare target suffix
                String suffix = (portraitOnly ? "portrait" : "landscape") + (isWide ? "-w" : "") + (secondPageTween ? "-2" : "-1");
                String tweenSuffix = (secondPageTween ? (firstPageTween ? "two-portraitphotos-" : "two-landscapephotos-") + suffix : (firstPageTween ? "portraitphoto-" : "landscapephoto-") + suffix) + ".twpdf";

                //create a new target if needed, else reuse the previous one
                if (!tweenSuffix.equals(prevTarget))
                    target = new PdfTarget(App.getAppContext(), tweenSuffix);
                // Consecutive sheets with the same suffix add the same PdfTarget object, so the
                // list can hold repeated references.
                targets.add(target);


                i = (secondPageTween ? i + 2 : i + 1); //skip the paired page
                prevTarget = tweenSuffix;
            }


            // lastPath is set before writing, so finish and attachActivity report this path even
            // when the write fails.
            String pdfPath = lastPath = defaultPdfPath();
            PdfWriter writer = new PdfWriter(pdfPath, "ScanWritr", "", fullSizeFiles);

            // A cancel during the page-measuring loop is caught here and skips writing; writePdf
            // itself is not checked.
            if (cancelled) return;

            writer.writePdf(targets);

        } catch (Throwable e) {
            AppUtils.logError(e);
            // Rethrown so that doInBackground's catch returns false.
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns at once if an export is already running. orientation picks the mode; portrait is
     * used only by exportByOrientation, and filename and maxPagesPerTarget only by exportInChunks.
     */
    public static void startExport(boolean orientation, boolean portrait, String filename, final int maxPagesPerTarget) {

        try {
            synchronized (stateLock) {

                if (exporting) return;

                exporting = true;
                // A cancel of an earlier export must not stop this one.
                cancelled = false;
                synchronized (activityLock) {
                    if (activity != null)
                        activity.showResultView();
                }

                new BackgroundTask() {


                    @Override
                    public Boolean doInBackground(Object... strings) {
                        try {

                            // These indices must match the argument order passed to execute2
                            // below.
                            boolean orientation = (Boolean)strings[0];
                            boolean portrait = (Boolean)strings[1];
                            String filename = (String)strings[2];
                            int maxPagesPerTarget = (Integer)strings[3];

                            //write the file
                            if (orientation)
                                exportByOrientation(portrait);
                            else
                                exportInChunks(filename, maxPagesPerTarget);

                        } catch (Throwable e) {
                            AppUtils.logError(e);
                            return false;
                        }

                        return true;
                    }

                    @Override
                    public void onResult(Object objResult) {
                        finish((Boolean)objResult);
                    }

                    public void finish(Boolean success) {
                        try {

                            synchronized (getStateLock()) {
                                synchronized (getActivityLock()) {
                                    setExporting(false);
                                    // A cancelled export delivers no result to any activity,
                                    // but it has ended, so a new export can start.
                                    if (PdfExportManager.isCancelled()) return;
                                    if (getActivity() != null) {
                                        getActivity().onPdfGenerated(getLastPath(), success);
                                        // Clearing the kept result here stops a later attach from
                                        // delivering an older outcome.
                                        setPendingResult(null);
                                    } else
                                        setPendingResult(success);
                                }
                            }
                        }catch (Throwable e) {
                            AppUtils.logError(e);
                        }
                    }

                }.execute2(orientation, portrait, filename, maxPagesPerTarget);
            }
        }catch (Throwable e) {
            AppUtils.logError(e);
            // Resetting the flag keeps a failed start from blocking every later export.
            exporting = false;
        }
    }

    public static void cancelExport() {
        try {
            // Only raises the flag; a running export stops at its next check, and finish then
            // delivers no result.
            cancelled = true;
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Splits the pages into batches of up to maxPagesPerTarget, counting down from the total. With
     * 7 pages and a maximum of 3, the batches are 3, 3 and 1, giving name-3, name-3 and name-1,
     * and the first two share one PdfTarget. maxPagesPerTarget must be at least 1: with 0, i never
     * decreases and the loop ends only on cancel.
     */
    public static void exportInChunks(String filename, int maxPagesPerTarget) {
        try {

            FileGridAdapter pageIndex = AppUtils.pageIndex;
            if (pageIndex == null) return;
            boolean rotate = wideLayout;
            List<File> files = pageIndex.getExpandedSelectedFiles();
            int size = files.size();
            List<PdfTarget> targets = new ArrayList<>();
            //make batches
            PdfTarget target = null;
            String prevTarget = "";
            for (int i = size; i > 0;) {
                //cancel if needed
                if (cancelled) return;

                // Full batches always come first and any remainder last, because only the final
                // pass can have fewer than maxPagesPerTarget pages left.
                int currentPages = Math.min(i, maxPagesPerTarget);
                i -= currentPages;
                String tweenSuffix = filename + "-" + (rotate ? "w-" : "") + currentPages + ".twpdf";
                //create a different target if needed, else reuse the previous one
                if (!tweenSuffix.equals(prevTarget))
                    target = new PdfTarget(App.getAppContext(),  filename + "-" + (rotate ? "w-" : "") + currentPages + ".twpdf");
                targets.add(target);
                prevTarget = tweenSuffix;
            }

            //full-size image paths of all pages
            List<String> fullSizeFiles = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                File largeThumb = AppUtils.getLargeThumb(file, false, true);
                fullSizeFiles.add(largeThumb.getAbsolutePath());
            }

            String pdfPath = lastPath = defaultPdfPath();
            PdfWriter writer = new PdfWriter(pdfPath, "ScanWritr", "", fullSizeFiles);

            if (cancelled) return;

            writer.writePdf(targets);

        } catch (Throwable e) {
            AppUtils.logError(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Every export passes the same file name to AppUtils.getTempPathNoFolder.
     */
    public static String defaultPdfPath() {
        return AppUtils.getTempPathNoFolder("scanwritrdoc.pdf", true);
    }


    /**
     * Clears the delivery state but not exporting, so an export already running still finishes and
     * reports normally.
     */
    public static void reset(){
        synchronized (activityLock) {
            pendingResult = null;
            firstAttach = true;
            cancelled = false;
            lastPath = "";
        }
    }

    public static void setWideLayout(boolean b) {
        wideLayout = b;
    }
}
