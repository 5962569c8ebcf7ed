/*
 * Wraps an ordered list of locales behind one type whose backing impl depends on the API level.
 * Factories build it from locales or from a comma-separated tag string, and get, size, equals,
 * hashCode and the string forms all delegate to impl.
 */
package app.compat;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Backed by the platform LocaleList on API 24 and later, and by LocaleListCompatWrapper on older releases.
 */
public final class LocaleListCompat {
    /**
     * Shared empty instance returned for null or empty tag strings, created once at class load for
     * the running API level.
     */
    public static final LocaleListCompat EMPTY = forLocales(new Locale[0]);
    public final LocaleListInterface impl;

    public abstract static class Api24Factory {
        public static LocaleList create(Locale... localeArr) {
            return new LocaleList(localeArr);
        }
    }

    public abstract static class LocaleHelper {
        public static final Locale[] PSEUDO_LOCALES = {new Locale("en", "XA"), new Locale("ar", "XB")};

        public static Locale forLanguageTag(String str) {
            return Locale.forLanguageTag(str);
        }
    }

    public LocaleListCompat(LocaleListInterface impl) {
        this.impl = impl;
    }

    public static LocaleListCompat forLocales(Locale... localeArr) {
        if (Build.VERSION.SDK_INT >= 24) {
            return wrap(Api24Factory.create(localeArr));
        }
        return new LocaleListCompat(new LocaleListCompatWrapper(localeArr));
    }

    /**
     * Splits on '-' if present, otherwise on '_', and maps up to three parts to language, country
     * and variant, ignoring any further parts. For example, "en-US" gives language en and country
     * US, and "de_DE_x_y" gives de, DE and x. A tag with neither separator is used whole as the
     * language.
     */
    public static Locale parseLanguageTag(String languageTag) {
        String[] split;
        if (languageTag.contains("-")) {
            split = languageTag.split("-", -1);
            if (split.length > 2) {
                return new Locale(split[0], split[1], split[2]);
            }
            if (split.length > 1) {
                return new Locale(split[0], split[1]);
            }
            if (split.length == 1) {
                return new Locale(split[0]);
            }
        } else if (!languageTag.contains("_")) {
            return new Locale(languageTag);
        } else {
            split = languageTag.split("_", -1);
            if (split.length > 2) {
                return new Locale(split[0], split[1], split[2]);
            }
            if (split.length > 1) {
                return new Locale(split[0], split[1]);
            }
            if (split.length == 1) {
                return new Locale(split[0]);
            }
        }
        throw new IllegalArgumentException("Can not parse language tag: [" + languageTag + "]");
    }

    public static LocaleListCompat forLanguageTags(String str) {
        if (str == null || str.isEmpty()) {
            return getEmptyLocaleList();
        }
        // Limit -1 keeps empty pieces, so "en,,fr" yields three entries; each piece is parsed as a
        // BCP 47 tag, not by parseLanguageTag.
        String[] split = str.split(",", -1);
        int length = split.length;
        Locale[] localeArr = new Locale[length];
        for (int i = 0; i < length; i++) {
            localeArr[i] = LocaleHelper.forLanguageTag(split[i]);
        }
        return forLocales(localeArr);
    }

    public static LocaleListCompat getEmptyLocaleList() {
        return EMPTY;
    }

    /**
     * Used by forLocales on API 24 and later and by ConfigurationCompat to adopt an existing
     * platform list.
     */
    public static LocaleListCompat wrap(LocaleList list) {
        return new LocaleListCompat(new LocaleListPlatformWrapper(list));
    }

    public Locale get(int i) {
        return this.impl.get(i);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof LocaleListCompat) && this.impl.equals(((LocaleListCompat) obj).impl);
    }

    public boolean isEmpty() {
        return this.impl.isEmpty();
    }

    public int size() {
        return this.impl.size();
    }

    public String toLanguageTags() {
        return this.impl.toLanguageTags();
    }

    @Override
    public int hashCode() {
        return this.impl.hashCode();
    }

    /**
     * Returns impl's platform list object; ConfigurationCompat casts it to LocaleList on API 24
     * and later.
     */
    public Object unwrap() {
        return this.impl.getLocaleList();
    }

    @Override
    public String toString() {
        return this.impl.toString();
    }
}
