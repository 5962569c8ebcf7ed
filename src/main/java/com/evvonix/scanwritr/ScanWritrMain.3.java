package com.evvonix.scanwritr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import app.cloud.CloudProvider;
import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.document.SwrdArchive;
import app.res.ColorRes;
import app.res.StringResources;
import app.result.ResultHost;
import app.scan.core.BackgroundTask;
import app.scan.core.TaskRunner;
import app.template.CurrentTemplate;
import app.template.DocumentTemplate;
import app.template.TemplatePicker;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evvonix.crop.AbxNativeCPPWrapper;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScanWritrMain extends AppCompatActivity implements ResultHost.ResultListener, TemplatePicker.ChoiceListener {
	public static File clipboardSourceFile;
	public static String gdriveFolderName = ".gdrive";
	public static ArrayList pendingFiles2 = new ArrayList<>();
	public static ArrayList clipboardFiles = new ArrayList<>();
	public static boolean clipboardCut = false;
	public static Object lock = new Object();
	public File currentFile;
	public String currentFileName;
	public boolean isResumed;
	public Context context;
	public AbxViewFlipper viewFlipper;
	public LinearLayout contentLayout;
	public LinearLayout bottomBar;
	public Button actionButton;
	public AbxDraggableGridView gridView;
	public androidx.activity.result.b_2 resultLauncher;
	public int selectedCount;
	public androidx.appcompat.app.b_2 drawerToggle;
	public DrawerLayout drawerLayout;
	public SearchView searchView;
	public MenuItem saveMenuItem;
	public FloatingActionButton fab;
	public String currentPath = "";
	public TaskRunner taskRunner = new TaskRunner();
	public String searchQuery = "";
	public int viewMode = 0;
	public boolean initialized = false;
	public boolean loading = false;
	public boolean dateHeaderMode = false;
	public AlertDialog infoDialog = null;
	public AlertDialog activeDialog = null;
	public AlertDialog confirmDialog = null;
	public boolean busyFlag = false;
	public Object busyLock = new Object();
	public RelativeLayout adContainer = null;
	public LinearLayout footerLayout = null;
	public LinearLayout dateHeader = null;
	public Button cloudTrialButton = null;
	public PopupWindow popupWindow = null;
	public MenuItem optionsMenuItem = null;
	public boolean closing = false;
	public TextView statusText = null;
	public boolean batchMode = false;
	public File batchFile = null;
	public boolean batchPending = false;

	/**
	 * Returns the non-empty favorite addresses, trimmed and in slot order with no gaps. If only
	 * slots 1 and 3 are set, the result has length 2. Any failure is logged and yields an empty
	 * array, never null.
	 */
	public final String[] getFavoriteEmails() {
		try {
			int count = 0;
			String email1 = AppUtils.getDefaultStringPref("pref_fav_email_1", "").trim();
			String email2 = AppUtils.getDefaultStringPref("pref_fav_email_2", "").trim();
			String email3 = AppUtils.getDefaultStringPref("pref_fav_email_3", "").trim();

			if (email1.length() > 0) count++;
			if (email2.length() > 0) count++;
			if (email3.length() > 0) count++;

			// The first pass sizes the array exactly, so the second pass leaves no null slots.
			String[] result = new String[count];
			count = 0;

			if (email1.length() > 0) result[count++] = email1;
			if (email2.length() > 0) result[count++] = email2;
			if (email3.length() > 0) result[count++] = email3;

			return result;
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}
		return new String[0];
	}

	/**
	 * Order is kept: each Integer index becomes its page file before the cloud move. A null entry
	 * throws on unboxing.
	 */
	public void moveIndexesToCloud(ArrayList indexes) {
		List files = new ArrayList();
		int i;
		for (Integer index : (ArrayList<Integer>) indexes) {
			i = index;
			files.add(AppUtils.pageIndex.getFile(i));
		}

		moveSelectionToGDrive(files);
	}

	/**
	 * adContainer follows loading alone. The footer needs loading and no date header. The date
	 * header shows only in dateHeaderMode.
	 */
	public final void updateSelectionBars() {
		if (adContainer != null)
			adContainer.setVisibility(loading ? View.VISIBLE : View.GONE);

		if (footerLayout != null)
			footerLayout.setVisibility(this.loading && !this.dateHeaderMode ? View.VISIBLE : View.GONE);

		if (dateHeaderMode) {
			if (cloudTrialButton != null) {
				DocumentTemplate curr = CurrentTemplate.current;
				if (curr != null) {
					String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(CurrentTemplate.current.getDate());
					// #DATE# is replaced by the locale's short date before template resolution.
					String text = AppUtils.resolveTemplateText(curr.getTemplate().replace("#DATE#", dateString));
					cloudTrialButton.setText(text);
				}
			}
			if (dateHeader != null) dateHeader.setVisibility(View.VISIBLE);
		} else {
			if (dateHeader != null) dateHeader.setVisibility(View.GONE);
		}
	}

	public final void checkCloudAccount() {
		if (AppUtils.isSaveMenuEnabled()) {
			if (saveMenuItem != null)
				saveMenuItem.setVisible(true);
		}
	}

	/**
	 * The query is cleared before the refresh, so the list reloads unfiltered. Passing false to
	 * setQuery does not submit a new search.
	 */
	public void clearSearch(boolean hideBottomBar) {
		searchQuery = "";
		fab.show();
		refreshFileList();
		searchView.setQuery("", false);
		if (hideBottomBar) {
			openFolderPath(currentPath);
			bottomBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the package name plus ".provider", so package "a.b" gives "a.b.provider".
	 */
	public final String getCurrentPath() {
		return context.getApplicationContext().getPackageName() + ".provider";
	}

	/**
	 * The cloud folder is opened even when no account is set up. In that case only the message is
	 * shown and nothing is copied.
	 */
	public void moveSelectionToGDrive(List<File> files) {
		clearPendingFiles();
		CloudProvider cp = CloudStaticLogic.getProvider();

		openFolderPath(gdriveFolderName);

		if (!hasCloudLogin()) {
			showSnackbar("Cloud account is not configured!");
		} else {
			File[] array = new File[files.size()];
			files.toArray(array);
			AppUtils.copyFiles(new File(AppUtils.getDocumentsDir()), array, false);

			List<File> pendingFiles = new ArrayList<>();
			// AppUtils.pendingMoves is read after the copy returns. Each pair's source is
			// uploaded.
			for (AppUtils.FilePair pair : (List<AppUtils.FilePair>) AppUtils.pendingMoves) {
				Log.d("ScanWritrMain", "moveSelectionToGDrive: " + pair.getSource().getAbsolutePath());
				pendingFiles.add(pair.getSource());
			}

			// Exactly one file uses the single-file upload. Zero or several files go to the batch
			// call.
			if (pendingFiles.size() == 1) {
				CloudStaticLogic.uploadSingleFile(context, pendingFiles.get(0));
			} else {
				CloudStaticLogic.uploadFiles(context, pendingFiles);
			}
			// Destinations are deleted only after both upload calls have returned, and only if a
			// provider existed before the folder switch.
			if (cp != null) {
				for (AppUtils.FilePair pair : (List<AppUtils.FilePair>) AppUtils.pendingMoves) {
					cp.deleteFile(pair.getDestination());
				}
			}
		}
	}

	public final void setSelectionVisible(boolean visible) {
		try {
			loading = visible;
			updateSelectionBars();
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}
	}

	/**
	 * TWF_FILE is never null; it is an empty string when no file is given. The current name is set
	 * after launching: fileName if fileProvided, otherwise null.
	 */
	public final void openCropActivity(String fileName, int rotation, int width, int height, boolean doLoad, boolean fileProvided, String twfFile) {
		ScanFlow.beginCrop();
		final Intent intent = new Intent(this, DocumentCropActivity.class);
		intent.putExtra("IMG_PATH", fileName);
		intent.putExtra("IMG_ROTATE", rotation);
		intent.putExtra("IMG_W", width);
		intent.putExtra("IMG_H", height);
		intent.putExtra("IMG_DO_LOAD", doLoad);
		if (twfFile != null)
			intent.putExtra("TWF_FILE", twfFile);
		else
			intent.putExtra("TWF_FILE", "");
		launchForResult(intent, 4);
		if (fileProvided) {
			ActivityHolder.setCurrentName(fileName);
		} else ActivityHolder.setCurrentName(null);
	}

	/**
	 * Notifying after clear makes bound views drop the stale rows.
	 */
	public final void clearCache() {
		AppUtils.pageIndex.clear();
		AppUtils.pageIndex.notifyDataSetInvalidated();
	}

	/**
	 * Reads the activity's own private preferences and returns null when unset.
	 */
	public String getGoogleAccountName() {
		SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
		String accountName = sp.getString("pref_google_account_name", null);
		return accountName;
	}

	/**
	 * busyLock makes the check and the set of busyFlag atomic, so only the first caller continues.
	 * This method never clears the flag.
	 */
	public void addFromCamera() {
		try {
			if (!hasCloudLogin()) {
				showSnackbar(getString(StringResources.cloud_not_configured));
			} else {
				synchronized (busyLock) {
					if (busyFlag) return;
					busyFlag = true;
				}
				AppUtils.trackEvent("gallery", "add new from camera", null, null);
				showMessage(getString(StringResources.loading_camera));
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The camera opens 500 ms later on a separate thread. An interrupt is
							// printed and the camera still opens.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						openCamera(ScanWritrMain.this);
					}
				}).start();
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}
	}

	public final void applyViewBackground(View view, BitmapDrawable d) {
		setViewBackground(view, d);
	}

	public final void startFileChooser(String action, String type, String title, int requestCode) {
		Intent intent = new Intent(action);
		intent.setType(type);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra("com.evvonix.scanwritr.package.name", App.getAppContext()
				.getPackageName());
		launchForResult(Intent.createChooser(intent, title), requestCode);
	}

	/**
	 * Outside batch mode this navigates at once. In batch mode with a pending document, the user
	 * must answer a non-cancelable dialog first.
	 */
	public final void confirmSaveThenNavigate(final String newPath) {
		if (!batchMode) {
			openFolderPath(newPath);
		} else {
			if (batchPending) {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				if (AppUtils.getCurrentIndex().getPages().size() > 0) {
					b.setTitle(StringResources.save_document_title);
					b.setMessage(StringResources.save_document_message);
				} else {
					b.setTitle(StringResources.delete_document);
					b.setMessage(StringResources.delete_document_message);
				}
				b.setCancelable(false);

				b.setPositiveButton(StringResources.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Save writes the index before reopening the last saved file, and then
						// navigates.
						AppUtils.getCurrentIndex().save();
						openFile(ScanWritrMain.this, getLastSavedFile(ScanWritrMain.this), false);
						openFolderPath(newPath);
					}
				});

				b.setNegativeButton(StringResources.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// "No" reopens the last saved file with true and does not save.
						openFile(ScanWritrMain.this, getLastSavedFile(ScanWritrMain.this), true);
						openFolderPath(newPath);
					}
				});

				b.setNeutralButton(StringResources.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Cancel only reapplies the filter to the current folder and stays where
						// it is.
						applyFilter(ScanWritrMain.this, AppUtils.getCurrentFolder());
					}
				});
				b.show();
			} else {
				try {
					// The path is still opened even if closing the batch file throws.
					openPdf(batchFile, false);
				} catch (Exception e) {
					AppUtils.logError(e);
				}
				openFolderPath(newPath);
			}
		}
	}

	public final String buildExportPath(File sourceFile, int i, int number, String title) {
		return exportPageToFile(sourceFile, i, number, true, title);
	}

	public void addNewFolder() {
		try {
			if (!hasCloudLogin()) {
				showSnackbar(getString(StringResources.cloud_not_configured));
			} else {
				String newFolderName = getString(StringResources.untitled_new_folder);
				String folderName = AppUtils.createFolder(newFolderName, false);
				File f = new File(folderName);
				String folder = f.getName();
				// The prompt is prefilled with the name of a freshly created default folder.
				AppUtils.showPromptDialogImpl(this, getString(StringResources.new_folder_name), folder, 50, new AppUtils.InputCallback() {
					@Override
					public void onInput(String newName) {
						try {
							File newFile = new File(AppUtils.getDocumentsDir(), newName);
							// The existence check uses the name as typed, but the folder is
							// created under the sanitized name. An empty sanitized name creates
							// nothing.
							if (newFile.exists()) {
								Toast.makeText(context, StringResources.folder_exists, Toast.LENGTH_SHORT).show();
							} else {
								String name = AppUtils.sanitizeFileName(newName);
								if (name.isEmpty()) return;
								File f = AppUtils.createFolders(name);
								OcrIndexService.startUpdateFile(context, f.getAbsolutePath());
								String path = AppUtils.getCurrentFolder() + File.separator + name;
								openFolderPath(path);
							}
						} catch (Exception e) {
							AppUtils.reportError(getApplication(), getApplicationContext(), e);
						}
					}
				}, null, null);
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}
	}

	public final void setViewBackground(View view, BitmapDrawable drawable) {
		view.setBackground(drawable);
	}

	public final void openEnhanceActivity(String fileName) {
		ScanFlow.beginCrop();
		final Intent intent = new Intent(this, DocumentEnhanceActivity.class);
		intent.putExtra("IMG_PATH", fileName);
		launchForResult(intent, 13);
	}

	/**
	 * On success, single-page files get their small thumbnail and OCR file rebuilt. On failure,
	 * every clipboard file is deleted both locally and in the cloud.
	 */
	public final void openPdf(File newFile, boolean success) {
		File directory = new SwrdArchive(newFile).getExpandedDir();
		// iterate over individual pages
		if (success) {
			for (File f : AppUtils.nonNullFiles(directory.listFiles())) {
				if (AppUtils.isSinglePage(f)) {
					AppUtils.getSmallThumb(f, true);
					AppUtils.getOcrFile(f, true);
				}
			}
			if (newFile.equals(clipboardSourceFile)) {
				clipboardCut = false;
			}
		} else {
			for (File f : (ArrayList<File>) clipboardFiles) {
				AppUtils.deleteDocument(f);
				CloudStaticLogic.purgeFile(f);
			}
		}
		// Renaming first, for example "doc" to "doc-delete", takes the files off the expanded path
		// before the recursive delete runs.
		if (!newFile.equals(clipboardSourceFile)) {
			Log.d("ScanWritrMain", "switchToParentFolder: deleting " + directory.getAbsolutePath());
			File dir = new File(directory.getParent(), directory.getName() + "-delete");
			directory.renameTo(dir);
			AppUtils.deleteRecursive(dir);
		} else {
			// For the clipboard source only top-level entries not listed in pendingFiles2 are
			// removed, and File.delete does not remove a non-empty directory.
			for (File f : AppUtils.nonNullFiles(directory.listFiles())) {
				if (!pendingFiles2.contains(f)) {
					Log.d("ScanWritrMain", "switchToParentFolder: deleting " + f.getAbsolutePath());
					f.delete();
				}
			}
		}
		// This runs in both branches, so the page index entry is refreshed whatever the outcome.
		removeFile(newFile);
		AppUtils.pageIndex.refreshItem(newFile.getAbsolutePath());
	}

	/**
	 * Returns the exported JPEG path, or "" after a logged failure. A title of one character or
	 * less falls back to the document title.
	 */
	public final String exportPageToFile(File sourceFile, int i, int number, boolean showProgress, String title) {
		try {
			// bit 2 of the feature flags exports the page without a watermark
			int mode = 1;
			if ((AppUtils.settings.getFeatureFlags() & 2) != 0)
				mode = 0;
			String fileName = "";
			if (title.length() > 1) fileName = buildPath(title, sourceFile);
			else fileName = buildPath(AppUtils.getDocumentTitle(sourceFile), sourceFile);

			// The page number is one-based, so i = 0 gives the suffix "_1.jpg".
			fileName += "_" + String.valueOf(i + 1) + ".jpg";
			String path = AppUtils.getTempPathNoFolder(fileName, true);
			if (mode != 0) {
				File exportFile = new File(path);
				String message = this.getResources().getString(StringResources.export_preparing_jpeg);
				// The dialog opens only on the first page and later pages update it. With i = 2
				// and number = 5 the message reads page 3 of 5.
				if (i == 0 && showProgress)
					showProgressDialog(this.getResources().getString(StringResources.export_preparing_jpegs), message.replace("#PAGE#", "" + (i + 1)).replace("#PAGES#", "" + number), 0, number);
				else if (showProgress)
					updateProgress(message.replace("#PAGE#", "" + (i + 1)).replace("#PAGES#", "" + number), i);
				String imagePath = AppUtils.getLargeThumb(sourceFile, false, true).getAbsolutePath();
				AbxNativeCPPWrapper.addWatermark(imagePath, AppUtils.getWatermark(this), path, AppUtils.getExportQuality());

				// If the watermark step produced no file, the plain large thumbnail is copied
				// instead, so the path still exists.
				if (!exportFile.exists()) {
					AppUtils.copyFileIfDifferent(imagePath, path);
				}
			} else {
				AppUtils.copyFileIfDifferent(AppUtils.getLargeThumb(sourceFile, false, true).getAbsolutePath(), path);
			}
			return path;
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}
		return "";
	}

	public void addFromGallery() {
		if (!hasCloudLogin()) {
			showSnackbar(getString(StringResources.cloud_not_configured));
		} else {
			AppUtils.reportEvent(getApplication(), getApplicationContext(), "P005");
			AppUtils.trackEvent("gallery", "add new from gallery", null, null);
			String addBackSide = getString(StringResources.select_source);
			startFileChooser(Intent.ACTION_GET_CONTENT, "*/*", addBackSide, 2);
		}
	}

	/**
	 * Enabled buttons get black text and tint, disabled ones the disabled color. setEnabled runs
	 * first, so it stays applied even if tinting fails.
	 */
	public final void setButtonEnabledState(View view, boolean selectionEnabled) {
		try {
			Button b = (Button) view;
			b.setEnabled(selectionEnabled);
			int color = ContextCompat.getColor(this, ColorRes.disabledButtonForegroundColor);
			Drawable myDrawable = b.getCompoundDrawables()[0];
			myDrawable = DrawableCompat.wrap(myDrawable);
			if (selectionEnabled) {
				DrawableCompat.setTint(myDrawable.mutate(), 0xff000000);
				b.setTextColor(0xff000000);
			} else {
				b.setTextColor(color);
				DrawableCompat.setTint(myDrawable.mutate(), color);
			}
			b.setCompoundDrawables(myDrawable, null, null, null);
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}

	}

	/**
	 * Pages are gathered off the main thread from sources that are not downloadable. An exception
	 * keeps the pages gathered so far.
	 */
	public final void loadFilesInBackground(final List<File> sourceFiles) {
		new BackgroundTask() {

			@Override
			public Object doInBackground(Object[] params) {
				List<File> files = new ArrayList<>();
				try {
					for (final File sourceFile : sourceFiles) {
						if (!CloudStaticLogic.isDownloadable(sourceFile))
							files.addAll(AppUtils.listPages(sourceFile));
					}
				} catch (Exception e) {
					AppUtils.logError(e);
				}
				return files;
			}

			@Override
			public void onResult(Object result) {
				final List<File> files = (List<File>) result;
				// The progress indicator is hidden before copying starts.
				showProgress(false);
				copyFiles(ScanWritrMain.this, files, sourceFiles);
			}

			@Override
			public void onStarted() {
				showProgress(true);
			}

		}.execute2(new Void[0]);
	}

	/**
	 * An existing client means nothing is done. Without a client after init, authentication is
	 * started instead of the account lookup.
	 */
	public void connectToDropbox() {
		DropboxSync ds = DropboxSync.getInstance();
		if (ds.getClientOrNull() != null) {
			Log.d("ScanWritrMain", "connectToDropbox: already connected");
		} else {
			ds.initClient(context);
			DbxClientV2 client = ds.getClientOrNull();
			if (client == null) {
				ds.startAuthentication(context);
			} else {
				new BackgroundTask() {

					@Override
					public Object doInBackground(Object[] params) {
						String account = "";
						try {
							DbxClientV2 client = (DbxClientV2) params[0];
							// The cached address wins, so getCurrentAccount is called only while
							// the "dropbox" preference "userAccount" is empty.
							String cached = getSharedPreferences("dropbox", MODE_PRIVATE).getString("userAccount", "");
							if (!cached.isEmpty()) {
								account = cached;
							} else {
								account = client.users().getCurrentAccount().getEmail();
								getSharedPreferences("dropbox", MODE_PRIVATE).edit().putString("userAccount", account).apply();
							}
						} catch (DbxException e) {
							// On DbxException the result is "", so no snackbar is shown. stopSync
							// still runs.
							Log.e("ScanWritrMain", "doInBackground: ", e);
						}
						return account;
					}

					@Override
					public void onResult(Object result) {
						String account = (String)result;
						if (!account.isEmpty()) {
							showSnackbar(getString(StringResources.connected_to_dropbox_as).replace("#user#", account));
						}
						DropboxSync.getInstance().stopSync();
					}
				}.executeParallel(new DbxClientV2[]{DropboxSync.getInstance().getClientOrNull()});
			}
		}
	}

	/**
	 * With showProgress false and index 0, no dialog appears and the suffix is "_1.jpg".
	 */
	public final String exportPageNoPrompt(File newFile, String defaultTitle) {
		return exportPageToFile(newFile, 0, 0, false, defaultTitle);
	}

	/**
	 * An active selection is only cancelled, and an open popup is only dismissed. Only otherwise
	 * does the quit prompt appear.
	 */
	public final void confirmQuit() {
		try {
			if (ActivityHolder.hasSelection()) {
				doCancelSelectFile(null);
			} else {
				if (this.popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					return;
				}
				activeDialog = AppUtils.showDialogResSafe(this, StringResources.quit_title, StringResources.quit_prompt, false, new DialogInterface.OnClickListener() {
							                                  @Override
							                                  public void onClick(DialogInterface arg0, int arg1) {
								                                  try {
									                                  setPendingExport(ScanWritrMain.this, true);
									                                  try {
										                                  // Failures while clearing the folder are ignored so
										                                  // that finish still runs.
										                                  AppUtils.clearFolder(true, 0);
									                                  } catch (Throwable th) {
									                                  }
									                                  finish();
								                                  } catch (Throwable ex) {
									                                  AppUtils.logError(ex);
								                                  }
							                                  }
						                                  }, null, StringResources.yes, StringResources.no

				);
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}

	}

	/**
	 * Depth-first walk. Each Button found gets fitButtonText and its children are not visited.
	 * Leaves that are not groups are ignored.
	 */
	public final void disableChildButtons(View parentView) {
		if (parentView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) parentView).getChildCount(); i++) {
				View v = ((ViewGroup) parentView).getChildAt(i);
				if (v instanceof Button) {
					fitButtonText((Button) v);
				} else {
					disableChildButtons(v);
				}
			}
		}
	}

}
