/*
 * Runs a document conversion through a remote service and hands the resulting SWRD archive back to
 * the calling screen. onCreate reads the URL, FILENAME and FILETYPE extras, and startConversion
 * builds the convert request, adding OCR parameters when the preferences allow. ConvertTask then
 * checks the subscription, POSTs the file (or only the URL), and downloads each returned JPEG page
 * into a page file with a thumbnail and optional OCR text. The pages are either indexed into the
 * archive already open in the main screen or packed into a new archive. Progress and outcome pass
 * through statusMessage, errorMessage, finished2 and returnDocument. The DocumentConvertState stop
 * flag, raised by onBackPressed, is polled between steps so that work ends early.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.common.io.Files;
import com.evvonix.crop.AbxNativeCPPWrapper;

import app.scan.core.BackgroundTask;
import app.scan.core.DocumentConvertState;
import app.document.SwrdArchive;
import app.document.SwrdIndex;
import language.LanguageCatalog;
import app.document2.TwfFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shows the conversion progress, uploads the provided document to the conversion service in order
 * to convert it to an SWRD file and returns that file to the caller by way of setResult(RESULT_OK).
 */
public class DocumentConvertActivity extends Activity {
    /**
     * Optional source URL of the document; when empty, the local file at filePath is uploaded
     * instead, and when set, no body is sent and the URL is passed encoded in the request.
     */
    public String url = "";
    public String filePath = "";
    public String fileName = "";
    public String fileType = "";
    public TextView statusView = null;
    /**
     * Absolute path of the produced archive, set by downloadPages and returned as the
     * RETURN_DOCUMENT extra; goBack clears it.
     */
    public String returnDocument = "";
    /**
     * Holds the message dialog that finishConversion opens on failure; onPause dismisses it, which
     * fires its dismiss listener and closes the activity.
     */
    public androidx.appcompat.app.AlertDialog progressDialog = null;
    public androidx.appcompat.app.AlertDialog alertDialog = null;

    /**
     * runConversion and its helpers write errorMessage, finished2, statusMessage and the outer
     * returnDocument; publishStatus and finishConversion read them when progress or the result is
     * delivered.
     */
    public class ConvertTask extends BackgroundTask<String, Void, String> {

        /**
         * True after success and also after a stop request, so a stopped run leaves through the
         * RESULT_OK path without an error dialog; false means errorMessage is shown.
         */
        public boolean finished2 = false;
        public String errorMessage = "";
        public String url;
        public String username;
        public String password;
        public String filePath;
        public String language;
        public long fileLength;
        public String statusMessage;
        public final boolean ocrEnabled;

        public ConvertTask(String url, String username, String password, String filePath, long fileLength, String language, boolean ocrEnabled) {
            this.url = url;
            this.username = username;
            this.password = password;
            this.filePath = filePath;
            this.language = language;
            this.fileLength = fileLength;
            this.ocrEnabled = ocrEnabled;
        }

        /**
         * These three overrides only delegate, so the BackgroundTask hooks stay thin and the real
         * work sits in the named methods below.
         */
        @Override
        public String doInBackground(String... params)
        {
            return runConversion(params);
        }

        @Override
        public void onResult(String result) {
            finishConversion(result);
        }

        @Override
        public void onProgressUpdate(Void... progress) {
            publishStatus(progress);
        }

