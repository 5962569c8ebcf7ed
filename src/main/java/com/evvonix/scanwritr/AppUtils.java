package com.evvonix.scanwritr;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.io.Files;
import com.evvonix.crop.AbxNativeCPPWrapper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONObject;

import app.cloud.CloudProvider;
import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;
import app.document.SwrdArchive;
import app.document.SwrdIndex;
import app.export.DocumentExporter;
import com.evvonix.scanwritr.R;
import app.document2.Document;
import app.document2.DocumentException;
import app.document2.TwfFile;
import app.scan.core.MenuItem2;
import app.scan.core.TitleDescriptionAdapter;

/**
 * A collection of global static methods
 *
 */

public abstract class AppUtils {

	public enum FileLocation { LOCAL_FILE, CLOUD_LOCALLY_CHANGED_FILE, CLOUD_FILE, CLOUD_ONLY_FILE, CLOUD_DIRECTORY, LOCAL_DIRECTORY}
	public interface PathCallback { public void onPath(String path); }
	public interface InputCallback { public void onInput(String text); }
	public enum FetchResult { OK, INVALID_AUTH, WS_UNAVAILABLE }

	public static String sortOrder = "Custom";
	public static String basePackage, proPackage;
	public static String appName, proAppName;

	static public SwrdIndex currentIndex;
	static public Document indexWriter;

	public static int exportQuality;

	public static String currentPath;
	public static AppLogger helper;

	public  static AbxEditPenMarker penMarker = new AbxEditPenMarker(false, 15, AbxEditPenMarker.BLACK_COLOR);

	static public AppLogger sdk = null;
	static public Application app = null;

	public static String tempName = "";

	public static FileGridAdapter pageIndex = null;
	public static int pageCounter = 0;

	public static boolean featureFlag = false;

    public static PurchaseManager settings = new PurchaseManager(); 

	public static String currentFolder = "";
	public static String documentBase = "document";
	public static String pdfName = documentBase + ".pdf";
	public static String jpgName = documentBase + ".jpg";

	public static ArrayList tempFiles = new ArrayList();

	public static boolean isAmazon = false;

	public enum FileType {
		FILE_DIRECTORY,
		FILE_SINGLEPAGE,
		FILE_MULTIPAGE,
		FILE_UNKNOWN,
		FILE_TWF_WITH_TIMESTAMP_IN_FILENAME,
		FILE_TWF_WITH_REAL_FILENAME,
	}

	public static Hashtable fontCache = new Hashtable();

	public static List pendingMoves = new ArrayList();

	// Deletes files of a folder tree by cleanFlag (1: all, 0: all but originals, 2: only originals)
	// and removes every folder that ends up empty
	public static boolean cleanFiles(File fOrder, int cleanFlag) {
		try {
			if (!fOrder.exists() || !fOrder.isDirectory()) {
				return false;
			}
			boolean deleteFlag = true;
			File[] aFiles = nonNullFiles(fOrder.listFiles());
			for (File fRemote : aFiles) {
				if (fRemote.isDirectory()) {
					if (cleanFiles(fRemote, cleanFlag) && deleteFlag) {
						continue;
					}
				} else {
					String img = fRemote.getName();
					if (cleanFlag == 1) {
						fRemote.delete();
						continue;
					}
					if (cleanFlag == 0) {
						if (!img.toLowerCase(Locale.US).endsWith("-original.jpg") && !img.toLowerCase(Locale.US).endsWith("-original.crop")) {
							fRemote.delete();
							continue;
						}
					}
					if (cleanFlag == 2) {
						if (img.toLowerCase(Locale.US).endsWith("-original.jpg") || img.toLowerCase(Locale.US).endsWith("-original.crop")) {
							fRemote.delete();
							continue;
						}
					}
				}
				// something is kept, so the folder stays
				deleteFlag = false;
			}
			if (deleteFlag)
				fOrder.delete();
			return deleteFlag;
		} catch (Throwable e) {
			logError(e);
			return false;
		}
	}

	public static long getElapsedTime() {
		return SystemClock.elapsedRealtime();
	}

	// Returns batch directory (create if necessary)
    public static String getBatchDir()
    {
           String folder = getBaseDir() + "Batch" + File.separator;
           File fFolder = new File(folder);
           if (!fFolder.exists())
        	   fFolder.mkdirs();
           return folder;    
    }

	// Directory where logs are saved
	public static String getLogsDir()
	{
		String folder = getBaseDir() + "Logs" + File.separator;
		File fFolder = new File(folder);
		if (!fFolder.exists())
			fFolder.mkdirs();
		return folder;
	}

	public static String getDbDir()
	{
		String folder = getBaseDir() + File.separator + "DB";
		File fFolder = new File(folder);
		if (!fFolder.exists())
			fFolder.mkdirs();
		return folder;
	}

	public static String getSignatureDir() {
		String folder = getBaseDir() + "Signature" + File.separator;
		File fFolder = new File(folder);
		if (!fFolder.exists())
			fFolder.mkdirs();
		return folder;
	}

	public static String getFeaturesDir() {
		String folder = getBaseDir() + ".features" + File.separator;
		File fFolder = new File(folder);
		if (!fFolder.exists())
			fFolder.mkdirs();
		return folder;
	}

	public static String getCsvPath(String fileName, boolean deleteFlag) {
		String f = fileName;
		if (f.length() == 0) {
			Date currentTime = new Date();
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			f = dateFormatter.format(currentTime) + ".csv";
		}
		String path = AppUtils.getLogsDir() + f;
		if (deleteFlag) {
			File file = new File(path);
			if (file.exists()) file.delete();
		}
		return path;
	}

	public static String readStream(InputStream fIn)
	{
		return readStream(fIn, false);
	}

