/*
 * Tests each export path the main screen offers: e-mail through the template screen, open and
 * share as the share-format setting says, fax with sign-in and contacts, OCR into the convert
 * screen, saving to the photo gallery, printing, error-log upload, and the refusals past the free
 * limit or with nothing selected. Setup helpers build pages or multi-page archives from generated
 * photos and select them in the page index. Receiving apps are registered with the shadow package
 * manager so that chooser lists find them and the started intents can be picked out by package.
 * Results are checked through the exported bytes: the %PDF header, PDF page counts, and pixel
 * colours of JPEGs. Background work is awaited by polling with waitUntil.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import app.document.SwrdArchive;
import app.res.IdRes;
import app.res.StringResources;
import app.scan.core.BackgroundTask;

/** Sharing, saving, printing, faxing and converting the selected pages, as the main screen starts them. */
public class ExportJobsTest extends AppTestBase {

    /** Starts the main screen with the given number of pages made from photos, all selected. */
    private List<File> selectedPages(int count) throws Exception {
        // The page index fills in the background and may still be null, so the test waits until it
        // holds at least count files before selecting the new ones. Only the size of the returned
        // selection is checked; its order is the index's.
        skipIntro();
        startMain();
        List<File> made = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            File jpg = pagePhoto(new File(app.getCacheDir(), "page" + i + ".jpg"), 600, 800);
            made.add(new File(AppUtils.saveDocument(jpg.getAbsolutePath())));
            assertTrue(made.get(i).exists());
        }
        main.refreshGallery(true, true);
        settle();
        waitUntil("the pages in the grid", () -> AppUtils.pageIndex != null && AppUtils.pageIndex.getCount() >= count);
        AppUtils.pageIndex.selectFiles(made);
        List<File> selected = AppUtils.pageIndex.getSelectedFiles();
        assertEquals(count, selected.size());
        return selected;
    }

    /** Starts the main screen with documents of the given page counts, all selected. */
    private void selectedDocuments(int... pageCounts) throws Exception {
        // selectedDocuments(2, 1) makes Doc0.swrd with two pages and Doc1.swrd with one, three
        // pages in all. The e-mail and share tests expect exactly that many PDF pages. Unlike
        // selectedPages, the selection must equal the list, order included.
        skipIntro();
        startMain();
        List<File> documents = new java.util.ArrayList<>();
        for (int d = 0; d < pageCounts.length; d++) {
            List<File> its = new java.util.ArrayList<>();
            for (int i = 0; i < pageCounts[d]; i++) {
                File jpg = pagePhoto(new File(app.getCacheDir(), "doc" + d + "page" + i + ".jpg"), 600, 800);
                its.add(new File(AppUtils.saveDocument(jpg.getAbsolutePath())));
            }
            documents.add(SwrdArchive.createArchive(new File(AppUtils.getDocumentsFolder(true), "Doc" + d + ".swrd"), its));
        }
        main.refreshGallery(true, true);
        settle();
        waitUntil("the documents in the grid", () -> AppUtils.pageIndex != null && AppUtils.pageIndex.getCount() >= pageCounts.length);
        AppUtils.pageIndex.selectFiles(documents);
        assertEquals(documents, AppUtils.pageIndex.getSelectedFiles());
    }

    /** Another app that takes the intent filter's intents, as the share choosers list it. */
    private void installTarget(IntentFilter filter, String packageName) throws Exception {
        // Adds an activity named packageName.Receive with the filter, so intents that match the
        // filter resolve to it. nextStartedFor later finds what was sent to it by package.
        ComponentName receiver = new ComponentName(packageName, packageName + ".Receive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(receiver, filter);
    }

    private void tapShareSheet(int id) {
        // The share menu opens the sheet as the latest dialog. The id picks one of its entries,
        // and the settle lets the entry's next step appear.
        menu(IdRes.menu_share);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull("the share sheet", sheet);
        tap(sheet.findViewById(id));
        settle();
    }

    /** Taps the view on the screen that shows the word. */
    private void tapText(Activity screen, String word) {
        // viewWithText finds the view showing the word on that screen.
        tap(viewWithText(screen, word));
        settle();
    }

    private Intent nextStarted(Class<?> activity) {
        // Unlike the editor test's helper, this returns null when the queue runs dry, so waitUntil
        // can poll it until the screen starts. Intents skipped on the way are consumed.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) return i;
        }
        return null;
    }

    private Intent nextStartedFor(String packageName) {
        // Matches the intent's explicit package, the package of a target added by installTarget.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (packageName.equals(i.getPackage())) return i;
        }
        return null;
    }

    /**
     * Reads at most n bytes in a single read and closes the stream. A read of -1 at the end of the
     * stream yields an empty string through the max with 0. ISO-8859-1 keeps one char per byte, so
     * "%PDF" compares exactly.
     */
    private static String head(InputStream in, int n) throws Exception {
        try (InputStream s = in) {
            byte[] b = new byte[n];
            return new String(b, 0, Math.max(s.read(b), 0), "ISO-8859-1");
        }
    }

    private boolean isPdf(Uri uri) {
        // Any failure to open or read counts as not a PDF, which lets waitUntil poll while the
        // file is still being written.
        try {
            return head(app.getContentResolver().openInputStream(uri), 4).equals("%PDF");
        } catch (Exception e) {
            return false;
        }
    }

    private void clickListItem(int which) {
        androidx.appcompat.app.AlertDialog list = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Asserting that the list is showing first makes a missing list fail here instead of
        // tapping a dismissed dialog.
        assertTrue(list.isShowing());
        tapRow(list.getListView(), which);
        settle();
    }

    /** Menu "Email", a choice on the template screen, then the mail app: gives the attached PDF's pages. */
    private int emailWith(String choice) throws Exception {
        // SEND_EMAIL defaults to false in the check, so a missing extra fails. The template screen
        // must stay open until a choice is tapped. Its result is then handed to main, row 0 of the
        // next list is tapped, and the ACTION_SENDTO intent reaching the registered mail package
        // is awaited.
        menu(IdRes.menu_email);
        Intent template = nextStarted(TemplateExportActivity.class);
        assertNotNull("the template screen", template);
        assertTrue(template.getBooleanExtra("SEND_EMAIL", false));
        TemplateExportActivity export = Robolectric.buildActivity(TemplateExportActivity.class, template).setup().get();
        assertTrue("the template screen waits for a choice", !export.isFinishing());
        tapText(export, choice);
        waitUntil("the template's result", export::isFinishing);
        shadowOf(main).receiveResult(template, Activity.RESULT_OK, shadowOf(export).getResultIntent());
        settle();
        clickListItem(0);
        Intent[] sent = new Intent[1];
        waitUntil("the mail app", () -> (sent[0] = nextStartedFor("org.example.mail")) != null);
        assertEquals(Intent.ACTION_SENDTO, sent[0].getAction());
        Uri attachment = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is written in the background, so the test polls until it reads as a PDF
        // before counting its pages.
        waitUntil("the PDF attached", () -> isPdf(attachment));
        return pdfPages(app.getContentResolver().openInputStream(attachment));
    }

    @Test
    public void emailsTheDocumentsPagesAsATemplatePdfOrAsTheyAre() throws Exception {
        selectedDocuments(2, 1);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        installTarget(mail, "org.example.mail");
        // Both choices give 3 pages for the 2-page and 1-page documents.
        assertEquals(3, emailWith("One page a sheet, portrait"));
        assertEquals(3, emailWith("Document as it is"));

        // a choice, then Cancel while "Preparing PDF" shows (a task ahead in the app's queue holds the export back)
        menu(IdRes.menu_email);
        Intent template = nextStarted(TemplateExportActivity.class);
        ActivityController<TemplateExportActivity> export =
                Robolectric.buildActivity(TemplateExportActivity.class, template).setup();
        String ahead = "ahead";
        // The string sits at the head of BackgroundTask.taskQueue while Cancel is tapped, and it
        // is removed only after main has received the cancel. The final e-mail below runs with the
        // queue back as it was.
        BackgroundTask.taskQueue.add(0, ahead);
        tap(viewWithText(export.get(), "Two pages a sheet, landscape"));
        tap(viewWithText(export.get(), "Cancel"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(export.get()).getResultCode());
        // The cancelled template screen is torn down, and main gets RESULT_CANCELED with no data.
        export.pause().stop().destroy();
        shadowOf(main).receiveResult(template, Activity.RESULT_CANCELED, null);
        BackgroundTask.taskQueue.remove(ahead);
        settle();
        // the next Email sends the pages now selected
        menu(IdRes.menu_clear_selection);
        // After clearing the selection only Doc0, the two-page document, is checked, so the next
        // e-mail carries 2 pages.
        tap(item(new File(AppUtils.getDocumentsFolder(true), "Doc0.swrd")).selectedCheckBox);
        settle();
        assertEquals(2, emailWith("One page a sheet, portrait"));
    }

    @Test
    public void opensAndSharesTheDocumentsPagesAsTheSettingSays() throws Exception {
        selectedDocuments(2, 1);
        IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
        viewer.addDataType("application/pdf");
        installTarget(viewer, "org.example.viewer");
        installTarget(new IntentFilter(Intent.ACTION_SEND, "application/pdf"), "org.example.files");
        IntentFilter photos = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        photos.addDataType("image/jpeg");
        installTarget(photos, "org.example.photos");

        menu(IdRes.menu_share);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Each of the six sheet entries must show non-blank text.
        for (int id : new int[] {IdRes.shareEmail, IdRes.shareGallery, IdRes.shareUpload, IdRes.sharePrint, IdRes.shareFax, IdRes.shareOpen}) {
            assertTrue("a word on each entry", ((android.widget.TextView) sheet.findViewById(id)).getText().toString().trim().length() > 0);
        }
        tap(sheet.findViewById(IdRes.shareOpen));
        settle();
        // Row 0 of the list shown after Open is tapped, then the PDF reaching the viewer package
        // is awaited and its pages are counted.
        clickListItem(0);
        Intent[] started = new Intent[1];
        waitUntil("the PDF viewer", () -> (started[0] = nextStartedFor("org.example.viewer")) != null);
        assertEquals("application/pdf", started[0].getType());
        Uri viewed = started[0].getData();
        waitUntil("the PDF to view", () -> isPdf(viewed));
        assertEquals(3, pdfPages(app.getContentResolver().openInputStream(viewed)));

        // Settings' share format at its default: one PDF of all pages
        tapShareSheet(IdRes.shareUpload);
        // With the setting at its default, row 0 of the list is chosen and the PDF goes to the
        // package whose filter takes ACTION_SEND of application/pdf.
        clickListItem(0);
        waitUntil("the app the PDF goes to", () -> (started[0] = nextStartedFor("org.example.files")) != null);
        assertEquals(Intent.ACTION_SEND, started[0].getAction());
        assertEquals("application/pdf", started[0].getType());
        Uri shared = started[0].getParcelableExtra(Intent.EXTRA_STREAM);
        waitUntil("the shared PDF", () -> isPdf(shared));
        assertEquals(3, pdfPages(app.getContentResolver().openInputStream(shared)));

        // Set to ask: the format is chosen, JPEG sends one picture a page
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_export_share_format", "2").commit();
        tapShareSheet(IdRes.shareUpload);
        // With this setting a format list comes first. Row 1 picks JPEG, then row 0 of the
        // following list.
        clickListItem(1);
        clickListItem(0);
        waitUntil("the photo app", () -> (started[0] = nextStartedFor("org.example.photos")) != null);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, started[0].getAction());
        assertEquals("image/jpeg", started[0].getType());
        List<Uri> jpegs = started[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, jpegs.size());
        for (Uri jpeg : jpegs) {
            // unpaid: the stamp sits at the bottom right, a quarter of the width wide
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(app.getContentResolver().openInputStream(jpeg));
            // Samples the stamp's centre with integer division: margin w/50, width w/4, height
            // 40*mw/160. For w = 600 that is margin 12, mw 150, mh 37, so the point is (513,
            // height - 30).
            int w = b.getWidth(), margin = w / 50, mw = w / 4, mh = 40 * mw / 160;
            int stamp = b.getPixel(w - margin - mw / 2, b.getHeight() - margin - mh / 2);
            // The second point lies a twentieth of the size in from the top-left corner and is
            // expected dark in red.
            int table = b.getPixel(w / 20, b.getHeight() / 20);
            // At the stamp's centre, red above 150 and green below 110 means a reddish colour.
            assertTrue(android.graphics.Color.red(stamp) > 150 && android.graphics.Color.green(stamp) < 110);
            assertTrue(android.graphics.Color.red(table) < 100);
        }
    }

    @Test
    public void faxStartsTheFaxScreenWithThePagesAsPdf() throws Exception {
        selectedPages(2);
        // Before faxing, the usable check runs on the main window with the grid.
        assertUsable(main.getWindow().getDecorView(), main.gridView);
        menu(IdRes.menu_fax);
        Intent[] started = new Intent[1];
        waitUntil("the fax screen", () -> (started[0] = nextStarted(DocumentFaxItActivity.class)) != null);
        Intent fax = started[0];
        // PAGENO matches the two selected pages. FILENAME names a file whose header must be %PDF.
        assertEquals(2, fax.getIntExtra("PAGENO", 0));
        assertEquals("%PDF", head(new FileInputStream(fax.getStringExtra("FILENAME")), 4));

        // A user of the maker's service (the stand-in), not signed in here: the fax screen asks
        // for the account, the user signs in, sees the price and is refused for want of fax tokens.
        String host = System.getProperty("app.server.host");
        // The host comes from the app.server.host system property. The account is registered over
        // HTTPS with the e-mail URL-encoded (%40 for @), and the call must return 200 before the
        // fax screen opens.
        java.net.HttpURLConnection register = (java.net.HttpURLConnection) new java.net.URL("https://" + host
                + "/api/vanauth/v2/registeruser/?username=fax%40example.org&password=pw1&passwordConfirm=pw1").openConnection();
        assertEquals(200, register.getResponseCode());
        DocumentFaxItActivity screen = Robolectric.buildActivity(DocumentFaxItActivity.class, fax).setup().get();
        // With no account signed in, the fax screen starts account settings for a result during
        // its own setup.
        org.robolectric.shadows.ShadowActivity.IntentForResult toAccount = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AccountSettingsActivity.class.getName(), toAccount.intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<AccountSettingsActivity> accountScreen =
                Robolectric.buildActivity(AccountSettingsActivity.class, toAccount.intent).setup();
        AccountSettingsActivity account = accountScreen.get();
        settle();
        tap(viewWithText(account, "Sign in with e-mail"));
        account.usernameField.setText("fax@example.org");
        account.passwordField.setText("pw1");
        tap(account.findViewById(IdRes.btnSignIn));
        waitUntil("the sign-in", account::isFinishing);
        // The fax screen receives results through its activity result registry, so the sign-in
        // result is dispatched with the request code the shadow recorded rather than through
        // receiveResult.
        screen.getActivityResultRegistry().dispatchResult(toAccount.requestCode, shadowOf(account).getResultCode(), null);
        accountScreen.pause().stop().destroy();
        // The price shows only after sign-in, so the test polls until it reads 2.
        waitUntil("the price", () -> "2".equals(screen.costTokensText.getText().toString()));
        assertEquals("Fax number", screen.faxNo.getHint().toString());
        assertUsable(screen.getWindow().getDecorView());

        // the number is kept among the contacts, and picked from them again
        screen.faxNo.setText("2079460000");
        // The add button asks for a name in a prompt. Its positive button keeps the number under
        // that name.
        tap(screen.addButton);
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertUsable(prompt.getWindow().getDecorView());
        ((android.widget.EditText) prompt.findViewById(R.id.input_text_box)).setText("Office");
        tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
        screen.faxNo.setText("");
        tap(screen.chooseButton);
        settle();
        // The chooser lists the one saved contact. Tapping it fills the number and a +1 country
        // code.
        assertEquals(1, screen.contactsList.getChildCount());
        assertUsable(screen.getWindow().getDecorView(), screen.contactsList);
        tap(screen.contactsList.getChildAt(0));
        settle();
        assertEquals("2079460000", screen.faxNo.getText().toString());
        assertEquals("+1", screen.countryCodeText.getText().toString());

        tap(viewWithText(screen, app.getString(StringResources.send_fax)));
        // With zero tokens, Send shows a refusal whose message contains the quoted text.
        waitUntil("the refusal", () -> latestMessage().contains("you have 0. Please buy fax tokens first."));
        assertUsable(screen.getWindow().getDecorView());

        // a contact's Delete, its word under the picture, asks first, then deletes the contact
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        // Tapping button1 dismissed the refusal, and the chooser is opened again to reach the
        // contact's Delete.
        tap(screen.chooseButton);
        settle();
        View delete = screen.contactsList.getChildAt(0).findViewById(IdRes.deleteContact);
        // showsWord is checked on the Delete view's parent, the container that also holds the
        // picture.
        assertTrue(showsWord((View) delete.getParent(), "Delete"));
        tap(delete);
        assertEquals(app.getString(StringResources.fax_delete_contact), latestMessage());
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        settle();
        // After confirming, no speed fax contacts are left and the number field is shown again.
        assertTrue(screen.speedFaxes.isEmpty());
        assertTrue(screen.faxNo.isShown());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void faxAtAPhonesSize() throws Exception {
        // Runs the whole fax test again under the phone's size qualifier.
        faxStartsTheFaxScreenWithThePagesAsPdf();
    }

    @Test
    public void ocrAsksTheLanguageAndConvertStopsAtTheSubscriptionGate() throws Exception {
        selectedPages(1);
        menu(IdRes.menu_ocr);
        waitUntil("the language choice", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        // Row 2 picks the language. The stored last OCR language must then equal COMMON_CODES[2],
        // with "eng" as the default when none is stored.
        clickListItem(2);
        assertEquals(language.LanguageDownloader.COMMON_CODES[2], language.LanguageCatalog.getLastOcrLanguage("eng"));

        Intent[] started = new Intent[1];
        waitUntil("the convert screen", () -> (started[0] = nextStarted(DocumentConvertActivity.class)) != null);
        // The convert screen is given a PDF, checked both by FILETYPE and by the %PDF header of
        // FILENAME.
        assertEquals("pdf", started[0].getStringExtra("FILETYPE"));
        assertEquals("%PDF", head(new FileInputStream(started[0].getStringExtra("FILENAME")), 4));

        // Built without a result, the convert screen shows a dialog whose message mentions no
        // active subscription, and the test polls for it.
        Robolectric.buildActivity(DocumentConvertActivity.class, started[0]).setup();
        waitUntil("the gate's message", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            android.widget.TextView msg = d == null ? null : d.findViewById(android.R.id.message);
            return msg != null && msg.getText().toString().contains("no active subscription");
        });
    }

    @Test
    public void errorLogsAreUploadedOnTheNextStartOnWifi() throws Exception {
        // A session that reports an error: its log marks that logs must be sent.
        AppUtils.sdk = null;
        // Reporting an error sets MustSendLogs to true in the default preferences.
        AppUtils.reportError(app, app, new IllegalStateException("broken page file"));
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("MustSendLogs", false));

        // The next start, on wifi, sends the earlier session's log.
        sleep(1100);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network is set to a connected wifi network before the next start.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        AppUtils.sdk = null;
        // This call stands for the next start. The test then waits until MustSendLogs has been
        // cleared; the default of true keeps it waiting while the key is absent.
        AppUtils.sendTracking(app, app, "P200");
        File logs = new File(standin.StandInServers.getDataDir(), "logs");
        waitUntil("the log upload", () -> !android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("MustSendLogs", true));
        // Reads every zip under the logs folder and joins each entry's name with its UTF-8
        // content. readAllBytes on a ZipInputStream reads only the current entry, and the joined
        // text must contain the reported message.
        File[] zips = logs.listFiles();
        assertNotNull(zips);
        String uploaded = "";
        for (File zip : zips) {
            try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new FileInputStream(zip))) {
                for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    uploaded += e.getName() + "\n" + new String(in.readAllBytes(), "UTF-8");
                }
            }
        }
        assertTrue(uploaded, uploaded.contains("broken page file"));
    }

    @Test
    public void savesThePagesToThePhotoGalleryUnderTheFreeLimit() throws Exception {
        List<File> pages = selectedPages(2);
        // The photo gallery (MediaStore) takes each JPEG through the stream of its new entry.
        org.robolectric.shadows.ShadowContentResolver media = shadowOf(app.getContentResolver());
        // Inserts get ids counting from 1, so the streams registered at ids 1 and 2 receive the
        // two JPEGs in insert order.
        media.setNextDatabaseIdForInserts(1);
        java.io.ByteArrayOutputStream[] jpegs = {new java.io.ByteArrayOutputStream(), new java.io.ByteArrayOutputStream()};
        for (int i = 0; i < 2; i++) {
            media.registerOutputStream(android.content.ContentUris.withAppendedId(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1), jpegs[i]);
        }
        tapShareSheet(IdRes.shareGallery);
        String hint = app.getString(StringResources.upgrade_to_full_version);
        // The save finishes in the background, and it is over once the snackbar shows the upgrade
        // hint. The text is read from Material's snackbar_text view.
        waitUntil("the upgrade hint after the save", () -> main.snackbar != null && main.snackbar.isShown()
                && hint.equals(((android.widget.TextView) main.snackbar.getView().findViewById(
                        com.google.android.material.R.id.snackbar_text)).getText().toString()));

        assertEquals(2, media.getInsertStatements().size());
        for (int i = 0; i < 2; i++) {
            android.content.ContentValues entry = media.getInsertStatements().get(i).getContentValues();
            assertEquals("image/jpeg", entry.getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE));
            // titled after the document
            assertEquals(AppUtils.getBaseName(pages.get(i)), entry.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
            // The insert order follows the selection order, so each entry's display name matches
            // the base name of the page at the same index.
            byte[] jpeg = jpegs[i].toByteArray();
            android.graphics.Bitmap page = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertNotNull("JPEG " + i, page);
            // The pages come from 600x800 photos, so each saved JPEG must be taller than wide.
            assertTrue(page.getHeight() > page.getWidth());
        }
    }

    /** The host's print service: it keeps the job's document adapter, which its print dialog would drive. */
    @Implements(PrintManager.class)
    public static class HostPrintService {
        static PrintDocumentAdapter job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = adapter;
            return null;
        }
    }

    @Test
    @Config(shadows = HostPrintService.class)
    public void printsThePagesAsAPdfOfThePrintersPaper() throws Exception {
        HostPrintService.job = null;
        selectedPages(2);
        menu(IdRes.menu_print);
        waitUntil("the print job", () -> HostPrintService.job != null);
        // The grid stays disabled while the print job is open and is enabled again after onFinish.
        assertTrue("the grid waits for the print job", !main.gridView.isEnabled());

        // The print dialog lays the document out for A4 and has it written to its file.
        PrintDocumentAdapter job = HostPrintService.job;
        // A4 at 300 dpi, with no margins and in colour.
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        // Calls the adapter in the order a print dialog does: onStart, onLayout, onWrite,
        // onFinish. onLayout is given null for the old attributes and for the extras, and the
        // callback keeps the laid-out info, which must report 2 pages.
        job.onStart();
        job.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut[0] = info;
            }
        }, null);
        assertEquals(2, laidOut[0].getPageCount());
        File pdf = new File(app.getCacheDir(), "printed.pdf");
        PageRange[][] written = new PageRange[1][];
        // The descriptor is created or truncated for writing and closed when onWrite returns. The
        // not-null check after it therefore requires the write to finish before onWrite returns.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE
                | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            job.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written[0] = pages;
                }
            });
        }
        assertNotNull("the write finished", written[0]);
        String text = new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%PDF"));
        // The page tree must count 2 pages. Splitting on "/Type /Page\n" with limit -1 keeps
        // trailing pieces, so pieces minus one is the number of page objects; "/Type /Pages" does
        // not match because an s follows Page.
        assertTrue(text.contains("/Type /Pages\n/Count 2\n"));
        assertEquals(2, text.split("/Type /Page\n", -1).length - 1);
        // An A4 page is 595 points wide.
        assertTrue(text.contains("/MediaBox [0 0 595"));
        job.onFinish();
        assertTrue(main.gridView.isEnabled());
    }

    /** The message of the latest dialog. */
    private static String latestMessage() {
        // Returns an empty string when there is no dialog or it has no message view, so polls can
        // compare without null checks.
        Dialog d = ShadowDialog.getLatestDialog();
        android.widget.TextView msg = d == null ? null : d.findViewById(android.R.id.message);
        return msg == null ? "" : msg.getText().toString();
    }

    @Test
    public void pastTheFreeLimitOrWithNothingSelectedNothingIsExported() throws Exception {
        // Unpaid, five pages are free; with six the purchase offer comes instead, here the
        // billing stand-in's offline answer.
        selectedPages(6);
        // getLatestDialog still returns a dismissed dialog, which would keep showing the same
        // offer text. The print check therefore also requires the dialog to be showing, proving
        // printing showed the offer again.
        String offer = app.getString(StringResources.export_pay_offline_body);
        tapShareSheet(IdRes.shareGallery);
        waitUntil("the offer for the gallery save", () -> offer.equals(latestMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        menu(IdRes.menu_print);
        waitUntil("the offer for printing", () -> offer.equals(latestMessage()) && ShadowDialog.getLatestDialog().isShowing());

        // With nothing selected, sharing asks to select documents first.
        ShadowDialog.getLatestDialog().dismiss();
        // With the selection cleared, doShare(null) shows the export_select_documents message at
        // once, without waiting.
        AppUtils.pageIndex.clearSelection();
        main.doShare(null);
        assertEquals(app.getString(StringResources.export_select_documents), latestMessage());
    }
}
