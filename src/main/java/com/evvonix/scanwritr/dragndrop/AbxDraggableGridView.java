/*
 * A GridView of ThumbnailItemView children that runs drag-and-drop of pages and folders. startDrag
 * records the dragged positions and hides them, then dragBetween, dragOnItem or dragAfterLast
 * record one of three drop modes while updating the gap markers on visible children.
 * clearDragState then runs performDrop for that mode and resets everything. A drop onto a folder
 * or document copies or merges the files, while a drop in a gap or past the end reorders pages
 * through SwrdIndex or Document. The inner AutoScroller scrolls the grid in repeated steps while a
 * direction flag stays set.
 */
package com.evvonix.scanwritr.dragndrop;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evvonix.scanwritr.AppController;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.FileGridAdapter;
import com.evvonix.scanwritr.ScanWritrMain;
import com.evvonix.scanwritr.ThumbnailItemView;
import com.evvonix.scanwritr.ocr.OcrIndexService;

import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;
import app.scan.core.BackgroundTask;
import app.document.SwrdArchive;
import app.document.SwrdIndex;
import app.document2.Document;
import app.res.DrawableRes;
import app.res.StringResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Drag state lives in public fields shared with the drag view and the inner AutoScroller, and
 * AppUtils.pageIndex maps each adapter position to its file.
 */
public class AbxDraggableGridView extends GridView {
	public Context context;
    /**
     * Set to the start position by startDrag and back to -1 by clearDragState, so -1 means no drag
     * is active.
     */
    public int selectedPosition = -1;
    /**
     * Adapter positions being dragged, replaced by startDrag with the result of selectionFor and
     * cleared once the drop has run.
     */
    public ArrayList<Integer> draggedItems = new ArrayList<Integer>();
    /**
     * dragFrom/dragTo, dropTarget and dropAtEnd form three exclusive drop modes: each drag method
     * sets its own and resets the other two, and performDrop checks dropTarget first, then dragTo,
     * then dropAtEnd.
     */
    public int dragFrom = -1;   //<- Drag between 'dragFrom' and 'dragTo'
    public int dragTo = -1;     //<- Drag between 'dragFrom' and 'dragTo'
    public int dropTarget = -1; //<- Drag on this item
    /**
     * Static, so every instance shares the bitmaps decoded by whichever instance was constructed
     * last; startDrag compares against folderIcon by reference to decide the border.
     */
    public static Bitmap folderIcon;
    public static Bitmap emptyThumbnail;
    public Bitmap dragBitmap = null;
    /**
     * True only after dragAfterLast, until another drag method or clearDragState resets it.
     */
    public boolean dropAtEnd = false;
    /**
     * Pixel distance of each auto-scroll step; initAutoScroll replaces the default 10 with 20dp
     * converted to pixels.
     */
    public int scrollHitArea = 10;
    public AutoScroller autoScroller;
    /**
     * Must be set through setDragView before startDrag runs with a non-null view, since startDrag
     * calls it without a null check.
     */
    public AbxDragView dragView = null;

	public AbxDraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		folderIcon = BitmapFactory.decodeResource(getResources(), DrawableRes.gallery_folder_gray_opaque);
		emptyThumbnail = BitmapFactory.decodeResource(getResources(), DrawableRes.thumb_empty);

