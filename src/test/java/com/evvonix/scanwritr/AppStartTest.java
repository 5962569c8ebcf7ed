package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import java.io.File;

import org.junit.Test;

import com.evvonix.scanwritr.introanim.MainActivity;

/**
 * The app's start: App, the launcher activity, the intro on first start, the demo document and
 * the first grid fill. `mvn test -Dtest=AppStartTest` is also the README's start command: it
 * writes a screenshot of the main screen and prints where.
 */
public class AppStartTest extends AppTestBase {
    @Test
    public void startsToTheGridWithTheDemoDocument() throws Exception {
        startMain();
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertNotNull("the intro shows on first start", intro);
        assertEquals(MainActivity.class.getName(), intro.getComponent().getClassName());

        settle();
        waitUntil("the first grid fill", () -> AppUtils.pageIndex != null && AppUtils.pageIndex.getCount() > 0);
        assertTrue(new File(AppUtils.getDocumentsFolder(false), "Lorem Ipsum.swrd").isFile());
        GridView grid = ScanWritrMain.getGridView(main);
        waitUntil("the demo document's thumbnail", () -> grid.getChildCount() > 0
                && ((ThumbnailItemView) grid.getChildAt(0)).getBitmap() != null);
        assertEquals(1, grid.getAdapter().getCount());
        File shot = screenshot(main, new File(System.getProperty("screenshot", "target/screenshot.png")));
        System.out.println("Screenshot of the main screen: " + shot.getAbsolutePath());
        assertTrue(shot.length() > 0);
    }
}
