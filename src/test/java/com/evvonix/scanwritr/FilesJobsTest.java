/*
 * Drives the main file screen end to end under Robolectric. Each test starts the main activity,
 * builds real documents through the app's own saving and packing code, then works the toolbar,
 * menus, prompt dialogs, search field and touch events as a user would. It checks the files on
 * disk and the names in the shared page index that backs the grid. Small helpers find the topmost
 * showing alert, answer its text prompt, read the snackbar, run the OCR index services the app
 * asked for, and list the grid's names. Static app state is cleared before and after every test,
 * so no test sees another's folder, document, listing or search index.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.document.SwrdArchive;
import app.document.SwrdIndex;
import app.res.IdRes;
import app.scan.core.BackgroundTask;
import com.evvonix.scanwritr.ocr.OcrIndexService;

/** The file jobs of the main screen: folders, documents, the clipboard, selection, search, intents. */
public class FilesJobsTest extends AppTestBase {
    /**
     * Runs on both sides of each test; the After run clears what a failed test left behind, and
     * the Before run covers the first test of the JVM.
     */
    @Before
    @org.junit.After
    public void freshProcess() {
        // the app's statics outlive a test in this JVM; a new process starts without them
        AppUtils.currentFolder = "";
        AppUtils.currentIndex = null;
        AppUtils.pageIndex = null;
        search.SearchIndex.instance = null;
        skipIntro();
    }

    /** A one-page document made by the app's own code: a saved page with its OCR text, packed. */
    private File document(String name, String text) throws Exception {
        // The same as a one-page call of the three-argument form.
        return document(name, text, 1);
    }

