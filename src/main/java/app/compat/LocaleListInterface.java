package app.compat;

import java.util.Locale;

/**
 * The list behind a LocaleListCompat: the platform LocaleList from API 24, an array before it.
 */
public interface LocaleListInterface {
    Locale get(int index);

    boolean isEmpty();

    int size();

    String toLanguageTags();

    Object getLocaleList();
}