	// Reads full stream data into a string
	public static String readStream(InputStream fIn, boolean eol)
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(fIn));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = r.readLine()) != null) {
				if (eol) line += "\n";
		    	sb.append(line);
		    }
		} catch (IOException e) {
			logError(e);
		}
		return sb.toString();
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[10240];
		while (true) {
			int length = in.read(buffer);
			if (length <= 0) {
				return result.toByteArray();
			}
			result.write(buffer, 0, length);
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		while (true) {
			int length = in.read(buffer);
			if (length == -1) {
				return;
			}
			out.write(buffer, 0, length);
		}
	}

	public static void clearMoves() {
		pendingMoves = new ArrayList();
	}

	 public static void cleanTempFiles()
	 {
		 deleteTempFilesExcept(null);
	 }

	 public static void deleteTempFilesExcept(File keep)
	{
        for (Object obj : tempFiles) {
            File f = (File) obj;

            Log.d("ABX", "deleteTempFiles: " + f.getAbsolutePath());
            if (f.isDirectory()) {
                try {
                    if (f.exists() && !f.equals(keep)) {
                        AppUtils.deleteRecursive(f);
                        Log.d("ABX", "deleteTempFiles: deleted " + f.getAbsolutePath());
                    }
                } catch (Exception e) {
                }

            } else {
                deleteDocument(f);
            }
        }
        tempFiles.clear();
	}

    public static String getOriginalJpgSuffix() {
    	return "-original.jpg";    
    }
	public static String getOriginalCropSuffix() {
		return "-original.crop";
	}

	public static String getTempDir() {
		String folder = getThumbsDir(false);
		File fDir = new File(folder);
		if (!fDir.exists())
			fDir.mkdirs();
		return folder;
	}

	public static File getOcrFile(File fDoc, boolean deleteFlag) {
		String folder = getTempDir();
		String name = fDoc.getName();
		String relativeFolder = AppUtils.getRelativeFolder(fDoc);
		String localFolder = folder;
		if (relativeFolder.isEmpty() == false) {
			localFolder = folder + File.separator + relativeFolder;
		}
		File fOcr = new File(localFolder, name + "-ocr.txt");
		if (!fOcr.getParentFile().exists()) {
			fOcr.getParentFile().mkdirs();
		}
		if (deleteFlag && fOcr.exists()) {
			fOcr.delete();
		}
		return fOcr;
	}

    public static File getOriginalJpgFile(File fDoc, boolean deleteFlag) {
    	String localFolder = "";
		String relativeFolder = AppUtils.getRelativeFolder(fDoc);
		if (relativeFolder.equals("")) {
			localFolder = getThumbsDir(false) + getBaseName(fDoc) + getOriginalJpgSuffix();
		} else {
			localFolder = getThumbsDir(false) + relativeFolder + File.separator + getBaseName(fDoc) + getOriginalJpgSuffix();
		}
		File fSmall = new File(localFolder);
		if (deleteFlag) if (fSmall.exists()) fSmall.delete();
		return new File(localFolder);
    }

	public static File getOriginalCropFile(File fDoc, boolean deleteFlag) {
		String localFolder = "";
		String relativeFolder = AppUtils.getRelativeFolder(fDoc);
		if (relativeFolder.equals("")) {
			localFolder = getThumbsDir(false) + getBaseName(fDoc) + getOriginalCropSuffix();
		} else {
			localFolder = getThumbsDir(false) + relativeFolder + File.separator + getBaseName(fDoc) + getOriginalCropSuffix();
		}
		File fSmall = new File(localFolder);
		if (deleteFlag) if (fSmall.exists()) fSmall.delete();
		return new File(localFolder);
	}

    // Deletes temp files and optionally cleans the cache folders
	public static void clearFolder(boolean deleteCacheFlag, int cleanFlag)
    {
    	try {
    		String path = getTempFolder();
    		File f = new File(path);

    		if (f.isDirectory())
    		{
    			String[] children = f.list();
    			if (children != null) {
    				for (int i = 0; i < children.length; i++) {
    					new File(f, children[i]).delete();
    				}
    			}
    		}

    		if (deleteCacheFlag)
                cleanCache(cleanFlag);
    	} catch (Throwable e)
    	{
    		logError(e);    		
    	}
    }
    // Cleans expanded folders in the documents and thumbnails directories
    public static void cleanCache(int cleanFlag)
    {
        try {

			if (cleanFlag != 2)
				cleanExpandedDirs(getDocumentsDir(), cleanFlag);
			cleanExpandedDirs(getThumbsFolder(), cleanFlag);
        } catch (Throwable e)
        {
        	logError(e);
        }
    }
	public static void cleanExpandedDirs(String docDir, int cleanFlag)
	{
		File f = new File(docDir);
		if (f.isDirectory())
		{
			File[] aFiles = nonNullFiles(f.listFiles());
			for (int i = 0; i < aFiles.length; i++)
			{
				File fFile = aFiles[i];
				if (fFile.isDirectory())
				{
					String fileName = fFile.getName();
					String fileRoot = fFile.getAbsolutePath();
					if (fileName.startsWith(".") && fileName.toLowerCase(Locale.US).endsWith(".expanded"))
					{
						cleanFiles(fFile, cleanFlag);
					} else
						cleanExpandedDirs(fileRoot, cleanFlag);
				}
			}
		}
	}
	public static void deleteRecursive(File fOrder) {
		try {
			if (!fOrder.exists() || !fOrder.isDirectory()) {
				return;
			}
			File[] aFiles = nonNullFiles(fOrder.listFiles());
			for (File fRemote : aFiles) {
				if (fRemote.isDirectory()) {
					deleteRecursive(fRemote);
				} else {
					fRemote.delete();
				}
			}
			fOrder.delete();
		} catch (Throwable e) {
			logError(e);
		}
	}

    public static void deleteFile(String path)
    {
        deleteRecursive(new File(path));
    }

	public static void putStringPref(String key, String value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, value);
		ed.commit();
	}

	public static String getUsername() {
		return AbxNativeCPPWrapper.getU(AppUtils.getStringPref("evvonix_username", "")); 
	}

	public static String getPurchaseKey()
	{
        try {
            return AbxNativeCPPWrapper.getP(App.getPlatformIdAsInt(), app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        } catch (Exception e) {
            AppUtils.logError(e);
            return "";
        }
	}

	public static String getAuthHeader() {
		return basicAuth(getUsername(), getPurchaseKey());
	}

	// The system property app.server.host points the app at another server, e.g. the stand-ins
	// (stubs/java/standin) on this machine.
	public static String getServerHost() {
		return System.getProperty("app.server.host", "ws.scanner.example");
	}

	public static String getBaseDir() {
		return getRootDir(false, false, false, false);
	}
	public static String getRootDir(boolean isScanwritr, boolean disableMovedFiles, boolean retExternal, boolean disableMovedFiles2) {
		String admin = !isScanwritr && AppUtils.isCloudEnabled() ? AppUtils.proAppName : AppUtils.appName;
		String root;
		if ((!AppUtils.getDefaultBoolPref("files_moving_2021", false) && !disableMovedFiles2) || retExternal) {
			root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + admin + File.separator;
		} else {
			root = String.valueOf(App.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)) + File.separator + admin + File.separator;
		}
        File f = new File(root);
        if (!f.exists() && !disableMovedFiles) {
        	f.mkdirs();
        }
        return root;
	}
	public static final String getAppName(boolean isScanwritr)
	{
		String appName = AppUtils.isCloudEnabled() && !isScanwritr ? AppUtils.proPackage : AppUtils.basePackage;
		return appName;
	}
	public static final String getPrefsName()
	{    
		return getAppName(false);
	}

	public static void initAppNames() {
		String packageName = App.getAppContext().getPackageName();
		if (isCatchUpPro()) {
			basePackage = "com.evvonix.catchup";
			proPackage = "com.evvonix.catchuppro";
			appName = "CatchUp";
			proAppName = "CatchUpPro";
			documentBase = "CatchUpDocument";
		} else if (packageName.contains("faxnscan")) {
			if (packageName.endsWith("pro")) {
				proPackage = "com.evvonix.faxnscanpro";
				proAppName = "FaxNScanPro";
			} else {
				basePackage = "com.evvonix.faxnscan";
				appName = "FaxNScan";
			}
		} else if (isLegeregnskapPro()) {
			if (packageName.endsWith("pro")) {
				proPackage = "com.evvonix.legeregnskappro";
				proAppName = "LegeregnskapPro";
			} else {
				basePackage = "com.evvonix.legeregnskap";
				appName = "Legeregnskap";
			}
		} else if (packageName.endsWith("pro")) {
			proPackage = "com.evvonix.scanwritrpro";
			proAppName = "ScanWritrPro";
		} else {
			basePackage = "com.evvonix.scanwritr";
			appName = "ScanWritr";
		}
		documentBase = appName + "Document";
		pdfName = documentBase + ".pdf";
		jpgName = documentBase + ".jpg";
	}

	public static void init(Application appIn) {
		try {
			app = appIn;
			isAmazon = appIn.getPackageName().contains("amazon");
			app.getString(R.string.app_name);
		} catch (Throwable e) {
			logError(e);
		}
	}

	public static String saveDocument(String tempBitmap) {
		try {
			String relativePath = "";
			String filePath = getSwrpPath(relativePath, false);
			File fDoc = new File(filePath);

			String largeThumb = getLargeThumb(fDoc, true, false).getAbsolutePath();
			String smallThumb = AppUtils.getSmallThumb(fDoc, true).getAbsolutePath();
			copyFileIfDifferent(tempBitmap, largeThumb);
			saveThumb(tempBitmap, smallThumb);

			TwfFile tFile = new TwfFile(filePath);
			tFile.setBackground(tempBitmap);
			tFile.setThumbnail(smallThumb);
			tFile.setTitle(AppUtils.getBaseName(fDoc));
			tFile.saveFile();
			return filePath;
		} catch (Throwable e) {
			AppUtils.logError(e);
			return "";
		}
	}

	public static String saveDocumentWithDate(String tempBitmap, String filePath,boolean olverwrieToSameDate) {
		try {
			File fDoc = new File(filePath);
			String largeThumb = getLargeThumb(fDoc, true, false).getAbsolutePath();
			String smallThumb = AppUtils.getSmallThumb(fDoc, true).getAbsolutePath();
			copyFileIfDifferent(tempBitmap, largeThumb);
			saveThumb(tempBitmap, smallThumb);

			File f = new File(filePath);
			boolean fileExists = f.exists();
			String oldTitle = null;
			if (fileExists) {
				if (olverwrieToSameDate) {
					try {
						TwfFile tFile = new TwfFile(filePath);
						tFile.readHeaderAndThumbnail();
						oldTitle = tFile.getTitle();
					} catch (Throwable e) {
						AppUtils.logError(e);
					}
				}
				f.delete();
			}
			TwfFile tFile = new TwfFile(filePath);
			tFile.setBackground(tempBitmap);
			tFile.setThumbnail(smallThumb);
			if (olverwrieToSameDate && oldTitle != null) {
				tFile.setTitle(oldTitle);
			} else {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				tFile.setTitle(dateFormatter.format(new Date()));
			}
			tFile.saveFile();
			return filePath;
		} catch (Throwable e) {
			AppUtils.logError(e);
			return "";
		}
    }

	public static Bitmap decodeSampled(String filePath, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = getSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);

	}

	// Downloads JSON from the url, optionally with basic authentication
	public static FetchResult fetchJson(String url, String username, String purchaseKey, boolean toArrayFlag, JSONObject[] jObjects)
	{
		HttpURLConnection urlConnection = null;
		try{

			URL uri = new URL(url);
			urlConnection = (HttpURLConnection) uri.openConnection();
			if ((username != null) && (purchaseKey != null))
				urlConnection.setRequestProperty("Authorization", AppUtils.basicAuth(username, purchaseKey));

			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("GET");

			InputStream input = urlConnection.getInputStream();
			String content = new String(readBytes(input));
			input.close();
			if (toArrayFlag) jObjects[0] = new JSONObject(content);

		} catch (FileNotFoundException fne) {
			logConnectionError(urlConnection, fne); 
			return FetchResult.INVALID_AUTH;

		} catch (Exception e) {
			logConnectionError(urlConnection, e);
			return FetchResult.WS_UNAVAILABLE;
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}
		return FetchResult.OK;
	}

	public static void logConnectionError(HttpURLConnection urlConnection, Exception e) {
		try {
			if (urlConnection != null) {
				try {
					int responseCode = urlConnection.getResponseCode();
					trackError("E900", urlConnection.getURL().toString(), responseCode + "");
                    e.printStackTrace();
				} catch (IOException ex) {
					logError(ex);
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	public static String basicAuth(String username, String purchaseKey) {
		return "Basic " + Base64.encodeToString((username + ":" + purchaseKey).getBytes(), 10);
	}

	public static File findExisting(File pathIn) {
		String pathLow = pathIn.getAbsolutePath();
		String path = pathLow.toLowerCase(Locale.US);
		FileType fileType = getFileType(pathIn);

		if ((fileType == FileType.FILE_DIRECTORY) || (fileType == FileType.FILE_UNKNOWN))
		{
			if (pathIn.exists())
				return pathIn;
			else 
				return null;
		}

		if (existsIgnoreCase(pathIn)) return pathIn;
		String root = pathLow.substring(0, pathLow.lastIndexOf("."));
		pathIn = new File(root + ".swrd");
		if (existsIgnoreCase(pathIn)) return pathIn;

		pathIn = new File(root + ".swrp");
		if (existsIgnoreCase(pathIn)) return pathIn;

		pathIn = new File(root + ".twf");
		if (existsIgnoreCase(pathIn)) return pathIn;

		pathIn = new File(root + ".twf2");
		if (existsIgnoreCase(pathIn)) return pathIn;

		return null;
	}
	public static boolean existsIgnoreCase(File fSrc)
	{
	    File parent = fSrc.getParentFile();
	    String name = fSrc.getName();
	    String nameLow = name.toLowerCase(Locale.US);

	    String[] aFiles = parent.list();
	    for (String str : aFiles)
	    {
	        if ( str.toLowerCase(Locale.US).equals(nameLow) )
	            return true;
	    }
	    return false;
	}

	public static FileType getFileType(File f) {
		String name = f.getName().toLowerCase(Locale.US);
		if (f.isDirectory()) return FileType.FILE_DIRECTORY;
		if (name.endsWith(".swrp")) return FileType.FILE_SINGLEPAGE;
		if (name.endsWith(".swrd")) return FileType.FILE_MULTIPAGE;
		if (name.endsWith(".twf")) return FileType.FILE_TWF_WITH_TIMESTAMP_IN_FILENAME;
		if (name.endsWith(".twf2")) return FileType.FILE_TWF_WITH_REAL_FILENAME;
		return FileType.FILE_UNKNOWN;
	}

	public static boolean isDocument(File f)
	{
		FileType fType = getFileType(f);
		return ((fType == FileType.FILE_MULTIPAGE) || (fType == FileType.FILE_SINGLEPAGE) || (fType == FileType.FILE_TWF_WITH_REAL_FILENAME));
	}
	public static boolean isPage(File f)
	{
		FileType fType = getFileType(f);
		return ((fType == FileType.FILE_MULTIPAGE) || (fType == FileType.FILE_SINGLEPAGE));
	}
	public static boolean isTwfFile(File f)
	{
		FileType fType = getFileType(f);
		return ((fType == FileType.FILE_SINGLEPAGE) || (fType == FileType.FILE_TWF_WITH_REAL_FILENAME));
	}
	public static boolean isMultipage(File f)
	{
		return (getFileType(f) == FileType.FILE_MULTIPAGE);
	}
	public static boolean isSinglePage(File f)
	{
		return (getFileType(f) == FileType.FILE_SINGLEPAGE);
	}
	public static boolean isTwf2(File f)
	{
		return (getFileType(f) == FileType.FILE_TWF_WITH_REAL_FILENAME);
	}

	public static void setQuality(int qualityIn) {
		exportQuality = qualityIn;
	}
	public static int getQuality() {
		return exportQuality;
	}

	public static String getSignatureBzr(boolean delete) {
		String path = getSignatureDir() + "saved-signature.bzr";
		if (delete) {
			File f = new File(path);
			if (f.exists())
				f.delete();
		}
		return path;
	}
	public static String getSignaturePng(boolean delete) {
		String path = getSignatureDir() + "saved-signature.png";
		if (delete) {
			File f = new File(path);
			if (f.exists())
				f.delete();
		}
		return path;
	}

	public static void sendTracking(Application appIn, Context ctxIn, String action, String... params) {
		try {
			if (AppUtils.sdk == null) {
				AppUtils.initSdk(ctxIn);
				AppUtils.sdk = AppUtils.getSdk();
			}
			app = appIn;
			sdk.writeEntry(action, params);
		} catch (Exception e) {
			Log.e("ABXGENERAL", "sendTracking: ", e);
		}

	}
	public static AppLogger getSdk() {
		return helper;
	}
	public static void initSdk(Context ctxIn)
	{
		 helper = new AppLogger(ctxIn);
	}

	public static void logError(Throwable e) {
		if ((AppUtils.app != null) && (AppUtils.sdk != null))
			AppUtils.reportError(AppUtils.app,  null, e);

		Log.e("ABXGENERAL", "log: ",e);   
	}

	public static void reportThrowable(Context context, Throwable throwIn) {
		if (AppUtils.app != null)
			AppUtils.reportError(AppUtils.app, context, throwIn);		
	}

	public static void trackError(String errNr, String... params) {
		if ((AppUtils.app != null) && (AppUtils.sdk != null))
			AppUtils.sendTracking(AppUtils.app, null, errNr, params);		
	}

	public static void reportError(Application appIn, Context ctxIn, Throwable e)
	{
		try {
			AppUtils.sendTracking(appIn, ctxIn, "E001",  Log.getStackTraceString(e));
			e.printStackTrace();
		} catch (Exception e2) {
			e.printStackTrace();
		}
	}

	public static void sendAnalyticsEvent(String category, String action, String label, Long value) {
		try {
			Tracker tracker = GoogleAnalytics.getInstance(App.getAppContext()).newTracker("SOME_TRACKING_ID");
			Long eventValue = value == null ? Long.valueOf(0L) : value;
			tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(eventValue).setLabel(label).build());
		} catch (Throwable e) {
			logError(e);
		}
	}

	public static void applyAnalyticsOptOut() {
		try {
			boolean sendAnalytics = getDefaultBoolPref("pref_send_ana", true);
			GoogleAnalytics.getInstance(App.getAppContext()).setAppOptOut(!sendAnalytics);
		} catch (Throwable e) {
			logError(e);
		}
	}

	public static void markNotNew() {
		try {
			String temp = getStringPref("new_app", "yes");
			if (temp.equals("yes"))
			{
				AppUtils.putStringAppPref("new_app", "no");
			}	
		} catch (Throwable e) {
			logError(e);
		}
	}

	public static void putStringAppPref(String key, String value)
	{
		SharedPreferences prefs = app.getSharedPreferences(getPrefsName(), 0);
		SharedPreferences.Editor ed = prefs.edit();		
		ed.putString(key, value);		
		ed.commit();
	}
	public static void putIntAppPref(String key, int value)
	{
		SharedPreferences prefs = app.getSharedPreferences(getPrefsName(), 0);
		SharedPreferences.Editor ed = prefs.edit();		
		ed.putInt(key, value);		
		ed.commit();
	}
	public static void putIntPref(String key, int value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(key, value);
		ed.commit();
	}
	public static void putBoolAppPref(String key, boolean value)
	{
		SharedPreferences prefs = app.getSharedPreferences(getPrefsName(), 0);
		SharedPreferences.Editor ed = prefs.edit();		
		ed.putBoolean(key, value);		
		ed.commit();
	}

	public static void putBoolPref(String key, boolean value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}
	public static String getSortBy()
	{		
		sortOrder = getStringPref("pref_sort_by", "Custom");
		if (sortOrder.equals("Custom") && CloudStaticLogic.isCloudEnabled()) 
			sortOrder = "Name";
		return sortOrder;
	}

	public static String getStringPref(String key, String defValue)
	{
		return app.getSharedPreferences(getPrefsName(), 0).getString(key, defValue);
	}
	public static String getDefaultStringPref(String key, String defValue)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		return prefs.getString(key, defValue);		
	}
	public static int getIntPref(String key, int defValue)
	{
		return app.getSharedPreferences(getPrefsName(), 0).getInt(key, defValue);
	}
	public static int getDefaultIntPref(String key, int defValue)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		return prefs.getInt(key, defValue);		
	}
	public static Boolean getDefaultBoolPref(String key, Boolean defValue)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		return prefs.getBoolean(key, defValue);		
	}
	public static boolean getBoolPref(String key, boolean defValue)
	{
		return app.getSharedPreferences(getPrefsName(), 0).getBoolean(key, defValue);		
	}

	public static void saveStringPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app)
        .edit()
        .putString(key, value)
        .apply();
	}

	public static void addToIndex(File fDoc) {
		try {
			Document d = AppUtils.getIndexOrNull();
			if (d != null) {
				d.insertPage(fDoc.getName(), 0);				
				d.save();
			}
		} catch (Exception e) {
			AppUtils.logError(e);
		}
	}

	public static Boolean isApproxEqual(float a, float b)
	{
		final float THRESH = 0.001f;

		return isWithin(a, b, THRESH);
	}
	public static Boolean isWithin(float a, float b, float threshold)
	{
		return Math.abs(a - b) <= threshold;
	}

	public static String copyContentUri(Context ctxIn, Intent intent, Uri uriIn) {
		Cursor c = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			c = ctxIn.getContentResolver().query(uriIn, null, null, null, null,  null);
		    if ( c != null && c.moveToFirst() ) {
		    	String name = c.getString(Math.max(0, c.getColumnIndex("_display_name")));
		    	name = name.replace("/","");
		    	name = name.toLowerCase(Locale.US);
		    	// Into Temp/Sources of the folder the start's move leads to: a copy under the shared
		    	// storage root would be moved away from the path handed on.
		    	String strFile = getRootDir(false, false, false, true) + "Temp" + File.separator + "Sources" + File.separator;
		    	new File(strFile).mkdirs();
		    	strFile += name;
		    	in = ctxIn.getContentResolver().openInputStream(uriIn);
		    	out = new FileOutputStream(strFile);

		    	byte[] buffer = new byte[10240];
		    	int bytesRead = in.read(buffer, 0, 10240);

		    	while (bytesRead > 0) {
		    		out.write(buffer, 0, bytesRead);
		    		bytesRead = in.read(buffer, 0, 10240);        
		    	}
		    	out.close();
		    	in.close();
		    	return strFile;
		    }
		    return "";
		} catch (Throwable e) {
			logError(e);
			return "";
		} finally {
			if (c != null) c.close();
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Skips count bytes, reading where skip makes no progress. False if the stream ends first.
	 */
	public static boolean skipFully(InputStream in, long count) throws IOException {
		long remaining = count;
		while (remaining > 0) {
			long skipped = in.skip(remaining);
			if (skipped <= 0) {
				if (in.read() < 0) {
					return false;
				}
				skipped = 1;
			}
			remaining -= skipped;
		}
		return true;
	}

	public static void closeQuietly(Closeable stream) {
		if (stream == null) return;
		try {
			stream.close();
		} catch (IOException e) {
		}
	}

	// Returns the local path of a file shared or opened through the intent, copying content if needed
	public static String getPathFromIntent(Context ctxIn, Intent intent) {
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		Uri data = intent.getData();
		if (Intent.ACTION_SEND.equals(action)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				data = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			}
		} else {
			data = intent.getData();
		}
		if (data == null) {
			return "";
		}
		if (new File(data.getPath()).exists()) {
			return data.getPath();
		}
		try {
			if (intent.getData() != null) {
				File fData = new File(intent.getData().getPath());
				if (fData.exists()) {
					return fData.getPath();
				}
			}
		} catch (Throwable e) {
		}
		if (intent.getData() != null) {
			String copied = copyContentUri(ctxIn, intent, intent.getData());
			if (!copied.equals("")) {
				return copied;
			}
		} else {
			String copied = copyContentUri(ctxIn, intent, data);
			if (!copied.equals("")) {
				return copied;
			}
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			if (intent.getData() != null && ctxIn.getContentResolver() != null && intent.getType() != null) {
				in = ctxIn.getContentResolver().openInputStream(intent.getData());
				String ext;
				if (intent.getType().equals("image/jpeg")) {
					ext = "jpg";
				} else if (intent.getType().equals("image/png")) {
					ext = "png";
				} else if (intent.getType().equals("application/pdf")) {
					ext = "pdf";
				} else {
					ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(intent.getType());
				}
				String strFile = getTempPath(ctxIn.getResources().getString(R.string.untitled) + "." + ext, "Sources", true);
				out = new FileOutputStream(strFile);
				byte[] buffer = new byte[1024];
				for (int bytesRead = in.read(buffer, 0, 1024); bytesRead > 0; bytesRead = in.read(buffer, 0, bytesRead)) {
					out.write(buffer, 0, bytesRead);
				}
				out.close();
				return strFile;
			}
		} catch (Throwable e) {
			logError(e);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		try {
			Cursor cursor = ctxIn.getContentResolver().query(data, new String[] { "_data" }, null, null, null);
			if (cursor == null) {
				return "";
			}
			if (cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
				cursor.close();
				if (path != null && !path.equals("")) {
					return path;
				}
			}
			cursor.close();
		} catch (Throwable e) {
		}
		return "";
	}

	 public static String getSwrpPath(String relPath, boolean deleteFlag) {
			return getUniqueDocPath(relPath, "swrp", deleteFlag);
	 }

	public static String getUniqueDocPath(String relPath, String ext, boolean deleteFlag) {
		return buildUniquePath(getDocumentsDir(), relPath, ext, deleteFlag, true);    	
    }

	public static String getUniqueDocPath(String relPath, String ext, boolean deleteFlag, boolean findExisting) {
		return buildUniquePath(getDocumentsDir(), relPath, ext, deleteFlag, findExisting);
	}

	public static String getTempPathNoFolder(String filename, boolean deleteFlag) {
		return getTempPath(filename, null, deleteFlag);
    }
	public static String getTempPath(String filename, String subDir, boolean deleteFlag) {

		 	String folder = getTempSubdir(subDir);

		 	String path;

		 	if ((filename == null) || filename.equals(""))
		 		path = folder + "temp.jpg";		 		
		 	else
		 		path = folder + filename;

		 	if (deleteFlag) {
		 		File fImg = new File(path);		
		 		if (fImg.exists())
		 			fImg.delete();
		 	}
		 	return path;		 	
    	}

	// Returns temp directory (create if necessary)
	static public String getTempFolder()
	{
		return getTempSubdir(null);
	}

	// Returns a subdirectory of the temp directory (create if necessary)
	public static String getTempSubdir(String subDir) {
		String sub = "";
		if (subDir != null && subDir.trim().length() > 0) {
			String trimmed = subDir.trim();
			sub = trimmed + (trimmed.endsWith(File.separator) ? "" : File.separator);
		}
		String folder = getBaseDir() + "Temp" + File.separator + sub;
		File fFolder = new File(folder);
		if (!fFolder.exists())
			fFolder.mkdirs();
		return folder;
	}

	public static String getWatermarkPath() {
		try {
			return getTempFolder() + "w.png";
		} catch (Throwable e) {
			logError(e);
			return "";
		}
	}

	// Copies the watermark image from the raw resources into the temp folder
	public static String copyWatermark(Context ctxIn) {
		try {
			byte[] buffer = new byte[10240];
			String path = getWatermarkPath();
			if (new File(path).exists()) {
				return path;
			}
			InputStream in = ctxIn.getResources().openRawResource(R.raw.watermark);
			FileOutputStream out = new FileOutputStream(path);
			for (int bytesRead = in.read(buffer, 0, 10240); bytesRead > 0; bytesRead = in.read(buffer, 0, 10240)) {
				out.write(buffer, 0, bytesRead);
			}
			out.close();
			in.close();
			return path;
		} catch (Throwable e) {
			logError(e);
			return "";
		}
	}

	public static String getWatermark(Context ctxIn) {
		try {
			return copyWatermark(ctxIn);
		} catch (Throwable e) {
			logError(e);
			return "";
		}
	}

	public static File getLargeThumbFile(File pageFile, boolean deleteFlag)
	{
		return getLargeThumb(pageFile, deleteFlag, true);
	}
    public static File getLargeThumb(File pageFile, boolean deleteFlag, boolean createFlag)
    {
        String localFolder = "";
        String base = getBaseName(pageFile);
        String rel =  AppUtils.getRelativeFolder(pageFile);
		if (rel.equals("")) {
			localFolder = getThumbsDir(false) + base + "-large.jpg";
		} else {
			localFolder = getThumbsDir(false) + rel + File.separator + base + "-large.jpg";
		}
		File fLarge = new File(localFolder);

		if (createFlag)
			if (!fLarge.exists()) {

				try {
					TwfFile twf = new TwfFile(pageFile.getAbsolutePath());
					twf.readFile();
					DocumentExporter.renderToFile(localFolder, twf.getBackgroundPath(), null, twf.getSignatures(), twf.getPenMarkers(), twf.getTexts(), App.getAppContext());
					fLarge = new File(localFolder);
				} catch (Throwable e) {
					AppUtils.logError(e);
				}

			}

        if (deleteFlag)
            if (fLarge.exists())
                fLarge.delete();
        return new File(localFolder);
    }

	public static File getSmallThumb(File fDoc, boolean deleteFlag) {
    	return getSmallThumbExtracting(fDoc, deleteFlag, false);
    }

    // Returns small thumbnail for a document, optionally extracting it from the document file
    public static File getSmallThumbExtracting(File fDoc, boolean deleteFlag, boolean extract)
    {
        String localFolder = "";
        String base = getBaseName(fDoc);
        String rel =  AppUtils.getRelativeFolder(fDoc);
		if (rel.equals("")) {
			localFolder = getThumbsDir(false) + base + "-small.jpg";
		} else {
			localFolder = getThumbsDir(false) + rel + File.separator + base + "-small.jpg";
		}

		File fSmall = new File(localFolder);
		if (extract && !fSmall.exists()) {
			Log.i("ABX", "getTwfThumb: extracting thumb from file " + fDoc.getAbsolutePath());
			try {
				if (fDoc.getName().toLowerCase(Locale.US).endsWith(".swrd")) {
					new SwrdArchive(fDoc).writeThumbnail();
				} else {
					TwfFile twf = new TwfFile(fDoc.getAbsolutePath());
					twf.readFirstPage();
					String path = twf.getThumbnailPath();
					if (path != null) {
						Log.i("ABX", "getTwfThumb: extracted " + path);
						File thumbSrc = new File(path);
						File thumbDest = new File(localFolder);
						thumbDest.getParentFile().mkdirs();
						thumbSrc.renameTo(thumbDest);
						fSmall = new File(localFolder);
					}
				}
			} catch (Throwable e) {
				AppUtils.logError(e);
			}
		}
		if (deleteFlag) if (fSmall.exists()) fSmall.delete();
		return new File(localFolder);
	}

    // Saves scaled bitmap to file path specified.
    public static void saveThumb(String filePath, String thumbPath) throws IOException {
       Bitmap pic = decodeScaledBitmap(filePath, 200);
	   FileOutputStream out = new FileOutputStream(thumbPath);
	   pic.compress(Bitmap.CompressFormat.JPEG, 100, out);
	   out.close();
   }
   public static Bitmap decodeScaledBitmap(String filePath, int maxWidth) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		int height = options.outHeight;
		int width = options.outWidth;
		double scale = (double) width / (maxWidth);
		int limit = (int) (height / scale);
		if ((height > limit) || (width > maxWidth)) {
			final int heightRatio;
			final int widthRatio;

			if (width > height) {
				heightRatio = Math.round((float) height/ (float) limit);
				options.inSampleSize = heightRatio;
			} else {		
				widthRatio = Math.round((float) width/ (float) maxWidth);
				options.inSampleSize = widthRatio;
			}
		} else {
			options.inSampleSize = 1;
		}

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

    // Returns pages of a document or folder
	public static List collectPages(File fOrder, boolean tempFlag, boolean addToTemps) {
		List aPages = new ArrayList();

		if (isSinglePage(fOrder))
		{
			aPages.add(fOrder);
		} else 
		if (isTwf2(fOrder))
		{			
			if (tempFlag) {
				try {
					File fSrc = new File(fOrder.getParent(), ".tmp.page." + AppUtils.getBaseName(fOrder) + ".swrp");
					copyTwf(fOrder, fSrc);
					if (addToTemps)
						AppUtils.tempFiles.add(fOrder);
					File fDest = SwrdArchive.convertDocument(app.getApplicationContext(), fSrc, false);							
					AppUtils.tempFiles.add(fDest);
					aPages.add(fDest);
				} catch (Exception e) {
					AppUtils.logError(e);
				}

			} else {
				aPages.add(fOrder);
			}

		} else 
		if (isMultipage(fOrder))
		{
			aPages.addAll(listFromMultipage(fOrder));

		} else
		if (fOrder.isDirectory() && !fOrder.getName().startsWith(".")) {
			aPages.addAll(listChildren(fOrder));									

		}

		return aPages;
	}

	public static List listFromMultipage(File fOrder) {
		List aPages = new ArrayList();

		SwrdArchive swrdMain = AppController.getMainSettings();
		if ((swrdMain != null) && (swrdMain.getExpandedDir().equals(fOrder))) return aPages;

		SwrdArchive swrd2 = new SwrdArchive(fOrder);
		File fCache = null;

		if (swrd2.getExpandedDir().exists()) { 
			fCache = swrd2.getExpandedDir();
		} else {
			fCache = swrd2.expandArchive();
		}

		if (fCache != null) {
			AppUtils.tempFiles.add(fCache);
			SwrdIndex swrdIndex = new SwrdIndex(new File(fCache, "swrd_index.txt"));
			aPages.addAll(swrdIndex.getFiles());
		}

		return aPages;
	}

	public static List listChildren(File fOrder) {
		return new ArrayList();
	}

	public static String getPaperFormat() {
		try {
			String paper = AppUtils.getDefaultStringPref("pref_paper_format_basic", "LastUsed");
			String last = AppUtils.getDefaultStringPref("pref_paper_format_basic_last", "Auto");
			if (paper.equals("LastUsed")) {
				return last;
			} else {
				return paper;
			}
		} catch (Throwable e) {
			AppUtils.logError(e);
		}		
		return "Auto";
	}

	public static boolean isCloudEnabled() {
		return AppUtils.settings.isPro();
	}

	public static boolean isLocaleEligible(Context ctxIn) {
		boolean isEligible = false;
        try {
        	String localeIso = getCountryIso(ctxIn);

        	if (localeIso.equals(""))
        		localeIso = getCountry(ctxIn);

        	if (localeIso.equals("")) localeIso = "US";
        	isEligible = (isOutsideUsCa(localeIso, ctxIn));
        } catch (Throwable e) {
        	AppUtils.logError(e);
        }

		return isEligible;
	}

	public static String getCountry(Context ctxIn) {
		String localeCountry = "";
        try {
        	localeCountry = ctxIn.getResources().getConfiguration().locale.getCountry();
        } catch (Throwable e) {
        	AppUtils.logError(e);
        }
		return localeCountry;
	}

    public static String getCountryIso(Context ctxIn) {
		try {
			TelephonyManager tel = (TelephonyManager) ctxIn.getSystemService(Context.TELEPHONY_SERVICE);
		    String countryIso = tel.getNetworkCountryIso();

		    Log.d("getLastKnownCountry", "Network carrier country: " + countryIso + ".");
		    if ((countryIso == null) || (countryIso.equals(""))) {
			    countryIso = tel.getSimCountryIso();
			    Log.d("getLastKnownCountry", "Sim card country: " + countryIso + ".");	    	
		    }
		    return countryIso;
		} catch (Throwable e) {
			AppUtils.logError(e);
			return "";
		}
    }

    public static boolean isOutsideUsCa(String countryCode, Context ctxIn)
    {
    	String code = countryCode.toLowerCase(ctxIn.getResources().getConfiguration().locale);
    	return (!code.equals("us") && !code.equals("ca"));
    }

    public static String getDocumentName(File fDoc) {
        if (!fDoc.exists()) return "";
        File indexFile = new File(fDoc.getParent(), "swrd_index.txt");
        if (indexFile.exists()) {
            SwrdIndex index = new SwrdIndex(indexFile);
            index.loadIndex();
            return AppUtils.getBaseName(index.getSource().getFile());
        }
        String name = fDoc.getName();
        int idx = name.lastIndexOf(".");
        return idx > 0 ? name.substring(0, idx) : name;
    }

	public static String getDocumentTitle(File fDoc) throws DocumentException {
		if (!fDoc.exists()) {
			return "";
		}
		if (isTwf2(fDoc)) {
			return getBaseName(fDoc);
		}
		TwfFile tFile = new TwfFile(fDoc.getAbsolutePath());
		tFile.readHeaderAndThumbnail();
		return tFile.getTitle();
	}

	public static String readOcrText(File fDoc) {
		String content = null;
		try {
			File fText = AppUtils.getOcrFile(fDoc, false);
			if (!fText.exists())
				return null;

			InputStream fIn = new FileInputStream(fText);
			content = AppUtils.readStream(fIn, true);
			fIn.close();
		} catch (Exception e) {
			AppUtils.logError(e);
		}
		return content;
	}

	public static void writeOcrText(File fDoc, String content) {
		try {
			File fText = AppUtils.getOcrFile(fDoc, true);
			FileOutputStream fOutput = new FileOutputStream(fText);
			fOutput.write(content.getBytes());
			fOutput.close();
		} catch (Exception e) {
			AppUtils.logError(e);
		}
	}

    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        if (width <= reqWidth && height <= reqHeight) {
            return 1;
        }
        int inSampleSize = 2;
        float scaledWidth = width / 2f;
        float scaledHeight = height / 2f;
        while (scaledWidth > reqWidth || scaledHeight > reqHeight) {
            inSampleSize *= 2;
            scaledWidth = width / (float) inSampleSize;
            scaledHeight = height / (float) inSampleSize;
        }
        return inSampleSize;
    }
    public static int getSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    	int width = options.outWidth;
    	int height = options.outHeight;
    	return AppUtils.calcSampleSize(width, height, reqWidth, reqHeight);
    }
    public static int calcSampleSize(
		int width, int height, int reqWidth, int reqHeight) {

		final int inSampleSize;
		if ((height > reqHeight) || (width > reqWidth)) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth); 
			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		} else {
			inSampleSize = 1;
		}
		if (inSampleSize <= 0) return 1;

		return inSampleSize;
    }

    public static int getScreenOrientation(Activity activity)
    {
    	int degrees = getRotationDegrees(activity);
        boolean width_less_than_height = degrees < 180 ? true : false;

        int result;        

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            result = width_less_than_height ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            result = width_less_than_height ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            if ((degrees == 90) || (degrees == 270))
            	result = width_less_than_height ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;  
        }

        return result;
    }

    public static int getRotationDegrees(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        switch(rotation) {
            case Surface.ROTATION_90: 
            	return 90;
            case Surface.ROTATION_180: 
            	return 180;
            case Surface.ROTATION_270: 
            	return 270;
            case Surface.ROTATION_0:
            default: 
            	return 0;
        }
    }

	public static Point getDisplaySize(Activity activity) {
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int x = size.x;
			int y = size.y;
			return new Point(x, y);
		} catch (Throwable e) {
			logError(e);
			return new Point(0, 0);
		}
	}

    public static float computeScale(int widthBitmap, int heightBitmap, int wallpaperWidth,
            int wallpaperHeight) {
        float initialWallpaperWidth = widthBitmap;
        float initialWallpaperHeight = heightBitmap;

        float scale = Math.min(initialWallpaperWidth / wallpaperWidth,
        				initialWallpaperHeight / wallpaperHeight);

        return scale;
    }

	public static void rotatePoint(Point pPoint, int rotation, int maxPixel, int maxLine) {
		if (rotation == 0) {
			return;
		}

		int pixelSrc = pPoint.x;
		int lineSrc = pPoint.y;

		if (rotation == 90) {
			pPoint.x = lineSrc;
			pPoint.y = maxLine - pixelSrc;
		} else if (rotation == 180) {
			pPoint.x = maxPixel - pixelSrc;
			pPoint.y = maxLine - lineSrc;
		} else if (rotation == 270) {
			pPoint.x = maxPixel - lineSrc;
			pPoint.y = pixelSrc;
		}

	}

	// Gets JPEG quality for export from preferences
    public static int getExportQuality()
    {
    	int quality;
    	try {
        	quality = Integer.parseInt(AppUtils.getDefaultStringPref("pref_export_default_quality", "1"));
		} catch (Throwable e) {
			AppUtils.logError(e);
			return 50;
		}
    	switch (quality) {
    	case 0:
    		return 40;
    	case 2:
    		return 100;
    	default:
    		return 50;
    	}
    }

    // Gets export resolution from preferences
    public static int getExportResolution()
    {
    	int quality;
    	try {
        	quality = Integer.parseInt(AppUtils.getDefaultStringPref("pref_export_default_quality", "1"));
		} catch (Throwable e) {
			AppUtils.logError(e);
			return 50;
		}
    	switch (quality) {
    	case 1: 
    		return 2100;
    	case 0:
    		return 1700;
    	case 2:
    		return 2700;
    	default:
    		return 50;
    	}
    }

	// Gets default enhance type from preferences, falling back to the last used one
    public static int getEnhanceType()
    {
    	try {
    		String enhanceSetting = getDefaultStringPref("pref_def_document_enhance_type", "-1");
        	String lastSetting = getDefaultStringPref("pref_def_document_enhance_type_last", "0");
        	if (enhanceSetting.equals("-1")) {
        		return Integer.parseInt(lastSetting);
        	} else {
        		return Integer.parseInt(enhanceSetting);
        	}
		} catch (Throwable e) {
			AppUtils.logError(e);
		}
		return 0;
    }

	public static void initCrop(String filePath, int mode, int[] values) {
		int rotation = getExifRotation(filePath);
		// 90 and 270 are swapped for the native crop
		if (rotation == 90) {
			rotation = 270;
		} else if (rotation == 270) {
			rotation = 90;
		}
		AbxNativeCPPWrapper.abxCropInit(filePath, mode, values, rotation);
	}