    /**
     * Each page gets its own photo, named from the document name and the page number, so pages
     * never overwrite one another; for example document("Pick", "", 3) writes Pick0.jpg to
     * Pick2.jpg and packs Pick.swrd with three pages, each carrying the same OCR text.
     */
    private File document(String name, String text, int pageCount) throws Exception {
        java.util.List<File> pages = new java.util.ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            File photo = pagePhoto(new File(app.getCacheDir(), name + i + ".jpg"), 300, 400);
            // saveDocument returns the saved page's path; the archive packs these saved pages, not
            // the cache photos.
            pages.add(new File(AppUtils.saveDocument(photo.getAbsolutePath())));
            AppUtils.writeOcrText(pages.get(i), text);
        }
        // getDocumentsFolder(true) is the folder open now, so a document made after opening Bills
        // lands in Bills; docs() uses false, which gives the root.
        File doc = SwrdArchive.createArchive(new File(AppUtils.getDocumentsFolder(true), name + ".swrd"), pages);
        assertNotNull("document " + name + " packed", doc);
        // The grid is refreshed and settled here so a caller can select or open the new file
        // straight away.
        main.refreshGalleryOnly(false);
        settle();
        return doc;
    }

    private void select(File file) {
        // Selection goes through the grid tile's checkbox, as a user's tap would.
        tap(item(file).selectedCheckBox);
        settle();
    }

    /**
     * Walks the shown dialogs from the newest back, since a dismissed dialog stays in the shadow
     * list; the isShowing check skips those.
     */
    private AlertDialog alert() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        // Throwing an AssertionError makes a missing dialog fail the test with a readable message
        // instead of a null pointer.
        throw new AssertionError("no dialog shows");
    }

    /** Types into the app's prompt dialog and presses OK. */
    private void answerPrompt(String text) {
        // The prompt's field is found by its id inside the topmost showing alert, so any older
        // alert still open is left alone.
        AlertDialog dialog = alert();
        ((EditText) dialog.findViewById(R.id.input_text_box)).setText(text);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
    }

    /** The host's part: runs the services the app started (the OCR index service). */
    private void runServices() {
        // Drains the queue of started services until it returns null, so each started service is
        // taken once.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Only OcrIndexService intents are run, synchronously through onHandleIntent on a
            // freshly created service; any other started service is taken off the queue and
            // dropped.
            if (started.getComponent() != null && OcrIndexService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(OcrIndexService.class, started).create().get().onHandleIntent(started);
            }
        }
    }

    private String snackText() {
        // Reads the first text inside the snackbar's view, which is its message rather than its
        // action.
        return findText(main.snackbar.getView());
    }

    /**
     * Depth-first, in child order: the first TextView found wins, even one with empty text, which
     * gives ""; a tree with no TextView gives null.
     */
    private static String findText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = findText(((ViewGroup) view).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    private ScanWritrMain startMain(Intent intent) {
        // Replaces the shared main field, so the helpers that follow act on this activity and not
        // on an earlier one.
        main = Robolectric.buildActivity(ScanWritrMain.class, intent).setup().get();
        settle();
        return main;
    }

    private File docs() {
        // getDocumentsFolder(false) is the root documents folder, whichever folder is open.
        return new File(AppUtils.getDocumentsFolder(false));
    }

    @Test
    public void newFolderThenOpenFolderAndDocument() throws Exception {
        startMain();
        assertUsable(main.getWindow().getDecorView(), main.gridView);
        // the bar's New offers a new folder
        tap(viewWithText(main, "New"));
        // New opens a dialog of choices; the new-folder button in it leads to the name prompt
        // answered next.
        tap(ShadowDialog.getLatestDialog().findViewById(IdRes.btnNewFolder));
        settle();
        answerPrompt("Bills");
        File folder = new File(docs(), "Bills");
        assertTrue(folder.isDirectory());
        // Making a folder also opens it, so the next document is packed into Bills.
        assertEquals("the new folder opens", folder, new File(AppUtils.getDocumentsFolder(true)));

        File doc = document("Invoice", "total due");
        assertEquals(folder, doc.getParentFile());
        open(doc);
        // batchMode turning true is how this test knows the document has opened.
        waitUntil("the document opens", () -> main.batchMode);
        assertEquals(doc, ScanWritrMain.getLastSavedFile(main));
        settle();
        assertFalse("no Search among a document's pages", ScanWritrMain.getToolbar(main).getMenu().findItem(IdRes.menu_search_item).isVisible());

        // back from the editor: the grid shows the document again, and it opens again
        Intent editIntent = shadowOf(main).getNextStartedActivity();
        DocumentEditActivity edit = Robolectric.buildActivity(DocumentEditActivity.class, editIntent).setup().get();
        // Back in the editor comes before its result is handed to the main screen, the order a
        // real return takes.
        edit.getOnBackPressedDispatcher().onBackPressed();
        deliver(edit, editIntent);
        assertEquals(View.VISIBLE, ScanWritrMain.getGridView(main).getVisibility());
        assertEquals(folder, new File(AppUtils.getDocumentsFolder(true)));
        open(doc);
        waitUntil("the document opens again", () -> main.batchMode);
    }

    private void yes() {
        // The positive button of the topmost showing alert, which is the confirm choice of every
        // yes-or-no question in these tests.
        tap(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
    }

    private java.util.List<String> gridNames() {
        // The names come in the page index's own order, so the sort and search checks see the
        // grid's order and its hits; pageIndex must already be set by a started main screen, or
        // this throws.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < AppUtils.pageIndex.getCount(); i++) {
            names.add(AppUtils.pageIndex.getFile(i).getName());
        }
        return names;
    }

    @Test
    public void renameRules() throws Exception {
        startMain();
        File a = document("Alpha", "");
        File b = document("Beta", "");
        select(a);
        menu(IdRes.menu_rename);
        answerPrompt("Gamma");
        // Renaming keeps the .swrd extension; the prompt takes only the base name.
        File gamma = new File(docs(), "Gamma.swrd");
        assertTrue("renamed", gamma.exists());
        assertFalse(a.exists());

        select(gamma);
        menu(IdRes.menu_rename);
        // Beta.swrd already exists, so this rename is refused and both files stay.
        answerPrompt("Beta");
        assertTrue("a taken name leaves both", gamma.exists() && b.exists());
        assertEquals(main.getString(R.string.file_exists), snackText());

        // No new select: the refused rename left Gamma selected, so Rename applies to it again.
        menu(IdRes.menu_rename);
        answerPrompt("");
        assertFalse(gamma.exists());
        // An empty answer does not fail; the document takes the name 1.
        assertTrue("an empty name becomes 1", new File(docs(), "1.swrd").exists());

        menu(IdRes.menu_add_new_folder);
        // A folder may not take a name a file already holds, extension included, and the refusal
        // comes as a toast, not a snackbar.
        answerPrompt("Beta.swrd");
        assertFalse("a taken folder name makes no folder", new File(docs(), "Beta.swrd").isDirectory());
        assertEquals(main.getString(R.string.folder_exists), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteDuplicateSelectAllAndClear() throws Exception {
        startMain();
        File a = document("Alpha", "");
        File b = document("Beta", "");
        select(a);
        menu(IdRes.menu_duplicate);
        yes();
        // A duplicate takes the first free numbered name after the original, here Alpha 2, and the
        // original stays.
        assertTrue("duplicated", new File(docs(), "Alpha 2.swrd").exists() && a.exists());

        menu(IdRes.menu_select_all);
        // Select all selects every entry the listing holds, folders included, since the counts
        // must match.
        assertEquals(AppUtils.pageIndex.getCount(), AppUtils.pageIndex.getSelectedFiles().size());
        menu(IdRes.menu_clear_selection);
        assertEquals(0, AppUtils.pageIndex.getSelectedFiles().size());

        select(b);
        menu(IdRes.menu_delete);
        // The confirm question names the document without its extension.
        assertEquals("Delete Beta?", ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        yes();
        assertFalse("deleted", b.exists());
        assertTrue(a.exists());
        assertFalse(gridNames().contains("Beta.swrd"));
    }

    @Test
    public void copyCutAndPasteIntoFolder() throws Exception {
        startMain();
        File a = document("Alpha", "");
        File b = document("Beta", "");
        new File(docs(), "Box").mkdirs();
        main.refreshGalleryOnly(false);
        settle();
        select(a);
        menu(IdRes.menu_copy);
        // Opening a folder tile makes it the current folder, which Paste then writes into.
        open(new File(docs(), "Box"));
        assertEquals("Box", AppUtils.getCurrentFolder());
        menu(IdRes.menu_paste);
        // The message lists the folder's contents and the snackbar text, so a failed paste shows
        // what happened.
        assertTrue("copied " + java.util.Arrays.toString(new File(docs(), "Box").list()) + " " + snackText(),
                new File(docs(), "Box/Alpha.swrd").exists() && a.exists());

        // Back to the root, where Beta is, before selecting it for Cut.
        ScanWritrMain.goUp(main);
        settle();
        select(b);
        menu(IdRes.menu_cut);
        open(new File(docs(), "Box"));
        menu(IdRes.menu_paste);
        assertTrue("moved", new File(docs(), "Box/Beta.swrd").exists());
        // Cut removes the source once pasted, unlike Copy above.
        assertFalse(b.exists());
    }

    /** Chooses an entry of the sort dialog the main menu opens. */
    private java.util.List<String> sortBy(int choice) {
        // Every shown label is checked against the expected five in order; the row tapped is the
        // one whose index is given, so 0 is Name A–Z and 4 is Custom order.
        menu(IdRes.menu_sort_by);
        android.widget.ListView list = alert().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals(new String[] {"Name A–Z", "Name Z–A", "Newest first", "Oldest first", "Custom order"}[i], list.getItemAtPosition(i));
        }
        // Choosing a row closes the dialog and re-sorts; the names are read after settling.
        tapRow(list, choice);
        settle();
        return gridNames();
    }

    @Test
    public void sortChoicesReorderTheGrid() throws Exception {
        startMain();
        // made in this order, each new one in front of the custom order; their dates in another order
        File beta = document("Beta", ""), alpha = document("Alpha", ""), gamma = document("Gamma", "");
        // One day is 86,400,000 ms; the dates set below run Beta newest, then Gamma, Alpha and
        // Lorem Ipsum, an order unlike both the made order and the alphabet.
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        beta.setLastModified(now - day);
        gamma.setLastModified(now - 2 * day);
        alpha.setLastModified(now - 3 * day);
        // Lorem Ipsum.swrd is already in the root before this test adds anything, as the custom
        // listing shows; it gets the oldest date.
        new File(docs(), "Lorem Ipsum.swrd").setLastModified(now - 4 * day);
        java.util.List<String> custom = gridNames();
        assertEquals("[Gamma.swrd, Alpha.swrd, Beta.swrd, Lorem Ipsum.swrd]", custom.toString());

        assertEquals("[Alpha.swrd, Beta.swrd, Gamma.swrd, Lorem Ipsum.swrd]", sortBy(0).toString());
        assertEquals("[Lorem Ipsum.swrd, Gamma.swrd, Beta.swrd, Alpha.swrd]", sortBy(1).toString());
        // By date: Beta at one day ago, Gamma at two, Alpha at three, Lorem Ipsum at four.
        assertEquals("newest first", "[Beta.swrd, Gamma.swrd, Alpha.swrd, Lorem Ipsum.swrd]", sortBy(2).toString());
        assertEquals("oldest first", "[Lorem Ipsum.swrd, Alpha.swrd, Gamma.swrd, Beta.swrd]", sortBy(3).toString());
        // Sorting by name or date in between does not lose the custom order.
        assertEquals("the custom order is kept", custom, sortBy(4));

        // the order chosen last is the one the next start lists in
        sortBy(1);
        // A fresh start of the main screen lists by the last choice, Name Z–A, so the choice
        // outlives the activity.
        startMain();
        assertEquals("[Lorem Ipsum.swrd, Gamma.swrd, Beta.swrd, Alpha.swrd]", gridNames().toString());
    }

    @Test
    public void searchFindsADocumentByItsText() throws Exception {
        startMain();
        File receipt = document("Receipt", "paid with a blue pelican card");
        document("Letter", "dear sir");
        // The OCR text only becomes searchable once the index service has run.
        runServices();
        // Search in the toolbar shows its field, with the focus, in place of Search
        tap(viewWithText(main, "Search"));
        settle();
        EditText query = main.findViewById(androidx.appcompat.R.id.search_src_text);
        // The field must be both shown and focused, so the keyboard can come up at once.
        assertTrue(query.isShown() && query.hasFocus());
        assertUsable(main.getWindow().getDecorView());
        // typed, then the keyboard's search action
        query.setText("pelican");
        // The keyboard's search action runs the query; the field stays open with the hits.
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("[Receipt.swrd]", gridNames().toString());
        assertTrue(query.isShown());
        // Four queries without settling in between: only the last one, zeppelin, may decide the
        // grid, so a slower earlier search must not overwrite it.
        query.setText("zeppelin");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        query.setText("pelican");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        query.setText("zeppelin");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("[]", gridNames().toString());
        query.setText("pelican");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertUsable(main.getWindow().getDecorView(), main.gridView);
        // a selected result brings the bar under the results, with its search field
        select(receipt);
        assertUsable(main.getWindow().getDecorView(), main.gridView);
        // a tap beside the results takes the focus (and keyboard) from the search field
        View field = main.findViewById(R.id.txtSearch);
        tap(field);
        assertTrue(field.hasFocus());
        // A tap on the area around the results takes the focus from the field.
        tap(main.dragView);
        assertFalse(field.hasFocus());
        // the bar shares the selected ones
        tap(main.findViewById(R.id.btnSearchExport));
        settle();
        // Export takes the selected hits, here only the receipt, and opens a share dialog.
        assertEquals(Collections.singletonList(receipt), ScanWritrMain.exportFiles);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // back from the share sheet, then back leaves search for the folder it started from
        ShadowDialog.getLatestDialog().onBackPressed();
        main.getOnBackPressedDispatcher().onBackPressed();
        settle();
        // Leaving search returns to the root folder it started from, with the full listing of
        // three documents back.
        assertEquals("", AppUtils.getCurrentFolder());
        assertEquals(3, gridNames().size());
        assertFalse(query.isShown());
        // A tap on Search again must not throw after search was left.
        tap(viewWithText(main, "Search"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void searchAtAPhonesSize() throws Exception {
        searchFindsADocumentByItsText();
    }

    @Test
    public void typingOnLaysTheGridOutWithTheHitsItKnowsUntilTheNextOnesShow() throws Exception {
        startMain();
        document("Receipt", "paid with a blue pelican card");
        document("Letter", "dear sir, a pelican");
        runServices();
        tap(viewWithText(main, "Search"));
        settle();
        EditText query = main.findViewById(androidx.appcompat.R.id.search_src_text);
        // Typing alone, without the search action, already searches: both documents mention
        // pelican.
        query.setText("pelican");
        settle();
        assertEquals(2, gridNames().size());
        // the next word's search reloads the listing off the UI thread; the listing's lock, held
        // here, keeps that reload waiting until the search has started
        String search;
        // Holding the listing's lock makes the background reload block in fill; a BLOCKED thread
        // with fill as its top frame shows the search has started.
        synchronized (AppUtils.pageIndex.lock) {
            query.setText("dear");
            waitUntil("the search starts", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                    && t.getValue().length > 0 && t.getValue()[0].getMethodName().equals("fill")));
            // The search's entry in the task queue is read while the lock is held, so it is the
            // search just started.
            search = (String) BackgroundTask.taskQueue.get(0);
        }
        // the UI thread stays still meanwhile, so it hears nothing of the reload yet
        long end = System.currentTimeMillis() + 15000;
        // Polls every 10 ms for up to 15 seconds until the search's entry leaves the queue, with
        // the UI thread not run meanwhile.
        while (BackgroundTask.taskQueue.contains(search)) {
            assertTrue("the search ends", System.currentTimeMillis() < end);
            sleep(10);
        }
        // a frame that gives the grid other room comes before the UI thread hears of the new hits
        android.widget.GridView grid = main.gridView;
        // A layout with the grid one pixel shorter is a frame with other room; it must still lay
        // out the two known hits and not an empty or half-changed listing.
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom() - 1);
        assertEquals("the two hits it knows", 2, grid.getChildCount());
        // Only when the UI thread runs does the grid take the new hits: the letter alone says
        // dear.
        settle();
        assertEquals("[Letter.swrd]", gridNames().toString());
    }

    @Test
    public void viewAndSendIntents() throws Exception {
        // the app takes one sent file at a time: it is offered for one, not for several at once
        android.content.pm.PackageManager pm = app.getPackageManager();
        // Exactly one activity answers a single JPEG sent, and none answers several sent at once.
        assertEquals(1, pm.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), 0).size());
        assertTrue(pm.queryIntentActivities(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg"), 0).isEmpty());
        File photo = pagePhoto(new File(app.getCacheDir(), "sent.jpg"), 300, 400);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)).setClass(app, ScanWritrMain.class);
        startMain(send);
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentCropActivity.class.getName(), crop.getComponent().getClassName());
        // A sent picture goes straight to the crop screen with its file path.
        assertEquals(photo.getAbsolutePath(), crop.getStringExtra("IMG_PATH"));

        File pdf = new File(app.getCacheDir(), "paper.pdf");
        // The smallest PDF the test needs: a version header and an end-of-file marker, nothing
        // between.
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")
                .addCategory(Intent.CATEGORY_BROWSABLE).setClass(app, ScanWritrMain.class);
        startMain(view);
        Intent convert = shadowOf(main).getNextStartedActivity();
        // A viewed PDF goes to the convert screen instead of the crop screen.
        assertEquals(DocumentConvertActivity.class.getName(), convert.getComponent().getClassName());
    }

    @Test
    public void aPictureSharedAsAContentLinkOnTheFirstStartBecomesADocument() throws Exception {
        // The files_moving_2021 preference is unset, so this is a first start.
        assertFalse("a first start", AppUtils.getDefaultBoolPref("files_moving_2021", false));
        File photo = pagePhoto(new File(app.getCacheDir(), "shared.jpg"), 1200, 1600);
        // another app's content link; the app's own file provider stands in for that app's
        Uri link = androidx.core.content.FileProvider.getUriForFile(app, app.getPackageName() + ".provider", photo);
        startMain(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, link).setClass(app, ScanWritrMain.class));
        assertTrue("the start moved the files", AppUtils.getDefaultBoolPref("files_moving_2021", false));
        // The root's document count is read after the start, so only the document made from the
        // picture counts as new.
        int before = new File(AppUtils.getDocumentsFolder(false)).list((dir, name) -> name.endsWith(".swrd")).length;

        Intent cropIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentCropActivity.class.getName(), cropIntent.getComponent().getClassName());
        DocumentCropActivity crop = Robolectric.buildActivity(DocumentCropActivity.class, cropIntent).setup().get();
        // The crop screen is tapped only once edge detection is done.
        waitUntil("the edge detection", CropState::isDone);
        settle();
        // Comparing areas accepts the picture shown at 1200 by 1600 or turned to 1600 by 1200, but
        // not scaled down.
        assertEquals("the crop screen shows the picture", 1200 * 1600, CropState.getScanWidth() * CropState.getScanHeight());
        tap(crop.findViewById(IdRes.btn_crop));
        waitUntil("the crop", crop::isFinishing);
        deliver(crop, cropIntent);
        Intent enhanceIntent = shadowOf(main).getNextStartedActivity();
        DocumentEnhanceActivity enhance = Robolectric.buildActivity(DocumentEnhanceActivity.class, enhanceIntent).setup().get();
        waitUntil("the enhance screen", () -> !enhance.enhancing);
        tap(enhance.findViewById(IdRes.btn_accept_enhancement));
        waitUntil("the saved page", enhance::isFinishing);
        deliver(enhance, enhanceIntent);

        // the new document opens in the editor; back in the grid it shows and opens with its page
        Intent editIntent = shadowOf(main).getNextStartedActivity();
        DocumentEditActivity edit = Robolectric.buildActivity(DocumentEditActivity.class, editIntent).setup().get();
        settle();
        edit.getOnBackPressedDispatcher().onBackPressed();
        deliver(edit, editIntent);
        // Exactly one new .swrd in the root; the newest by modified time is taken as it and must
        // open with one page.
        File[] docs = new File(AppUtils.getDocumentsFolder(false)).listFiles((dir, name) -> name.endsWith(".swrd"));
        assertEquals("one new document", before + 1, docs.length);
        java.util.Arrays.sort(docs, java.util.Comparator.comparing(File::lastModified));
        open(docs[docs.length - 1]);
        waitUntil("the document opens", () -> main.batchMode);
        assertEquals(1, AppUtils.getCurrentIndex().size());
    }

    @Test
    public void packingADocumentWithNoPagesLeftKeepsItsFile() throws Exception {
        startMain();
        File doc = document("Kept", "total due");
        SwrdArchive archive = new SwrdArchive(doc);
        // Expanding gives the folder of pages the index lists; removing every file and saving
        // leaves a document with no pages.
        File pages = archive.expandArchive();
        SwrdIndex index = new SwrdIndex(archive);
        index.removeFiles(index.getFiles());
        index.save();
        // Reading back an archive with no pages gives null, yet the packed file on disk stays.
        assertNull(SwrdArchive.readIndexedArchive(pages));
        assertTrue("the document stays", doc.isFile());
    }

    @Test
    public void importFromGalleryAndFromFile() throws Exception {
        startMain();
        menu(IdRes.menu_add_from_gallery);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File photo = pagePhoto(new File(app.getCacheDir(), "gallery.jpg"), 300, 400);
        // The chooser's result is fed back as if the gallery had returned the photo's file link.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), crop.getStringExtra("IMG_PATH"));

        File doc = document("Shared", "");
        File outside = new File(app.getCacheDir(), "Shared.swrd");
        // A copy of an existing document, placed outside the documents folder, is imported under a
        // name already taken.
        AppUtils.copyFile(doc, outside);
        tap(viewWithText(main, "Add from file"));
        chooser = shadowOf(main).getNextStartedActivity();
        // Add from file wraps a GET_CONTENT intent inside a chooser; the inner action is checked.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(outside)));
        settle();
        // The import takes the next free numbered name, as a duplicate does.
        assertTrue("imported under a free name", new File(docs(), "Shared 2.swrd").exists());
    }

    @Test
    public void cropAndEnhanceAPageAgainFromTheBar() throws Exception {
        startMain();
        // A loose saved page, not packed into a document, so the bar offers crop and enhance for
        // it.
        File page = new File(AppUtils.saveDocument(pagePhoto(new File(app.getCacheDir(), "again.jpg"), 300, 400).getAbsolutePath()));
        main.refreshGalleryOnly(false);
        settle();
        select(page);
        assertUsable(main.getWindow().getDecorView(), main.gridView);
        tap(viewWithText(main, main.getString(R.string.crop_and_enhance)));
        assertEquals("Crop and enhance this page again?", ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        yes();
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets the existing page's path under TWF_FILE, not under IMG_PATH as a
        // new picture does.
        assertEquals(page.getAbsolutePath(), crop.getStringExtra("TWF_FILE"));
    }

    @Test
    public void pickADocumentForAnotherApp() throws Exception {
        // Started to pick a PDF for another app, so selecting then OK returns a file instead of
        // opening it.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf").setClass(app, ScanWritrMain.class);
        startMain(pick);
        select(document("Pick", "", 3));
        tap(main.findViewById(R.id.btnSelectFileOK));
        waitUntil("the picked file is returned", () -> main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Uri picked = shadowOf(main).getResultIntent().getData();
        assertTrue(picked.toString().endsWith(".pdf"));
        // The returned link ends in .pdf and its file has one PDF page for each of the document's
        // three pages.
        assertEquals(3, pdfPages(app.getContentResolver().openInputStream(picked)));
    }

    @Test
    public void brokenDocumentFileShowsAnError() throws Exception {
        startMain();
        File broken = new File(docs(), "Broken.swrd");
        // Bytes that are not an archive, under a document name.
        java.nio.file.Files.write(broken.toPath(), "not a document".getBytes());
        main.refreshGalleryOnly(false);
        settle();
        open(broken);
        // Opening it shows the extract error in the snackbar and leaves the grid up, with no
        // document mode.
        assertEquals(main.getString(R.string.error_extract_swrd), snackText());
        assertFalse(main.batchMode);
        assertEquals(View.VISIBLE, ScanWritrMain.getGridView(main).getVisibility());
    }

    /**
     * Every event of one gesture shares the down time, which ties them together; the event time is
     * now, and the event is recycled after dispatch.
     */
    private void touch(View target, int action, float[] at, long down) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                action, at[0], at[1], 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Window coordinates of both views give the item's place inside the other; x is the item's
     * centre, y a quarter down from its top, in its upper part; for an item at window (100, 300),
     * 200 by 240, in a view at (0, 200), this is (200, 160).
     */
    private float[] centre(View item, View in) {
        int[] a = new int[2], b = new int[2];
        item.getLocationInWindow(a);
        in.getLocationInWindow(b);
        return new float[] {a[0] - b[0] + item.getWidth() / 2f, a[1] - b[1] + item.getHeight() / 4f};
    }

    @Test
    public void dragADocumentOntoAFolderMovesIt() throws Exception {
        startMain();
        new File(docs(), "Box").mkdirs();
        File doc = document("Alpha", "");
        View dragView = main.dragView;
        // Both points are in the drag view's own coordinates, since the touches are dispatched to
        // it.
        float[] from = centre(item(doc), dragView), to = centre(item(new File(docs(), "Box")), dragView);
        // a drag that the system cancels over the folder ends without a drop
        long down = android.os.SystemClock.uptimeMillis();
        touch(dragView, android.view.MotionEvent.ACTION_DOWN, from, down);
        // Holding still for 800 ms of main-looper time before moving, so the press becomes a drag
        // and not a tap or scroll.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        touch(dragView, android.view.MotionEvent.ACTION_MOVE, to, down);
        // A cancel over the folder must end the drag without dropping, so the document stays where
        // it was.
        touch(dragView, android.view.MotionEvent.ACTION_CANCEL, to, down);
        settle();
        assertFalse(main.dragView.dragging);
        assertTrue(doc.exists());

        down = android.os.SystemClock.uptimeMillis();
        touch(dragView, android.view.MotionEvent.ACTION_DOWN, from, down);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        for (int step = 1; step <= 5; step++) {
            // Five moves, each a fifth of the way, with looper time between; step 3 is at from
            // plus three fifths of the distance to the folder.
            float[] at = {from[0] + (to[0] - from[0]) * step / 5, from[1] + (to[1] - from[1]) * step / 5};
            touch(dragView, android.view.MotionEvent.ACTION_MOVE, at, down);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        // Lifting over the folder drops the document into it.
        touch(dragView, android.view.MotionEvent.ACTION_UP, to, down);
        settle();
        assertTrue("moved into the folder", new File(docs(), "Box/Alpha.swrd").exists());
        assertFalse(doc.exists());
    }
}
