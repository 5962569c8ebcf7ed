/*
 * Backs the file grid. fill builds a listing of Files, with one check state per entry, from one of
 * four sources: search results, a loaded index, a custom-ordered document, or a sorted folder scan
 * with the cloud folders at the head. publish then swaps that listing in under lock. getView binds
 * each File to a recycled ThumbnailItemView and reloads the thumbnail only when the bound entry
 * changed or a rebuild is pending. files, checkedStates and selectedIndices share positions, so
 * insertFile and removeIndexEntry shift all three together.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;
import app.document.SwrdArchive;
import app.document.SwrdIndex;
import app.document2.Document;
import app.res.StringResources;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import search.SearchIndex;
import app.template.CurrentTemplate;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FileGridAdapter extends BaseAdapter {

	public Context context = null;
	public String searchQuery;
	/**
	 * Listed Files. checkedStates holds one Boolean per position, and selectedIndices holds
	 * positions into this list, so any change here must keep both in step.
	 */
	public List files = new ArrayList();
	/**
	 * Selected positions as Integers, in the order they were picked; an entry's place in this list
	 * plus one is the number its item shows.
	 */
	public ArrayList selectedIndices = new ArrayList();
	public List checkedStates = new ArrayList();
	/**
	 * Absolute paths whose thumbnails are queued for a rebuild; getView reloads a listed item
	 * whose path is here and then drops the path.
	 */
	public List pendingPaths = new ArrayList();
	public View.OnClickListener selectionChangedListener = null;
	public View.OnClickListener itemClickListener = null;
	public AbxDraggableGridView gridView = null;

	public int thumbWidth = 0;
	public int columnCount = 3;
	public int displayMode = -1;
	public Typeface typeface;
	/**
	 * Guards files, checkedStates, pendingPaths and the publish swap; background fills, the
	 * UI-thread swap and getCount all take it.
	 */
	public Object lock = new Object();
	/** The number of listings filled, which tells a fill's listing from a later one. */
	public int fills = 0;

	public FileGridAdapter(Context context, GridView gridView, String searchQuery,
			int width, int columns) {
		init(context, gridView, searchQuery, width, columns);
	}

	public void reload(Context context, GridView gridView, String searchQuery) {
		// A reload always resets, so the selection is cleared once the new listing is swapped in.
		fill(context, gridView, searchQuery, true);
	}

	public void fill(Context context, GridView gridView, String searchQuery,
			boolean reset) {
		try {
			// Holding the lock for the whole build keeps two fills from interleaving, and getView
			// and getCount wait until it ends.
			synchronized (lock) {
				this.context = context;
				// A null query throws here before the new listing is built, so the old list stays
				// and the error is only logged.
				this.searchQuery = searchQuery.trim();
				this.gridView = (AbxDraggableGridView) gridView;

				// The listing is built in new lists and swapped in whole by publish.
				List files = new ArrayList();
				List checkedStates = reset ? new ArrayList() : new ArrayList(this.checkedStates);
				String orderPref = AppUtils.getSortBy();
				// Each call builds a new comparator, so a date order gets a fresh cache of
				// modification times on every fill.
				Comparator comp = comparatorFor(orderPref);

				// skip hidden entries and the cloud folders
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						File f = new File(name);

						return (AppUtils.isDocument(f) || new File(dir,
								name).isDirectory())
								&& !(name.equals(".dropbox") 
										|| name.equals(".gdrive"))
								&& !name.startsWith(".");
					}
				};

				// cloud folders come first
				int fileType = 0;
				// Cloud folders only head a plain listing; with any search query they are left
				// out.
				if (AppUtils.isCloudEnabled() 
						&& this.searchQuery.equals("")) {

					if (GDriveStorage.getInstance().showGDriveFolder()) {
						files.add(GDriveStorage.getInstance().getFolder());
						checkedStates.add(new Boolean(false));
						fileType++;
					}
					
					if (DropboxSync.getInstance().shouldShowFolder()) {
						fileType++;
						files.add(DropboxSync.getInstance().getFolder());
						checkedStates.add(new Boolean(false));
					}
				}
				// fileType ends as the count of cloud folders placed at the head, from 0 to 2.
				AppUtils.setQuality(fileType);

				SwrdIndex index = AppUtils.getCurrentIndex();
				Document document = null;
				// The custom-order document is only read when no index file exists.
				if (!AppUtils.getIndexFile().exists()) {
					document = AppUtils.getIndexOrNull();
				}
				if (AppUtils.getCurrentFolder().equals(".search")) {
					// An empty query in the search folder yields an empty listing.
					if (!this.searchQuery.isEmpty()) {
						List results = SearchIndex.getInstance(this.context.getApplicationContext()).search(this.searchQuery);
						if (CurrentTemplate.current.getMode() == 2) {
							// exclude files inside the cloud folders
							List filtered = new ArrayList();
							for (File f: (List<File>) results) {
								String relativeFolder = AppUtils.getRelativeFolder(f);
								if (!relativeFolder.startsWith(".gdrive") 
										&& !relativeFolder.startsWith(".dropbox")) {
									filtered.add(f);
								}
							}
							results = filtered;
						}
						// Results are shown by name descending with directories first, and entries
						// whose file no longer exists are skipped.
						Collections.sort(results, nameDescComparator);
						for (File f: (List<File>) results) {
							if (f.exists()) {
								files.add(f);
								checkedStates.add(new Boolean(false));
							}
						}
					}
				} else if (index != null) {
					// The index branch keeps the index's own order and does no sorting.
					index.loadIndex();
					ArrayList indexFiles = index.getFiles();
					for (int i = 0; i < indexFiles.size(); i++) {
						File file = (File) indexFiles.get(i);
						files.add(file);
						checkedStates.add(new Boolean(false));
					}
				} else if (document != null && orderPref.equals("Custom")) {
					String root = AppUtils.getDocumentsFolder(true);
					document.loadFromFile();

					// actions sums what the three calls return; for example, 2 imported pages plus
					// 1 removed missing page gives 3, so the document is saved, while 0 leaves the
					// file untouched.
					int actions = document.importPages(root);
					actions += document.removeDuplicates();
					actions += document.removeMissingPages();
					if (actions > 0) {
						document.save();
					}
					// Page names are resolved against the documents root and kept in document
					// order.
					for (String page: (List<String>) document.getPages()) {
						files.add(new File(root, page));
						checkedStates.add(new Boolean(false));
					}
				} else {

					List files_all = new ArrayList();

					File docFolder = new File(
							AppUtils.getDocumentsDir());
					// A missing documents folder leaves the scan empty rather than failing.
					if (docFolder.exists() && docFolder.isDirectory()) {
						files_all.addAll(Arrays.asList(AppUtils
								.nonNullFiles(docFolder
										.listFiles(filter))));
					}
					// With cloud on, the account folder's entries are merged in before the single
					// sort, so entries from both sources interleave by the chosen order.
					if (CloudStaticLogic.isCloudEnabled()) {
						docFolder = new File(CloudStaticLogic.getAccountName());
						Log.d("ADA", "reFill: from " + docFolder.getAbsolutePath());
						files_all.addAll(Arrays.asList(AppUtils
								.nonNullFiles(docFolder
										.listFiles(filter))));
					}
					Collections.sort(files_all, comp);
					for (Object f : files_all) {
						files.add((File) f);
						checkedStates.add(new Boolean(false));
					}
				}
				// Off the UI thread the swap is only posted here, so the lists are not yet
				// replaced when fill returns.
				publish(files, checkedStates, reset);
			}
		} catch (Throwable err) {
			// Any failure, including a grid that is not an AbxDraggableGridView, is logged, and
			// the previous listing stays because publish is never reached.
			AppUtils.logError(err);
		}
	}

	/**
	 * Swaps a filled listing in. Off the UI thread the swap waits for the UI thread, which then
	 * notifies the grid, so the grid never lays out a list that is half filled or shorter than
	 * the count it knows. A later fill's listing wins over a swap still waiting.
	 */
	public void publish(List newFiles, List newStates, boolean reset) {
		// fill is this call's ticket. For example, two background fills take tickets 1 and 2; the
		// first swap then finds fills == 2 and returns, so only the newer listing lands.
		int fill = ++fills;
		Runnable swap = () -> {
			synchronized (lock) {
				if (fill != fills)
					return;
				files.clear();
				files.addAll(newFiles);
				checkedStates.clear();
				checkedStates.addAll(newStates);
				if (reset)
					selectedIndices.clear();
			}
		};
		// On the UI thread the swap happens at once and the grid is not notified, so the caller
		// must call notifyDataSetChanged.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			swap.run();
		} else {
			new Handler(Looper.getMainLooper()).post(() -> {
				swap.run();
				notifyDataSetChanged();
			});
		}
	}

	public void attach(Context ctxt, GridView layout) {
		this.context = ctxt;
		this.gridView = (AbxDraggableGridView) layout;
	}

	/**
	 * Drops the context, the grid and the listeners; until attach runs again, getView returns null
	 * and selection changes reach no listener.
	 */
	public void closeCursor() {
		this.context = null;
		this.gridView = null;
		this.selectionChangedListener = null;
		this.itemClickListener = null;
	}

	/**
	 * Only on-screen children are checked, and the first one whose getTwfFile equals path reloads
	 * its thumbnail.
	 */
	public void refreshItem(String path) {
		try {
			int childCount = gridView.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View view = gridView.getChildAt(i);
				if (view instanceof ThumbnailItemView) {
					ThumbnailItemView novaCell = (ThumbnailItemView) view;
					boolean match = novaCell.getTwfFile().equals(path);
					if (match) {
						novaCell.reloadThumbnail();
						return;
					}
				}
			}
		} catch (Throwable err) {
			AppUtils.logError(err);
		}
	}

	/**
	 * Rebuilds checkedStates with one entry per listed file; special folders are never selected,
	 * and the other files are numbered in listing order.
	 */
	public void selectAllFiles() {
		try {
			selectedIndices.clear();
			checkedStates.clear();
			for (int i = 0; i < files.size(); i++) {
				if (!AppUtils.isSpecialFolder((File) files.get(i))) {
					selectedIndices.add(new Integer(i));
					checkedStates.add(true);
				} else {
					checkedStates.add(false);
				}
			}
		} catch (Throwable err) {
			AppUtils.logError(err);
		}
	}

	/**
	 * Matches by File equality and keeps the existing selection. Newly matched positions are
	 * appended in listing order, and checkedStates must already be as long as files.
	 */
	public void selectFiles(List files) {
		try {
			for (int i = 0; i < this.files.size(); i++) {
				if (files.contains(this.files.get(i))) {
					checkedStates.set(i, true);
					if (!selectedIndices.contains(new Integer(i))) {
						selectedIndices.add(new Integer(i));
					}
				}
			}
		} catch (Throwable err) {
			AppUtils.logError(err);
		}
	}

	public void setGridSize(int _thumbWidth, int _columnCount) {
		this.thumbWidth = _thumbWidth;
		this.columnCount = _columnCount;
	}

	/**
	 * A null path is ignored; otherwise that one file is added to the selection.
	 */
	public void setSelectedPath(String imagePath) {
		if (imagePath != null) {
			try {
				List fileList = new ArrayList();
				fileList.add(new File(imagePath));
				selectFiles(fileList);
			} catch (Throwable err) {
				AppUtils.logError(err);
			}
		}
	}

	public void setOnSelectionChangedListener(View.OnClickListener listener) {
		this.selectionChangedListener = listener;
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * Every child is cast to ThumbnailItemView; each shows its pick number if it is selected and a
	 * checkbox otherwise.
	 */
	public final void updateSelectionNumbers() {
		if (gridView == null) {
			return;
		}
		for (int i = 0; i < gridView.getChildCount(); i++) {
			ThumbnailItemView entry = (ThumbnailItemView) gridView.getChildAt(i);
			if (entry != null) {
				int number = getSelectionNumber(entry.getPosition());
				if (number > 0)
					entry.showLabel(number + "");
				else {
					entry.showCheckBox();
				}
			}
		}
		gridView.invalidate();
	}

	/**
	 * Keeps checkedStates at its current length and only resets each entry to false.
	 */
	public void clearSelection() {
		try {
			selectedIndices.clear();
			for (int i = 0; i < checkedStates.size(); i++) {
				checkedStates.set(i, false);
			}
		} catch (Throwable err) {
			AppUtils.logError(err);
		}
	}

	/**
	 * Maps selected positions to Files in pick order, then checks them, descending into folders.
	 */
	public boolean containsSelectedOfType(AppUtils.FileLocation fl) {
		// first get all selected files
		List selected = new ArrayList();
		for (int i = 0; i < selectedIndices.size(); i++) {
			selected.add(files.get(((Integer) selectedIndices.get(i))
					.intValue()));
		}
		return containsOfType(selected, fl);
	}

	/**
	 * Recursive: a directory matches if it, or anything below it, has the location. The method
	 * returns on the first match and gives false for an empty list.
	 */
	public boolean containsOfType(List list, AppUtils.FileLocation fl) {
		for (Object obj: list) {
			File f = (File) obj;
			if (AppUtils.getFileLocation(f) == fl) {
				return true;
			}
			if (f.isDirectory()) {
				List files = new ArrayList();
				for (File f2: AppUtils.nonNullFiles(f.listFiles())) {
					files.add(f2);
				}
				if (containsOfType(files, fl)) {
					return true;
				}
			} else if (AppUtils.getFileLocation(f) == fl) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each path is queued once. A .swrd path that no longer exists but has a getTwf2File
	 * counterpart is queued without a thumbnail request; any other file under the documents folder
	 * gets getSmallThumb(file, true).
	 */
	public void addPendingPath(String path) {
		try {
			if (!pendingPaths.contains(path)) {
				pendingPaths.add(path);
				File file = new File(path);
				if ((!path.toLowerCase(Locale.US).endsWith(".swrd")) || file.exists()
						|| !AppUtils.getTwf2File(file).exists()) {
					if (file.getAbsolutePath().startsWith(AppUtils.getDocumentsFolder(false))) {
						AppUtils.getSmallThumb(file, true);
					}
				}
			}
		} catch (Throwable err) {
			AppUtils.logError(err);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List getCheckedStates() {
		return this.checkedStates;
	}

	/**
	 * Empties the listing, the selection and the queued thumbnail paths. The caller notifies the
	 * grid afterwards.
	 */
	public void clear() {
		synchronized (lock) {
			files.clear();
			checkedStates.clear();
			selectedIndices.clear();
			pendingPaths.clear();
		}
	}

	/**
	 * Drops the queued thumbnail rebuilds. The grid, the context and the listeners stay, since
	 * the adapter may already be attached to a newer activity.
	 */
	public void releaseCursor() {
		synchronized (lock) {
			pendingPaths.clear();
		}
	}

	/** The comparator of a sort order preference; name ascending for any other value. */
	public Comparator comparatorFor(String orderPref) {
		if (orderPref.equals("NameDesc")) {
			return nameDescComparator;
		} else if (orderPref.equals("DateDesc")) {
			return createDateComparator(true);
		} else if (orderPref.equals("Date")) {
			return createDateComparator(false);
		}
		return nameAscComparator;
	}

	/**
	 * Adds a file to the listing at the place the current sort order gives it, after the cloud
	 * folders. Returns its position, or -1 when it cannot be added. A file already listed keeps
	 * its place.
	 */
	public int insertFile(File file) {
		try {
			synchronized (lock) {
				int index = files.indexOf(file);
				if (index >= 0) {
					return index;
				}
				String orderPref = AppUtils.getSortBy();
				Comparator comp = comparatorFor(orderPref);
				index = files.size();
				// Custom order and search results have no sort rule, so the file goes last.
				if (!orderPref.equals("Custom") && !AppUtils.getCurrentFolder().equals(".search")) {
					// Linear scan: the file goes before the first non-special entry that sorts
					// after it, or else at the end. Special folders are skipped, so the cloud
					// folders stay at the head.
					for (int i = 0; i < files.size(); i++) {
						File f = (File) files.get(i);
						if (f != null && AppUtils.isSpecialFolder(f)) {
							continue;
						}
						if (comp.compare(file, f) < 0) {
							index = i;
							break;
						}
					}
				}
				files.add(index, file);
				checkedStates.add(index, new Boolean(false));
				// selected positions at or after the new entry move one place on
				for (int i = 0; i < selectedIndices.size(); i++) {
					int pos = ((Integer) selectedIndices.get(i)).intValue();
					if (pos >= index) {
						selectedIndices.set(i, new Integer(pos + 1));
					}
				}
				return index;
			}
		} catch (Throwable err) {
			AppUtils.logError(err);
		}
		return -1;
	}

	/**
	 * Removes the listed entry of the given path, with its check state. Selected positions after
	 * it move one place back. A path that is not listed changes nothing.
	 */
	public void removeIndexEntry(String path) {
		try {
			synchronized (lock) {
				int index = indexOfPath(path);
				if (index < 0) {
					return;
				}
				files.remove(index);
				if (index < checkedStates.size()) {
					checkedStates.remove(index);
				}
				// remove(Object) drops the entry equal to index, not the element at that slot; for
				// example, a selection of [1, 4, 6] with 4 removed becomes [1, 5].
				selectedIndices.remove(new Integer(index));
				for (int i = 0; i < selectedIndices.size(); i++) {
					int pos = ((Integer) selectedIndices.get(i)).intValue();
					if (pos > index) {
						selectedIndices.set(i, new Integer(pos - 1));
					}
				}
				// A queued rebuild for the removed path is dropped as well.
				pendingPaths.remove(path);
			}
		} catch (Throwable err) {
			AppUtils.logError(err);
		}
	}

	/**
	 * The selected positions in the order they were picked, as a copy.
	 */
	public List getPositionState() {
		synchronized (lock) {
			return new ArrayList(selectedIndices);
		}
	}

	/**
	 * The folder this listing shows, relative to the documents folder.
	 */
	public String getFolderState() {
		return AppUtils.getCurrentFolder();
	}

	/**
	 * Mode of the item picker the app was started as (-1 none, 0 files, 1 images). Bound items
	 * are rebuilt when it changes.
	 */
	public void setDisplayMode(int mode) {
		if (this.displayMode != mode) {
			this.displayMode = mode;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		synchronized (lock) {
			return this.files.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (lock) {
			return this.files.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View parent, ViewGroup group) {
		try {
			synchronized (lock) {
				// After closeCursor, views are null until attach restores the context and the
				// grid.
				if (context == null)
					return null;
				if (gridView == null)
					return null;
				File file = (File) files.get(position);

				FileEntry entry;
				if (file == null)
					entry = new FileEntry();
				else {
					entry = new FileEntry(file);
				}
				context.getResources().getString(StringResources.page);

				int width = getThumbWidth();
				int height = getItemHeight();
				ThumbnailItemView item;

				// parent here is the recycled view, and it is null when the grid has none to
				// offer.
				if (parent == null) {
					// only create a new view when needed, else recycle the
					// existing one
					item = new ThumbnailItemView(context);
					item.setLayoutParams(new AbsListView.LayoutParams(width,
							height));
				} else {
					item = (ThumbnailItemView) parent;
					item.recycle(entry);

					// Returns early only when the recycled item already shows the same entry, no
					// rebuild is pending for it, and its mark matches the check state; otherwise
					// the item is fully rebound.
					if (item.getTag() != null && item.getTag().equals(entry)) {
						// if the item is the same, no need to reload, just
						// return the parent
						if (!pendingPaths.contains(entry.getPath())
								&& item.isMarked() == ((Boolean) checkedStates
										.get(position)).booleanValue()) {
							return parent;
						}
					}
				}

				AbsListView.LayoutParams params = (AbsListView.LayoutParams) item
						.getLayoutParams();
				// For example, thumbWidth 200 gives a height of 252; the last item gets bottom
				// padding of 252 and a height of 504, which leaves blank space below the final
				// row.
				if (position == files.size() - 1) {
					// add padding for the last item, increase height
					item.setPadding(0, 0, 0, height);
					params.height = height + height;
				} else {
					item.setPadding(0, 0, 0, 0);
					params.height = height;
				}
				item.setLayoutParams(params);
				// Listeners are cleared before setChecked, so binding the state cannot fire a
				// listener tied to an earlier position.
				item.setOnCheckedChangeListener(null);
				item.setOnClickListener(null);

				item.setTwoLineTitle(false, typeface);
				item.setImageScale(ImageView.ScaleType.CENTER_INSIDE);

				// Compares against the tag from the previous bind, before it is replaced below.
				boolean sameString = (item.getTag() != null) ? (item.getTag()
						.equals(entry)) : false;

				// A hidden grid stores no tag, so the next visible bind counts as new and reloads.
				if (gridView.getVisibility() == View.VISIBLE) {
					item.setTag(entry);
				} else {
					item.setTag(null);
				}

				item.setPosition(position);

				Boolean checked = (Boolean) checkedStates.get(position);
				item.setChecked(checked.booleanValue());
				// checked items show their selection number
				if (!checked) {
					item.showCheckBox();
				} else {
					if (selectedIndices.size() > 0) {
						int num = getSelectionNumber(position);
						item.showLabel(num + "");
					}
				}

				item.setIndicatorsVisible(false);
				item.setCloudNoSyncVisible(false);
				item.setCloudQueueVisible(false);

				if (gridView.getVisibility() == View.VISIBLE) {

					if (!sameString) {
						item.startFade();
					} else {
						item.cancelFade();
					}

					// The thumbnail and labels reload for a new entry or a pending rebuild; an
					// unchanged entry keeps what it already shows.
					if (!sameString || pendingPaths.contains(file.getAbsolutePath())) {
						item.setPageNumber(position + 1);
						item.setTitleAndDate("", "", false, false);
						item.setFilesNo("");

						if (file.getName().equals(".gdrive") ) {
							item.loadThumbnail(file.getAbsolutePath(), width,  height);
						} else if (file.getName().equals(".dropbox")) {
							item.loadThumbnail(file.getAbsolutePath(), width,  height);
						} else {
							item.loadThumbnail(file.getAbsolutePath(), width,  height);
						}
					
						item.hideSelectedLayout();
					}
									try{
										// The pending path is consumed only on a visible bind, so
										// a hidden bind leaves the rebuild queued.
										if (pendingPaths.contains(file.getAbsolutePath())) {
											pendingPaths.remove(file.getAbsolutePath());
										}
									} catch (Throwable err) {}
				} else {
					// not visible, reset the item
					item.reset();
					item.setFilesNo("");
						if (gridView.getVisibility() != View.VISIBLE) {
							AppUtils.setAlpha(item, 0.0f);
						}
				}
				item.setThumbPosition(true);

				// hide the content of items that are being dragged
				if (gridView.getDraggedItems().contains(position)) {
					item.setContentHidden(true, false);
				}

				final ThumbnailItemView finalItem = item;
				item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The listener reports the position of this bind; each bind installs fresh
						// listeners, so a recycled item never reports an old position.
						setCheckedInternal(finalItem, position, isChecked);
						AppController.resetMain();
					}
				});
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fireClickListener(finalItem, position);
					}
				});
				item.setFocusable(false);
				item.setFocusableInTouchMode(false);
				return item;
			}
		} catch (Exception err) {
			AppUtils.reportThrowable(context, err);
			return null;
		}
	}

	public final int getSelectionNumber(int position) {
		// returns 0 if not selected, otherwise a one based number
		for (int i = 0; i < selectedIndices.size(); i++) {
			if (((Integer) selectedIndices.get(i)).intValue() == position) {
				return i + 1;
			}
		}
		return 0;
	}

	public ArrayList getSelectedIndices() {
		return selectedIndices;
	}

	public int getItemHeight() {
		// For example, a width of 100 gives a height of 126.
		return (int) (thumbWidth * 1.26f);
	}

	public int getThumbWidth() {
		return this.thumbWidth;
	}

	/**
	 * For a .swrd path that is not listed as is, this falls back to its getTwf2File counterpart;
	 * any other miss returns -1.
	 */
	public int indexOf(File file) {
		int index = -1;

		synchronized (lock) {
			index = files.indexOf(file);
		}
		if (index == -1) {
			if (file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".swrd")) {
				synchronized (lock) {
					index = files.indexOf(AppUtils.getTwf2File(file));
				}
				return index;
			}
		}
		return index;
	}

	public int indexOfPath(String path) {
		synchronized (lock) {
			for (int i = 0; i < files.size(); i++) {
				File f = (File) files.get(i);
				if (f == null) {
					return -1;
				}
				if (files.get(i) != null) {
					if (((File) files.get(i)).getAbsolutePath().equals(path)) {
						return i;
					}
				}
			}
			return -1;
		}
	}

	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public File getFile(int index) {
		synchronized (lock) {
			if (index < 0 || index >= files.size())
				return null;
			return (File) files.get(index);
		}
	}

	public String getSearchQuery() {
		return this.searchQuery;
	}

	/**
	 * Returns the live list; callers that change it must keep checkedStates and selectedIndices in
	 * step.
	 */
	public List getItems() {
		return this.files;
	}

	/**
	 * Recursive: hidden directories are skipped, and each multipage document is replaced by the
	 * pages its archive lists; files of other kinds are left out.
	 */
	public final List collectFiles(File parent) {
		List content = new ArrayList();
		for (File child : AppUtils.nonNullFiles(parent.listFiles()))
			if (AppUtils.isTwfFile(child))
				content.add(child);
			else if (AppUtils.isMultipage(child))
				content.addAll(collectSwrdFiles(child));
			else if (child.isDirectory()
					&& child.getName().startsWith(".") == false)
				content.addAll(collectFiles(child));
		return content;
	}

	/**
	 * Expands the archive and reads swrd_index.txt from the expanded folder; if expansion returns
	 * null, the list is empty.
	 */
	public List collectSwrdFiles(File parent) {
		List content = new ArrayList();
		SwrdArchive archive = new SwrdArchive(parent);
		File tempFolder = archive.expandArchive();
		if (tempFolder != null) {
			SwrdIndex index = new SwrdIndex(new File(tempFolder,
					"swrd_index.txt"));
			content.addAll(index.getFiles());
		}
		return content;
	}

	public List getSelection() {
		return this.selectedIndices;
	}

	public List getSelectedFiles() {
		return getSelectedFiles(true);
	}

	/**
	 * true keeps pick order and false keeps listing order; for example, a selection of [5, 2]
	 * gives files 5 then 2 with true, and 2 then 5 with false.
	 */
	public List getSelectedFiles(boolean onlyTwf2) {
		List selected = new ArrayList();
		if (onlyTwf2) {
			for (int i = 0; i < selectedIndices.size(); i++) {
				selected.add(files.get(((Integer) selectedIndices.get(i))
						.intValue()));
			}
		} else {
			for (int i = 0; i < files.size(); i++) {
				if (selectedIndices.contains(i))
					selected.add(files.get(i));
			}
		}
		return selected;
	}

	/**
	 * Selected entries in pick order, with multipage documents expanded to their pages and folders
	 * searched recursively; entries that match none of these are dropped.
	 */
	public List getExpandedSelectedFiles() {
		List selected = new ArrayList();
		for (int i = 0; i < selectedIndices.size(); i++) {
			File file = (File) files.get(((Integer) selectedIndices.get(i)));
			if (AppUtils.isTwfFile(file)
					|| CloudStaticLogic.isDownloadable(file)) {
				selected.add(file);
			} else if (AppUtils.isMultipage(file))
				selected.addAll(collectSwrdFiles(file));
			else if (file.isDirectory()) {
				selected.addAll(collectFiles(file));
			}
		}
		return selected;
	}

	/**
	 * Errors are logged, so construction finishes even if the typeface lookup or the first fill
	 * fails.
	 */
	public final void init(Context ctxt, GridView layout, String searchQuery,
			int width, int columnCount) {
		try {
			typeface = AppUtils.getTypeface(ctxt, "sansserif", false, false);
			this.thumbWidth = width;
			this.columnCount = columnCount;
			reload(ctxt, layout, searchQuery);
		} catch (Exception err) {
			AppUtils.logError(err);
		}
	}

	public boolean isChecked(int position) {
		// Out-of-range positions read as unchecked.
		if (position < 0 || position >= checkedStates.size()) {
			return false;
		}
		Object isChecked = checkedStates.get(position);
		return ((Boolean) isChecked).booleanValue();
	}

	public final void setCheckedInternal(ThumbnailItemView item, int position,
			boolean isChecked) {
		synchronized (lock) {
			if (checkedStates != null
					&& checkedStates.size() - 1 >= position) {
				checkedStates.set(position, new Boolean(isChecked));
			}
			if (checkedStates != null
					&& checkedStates.size() - 1 < position) {
				// add missing entries up to the position
				for (int i = checkedStates.size(); i <= position; i++) {
					// For example, with size 3 and position 5 checked, this appends false, false,
					// true, so checkedStates reaches 6 entries.
					checkedStates.add(new Boolean(i == position
							&& isChecked == true));
				}
			}
			Integer changedItem = new Integer(position);
			// A null item updates only the check state; the selection, the numbering and the
			// listener are left alone.
			if (item == null) {
				return;
			}
			if (!isChecked && selectedIndices.contains(changedItem)) {
				selectedIndices.remove(changedItem);
			} else if (isChecked && !selectedIndices.contains(changedItem))
				selectedIndices.add(changedItem);
			// The listener is called with a null view, so it has to read the selection from the
			// adapter.
			updateSelectionNumbers();
			if (this.selectionChangedListener != null)
				selectionChangedListener.onClick(null);
		}
	}

	public final void fireClickListener(ThumbnailItemView item, int position) {
		if (item == null)
			return;

		if (itemClickListener != null) {
			itemClickListener.onClick(item);
		}
	}

	/**
	 * What an item shows is identified by path plus modification time, so an edited file at the
	 * same path counts as new and reloads.
	 */
	public class FileEntry {
		public String path = "";
		public long lastModified = 0;

		public FileEntry() {
		}

		public FileEntry(File file) {
			try {
				this.path = file.getAbsolutePath();
				this.lastModified = AppUtils.getLastModified(file);

			} catch (Throwable err) {
				AppUtils.logError(err);
			}
		}

		public String getPath() {
			return this.path;
		}

		@Override
		public boolean equals(Object o) {
			FileEntry mw = (FileEntry) o;
			// With cloud enabled, no two entries are equal, so getView rebinds and reloads every
			// item.
			if (CloudStaticLogic.isCloudEnabled()) {
				return false;
			}
			return (mw.path.equals(this.path)) && mw.lastModified == lastModified;
		}

		@Override
		public String toString() {
			return this.path;
		}
	}

	/**
	 * Nulls come first, then directories before files, then names compared case-insensitively.
	 */
	public static Comparator nameAscComparator = new Comparator() {
		public int compare(Object arg1, Object arg2) {
			return compareFiles((File) arg1, (File) arg2);
		}

		private int compareFiles(File f1, File f2) {
			if (f1 == null && f2 == null) {
				return 0;
			} else if (f1 == null) {
				return -1;
			} else if (f2 == null) {
				return 1;
			}

			if (f1.isDirectory() && f2.isDirectory() == false)
				return -1;
			if (f1.isDirectory() == false && f2.isDirectory())
				return 1;

			return f1.getName().toLowerCase()
					.compareTo(f2.getName().toLowerCase());
		}
	};

	/**
	 * Same as ascending but with names reversed; directories still come before files.
	 */
	public static Comparator nameDescComparator = new Comparator() {
		public int compare(Object arg1, Object arg2) {
			return compareFiles((File) arg1, (File) arg2);
		}

		private int compareFiles(File f1, File f2) {
			if (f1 == null && f2 == null) {
				return 0;
			} else if (f1 == null) {
				return -1;
			} else if (f2 == null) {
				return 1;
			}

			if (f1.isDirectory() && f2.isDirectory() == false)
				return -1;
			if (f1.isDirectory() == false && f2.isDirectory())
				return 1;

			return f2.getName().toLowerCase()
					.compareTo(f1.getName().toLowerCase());
		}
	};

	public static Comparator createDateComparator(final boolean lastFirst) {
		// Caches each File's value for the comparator's lifetime, so each file is looked up once
		// per sort.
		final HashMap cachedLastModified = new HashMap();
		return new Comparator() {
			public int compare(Object arg1, Object arg2) {
				return compareFiles((File) arg1, (File) arg2);
			}

			private int compareFiles(File f1, File f2) {
				if (f1 == null && f2 == null) {
					return 0;
				} else if (f1 == null) {
					return -1;
				} else if (f2 == null) {
					return 1;
				}

				if (f1.isDirectory() && f2.isDirectory() == false)
					return -1;
				if (f1.isDirectory() == false && f2.isDirectory())
					return 1;

				long modif1 = 0;
				if (cachedLastModified.containsKey(f1)) {
					modif1 = (Long) cachedLastModified.get(f1);
				} else {
					// Downloadable cloud files are ordered by what getRemoteSize returns instead
					// of by a local timestamp.
					if (CloudStaticLogic.isDownloadable(f1)) {
						modif1 = CloudStaticLogic.getRemoteSize(f1);
					} else {
						modif1 = f1.lastModified();
					}
					cachedLastModified.put(f1, modif1);
				}
				long modif2 = 0;
				if (cachedLastModified.containsKey(f2)) {
					modif2 = (Long) cachedLastModified.get(f2);
				} else {
					if (CloudStaticLogic.isDownloadable(f2)) {
						modif2 = CloudStaticLogic.getRemoteSize(f2);
					} else {
						modif2 = f2.lastModified();
					}
					cachedLastModified.put(f2, modif2);
				}

				// Negating both values reverses the order without changing the comparisons below.
				if (!lastFirst) {
					modif1 = -modif1;
					modif2 = -modif2;
				}

				if (modif2 > modif1)
					return -1;
				if (modif2 < modif1)
					return 1;

				return 0;
			}
		};
	}
}
