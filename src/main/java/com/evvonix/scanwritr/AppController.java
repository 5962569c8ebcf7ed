/*
 * Keeps process-wide state for one attached ScanWritrMain activity and relays calls from other
 * code to it. Most relays take lock, check that an activity is attached, then forward; with none
 * attached they do nothing or return null or false. attachActivity replaces and finishes any
 * earlier activity and reapplies a pause set by pauseMain, while detachActivity clears only the
 * instance passed to it. Banner views are cached and added to the container given to
 * attachAdContainer, which must be set before either banner getter runs. Crop point values have
 * their own lock, valuesLock, separate from the activity lock.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.cloud.CloudProvider;
import app.document.SwrdArchive;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.evvonix.scanwritr.ocr.OcrIndexService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AppController
{
	/**
	 * Set by pauseMain and cleared by resumeMain; attachActivity reads it so an activity attached
	 * during a pause also gets the export lock.
	 */
	public static boolean paused;
	public static ScanWritrMain mainActivity;
	public static String currentName;
	public static Object lock;
	/**
	 * -1 means no selection; hasSelection and getDisplayMode both read this value.
	 */
	public static int selectedIndex = -1;
	public static boolean firstRun;
	/**
	 * Eight ints copied in and out as one block under valuesLock, with pointCount kept beside
	 * them.
	 */
	public static int[] pointValues;
	public static int pointCount;
	public static Object valuesLock;
	public static boolean adBlocked;
	/**
	 * True only after an interstitial has loaded, until it fails, is dismissed, or an activity is
	 * attached or detached.
	 */
	public static boolean finished;
	/**
	 * Files the user picked, maintained by updateSelection and emptied by clearSelection; holds
	 * File objects in a raw List.
	 */
	public static List selectedFiles;
	public static AdView bannerAd;
	public static AdLayout amazonBanner;
	public static RelativeLayout adContainer;
	public static boolean adEnabled;
	public static boolean amazonBuild;
	public static File outputFile;
	public static String versionName;
	/**
	 * Mirrors Amazon interstitial callbacks into finished; every callback logs errors instead of
	 * throwing them.
	 */
	public static class InterstitialAdListener extends DefaultAdListener
	{
		@Override
		public void onAdLoaded(Ad ad, AdProperties adProperties)
		{
			try
			{
				setFinished(true);
			}
			catch(Throwable error)
			{
				AppUtils.logError(error);
			}
		}
		@Override
		public void onAdFailedToLoad(Ad ad, AdError adError)
		{
			try
			{
				setFinished(false);
			}
			catch(Throwable error)
			{
				AppUtils.logError(error);
			}
		}
		@Override
		public void onAdDismissed(Ad ad)
		{
			try
			{
				setFinished(false);
				// After a dismissal the attached activity, if any, reloads its ad; holding lock
				// keeps the activity from being swapped during the call.
				synchronized(getLock())
				{
					if(getMainActivity() != null)
						getMainActivity().reloadAd();
				}
			}
			catch(Throwable error)
			{
				AppUtils.logError(error);
			}
		}
	}
	static
	{
		lock = new Object();
		valuesLock = new Object();
		// Eight slots, matching the fixed loop bound in setPointValues and copyPointValues.
		pointValues = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
		pointCount = 0;
		firstRun = true;
		adBlocked = false;
		finished = false;
		selectedFiles = new ArrayList();
	}
	public static void updateOrientation()
	{
		try
		{
			// A clear bit 2 means portrait: flags 1 give portrait true, flags 3 give 3 & 2 = 2 and
			// portrait false.
			boolean portrait = (AppUtils.settings.getAllowedFlags() & 2) == 0;
			synchronized(lock)
			{
				if(mainActivity != null)
					mainActivity.updateUpgradeItem(portrait);
			}
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
	}
	public static void setAdVisible(boolean visible)
	{
		setAdVisibility(visible, true);
	}
	public static void setAdVisibility(boolean visible, boolean saveImage)
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				mainActivity.refreshGallery(visible, saveImage);
		}
	}
	public static String getMainTitle()
	{
		synchronized(lock)
		{
			if(mainActivity == null)
				return null;
			return mainActivity.getDropboxUserAccount();
		}
	}
	public static String getMainSubtitle()
	{
		synchronized(lock)
		{
			if(mainActivity == null)
				return null;
			return mainActivity.getGoogleAccountName();
		}
	}
	/**
	 * Unlike most relays here, this method and getMainSettings read mainActivity without taking
	 * lock.
	 */
	public static void setFilter(CloudProvider value)
	{
		if(mainActivity != null)
			mainActivity.onCloudEvent(value);
	}
	public static SwrdArchive getMainSettings()
	{
		if(mainActivity != null)
			return mainActivity.getBatchSource();
		return null;
	}
	public static void setCurrentName(String value)
	{
		try
		{
			currentName = value;
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
	}
	public static String getCurrentName()
	{
		try
		{
			return currentName;
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
		return null;
	}
	public static void attachAdContainer(RelativeLayout layout)
	{
		adContainer = layout;
	}
	/**
	 * points must hold at least eight ints; only the first eight are copied, so later changes to
	 * the caller's array do not reach pointValues.
	 */
	public static void setPointValues(int[] points, int count)
	{
		synchronized(valuesLock)
		{
			for(int n = 0; n < 8; n++)
				pointValues[n] = points[n];
			pointCount = count;
		}
	}
	public static void setSelectedIndex(int index)
	{
		try
		{
			selectedIndex = index;
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
	}
	public static void setOutputFile(File file)
	{
		outputFile = file;
	}
	public static void setPreviewEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				mainActivity.markRefreshPending(enabled);
		}
	}
	/**
	 * The four lists go to the activity's item list dialog unchanged.
	 */
	public static void updateScanResults(String message, String error, ArrayList ids, ArrayList sizes, ArrayList amounts, ArrayList time)
	{
		try
		{
			synchronized(lock)
			{
				if(mainActivity != null)
					mainActivity.showItemListDialog(message, error, ids, sizes, amounts, time);
			}
		}
		catch(Throwable error1)
		{
			AppUtils.logError(error1);
		}
	}
	public static Object getLock()
	{
		return lock;
	}
	public static File getOutputFile()
	{
		return outputFile;
	}
	public static void setStatusIndex(int index)
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				mainActivity.onTabSelected(index);
		}
	}
	public static boolean isMainActive()
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				return mainActivity.isMultiPageMode();
			return false;
		}
	}
	public static void setProgress(int value)
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				mainActivity.updateAdVisibility(value);
		}
	}
	public static void setAutoFocus(boolean focused)
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				mainActivity.showProgress(focused);
		}
	}
	public static void refreshFile(File file)
	{
		synchronized(lock)
		{
			// Reopens the file only when its relative folder equals the current folder as reported
			// by AppUtils.
			if(mainActivity != null && AppUtils.getCurrentFolder().equals(AppUtils.getRelativeFolder(file)))
				mainActivity.openFile(file.getAbsolutePath());
		}
	}
	/**
	 * Opens a document, for example one that has just been downloaded, in the attached activity.
	 */
	public static void openDocument(File file)
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				mainActivity.openFile(file.getAbsolutePath());
		}
	}
	public static void indexOcrFile(File file)
	{
		synchronized(lock)
		{
			// Indexing starts with the activity as its context, so nothing is started when no
			// activity is attached.
			if(mainActivity != null)
				OcrIndexService.startUpdateFile(mainActivity, file.getAbsolutePath());
		}
	}
	public static ScanWritrMain getMainActivity()
	{
		return mainActivity;
	}
	/**
	 * paused is cleared even with no activity attached, so the next attachActivity does not
	 * reapply the export lock.
	 */
	public static void resumeMain(boolean canceled)
	{
		try
		{
			synchronized(lock)
			{
				if(mainActivity != null)
				{
					mainActivity.onExportPaymentFailed(canceled);
				}
				paused = false;
			}
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
	}
	public static void refreshPreview()
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				mainActivity.dismissSnackbar();
		}
	}
	public static void setTorchMode(boolean active)
	{
		synchronized(lock)
		{
			if(mainActivity != null)
			{
				// true selects cloud status index 1, false selects 0.
				if(active)
					mainActivity.setCloudStatusIndex(1);
				else
					mainActivity.setCloudStatusIndex(0);
			}
		}
	}
	public static Snackbar showSnackbar(int message, int action, View.OnClickListener callback)
	{
		return showSnackbarWithAction(message, action, callback, false);
	}
	/**
	 * Returns null when no activity is attached, so callers must check the Snackbar before using
	 * it.
	 */
	public static Snackbar showSnackbarWithAction(int message, int action, View.OnClickListener callback, boolean permanent)
	{
		synchronized(lock)
		{
			if(mainActivity == null)
				return null;
			return mainActivity.showSnackbarWithActionPersistent(message, action, callback, permanent);
		}
	}
	public static void showMessage(int id)
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				mainActivity.showMessage(id);
		}
	}
	public static void setFinished(boolean value)
	{
		finished = value;
	}
	public static Activity getActivity()
	{
		return mainActivity;
	}
	public static void resetSelectedIndex()
	{
		try
		{
			selectedIndex = -1;
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
	}
	public static boolean isSynced()
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				return mainActivity.hasNetwork();
			return false;
		}
	}
	public static boolean isMainScanning()
	{
		synchronized(lock)
		{
			if(mainActivity == null)
				return false;
			return mainActivity.isConnectedToCloud();
		}
	}
	public static void hideMain()
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				mainActivity.clearClipboard();
		}
	}
	public static void showToast(String message)
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				mainActivity.showSnackbar(message);
		}
	}
	public static boolean isFinished()
	{
		try
		{
			return finished;
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
		return false;
	}
	public static String getVersionName()
	{
		return versionName;
	}
	/**
	 * Returns the cached banner if one exists. Otherwise it builds a standard-size AdMob banner
	 * and adds it to adContainer before caching it; if adContainer is null, addView throws, the
	 * error is logged, null is returned and bannerAd stays unset, so a later call tries again.
	 */
	public static AdView getBannerAd(Activity activity)
	{
		try
		{
			if(bannerAd != null)
				return bannerAd;
			AdView view = new AdView(activity);
			view.setAdSize(AdSize.BANNER);
			view.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
			adContainer.addView(view);
			bannerAd = view;
			return bannerAd;
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
		return null;
	}
	public static AdLayout getAmazonBanner(Activity activity)
	{
		try
		{
			// Gives up at once only when the device is neither Amazon-safe nor ad-enabled. An
			// ad-enabled device that is not Amazon-safe still registers an app key below, then
			// falls through to return null.
			if(!AppUtils.isAmazonSafe(activity) && !AppUtils.hasAdsEnabled(activity))
				return null;
			if(amazonBanner != null)
				return amazonBanner;
			AdRegistration.enableLogging(true);
			AdRegistration.enableTesting(true);
			// The app key chosen depends on whether ads are enabled for this activity.
			AdRegistration.setAppKey(AppUtils.hasAdsEnabled(activity) ? "YOUR_AMAZON_APP_KEY_1" : "YOUR_AMAZON_APP_KEY_2");
			if(AppUtils.isAmazonSafe(activity))
			{
				// Landscape gets the 1024x50 size; any other orientation gets 320x50.
				boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				AdLayout layout = new AdLayout(activity, landscape ? com.amazon.device.ads.AdSize.SIZE_1024x50 : com.amazon.device.ads.AdSize.SIZE_320x50);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(params);
				// As in getBannerAd, a null adContainer makes this throw before the layout is
				// cached.
				adContainer.addView(layout);
				amazonBanner = layout;
				return amazonBanner;
			}
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
		return null;
	}
	public static InterstitialAd getInterstitialAd(Activity activity)
	{
		try
		{
			// A new interstitial with its own listener is built on every call; nothing is cached.
			if(!AppUtils.hasAdsEnabled(activity))
				return null;
			InterstitialAd ad = new InterstitialAd(activity);
			ad.setListener(new InterstitialAdListener());
			return ad;
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
		return null;
	}
	/**
	 * Views are removed from the container before they are destroyed, and the fields are nulled so
	 * the next getter recreates them. adContainer is cleared as well, so attachAdContainer must run
	 * again before new banners.
	 */
	public static void destroyAds()
	{
		try
		{
			// With no container, the banner fields are left as they are.
			if(adContainer == null)
				return;
			if(bannerAd != null)
			{
				adContainer.removeView(bannerAd);
				// A failure here is ignored so that destroy still runs.
				try { bannerAd.destroyDrawingCache(); } catch(Throwable error) { }
				bannerAd.destroy();
				bannerAd = null;
			}
			if(amazonBanner != null)
			{
				adContainer.removeView(amazonBanner);
				amazonBanner.destroy();
				amazonBanner = null;
			}
			adContainer.destroyDrawingCache();
			adContainer = null;
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
	}
	public static List getSelectedFiles()
	{
		return selectedFiles;
	}
	/**
	 * True for any value other than -1, including any index passed to setSelectedIndex.
	 */
	public static boolean hasSelection()
	{
		return selectedIndex != -1;
	}
	/**
	 * The kind of pick the app was started for: 1 for images, 0 for any file, -1 when it was not
	 * started as a picker.
	 */
	public static int getDisplayMode()
	{
		return selectedIndex;
	}
	public static boolean detachActivity(ScanWritrMain activity)
	{
		synchronized(lock)
		{
			// Only the attached activity is cleared. An older activity that attachActivity
			// replaced gets false and leaves the new one in place.
			if(mainActivity != null && mainActivity == activity)
			{
				finished = false;
				mainActivity = null;
				return true;
			}
		}
		return false;
	}
	public static void refreshMain()
	{
		try
		{
			synchronized(lock)
			{
				if(mainActivity != null)
					mainActivity.dismissProgressDialog();
			}
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
	}
	public static void pauseMain()
	{
		try
		{
			synchronized(lock)
			{
				if(mainActivity != null)
					mainActivity.applyExportLock();
				paused = true;
			}
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
	}
	/**
	 * Returns true on the first call only and false after that; no lock is taken.
	 */
	public static boolean consumeFirstRun()
	{
		try
		{
			boolean value = firstRun;
			firstRun = false;
			return value;
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
		return false;
	}
	/**
	 * values must hold at least eight ints. The count is read under the same lock as the values,
	 * so both come from the same setPointValues or reset.
	 */
	public static int copyPointValues(int[] values)
	{
		int count;
		synchronized(valuesLock)
		{
			for(int n = 0; n < 8; n++)
				values[n] = pointValues[n];
			count = pointCount;
		}
		return count;
	}
	/**
	 * The attached activity's listing changed, for example after a folder switch: its search bar
	 * follows the new result count.
	 */
	public static void notifyChanged()
	{
		synchronized(lock)
		{
			if(mainActivity != null)
				mainActivity.updateSearchVisibility();
		}
	}
	public static void resetMain()
	{
		try
		{
			// Forwards to the same search-bar update as notifyChanged, but synchronizes on the
			// activity object instead of lock.
			synchronized(mainActivity)
			{
				mainActivity.updateSearchVisibility();
			}
		}
		catch(Exception e)
		{
			AppUtils.logError(e);
		}
	}
	public static void attachActivity(ScanWritrMain activity)
	{
		try
		{
			synchronized(lock)
			{
				// A different earlier activity has its pending work cancelled and is finished, so
				// only one activity is held at a time.
				if(mainActivity != null && mainActivity != activity)
				{
					mainActivity.cancelPendingActivity();
					mainActivity.finish();
				}
				mainActivity = activity;
				if(paused)
					mainActivity.applyExportLock();
				// A newly attached activity starts with no interstitial counted as loaded.
				finished = false;
				// Package info is read on every attach. If the lookup throws, mainActivity is
				// already set, but updateOrientation is skipped.
				PackageInfo pinfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
				amazonBuild = pinfo.packageName.contains("amazon");
				versionName = pinfo.versionName;
			}
			// Runs after the lock is released; updateOrientation takes the lock again itself.
			updateOrientation();
		}
		catch(Throwable error)
		{
			AppUtils.logError(error);
		}
	}
	public static void resetPointValues()
	{
		synchronized(valuesLock)
		{
			// Uses a fresh zeroed array and a count of 0, the same as the static initialiser.
			pointValues = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
			pointCount = 0;
		}
	}
	public static void clearSelection()
	{
		selectedFiles.clear();
	}
	/**
	 * files and enabled are parallel lists of equal length, and enabled holds Booleans. Walking
	 * from the end, a checked file that is not yet selected is added and a selected file that is
	 * unchecked is removed; the rest are untouched. For example, files [a, b] with enabled [true,
	 * false] and a selection of [b] ends as [a]. Matching uses File.equals.
	 */
	public static void updateSelection(List files, List enabled)
	{
		for(int n = files.size() - 1; n >= 0; n--)
		{
			File file = (File)files.get(n);
			boolean checked = (Boolean)enabled.get(n);
			if(!selectedFiles.contains(file) && checked)
				selectedFiles.add(file);
			if(selectedFiles.contains(file) && !checked)
				selectedFiles.remove(file);
		}
	}
}
