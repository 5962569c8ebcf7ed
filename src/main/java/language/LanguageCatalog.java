package language;

import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.evvonix.scanwritr.AppUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

/**
 * The OCR languages. A language is named by its ISO 639-2 three-letter code ("eng", "deu"), the
 * form the conversion service takes in ocrlang, where several are joined with "+". The language
 * last chosen for OCR is kept in the default preferences under pref_ocr_language_last.
 */
public abstract class LanguageCatalog {
    public static final String PREF_LAST_LANGUAGE = "pref_ocr_language_last";

    public static String getLastOcrLanguage(String defaultCode) {
        return AppUtils.getDefaultStringPref(PREF_LAST_LANGUAGE, defaultCode);
    }

    public static void setLastOcrLanguage(String code) {
        AppUtils.saveStringPref(PREF_LAST_LANGUAGE, code);
    }

    /**
     * Codes of the languages installed on the device (its locale list), in the device's order and
     * without repeats.
     */
    public static List<String> getInstalled() {
        List<String> codes = new ArrayList<String>();
        LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        for (int i = 0; i < locales.size(); i++) {
            String code = toCode(locales.get(i));
            if (code != null && !codes.contains(code)) {
                codes.add(code);
            }
        }
        return codes;
    }

    /**
     * Whether the list holds the code, as a code string or as a LanguageOption.
     */
    public static boolean contains(List list, String code) {
        if (list == null || code == null) {
            return false;
        }
        for (Object item : list) {
            String itemCode = item instanceof LanguageOption ? ((LanguageOption) item).getCode() : String.valueOf(item);
            if (code.equals(itemCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every language the device's locale data names, as LanguageOption sorted by name in the
     * user's language. Null when the device names none.
     */
    public static List<LanguageOption> loadAvailable() {
        List<LanguageOption> languages = new ArrayList<LanguageOption>();
        Set<String> seen = new HashSet<String>();
        for (String isoLanguage : Locale.getISOLanguages()) {
            Locale locale = new Locale(isoLanguage);
            String code = toCode(locale);
            String name = locale.getDisplayLanguage();
            // a language the locale data has no name for is shown by its code: left out
            if (code == null || name.isEmpty() || name.equals(isoLanguage) || !seen.add(code)) {
                continue;
            }
            languages.add(new LanguageOption(code, name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1)));
        }
        if (languages.isEmpty()) {
            return null;
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(languages, new Comparator<LanguageOption>() {
            @Override
            public int compare(LanguageOption a, LanguageOption b) {
                return collator.compare(a.getName(), b.getName());
            }
        });
        return languages;
    }

    /**
     * The three-letter code of the locale's language, or null when it has none.
     */
    public static String toCode(Locale locale) {
        try {
            String code = locale.getISO3Language();
            return code.length() == 3 ? code : null;
        } catch (MissingResourceException ex) {
            return null;
        }
    }
}
