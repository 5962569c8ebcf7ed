package com.evvonix.scanwritr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.res.IdRes;
import app.scan.core.BackgroundTask;
import standin.StandInServers;

/**
 * Runs the app as its host does: App from the manifest, the launcher activity through its
 * manifest intent, with the server stand-ins on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected App app;
    protected ScanWritrMain main;

    @Before
    public void startHost() throws Exception {
        StandInServers.start();
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A new process each test: FileProvider's static cache still holds the last test's folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The manifest's content providers (the Facebook SDK's start), which Robolectric leaves to the host.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        // Loads the native graphics and their NIO class references on this thread: done first by a
        // background thread of the app, it aborts the JVM (Class not found: java/nio/FloatBuffer).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    /** Marks the intro and the what's-new pages as seen, as the intro does when it ends. */
    protected void skipIntro() {
        AppUtils.putStringAppPref("show_introduction", "no");
        AppUtils.putStringAppPref("show_whatsnew", "no");
    }

    /** Starts the launcher activity and lets its start-up run. */
    protected ScanWritrMain startMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(ScanWritrMain.class, launch).setup().get();
        settle();
        return main;
    }

    /** Runs the main looper and the app's serial background tasks until nothing is left for a while. */
    protected void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 400) {
            if (!shadowOf(Looper.getMainLooper()).isIdle() || !BackgroundTask.taskQueue.isEmpty()) {
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    /** The grid's entry of file, once it shows. */
    protected ThumbnailItemView item(File file) {
        waitUntil("grid item " + file.getName(), () -> findItem(file) != null);
        return findItem(file);
    }

    /** Taps a grid entry where it shows. */
    protected void open(File file) {
        tap(item(file).clickableImage);
        settle();
    }

    protected ThumbnailItemView findItem(File file) {
        android.widget.GridView grid = ScanWritrMain.getGridView(main);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof ThumbnailItemView && child.getTag() != null
                    && child.getTag().toString().equals(file.getAbsolutePath())) {
                return (ThumbnailItemView) child;
            }
        }
        return null;
    }

    /** Taps an entry of the main menu (the toolbar's overflow button opens it). */
    protected void menu(int id) {
        View overflow = main.overflowItem.getActionView().findViewById(IdRes.menu_overflow_button);
        tap(overflow);
        settle();
        View entry = ScanWritrMain.getPopupWindow(main).getContentView().findViewById(id);
        assertTrue("menu entry enabled", entry.isEnabled() && entry.getVisibility() == View.VISIBLE);
        tap(entry);
        settle();
    }

    /**
     * Opens the drawer with the toolbar's button, drawing the screen's frames while it slides
     * in, taps the entry that shows the item's title and lets the drawer slide out.
     */
    protected void drawer(int id) {
        android.view.ViewGroup bar = main.findViewById(R.id.toolbar_top);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) tap(bar.getChildAt(i));
        }
        View root = main.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        waitUntil("the drawer opens", () -> {
            root.draw(frame);
            return main.drawerLayout.isDrawerOpen(main.navigationView);
        });
        tap(rowWithText(main.navigationView, main.navigationView.getMenu().findItem(id).getTitle()));
        waitUntil("the drawer closes", () -> {
            root.draw(frame);
            return !main.drawerLayout.isDrawerVisible(main.navigationView);
        });
        root.draw(frame);
        settle();
    }

    /** Hands a finished screen's result back to the main screen, as the system does. */
    protected void deliver(android.app.Activity screen, Intent startedWith) {
        shadowOf(main).receiveResult(startedWith, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    /** Runs the app until the condition holds; fails after 15 seconds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    /**
     * Taps a view where the user sees it: a touch at the middle of its part on the screen, sent to
     * its window. Fails unless it shows, has its size, lies inside the window and (when
     * clickable) takes the touch.
     */
    protected static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the view shows", view.isShown());
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect seen = new Rect();
        assertTrue("the view has its size on the screen: " + view, view.getWidth() > 0 && view.getHeight() > 0
                && view.getGlobalVisibleRect(seen) && !seen.isEmpty());
        View root = view.getRootView();
        float x = seen.exactCenterX(), y = seen.exactCenterY();
        long downAt = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getTapTimeout() + 10));
        assertTrue("the touch reaches the view: " + view, !view.isClickable() || view.isPressed());
        long upAt = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(downAt, upAt, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the screen as the user sees it: each shown control has its size, lies inside the
     * window (or in a part that scrolls) and shows a word or a shape; a word is not broken across
     * lines nor cut; each of the given previews keeps at least a third of the window's height.
     */
    protected static void assertUsable(View root, View... previews) {
        for (View preview : previews) {
            assertTrue("the preview keeps its room: " + preview, preview.isShown() && preview.getHeight() * 3 >= root.getHeight());
        }
        checkControls(root, false);
    }

    private static void checkControls(View view, boolean scrolls) {
        if (!view.isShown()) return;
        boolean control = view.isClickable() || view instanceof android.widget.EditText || view instanceof android.widget.AbsSeekBar;
        if (control && !(view instanceof android.view.ViewGroup && !(view instanceof android.widget.AdapterView) && ((android.view.ViewGroup) view).getChildCount() > 0)) {
            float dp = view.getResources().getDisplayMetrics().density;
            Rect seen = new Rect();
            String what = view + " " + (view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText() : "");
            assertTrue("big enough to see and tap: " + what, view.getWidth() >= 24 * dp && view.getHeight() >= 24 * dp);
            assertTrue("inside the window: " + what, view.getGlobalVisibleRect(seen)
                    && (scrolls || seen.width() == view.getWidth() && seen.height() == view.getHeight()));
            if (view instanceof android.widget.TextView) {
                android.widget.TextView text = (android.widget.TextView) view;
                CharSequence word = text.getText().length() > 0 ? text.getText() : text.getHint();
                boolean box = view instanceof android.widget.CompoundButton && ((android.widget.CompoundButton) view).getButtonDrawable() != null;
                assertTrue("a word: " + what, box || word != null && word.toString().trim().length() > 0);
                android.text.Layout lines = text.getLayout();
                for (int i = 0; lines != null && i < lines.getLineCount() - 1; i++) {
                    int end = lines.getLineEnd(i);
                    assertTrue("a word broken across lines: " + what, end >= word.length() || Character.isWhitespace(word.charAt(end - 1)) || word.charAt(end - 1) == '-');
                }
                assertTrue("the words are cut: " + what, lines == null || lines.getHeight() <= text.getHeight() - text.getCompoundPaddingTop() - text.getCompoundPaddingBottom() + 1);
            } else if (view instanceof android.widget.Spinner) {
                assertTrue("a word: " + what, ((android.widget.Spinner) view).getSelectedItem() != null);
            } else if (view instanceof android.widget.ImageView) {
                assertTrue("a shape: " + what, ((android.widget.ImageView) view).getDrawable() != null || view.getBackground() != null);
            }
        }
        if (view instanceof android.view.ViewGroup) {
            boolean inner = scrolls || view instanceof android.widget.ScrollView || view instanceof android.widget.HorizontalScrollView
                    || view instanceof android.widget.AdapterView || view instanceof androidx.core.view.ScrollingView;
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                checkControls(((android.view.ViewGroup) view).getChildAt(i), inner);
            }
        }
    }

    /** Taps a row of a list where it shows, the list scrolled to it first as the user does. */
    protected static void tapRow(android.widget.ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        tap(list.getChildAt(position - list.getFirstVisiblePosition()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Scrolls the settings screen to the preference and taps its row where it shows. */
    protected static void tapPreference(androidx.preference.PreferenceFragmentCompat screen, String key) {
        CharSequence title = screen.findPreference(key).getTitle();
        screen.scrollToPreference(key);
        shadowOf(Looper.getMainLooper()).idle();
        tap(rowWithText(screen.getListView(), title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The clickable row or entry under root that shows the words. */
    private static View rowWithText(View root, CharSequence words) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, words, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!row.isClickable()) row = (View) row.getParent();
        return row;
    }

    /** The shown control whose text is this word, as the user finds it on the screen. */
    protected static View viewWithText(android.app.Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof android.widget.TextView && view.isShown() && view.isClickable()
                    && text.equals(((android.widget.TextView) view).getText().toString())) return view;
        }
        throw new AssertionError("nothing on the screen reads " + text);
    }

    /** Whether a shown text under root reads the word, as beside a picture on a button. */
    protected static boolean showsWord(View root, String word) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && word.equals(((android.widget.TextView) view).getText().toString())) return true;
        }
        return false;
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A camera picture of a page: a light sheet on a dark table. */
    protected static File pagePhoto(File out, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 45));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(245, 245, 240));
        canvas.drawRect(width * 0.2f, height * 0.15f, width * 0.8f, height * 0.85f, paint);
        paint.setColor(Color.rgb(20, 20, 20));
        for (float y = height * 0.25f; y < height * 0.75f; y += height * 0.06f) {
            canvas.drawRect(width * 0.27f, y, width * 0.73f, y + height * 0.015f, paint);
        }
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        return out;
    }

    /** The page count of a whole PDF whose every image decodes, as a viewer reads it. */
    protected static int pdfPages(java.io.InputStream in) throws Exception {
        byte[] pdf;
        try (java.io.InputStream s = in) {
            pdf = s.readAllBytes();
        }
        String text = new String(pdf, "ISO-8859-1");
        assertTrue("a whole PDF", text.startsWith("%PDF") && text.trim().endsWith("%%EOF"));
        java.util.regex.Matcher image = java.util.regex.Pattern.compile("/DCTDecode[^>]*>>\\s*stream\r?\n").matcher(text);
        while (image.find()) {
            int end = text.indexOf("endstream", image.end());
            assertTrue("a page image decodes", android.graphics.BitmapFactory.decodeByteArray(pdf, image.end(), end - image.end()) != null);
        }
        return text.split("/Type /Page[^s]", -1).length - 1;
    }

    /** Draws the activity's window into a PNG. */
    protected static File screenshot(android.app.Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
