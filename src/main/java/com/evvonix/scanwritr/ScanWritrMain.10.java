package com.evvonix.scanwritr;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import app.files.FileMoveTask;
import app.cloud.CloudStaticLogic;
import app.cloud.CloudTransferQueue;
import app.res.IdRes;
import app.res.MenuRes;
import app.res.StringResources;
import app.scan.core.BackgroundTask;
import app.scan.core.DebugLog;
import app.scan.core.DocumentEnhanceState;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanWritrMain extends AppCompatActivity
		implements g8.b_2.a_2,
		k5.d_2.c_2 {

	public static ArrayList pendingFiles = new ArrayList<>();

	public boolean isResumed;

	public Context context;

	public ActivityResultLauncher cameraLauncher2;

	public ActivityResultLauncher docPickerLauncher;

	public AbxViewFlipper viewFlipper;

	public ActivityResultLauncher dropboxLauncher;

	public LinearLayout bottomBar;

	public Button actionButton;

	public AbxDraggableGridView gridView;

	public ActivityResultLauncher exportLauncher;

	public Bitmap backgroundBitmap;

	public int selectedCount;

	public SearchView searchView;

	public MenuItem saveMenuItem;

	public String currentPath = "";

	public String currentImagePath = null;

	public DebugLog progressTracker = new DebugLog();

	public boolean dirty = false;

	public String searchQuery = "";

	public Integer connectionStatus = 0;

	public int pageCount = 0;

	public boolean adsEnabled = false;

	public boolean loading = false;

	public boolean stopped = false;

	public AlertDialog actionDialog = null;

	public AlertDialog alertDialog = null;

	public AlertDialog chooserDialog = null;

	public AlertDialog shareDialog = null;

	public AlertDialog shareDialog1 = null;

	public AlertDialog shareDialog2 = null;

	public AlertDialog shareDialog3 = null;

	public Dialog errorDialog = null;

	public Dialog dialogSix = null;

	public Dialog dialogSeven = null;

	public ProgressDialog progressDialog = null;

	public AlertDialog alertDialog2 = null;

	public Handler handler = new Handler();

	public AdView adView = null;

	public AdLayout adLayout = null;

	public InterstitialAd interstitialAd = null;

	public boolean exitOnDestroy = false;

	public BroadcastReceiver storageReceiver = null;

	public MenuItem cloudItem = null;

	public PopupWindow popupWindow = null;

	public MenuItem overflowItem = null;

	public boolean batchMode = false;

	public int cloudStatusIndex = 0;

	public boolean accountChecked = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(MenuRes.scanwritrmenu, menu);
			saveMenuItem = menu.findItem(IdRes.menu_send_fav_email);
			if (AppUtils.isFavoriteEmailEnabled()) {
				saveMenuItem.setVisible(true);
				saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					// This method is called when the menu item is clicked
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try {
							// With no selected documents, an error dialog is shown instead of
							// sending email.
							if (AppUtils.pageIndex.getSelection().size() < 1) {
								setErrorDialog(ScanWritrMain.this, AppUtils.createMessageDialog(context, StringResources.email,
										StringResources.export_select_documents, false, null));
							}
							else {
								emailFavoriteDocuments(ScanWritrMain.this);
							}
							return true;
						}
						catch (Throwable e) {
							AppUtils.handleError(e);
							return false;
						}
					}
				});
			}
			else {
				saveMenuItem.setVisible(false);
			}
			searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(IdRes.menu_search));

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					runSearch(query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					runSearch(query);
					return false;
				}
			});

			// Configure the search info and add any event listeners...
			searchView.setQueryHint(getResources().getString(StringResources.search));
			searchView.setOnCloseListener(new SearchView.OnCloseListener()
			{
				public boolean onClose()
				{
					try {
						clearSearch(true);

						showCamera(ScanWritrMain.this);
					}
					catch (Throwable e) {
						AppUtils.handleError(e);
					}

					// Returning false lets the SearchView clear and collapse itself after the
					// listener has run.
					return false;
				}
			});

			// FOCUS ON SEARCH WHEN OPENING IT
			searchView.setOnSearchClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					try {
						// Opening search clears any selection first.
						clearSelectionState(ScanWritrMain.this);
						if (getSearchView(ScanWritrMain.this) != null) getSearchView(ScanWritrMain.this).requestFocus();
					}
					catch (Throwable e) {
						AppUtils.handleError(e);
					}
				}
			});
			// Restores a non-empty query saved before the menu was rebuilt, and expands the search
			// view.
			if (searchQuery != null && !searchQuery.equals("")) {
				searchView.setQuery(searchQuery, false);
				setSearchIconified(false);
			}

			cloudItem = menu.findItem(IdRes.menu_cloud);

			if (cloudItem != null) {
				// The status flipper is looked up even when the cloud item is hidden, so its click
				// listener is wired in both cases.
				viewFlipper = (AbxViewFlipper)MenuItemCompat.getActionView(cloudItem).findViewById(IdRes.cloud_status_flipper);
				if (!CloudStaticLogic.isCloudEnabled()) cloudItem.setVisible(false);

				ImageButton cloudStatusButton = (ImageButton)viewFlipper.findViewById(IdRes.cloud_status_button);
				if (cloudStatusButton != null) {
					cloudStatusButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) {
							CloudStaticLogic.syncNow();
						}
					});
				}

				Log.d("ScanWritrMain", "onCreateOptionsMenu: menuFlipper "+viewFlipper);
			}

			overflowItem = menu.findItem(IdRes.menu_overflow);
			if (overflowItem != null) {
				ImageButton btn = (ImageButton)MenuItemCompat.getActionView(overflowItem).findViewById(IdRes.menu_overflow_button);
				if (btn != null) {
					btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) {
							onCardClick(ScanWritrMain.this, v);
						}
					});
				}
			}
		}
		catch (Throwable e) {
			// handleError may itself throw. Swallowing that here means super.onCreateOptionsMenu
			// is always reached.
			try {
				AppUtils.handleError(e);
			}
			catch (Throwable e1) { }
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();

			CloudTransferQueue.clearPendingTasks();

			// Full cleanup runs only when detachActivity returns true. Otherwise only the page
			// cursor is released, and the settings listener and callback stay in place.
			if (ActivityHolder.detachActivity(ScanWritrMain.this))
			{
				// CLEAN UP MEMORY
				if (AppUtils.pageIndex != null)
				{
					// Stores the grid's scroll position in pageCounter before the cursor is
					// closed.
					if (gridView != null)
						AppUtils.pageCounter = gridView.getFirstVisiblePosition();

					AppUtils.pageIndex.closeCursor();
				}

				if (adView != null || adLayout != null) ActivityHolder.destroyAds();

				// resets settings component
				AppUtils.settings.setListener(null);
				AppUtils.settings.setCallback(null);

				// Settings shut down only when the activity is really finishing, not when it is
				// destroyed to be recreated.
				if (isFinishing()) {
					AppUtils.settings.shutdown();
				}

				// Exits the process last, so the cleanup above has already run.
				if (exitOnDestroy) System.exit(0);
			}
			else
			{
				if (AppUtils.pageIndex != null) AppUtils.pageIndex.releaseCursor();
			}
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Handle item selection
			int itemId = item.getItemId();
			if (itemId == IdRes.menu_search_item) {
				startSearch();
			}
			else if (itemId == android.R.id.home) {
				closeActivity();
			}
			else if (itemId == IdRes.menu_cloud) {
				CloudStaticLogic.stopSync();
			}
		}
		catch (Throwable e) {
			try {
				AppUtils.handleError(e);
			}
			catch (Throwable e2) { }
		}

		// Every item counts as handled, including unmatched ones, so the superclass implementation
		// is never consulted.
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public void onPause() {
		try {
			isResumed = false;

			// Goes false on pause and true again in onResume, so it follows isResumed.
			FileMoveTask.cancelled2 = false;

			super.onPause();

			// Dismisses every dialog this activity may be showing, so none outlives the window it
			// is attached to.
			if (actionDialog != null && actionDialog.isShowing()) actionDialog.dismiss();
			if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
			if (chooserDialog != null && chooserDialog.isShowing()) chooserDialog.dismiss();
			if (shareDialog != null && shareDialog.isShowing()) shareDialog.dismiss();
			if (shareDialog1 != null && shareDialog1.isShowing()) shareDialog1.dismiss();
			if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
			if (shareDialog2 != null && shareDialog2.isShowing()) shareDialog2.dismiss();
			if (shareDialog3 != null && shareDialog3.isShowing()) shareDialog3.dismiss();
			if (dialogSix != null && dialogSix.isShowing()) dialogSix.dismiss();
			if (dialogSeven != null && dialogSeven.isShowing()) dialogSeven.dismiss();
			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			if (alertDialog2 != null && alertDialog2.isShowing()) alertDialog2.dismiss();
			cancelPendingWork();

			if (adView != null) adView.pause();

			// unregister storage receiver
			if (storageReceiver != null) unregisterReceiver(storageReceiver);

			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The superclass result is returned unchanged, even when the steps below throw.
		boolean ret = super.onPrepareOptionsMenu(menu);

		try {
			// Reset first, so a null pageIndex counts as no selection.
			selectedCount = 0;
			if (AppUtils.pageIndex != null) selectedCount = AppUtils.pageIndex.getSelection().size();

			boolean isSearchFolder = AppUtils.getCurrentFolder().equals(".search");

			if (isSearchFolder) searchView.setIconified(false);

			boolean hasSelection = selectedCount > 0;

			final boolean cloudSyncAllowed = CloudStaticLogic.isCloudEnabled();

			// toggle options based on mode
			menu.findItem(IdRes.menu_search_item).setVisible(!batchMode && !isSearchFolder);
			menu.findItem(IdRes.menu_search).setVisible(isSearchFolder);

			menu.findItem(IdRes.menu_overflow).setVisible(!isSearchFolder);
			// Cloud action is enabled only when sync is allowed, nothing is selected and batch
			// mode is off.
			menu.findItem(IdRes.menu_cloud).setEnabled(cloudSyncAllowed && !hasSelection && !batchMode);
			setCloudStatusIndex(cloudStatusIndex);

			// DISPLAY ANY ICONS
			if (menu.getClass().getSimpleName().equals("MenuBuilder"))
			{
				try
				{
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				}
				catch (Throwable e)
				{
					AppUtils.handleError(e);
				}
			}
		}
		catch (Throwable e)
		{
			try
			{
				AppUtils.handleError(e);
			}
			catch (Throwable e2) {

			}
		}

		return ret;
	}

	@Override
	public void onRequestPermissionsResult(int n, String[] permArray, int[] res) {
		super.onRequestPermissionsResult(n, permArray, res);

		g8.b_2.d(n, permArray, res, this);
	}

	@Override
	public void onRestart() {
		try {
			super.onRestart();

			stopped = false;
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			isResumed = true;

			FileMoveTask.cancelled2 = true;

			// While accountChecked is false and files exist, every resume re-enables ads and
			// delays the startup task by 1000 ms. Once no files are found, accountChecked is set
			// and the delay stays 0.
			int delay = 0;
			if (!accountChecked)
			{
				if (AppUtils.hasAnyFiles())
				{
					// re-enable ads
					setAdsEnabled(true);

					delay = 1000;
				}
				else
				{
					// dont repeat
					accountChecked = true;
				}
			}

			new Handler().postDelayed(new StartupTaskRunner(ScanWritrMain.this, this), delay);
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			super.onSaveInstanceState(savedInstanceState);

			savedInstanceState.putBoolean("ignore_intent", true);
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

	@Override
	public void onStart() {
		try {
			super.onStart();

			// ANALYTICS
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

	@Override
	public void onStop() {
		try {
			super.onStop();

			stopped = true;

			// Detaches the background from the view before the bitmap is recycled, so the view
			// never draws a recycled bitmap.
			applyViewBackground(findViewById(IdRes.mainLinearLayout), null);
			if (backgroundBitmap != null) backgroundBitmap.recycle();

			System.gc();

			// ANALYTICS
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

	public void onConfirmedItem(int n) {
		try {
			setSelectionVisible(false);

			// Value 0 only hides the selection. Value 1 also syncs the cloud. Any other value does
			// nothing more.
			switch (n) {
				case 0: {
					break;
				}
				case 1: {
					syncCloud();
				}
			}
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

	/**
	 * Picks a handler by file extension. The lists are compared with exact equals, so matching
	 * depends on the case that getExtension returns.
	 */
	public final void openFile2(final String path) {
		final List<String> imageTypes = Arrays.asList(new String[]{
		"jpg", "jpeg", "png", "bmp", "gif"});

		final List<String> comp5   = Arrays.asList(new String[]{
		"pdf", "odf", "odt", "ods", "xls", "xlsx", "doc", "docx", "rtf", "ppt", "pptx", "csv", "svg", "odp", "hwp", "pages", "numbers", "key"});
		final List<String> secureTypes2 = Arrays.asList(new String[]{"swrp", "swrd"});

		String ext = AppUtils.getExtension(path);

		if (imageTypes.contains(ext)) {
			AppUtils.sendTracking(getApplication(), getApplicationContext(), "P006", path);
			// show advanced cropper
			DocumentEnhanceState.setOutputName(null);
			openCropActivity(path,
					AppUtils.getExifRotation(path),
					0, 0, true, true, "");
		}
		else if (comp5.contains(ext)) {
			AppUtils.sendTracking(getApplication(), getApplicationContext(), "P007", path);
			openDocumentConverter(path, ext);
		}
		else if (secureTypes2.contains(ext)) {
			File srcFile = new File(path);

			String docName = AppUtils.getBaseName(srcFile);

			// The copy goes to the path from getUniqueDocPath and the source file is left where it
			// is. A failed copy is reported and the gallery is not refreshed.
			File saveFile = new File(
					AppUtils.getUniqueDocPath(docName, ext, false));

			try {
				// copy the opened document into the documents folder
				AppUtils.copyFile(srcFile, saveFile);

				refreshGalleryOnly(false);
			}
			catch (Exception e) {
				AppUtils.handleError(e);
			}
		}
		else {
			// Extensions in none of the three lists only show a message.
			showMessage2(StringResources.unsupported_file_format);
		}
	}

	public final void onLauncherSeven(ActivityResult result) {
		try {
			Intent data = result.getData();

			// If handleActivityResult returns false for request code 16, nothing more happens.
			if (!handleActivityResult(16, result.getResultCode(), data)) return;

			if (result.getResultCode() == Activity.RESULT_OK) {
				connectGDriveWithPlayServices(true);
			}
			else {
				// bad result, display error
				showMessage(getString(StringResources.play_services_not_available));
			}
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

	public final void exportPdf() {
		try {
			final List files = AppUtils.pageIndex.getSelectedFiles();

			// Merging applies only when bits 0x01 and 0x02 of the export flags are both clear. For
			// example, flags 0 give true, while flags 1, 2 or 3 give false.
			final boolean bMerge = ((AppUtils.settings.getExportFlags() & 0x02) == 0)
					&& ((AppUtils.settings.getExportFlags() & 0x01) == 0);

			// run on separate thread to prevent lockups
			new BackgroundTask() {
				@Override
				public Object doInBackground(Object[] params) {
					return buildDocument((Void[]) params);
				}

				@Override
				public void onPostExecute(Object result) {
					returnDocument((String) result);
				}

				public String buildDocument(Void... params) {
					try {
						// The output name comes from the first selected file, so an empty
						// selection throws here and yields null.
						String docFilename = ScanWritrMain.translatePath(ScanWritrMain.this,
								AppUtils.getDocumentName((File) files.get(0)));

						return ScanWritrMain.buildFileName(ScanWritrMain.this, files, bMerge, docFilename + ".pdf");
					}
					catch (Throwable e) {
						AppUtils.handleError(e);
						return null;
					}
				}

				public void returnDocument(String docFilename) {
					try {
						ScanWritrMain main = ScanWritrMain.this;

						// RETURN RESULT OF FILE OPERATION TO CALLER ACTIVITY
						Uri fileUri = FileProvider.getUriForFile(main.context, ScanWritrMain.getPendingPath(main),
								new File(docFilename));

						Intent data = new Intent();
						// Grants the calling activity read access to the FileProvider URI it
						// receives as the result.
						data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						data.setDataAndType(fileUri, main.getContentResolver().getType(fileUri));
						data.setData(fileUri);

						main.setResult(Activity.RESULT_OK, data);

						// Releases the cursor before finish(), so the finishing instance no longer
						// holds it.
						if (AppUtils.pageIndex != null) AppUtils.pageIndex.releaseCursor();

						main.finish();
					}
					catch (Throwable e) {
						AppUtils.handleError(e);
					}
				}
			}.execute(new Void[0]);
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

	public final void showInterstitial() {
		try {
			// The interstitial shows only when ActivityHolder reports finished, an ad exists and
			// ads are enabled.
			if (ActivityHolder.isFinished() && interstitialAd != null && adsEnabled)
			{
				interstitialAd.showAd();
			}
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

	public void updateAdVisibility(int layoutIndex) {
		try {
			// layoutIndex 0 shows the AdView, 1 shows the AdLayout, and any other value hides
			// both.
			if (adView != null) adView.setVisibility((layoutIndex == 0) ? View.VISIBLE : View.GONE);
			if (adLayout != null) adLayout.setVisibility((layoutIndex == 1) ? View.VISIBLE : View.GONE);

			if (ActivityHolder.adEnabled) setSelectionVisible(true);
		}
		catch (Throwable e) {
			AppUtils.handleError(e);
		}
	}

}