		// Runs after context is assigned because the dp conversion inside initAutoScroll reads it.
		initAutoScroll();
   }

	/**
	 * Ends a drag by acting on the recorded drop mode, then forgetting it.
	 */
	public void clearDragState() {
		try {
			// Must run before the fields below are reset, otherwise performDrop would see no drop
			// mode and do nothing; it catches its own errors, so the reset still happens.
			performDrop();

			dragTo = -1;
			dragFrom = -1;
			selectedPosition = -1;
			draggedItems.clear();
			dropAtEnd = false;
			dropTarget = -1;
		} catch (Throwable t) {
			AppUtils.logError(t);
		}
	}

    //Returns the positions to drag: the whole selection
    //if the start item is checked, else only that item.
    public final ArrayList<Integer> selectionFor(int dragStartIndex) {
        // With no page index the list stays empty and nothing is dragged. For example, with
        // positions 2, 5 and 7 checked, a drag from 5 yields all three, while a drag from
        // unchecked 3 yields just [3].
        ArrayList<Integer> selectedItems = new ArrayList<Integer>();
        FileGridAdapter pageIndex = AppUtils.pageIndex;

        if (pageIndex != null) {
            if (pageIndex.isChecked(dragStartIndex)) {
                //Drag the entire selection
                selectedItems.addAll(AppUtils.pageIndex.getSelectedIndices());
            } else {
                //Only drag the current page
                selectedItems.add(dragStartIndex);
            }
        }

        return selectedItems;
    }

    /**
     * Drag between two items.
     *
     * @param dragFrom Position of the item before the gap.
     * @param dragTo Position of the item after the gap.
     */
    public void dragBetween(int dragFrom, int dragTo) {
        // Records a gap drop and moves the before/after marker to the visible children around the
        // gap, clearing it on every other child.
        try {
            // Index of the last child, which is why the loop below uses <=.
            int childCount = getChildCount() - 1;  //Zero based counting
            ThumbnailItemView child;

            this.dragTo = dragTo;
            this.dragFrom = dragFrom;
            dropAtEnd = false;
            dropTarget = -1;

            for (int a=0; a<=childCount; a++) {
                child = (ThumbnailItemView) getChildAt(a);
                // Children are matched by their adapter position, not their child index, so only
                // items currently on screen get markers.
                int position = child.getPosition();

                // No marker is drawn beside a dragged item. For example, with [4] dragged,
                // dragBetween(3, 4) marks neither child 3 nor child 4, yet dragTo stays 4 and
                // performDrop still moves the page.
                if ((position == dragFrom) && !draggedItems.contains(dragFrom + 1) && !draggedItems.contains(dragFrom)) {
                    child.setDraggedAfter(true, false, false);
                } else if ((position == dragTo) && !draggedItems.contains(dragTo - 1) && !draggedItems.contains(dragTo)) {
                    child.setDraggedBefore(true, false);
                } else {
                    if (child.isDraggedBefore()) {
                    	child.setDraggedBefore(false, false);
                    }

                    if (child.isDraggedAfter()) {
                        child.setDraggedAfter(false, false, false);
                    }
                }
            }

            Log.i("-----------------", "Item was dragged between " + dragFrom + " and " + dragTo);
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }
      
    /**
     * Item was dragged on top of another item.
     * 
     * @param position The position of the item dragged on.
     */
    public void dragOnItem(int position) {
        try {
        	ThumbnailItemView child;

            // Markers are cleared only when a gap or the end was recorded before.
            if ((dragTo > -1) || (dragFrom > -1) || dropAtEnd) {
                for (int a=0; a<getChildCount(); a++) {
                	child = (ThumbnailItemView) getChildAt(a);

                    if (child.isDraggedAfter()) {
                        child.setDraggedAfter(false, false, false);
                    }

                    if (child.isDraggedBefore()) {
                        child.setDraggedBefore(false, false);
                    }
                }
            }

            dragTo = -1;
            dragFrom = -1;
            dropAtEnd = false;
            // Set even when position is in draggedItems; the check happens at drop time.
            dropTarget = position;

            Log.i("-----------------", "Item was dragged on item: " + position);
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Dragging after the last item.
     */
    public void dragAfterLast() {
        try {
        	ThumbnailItemView child;
            int childCount = getChildCount();
            int lastPosition = childCount - 1;

            // The fields are set before any child is touched, so with no children, getChildAt(-1)
            // returns null and the caught exception still leaves dropAtEnd set.
            dragTo = -1;
            dragFrom = -1;
            dropAtEnd = true;
            dropTarget = -1;
            
            for (int a=0; a<=lastPosition; a++) {
                child = (ThumbnailItemView) getChildAt(a);

                if (child.isDraggedBefore()) {
                	child.setDraggedBefore(false, false);
                }

                if (child.isDraggedAfter()) {
                    child.setDraggedAfter(false, false, false);
                }
            }

            child = (ThumbnailItemView) getChildAt(lastPosition);

            // If the last visible child is being dragged, no marker is drawn, but dropAtEnd stays
            // true.
            if (!draggedItems.contains(child.getPosition())) {
                child.setDraggedAfter(true, false, false);
            }

            Log.i("-----------------", "Item was dragged between on last position.");
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void setDragView(AbxDragView dragView) {
    	try {
    		this.dragView = dragView;
    	} catch (Throwable t) {
    		AppUtils.logError(t);
    	}
    }

    public ArrayList<Integer> getDraggedItems() {
        return draggedItems;
    }

    /**
     * 50dp in pixels, falling back to the raw value 50 if the conversion throws.
     */
    public int getScrollingHitAreaHeight() {
        try {
            return AppUtils.dpToPx(context, 50);
        } catch (Throwable t) {
            AppUtils.logError(t);
            return 50;
        }
    }

    /**
     * Resolves the dragged positions to files and copies them into targetFolder, asking first when
     * AppUtils.hasConflicts reports clashes. After copying it starts OCR indexing of the folder,
     * processes the cloud move buffer and shows a toast.
     */
    public final void moveItemsInto(final FileGridAdapter pageIndex, final ArrayList<Integer> draggedItems, final File targetFolder) {
        try {
            ArrayList<File> files = new ArrayList<File>();

            for (int a=0; a<draggedItems.size(); a++) {
                files.add(pageIndex.getFile(draggedItems.get(a)));
            }

            final File[] sources = new File[files.size()];
            files.toArray(sources);

            if (AppUtils.hasConflicts(targetFolder, sources, true)) {
                // Order matters: the click handler treats index 1 as keep both and index 0 as
                // cancel.
                String[] actions = {
                        context.getString(StringResources.cancel_move),
                        context.getString(StringResources.keep_both)
                };

                new AlertDialog.Builder(AppController.getActivity())
                    .setTitle(context.getString(StringResources.file_conflict))
                    .setItems(actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the second choice copies; either choice hides the ad.
                            if (which == 1) {
                                AppUtils.copyFiles(targetFolder, sources, false);
                                OcrIndexService.startIndexDir(getContext(), targetFolder.getAbsolutePath());

                                CloudStaticLogic.processMoveBuffer(AppController.getActivity(), false);
                                AppController.showToast("Moved selection to " + AppUtils.getBaseName(targetFolder));
                            }

                            AppController.setAdVisible(false);
                        }
                    })
                    .show();
            } else {
                AppUtils.copyFiles(targetFolder, sources, false);
                OcrIndexService.startIndexDir(getContext(), targetFolder.getAbsolutePath());

                CloudStaticLogic.processMoveBuffer(AppController.getActivity(), false);
                AppController.showToast("Moved selection to " + AppUtils.getBaseName(targetFolder));
                AppController.setAdVisible(false);
            }
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Applies the recorded drop mode to the page index, the open document or the folders on disk.
     */
    public final void performDrop() {
        // Cleared only when the merge is handed to copyOrMoveFiles, whose onResult resets the
        // children itself on failure; every other path, including the early returns, resets them
        // in finally.
        boolean success = true;

        try {
            final FileGridAdapter pageIndex = AppUtils.pageIndex;

            if (pageIndex != null) {
                // Local alias so the root-folder offset below can swap in a shifted copy without
                // changing the field.
                ArrayList<Integer> draggedItems = this.draggedItems;

                if (dropTarget > -1) {
                    // Dropping onto one of the dragged items does nothing beyond the child reset.
                    if (!draggedItems.contains(dropTarget)) {
                        final File targetFolder = pageIndex.getFile(dropTarget);

                        if (targetFolder != null) {
                            List<File> toDownload = new ArrayList<File>();
                            File folder = targetFolder;
                            File sourceFile;

                            // Collects dragged files that CloudStaticLogic.isDownloadable accepts;
                            // such files block the drop until they are downloaded.
                            if (CloudStaticLogic.isCloudEnabled()) {
                                for (int a: draggedItems) {
                                    sourceFile = pageIndex.getFile(a);

                                    if (CloudStaticLogic.isDownloadable(pageIndex.getFile(a))) {
                                        toDownload.add(sourceFile);
                                    }
                                }
                            }

                            // A downloadable target folder is replaced by a same-named folder
                            // under the documents dir, created if needed; a downloadable target
                            // file must be downloaded first.
                            if (CloudStaticLogic.isDownloadable(folder)) {
                                //Use a local folder of the same name
                                if (folder.isDirectory()) {
                                    folder = new File(AppUtils.getDocumentsDir(),
                                                        folder.getName());
                                    folder.mkdirs();
                                } else {
                                    toDownload.add(folder);
                                }
                            }

                            // Shows a snackbar with a download action and abandons this drop, so
                            // the user has to drag again once the files are local.
                            if (toDownload.size() > 0) {
                                AppController.showSnackbarWithAction(
                                        StringResources.download_files_first,
                                        StringResources.download,
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                CloudStaticLogic.downloadFiles(getContext(), toDownload);
                                            }
                                        },
                                        true
                                );
                                return;
                            }

                            //Merge document
                            if (AppUtils.isDocument(folder)) {
                                // This document format is imported first; the open Document
                                // renames its page entry from the old file to the converted one
                                // and saves, so the index keeps pointing at the target.
                                if (AppUtils.isTwf2(folder)) {
                                    //Do conversion
                                    File converted = SwrdArchive.importDocument(getContext(), folder);

                                    if (converted != null) {
                                        final Document document = AppUtils.getIndexOrNull();

                                        if (document != null) {
                                            document.renamePage(folder, converted);
                                            document.save();
                                        }

                                        folder = converted;
                                    } else {
                                        // A failed import abandons the drop, leaving the children
                                        // to be reset in finally.
                                        return;
                                    }
                                }

                                // A single-page target is packed into an archive, with the same
                                // rename in the open Document; if packing fails the drop is
                                // abandoned.
                                if (AppUtils.isSinglePage(folder)) {
                                    File temp = SwrdArchive.packSingleFile(folder);

                                    if (temp != null) {
                                        final Document document = AppUtils.getIndexOrNull();

                                        if (document != null) {
                                            document.renamePage(folder, temp);
                                            document.save();
                                        }

                                        folder = temp;
                                    } else {
                                        return;
                                    }
                                } else {
                                    if (draggedItems.contains(dropTarget)) {
                                        draggedItems.remove(dropTarget);
                                    }
                                }

                                //Copy current file to target folder
                                List<File> files = new ArrayList<File>();
                                boolean skipFolders = false;

                                // Folders cannot be merged into a document. For example, dragging
                                // file a and folder B gives files = [a] plus the skip_folders
                                // toast.
                                for (int position: draggedItems) {
                                    if (pageIndex.getFile(position).isDirectory()) {
                                        skipFolders = true;
                                    } else {
                                        files.add(pageIndex.getFile(position));
                                    }
                                }

                                if (skipFolders) {
                                    Toast.makeText(context, StringResources.skip_folders, Toast.LENGTH_SHORT).show();
                                }

                                // Runs in the background, so success is cleared to leave the child
                                // reset to its result handler.
                                copyOrMoveFiles(files, folder);
                                success = false;
                            } else if (folder.isDirectory()) {
                                //Detect sync folders
                                if (AppUtils.matchesFolderPath(folder.getAbsolutePath(), DropboxSync.getInstance())) {
                                    ((ScanWritrMain) AppController.getActivity()).uploadPositionsToCloud(draggedItems);
                                } else if (AppUtils.matchesFolderPath(folder.getAbsolutePath(), GDriveStorage.getInstance())) {
                                    ((ScanWritrMain) AppController.getActivity()).moveIndexesToCloud(draggedItems);
                                } else {
                                    //Move to local folder
                                    pageIndex.addPendingPath(folder.getAbsolutePath()); 
                                    moveItemsInto(pageIndex, draggedItems, folder);
                                }

                                AppController.hideMain();
                            }

                            if (success) {
                                AppController.setAdVisible(false);
                            }
                        }
                    }
                } else if (dragTo > -1) {
                    // Gap drop: the archive index from getMainSettings takes precedence over the
                    // open Document.
                    SwrdArchive archive = AppController.getMainSettings();
                    Document document = AppUtils.getIndexOrNull();

                    if (archive != null) {
                        SwrdIndex index = new SwrdIndex(archive);

                        // Previews are re-enabled only when moveFiles returns true; the ad is
                        // hidden either way.
                        if (index.moveFiles(draggedItems, dragTo)) {
                            AppController.setPreviewEnabled(true);
                        }

                        AppController.setAdVisible(false);
                    } else if (document != null) {
                        int to = dragTo;

                        // In the root folder, grid positions are offset from document page indices
                        // by AppUtils.getQuality(). For example, with 2 it gives dragTo 7 to 5 and
                        // dragged [3, 4] to [1, 2].
                        if (AppUtils.isCurrentFolderRoot()) {
                            int quality = AppUtils.getQuality();
                            to = dragTo - quality;

                            //And recalculate the selected indices
                            ArrayList<Integer> newSelection = new ArrayList<Integer>();

                            for (int index: draggedItems) {
                                newSelection.add(index - quality);
                            }

                            draggedItems = newSelection;
                        }

                        document.movePages(draggedItems, to);
                        document.save();
                        AppController.setAdVisible(false);
                    }
                } else if (dropAtEnd) {
                    // End drop mirrors the gap drop, using index.size() as the destination for the
                    // archive index.
                    SwrdArchive archive = AppController.getMainSettings();
                    Document document = AppUtils.getIndexOrNull();

                    if (archive != null) {
                        SwrdIndex index = new SwrdIndex(archive);

                        if (index.moveFiles(draggedItems, index.size())) {
                            AppController.setPreviewEnabled(true);
                        }

                        AppController.setAdVisible(false);
                    } else if (document != null) {
                        //Move at end of list
                        if (AppUtils.isCurrentFolderRoot()) {
                            ArrayList<Integer> newSelection = new ArrayList<Integer>();

                            for (int index: draggedItems) {
                                newSelection.add(index - AppUtils.getQuality());
                            }

                            draggedItems = newSelection;
                        }

                        document.moveToEnd(draggedItems);
                        document.save();
                        AppController.setAdVisible(false);
                    }
                }
            }
        } catch (Throwable t) {
            AppUtils.logError(t);
        } finally {
            if (success) {
                resetChildStates();
            }
        }
    }

    /**
     * targets are the source files and target is the destination document. The background step
     * collects the pages of each source, copies them into the expanded archive of the destination,
     * updates and recompresses its index and clears the temp and expanded dirs. The result step
     * then deletes the sources or reports the error.
     */
    public final void copyOrMoveFiles(final List<File> targets, final File target) {
    	// Paired with setAutoFocus(false) on both result branches.
    	AppController.setAutoFocus(true);

    	new BackgroundTask<Void, Void, Boolean>() {
			@Override
			public Boolean doInBackground(Void... params) {
                try {
                	List<File> files = new ArrayList<File>();

                	for (File file: targets) {
                		files.addAll(AppUtils.collectPages(file, true, true));
                	}

                	File[] sources = new File[files.size()];
                	files.toArray(sources);

                	SwrdArchive archive = new SwrdArchive(target);
                    File targetFolder = archive.expandArchive();

                    // A missing expanded folder returns false, so onResult takes the error path.
                    if (targetFolder.exists()) {
                        AppUtils.copyFiles(targetFolder, sources, false);

                        SwrdIndex index = new SwrdIndex(archive);
                        index.addMissingFiles();
                        index.saveAndCompress();
                        AppUtils.cleanTempFiles();
                        archive.clearExpandedDir();
                        return true;
                    } else {
                        return false;
                    }
                } catch (Throwable t) {
                    AppUtils.logError(t);
                    return false;
                }
			}

			@Override
			public void onResult(Boolean success) {
				try {
					if (success) {
						// Folders are deleted recursively and multipage documents through
						// AppUtils.deleteDocument, plus the cloud copy when remote; other files
						// are not deleted in this branch.
						for (File file: targets) {
							if (file.exists()) {
								if (file.isDirectory()) {
									AppUtils.deleteRecursive(file);
								} else if (AppUtils.isMultipage(file)) {
                                    AppUtils.deleteDocument(file);

                                    if (CloudStaticLogic.isCloudEnabled()) {
                                        if (CloudStaticLogic.isRemoteFile(file)) {
                                            CloudStaticLogic.deleteFromCloudAsync(getContext(), file);
                                        }
                                    }
								}
							}
						}

                        // The destination is reindexed for OCR and reported as changed to the
                        // cloud layer after the sources are gone.
                        OcrIndexService.startUpdateFile(getContext(), target.getAbsolutePath());

						AppController.setAutoFocus(false);
						AppController.refreshPreview();
						AppController.hideMain();

						CloudStaticLogic.notifyFileChanged(target);
					} else {
						AppController.setAutoFocus(false);
						// Failure restores the hidden and marked children that performDrop left
						// untouched.
						AbxDraggableGridView.this.resetChildStates();
						AppController.showMessage(StringResources.error_copy_move);
					}

                    AppController.setAdVisible(false);
                } catch (Throwable t) {
                    AppUtils.logError(t);
                }
			}
    	}.execute2();
    }
    
    /**
     * Forwards the highlight rectangle to the drag view when one is set; invalidates the grid
     * either way.
     */
    public void updateDragView(int l, int t, int r, int b, int stroke) {
    	try {
    		if (dragView != null) {
	    		dragView.setHighlightRect(l, t, r, b, stroke);
    		}

	        invalidate();
    	} catch (Throwable th) {
    		AppUtils.logError(th);
    	}
    }

    public final void initAutoScroll() {
    	try {
	    	// Built with this grid, so the scroller reads this instance's scrollHitArea.
	    	autoScroller = new AutoScroller(this);
	    	scrollHitArea = AppUtils.dpToPx(context, 20); 
    	} catch (Throwable t) {
    		AppUtils.logError(t);
    	}
    }

    /**
     * Begins a drag from position, clearing any earlier drop mode and choosing the dragged set
     * through selectionFor.
     */
    public void startDrag(ThumbnailItemView v, int position) {
        try {
            dragTo = -1;
            dragFrom = -1;
            selectedPosition = position;
            draggedItems = selectionFor(position);
            dropAtEnd = false;
            dropTarget = -1;

            // With a null view only the state is recorded; no child is hidden and the drag image
            // is left unchanged.
            if (v != null) {
                v.setPressed(false);
                v.setContentHidden(true, true);

                // Hides every visible child in the dragged set, so a multi-selection disappears as
                // a group.
                for (int a = 0; a < getChildCount(); a++) {
                    ThumbnailItemView item2 = (ThumbnailItemView) getChildAt(a);

                    if (draggedItems.contains(item2.getPosition())) {
                        item2.setPressed(false);
                        item2.setContentHidden(true, true);
                    }
                }

                // Directories drag as the shared folder icon, other items as their own thumbnail
                // bitmap.
                File file1 = new File(v.getTwfFile());

                if (file1.isDirectory()) {
                    dragBitmap = folderIcon;
                } else {
                    dragBitmap = v.getBitmap();
                }

                Bitmap thumbnail = dragBitmap;
                
                if (thumbnail != null) {
                    dragView.setDragBitmap(thumbnail);
                } else {
                    dragView.setDragBitmap(null);
                }

                // Reference comparison: only the folder icon is drawn without a border, so a null
                // bitmap still gets one.
                dragView.setDrawBorder(dragBitmap != folderIcon);
            }
        } catch (Throwable th) {
            AppUtils.logError(th);
        }
    }

    /**
     * Forwarders to AutoScroller that log any error instead of throwing.
     */
    public void startScrollRight() {
        try {
            autoScroller.startScrollRight();    
        } catch (Throwable th) {
            AppUtils.logError(th);
        }
    }

    public void startScrollLeft() {
        try {
            autoScroller.startScrollLeft();
        } catch (Throwable th) {
            AppUtils.logError(th);
        }
    }

    public void stopAutoScroll() {
        try {
            autoScroller.stopScroll();
        } catch (Throwable th) {
            AppUtils.logError(th);
        }
    }

    /**
     * Scroll loop: scheduleScroll posts scheduleRunnable to the handler with a 1ms delay, which
     * runs scrollRunnable on the activity's UI thread. scrollRunnable scrolls one step and
     * reschedules while a direction flag is set. scrollScheduled keeps start calls from launching
     * a second loop, and every flag change happens under lock.
     */
    public class AutoScroller {
        public AbxDraggableGridView grid;
        public boolean scrollScheduled = false;
        /**
         * Bound to the Looper of the thread that constructs the scroller.
         */
        public Handler handler = new Handler();
        public Object lock = new Object();
        public boolean scrollingLeft = false;
        public boolean scrollingRight = false;

        public AutoScroller(AbxDraggableGridView grid) {
            try {
                this.grid = grid;
            } catch (Throwable th) {
                AppUtils.logError(th);
            }
        }

        public Runnable scheduleRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        AppController.getActivity().runOnUiThread(scrollRunnable);
                    } catch (Throwable t) {
                        // Clearing the flag lets a later start call schedule again after a failed
                        // post.
                        scrollScheduled = false;
                    }
                }
            }
        };

        public Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        if (scrollingLeft) {
                            // smoothScrollBy takes a distance and a duration: negative
                            // scrollHitArea for the left flag, positive for the right, with zero
                            // duration.
                            grid.smoothScrollBy(0 - scrollHitArea, 0);
                        } else if (scrollingRight) {
                            grid.smoothScrollBy(scrollHitArea, 0);
                        }

                        // When stopScroll has cleared both flags, the loop ends here and
                        // scrollScheduled returns to false.
                        if (scrollingLeft || scrollingRight) {
                            scheduleScroll();
                        } else {
                            scrollScheduled = false;
                        }
                    } catch (Throwable t) {
                        scrollScheduled = false;
                    }
                }
            }
        };

        public final void scheduleScroll() {
            try {
                scrollScheduled = true;
                handler.postDelayed(scheduleRunnable, 1);          
            } catch (Throwable th) {
                AppUtils.logError(th);
            }
        }

        /**
         * Switching direction mid-loop only flips the flags; the running loop picks up the new
         * direction on its next step.
         */
        public void startScrollRight() {
            try {
                synchronized (lock) {
                    scrollingLeft = false;
                    scrollingRight = true;

                    if (!scrollScheduled) {
                        scheduleScroll();
                    }
                }
            } catch (Throwable th) {
                AppUtils.logError(th);
            }
        }

        public void startScrollLeft() {
            try {
                synchronized (lock) {
                    scrollingLeft = true;
                    scrollingRight = false;

                    if (!scrollScheduled) {
                        scheduleScroll();
                    }
                }
            } catch (Throwable th) {
                AppUtils.logError(th);
            }
        }

        /**
         * Does not cancel posted runnables; the loop stops at its next scrollRunnable run.
         */
        public void stopScroll() {
            try {
                synchronized (lock) {
                    scrollingLeft = false;
                    scrollingRight = false;
                }
            } catch (Throwable th) {
                AppUtils.logError(th);
            }
        }
    }

    /**
     * Restores visible children only: unhides hidden content and clears both gap markers.
     */
    public final void resetChildStates() {
    	try {
    		for (int a=0; a<getChildCount(); a++) {
                ThumbnailItemView child = (ThumbnailItemView) getChildAt(a);
                
                if (child.isContentHidden()) {
                    child.setContentHidden(false, true);
                }

                if (child.isDraggedAfter()) {
                    child.setDraggedAfter(false, false, false);
                }

                if (child.isDraggedBefore()) {
                    child.setDraggedBefore(false, false);
                }   
            }
    	} catch (Throwable th) {
    		AppUtils.logError(th);
    	}
    }
}
