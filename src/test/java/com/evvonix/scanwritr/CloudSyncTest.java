package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.dropbox.core.DbxRequestConfig;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.evvonix.scanwritr.util.googleauth.GoogleOAuthActivity;

import access.AccessCheck;
import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;
import app.document.SwrdArchive;
import app.res.IdRes;
import app.res.StringResources;
import app.scan.core.BackgroundTask;

/**
 * Google Drive and Dropbox sync against the server stand-ins: the gate of the cloud folders,
 * sign-in, upload, listing, download and delete, and the sync state the grid shows.
 */
public class CloudSyncTest extends AppTestBase {

    /**
     * The app's statics and the stand-ins' clouds outlive a test: back to unpaid, the top folder,
     * signed-out providers and empty clouds.
     */
    @After
    public void reset() {
        standin.StandInServers.stop();
        PurchaseManager.ExportPrefs.exportUnlocked = false;
        if (AppUtils.settings != null) AppUtils.settings.saveFlags(0);
        AppUtils.setFolder("");
        CloudStaticLogic.setProvider(null);
        DropboxSync.instance = new DropboxSync();
        GDriveStorage.instance = new GDriveStorage();
        AuthActivity.result = null;
    }

    private void start() {
        skipIntro();
        startMain();
    }

    /** What a verified purchase of the pro flag leaves in PurchaseManager (test code only). */
    private static void pay() {
        PurchaseManager.ExportPrefs.exportUnlocked = true;
        AppUtils.settings.saveFlags(AccessCheck.CLOUD_FEATURE);
    }

    private File document(String name) throws Exception {
        File photo = pagePhoto(new File(app.getCacheDir(), name + ".jpg"), 300, 400);
        File page = new File(AppUtils.saveDocument(photo.getAbsolutePath()));
        File doc = SwrdArchive.createArchive(new File(AppUtils.getDocumentsFolder(true), name + ".swrd"), Arrays.asList(page));
        assertNotNull(doc);
        return doc;
    }

    private Intent next(String className) {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (className == null ? i.getComponent() == null
                    : i.getComponent() != null && className.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(dialog.getButton(button));
        settle();
        return dialog;
    }

    private static String text(AlertDialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    private File inFolder(String folder, File doc) {
        return new File(new File(AppUtils.getDocumentsFolder(false), folder), doc.getName());
    }

    @Test
    public void unpaidUserGetsThePurchaseOfferInsteadOfACloudFolder() throws Exception {
        start();
        for (String folder : new String[]{".dropbox", ".gdrive"}) {
            ShadowDialog.reset();
            main.openFolderPath(folder);
            settle();
            assertEquals("", AppUtils.getCurrentFolder());
            assertNull(CloudStaticLogic.getProvider());
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            // no billing service here: the offer says so
            assertEquals(app.getString(StringResources.export_pay_offline_title), text(offer, androidx.appcompat.R.id.alertTitle));
        }
        assertNull("no sign-in started", next(AuthActivity.class.getName()));
    }

    /**
     * Waits, as the user does, until the folder's sync has ended: Sync now shows again in the
     * toolbar and the grid shows what the sync found.
     */
    private void waitForSync(String folder) {
        waitUntil("the folder's sync", () -> {
            BackgroundTask sync = folder.equals(".gdrive") ? GDriveStorage.getInstance().folderTask : DropboxSync.getInstance().syncTask;
            return main.viewFlipper.getDisplayedChild() == 0
                    && (sync == null || sync.executor == null || sync.isFinished() || sync.isCancelled());
        });
        settle();
    }

    private void openCloud(String folder) {
        main.openFolderPath(folder);
        settle();
        waitForSync(folder);
    }

    /** Opens the Dropbox folder and signs in through the SDK's PKCE flow; returns the stored token. */
    private String signInDropbox() {
        main.openFolderPath(".dropbox");
        settle();
        assertEquals(".dropbox", AppUtils.getCurrentFolder());
        // PKCE: the SDK's sign-in screen opens the browser; Dropbox redirects back with a code,
        // which the SDK exchanges at the (stand-in's) token endpoint.
        Intent auth = next(AuthActivity.class.getName());
        assertNotNull("PKCE sign-in starts", auth);
        ActivityController<AuthActivity> authScreen = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        settle();
        String state = next(null).getData().getQueryParameter("state");
        authScreen.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-app-key-placeholder://1/connect"
                + "?oauth_token=oauth2code:&oauth_token_secret=standin-code&uid=1&state=" + state))).resume();
        waitUntil("the token", () -> AuthActivity.result != null);
        openCloud(".dropbox");
        String token = app.getSharedPreferences("dropbox", 0).getString("accessToken", null);
        assertEquals(AuthActivity.result.getStringExtra("ACCESS_SECRET"), token);
        assertTrue(CloudStaticLogic.isConnected());