        /**
         * Checks the subscription, uploads the document to the conversion service in order to have
         * it converted to SWRD and downloads the resulting JPEG page(s).
         *
         * @return "UNAUTH" if the credentials are invalid, otherwise an empty string
         */
        public String runConversion(String... params)
        {
            // Never reassigned, so runConversion returns either "UNAUTH" or an empty string;
            // finishConversion decides on finished2 instead.
            String result = "";

            try {

                errorMessage = "";

                Resources res = getResources();

                // Check subscription
                JSONObject[] jf = new JSONObject[1];

                String queryUrl = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/checksubscription/?platformid=" + App.getPlatformId()
                        + "&" + App.getLanguageQuery();

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P101", queryUrl);
                // jf is a one-element array used as an out parameter; jf[0] is read only in the OK
                // case.
                AppUtils.FetchResult fetchResult = AppUtils.fetchJson(queryUrl, username, password, true, jf);
                // Any fetch result other than the three listed leaves the switch and continues to
                // the upload.
                switch (fetchResult) {
                    case INVALID_AUTH:
                        errorMessage = res.getString(R.string.invalid_credentials);
                        AppUtils.sendTracking(getApplication(), getApplicationContext(), "W100");
                        return "UNAUTH";
                    case WS_UNAVAILABLE:
                        errorMessage = res.getString(R.string.convert_ws_unavailable);
                        AppUtils.sendTracking(getApplication(), getApplicationContext(), "W101");
                        return "";
                    case OK:
                        try {
                            // A resultcode that is not an Integer throws here and is reported as
                            // the service being unavailable by the catch below.
                            Integer resultCode = (Integer) jf[0].get("resultcode");
                            if (resultCode != 0) {
                                errorMessage = (String) jf[0].get("message");
                                AppUtils.sendTracking(getApplication(), getApplicationContext(), "W102", resultCode.toString(), errorMessage);
                                return "";
                            } else {
                                break;
                            }
                        }
                        catch (Exception e) {
                            AppUtils.reportError(getApplication(), getApplicationContext(), e);
                            errorMessage = res.getString(R.string.convert_ws_unavailable);
                            return "";
                        }
                }

                // A stop is checked before and after the upload; finished2 is set true so
                // finishConversion closes quietly instead of showing an error.
                if (DocumentConvertState.isStopRequested()) {
                    finished2 = true;
                    return "";
                }

                // Upload the document
                ConvertResponse response = uploadDocument(url, username, password, filePath);

                if (DocumentConvertState.isStopRequested()) {
                    finished2 = true;
                    return "";
                }

                // Code 0 means content is the semicolon-separated page list, -1 is
                // uploadDocument's own failure value, and any other code carries the server's
                // message in content.
                if (response.resultCode == 0) {
                    downloadPages(response.content, response.transactionId,  username, password, ocrEnabled);
                } else if (response.resultCode == -1) {
                    errorMessage = res.getString(R.string.convert_ws_unavailable);
                } else {
                    errorMessage = response.content;
                }

            }
            catch (Exception e) {
                AppUtils.reportError(getApplication(), getApplicationContext(), e);
                errorMessage = getResources().getString(R.string.convert_error);
                restoreOrientation();
            }

            return result;
        }

