/*
 * Ties the resource numbers in public.xml to the constants of the app.res classes and to what
 * Resources resolves by name. It then inflates every layout file by its resolved number and looks
 * up each id the layout declares. Both tests read source files by relative path, so they expect
 * the module directory as the working directory. Both also assert a minimum count, so an empty
 * match cannot pass.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceNumbersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Every resource that public.xml numbers resolves to the number the app.res class gives it. */
    @Test
    public void definedResourcesKeepTheNumbersOfTheCode() throws Exception {
        Resources res = context.getResources();
        // Maps each resource type in public.xml to the class whose static int fields carry that
        // type's numbers; types without a class are checked only against Resources.
        Map<String, Class<?>> classes = new HashMap<>();
        classes.put("color", ColorRes.class);
        classes.put("drawable", DrawableRes.class);
        classes.put("id", IdRes.class);
        classes.put("integer", IntegerRes.class);
        classes.put("layout", LayoutRes.class);
        classes.put("menu", MenuRes.class);
        classes.put("raw", RawRes.class);
        classes.put("string", StringResources.class);
        classes.put("style", StyleRes.class);
        classes.put("xml", XmlRes.class);
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), StandardCharsets.UTF_8);
        // Only entries with type, name and id in this order and a lower-case hex id match; all
        // other forms are skipped silently.
        Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-f]+)\"").matcher(xml);
        int checked = 0;
        while (m.find()) {
            // The id is parsed as a long because ids at or above 0x80000000 overflow
            // Integer.parseInt, and the cast keeps the same 32 bits.
            int id = (int) Long.parseLong(m.group(3), 16);
            Class<?> c = classes.get(m.group(1));
            // AppTheme is compared with com.evvonix.crop.R rather than with StyleRes.
            if (m.group(2).equals("AppTheme")) {
                assertEquals(id, com.evvonix.crop.R.style.AppTheme);
            } else if (c != null) {
                // getField throws when the class has no field of that name, which fails the test.
                assertEquals(m.group(2), id, c.getField(m.group(2)).getInt(null));
            }
            assertEquals(m.group(2), id, res.getIdentifier(m.group(2), m.group(1), context.getPackageName()));
            checked++;
        }
        assertTrue(checked > 800);
        assertEquals("en", context.getString(StringResources.sw_lang));
        assertEquals("Page #PAGENO# of #PAGECOUNT#", context.getString(StringResources.pages_subtitle));
    }

    /** Each layout, inflated by its number, builds its views and holds every id it names. */
    @Test
    public void layoutsInflateWithTheirViews() throws Exception {
        java.io.File[] files = new java.io.File("src/main/res/layout").listFiles();
        Pattern idPattern = Pattern.compile("android:id=\"@\\+id/(\\w+)\"");
        for (java.io.File file : files) {
            String name = file.getName().replace(".xml", "");
            int layout = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            android.widget.FrameLayout parent = new android.widget.FrameLayout(context);
            // A merge root can only be inflated into a parent, so attachToRoot is set for those
            // layouts, and the returned view is then the parent.
            View view = LayoutInflater.from(new android.view.ContextThemeWrapper(context, StyleRes.scanWritrMainCompat))
                    .inflate(layout, parent, xml.contains("<merge"));
            Matcher m = idPattern.matcher(xml);
            while (m.find()) {
                int id = context.getResources().getIdentifier(m.group(1), "id", context.getPackageName());
                assertNotNull(name + " holds " + m.group(1), view.findViewById(id));
            }
        }
        assertTrue(files.length > 35);
    }
}