        return token;
    }

    @Test
    public void dropboxSignInUploadListDownloadDelete() throws Exception {
        start();
        File a = document("Invoice"), b = document("Letter");
        pay();
        String token = signInDropbox();

        // upload two: on mobile data the app asks first
        main.uploadToCloud(Arrays.asList(a, b));
        settle();
        assertEquals(app.getString(StringResources.mobile_upload_title), text(answer(DialogInterface.BUTTON_POSITIVE), androidx.appcompat.R.id.alertTitle));
        DbxClientV2 server = new DbxClientV2(DbxRequestConfig.newBuilder("test").build(), token, DropboxSync.getHost());
        waitUntil("both in Dropbox", () -> dropboxNames(server).containsAll(Arrays.asList("/Invoice.swrd", "/Letter.swrd")));
        File cloudA = inFolder(".dropbox", a), cloudB = inFolder(".dropbox", b);
        // what the grid item's indicators show: uploaded, in step, not queued, so none
        assertTrue(CloudStaticLogic.isUploaded(cloudA));
        assertEquals(0L, CloudStaticLogic.getChangeTime(cloudA));
        assertFalse(CloudStaticLogic.isQueued(cloudA));

        // list: a document another device put there shows in the folder as a cloud-only
        // placeholder once the toolbar's Sync now is tapped
        long size = cloudA.length();
        try (InputStream in = new FileInputStream(cloudA)) {
            server.files().uploadBuilder("/Receipt.swrd").uploadAndFinish(in);
        }
        assertUsable(main.getWindow().getDecorView(), main.gridView);
        View syncNow = main.findViewById(IdRes.cloud_status_button);
        assertTrue(showsWord((View) syncNow.getParent(), "Sync now"));
        tap(syncNow);
        waitForSync(".dropbox");
        File placeholder = new File(DropboxSync.getInstance().getAccountName(), "Receipt.swrd");
        item(placeholder);
        assertTrue(CloudStaticLogic.needsDownload(placeholder));

        // delete a local copy: the document stays in the folder, to be downloaded again
        tap(item(cloudA).selectedCheckBox);
        menu(IdRes.menu_delete_local_copy);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cloudA.exists());
        openCloud(".dropbox");
        File invoice = new File(DropboxSync.getInstance().getAccountName(), "Invoice.swrd");
        item(invoice);
        assertTrue(CloudStaticLogic.needsDownload(invoice));

        // delete one from the cloud
        main.deleteFiles(Arrays.asList(cloudB), true);
        settle();
        assertFalse(cloudB.exists());
        waitUntil("the delete", () -> !dropboxNames(server).contains("/Letter.swrd"));
        assertTrue(dropboxNames(server).contains("/Invoice.swrd"));

        // a tap on a document only the cloud holds downloads it (and the app opens it)
        open(placeholder);
        assertEquals(app.getString(StringResources.mobile_download_title), text(answer(DialogInterface.BUTTON_POSITIVE), androidx.appcompat.R.id.alertTitle));
        File downloaded = inFolder(".dropbox", placeholder);
        waitUntil("the download", () -> downloaded.length() == size);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void dropboxAtAPhonesSize() throws Exception {
        dropboxSignInUploadListDownloadDelete();
    }

    private static List<String> dropboxNames(DbxClientV2 server) {
        List<String> names = new ArrayList<>();
        try {
            for (Metadata m : server.files().listFolder("").getEntries()) names.add(m.getPathDisplay());
        } catch (com.dropbox.core.DbxException e) {
            throw new RuntimeException(e);
        }
        return names;
    }

    @Test
    public void signInCancelledAndMobileUploadRefused() throws Exception {
        start();
        pay();
        // Drive: the sign-in screen answers "cancelled": nothing is stored, nothing connects
        main.openFolderPath(".gdrive");
        settle();
        shadowOf(main).receiveResult(next(GoogleOAuthActivity.class.getName()), Activity.RESULT_CANCELED, new Intent());
        settle();
        assertNull(AppUtils.getStringPref("GDriveAccessToken", null));
        assertFalse(CloudStaticLogic.isConnected());

        // Dropbox: an upload refused on mobile data stays local and off the queue
        main.openFolderPath("");
        File a = document("Memo");
        String token = signInDropbox();
        main.uploadToCloud(Arrays.asList(a));
        settle();
        answer(DialogInterface.BUTTON_NEGATIVE);
        File local = inFolder(".dropbox", a);
        assertTrue(local.exists());
        assertFalse(CloudStaticLogic.isUploaded(local));
        DbxClientV2 server = new DbxClientV2(DbxRequestConfig.newBuilder("test").build(), token, DropboxSync.getHost());
        assertFalse(dropboxNames(server).contains("/Memo.swrd"));

        // a document made in the folder itself isn't in the cloud: its tile says so, a tap uploads it
        File note = document("Note");
        openCloud(".dropbox");
        waitUntil("the tile says so", () -> item(note).cloudNoSyncImage.isShown());
        tap(item(note).cloudNoSyncImage);
        settle();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the upload", () -> dropboxNames(server).contains("/Note.swrd"));
        openCloud(".dropbox");
        waitUntil("the tile's title", () -> item(note).titleText.getText().length() > 0);
        assertFalse("in step with the cloud now", item(note).cloudNoSyncImage.isShown());
    }

    /** The stand-in's token endpoint answers a code as Google's does. */
    private static JSONObject googleToken(String code) throws Exception {
        URL url = new URL(System.getProperty("cloud.drive.rootUrl") + "token");
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("grant_type=authorization_code&code=" + code).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void driveSignInUploadListDownloadDelete() throws Exception {
        start();
        File a = document("Invoice"), b = document("Letter");
        pay();
        main.openFolderPath(".gdrive");
        settle();
        assertEquals(".gdrive", AppUtils.getCurrentFolder());
        Intent signIn = next(GoogleOAuthActivity.class.getName());
        assertNotNull("the sign-in screen opens", signIn);
        JSONObject token = googleToken("standin-code");
        Intent result = new Intent().putExtra("AccessToken", token.getString("access_token"))
                .putExtra("RefreshToken", token.getString("refresh_token")).putExtra("UserEmail", "drive.user@example.com");
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, result);
        settle();
        assertEquals(token.getString("access_token"), AppUtils.getStringPref("GDriveAccessToken", null));
        assertTrue(CloudStaticLogic.isConnected());

        // upload two
        main.moveSelectionToGDrive(Arrays.asList(a, b));
        settle();
        answer(DialogInterface.BUTTON_POSITIVE);
        String bearer = "Bearer " + token.getString("access_token");
        Drive server = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization(bearer))
                .setRootUrl(System.getProperty("cloud.drive.rootUrl")).setApplicationName("test").build();
        String appFolder = server.files().list().setQ("name = 'ScanWritr'").execute().getFiles().get(0).getId();
        waitUntil("both in Drive", () -> driveNames(server, appFolder).toString().equals("[Invoice.swrd, Letter.swrd]"));
        File cloudA = inFolder(".gdrive", a), cloudB = inFolder(".gdrive", b);
        assertTrue(CloudStaticLogic.isUploaded(cloudA));
        assertEquals(0L, CloudStaticLogic.getChangeTime(cloudA));

        // list: another device's document appears as a placeholder
        com.google.api.services.drive.model.File meta = new com.google.api.services.drive.model.File()
                .setName("Receipt.swrd").setParents(Arrays.asList(appFolder));
        server.files().create(meta, new FileContent("application/octet-stream", cloudA)).execute();
        openCloud(".gdrive");
        File placeholder = new File(GDriveStorage.getInstance().getAccountName(), "Receipt.swrd");
        assertTrue(CloudStaticLogic.needsDownload(placeholder));

        // a tap on it in the folder downloads it
        open(placeholder);
        answer(DialogInterface.BUTTON_POSITIVE);
        // downloaded and recorded as in step with the cloud (the app then opens the downloaded
        // document)
        File downloaded = inFolder(".gdrive", new File("Receipt.swrd"));
        waitUntil("the download", () -> GDriveStorage.getInstance().isRemoteFile(downloaded));

        // back in the folder the placeholder is gone; delete one from the cloud
        openCloud(".gdrive");
        assertFalse(placeholder.exists());
        main.deleteFiles(Arrays.asList(cloudB), true);
        settle();
        assertFalse(cloudB.exists());
        waitUntil("the delete", () -> driveNames(server, appFolder).toString().equals("[Invoice.swrd, Receipt.swrd]"));
    }

    private static List<String> driveNames(Drive server, String folder) {
        List<String> names = new ArrayList<>();
        try {
            for (com.google.api.services.drive.model.File f : server.files().list().setQ("'" + folder + "' in parents").execute().getFiles()) {
                names.add(f.getName());
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        java.util.Collections.sort(names);
        return names;
    }
}