        /**
         * Downloads the JPEG page(s) and the OCR text (if applicable).
         *
         * @param pages - Semicolon separated list of JPEG page filenames (e.g. 0.jpg;1.jpg;2.jpg;3.jpg etc.)
         * @param transactionId - transaction ID related to the download
         * @param username - Calling credentials
         * @param password - Calling credentials
         * @param ocrEnabled - True if OCR is enabled
         */
        public void downloadPages(String pages, String transactionId,  String username, String password, boolean ocrEnabled) {
            try {
                // For content "0.jpg;1.jpg;2.jpg" this yields three names, and the status reads
                // "(1/3)", "(2/3)", "(3/3)" as the loop advances.
                String[] fileNames = pages.split(";");
                int index;
                int page = 0;
                String result = "";
                Resources res = getResources();
                // Saved so the working folder can be put back after the loop or on an early exit.
                String initialFolder = AppUtils.currentFolder;
                SwrdArchive archive = null;
                File swrdFolder = null;

                // In main-active mode the pages are added to the archive that is already open;
                // otherwise a new archive is created at a unique path based on the source file
                // name with the "swrd" extension.
                if (AppController.isMainActive()) {
                    archive = AppController.getMainSettings();
                } else {
                    archive = new SwrdArchive(new File(AppUtils.getUniqueDocPath(new File(DocumentConvertActivity.this.fileName).getName(), "swrd", false)));
                    swrdFolder = archive.getExpandedDir();
                    swrdFolder.mkdirs();
                    // Reverted at the failure and stop checks and after the loop.
                    AppUtils.setFolder(initialFolder + File.separator + swrdFolder.getName()); // Redirect working folder to the swrd folder
                }

                File files[] = new File[fileNames.length];

                for (index = 0; index < fileNames.length; index++) {
                    page++;
                    statusMessage = res.getString(R.string.downloading_pages) + " (" + page + "/" + fileNames.length + ")";
                    publishProgress();
                    Thread.sleep(100);
                    result = downloadPage(fileNames[index], transactionId, username, password, ocrEnabled);
                    // The File is stored before the failure check, so a failed page briefly holds
                    // new File("") until the early return discards the array.
                    files[index] = new File(result);
                    // An empty path is downloadPage's failure value; finished2 false makes
                    // finishConversion show the download error. On a failure or a stop, only a
                    // swrd folder created here is deleted; in main-active mode, pages already
                    // written stay in place.
                    boolean failed = result.equals("");
                    if (failed || DocumentConvertState.isStopRequested()) {
                        try {
                            AppUtils.setFolder(initialFolder); // Revert working folder
                            if (swrdFolder != null) {
                                AppUtils.deleteRecursive(swrdFolder);
                            }
                        } catch (Throwable t) {
                            AppUtils.logError(t);
                        }
                        if (failed)
                            errorMessage = getResources().getString(R.string.convert_error_download);
                        // A stop without a failure sets true here, so finishConversion closes
                        // without an error dialog and returnDocument stays as it was.
                        finished2 = !failed;
                        return;
                    }
                }

                AppUtils.setFolder(initialFolder); // Revert working folder

                if (AppController.isMainActive()) {
                    SwrdIndex index2;
                    // Each downloaded page file is added to swrd_index.txt inside the open
                    // archive's expanded folder, and the index is saved once after all are added.
                    index2 = new SwrdIndex(new File(archive.getExpandedDir(), "swrd_index.txt"));

                    for (int i = 0; i < files.length; i++) {
                        index2.addFile(files[i]);
                    }
                    index2.save();

                    AppController.setPreviewEnabled(true);
                } else {
                    // Outside main-active mode, the page files are packed into the new archive
                    // file and the expanded working folder is then removed.
                    SwrdArchive.archiveFiles(archive.getFile(), files);
                    AppUtils.deleteRecursive(archive.getExpandedDir());
                }

                // Both modes return the archive file's absolute path to the caller.
                returnDocument = archive.getFile().getAbsolutePath();

                finished2 = true;
            }
            catch (Exception e) {
                AppUtils.reportError(getApplication(), getApplicationContext(), e);
                errorMessage = getResources().getString(R.string.convert_error_download);
                finished2 = false;
            }
        }

