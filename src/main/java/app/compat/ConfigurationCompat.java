/*
 * Reads and writes the locale list of an Android Configuration across API levels. On API 24 and
 * later the full platform LocaleList goes through Api24Impl; earlier releases only have a single
 * locale field, so reads give a one-element list and writes keep only the first locale.
 */
package app.compat;

import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

public abstract class ConfigurationCompat {
    public static LocaleListCompat getLocaleList(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= 24) {
            return LocaleListCompat.wrap(Api24Impl.getPlatformLocales(configuration));
        }
        return LocaleListCompat.forLocales(configuration.locale);
    }

    public static void setLocaleList(Configuration configuration, LocaleListCompat localeListCompat) {
        if (Build.VERSION.SDK_INT >= 24) {
            Api24Impl.setPlatformLocales(configuration, localeListCompat);
        } else if (!localeListCompat.isEmpty()) {
            configuration.setLocale(localeListCompat.get(0));
        }
    }

    public abstract static class Api24Impl {
        public static LocaleList getPlatformLocales(Configuration configuration) {
            return configuration.getLocales();
        }

        public static void setPlatformLocales(Configuration configuration, LocaleListCompat localeListCompat) {
            configuration.setLocales((LocaleList) localeListCompat.unwrap());
        }
    }
}
