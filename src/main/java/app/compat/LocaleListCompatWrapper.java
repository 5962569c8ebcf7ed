/*
 * A LocaleListInterface held in a plain array, with no platform list behind it.
 */
package app.compat;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * The locale list before API 24: the given locales without repeats, in order.
 */
public final class LocaleListCompatWrapper implements LocaleListInterface {
    public final Locale[] locales;

    public LocaleListCompatWrapper(Locale... locales) {
        // The LinkedHashSet keeps each locale's first position: (en, fr, en) becomes (en, fr).
        this.locales = new LinkedHashSet<>(Arrays.asList(locales)).toArray(new Locale[0]);
    }

    public Locale get(int index) {
        // An index out of range gives null instead of throwing.
        return index >= 0 && index < locales.length ? locales[index] : null;
    }

    public boolean isEmpty() {
        return locales.length == 0;
    }

    public int size() {
        return locales.length;
    }

    public String toLanguageTags() {
        StringBuilder tags = new StringBuilder();
        for (Locale locale : locales) {
            // The comma goes before each tag after the first, giving "en-US,fr".
            tags.append(tags.length() == 0 ? "" : ",").append(locale.toLanguageTag());
        }
        return tags.toString();
    }

    public Object getLocaleList() {
        // null, as there is no platform LocaleList.
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another array wrapper with the same locales in the same order.
        return obj instanceof LocaleListCompatWrapper && Arrays.equals(locales, ((LocaleListCompatWrapper) obj).locales);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(locales);
    }

    @Override
    public String toString() {
        return "[" + toLanguageTags() + "]";
    }
}
