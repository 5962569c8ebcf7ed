/*
 * Application class that at startup stores the app context, a numeric platform id and a language
 * code in static fields, sets up the helpers in AppUtils and the native wrapper, clears a temp
 * folder, migrates older preferences, and finally installs a handler that prints any uncaught
 * exception and exits the process. The static getters read those fields, so they return null until
 * onCreate has run.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.util.Log;

import com.evvonix.crop.AbxNativeCPPWrapper;

import base.BaseApplication;
import app.res.IntegerRes;
import app.res.StringResources;

public class App extends BaseApplication {
	public static Context appContext=null;
	public static String platformId;
	public static String language;
	
	public App() {
		super();
	}
	
	
	public static Context getAppContext() {
		return(App.appContext);
	}
	
	/**
	 * Builds a query fragment from the language read in onCreate; string concatenation turns a
	 * null language into "lang=null", so the fallback is reached only if something throws.
	 */
	public static String getLanguageQuery() {
		try {
			return("lang="+App.language+"&forcelang=yes");
		}catch(Throwable t) {
			AppUtils.logError(t);
		}
		
		return("lang=en");
	}
	
	public static String getPlatformId() {
		return(platformId);
	}
	
	/**
	 * Parses the id that onCreate builds from an integer resource; Integer.parseInt throws
	 * NumberFormatException if it is still null.
	 */
	public static int getPlatformIdAsInt() {
		return(Integer.parseInt(platformId));
	}
	
	
	public void handleUncaughtException (Thread thread, Throwable e) {
		Log.getStackTraceString(e);
		e.printStackTrace();
		System.exit(1); // kills off the crashed app
	}

	/**
	 * Upgrades preferences once per install, guarded by pref_version below 1. The export quality
	 * step runs only while its value is unset ("-1"), turning the old high-quality flag into "2",
	 * or "1" otherwise.
	 */
	public final void migratePreferences() {
		try {
			String exportQuality=AppUtils.getDefaultStringPref("pref_export_default_quality", "-1");
			
			if(exportQuality.equals("-1")) {
				if(AppUtils.getDefaultBoolPref("pref_export_hiq", false)) {
					AppUtils.putStringPref("pref_export_default_quality", "2");
				}else {
					AppUtils.putStringPref("pref_export_default_quality", "1");
				}
			}
			
			int version=AppUtils.getDefaultIntPref("pref_version", 0);
			
			// Copies the current grid, paper format and enhance settings to the "_last" keys
			// before switching those settings to follow the last used value.
			if(version < 1) {
				// remember the current values as the last used ones
				AppUtils.putStringPref("pref_snap_grid_style_last", AppUtils.getDefaultStringPref("pref_snap_grid_style", "Lines"));
				AppUtils.putStringPref("pref_paper_format_basic_last", AppUtils.getDefaultStringPref("pref_paper_format_basic", "Auto"));
				AppUtils.putStringPref("pref_def_document_enhance_type_last", AppUtils.getDefaultStringPref("pref_def_document_enhance_type", "0"));
				
				// use last as defaults
				AppUtils.putStringPref("pref_snap_grid_style", "LastUsed");
				AppUtils.putStringPref("pref_paper_format_basic", "LastUsed");
				AppUtils.putStringPref("pref_def_document_enhance_type", "-1");
				
				boolean exportOriginalDoc=AppUtils.getDefaultBoolPref("pref_export_original_doc", false);

				if(AppUtils.isTemplateExportDisabled()) {
					AppUtils.putBoolPref("pref_export_use_template", false);
				}else {
					AppUtils.putBoolPref("pref_export_use_template", !exportOriginalDoc);
				}
				
				// Caps the binding value at 10; a non-numeric stored value throws here, skipping
				// the version bump so the migration runs again on the next start.
				int def_bind=Integer.parseInt(AppUtils.getDefaultStringPref("pref_def_bind", "5"));

				if(def_bind>10) AppUtils.putStringPref("pref_def_bind", "10");
				
				AppUtils.putIntPref("pref_version", 1);
			}
		}catch(Throwable t) {
			AppUtils.logError(t);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
			App.appContext=this.getApplicationContext();
			// Prefixed with "" so the integer resource is stored as a String.
			App.platformId=""+App.appContext.getResources().getInteger(IntegerRes.platform_id);
			App.language=App.appContext.getString(StringResources.sw_lang);
			
			AppUtils.init(this);
			AppUtils.initAppNames();
			AbxNativeCPPWrapper.inte(getPackageResourcePath());
			AppUtils.setTempName(AbxNativeCPPWrapper.getinte());
			AppUtils.applyAnalyticsOptOut();
			AppUtils.clearFolder(true, 0);
			
			migratePreferences();
			
			// Installed last and inside the same try, so a failure in any earlier step leaves the
			// default crash handling in place. Exceptions here are logged.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					handleUncaughtException(thread, e);
				}
			});
		}catch(Throwable t) {
			Log.e("App", "Application startup failed", t);
		}
	}
}
