/*
 * Drives the launch activity under Robolectric and checks what happens at start and on the
 * settings screen. It covers the intro pager on the first launch only, the about dialog, and the
 * quit prompt on back. It also covers the one-off demo document, conversion of old .twf pages with
 * the move to the app's folder, age-based removal of kept originals, and settings written through
 * to the default preferences. Started activities are read from the application shadow and built by
 * the test itself. Dialogs are found as the latest one ShadowDialog recorded, so each must be used
 * before the next opens. All tests but the first call skipIntro before startMain.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;


import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.document2.Document;
import app.document2.TwfFile;
import com.evvonix.scanwritr.introanim.MainActivity;

/**
 * The start's own jobs: the intro, about, back/quit, housekeeping at start (demo document, old
 * files, the move into the app's own folder, old source originals) and the settings screen (a setting changed and read back, clearing the cache, the OCR
 * language).
 */
public class StartJobsTest extends AppTestBase {

    /**
     * Takes the newest recorded dialog and fails unless it is an AlertDialog still showing, so a
     * dialog closed in an earlier step is never taken for the one just opened.
     */
    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("an alert dialog shows", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void introShowsItsPagesOnceAndNotAgain() {
        startMain();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The launcher asks for animation type 0; -1 as the default makes a missing extra fail the
        // check.
        assertEquals(0, intent.getIntExtra(MainActivity.EXTRA_ANIMATION_TYPE, -1));

        // The intro is built from the very intent the launcher sent, so it sees the same extras.
        MainActivity intro = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Three pages, so the loop below walks pages 0, 1 and 2.
        assertEquals(3, intro.pagerAdapter.getCount());
        // one button a page, and a dot a page in the colour of the page shown
        for (int page = 0; page < 3; page++) {
            // Pending work runs before each page is checked, so the current item and views reflect
            // the last tap.
            settle();
            assertEquals(page, intro.viewPager.getCurrentItem());
            // Only next shows on pages 0 and 1, and only thank-you on page 2: at page 1, next is
            // shown (1 < 2) and thank-you is hidden.
            assertEquals(page < 2, intro.nextButton.isShown());
            assertEquals(page == 2, intro.thankYouButton.isShown());
            for (int dot = 0; dot < 3; dot++) {
                // The dot's colour is read from drawn pixels, so the check covers what is really
                // on screen rather than a stored tint value.
                assertEquals(dot == page ? intro.selectedTint : intro.unselectedTint, centreColour(intro.pageCircles[dot]));
            }
            // There is no tap on the last page, where the next button is hidden.
            if (page < 2) tap(intro.nextButton);
        }
        tap(intro.thankYouButton);
        assertTrue(intro.isFinishing());

        // Starts recorded so far are dropped, so the loop below sees only what the second launch
        // starts.
        shadowOf(app).clearNextStartedActivities();
        // A second launch through the package's launch intent, as a home screen would make it.
        Robolectric.buildActivity(ScanWritrMain.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        settle();
        // Every activity the second launch started is drained, and none may be the intro.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            assertFalse("no intro on the second start",
                    MainActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    /** The colour the user sees in the middle of a view. */
    private static int centreColour(View view) {
        // The bitmap has the view's size; a view not yet laid out has width or height 0, and
        // createBitmap throws on that.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // The middle pixel stays clear of the view's edges, e.g. (10, 10) for a 20 x 20 dot.
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void aboutShowsTheVersion() {
        skipIntro();
        startMain();
        drawer(R.id.drawer_about);
        TextView message = latestAlert().findViewById(R.id.tvAboutMessage);
        // The message itself is the failure text, so a mismatch shows what the dialog said.
        assertTrue(message.getText().toString(), message.getText().toString().contains("1.0 (1)"));
    }

    @Test
    public void backAtTheRootAsksAndQuits() {
        skipIntro();
        startMain();
        // Back is sent through the dispatcher while the root screen is showing.
        main.getOnBackPressedDispatcher().onBackPressed();
        settle();
        AlertDialog quit = latestAlert();
        // The prompt alone must not end the activity; only its positive button does.
        assertFalse(main.isFinishing());
        tap(quit.getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void demoDocumentIsAddedOnlyOnce() {
        skipIntro();
        startMain();
        File demo = new File(AppUtils.getDocumentsFolder(false), "Lorem Ipsum.swrd");
        assertTrue(demo.isFile());
        // The demo is deleted and the app launched again: recreating it whenever it is missing
        // would fail the check below.
        assertTrue(demo.delete());
        Robolectric.buildActivity(ScanWritrMain.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        settle();
        assertFalse("a deleted demo document stays deleted", demo.exists());
    }

    @Test
    public void oldFilesAreConvertedAtStart() throws Exception {
        skipIntro();
        File docs = new File(AppUtils.getDocumentsFolder(false));
        File old = new File(docs, "Old page.twf");
        TwfFile twf = new TwfFile(old.getAbsolutePath());
        // The background photo, 400 x 560 pixels, is written beside the documents folder.
        twf.setBackground(pagePhoto(new File(docs.getParentFile(), "old.jpg"), 400, 560).getAbsolutePath());
        twf.setTitle("Old page");
        twf.saveFile();
        // The old page is listed in the index file, and both exist before startMain, so the start
        // finds them.
        Document index = new Document(AppUtils.getIndexFile().getAbsolutePath());
        index.addPage(old.getName());
        index.save();

        startMain();
        // Both the old file's removal and the files_moving_2021 flag are waited for, since they
        // finish after startMain returns.
        waitUntil("the conversion and the move", () -> !old.exists() && AppUtils.getDefaultBoolPref("files_moving_2021", false));
        // The folder is looked up again: after the move it names a different folder from docs,
        // which still holds the shared one.
        File moved = new File(AppUtils.getDocumentsFolder(false));
        assertFalse("the files left the shared storage", new File(docs, "Old page.twf2").exists());
        assertTrue(new File(moved, "Old page.twf2").isFile());
        assertFalse(AppUtils.getIndexFile().exists());
        // With user documents present, the start adds no demo.
        assertFalse("no demo beside the user's documents", new File(moved, "Lorem Ipsum.swrd").exists());
    }

    @Test
    public void oldSourceFilesAreDeletedAtStartAfterAWeek() throws Exception {
        skipIntro();
        startMain();
        // The move is waited for first, so the thumbs folder read below is the one in use after
        // it.
        waitUntil("the move", () -> AppUtils.getDefaultBoolPref("files_moving_2021", false));
        drawer(R.id.drawer_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        tapPreference(screen, "pref_def_auto_del_old_source_files");
        settle();
        // Row 1 stores "7", the value read back below.
        tapRow(latestAlert().getListView(), 1);
        settle();
        assertEquals("7", AppUtils.getDefaultStringPref("pref_def_auto_del_old_source_files", "0"));
        settings.finish();

        // kept originals of scanned pages, one from ten days ago, one from two days ago
        long day = 24 * 3600 * 1000L;
        // Kept originals are the files in the thumbs folder that carry the original-JPEG suffix.
        File old = new File(AppUtils.getThumbsDir(false), "old" + AppUtils.getOriginalJpgSuffix());
        File recent = new File(AppUtils.getThumbsDir(false), "recent" + AppUtils.getOriginalJpgSuffix());
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Ten days is past the 7-day setting and two days is within it, so only old may be
        // removed.
        old.setLastModified(System.currentTimeMillis() - 10 * day);
        recent.setLastModified(System.currentTimeMillis() - 2 * day);
        // Main is finished and started again, since the clean-up is checked on a new start.
        main.finish();
        startMain();
        waitUntil("the old original removed", () -> !old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void settingsChangeReadBackClearCacheAndOcrLanguage() throws Exception {
        skipIntro();
        startMain();
        drawer(R.id.drawer_settings);
        // The drawer only records the intent; the test builds the settings activity from it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settle();
        Fragment fragment = settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) fragment;

        // a setting changed on the screen is what the app reads back, and its summary follows
        ListPreference ocr = screen.findPreference("pref_ocr");
        // ListPreference.setValue persists the value, so AppUtils reads it back from the default
        // preferences.
        ocr.setValue("always");
        settle();
        assertEquals("always", AppUtils.getDefaultStringPref("pref_ocr", "never"));
        assertEquals(settings.getString(R.string.preferences_ocr_always_summary), ocr.getSummary().toString());

        // clearing the cache removes the expanded document folders and kept originals
        File expanded = new File(AppUtils.getDocumentsFolder(false), ".swrd-dir.x.swrd.expanded");
        // mkdirs on the parent creates the expanded folder; it returns false if the folder already
        // exists, failing the check.
        assertTrue(new File(expanded, "page.swrp").getParentFile().mkdirs());
        new File(expanded, "page.swrp").createNewFile();
        File original = new File(AppUtils.getThumbsDir(false), "page" + AppUtils.getOriginalJpgSuffix());
        original.getParentFile().mkdirs();
        original.createNewFile();
        // Clearing asks first, and only the positive button starts it.
        tapPreference(screen, "pref_delete_cached_files");
        tap(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil("the cache cleared", () -> !expanded.exists() && !original.exists());
        // The demo document survives a cache clear.
        assertTrue(new File(AppUtils.getDocumentsFolder(false), "Lorem Ipsum.swrd").exists());

        // the OCR language: choose from the list (English ticked as installed, German added), then back to the last one
        Preference language = screen.findPreference("pref_ocr_language");
        // Row 1 of the language choice leads to the language list; row 0 is used further down to
        // store "last".
        tapPreference(screen, "pref_ocr_language");
        tapRow(latestAlert().getListView(), 1);
        // The list fills after a delay, so more than two rows is taken as the full list being in.
        waitUntil("the language list", () -> ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() > 2);
        AlertDialog list = latestAlert();
        int german = -1;
        for (int i = 0; i < list.getListView().getCount(); i++)
            if ("German".equals(String.valueOf(list.getListView().getItemAtPosition(i)))) german = i;
        tapRow(list.getListView(), german);
        tap(list.getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
        // Picking languages stores the mode "choose" and adds German's ISO 639-2 code "deu" to the
        // auto-import codes.
        assertEquals("choose", AppUtils.getDefaultStringPref("pref_ocr_language", null));
        assertTrue(AppUtils.getDefaultStringPref("pref_ocr_lang_autoimport_codes", "").contains("deu"));
        assertTrue(language.getSummary().toString().contains("German"));

        tapPreference(screen, "pref_ocr_language");
        tapRow(latestAlert().getListView(), 0);
        settle();
        assertEquals("last", AppUtils.getDefaultStringPref("pref_ocr_language", null));
        assertEquals(settings.getString(R.string.ocr_language_use_last), language.getSummary().toString());
    }
}
