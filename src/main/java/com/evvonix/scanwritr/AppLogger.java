/*
 * Writes app events as quoted CSV rows to a log file and uploads older log files to a server as
 * one zip archive. The constructor runs initialize, which gathers device and app fields, opens the
 * log stream, prunes files older than seven days, writes a P200 row and then tries an upload.
 * writeEntry looks up a format by entry code, builds a twelve-field row and passes it to
 * writeLine; any code starting with E sets the MustSendLogs preference. uploadLogs goes ahead only
 * on Wi-Fi, with that flag set and when zipLogFiles builds an archive; LogUploadTask then checks
 * the server, posts the zip, and on result code 0 clears the flag and deletes the other log files.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import app.res.StringResources;
import app.scan.core.BackgroundTask;

import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class AppLogger {

    public Context context;
    public File logFile;
    /**
     * Opened once in initialize and shared by every writeLine call; it stays null if the file
     * could not be opened.
     */
    public OutputStream logStream;
    /**
     * Random UUID plus the creation time in milliseconds, fixed for the life of this instance, so
     * every row it writes carries the same session value.
     */
    public String sessionId;
    public String appName;
    public String appVersion;
    public String osVersion;
    public String extraInfo;
    public String deviceManufacturer;
    public String deviceModel;
    /**
     * Maps each entry code to a String.format pattern; the code's first letter becomes the control
     * id column of the row.
     */
    public Hashtable messageFormats;

    /**
     * Static route to saveMustSendLogs, used by the inner upload task through its outer instance.
     */
    public static void setMustSendLogs(AppLogger sender, boolean value) { sender.saveMustSendLogs(value);}

    public AppLogger(Context context){
        this.initialize(context);
    }

    public void initialize(Context context){
        try
        {
            // The steps below run in order inside one try, so an exception in any of them leaves
            // the later fields unset.
            this.context = context;
            this.deviceManufacturer = android.os.Build.MANUFACTURER;
            this.deviceModel = android.os.Build.MODEL;
            // Concatenates with no space after "Android", so codename "REL" and release "13" give
            // "AndroidREL 13".
            this.osVersion = "Android" + android.os.Build.VERSION.CODENAME + " " + android.os.Build.VERSION.RELEASE;

            logFile =  new File(AppUtils.getCsvPath("", false));
            Log.d("Log file created" , logFile.getName());

            try {
                if (!logFile.exists())
                    logFile.createNewFile();
            }catch(IOException e) {
                Log.d("Logger critical error" , "Can not create log file" + e.getMessage());
            }

            try {
                // Passing false truncates any content already in the file, so each instance starts
                // with an empty log.
                logStream = new FileOutputStream(logFile, false);
            }catch(FileNotFoundException e){
                Log.d("Logger Critical error" , "Can not open file for writing" + e.getMessage());
            }

            sessionId = UUID.randomUUID().toString() + "-" + new Date().getTime(); //get a session GUID

            appName = this.context.getResources().getString(StringResources.app_name);
            String version;
            try {
                version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
            }catch (PackageManager.NameNotFoundException e){
                version = "Unknown version";
            }

            appVersion = version;
            extraInfo = "";

            // Must run before the writeEntry call below, which looks its code up in
            // messageFormats.
            initFormats();

            // Pruning before uploadLogs keeps expired files out of the zip that upload builds.
            deleteLogsOlderThanWeek(); //housekeeping. This app can generate a lot of logs, just keep last 7 days
            writeEntry("P200"); //send startup log message
            uploadLogs();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Deletes plain files in the logs directory whose last-modified time is earlier than now minus
     * seven days; a file touched 8 days ago is deleted, one touched 6 days ago is kept.
     * Directories are skipped and a missing logs directory means nothing to do.
     */
    public void deleteLogsOlderThanWeek(){
        try{
            String xPath = AppUtils.getLogsDir();
            File directory = new File(xPath);
            if (!directory.exists()) return;
            Calendar pastWeek = Calendar.getInstance();
            pastWeek.setTime(new Date());
            pastWeek.add(Calendar.DAY_OF_YEAR, -7);
            Date pastWeekDate = pastWeek.getTime();

            for (File logFile: AppUtils.nonNullFiles(directory.listFiles())) {
                if (logFile.isFile()) {
                    Date logFileDate = new Date(logFile.lastModified());
                    if (pastWeekDate.after(logFileDate)) {
                        logFile.delete();
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Called by the upload task after a successful post; compares absolute paths so the open log
     * file survives while every other plain file in the logs directory is removed.
     */
    public void deleteOtherLogFiles() {
        try{
            String xPath = AppUtils.getLogsDir();
            File directory = new File(xPath);
            if (!directory.exists()) return;
            for (File f : AppUtils.nonNullFiles(directory.listFiles())) {
                if (f.isFile()) {
                    if (!f.getAbsoluteFile().equals(this.logFile.getAbsoluteFile())) { //if this log file is not the current one, delete it
                        f.delete();
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public final String getLocaleName(){
        // Locale.toString gives forms such as "en_US"; any space is turned into a dash before the
        // value goes into a row.
        return Locale.getDefault().toString().replace(" ", "-");
    }

    public final void initFormats(){
        messageFormats = new Hashtable<String, String>();
        messageFormats.put("P001", "");
        messageFormats.put("P100", "");
        messageFormats.put("P101", "'%s'");
        messageFormats.put("P102", "'%s'");
        messageFormats.put("P103", "'%s'");
        messageFormats.put("P104", "");
        messageFormats.put("P105", "'%s'");
        messageFormats.put("P106", "'%s'");
        messageFormats.put("P107", "'%s'");
        messageFormats.put("P108", "");
        messageFormats.put("P109", "'%s'");
        messageFormats.put("P200", "");
        messageFormats.put("P300", "");
        messageFormats.put("P301", "'%s'");
        messageFormats.put("P302", "'%s'");
        messageFormats.put("P400", "");
        messageFormats.put("P401", "");
        messageFormats.put("P402", "");
        messageFormats.put("P403", "");
        messageFormats.put("W100", "");
        messageFormats.put("W101", "");
        messageFormats.put("W102", "'%s', '%s'");
        messageFormats.put("W103", "'%s'");
        messageFormats.put("E001", "%s");
        messageFormats.put("E002", "%s");
        messageFormats.put("E900", "'%s', '%s'");
        messageFormats.put("P002", "");
        messageFormats.put("P003", "");
        messageFormats.put("P004", "");
        messageFormats.put("P005", "");
        messageFormats.put("P006", "'%s'");
        messageFormats.put("P007", "'%s'");
        messageFormats.put("P008", "");
        messageFormats.put("P009", "");
        messageFormats.put("P010", "");
        messageFormats.put("P011", "");
        messageFormats.put("P012", "'%s'");
        messageFormats.put("P013", "");
        messageFormats.put("P014", "");
        messageFormats.put("P015", "");
        messageFormats.put("P016", "'%s'");
        messageFormats.put("P017", "");
        messageFormats.put("P018", "'%s'");
        messageFormats.put("P019", "'%s'");
        messageFormats.put("P020", "'%s'");
        messageFormats.put("P021", "'%s', '%s'");
        messageFormats.put("P022", "'%s'");
        messageFormats.put("P023", "'%s'");
        messageFormats.put("P024", "");
        messageFormats.put("P025", "");
        messageFormats.put("P026", "");
        messageFormats.put("P027", "");
        messageFormats.put("P028", "'%s'");
        messageFormats.put("P029", "");
        messageFormats.put("P030", "");
        messageFormats.put("P031", "'%s'");
        messageFormats.put("P032", "");
        messageFormats.put("P033", "'%s'");
        messageFormats.put("P034", "");
        messageFormats.put("P035", "");
        messageFormats.put("P036", "");
        messageFormats.put("P037", "");
        messageFormats.put("P038", "");
        messageFormats.put("P039", "");
        messageFormats.put("P040", "");
        messageFormats.put("P041", "");
        messageFormats.put("P042", "");
        messageFormats.put("P043", "");
        messageFormats.put("P044", "");
        messageFormats.put("P045", "");
        messageFormats.put("P046", "");
        messageFormats.put("P047", "");
        messageFormats.put("P048", "");
        messageFormats.put("P049", "");
        messageFormats.put("P050", "");
        messageFormats.put("P051", "");
        messageFormats.put("P052", "");
        messageFormats.put("P053", "");
        messageFormats.put("P054", "");
        messageFormats.put("P055", "");
        messageFormats.put("P056", "");
        messageFormats.put("P057", "");
        messageFormats.put("P058", "");
        messageFormats.put("P998", "");
        messageFormats.put("P999", "");
    }

    /**
     * Formats the message from the code's pattern and the given parameters, then writes one row of
     * twelve fields: app name, version, control id, code, message, UTC timestamp, manufacturer,
     * model, OS version, locale, session id and extra info. For example writeEntry("W102", "a",
     * "b") gives control id "W" and message "'a', 'b'". An unknown code makes get return null, so
     * String.format throws and the catch drops the entry; too few parameters for the pattern's %s
     * slots also throws and is dropped the same way.
     */
    public void writeEntry(String entryCode, String... parms){
        try{
            String controlId = entryCode.substring(0,1);
            String logMessage = String.format((String)messageFormats.get(entryCode), parms);

            Vector values = new Vector<String>();
            values.add(this.appName);
            values.add(this.appVersion);
            values.add(controlId);
            values.add(entryCode);
            values.add(logMessage);
            // The timestamp is year, month, day, a dash, then hours, minutes and seconds, always
            // in UTC whatever the device time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            values.add(sdf.format(new Date()));
            values.add(this.deviceManufacturer);
            values.add(this.deviceModel);
            values.add(this.osVersion);
            values.add(getLocaleName());
            values.add(this.sessionId);
            values.add(this.extraInfo);

            writeLine(values);
            // The flag persists in preferences, so it survives restarts until a successful upload
            // clears it.
            if (entryCode.startsWith("E")) { //set flag saying we have error logs
                saveMustSendLogs(true);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Joins the quoted fields with commas and ends the row with CRLF. A new buffer wraps logStream
     * on each call, so the flush is what pushes the row out before the wrapper is dropped.
     */
    public final void writeLine(Vector values){
        int i;
        BufferedOutputStream bs = new BufferedOutputStream(logStream);
        try {
            for (i = 0; i < values.size(); i++) {
                bs.write(quoteCsv((String) values.get(i)).getBytes());
                if (i < values.size() - 1)
                    bs.write(",".getBytes());
            }
            bs.write("\r\n".getBytes());
            bs.flush();
        } catch (IOException e) {
            Log.d("Logger critical error", "Could not write line to log file " + logFile.getAbsolutePath());
            e.printStackTrace();
        }
    }

    /**
     * Stores the flag under "MustSendLogs" in the default shared preferences; commit writes
     * synchronously, and uploadLogs reads the same key.
     */
    public final void saveMustSendLogs(boolean value){
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("MustSendLogs", value);
            editor.commit();
        }
         catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds logs.zip in the logs directory from the .csv files there, leaving out the active
     * log file. It returns false when the directory is missing, when there is one .csv file or
     * none, or on any exception, and true only after the archive is closed. With three .csv files,
     * one of them the active log, the zip gets two entries.
     */
    public final boolean zipLogFiles(){
        String xPath = AppUtils.getLogsDir();
        File dir = new File(xPath);
        if (!dir.exists()) return false;
        String zipPath = xPath + "logs.zip";
        File zipFile = new File(zipPath);
        // Deleting the old archive first means the new one holds only the current set of files;
        // logs.zip does not match the .csv filter, so it is never added to itself.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        File[] csvFiles = AppUtils.nonNullFiles(dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase(Locale.US).endsWith(".csv");
            }
        }));
        if (csvFiles.length <= 1) return false; //do not zip unless we have more than one csv file
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipPath);

            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            byte data[] = new byte[2048];

            for(int i=0; i<csvFiles.length;i++) {
                String sPath = csvFiles[i].getAbsolutePath();
                if (!sPath.equals(this.logFile.getAbsolutePath())) { //do not zip the active log file
                    Log.v("Compress", "Adding: " + sPath);
                    FileInputStream fi = new FileInputStream(sPath);
                    origin = new BufferedInputStream(fi, 2048);

                    // The entry name is the part of the path after the last slash, so entries hold
                    // bare file names with no directories.
                    ZipEntry entry = new ZipEntry(sPath.substring(sPath.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }

            out.close();
            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    public final String quoteCsv(String source){
        // Wraps the value in double quotes and doubles any inner quote, so he said "hi" becomes
        // "he said ""hi""", which keeps commas and quotes inside one field.
        return "\"" + source.replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns quietly unless the device is on Wi-Fi, the MustSendLogs flag is set and zipLogFiles
     * built an archive; the checks run in that order, so no zip is built when there is nothing to
     * send.
     */
    public void uploadLogs(){
        try {
            if (!AppUtils.isOnWifi(this.context)) return;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
            boolean mustSendLogs = sharedPref.getBoolean("MustSendLogs", false);
            if (!mustSendLogs) return; //do not upload logs unless we have something new to upload
            if (!zipLogFiles()) return;  //create the zip file if there is more than one csv file
            String xPath = AppUtils.getLogsDir();
            String zipPath = xPath + "logs.zip"; //name the file

            //upload the file
            LogUploadTask logUploadTask = new LogUploadTask(
                    "https://" + AppUtils.getServerHost() + "/api/vanlog/v1/log/",
                    zipPath);
            // The upload itself happens in runUpload, reached through doInBackground; no
            // parameters are passed because the task already holds the URL and zip path.
            logUploadTask.execute2(new String[0]);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inner class, so it can clear the flag and delete files through its enclosing AppLogger
     * instance.
     */
    public class LogUploadTask extends BackgroundTask {
        public String serverUrl;
        public String zipPath;

        public LogUploadTask(String serverUrl, String zipPath) {
            this.serverUrl = serverUrl;
            this.zipPath = zipPath;
        }

        @Override
        public Object doInBackground(Object[] params) {
            return this.runUpload((String[]) params);
        }

        /**
         * Posts the zip bytes as the raw request body and returns the integer "resultcode" from
         * the JSON reply. Any failure, including a reply whose result code is not an Integer, is
         * logged and yields -1. When the zip file is missing no body is written but the reply is
         * still read.
         */
        public int postLogFile(String url, String zipFilePath) {
            String responseJson;
            HttpURLConnection urlConnection = null;
            try {
                urlConnection =(HttpURLConnection)(new URL(url)).openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                File zipFile = new File(zipFilePath);
                if (zipFile.exists()) {
                    Files.copy(zipFile, urlConnection.getOutputStream());
                }
                InputStream inputStream = urlConnection.getInputStream();
                try {
                    responseJson = AppUtils.readStream(inputStream);
                } finally {
                    inputStream.close();
                }
                JSONObject result = new JSONObject(responseJson);
                return (Integer)result.get("resultcode");
            } catch(Exception ex){
                AppUtils.logError(ex);
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return -1;
        }

        /**
         * Probes the test endpoint first; if auth is invalid or the service is unavailable it
         * returns early and leaves the flag set, so the next uploadLogs call tries again.
         */
        public String runUpload(String... params) {
            try {
                JSONObject[] resultObj = new JSONObject[1];
                AppUtils.FetchResult testConnect = AppUtils.fetchJson("https://" + AppUtils.getServerHost() + "/api/vanlog/v1/test/", "",
                        "", true, resultObj);
                switch (testConnect) {
                    case INVALID_AUTH:
                    case WS_UNAVAILABLE:
                        return "";
                    default:
                        // webservice available, continue
                }
                // Only result code 0 counts as success; -1 or any other code leaves the flag and
                // files in place for a later attempt.
                if (postLogFile(serverUrl, zipPath) == 0) {
                    AppLogger.setMustSendLogs(AppLogger.this, false);
                    // Runs only after a successful post; it deletes every file in the logs dir
                    // but the active one, including logs.zip and the sent CSVs.
                    deleteOtherLogFiles(); //only keep one log file
                }
            } catch(Exception ex){
                ex.printStackTrace();
            }
            return "";
        }
    }
}
