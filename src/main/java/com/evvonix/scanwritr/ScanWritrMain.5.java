package com.evvonix.scanwritr;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import app.choice.ChoiceDialog;
import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;
import app.document.SwrdArchive;
import app.document.SwrdIndex;
import app.res.IdRes;
import app.res.StringResources;
import app.result.ResultDispatcher;
import app.scan.core.AdManager;
import app.scan.core.BackgroundTask;
import app.scan.core.DebugLog;
import app.scan.core.DocumentEnhanceState;
import app.scan.core.TempFileCleaner;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ScanWritrMain extends AppCompatActivity implements ResultDispatcher.ResultListener, ChoiceDialog.ChoiceListener {
	public static ArrayList pendingFiles2 = new ArrayList<>();
	public static boolean clipboardCut = false;
	public static String dropboxFolderName = ".dropbox";

	public static Object lock = new Object();
	public File currentFile;
	public Bitmap backgroundBitmap;
	public String currentImagePath = null;
	public Snackbar snackbar;
	public String driveAccessToken;
	public AbxViewFlipper viewFlipper;
	public LinearLayout mainLayout;
	public Button actionButton;
	public AbxDraggableGridView gridView;
	public AbxDragView dragView;
	public androidx.appcompat.app.a_2 actionBar;
	public DebugLog progressTracker = new DebugLog();
	public androidx.appcompat.app.b_2 drawerToggle;
	public int selectedCount;
	public Integer connectionStatus = 0;
	public int columnCount = 0;
	public boolean adsEnabled = false;
	public boolean loading = false;
	public boolean dateHeaderMode = false;
	public int selectedPosition = -1;
	public androidx.appcompat.app.c_2 sortDialog = null;
	public Dialog progressDialog = null;
	public boolean busyFlag = false;
	public AdView adView = null;
	public AdLayout adLayout = null;
	public LinearLayout adContainer2 = null;
	public BroadcastReceiver storageReceiver = null;
	public MenuItem deleteMenuItem = null;
	public MenuItem cloudMenuItem = null;
	public PopupWindow popupWindow = null;
	public MenuItem deleteLocalMenuItem = null;
	public TextView titleView = null;
	public boolean batchMode = false;
	public File batchDir = null;
	public boolean batchPending = false;
	public int cloudStatusIndex = 0;
	public String currentFolderPath = null;
	/**
	 * Returns true whenever the action is VIEW, EDIT or SEND, even when only the error toast is
	 * shown; false means the intent was left unhandled.
	 */
	public final boolean handleViewIntent(Intent intent) {
		String action = intent.getAction();
		String path = intent.getData().toString();
		String ext = AppUtils.getExtension(path);
		// contains() compares with equals, so the extension must match one of these lowercase
		// entries exactly.
		List<String> nonImageList = Arrays.asList(new String[]{"pdf", "odf", "odt", "ods", "xls", "xlsx", "doc", "docx", "rtf", "ppt", "pptx", "csv", "svg", "odp", "hwp", "pages", "numbers", "key"});
		if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_SEND.equals(action)) {
			if (!path.equals("") && nonImageList.contains(ext)) {
				startDocumentConvert(path, ext);
			} else {
				Toast.makeText(getApplicationContext(), StringResources.error_unable_to_open_document, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return false;
	}

	/**
	 * Shows progress and hides the grid until the archive is loaded. Both branches of
	 * onArchiveLoaded end the progress.
	 */
	public void openDocumentAsync(final String path, final boolean dirty, final boolean openEditor) {
		showProgress(true);
		gridView.setVisibility(View.INVISIBLE);
		ActivityHolder.setOutputFile(new File(path));
		new BackgroundTask() {
			@Override
			public Object doInBackground(Object[] args) {
				return loadArchive((String[])args);
			}

			@Override
			public void onResult(Object result) {
				SwrdArchive archive = (SwrdArchive)result;
				onArchiveLoaded(archive);
			}

			public SwrdArchive loadArchive(String... params) {
				try {
					String path = params[0];
					ScanWritrMain.setTempFile(ScanWritrMain.this, new File(path));
					File tempFile = ScanWritrMain.getLastSavedFile(ScanWritrMain.this);
					// Loading goes ahead only if the last saved file exists. Otherwise null is
					// returned and the failure branch runs.
					if(tempFile.exists()) {
						ScanWritrMain.setRestoring(ScanWritrMain.this, false);

						SwrdArchive archive = new SwrdArchive(ScanWritrMain.getLastSavedFile(ScanWritrMain.this));
						archive.setDirty(dirty);
						File expandedDir = archive.expandArchive();
						// A failed expansion also yields null, so the caller shows the extract
						// error.
						return expandedDir == null ? null : archive;
					}
				} catch(Exception e) {
					AppUtils.logError(e);
				}
				return null;
			}

			public void onArchiveLoaded(SwrdArchive archive) {
				showProgress(false);
				if (archive != null) {
					File expandedDir = archive.getExpandedDir();
					try {
						ScanWritrMain.setOverwriteFlag(ScanWritrMain.this, true);
						ScanWritrMain.setCurrentFile(ScanWritrMain.this, null);
						String relFolder = AppUtils.getRelativePath(expandedDir, true);
						ScanWritrMain.showError(ScanWritrMain.this, AppUtils.getBaseName(new File(path)));
						AppUtils.setFolder(relFolder);
						CloudStaticLogic.setProvider(null);
						AppUtils.pageIndex.reload(getApplicationContext(), getFileGrid(ScanWritrMain.this), getSearchQuery(ScanWritrMain.this));
						List<File> files = archive.getEntries();
						Log.d("ScanWritrMain", "onPostExecute: files " + files.size());
						dismissSnackbar();
						if(files.size() > 0) {
							setBusy(ScanWritrMain.this, true);
							// The first entry is looked up by name in the documents directory, not
							// at the path the archive reports.
							File first = new File(AppUtils.getDocumentsDir(), files.get(0).getName());
							Log.d("ScanWritrMain", "onPostExecute: opening " + first.getAbsolutePath());
							openDocumentEditor(first.getAbsolutePath(), openEditor);
						} else {
							AppUtils.pageIndex.notifyDataSetChanged();
							refreshGalleryOnly(false);
						}
						// After a dirty archive has been expanded, its archive file is deleted.
						if(archive.getDirty()) {
							File file = archive.getFile();
							if (file.exists()) {
								file.delete();
							}
						}
					} catch(Exception e) {
						AppUtils.logError(e);
					}
				} else {
					// Undoes the busy, overwrite and temp-file state set before loading, and makes
					// the grid visible again, since it was hidden at the start.
					showSnackbar(getString(StringResources.error_extract_swrd));
					ScanWritrMain.setBusy(ScanWritrMain.this, false);
					ScanWritrMain.setOverwriteFlag(ScanWritrMain.this, false);
					ScanWritrMain.setTempFile(ScanWritrMain.this, null);
					getFileGrid(ScanWritrMain.this).setVisibility(View.VISIBLE);
					refreshGalleryOnly(false);
				}
			}
		}.execute2(new String[]{path});
	}

	public final void updateMenuVisibility(View view) {
		boolean cloudFound = false;
		boolean cloudNotFound = false;
		boolean folderFound = false;
		selectedCount = 0;
		boolean hasClipboard = pendingFiles2.size() > 0;
		boolean cloudEnabled = CloudStaticLogic.isCloudEnabled();
		if (AppUtils.pageIndex != null) {
			selectedCount = AppUtils.pageIndex.getSelectedFiles().size();
			if(selectedCount > 0) {
				cloudFound = true;
				cloudNotFound = true;
			}
			// cloudFound: download allowed, cloudNotFound: upload allowed
			for(int i = 0; i < selectedCount; i++) {
				File file = (File) AppUtils.pageIndex.getSelectedFiles().get(i);
				if(file.isDirectory()) {
					folderFound = true;
				} else {
					CloudStaticLogic.getCloudSize(file);
					if(CloudStaticLogic.isRemoteFile(file)) {
						cloudFound = false;
					} else if(!CloudStaticLogic.isDownloadable(file)) {
						cloudFound = false;
						continue;
					}
					cloudNotFound = false;
				}
			}
		}

		boolean selectionEnabled = selectedCount > 0;
		setButtonEnabledState(view.findViewById(IdRes.menu_add_new_folder), !batchMode);
		setButtonEnabledState(view.findViewById(IdRes.menu_copy), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_cut), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_sort_by), !batchMode);
		setButtonEnabledState(view.findViewById(IdRes.menu_share), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_email), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_fax), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_print), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_paste), hasClipboard);

		setButtonEnabledState(view.findViewById(IdRes.menu_duplicate), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_rename), selectionEnabled && !batchMode && selectedCount == 1);
		setButtonEnabledState(view.findViewById(IdRes.menu_ocr), selectionEnabled);
		view.findViewById(IdRes.menu_select_all).setVisibility(selectionEnabled ? View.GONE : View.VISIBLE );
		view.findViewById(IdRes.menu_clear_selection).setVisibility(selectionEnabled ? View.VISIBLE : View.GONE );

		setButtonEnabledState(view.findViewById(IdRes.menu_download_from_cloud), cloudEnabled && !folderFound && cloudFound);
		setButtonEnabledState(view.findViewById(IdRes.menu_upload_to_cloud), cloudEnabled && !folderFound && cloudNotFound);

		// This second call on menu_ocr decides its final state, so selecting any folder disables
		// OCR.
		setButtonEnabledState(view.findViewById(IdRes.menu_ocr), !folderFound && selectionEnabled);
		// Only one of the two cloud items is visible at a time. Download is shown, possibly
		// disabled, whenever upload does not apply.
		if(cloudNotFound && !folderFound) {
			view.findViewById(IdRes.menu_download_from_cloud).setVisibility(View.GONE);
			view.findViewById(IdRes.menu_upload_to_cloud).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(IdRes.menu_download_from_cloud).setVisibility(View.VISIBLE);
			view.findViewById(IdRes.menu_upload_to_cloud).setVisibility(View.GONE);
		}

		setButtonEnabledState(view.findViewById(IdRes.menu_delete), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_delete_local_copy), selectionEnabled && cloudEnabled && !cloudFound);
	}
	public final void syncCloud() {
		try {
			Log.d("ScanWritrMain", "toggleAds: called");
			// Bit 4 set turns ads off, and then the upgrade item shows only while bit 2 is clear.
			// Without bit 4, ads and the upgrade item are always on.
			if((AppUtils.settings.getLicenseFlags() & 4) != 0) {
				adsEnabled = false;
				ActivityHolder.adEnabled = false;
				updateUpgradeItem((AppUtils.settings.getLicenseFlags() & 2) == 0);
			} else {
				adsEnabled = true;
				ActivityHolder.adEnabled = true;
				updateUpgradeItem(true);
			}
			if(adsEnabled) {
				this.adContainer2.setVisibility(View.VISIBLE);
				AdManager.showAds(this.adView, this.adLayout, this);
			} else {
				this.adContainer2.setVisibility(View.GONE);
			}
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * Copies only .index.twd files and documents, recursively. Directories starting with a dot are
	 * skipped. A failed index copy is logged and the rest still gets copied.
	 */
	public final void copyIndexTree(File sourceDir, File destDir) {
		if(!destDir.exists()) {
			destDir.mkdirs();
		}
		File sourceIndex = new File(sourceDir, ".index.twd");
		File destIndex = new File(destDir, ".index.twd");
		if(sourceIndex.exists()) {
			try {
				AppUtils.copyFile(sourceIndex, destIndex);
			} catch(Exception ex) {
				AppUtils.logError(ex);
			}
		}
		// nonNullFiles covers listFiles() returning null for unreadable or non-directory paths.
		File[] files = AppUtils.nonNullFiles(sourceDir.listFiles());
		for(File file : files) {
			File destFile = new File(destDir, file.getName());
			if(file.isDirectory() && !file.getName().startsWith(".")) {
				copyIndexTree(file, destFile);
			} else if(AppUtils.isDocument(file)) {
				AppUtils.copyTwf(file, destFile);
			}
		}
	}
	public final boolean handleSendIntent(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		List<String> nonImageList = Arrays.asList(new String[]{"pdf", "odf", "odt", "ods", "xls", "xlsx", "doc", "docx", "rtf", "ppt", "pptx", "csv", "svg", "odp", "hwp", "pages", "numbers", "key"});
		// Requires a MIME type. Image types go to cropping and all other types go to the document
		// converter. Both branches return true, even when they show an error.
		if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_SEND.equals(action)) && type != null) {
			if (type.startsWith("image/")) {
				currentImagePath = AppUtils.getIntentFilePath(this, intent);
				if (!currentImagePath.equals("")) {
					DocumentEnhanceState.setOutputName(null);
					// The EXIF rotation is passed on so the crop screen starts with the image
					// upright.
					int exifRotation = AppUtils.getExifRotation(currentImagePath);
					openCropActivity(currentImagePath, exifRotation, 0, 0, true, true, "");
				} else {
					Toast.makeText(getApplicationContext(), StringResources.error_unable_to_open_image, Toast.LENGTH_LONG).show();
				}
				return true;
			} else {
				String path = AppUtils.getIntentFilePath(this, intent);
				String ext = AppUtils.getExtension(path);
				if (!path.equals("") && nonImageList.contains(ext)) {
					openDocumentConverter(path, ext);
				} else {
					Toast.makeText(getApplicationContext(), StringResources.error_unable_to_open_document, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		}
		return false;
	}
	public final void openPath(String path, boolean saveFlag) {
		openPathWithOptions(path, saveFlag, false);
	}

	/**
	 * Buttons and the back layout get backListener and their children are not visited. All other
	 * ViewGroups are searched recursively.
	 */
	public final void setBackClickListeners(View view) {
		if(view.getId() == IdRes.menuBackLinearLayout) {
			view.setOnClickListener(backListener);
		}
		if (view instanceof ViewGroup) {
			for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); idx++) {
				View child = ((ViewGroup) view).getChildAt(idx);
				if (child instanceof Button || child.getId() == IdRes.menuBackLinearLayout) {
					child.setOnClickListener(backListener);
				} else {
					setBackClickListeners(child);
				}
			}
		}
	}

	/**
	 * Synchronized on the static lock. The flipper changes child only when the index differs, but
	 * the index is stored and the empty text refreshed on every call. When viewFlipper is null,
	 * nothing happens.
	 */
	public void setCloudStatusIndex(int idx) {
		synchronized(lock) {
			if(viewFlipper != null) {
				int displayedChild = viewFlipper.getDisplayedChild();
				Log.d("ScanWritrMain", "toggleCloudStausFlipper: " + idx + " (" + displayedChild + ")");
				if (displayedChild != idx) {
					viewFlipper.setDisplayedChild(idx);
					// Progress is shown only for index 1 while the cloud menu item is visible.
					// cloudMenuItem must be non-null whenever the index changes.
					setProgressState(idx == 1 && cloudMenuItem.isVisible(), false);
				}
				cloudStatusIndex = idx;
				updateEmptyText();
			}
		}
	}

	public final void clearDirtyState() {
		// Intentionally empty.
	}
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// These resets happen before the settings check, so they apply to every result.
		busyFlag = false;
		selectedPosition = -1;
		try {
			// Returns false when the settings object consumed the result, and true for all other
			// results.
			if(AppUtils.settings.handleResult(requestCode, resultCode, data)) {
				return false;
			}
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
		if(requestCode == 2) {
			refreshGalleryOnly(true);
			refreshActionState();
		}
		return true;
	}
	public final void openPathWithOptions(String path, boolean saveFlag, boolean saveAsFlag) {
		File file = new File(path);
		// In search results the file's real folder is opened first, so the document opens from its
		// own location.
		if(AppUtils.getCurrentFolder().equals(".search")) {
			openFolderPath(AppUtils.getRelativeFolder(file));
		}
		if(AppUtils.isSinglePage(file)) {
			// A single page is packed into an archive first. A null result leads to the
			// conversion-failed message.
			file = SwrdArchive.packSingleFile(file);
			if(file != null) {
				path = file.getAbsolutePath();
			}
		}
		if(file != null) {
			openDocumentAsync(path, saveFlag, saveAsFlag);
		} else {
			showMessage(getString(StringResources.swrd_conversion_failed));
		}
	}
	public final void resizeMenuScrollView(View view) {
		// Caps the menu at 500dp only on windows that are wider. Before layout the decor width is
		// 0, so nothing changes then.
		int maxWidth = AppUtils.dpToPx(this, 500);
		View scrollView = view.findViewById(IdRes.menuScrollView);
		int width = getWindow().getDecorView().getWidth();
		if(width > maxWidth && scrollView != null) {
			scrollView.getLayoutParams().width = maxWidth;
			scrollView.requestLayout();
		}
	}

	public final void updateEmptyText() {
		try {
			if (titleView == null) {
				return;
			}
			if (AppUtils.pageIndex == null) {
				return;
			}
			boolean empty = AppUtils.pageIndex.getCount() == 0;
			// query is true when the search query is empty.
			boolean query = AppUtils.pageIndex.getSearchQuery().isEmpty();
			// The empty-folder text shows only outside search, with no items, no query and the
			// first cloud-status child displayed.
			if (!AppUtils.getCurrentFolder().equals(".search") && empty && query && cloudStatusIndex == 0) {
				titleView.setVisibility(View.VISIBLE);
				if (batchMode) {
					titleView.setText(String.format(getResources().getString(StringResources.empty_document), actionBar.k()));
				} else {
					titleView.setText(String.format(getResources().getString(StringResources.empty_folder), actionBar.k()));
				}
			} else {
				titleView.setText("");
				titleView.setVisibility(View.GONE);
			}
		} catch(Throwable e) {
			AppUtils.logError(e);
		}

	}

	/**
	 * Counts .twf files in the folder and one level of subfolders only. Deeper levels are ignored:
	 * a.twf, sub/b.TWF and sub/deep/c.twf give 2.
	 */
	public int countTwfFiles(File folder) {
		try {
			if(!folder.isDirectory()) {
				return 0;
			}

			int count = 0;
			File[] files = AppUtils.nonNullFiles(folder.listFiles());
			for (File file : files) {
				if (file.isDirectory()) {
					File[] subFiles = AppUtils.nonNullFiles(file.listFiles());
					for (File subFile : subFiles) {
						// Locale.US keeps lowercasing independent of the device locale.
						if (subFile.getName().toLowerCase(Locale.US).endsWith(".twf")) {
							count++;
						}
					}
				} else if (file.getName().toLowerCase(Locale.US).endsWith(".twf")) {
					count++;
				}
			}

			return count;
		} catch(Throwable e) {
			AppUtils.logError(e);
			return 0;
		}
	}

	public final void startCloudSync() {
		// Does nothing with an empty clipboard. Without a cloud login it shows a message instead
		// of saving.
		if(pendingFiles2.size() == 0) {
			return;
		}
		if(!hasCloudLogin()) {
			showSnackbar(getString(StringResources.cloud_not_configured));
			return;
		}
		startSave(clipboardCut);
	}

	public void markRefreshPending(boolean visible) {
		batchPending = true;
	}

	public final void safeSetInDocumentMode(boolean visible) {
		try {
			showProgress(visible);
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

	public final void reloadFromCache() {
		try {
			// The preference is stored as a string. "0" or a negative value disables cleanup, and
			// a parse failure is logged.
			int maxDays = Integer.parseInt(AppUtils.getDefaultStringPref("pref_def_auto_del_old_source_files", "0"));
			if(maxDays > 0) {
				TempFileCleaner.cleanInBackground(maxDays);
			}
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

	public void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * Appends to the caller's list only the selected files that are downloadable.
	 */
	public final void collectPdfFiles(List files) {
		for(File file : (List<File>) ((FileGridAdapter) gridView.getAdapter()).getSelectedFiles()) {
			if(CloudStaticLogic.isDownloadable(file)) {
				files.add(file);
			}
		}
	}

	/**
	 * An empty title shows the app name with the drawer indicator. The special folders .search,
	 * .dropbox and .gdrive get their own titles. Any other title uses the current index's source
	 * name when an index exists.
	 */
	public final void showTitle(String title) {
		if(title.isEmpty()) {
			actionBar.C(StringResources.app_name);
			if(drawerToggle != null) {
				drawerToggle.e(true);
			}
		} else {
			if(title.equals(".search")) {
				actionBar.D("");
				if(drawerToggle != null) {
					drawerToggle.e(false);
				}
			} else if(title.equals(".dropbox")) {
				actionBar.D(DropboxSync.getInstance().getName());
				if(drawerToggle != null) {
					drawerToggle.e(false);
				}
			} else if(title.equals(".gdrive")) {
				actionBar.D(GDriveStorage.getInstance().getName());
				if(drawerToggle != null) {
					drawerToggle.e(false);
				}
			} else {
				String baseName;
				SwrdIndex index = AppUtils.getCurrentIndex();
				if (index != null) {
					baseName = AppUtils.getBaseName(index.getSource().getFile());
				} else {
					baseName = new File(title).getName();
				}
				actionBar.D(baseName);
				if(drawerToggle != null) {
					drawerToggle.e(false);
					drawerToggle.h();
				}
			}
		}
	}

	public final void downloadSelected() {
		if(driveAccessToken == null) {
			showMessage2(StringResources.gdrive_error);
		}
		new BackgroundTask() {
			@Override
			public Object doInBackground(Object[] args) {
				return refreshAccessToken((Void[])args);
			}

			@Override
			public void onResult(Object result) {
				String accessToken = (String)result;
				onTokenRefreshed(accessToken);
			}

			// The value from getPendingFolder is sent as the refresh token. An IOException yields
			// null, which onTokenRefreshed ignores.
			public String refreshAccessToken(Void... voids) {
				try {
					String backgroundAccessToken = getPendingFolder(ScanWritrMain.this);
					String accessToken = new RefreshTokenRequest(new NetHttpTransport(), new JacksonFactory(),
							new GenericUrl("https://www.googleapis.com/oauth2/v4/token"), backgroundAccessToken)
							.setClientAuthentication(new ClientParametersAuthentication(SignInState.getGoogleClientId(), SignInState.getGoogleClientSecret())).execute().getAccessToken();
					return accessToken;
				} catch(IOException ex) {
					AppUtils.logError(ex);
				}
				return null;
			}

			public void onTokenRefreshed(String accessToken) {
				if (accessToken != null) {
					// The new token is stored before the gallery refresh, which may rely on it.
					ScanWritrMain.setDocumentNames(ScanWritrMain.this, accessToken, null, null);
					refreshGalleryOnly(false);
				}
			}
		}.execute2(new Void[0]);
	}

}