public static Bitmap copyBitmapViaFile(Bitmap bmpSrc) {
	try
	{       	 
		File fTemp = new File(AppUtils.getTempFolder() + "temp.tmp");
         RandomAccessFile file = new RandomAccessFile(fTemp, "rw");

         int width = bmpSrc.getWidth();		  	  
	   	 int height = bmpSrc.getHeight();	
	   	 Bitmap.Config config = bmpSrc.getConfig();

         FileChannel channel = file.getChannel();
         MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, bmpSrc.getRowBytes() * height);
         bmpSrc.copyPixelsToBuffer(map);
         bmpSrc.recycle();
         System.gc(); 

         bmpSrc = Bitmap.createBitmap(width, height, config); 	
	     ((Buffer) map).position(0);

	     bmpSrc.copyPixelsFromBuffer(map);

	     channel.close();
         file.close();

         fTemp.delete();

	}
	catch(Throwable e){
	   AppUtils.logError(e);
	}

	return bmpSrc;
}

	public static Boolean isSpecialPath(String path) {
		return AppUtils.matchesFolderPath(path, GDriveStorage.getInstance()) || AppUtils.matchesFolderPath(path, DropboxSync.getInstance()); 		
	}
	public static Boolean isSpecialFolder(File folder) {
		return AppUtils.matchesFolder(folder, GDriveStorage.getInstance()) || AppUtils.matchesFolder(folder, DropboxSync.getInstance()); 		
	}

	public static Boolean matchesFolderPath(String path, CloudProvider cloud) {
		return matchesFolder(new File(path), cloud);
	}
	public static Boolean matchesFolder(File folder, CloudProvider cloud) {
		 return folder.equals(cloud.getCacheRoot());					
	}

	public static List listDocuments(File folder) {
		List documents = new ArrayList();
		if (AppUtils.isPage(folder) || AppUtils.isTwf2(folder)) {
			documents.add(folder);
		} else
		if (folder.isDirectory() && !folder.getName().startsWith(".swrd-dir.")) {
			File[] aFiles = nonNullFiles(folder.listFiles());
			for (File f : aFiles) {
				documents.addAll(AppUtils.listDocuments(f));
			}			
		}

		return documents;
	}

	// The local folder of the current cloud provider; without a provider the current documents folder
	public static String getCloudFolder() {
		CloudProvider provider = CloudStaticLogic.getProvider();
		if (provider == null) {
			return getDocumentsDir();
		}
		return provider.getCacheRoot().getAbsolutePath();
	}

	// A document of the cloud folder that is not in the cloud yet, and its path relative to the documents folder
	public static class UploadItem {
		public final File file;
		public final String remotePath;

		public UploadItem(File file, String remotePath) {
			this.file = file;
			this.remotePath = remotePath;
		}

		public File getFile() {
			return file;
		}

		public String getRemotePath() {
			return remotePath;
		}
	}

	public static List uploadItems = new ArrayList();

	// Rebuilds uploadItems from the documents of the cloud folder. Without a provider every document is listed.
	public static void refreshUploadItems() {
		CloudProvider provider = CloudStaticLogic.getProvider();
		List items = new ArrayList();
		for (File f : (List<File>) listDocuments(new File(getCloudFolder()))) {
			if (provider == null || !provider.isRemoteFile(f)) {
				items.add(new UploadItem(f, getRelativePath(f, true)));
			}
		}
		uploadItems = items;
	}

    public static File[] nonNullFiles(File[] aOutputIn) {
    	if (aOutputIn == null) {
    		return new File[0];
    	} else {
    		return aOutputIn;
    	}
	}

    public static boolean isOldAndroid()
	{
		String curVersion = Build.VERSION.RELEASE + "          ",
    	ice3 = curVersion.substring(0,4),
    	ice = curVersion.substring(0,5);
    	return (ice3.equals("4.0.") || ice.equals("4.1.0") || ice.equals("4.1.1")); 
	}

	public static String getSortOrder() {
		return sortOrder;
	}

	public static void translateInstant(View targetView, float xDelta)
	{
	    Animation anim = new TranslateAnimation(xDelta, xDelta, 0.0f, 0.0f);
	    anim.setDuration(0);
	    anim.setFillAfter(true);
	    targetView.startAnimation(anim);
	}
    public static AlphaAnimation fadeView(View targetView, float startalpha, float endalpha, int duration) {
        return fadeAnimate(targetView, startalpha, endalpha, duration, true);
    }
    public static int dpToPx(Context ctxIn, int dp) {
    	float res = (float) (ctxIn.getResources().getDisplayMetrics().density);
    	if(dp >= 0) {
            return (int)(dp * res + 0.5f);
        } else {
            return (int)(dp * res - 0.5f);
    	}
    }	

	public static int pxToDp(Context ctxIn, int px) {
    	float density = ctxIn.getResources().getDisplayMetrics().density;
    	return (int) (px / density + ((px >= 0) ? 0.5f : -0.5f));
	}	
	public static void setAlpha(View targetView, float alpha) {
		fadeView(targetView, alpha, alpha, 0);
	}
    public static AlphaAnimation fadeAnimate(View targetView, float startalpha, float endalpha, int duration, Boolean finish) {
        AlphaAnimation anim = new AlphaAnimation(startalpha, endalpha);
        anim.setDuration(duration);
        anim.setFillAfter(finish);
        targetView.startAnimation(anim);
        return anim;
    }
	public static Spanned fromHtml(String htmlIn) {
    	Spanned result;
    	if (Build.VERSION.SDK_INT >= 24) {
    		result = Html.fromHtml(htmlIn, Html.FROM_HTML_MODE_LEGACY);
    	} else {
    		result = Html.fromHtml(htmlIn);
    	}
    	return result;
	}

	// Fills #user# with the account name of the current cloud provider; without one the text is kept
	public static String resolveTemplateText(String template) {
		CloudProvider provider = CloudStaticLogic.getProvider();
		if (template == null || provider == null || provider.getAccountName() == null) {
			return template;
		}
		return template.replace("#user#", provider.getAccountName());
	}

    public static void setButtonBackground(Context ctxIn, View view, int id) {
        view.setBackground(ContextCompat.getDrawable(ctxIn, id));
     }

    public static void setViewBackground(Context ctxIn, View view, int id) {
		view.setBackground(ContextCompat.getDrawable(ctxIn, id));
	}
	public static int getColorRes(Context ctxIn, int id) {
		return ContextCompat.getColor(ctxIn, id);
	}

	public static String formatDateTime(Context ctxIn, Long time) {
		Format dateFormat = DateFormat.getDateFormat(ctxIn);
		Format timeFormat = DateFormat.getTimeFormat(ctxIn);
		return dateFormat.format(time) + " " + timeFormat.format(time);
	}

	public static Typeface getTypeface(Context ctxIn, String fontName, boolean bold, boolean italic) {
		String key = "fonts/" + fontName.toLowerCase(Locale.US).replace(" ", "");
		if (bold) {
			key = key + "-bold";
		}
		if (italic) {
			key = key + "-italic";
		}
		try {
			if (fontCache.containsKey(key)) {
				return (Typeface) fontCache.get(key);
			}
			Typeface typeface = Typeface.createFromAsset(ctxIn.getAssets(), key + ".ttf");
			fontCache.put(key, typeface);
			return typeface;
		} catch (Throwable e) {
			logError(e);
			try {
				if (fontCache.containsKey("fonts/sansserif")) {
					return (Typeface) fontCache.get("fonts/sansserif");
				}
				Typeface typeface = Typeface.createFromAsset(ctxIn.getAssets(), "fonts/sansserif" + ".ttf");
				fontCache.put("fonts/sansserif", typeface);
				return typeface;
			} catch (Throwable e2) {
				logError(e2);
				return Typeface.DEFAULT;
			}
		}
	}

	public static boolean cancelPendingLoad(String path, ImageView iv) {

		ThumbnailItemView.ThumbnailLoader  ds = getCropState(iv);

		// A finished load no longer counts: a rebind has cleared its labels and indicators.
		if ((ds != null) && (!ds.isCancelled()) && (!ds.isFinished())) {
			if (ds.path.equals(path) && !CloudStaticLogic.isDownloadable(new File(path))) {
				return false;
			}
			ds.cancel(true);
		} 
		return true;
	}

	public static ThumbnailItemView.ThumbnailLoader getCropState(ImageView iv) {
		if (iv != null) {
			Drawable ddd = iv.getDrawable();
			if (ddd instanceof ThumbnailItemView.WorkerDrawable) return ((ThumbnailItemView.WorkerDrawable) ddd).getWorker();
		}
		return null;
	}

	public static boolean isOnWifi(Context ctxIn) {
	    ConnectivityManager cm = (ConnectivityManager) ctxIn.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    return (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI);		
	}

	public static Dialog showReviewNag(final Activity activity) {
		try {
			if (getBoolPref("NEVER_SHOW_REVIEW_NAG", false)) {
				return null;
			}
			int appStarts = getIntPref("HOW_MANY_APP_STARTS", 1);
			putIntAppPref("HOW_MANY_APP_STARTS", appStarts + 1);
			int dp5 = dpToPx(activity, 5);
			int dp10 = dpToPx(activity, 10);
			dpToPx(activity, 15);
			int dp20 = dpToPx(activity, 20);
			int dp25 = dpToPx(activity, 25);
			if (appStarts % 10 == 9) {
				final Dialog dlg = new Dialog(activity);
				dlg.setTitle(activity.getResources().getString(R.string.review_nag_title));
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setBackgroundColor(0xFFEEEEEE);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.setPadding(dp25, dp25, dp25, dp25);
				layout.setLayoutParams(params);

				TextView tvMessage = new TextView(activity);
				tvMessage.setText(activity.getResources().getString(R.string.review_nag_message));
				TextViewCompat.setTextAppearance(tvMessage, android.R.style.TextAppearance_Small);
				tvMessage.setTextColor(0xFF333333);
				tvMessage.setPadding(0, dp5, 0, dp5);
				layout.addView(tvMessage);

				TextView tvOffer = new TextView(activity);
				tvOffer.setText(activity.getResources().getString(R.string.review_nag_email_offer));
				TextViewCompat.setTextAppearance(tvOffer, android.R.style.TextAppearance_Small);
				tvOffer.setTextColor(0xFF333333);
				tvOffer.setPadding(0, dp5, 0, dp5);
				layout.addView(tvOffer);

				TextView tvLink = new TextView(activity);
				tvLink.setText(activity.getResources().getString(R.string.review_nag_email_link));
				TextViewCompat.setTextAppearance(tvLink, android.R.style.TextAppearance_Small);
				tvLink.setPadding(0, dp10, 0, dp20);
				tvLink.setClickable(true);
				tvLink.setTextColor(0xFF33B5E5);
				tvLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.putBoolAppPref("NEVER_SHOW_REVIEW_NAG", true);
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@scanner.example" });
						intent.putExtra(Intent.EXTRA_SUBJECT, "ScanWritr Android feedback");
						intent.setType("text/html");
						activity.startActivity(intent);
						dlg.dismiss();
					}
				});
				layout.addView(tvLink);

				Button btnYes = new Button(activity);
				btnYes.setText(activity.getResources().getString(R.string.review_nag_button_yes));
				btnYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.putBoolAppPref("NEVER_SHOW_REVIEW_NAG", true);
						AppUtils.openStoreListing(activity);
						dlg.dismiss();
					}
				});
				TextViewCompat.setTextAppearance(btnYes, R.style.abxDlgButton);
				setButtonBackground(activity, btnYes, R.drawable.instructions_button);
				btnYes.setPadding(dp5, dp5, dp5, dp5);
				layout.addView(btnYes);

				View spacer = new View(activity);
				spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp10));
				spacer.setBackgroundColor(0);
				layout.addView(spacer);

				Button btnLater = new Button(activity);
				btnLater.setText(activity.getResources().getString(R.string.review_nag_button_later));
				btnLater.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
				TextViewCompat.setTextAppearance(btnLater, R.style.abxDlgButton);
				setButtonBackground(activity, btnLater, R.drawable.gray_button);
				btnLater.setPadding(dp5, dp5, dp5, dp5);
				layout.addView(btnLater);

				View spacer2 = new View(activity);
				spacer2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp10));
				spacer2.setBackgroundColor(0);
				layout.addView(spacer2);

				Button btnNever = new Button(activity);
				btnNever.setText(activity.getResources().getString(R.string.review_nag_button_never_again));
				setButtonBackground(activity, btnNever, R.drawable.gray_button);
				btnNever.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.putBoolAppPref("NEVER_SHOW_REVIEW_NAG", true);
						dlg.dismiss();
					}
				});
				btnNever.setPadding(dp5, dp5, dp5, dp5);
				TextViewCompat.setTextAppearance(btnNever, R.style.abxDlgButton);
				layout.addView(btnNever);

				ScrollView scroll = new ScrollView(activity);
				scroll.addView(layout);
				dlg.setContentView(scroll);
				return dlg;
			}
			return null;
		} catch (Throwable e) {
			logError(e);
			return null;
		}
	}

	public static void openStoreListing(Activity activity) {
		String packageName = activity.getApplication().getPackageName();
		Log.i("reviewNag", "appname=" + packageName);
		if (packageName.contains("amazon")) {
			String url = "amzn://apps/android?p=" + packageName;
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getApplication().getPackageName())));
		}
	}

	public static AlertDialog showAboutDialog(final Context ctxIn, Activity activity, String title, String message, String reviewText, String extraText,
			ArrayList icons, ArrayList links) {
		final String packageName = ctxIn.getPackageName();
		AlertDialog.Builder builder = new AlertDialog.Builder(ctxIn);
		View view = activity.getLayoutInflater().inflate(R.layout.about_dialog, null);
		builder.setView(view);
		((TextView) view.findViewById(R.id.tvAboutTitle)).setText(title);
		TextView tvMessage = (TextView) view.findViewById(R.id.tvAboutMessage);
		tvMessage.setAutoLinkMask(Linkify.WEB_URLS);
		tvMessage.setText(message);
		TextView tvReview = (TextView) view.findViewById(R.id.tvReviewLink);
		if (reviewText.equals("")) {
			tvReview.setVisibility(View.GONE);
		} else {
			tvReview.setText(fromHtml("<a href=\"market://details?id=" + packageName + "\">" + reviewText + "</a>"));
			tvReview.setMovementMethod(LinkMovementMethod.getInstance());
		}
		tvReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ctxIn.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException e) {
					ctxIn.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
				}
			}
		});
		if (!isLegeregnskapPro()) {
			ViewGroup shareButtons = (LinearLayout) view.findViewById(R.id.llShareButtons);
			for (int i = 0; i < icons.size(); i++) {
				ImageButton button = new ImageButton(ctxIn);
				button.setImageDrawable((Drawable) icons.get(i));
				setViewBackground(ctxIn, button, R.drawable.transparent_button);
				button.setTag(links.get(i));
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String link = (String) v.getTag();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						ctxIn.startActivity(intent);
					}
				});
				shareButtons.addView(button);
			}
		}
		builder.setPositiveButton(R.string.close, null);
		return builder.create();
	}

	public static void showSnackbar(Context ctxIn, Snackbar snackbar) {
		try {
			try {
				View view = snackbar.getView();
				TextView tv = (TextView) view.findViewById(com.google.android.material.R.id.snackbar_text);
				view.setBackgroundColor(ContextCompat.getColor(ctxIn, R.color.generalGray));
				tv.setTextColor(-1);
			} catch (Throwable e) {
				logError(e);
			}
		} finally {
			snackbar.show();
		}
	}

	public static AlertDialog showDialogRes(Context ctxIn, int titleId, int messageId, boolean noAutoLink, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		return AppUtils.showDialogResSafe(ctxIn, titleId, messageId, noAutoLink, positiveListener, negativeListener, R.string.ok, R.string.cancel);
	}
	public static AlertDialog showConfirmDialog(Context ctxIn, String titleStr, String msgStr, boolean noAutoLink, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		return AppUtils.showDialogFull(ctxIn, titleStr, msgStr, noAutoLink, positiveListener, negativeListener, R.string.ok, R.string.cancel);
	}

	public static AlertDialog showDialogResSafe(Context ctxIn, int titleId, int messageId, boolean noAutoLink, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, int positiveRes, int negativeRes) {

		try {
    		Resources res = ctxIn.getResources();
        	String titleStr = res.getString(titleId);
    		String msgStr = res.getString(messageId);
    		return AppUtils.showDialogFull(ctxIn, titleStr, msgStr, noAutoLink, positiveListener, negativeListener, positiveRes, negativeRes);    		
		} catch (Exception e) {
			AppUtils.logError(e);
			return null;
		}

	}
	public static AlertDialog showDocumentNameDialog(Activity ctxIn, String defaultName, final PathCallback callback) {
		try {
    		return AppUtils.showPromptDialog(ctxIn, R.string.document_name , defaultName, 0, new InputCallback() { public void onInput(String text) { try { if (callback != null) callback.onPath(text); } catch (Throwable e) { AppUtils.logError(e); } } }, null, null);   		
		} catch (Throwable e) {
			AppUtils.logError(e);
			return null;
		}

	}
	public static AlertDialog showDialogFromStringRes(Context ctxIn, String titleStr, int messageId, boolean noAutoLink, DialogInterface.OnClickListener drawerListener) {
		try {
    		Resources res = ctxIn.getResources();
    		String msgStr = res.getString(messageId);
    		return AppUtils.showMessageDialog(ctxIn, titleStr, msgStr, noAutoLink, drawerListener);
		} catch (Exception e) {
			AppUtils.logError(e);
			return null;
		}
	}

	public static AlertDialog showDialogMsgRes(Context ctxIn, int titleId, String msgStr, boolean noAutoLink, DialogInterface.OnClickListener drawerListener) {
		try {
        	String titleStr = ctxIn.getResources().getString(titleId);
    		return AppUtils.showMessageDialog(ctxIn, titleStr, msgStr, noAutoLink, drawerListener);
		} catch (Exception e) {
			AppUtils.logError(e);
			return null;
		}
	}
	public static AlertDialog showDialogByRes(Context ctxIn, int titleId, int messageId, boolean noAutoLink, DialogInterface.OnClickListener drawerListener) {
		try {
    		Resources res = ctxIn.getResources();
    		String titleStr = res.getString(titleId);
    		String msgStr = res.getString(messageId);
    		return AppUtils.showMessageDialog(ctxIn, titleStr, msgStr, noAutoLink, drawerListener);
		} catch (Exception e) {
			AppUtils.logError(e);
			return null;
		}
	}
	public static AlertDialog showMessageDialog(Context ctxIn, String titleStr, String msgStr, boolean msgAutoLink, DialogInterface.OnClickListener drawerListener) {
		AlertDialog dlg = (new AlertDialog.Builder(ctxIn)).setTitle(titleStr).setCancelable(false).setPositiveButton(R.string.ok, drawerListener).setMessage(msgStr).setCancelable(false).create();
		dlg.show();
		if (msgAutoLink) {
			TextView msgTv = (TextView) dlg.findViewById(android.R.id.message);
			msgTv.setAutoLinkMask(Linkify.WEB_URLS);
			msgTv.setMovementMethod(LinkMovementMethod.getInstance());	
		}
		return dlg;
	}

	public static AlertDialog showDialogFull(Context ctxIn, String titleStr, String msgStr, boolean msgAutoLink, DialogInterface.OnClickListener drawerListener, DialogInterface.OnClickListener cancelListener,
			int positiveRes, int negativeRes) {
		AlertDialog dlg = (new AlertDialog.Builder(ctxIn)).setTitle(titleStr).setCancelable(true).setPositiveButton(positiveRes, drawerListener).setNegativeButton(negativeRes, cancelListener).
				setMessage(msgStr).setCancelable(false).create();
		dlg.show();
		if (msgAutoLink) {
			TextView msgTv = (TextView) dlg.findViewById(android.R.id.message);
			msgTv.setAutoLinkMask(Linkify.WEB_URLS);
			msgTv.setMovementMethod(LinkMovementMethod.getInstance());	
		}
		return dlg;
	}

	public static AlertDialog showItemsDialog(Context ctxIn, String titleStr, String[] itemsIn, android.content.DialogInterface.OnClickListener listener) {
		return ((new AlertDialog.Builder(ctxIn)).setTitle(titleStr).setItems(itemsIn, listener)).show();

	}

	public static AlertDialog showListDialog(final Context ctxIn, String titleStr, final MenuItem2[] items, Resources resIn, DialogInterface.OnClickListener clicker, DialogInterface.OnDismissListener dismisser) {
		final int ph = dpToPx(ctxIn, 32);
		final Resources resCapture = resIn;
		ArrayAdapter adapter = new ArrayAdapter(ctxIn, android.R.layout.select_dialog_item, android.R.id.text1, items) {
	         @Override
	         public View getView(int position, View convertView, ViewGroup parent) {
	            // User super class to create the View
	           View v = super.getView(position, convertView, parent);

	           TextView tv = (TextView) v.findViewById(android.R.id.text1);
	           MenuItem2 item = items[position];
	          	if (item.icon != null) {
		           //Put the image on the TextView
			           item.icon.setBounds(0, 0, ph, ph);
			           tv.setCompoundDrawables(items[position].icon, null, null, null);

		       } else {
		    	   Drawable iconDrawable = ContextCompat.getDrawable(ctxIn, item.iconResId);
		    	   iconDrawable.setBounds(0, 0, ph, ph);
				   tv.setCompoundDrawables(iconDrawable, null, null, null);
		       }
          	//Add margin between image and text (support various screen densities)
			   int dp5 = (int) (resCapture.getDisplayMetrics().density * 5.0f + 0.5f);
			   tv.setCompoundDrawablePadding(dp5);

	            return v;
	         }
	      };
		AlertDialog dlg = (new AlertDialog.Builder(ctxIn)).setTitle(titleStr).setAdapter(adapter, clicker).show();
		if (dismisser != null) dlg.setOnDismissListener(dismisser);
		return dlg;
	}
	public static AlertDialog showPromptDialog(Context ctxIn, int stringResId, String text, int maxLength, AppUtils.InputCallback callback, android.content.DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
			return AppUtils.showPromptDialogImpl(ctxIn, ctxIn.getResources().getString(stringResId), text, maxLength, callback, cancelListener, dismissListener);
	}	
	public static AlertDialog showPromptDialogImpl(final Context ctxIn, String title, String text, int maxLength, final AppUtils.InputCallback callback, android.content.DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
		Resources res = ctxIn.getResources();

		LayoutInflater li = LayoutInflater.from(ctxIn);
		View promptsView = li.inflate(R.layout.dialog_prompt, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctxIn);
		alertDialogBuilder.setView(promptsView);

		final EditText input = (EditText) promptsView.findViewById(R.id.input_text_box);

		if (maxLength > 0) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);
			input.setFilters(FilterArray);				
			if (text.length() > maxLength)
				input.setText(text.substring(0, maxLength));
			else
				input.setText(text);
		} else {
			input.setText(text);
		}
		alertDialogBuilder.setTitle(title);

		alertDialogBuilder
		    .setCancelable(false)
			.setPositiveButton(res.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								if (callback != null)
									callback.onInput(input.getText().toString());
								} catch (Exception e) {
								AppUtils.logError(e);
							}
						}
					}).setNegativeButton(res.getString(R.string.cancel), cancelListener);			

		// create an alert dialog
		AlertDialog alertD = alertDialogBuilder.create();

		alertD.show();
		if (dismissListener != null)
			alertD.setOnDismissListener(dismissListener);
		return alertD;
	}	
	public static Dialog showContactDialog(final Context ctxIn, String titleString, String description,
																	   ArrayList titles, ArrayList descriptions, ArrayList actions, final AdapterView.OnItemClickListener itemClickListener) {
		Dialog dlg = new Dialog(ctxIn);

		dlg.setContentView(R.layout.dialog_with_text_and_list);
		dlg.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		dlg.setTitle(titleString);

		TextView tv2 = (TextView) dlg.findViewById(R.id.tvMessage);
		tv2.setText(description);

		LinearLayout linLay =  (LinearLayout) dlg.findViewById(R.id.lvList);
		TitleDescriptionAdapter tda = new TitleDescriptionAdapter(ctxIn, titles, descriptions, actions);
		for (int i = 0; i < tda.getCount(); i++) {
			final int c = i;
			final View itemView = tda.getView(i, null, null);
			itemView.findViewById(R.id.aL_call_to_action).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if (itemClickListener != null) {
								itemClickListener.onItemClick(null, itemView, c, c);
							}
						}

					}
			);

			linLay.addView(itemView);
		}

		// max width for tablets
		int widthPx = AppUtils.dpToPx(ctxIn, 600);
		View root = dlg.getWindow().findViewById(R.id.dialogScrollView);
		//get the actual window width, not the users screen width
		int windowWidth = ((Activity) ctxIn).getWindow().getDecorView().getWidth();
		if (windowWidth > widthPx && root != null) {
			root.getLayoutParams().width = widthPx;
			root.requestLayout();
		}

		return dlg;

    }

	public static boolean isCatchUpPro() {
		try {
			return App.getAppContext().getPackageName().toLowerCase().equals("com.evvonix.catchup.pro");			
		} catch (Throwable e) {
			AppUtils.logError(e);
			return Boolean.FALSE;
		}
	}
	public static Boolean isLegeregnskapPro() {
		try {
			return App.getAppContext().getPackageName().toLowerCase().equals("com.evvonix.legeregnskap.pro");			
		} catch (Throwable e) {
			AppUtils.logError(e);
			return Boolean.FALSE;
		}
	}

	public static boolean isAmazonBuild() {
		return isAmazon;
	}

	// Edition flags. The partner editions (CatchUp, Legeregnskap) are told apart by their package
	// name, like initAppNames does; the ScanWritr and FaxNScan packages are the standard editions.
	// None of them grants a paid feature: paid state is only read from PurchaseManager.
	public static boolean isPartnerEdition() {
		return isLegeregnskapPro();
	}

	public static boolean isRestrictedEdition() {
		return isCatchUpPro() || isLegeregnskapPro();
	}

	public static boolean hasPresetSettings() {
		return isRestrictedEdition();
	}

	public static boolean isTemplateExportDisabled() {
		return isRestrictedEdition();
	}

	public static boolean hidesGalleryTemplates() {
		return isRestrictedEdition();
	}

	public static boolean isDocumentCategoryEnabled() {
		return isRestrictedEdition();
	}

	public static Boolean isSignatureHidden() {
		return isRestrictedEdition();
	}

	public static boolean isFavoriteEmailEnabled() {
		return isRestrictedEdition();
	}

	// The favourite-email menu item doubles as the save menu item
	public static boolean isSaveMenuEnabled() {
		return isFavoriteEmailEnabled();
	}

	// Standard editions open a new capture in the document editor
	public static boolean isEditorMode() {
		return !isRestrictedEdition();
	}

	public static boolean isProVersion() {
		return AppUtils.settings.isPro();
	}

	// The pro package (see initAppNames) is the alternate build
	public static boolean isAlternateBuild() {
		try {
			return App.getAppContext().getPackageName().toLowerCase().endsWith("pro");
		} catch (Throwable e) {
			AppUtils.logError(e);
			return false;
		}
	}

	public static boolean hasAdsEnabled(Context ctxIn) {
        try {
            ApplicationInfo ai;
            ai = ctxIn.getPackageManager().getApplicationInfo(ctxIn.getPackageName(), PackageManager.GET_META_DATA);
            return ("" + ai.metaData.getString("ShowAmInterAds")).equals("yes");             
        } catch (Throwable nnfe) {
           AppUtils.logError(nnfe);
           return false;
        }    
	}

	public static boolean isAmazonSafe(Context ctxIn) {
		try {
			return isAmazonBuild();						
		} catch (Throwable nnfe) {
	        AppUtils.logError(nnfe);
	        return true;
		}
	}

	public static boolean hasPlayServices(Context ctxIn) {
		boolean isAmazon = AppUtils.isAmazonBuild();
		boolean hasPs = false;
		if (!isAmazon) {
			hasPs = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctxIn) == ConnectionResult.SUCCESS) ? true : false;
		}
		return hasPs;
	}

	public static boolean hasAnyFiles() {
		try {
			return hasRegularFile(getRootDir(false, false, true, false));
		} catch (Exception e) {
			logError(e);
			return false;
		}
	}
	public static boolean hasRegularFile(String rootPath) {
		boolean exists = false;
		File rootFolder = new File(rootPath);
		File[] aFiles = nonNullFiles(rootFolder.listFiles());
		for (File file : aFiles) {
			if (exists) break;
			if (!file.isDirectory()) {
				exists = true;
				break;
			} else {
				exists = hasRegularFile(file.getAbsolutePath());
				if (exists) break;
			}
		}
		return exists;
	}

	public static boolean isImageExtension(String extensionIn) {
		String[] aExt = new String[] { "jpg", "png", "jpeg" }; 
		for (String val : aExt) {
			if (extensionIn.equals(val)) return true;
		}
		return false;
	}

	// Returns true if folderA is folderB or one of its parents
	public static boolean isInside(File folderA, File folderB) {
		if (folderB == null) return false;
		if (folderB.getAbsolutePath().isEmpty()) return false;		
		if (folderA.getAbsolutePath().toUpperCase().equals(folderB.getAbsolutePath().toUpperCase())) return true;
		return isInside(folderA, folderB.getParentFile());		
	}

	public static boolean hasConflicts(File fFolder, File[] aFolders, boolean allowMerge) {
		for (File fFile : aFolders)
		{
			File fDest = new File(fFolder, fFile.getName());
			if (allowMerge && fDest.equals(fFile)) continue;

			if (fDest.isDirectory()) {
				if (fDest.exists()) return true;
			} else {
				if (AppUtils.findExisting(fDest) != null) return true;
			}
		}
		return false;
	}

	public static void moveFiles(File fFolder, File[] folders, boolean merge) {
		try {
			clearMoves();
			for (File source : folders) {
				if (CloudStaticLogic.isDownloadable(source) || source.getName().equals(".index.twd")) {
					continue;
				}
				moveOrCopyFile(fFolder, source, merge);
			}
			writeIndex(fFolder, false);
		} catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	public static void copyFiles(File fFolder, File[] folders, boolean merge) {
		try {
			clearMoves();
			for (File source : folders) {
				if (CloudStaticLogic.isDownloadable(source) || source.getName().equals(".index.twd")) {
					continue;
				}
				moveFilesInto(fFolder, source, merge);				
			}
			writeIndex(fFolder, true);
		} catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	public static class FilePair {
		public File destination, source;

		public FilePair(File destination, File source) {
			this.destination = destination;
			this.source = source;
		}

		public File getSource() {
			return source;
		}

		public File getDestination() {
			return destination;
		}
	}
	public static void renameDocument(File f, File dest) {
		String tempRel = AppUtils.getRelativePath(f, true);
		String contentRel = AppUtils.getRelativePath(dest, true);

		File tempThumb = new File(getThumbsDir(false) + tempRel);
		File contentThumb = new File(getThumbsDir(false) + contentRel);

		if (tempThumb.exists()) {			
			contentThumb.getParentFile().mkdirs();
			tempThumb.renameTo(contentThumb);
		}
		f.renameTo(dest);

	}

	public static void renameFile(String pSource, String pDestination, boolean replace) {
		try {
			if (pSource.equals(pDestination)) {
				return;
			}
			File fSrc = new File(pSource);
			if (!fSrc.exists()) {
				return;
			}
			File fDest = new File(pDestination);
			if (fDest.exists() && replace) {
				fDest.delete();
			}
			fSrc.renameTo(fDest);
		} catch (Throwable e) {
			logError(e);
		}
	}

	public static void moveFile(String pSource, String pDestination) throws IOException {
		Files.move(new File(pSource), new File(pDestination));
	}

	public static void moveOrCopyFile(File destFolder, File source, boolean merge) {
		if (source.getName().equals(".index.twd")) return;

		if (source.isDirectory() && AppUtils.isInside(source, destFolder)) {
			return;
		}
		File dest = new File(destFolder, source.getName());
		if (merge && AppUtils.existsIgnoreCase(dest) && (source.getParentFile().equals(destFolder)))  {
			addMove(source, source);
			return;			
		}

		if (merge) {
			if (source.isDirectory()) {

				if (dest.exists()) {
					AppUtils.deleteRecursive(dest);
				}
			} else {

				File found = AppUtils.findExisting(dest);
				if (found != null && found.exists()) {
					AppUtils.deleteDocument(found);		                        			                        	
				}
			}
		}
		if (!merge && AppUtils.findExisting(dest) != null) {
			dest = AppUtils.uniqueFile(destFolder, dest);
		}
		try {
			if (AppUtils.isPage(source) || AppUtils.isTwf2(source)) {
				AppUtils.copyTwf(source, dest);
			} else if (source.isDirectory()) {
				if (!source.getName().startsWith(".swrd-dir.")) {
					AppUtils.copyDirectory(source, dest, merge);
				}
			} else {
				AppUtils.copyFile(source, dest);
			}			
		} catch (Exception e) {
			AppUtils.logError(e);
		}
	}

	public static void moveFilesInto(File destFolder, File source, boolean merge) {
		if (source.getName().equals(".index.twd")) return;
		if (source.isDirectory() && AppUtils.isInside(source, destFolder)) {
			return;
		}
		if (source.getParentFile().equals(destFolder)) {
			addMove(source, source);
			return;
		}

		File dest = new File(destFolder, source.getName());

		if (merge && dest.isDirectory() && dest.exists()) AppUtils.deleteRecursive(dest);
		if (merge) {
			if (source.isDirectory()) {
				if (dest.exists()) {
					AppUtils.deleteRecursive(dest);
				}
			} else {
				File found = AppUtils.findExisting(dest);
				if (found != null && found.exists()) {
					AppUtils.deleteDocument(found);
				}	
			}
		}
		if (!merge && AppUtils.findExisting(dest) != null) {
			dest = AppUtils.uniqueFile(destFolder, dest);		
		}
		try {
			if (AppUtils.isPage(source) || AppUtils.isTwf2(source)) {
				AppUtils.renameTwf(source, dest);
			} else if (source.isDirectory()) {
				AppUtils.renameDocument(source, dest);							
				addMove(source, dest);
			} else {
				source.renameTo(dest);
			}			
		} catch (Exception e) {
			AppUtils.logError(e);
		}			
	}

	// The pair's destination is the old path and its source the new one: flushMoves, collectFiles,
	// writeIndex and the readers of pendingMoves (uploads of getSource, cloud transfers) rely on it
	public static void addMove(File source, File dest) {
		pendingMoves.add(new FilePair(source, dest));
	}

	// Updates the order index of the source folder (when copy is set) and of the destination folder
	public static void writeIndex(File destFolder, boolean copy) throws DocumentException {
		if (pendingMoves.size() == 0) return;
		File destIndex = new File(((FilePair) pendingMoves.get(0)).getDestination().getParent(), ".index.twd");
		if (copy && destIndex.exists()) {
			Document dSrc = new Document(destIndex.getAbsolutePath());
			dSrc.loadFromFile();
			for (int i = 0; i < AppUtils.pendingMoves.size(); i++) {
				AppUtils.FilePair f = (AppUtils.FilePair) AppUtils.pendingMoves.get(i);
				dSrc.removePage(f.getDestination().getName());						
			}
			dSrc.save();
		}
		File destFolderIndex = new File(destFolder, ".index.twd");
		if (destFolderIndex.exists()) {
			Document dDest = new Document(destFolderIndex.getAbsolutePath());
			dDest.loadFromFile();
			for (int i = 0; i < AppUtils.pendingMoves.size(); i++) {
				AppUtils.FilePair f = (AppUtils.FilePair) AppUtils.pendingMoves.get(i);
				dDest.insertPage(f.getSource().getName(), i);
			}
			dDest.save();
		}

	}

	public static void flushMoves() {
		List fixedMoves = new ArrayList();
		for (Object pair : pendingMoves) {
			FilePair onePair = (FilePair) pair;
			File destSub = onePair.getDestination();
			File source = onePair.getSource();
			if (source.isDirectory()) {
				fixedMoves.addAll(collectFiles(destSub, onePair.getSource()));
			} else {
				fixedMoves.add(onePair);
			}
		}
		pendingMoves = fixedMoves;

	}

	public static List collectFiles(File fDest, File fSrc) {
		List moves = new ArrayList();

		File[] children = nonNullFiles(fSrc.listFiles());
		for (File child : children) {
			File subDest = new File(fDest, child.getName());
			if (child.isDirectory()) {
				moves.addAll(collectFiles(subDest, child));
			} else if (AppUtils.isDocument(child)) {
				moves.add(new FilePair(subDest, child));		
			}
		}
		return moves;
	}

	public static void copyTwf(File source, File dest) {
		moveTwfFileImpl(source, dest, true, true);
	}

	public static void moveTwfWithoutCopy(File source, File dest, boolean merge) {
		moveTwfFileImpl(source, dest, false, merge);
	}

	public static void renameTwf(File source, File dest) {
	    moveTwfFileImpl(source, dest, false, false);
	}   
	public static void moveTwfFile(File source, File dest, boolean merge) {
		moveTwfFileImpl(source, dest, true, merge);
	}

	// Copies or renames a document; merge selects copying instead of renaming its thumbnails and caches
	public static void moveTwfFileImpl(File source, File dest, boolean copyWait, boolean merge) {
		try {
			Log.d("MOVE", "moveTwfFile: " + source.getAbsolutePath() + " to " + dest.getAbsolutePath());

			if (!copyWait) {
				source.renameTo(dest);
			} else {
				try {
					AppUtils.copyFile(source, dest);						
				} catch (Exception e) {
					Log.e("AG", "moveTwfFile: ", e);
				}
			}
			addMove(source, dest);

			if (AppUtils.isTwfFile(source)) {	
				Log.d("MOVE", "moveTwfFile: " + AppUtils.getRelativeFolder(source));
				File fSmall = AppUtils.getSmallThumb(source, false);
				File fLarge = AppUtils.getLargeThumb(source, false, false);
				File fOriginal = AppUtils.getOriginalJpgFile(source, false);
				File fCrop = AppUtils.getOriginalCropFile(source, false);
				File fOcr = AppUtils.getOcrFile(source, false);

				String tempRel = AppUtils.getRelativeFolder(dest);
				File sSmall = AppUtils.getSmallThumb(dest, true);
				File sLarge = AppUtils.getLargeThumb(dest, true, false);
				File sOriginal = AppUtils.getOriginalJpgFile(dest, true);
				File sCrop = AppUtils.getOriginalCropFile(dest, true);
				File sOcr = AppUtils.getOcrFile(dest, false);

				File folder = new File(getThumbsDir(false) + tempRel);
				folder.mkdirs();
				if (merge) {
					try {
						if (fSmall.exists()) AppUtils.copyFile(fSmall, sSmall);									
						if (fLarge.exists())AppUtils.copyFile(fLarge, sLarge);									
						if (fOriginal.exists())AppUtils.copyFile(fOriginal, sOriginal);									
						if (fCrop.exists())AppUtils.copyFile(fCrop, sCrop);									
						if (fOcr.exists())AppUtils.copyFile(fOcr, sOcr);									
					} catch (Exception e) {
						AppUtils.logError(e);
					}
				} else {
					if (fSmall.exists()) fSmall.renameTo(sSmall);
					if (fLarge.exists()) fLarge.renameTo(sLarge);
					if (fOriginal.exists()) fOriginal.renameTo(sOriginal);
					if (fCrop.exists()) fCrop.renameTo(sCrop);
					if (fOcr.exists()) fOcr.renameTo(sOcr);
				}
			} else if (AppUtils.isMultipage(source)) {
				String tempRel = AppUtils.getRelativePath(new SwrdArchive(source).getExpandedDir(), true);
				File tempSettings = new File(getThumbsDir(false) +  tempRel);

				String contentRel = AppUtils.getRelativePath(new SwrdArchive(dest).getExpandedDir(), true);
				File contentSettings = new File(getThumbsDir(false) +  contentRel);

				File fSmall = AppUtils.getSmallThumb(source, false);
				File sSmall = AppUtils.getSmallThumb(dest, true);
				if (sSmall.exists()) sSmall.delete();
				sSmall.getParentFile().mkdirs();
				if (fSmall.exists()) {
					if (merge) {
						AppUtils.copyFile(fSmall, sSmall);
					} else {
						fSmall.renameTo(sSmall);
					}
				}
				contentSettings.mkdirs();
				if (tempSettings.exists()) {
					File[] children = nonNullFiles(tempSettings.listFiles());										
					for (File child : children) {
						if (!child.isDirectory()) {
							File dChild = new File(contentSettings, child.getName());
							if (merge) {
								AppUtils.copyFile(child, dChild);
							} else {
								child.renameTo(dChild);
							}
						}
					}

				}
				if (!merge) {
					AppUtils.deleteRecursive(tempSettings);
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e);
		}
	}

	public static void deleteDocument(File selFile) {
		if (AppUtils.isTwfFile(selFile)) {			
			AppUtils.getLargeThumbFile(selFile, true);
			AppUtils.getOriginalJpgFile(selFile, true);
			AppUtils.getOriginalCropFile(selFile, true);
			AppUtils.getSmallThumb(selFile, true);
			AppUtils.getOcrFile(selFile, true);
			if (selFile.exists()) selFile.delete();

		} else if (AppUtils.isMultipage(selFile)) {
			SwrdArchive swrd = new SwrdArchive(selFile);
			File expanded = swrd.getExpandedDir();
			String contentRel = AppUtils.getRelativePath(expanded, true);
			File contentSettings = new File(getThumbsDir(false) +  contentRel);

			if (expanded.exists()) AppUtils.deleteRecursive(expanded);
			if (swrd.getFile().exists()) swrd.getFile().delete();			
			if (contentSettings.exists()) AppUtils.deleteRecursive(contentSettings);
			AppUtils.getSmallThumb(selFile, true);
		} else if (selFile.isDirectory()) {
			String baseDir = AppUtils.getDocumentsDir();
			String thumbsDir = AppUtils.getThumbsFolder();
			String rel = selFile.getName();
			AppUtils.deleteFile(baseDir + rel);
			AppUtils.deleteFile(thumbsDir + rel);
		}
	}

	public static int getExifRotation(String filePath) {
		if (filePath.toLowerCase(Locale.US).endsWith(".jpg") || filePath.toLowerCase(Locale.US).endsWith(".jpeg")) {
			ExifInterface exif;
			int orientation = 0;
			try {
				exif = new ExifInterface(filePath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			} catch (Throwable e) {
				AppUtils.logError(e);
				return 0;
			}
			int degrees = 0;
			switch (orientation) {				           
				case ExifInterface.ORIENTATION_ROTATE_90: 
					degrees = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:	
					degrees = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:    
					degrees = 270;
					break;
			}
			return degrees;
		}
		return 0;
	}

	public static Document getIndexOrNull() {
		if (indexWriter == null) {
			File indexFile = new File(getIndexPath());
			if (indexFile.exists()) {
				try {
					indexWriter = new Document(indexFile.getAbsolutePath());
				} catch (DocumentException e) {
					AppUtils.logError(e);				
				}			
			}
		}
		return indexWriter;
	}

  public static BitmapFactory.Options getImageBounds(String FilePathParam)
  {
      BitmapFactory.Options Opts = new BitmapFactory.Options();
      Opts.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(FilePathParam,Opts);
      return Opts;
  }

	public static void copyAsset(Context ctxIn, String assetName, File destFolder, String destName) {
		AssetManager assets = ctxIn.getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assets.open(assetName);
			out = new FileOutputStream(new File(destFolder, destName));
			copyStream(in, out);
		} catch (IOException e) {
			Log.e("tag", "Failed to copy asset file " + assetName + " to " + destName, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static File getIndexFile() {
		return new File(AppUtils.getDocumentsFolder(false), "index.twd");
	}

	public static String getRelativeFolder(File d) {
		return getRelativePath(d, false);
	}
	public static String getRelativePath(File d, boolean dirUval) {
		String basePath = AppUtils.getBaseDir() + "Documents" + File.separator;
		String path = dirUval ? d.getAbsolutePath() : (!d.isDirectory() ? d.getParent() : d.getAbsolutePath());
		if (path.startsWith(basePath)) 
			return path.substring(basePath.length()) ;
		else
			return "";
	}

	public static String getDocumentsDir() {
		return getDocumentsFolder(true);
	}

	public static String getDocumentsFolder(boolean withCurrentFolder) {
		String folder = getBaseDir() + "Documents" + File.separator;
		File fFolder = new File(folder);
		if (!fFolder.exists())
			fFolder.mkdirs();
		if (withCurrentFolder) {
			String current = getCurrentFolder();
			if (!current.equals("")) {
				folder = folder + current + File.separator;
				File fCurrent = new File(folder);
				if (!fCurrent.exists())
					fCurrent.mkdirs();
			}
		}
		return folder;
	}

	public static String getTempDocsDir() {
		String folder = getDocumentsFolder(false) + ".temp" + File.separator;
		File fFolder = new File(folder);
		if (!fFolder.exists())
			fFolder.mkdirs();
		return folder;
	}

	public static String getThumbsFolder() {
		return getThumbsDir(true);
	}

	public static String getThumbsDir(boolean withCurrentFolder) {
		String folder = getBaseDir() + ".thumbs" + File.separator;
		File fFolder = new File(folder);
		if (!fFolder.exists())
			fFolder.mkdirs();
		if (withCurrentFolder) {
			String current = getCurrentFolder();
			if (!current.equals("")) {
				folder = folder + current + File.separator;
				File fCurrent = new File(folder);
				if (!fCurrent.exists())
					fCurrent.mkdirs();
			}
		}
		return folder;
	}

	// Returns the path of a new folder in the current documents folder, numbered if the name is taken
	public static String getNewFolderPath(String name, boolean replace) {
		String docsDir = getDocumentsDir();
		String thumbsDir = getThumbsFolder();
		if (name.length() == 0) {
			name = app.getResources().getString(R.string.untitled_new_folder);
		}
		if (!replace) {
			File fFolder = new File(docsDir + name);
			int inc = 2;
			String uniqueName = name;
			while (fFolder.exists()) {
				uniqueName = name + " " + inc;
				fFolder = new File(docsDir + uniqueName);
				inc++;
			}
			name = uniqueName;
		}
		String docPath = docsDir + name;
		String thumbPath = thumbsDir + name;
		if (replace) {
			deleteFile(docPath);
			deleteFile(thumbPath);
		}
		return docPath + File.separator;
	}

	public static File createFolders(String name) {
		String docsDir = getDocumentsDir();
		String thumbsDir = getThumbsFolder();
		File fFolder = new File(docsDir + name);
		File fThumbs = new File(thumbsDir + name);
		if (!fFolder.exists())
			fFolder.mkdirs();
		if (!fThumbs.exists())
			fThumbs.mkdirs();
		return fFolder;
	}

	public static boolean isCurrentFolderRoot() {
		return AppUtils.currentFolder.equals("");
	}

	public static String getCurrentFolder() {
		return currentFolder;
	}

	public static void setCurrentPath(String path) {
		currentPath = path;
	}
	public static String getCurrentPath() {
		return currentPath ;
	}

	public static SwrdIndex getCurrentIndex() {
		return currentIndex;
	}

	public static void setFolder(String subfolder) {
		AppUtils.currentFolder = subfolder;
		File fIndex = new File(AppUtils.getDocumentsDir(), "swrd_index.txt");
		if (fIndex.exists()) {
			 AppUtils.currentIndex = new SwrdIndex(fIndex);
			 AppUtils.indexWriter = null;
		} else {
			AppUtils.currentIndex = null;
			try {
				AppUtils.indexWriter = new Document(AppUtils.getIndexPath());
			} catch (DocumentException e) {
				AppUtils.indexWriter = null;
				AppUtils.logError(e);				
			}			
		}
	}

	public static String getIndexPath() {
		return AppUtils.getDocumentsDir() + ".index.twd";
	}

	public static String findNextPage(String filePath, int direction) {
		if (AppUtils.pageIndex == null) return "";

		int index = AppUtils.pageIndex.indexOfPath(filePath);
		if (index < 0) return "";
		int i = direction;
		File nextFile = AppUtils.pageIndex.getFile(index + i);
		if (nextFile == null) {
			return "";
		}
		while (!nextFile.getName().toLowerCase(Locale.US).endsWith(".swrp")) {
			i += direction;
			nextFile = AppUtils.pageIndex.getFile(index + i);

			if (nextFile == null) {
				return "";
			}
		}
		return nextFile.getAbsolutePath();
	}
	public static void setTempName(String currentPage) {
		AppUtils.tempName  = currentPage;
	}
	public static String getTempName() {
		return AppUtils.tempName;
	}

	public static void deleteTwf2(File fTwf) {
		File fIndex = getTwf2File(fTwf);
		if (fIndex.exists()) {
			fIndex.delete();
		}

	}
	public static File getTwf2File(File fTwf) {
		String path = fTwf.getAbsolutePath();
		String archive = path.substring(0, path.length() - 4) + "twf2";
		File fIndex = new File(archive);
		return fIndex;
	}

	public static String getBaseName(File fDoc) {
		String name = fDoc.getName();
		String nameLow = name.toLowerCase(Locale.US);
		if (isSpecialFolder(fDoc)) {
			name = "";
		} else if (nameLow.endsWith(".swrp")) {
			name = name.substring(0, name.length() - 5);
		} else if (nameLow.endsWith(".swrd")) {
			name = name.substring(0, name.length() - 5);
		} else if (nameLow.endsWith(".twf2")) {
			name = name.substring(0, name.length() - 5);
		} else if (nameLow.endsWith(".twf")) {
			name = name.substring(0, name.length() - 4);
		}
		return name;
	}

	public static String sanitizeFileName(String fileNameIn) {
		String fileName = fileNameIn.replaceAll("[^\\u0000-\\uFFFF]","_");
		fileName = fileName.replaceAll("[\\*\\\\?<>|:#&{}/\"\\x01-\\x1f]", "_");
		if (fileName.startsWith(".")) fileName = "_" + fileName.substring(1);
		fileName = fileName.trim();

		if (fileName.isEmpty()) {
			fileName = "1";
		}
		if (fileName.length() > 50) {
			fileName = fileName.substring(0, 50);
		}
		return fileName;
	}
	public static String getExtension(String absoluteExport) {
		if (!absoluteExport.contains(".")) return "";
		String[] aName = absoluteExport.split("\\.");
		String ext = aName[aName.length - 1];

		return ext.toLowerCase(Locale.US);
	}

	public static FileLocation getFileLocation(final File file) {
		if (file.isDirectory()) {
			if (!CloudStaticLogic.isCloudEnabled()) {
				return FileLocation.LOCAL_DIRECTORY;
			} else if (CloudStaticLogic.isDownloadable(file)) {
				return FileLocation.CLOUD_DIRECTORY;			
			} else {
				return FileLocation.LOCAL_DIRECTORY;
			}
		} else {
			if (!CloudStaticLogic.isCloudEnabled()) {
				return FileLocation.LOCAL_FILE;
			} else if (CloudStaticLogic.isDownloadable(file)) {
				return FileLocation.CLOUD_ONLY_FILE;
			} else if (CloudStaticLogic.isRemoteFile(file)) {
				long localSize = CloudStaticLogic.getCloudSize(file);
				if (localSize == 0) {	
					return FileLocation.CLOUD_FILE;
				} else {
					return FileLocation.CLOUD_LOCALLY_CHANGED_FILE;
				}
			} else {
				return FileLocation.LOCAL_FILE;
			}
		}
	}

	// Last modification of the document or its OCR text
	public static long getLastModified(File pathIn) {
		File metadata = getOcrFile(pathIn, false);
		return Math.max(metadata.exists() ? metadata.lastModified() : 0L, pathIn.lastModified());
	}
	public static List listPages(File fOrder) {
		List aPages = AppUtils.collectPages(fOrder, false, false);
		return aPages;
	}

	// Returns 0 without text, 1 with text for all pages, 2 if some pages lack text
	public static int getPageState(File fDoc) {
		int docState = 0;

		try {
			if (AppUtils.isSinglePage(fDoc)) {
				File fOcr = AppUtils.getOcrFile(fDoc, false);
				return fOcr.length() > 0 ? 1 : docState;
			} else {
				SwrdArchive swrd = new SwrdArchive(fDoc);

				String scan = swrd.readAttributes();

				if ((scan == null) || scan.isEmpty()) return 0;

				if (scan.charAt(0) == 0) return 2;

				 Scanner s = new Scanner(scan);
				 s.useDelimiter("\u0000");
				 while (s.hasNext()) {
					 String doc = s.next();
					 if (doc.isEmpty()) return 2;
				 }
				return 1;				
			}

		} catch (Exception e) {
			AppUtils.logError(e);
		}
		return docState;
	}

	public static void copyFileReplacing(String pSource, String pDestination, boolean merge) throws IOException {
		if (pSource.equals(pDestination)) return;

		File fDest = new File(pDestination);
		if (fDest.exists()) {
			fDest.delete();
		}	
		copyFile(new File(pSource), new File(pDestination));	
	}

	public static void copyFileIfDifferent(String pSource, String pDestination) throws IOException {
		if (pSource.equals(pDestination)) return; 

		copyFile(new File(pSource), new File(pDestination));	
	}
	public static void copyFile(File pSource, File pDestination) throws IOException {
		if (pSource.equals(pDestination)) return;
		File fParam = pDestination;
		File folder = fParam.getParentFile();
		if (!folder.exists()) {
			folder.mkdirs();
		}

		Files.copy(pSource, pDestination);
	}

	public static void copyDirectory(File pSource, File pDestination, boolean merge) {  
		pDestination.mkdirs();

		File[] aFiles = nonNullFiles(pSource.listFiles());
		for (File file : aFiles) {
			if (file.getName().equals(".index.twd")) 
				try {
					AppUtils.copyFile(file, new File(pDestination, ".index.twd"));
				} catch (Exception e) {
					AppUtils.logError(e);
				}
			else if (!file.getName().startsWith(".") || file.getName().equals(".index.twd"))
			AppUtils.moveOrCopyFile(pDestination, file, merge);
		}
	}

	public static String buildUniquePath(String basePath, String docName, String ext, boolean replace, boolean findExisting) {

		if (docName.length() == 0) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss", Locale.getDefault());
			docName = df.format(new Date());	 // format method => convert date to a string
		}
		if (!replace) {
			File src = new File(basePath, docName + "." + ext);
			int inc = 2;
			String uniqueName = docName;
			while (findExisting && (AppUtils.findExisting(src) != null) || (!findExisting && AppUtils.existsIgnoreCase(src))) {
				uniqueName = docName + " " + inc;
				src = new File(basePath, uniqueName + "." + ext);
				inc++;
			}
			docName = uniqueName;
		} 

		File fParam = new File(basePath, docName + "." + ext);
		if (replace && fParam.exists()) {
			fParam.delete();
		}
		return fParam.getAbsolutePath();
	}

	public static File uniqueFile(File destFolder, File src) {
		String name = src.getName();
		String extension = "";
		if (AppUtils.isMultipage(src)) {
			name = AppUtils.getBaseName(src);
			extension = ".swrd";
		} else if (AppUtils.isSinglePage(src)) {
			name = AppUtils.getBaseName(src);
			extension = ".swrp";
		} else if (AppUtils.isTwf2(src)) {
			name = AppUtils.getBaseName(src);
			extension = ".twf2";
		}
		int inc = 1;

		while (AppUtils.findExisting(src) != null) {
			inc++;
			src = new File(destFolder.getAbsolutePath(), name + " " + inc + extension);
		}
		return src;
	}

	public static void clearTempFolders() {
		AppUtils.clearFolder(false, 0);
		CloudStaticLogic.clearCacheFolders();
	}
}