        /**
         * Downloads an individual page
         *
         * @param fileName      The filename on the server
         * @param transactionId The transaction ID related to the download
         * @param username Calling credentials
         * @param password Calling credentials
         * @param ocrEnabled Indicates if OCR text should be downloaded
         * @return Path of the page file, or an empty string on failure
         */
        public String downloadPage(String fileName, String transactionId, String username, String password, boolean ocrEnabled) {
            try {
                String result = "";
                String pageUrl = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/getjpeg/?filename=" + fileName + "&transactionid=" + transactionId;
                URL url = new URL(pageUrl);
                byte[] buffer = new byte[1024];
                int count;
                OutputStream outStream = null;
                InputStream inStream = null;
                InputStream pageStream = null;
                HttpURLConnection conn = null;

                // The outer activity's fileName (the source document's name) is used here, because
                // the fileName parameter of this method shadows it and holds the server page name.
                String targetFileName = AppUtils.getSwrpPath(DocumentConvertActivity.this.fileName, false);

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P107", targetFileName);

                // The page file starts with an empty text list and a title taken from the target's
                // base name; it is saved only after the JPEG and its thumbnail exist.
                TwfFile swrpFile = new TwfFile(targetFileName);
                swrpFile.setTexts(new ArrayList<String>());
                swrpFile.setTitle(AppUtils.getBaseName(new File(targetFileName)));

                DocumentConvertState.addTempFile(targetFileName);

                File targetFile = new File(targetFileName);
                // The large thumbnail path receives the full downloaded JPEG and becomes the page
                // background; the small thumbnail path receives the scaled preview.
                String tmpFileName = AppUtils.getLargeThumb(targetFile, true, false).getAbsolutePath();
                String preFileName = AppUtils.getSmallThumb(targetFile, true).getAbsolutePath();

                try {
                    AppUtils.sendTracking(getApplication(), getApplicationContext(), "P102", pageUrl);
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestProperty("Authorization", AppUtils.basicAuth(username, password));
                    pageStream = conn.getInputStream();

                    AppUtils.sendTracking(getApplication(), getApplicationContext(), "P104");

                    File tmpFile = new File(tmpFileName);
                    tmpFile.getParentFile().mkdirs();
                    outStream = new FileOutputStream(tmpFile);

                    // Data is copied in chunks of up to 1024 bytes, and the loop ends when read
                    // returns 0 or -1.
                    count = pageStream.read(buffer, 0, buffer.length);
                    while (count > 0) {
                        outStream.write(buffer, 0, count);
                        count = pageStream.read(buffer, 0, buffer.length);

                        // A stop is checked after every chunk; the partial JPEG and any page file
                        // are deleted, and the non-empty path is returned so downloadPages treats
                        // it as a stop rather than a download failure.
                        if (DocumentConvertState.isStopRequested()) {
                            // Cleanup the files received so far
                            outStream.close();
                            tmpFile.delete();
                            tmpFile = new File(targetFileName);
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                            }
                            return targetFileName;
                        }
                    }

                    outStream.close();
                    AppUtils.sendTracking(getApplication(), getApplicationContext(), "P106", pageUrl);

                    AppUtils.sendTracking(getApplication(), getApplicationContext(), "P108");
                    // Create a thumbnail of the JPEG
                    Bitmap thumb = AppUtils.decodeScaledBitmap(tmpFileName, 200);
                    // The scaled bitmap is written as JPEG at quality 100 to the small thumbnail
                    // path.
                    outStream = new FileOutputStream(preFileName);
                    thumb.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    outStream.close();
                    AppUtils.sendTracking(getApplication(), getApplicationContext(), "P109", targetFileName);

                }
                catch (Exception e) {
                    // Any failure in the JPEG download returns the empty string, which
                    // downloadPages treats as a failure; finally still closes both streams and
                    // disconnects.
                    AppUtils.logConnectionError(conn, e);
                    return result;
                }
                finally {
                    AppUtils.closeQuietly(pageStream);
                    AppUtils.closeQuietly(outStream);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }


                // OCR text is fetched in a second request with ocrtext=yes; if it fails, the error
                // is only logged and the page is still saved without OCR text.
                if (ocrEnabled) {

                    url = new URL("https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/getjpeg/?ocrtext=yes&filename=" + fileName + "&transactionid=" + transactionId);

                    try {
                        URLConnection connection = (HttpURLConnection)url.openConnection();
                        connection.setRequestProperty("Authorization", AppUtils.basicAuth(username, password));
                        inStream = connection.getInputStream();
                        AppUtils.writeOcrText(targetFile, AppUtils.readStream(inStream, true).trim());
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    } finally {
                        if (inStream != null) {
                            // An exception from this close reaches the outer catch, which reports
                            // it and returns the empty failure value.
                            inStream.close();
                        }
                    }

                }

                // The page file is linked to the background JPEG and its thumbnail and then
                // written, so it only appears fully formed once both files exist.
                swrpFile.setBackground(tmpFileName);
                swrpFile.setThumbnail(preFileName);
                swrpFile.saveFile();

                return targetFileName;
            }
            catch (Exception e) {
                // The empty string is the failure value that downloadPages checks for.
                AppUtils.reportError(getApplication(), getApplicationContext(), e);
                return "";
            }
        }

        /**
         * Copies the statusMessage that the task set just before publishProgress into the status
         * view; errors are only logged.
         */
        public void publishStatus(Void... progress) {
            try {
                super.onProgressUpdate(progress);
                statusView.setText(statusMessage);
                statusView.invalidate();
            }
            catch (Throwable t) {
                AppUtils.logError(t);
            }
        }

