/*
 * Asks the user for an OCR language and reports the pick. chooseLanguage loads the catalog in a
 * BackgroundTask. It then opens showCommonLanguages, whose last entry leads to showAllLanguages.
 * Both dialogs pass the chosen code to select, which stores it before notifying the
 * LanguageCallback. A null catalog sends the user to promptDownload instead.
 */
package language;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.res.StringResources;
import app.scan.core.BackgroundTask;

/**
 * Lets the user pick the OCR language from the languages of LanguageCatalog: first from the
 * common ones, with "More languages" leading to all of them. The pick is kept as the last OCR
 * language. When the device names no language, the user is sent to its language settings, where
 * languages are downloaded and added.
 */
public abstract class LanguageDownloader {

    /**
     * The languages offered first, in the order of their name resources language_english to
     * language_spanish.
     */
    public static final String[] COMMON_CODES = {"eng", "fra", "deu", "slv", "spa"};
    /**
     * Parallel to COMMON_CODES, because showCommonLanguages reads both arrays with the same index
     * i. The two arrays must keep the same length and order, or names get paired with the wrong
     * codes.
     */
    public static final int[] COMMON_NAMES = {
            StringResources.language_english,
            StringResources.language_french,
            StringResources.language_german,
            StringResources.language_slovenian,
            StringResources.language_spanish
    };

    /**
     * Offers to open the system language settings. Cancel has no listener, so it only closes the
     * dialog.
     */
    public static void promptDownload(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(StringResources.choose_language)
                .setMessage(StringResources.languages_more)
                .setNegativeButton(StringResources.cancel, null)
                .setPositiveButton(StringResources.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system locale screen as a new activity. The app learns nothing
                        // back from it; the user must call chooseLanguage again afterwards.
                        activity.startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
                    }
                })
                .show();
    }

    /**
     * Loads the languages in the background between callback.onStarted and onFinished, then asks
     * for one. current is the code ticked at first; null ticks the last OCR language.
     */
    public static void chooseLanguage(final Activity activity, final LanguageCallback callback, final String current) {
        new BackgroundTask<Void, Void, List<LanguageOption>>() {
            @Override
            protected void onPreExecute() {
                callback.onStarted();
            }

            @Override
            protected List<LanguageOption> doInBackground(Void... params) {
                return LanguageCatalog.loadAvailable();
            }

            @Override
            protected void onPostExecute(List<LanguageOption> languages) {
                // onFinished runs before either dialog opens, whatever the result.
                callback.onFinished();
                // Only a null list leads to the settings prompt. An empty list still shows the
                // five common languages, and its More entry then opens an empty list.
                if (languages == null) {
                    promptDownload(activity);
                } else {
                    // Without a current code, the stored last OCR language is ticked, with "eng"
                    // handed to getLastOcrLanguage.
                    showCommonLanguages(activity, callback, languages,
                            current != null ? current : LanguageCatalog.getLastOcrLanguage("eng"));
                }
            }
        }.execute();
    }

    /**
     * The common languages, the current one when it is not among them, and "More languages".
     */
    public static void showCommonLanguages(final Activity activity, final LanguageCallback callback,
                                           final List<LanguageOption> languages, final String current) {
        // The first five options are always the common languages, in COMMON_CODES order, with
        // names from resources.
        final List<LanguageOption> options = new ArrayList<LanguageOption>();
        for (int i = 0; i < COMMON_CODES.length; i++) {
            options.add(new LanguageOption(COMMON_CODES[i], activity.getString(COMMON_NAMES[i])));
        }
        // A current code outside the common set is looked up in languages and moved to the top so
        // it can be ticked. A code found in neither list adds nothing, and no item is ticked.
        if (!LanguageCatalog.contains(options, current)) {
            for (LanguageOption language : languages) {
                if (language.getCode().equals(current)) {
                    options.add(0, language);
                }
            }
        }
        // There is one slot more than options, for the More entry at the end. Example: five common
        // languages plus current "ita" give 6 options and 7 items, with "ita" at 0 ticked and More
        // at index 6.
        String[] items = new String[options.size() + 1];
        // -1 tells the dialog that no item is ticked.
        int checked = -1;
        for (int i = 0; i < options.size(); i++) {
            items[i] = options.get(i).getName();
            if (options.get(i).getCode().equals(current)) {
                checked = i;
            }
        }
        items[options.size()] = activity.getString(StringResources.languages_more);

        new AlertDialog.Builder(activity)
                .setTitle(StringResources.choose_language)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing first keeps the next dialog from opening on top of this one.
                        dialog.dismiss();
                        // which equals options.size() only for the More entry. The full list
                        // receives the same languages and current, so it ticks the same code.
                        if (which < options.size()) {
                            select(callback, options.get(which).getCode());
                        } else {
                            showAllLanguages(activity, callback, languages, current);
                        }
                    }
                })
                .setNegativeButton(StringResources.cancel, null)
                .show();
    }

    /**
     * Lists every loaded language in its given order, with no More entry and no way back to the
     * common list.
     */
    public static void showAllLanguages(final Activity activity, final LanguageCallback callback,
                                        final List<LanguageOption> languages, String current) {
        String[] items = new String[languages.size()];
        int checked = -1;
        for (int i = 0; i < languages.size(); i++) {
            items[i] = languages.get(i).getName();
            if (languages.get(i).getCode().equals(current)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(StringResources.choose_language)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which indexes languages directly, because items was filled in the same
                        // order.
                        select(callback, languages.get(which).getCode());
                    }
                })
                .setNegativeButton(StringResources.cancel, null)
                .show();
    }

    /**
     * Stores the code before calling back, so a later chooseLanguage with a null current ticks
     * this pick.
     */
    public static void select(LanguageCallback callback, String code) {
        LanguageCatalog.setLastOcrLanguage(code);
        callback.onLanguageSelected(code);
    }
}
