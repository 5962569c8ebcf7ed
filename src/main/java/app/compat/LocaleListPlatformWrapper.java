/*
 * A LocaleListInterface over the platform LocaleList from API 24, handing each call to it.
 */
package app.compat;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListPlatformWrapper implements LocaleListInterface {
    public final LocaleList localeList;

    public LocaleListPlatformWrapper(LocaleList localeList) {
        this.localeList = localeList;
    }

    public Locale get(int index) {
        return localeList.get(index);
    }

    public boolean isEmpty() {
        return localeList.isEmpty();
    }

    public int size() {
        return localeList.size();
    }

    public String toLanguageTags() {
        return localeList.toLanguageTags();
    }

    public Object getLocaleList() {
        return localeList;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares with what the other side's getLocaleList gives, so an array wrapper, which
        // gives null, never equals this one.
        return obj instanceof LocaleListInterface
                && localeList.equals(((LocaleListInterface) obj).getLocaleList());
    }

    @Override
    public int hashCode() {
        return localeList.hashCode();
    }

    @Override
    public String toString() {
        return localeList.toString();
    }
}