        /**
         * On failure, errorMessage is shown in a dialog whose dismissal restores the orientation
         * and closes the screen without setting a result. On success, RESULT_OK is set with
         * RETURN_DOCUMENT before closing, and onBackPressed also raises the stop flag.
         */
        public void finishConversion(String result) {
            try {
                if (finished2 == false) {
                    progressDialog = AppUtils.showMessageDialog(
                            DocumentConvertActivity.this,
                            getResources().getString(R.string.convert),
                            errorMessage,
                            true,
                            null
                    );
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            try {
                                restoreOrientation();
                                DocumentConvertActivity.this.onBackPressed();
                            } catch (Throwable t) {
                                AppUtils.logError(t);
                            }
                        }
                    });
                } else {
                    restoreOrientation();
                    Intent data = new Intent();
                    data.putExtra("RETURN_DOCUMENT", returnDocument);
                    setResult(RESULT_OK, data);
                    DocumentConvertActivity.this.onBackPressed();
                }
            }
            catch (Throwable t) {
                restoreOrientation();
                AppUtils.logError(t);
                DocumentConvertActivity.this.onBackPressed();
            }
        }

        /**
         * Uploads the specified document to the conversion service and returns the transaction
         * details that can be used to retrieve the converted page(s).
         *
         * @param urlString The conversion request URL
         * @param username  Calling credentials
         * @param password  Calling credentials
         * @param fileName  The fully qualified file path of the document to upload OR empty (download from URL)
         * @return The result code, content and transaction ID of the conversion; result code -1 on failure
         */
        public ConvertResponse uploadDocument(String urlString, String username, String password, String fileName) {
            try {
                Resources res = getResources();

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P102", urlString);
                HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Authorization", AppUtils.basicAuth(username, password));
                connection.setRequestMethod("POST");

                statusMessage = getString(R.string.uploading_document);
                publishProgress();

                if (!fileName.isEmpty()) {
                    OutputStream out = connection.getOutputStream();
                    Files.copy(new File(fileName), out);
                }

                String content = AppUtils.readStream(connection.getInputStream());
                connection.disconnect();

                statusMessage = getString(R.string.converting_document);
                publishProgress();

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P105", content);

                JSONObject jf = new JSONObject(content);
                ConvertResponse response = new ConvertResponse(((Integer) jf.get("resultcode")), ((String) jf.get("content")), ((String) jf.get("transactionid")));

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P106", urlString);

                return response;
            }
            catch (Exception e) {
                // Errors are logged only when no stop was requested.
                if (DocumentConvertState.isStopRequested() == false) {
                    AppUtils.logError(e);
                }
                return new ConvertResponse(-1, "", ""); // Blank error message will be replaced with normal server unavailable message
            }
        }

        /**
         * On result code 0, content holds the page list; on other codes it holds a message or, for
         * -1, is empty.
         */
        public class ConvertResponse {

            public int resultCode;
            public String content;
            public String transactionId;

            public ConvertResponse(int resultCode, String content, String transactionId) {
                this.resultCode = resultCode;
                this.content = content;
                this.transactionId = transactionId;
            }

        }
    }

    /**
     * Called when the user clicks the Back button
     */
    public void goBack(View view) {
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P008");
        setResult(Activity.RESULT_CANCELED);
        returnDocument = "";
        onBackPressed();
    }

    /**
     * Locks the screen orientation, builds the convert URL and starts ConvertTask; the language
     * string is the first two characters of the default locale, so "en_US" gives "en".
     */
    public final void startConversion(String username, String password) {
        try {

            lockOrientation();
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P100");

            statusView.setText("");

            String lang = Locale.getDefault().toString().substring(0,2);
            long fileLength = 0;

            // Stays 0 in URL mode, when no local path was given.
            if (!this.filePath.equals("")) {
                fileLength = new File(this.filePath).length();
            }

            String baseUrl;

            // Both URL forms share platform, temp name, language query, file type and a dpi of
            // 200; file mode sends the file's byte length, while URL mode sends filelength=0 and
            // the encoded source URL.
            if (url.equals("")) {
                baseUrl = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/convert/?platformid="
                        + App.getPlatformId() + "&data=" + AppUtils.getTempName() + "&" + App.getLanguageQuery() + "&fileformat=" + fileType + "&dpi=200&filelength=" + fileLength;
            } else {
                baseUrl = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/convert/?platformid="
                        + App.getPlatformId() + "&data=" + AppUtils.getTempName() + "&" + App.getLanguageQuery() + "&fileformat=" + fileType + "&dpi=200&filelength=0&url=" + URLEncoder.encode(url, "UTF-8");
            }

            // OCR is requested always, or only for document files when so selected
            String ocrPref = AppUtils.getDefaultStringPref("pref_ocr", "never");
            // "always" enables OCR for any type; "docfiles" enables it only for pdf, doc and docx,
            // so "docx" gives true and "jpg" gives false; "never" or any other value disables it.
            boolean ocrEnabled = ocrPref.equals("always") || (ocrPref.equals("docfiles") && (fileType.equals("pdf") || fileType.equals("doc") || fileType.equals("docx")));

            if (ocrEnabled) {
                // Add OCR to the URL
                String ocrlang = AppUtils.getDefaultStringPref("pref_ocr_language", "last");
                // "last" uses the last OCR language, with "eng" as fallback; any other setting
                // uses the auto-import language codes preference, also defaulting to "eng".
                if (ocrlang.equals("last")) {
                    ocrlang = LanguageCatalog.getLastOcrLanguage("eng");
                } else {
                    ocrlang = AppUtils.getDefaultStringPref("pref_ocr_lang_autoimport_codes", "eng");
                }
                baseUrl = baseUrl + "&ReturnOCRText=yes&ocrlang=" + ocrlang;
            }

            // Start the conversion task
            new ConvertTask(baseUrl, username, password, filePath, fileLength, lang, ocrEnabled).executeWrapper();

        }
        catch (Exception e) {
            // On failure, no task is started and the orientation lock is released.
            AppUtils.reportError(getApplication(), getApplicationContext(), e);
            restoreOrientation();
        }
    }

    /**
     * Captured by a field initializer when the instance is constructed, before onCreate runs;
     * restoreOrientation puts this value back.
     */
    public final int initialOrientation = this.getRequestedOrientation();

    public final void lockOrientation() {
        // Fixes the current orientation so the screen does not rotate while the task runs; every
        // failure and finish path calls restoreOrientation.
        setRequestedOrientation(AppUtils.getScreenOrientation(this));
    }

    public final void restoreOrientation() {
        setRequestedOrientation(initialOrientation);
    }

    @Override
    public void onBackPressed() {
        try {
            // The stop flag is raised before finishing, so the download loops and stop checks in
            // ConvertTask end early.
            DocumentConvertState.requestStop();
            this.finish();
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);

            // If a stop is still flagged from an earlier run, no layout is set and no conversion
            // starts; the flag is cleared by reset in onDestroy when the activity finishes.
            if (DocumentConvertState.isStopRequested()) {
                return;
            }

            setContentView(R.layout.activity_document_convert);

            // Missing extras become empty strings, so the equals and isEmpty checks later never
            // see null.
            url  = getIntent().getStringExtra("URL");
            if (url == null) url = "";

            filePath  = getIntent().getStringExtra("FILENAME");
            if (filePath == null) filePath = "";

            fileType  = getIntent().getStringExtra("FILETYPE");
            if (fileType == null) fileType = "";

            fileName = new File(filePath).getName();

            statusView = (TextView) findViewById(R.id.txtStatus);

            // The two credential values come from AbxNativeCPPWrapper and are passed unchanged to
            // ConvertTask, which uses them for basic authentication on every request.
            startConversion(
                    AbxNativeCPPWrapper.getU(AppUtils.getStringPref("evvonix_username", "")),
                    AbxNativeCPPWrapper.getP(App.getPlatformIdAsInt(), getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
            );

            DocumentConvertState.attachActivity(this);

        } catch (Throwable t) {
            AppUtils.reportError(getApplication(), getApplicationContext(), t);
        }
    }

    @Override
    public void onDestroy() {
        try {

            super.onDestroy();

            // The activity is always detached, but the shared state is reset only when finishing,
            // so a destroy caused by a configuration change keeps the running conversion's state.
            DocumentConvertState.detachActivity();

            if (this.isFinishing()) {
                DocumentConvertState.reset();
            }

        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    @Override
    public void onPause() {
        try {

            super.onPause();

            // Dismissing the message dialog here fires its dismiss listener, so pausing while an
            // error is shown also closes the screen.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            // Reports the activity's visible start and stop to analytics; any failure is only
            // logged.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

}
