/*
 * Hosts the settings screen: onCreate puts a SettingsFragment, built from the preferences XML,
 * into the content area. Between onResume and onPause the activity listens for shared-preference
 * changes, so each change refreshes all summaries through updateSummaries. The fragment derives
 * summaries from stored values by building string-resource names. It runs the OCR language choice
 * through a mode dialog that may load languages in the background and then show a multi-choice
 * dialog, confirms deletion of cached source files, and offers sign-out for the Google Drive and
 * Dropbox accounts. onStart and onStop report the activity to Google Analytics.
 */
package com.evvonix.scanwritr;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;
import language.LanguageCatalog;
import language.LanguageDownloader;
import language.LanguageOption;
import app.res.StringResources;
import app.res.StyleRes;
import app.res.XmlRes;
import app.scan.core.BackgroundTask;
import app.scan.core.TempFileCleaner;

public class SettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in onCreate and used by getPreferenceScreen and onSharedPreferenceChanged;
     * getPreferenceScreen returns null while it is unset.
     */
    private SettingsFragment settingsFragment;
    private FragmentManager fragmentManager;

    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Both are fields because each sign-out confirmation passes both account preferences to
         * signOutCloud, so the Drive handler needs the Dropbox preference and the reverse.
         */
        private Preference googleDriveAccountPref;
        private Preference dropboxAccountPref;

        /**
         * Shows one checkbox per LanguageOption, pre-checked when its code appears in the
         * installed list. On OK it joins the checked codes and names with '+' in list order. For
         * example, with options A, B and C whose codes are a, b and c, and only A and C checked,
         * the stored codes are "a+c" and the names "A+C". With nothing checked, OK stores nothing
         * and leaves the summary unchanged.
         */
        public void showLanguageMultiChoice(final androidx.preference.Preference preference, List languages) {
            // The three arrays share one index, so row i of the dialog is items[i], codes[i] and
            // selected[i].
            final String[] items = new String[languages.size()];
            final String[] codes = new String[languages.size()];
            final boolean[] selected = new boolean[languages.size()];

            // Read once when the dialog opens, so the initial checks reflect the installed
            // languages at that moment.
            List installed = LanguageCatalog.getInstalled();

            for (int i = 0; i < languages.size(); i++) {
                items[i] = ((LanguageOption)languages.get(i)).getName();
                codes[i] = ((LanguageOption)languages.get(i)).getCode();

                selected[i] = LanguageCatalog.contains(installed, codes[i]);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(StringResources.choose_language)
                    .setCancelable(true)
                    .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Writes into the same selected array the OK handler reads, so a
                            // toggle only takes effect if OK is pressed.
                            selected[which] = isChecked;
                        }
                    })
                    .setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Null means nothing has been appended yet; the loop uses it to avoid
                            // a leading '+', and the check below uses it to detect an empty
                            // selection.
                            String languageList = null;
                            String languageLabels = null;

                            for (int i = 0; i < codes.length; i++) {
                                if (selected[i]) {
                                    if (languageList == null)
                                        languageList = codes[i];
                                    else
                                        languageList += "+" + codes[i];

                                    if (languageLabels == null)
                                        languageLabels = items[i];
                                    else
                                        languageLabels += "+" + items[i];
                                }
                            }

                            if (languageList != null) {
                                // For updateOcrLanguageSummary, "choose" counts as any mode other
                                // than "last", so it then shows the names saved on the next line.
                                AppUtils.saveStringPref("pref_ocr_language", "choose");
                                AppUtils.saveStringPref("pref_ocr_lang_autoimport_names", languageLabels);
                                AppUtils.saveStringPref("pref_ocr_lang_autoimport_codes", languageList);

                                String format = getActivity().getString(StringResources.ocr_language_use_selection);
                                // #langs# in the localized format becomes the joined names, the
                                // same text updateOcrLanguageSummary rebuilds later from the saved
                                // names.
                                preference.setSummary(format.replace("#langs#", languageLabels));
                            }
                        }
                    });

            // Cancel has no listener: it just closes the dialog, and no preference is written.
            builder.setNegativeButton(StringResources.cancel, null);
            builder.show();
        }

        /**
         * Shows the use-last text when the stored mode is "last" or absent. Otherwise it fills the
         * selection format with the saved names, which fall back to the English language name when
         * none were saved.
         */
        private void updateOcrLanguageSummary() {
            Preference preference = findPreference("pref_ocr_language");
            String mode = AppUtils.getDefaultStringPref("pref_ocr_language", "last");
            String languageNames = AppUtils.getDefaultStringPref("pref_ocr_lang_autoimport_names", getString(StringResources.language_english));
            if (mode.equals("last")) {
                preference.setSummary(getActivity().getString(StringResources.ocr_language_use_last));
            } else {
                String format = getActivity().getString(StringResources.ocr_language_use_selection);
                preference.setSummary(format.replace("#langs#", languageNames));
            }
        }

        /**
         * Asks for confirmation, then calls TempFileCleaner.cleanInBackground(-1) and shows the
         * completion toast right after that call returns. Errors while building the dialog and
         * inside the yes handler are logged, not thrown.
         */
        private void confirmDeleteSourceFiles() {
            try {
                AppUtils.showDialogResSafe(getActivity(),
                        StringResources.preferences_delete_source_files, StringResources.preferences_delete_source_files_prompt, false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    TempFileCleaner.cleanInBackground(-1);
                                    Toast.makeText(getActivity(), StringResources.preferences_delete_source_files_completed, Toast.LENGTH_SHORT).show();
                                } catch (Throwable t) {
                                    AppUtils.logError(t);
                                }
                            }
                        },
                        null, StringResources.yes, StringResources.no);
            } catch (Throwable t) {
                AppUtils.logError(t);
            }
        }

        /**
         * Offers two rows, 0 for use-last and 1 for choose, with the current mode pre-selected;
         * the dialog closes on the first tap.
         */
        private void showOcrLanguageModeDialog(final Preference preference) {
            final String mode = AppUtils.getDefaultStringPref("pref_ocr_language", "last");

            final String[] items = {
                    getActivity().getString(StringResources.ocr_language_use_last),
                    getActivity().getString(StringResources.ocr_language_choose)
            };

            final int checked = mode.equals("last") ? 0 : 1;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(StringResources.choose_language)
                    .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogChooseAccount, int selected) {
                            dialogChooseAccount.dismiss();
                            // Only re-picking use-last is a no-op. Picking choose reloads the
                            // language list even when choose is already the mode, so an existing
                            // selection can be edited.
                            if (selected == 0 && selected == checked) // no change
                                return;

                            if (selected == 0) { // last language
                                AppUtils.saveStringPref("pref_ocr_language", "last");
                                preference.setSummary(getActivity().getString(StringResources.ocr_language_use_last));
                            } else {
                                // The mode is not saved here; it becomes "choose" only when the
                                // user confirms a non-empty selection in showLanguageMultiChoice.
                                loadLanguagesForPreference(preference);
                            }
                        }
                    });
            builder.show();
        }

        /**
         * Runs LanguageCatalog.loadAvailable in the task's doInBackground and hands the list to
         * onLanguagesLoaded through onResult. A null list leads to
         * LanguageDownloader.promptDownload instead of the dialog, and an exception while starting
         * the task is logged.
         */
        private void loadLanguagesForPreference(final androidx.preference.Preference preference) {
            try {
                new BackgroundTask() {
                    @Override
                    public void onResult(Object result) {
                        onLanguagesLoaded((List)result);
                    }

                    @Override
                    public List doInBackground(Object... params) {
                        return LanguageCatalog.loadAvailable();
                    }

                    public void onLanguagesLoaded(List languages) {
                        if (languages != null) {
                            showLanguageMultiChoice(preference, languages);
                        } else {
                            LanguageDownloader.promptDownload(getActivity());
                        }
                    }
                }.execute2();
            }
            catch (Exception ex) {
                AppUtils.logError(ex);
            }
        }

        /**
         * For each list preference, builds a resource name from a fixed prefix, the stored value
         * and "_summary", resolves it with getIdentifier, and sets that string as the summary. For
         * example, the default grid style "LastUsed" resolves to
         * preferences_default_grid_style_LastUsed_summary.
         */
        private void updateSummaries() {
            try {
                final String PACKAGE_NAME = AppController.getActivity().getPackageName();

                Log.d("PREFS", "updateSummaries: " + PACKAGE_NAME);

                // These lookups share one try block. getIdentifier returns 0 for an unknown name
                // and getString(0) then throws, so the first stored value without a matching
                // string skips every later summary in this block, including the OCR language and
                // favorite e-mail ones. The document-name summary below still runs.
                try {
                    String resName = "preferences_default_grid_style_";
                    resName += AppUtils.getDefaultStringPref("pref_snap_grid_style", "LastUsed");
                    resName += "_summary";
                    int resId = getResources().getIdentifier(resName, "string", PACKAGE_NAME);
                    findPreference("pref_snap_grid_style").setSummary(getString(resId));

                    resName = "preferences_default_paper_size_";
                    resName += AppUtils.getDefaultStringPref("pref_paper_format_basic", "LastUsed");
                    resName += "_summary";
                    resId = getResources().getIdentifier(resName, "string", PACKAGE_NAME);
                    findPreference("pref_paper_format_basic").setSummary(getString(resId));

                    resName = "preferences_default_share_format_";
                    resName += AppUtils.getDefaultStringPref("pref_export_share_format", "0");
                    resName += "_summary";
                    resId = getResources().getIdentifier(resName, "string", PACKAGE_NAME);
                    findPreference("pref_export_share_format").setSummary(getString(resId));

                    resName = "preferences_default_enhance_type_";
                    // Resource names cannot contain '-', so the minus becomes '_'; the default
                    // "-1" resolves to preferences_default_enhance_type__1_summary.
                    resName += AppUtils.getDefaultStringPref("pref_def_document_enhance_type", "-1").replace("-", "_");
                    resName += "_summary";
                    resId = getResources().getIdentifier(resName, "string", PACKAGE_NAME);
                    findPreference("pref_def_document_enhance_type").setSummary(getString(resId));

                    resName = "preferences_delete_old_source_files_";
                    resName += AppUtils.getDefaultStringPref("pref_def_auto_del_old_source_files", "0");
                    resName += "_summary";
                    resId = getResources().getIdentifier(resName, "string", PACKAGE_NAME);
                    findPreference("pref_def_auto_del_old_source_files").setSummary(getString(resId));

                    resName = "preference_export_default_quality_";
                    resName += AppUtils.getDefaultStringPref("pref_export_default_quality", "1");
                    resName += "_summary";
                    resId = getResources().getIdentifier(resName, "string", PACKAGE_NAME);
                    findPreference("pref_export_default_quality").setSummary(getString(resId));

                    resName = "preferences_ocr_";
                    resName += AppUtils.getDefaultStringPref("pref_ocr", "never");
                    resName += "_summary";
                    resId = getResources().getIdentifier(resName, "string", PACKAGE_NAME);
                    findPreference("pref_ocr").setSummary(getString(resId));

                    updateOcrLanguageSummary();

                    // Shows the stored addresses as they are, empty when unset, and only when the
                    // favorite e-mail feature is enabled.
                    if (AppUtils.isFavoriteEmailEnabled()) {
                        findPreference("pref_fav_email_1").setSummary(AppUtils.getDefaultStringPref("pref_fav_email_1", ""));
                        findPreference("pref_fav_email_2").setSummary(AppUtils.getDefaultStringPref("pref_fav_email_2", ""));
                        findPreference("pref_fav_email_3").setSummary(AppUtils.getDefaultStringPref("pref_fav_email_3", ""));
                    }
                } catch(Exception ex) {
                }

                Log.d("PREFS", "updateSummaries: continue");

                // A name that is blank after trimming gets the generic summary. Otherwise #name#
                // in the named template is replaced by the trimmed name, so "  Invoice " shows as
                // Invoice.
                String docName = AppUtils.getDefaultStringPref("pref_def_doc_name", "").trim();
                if (docName.length() < 1) {
                    findPreference("pref_def_doc_name").setSummary(getString(StringResources.preferences_default_document_name_summary));
                } else {
                    docName = getString(StringResources.preferences_default_document_name_summary_name).replace("#name#", docName);
                    findPreference("pref_def_doc_name").setSummary(docName);
                }

                Log.d("PREFS", "updateSummaries: done");
            }
            catch (Throwable ex) {
                AppUtils.logError(ex);
            }
        }

        /**
         * Inflates the preference XML first, since updateSummaries and every findPreference below
         * depend on its keys, then wires the click handlers and sets account visibility.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            setPreferencesFromResource(XmlRes.preferences, s);
            updateSummaries();

            findPreference("pref_delete_cached_files").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        confirmDeleteSourceFiles();
                        return true;
                    } catch (Throwable t) {
                        AppUtils.logError(t);
                    }
                    return true;
                }
            });

            findPreference("pref_ocr_language").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showOcrLanguageModeDialog(preference);
                    // Returning false lets the preference go on with its usual click handling
                    // after the dialog is shown, unlike the other handlers here that return true.
                    return false;
                }
            });

            googleDriveAccountPref = findPreference("pref_delete_google_drive_account");
            googleDriveAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(StringResources.remove_google_drive_account)
                            .setMessage(StringResources.remove_gdrive_dialog_info)
                            .setNegativeButton(StringResources.cancel, null)
                            .setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface1, int i) {
                                    // Uses dropboxAccountPref, which is assigned further down in
                                    // this method; the handler only runs on a later click, by
                                    // which point both fields are set.
                                    CloudStaticLogic.signOutCloud(GDriveStorage.getInstance(), getActivity(), googleDriveAccountPref, dropboxAccountPref);
                                }
                            }).show();
                    return true;
                }
            });

            // A null value hides the Drive preference; otherwise #user# in the account template is
            // replaced with it.
            String googleAccount = AppController.getMainSubtitle();

            if (googleAccount != null) {
                googleDriveAccountPref.setVisible(true);
                String template = getContext().getString(StringResources.user_account);
                googleDriveAccountPref.setSummary(template.replace("#user#", googleAccount));
            } else {
                googleDriveAccountPref.setVisible(false);
                googleDriveAccountPref.setSummary(StringResources.no_gdrive_account);
            }

            dropboxAccountPref = findPreference("pref_delete_dropbox_account");
            dropboxAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(StringResources.remove_dropbox_account)
                            .setMessage(StringResources.remove_dropbox_dialog_info)
                            .setNegativeButton(StringResources.cancel, null)
                            .setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface1, int i) {
                                    CloudStaticLogic.signOutCloud(DropboxSync.getInstance(), getActivity(), googleDriveAccountPref, dropboxAccountPref);
                                }
                            }).show();
                    return true;
                }
            });

            String dropboxAccount = AppController.getMainTitle();
            // Unlike Drive, a non-null but empty Dropbox name keeps the preference visible and
            // leaves its summary as defined in the XML.
            if (dropboxAccount != null) {
                dropboxAccountPref.setVisible(true);
                if (!dropboxAccount.isEmpty()) {
                    String template = getContext().getString(StringResources.user_account);
                    dropboxAccountPref.setSummary(template.replace("#user#", dropboxAccount));
                }
            } else {
                dropboxAccountPref.setVisible(false);
                dropboxAccountPref.setSummary(StringResources.no_dropbox_account);
            }
        }
    }

    /**
     * Returns null until onCreate has created the fragment; onResume checks for null, while
     * onPause relies on its catch.
     */
    private PreferenceScreen getPreferenceScreen() {
        if (settingsFragment == null)
            return null;
        return settingsFragment.getPreferenceScreen();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Applied after super.onCreate, before the action bar is read and the fragment is
            // added.
            setTheme(StyleRes.scanWritrMainCompatActionBar);

            fragmentManager = getSupportFragmentManager();

            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(StringResources.preferences_title);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            settingsFragment = new SettingsFragment();
            // The fragment replaces the activity's content view, so no layout resource is set for
            // this activity.
            transaction.replace(android.R.id.content, settingsFragment);
            transaction.commit();

        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate reports android.R.id.home and is treated as a back
        // press.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, so summaries are refreshed from preference
        // changes only while the activity is resumed.
        try { getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this); }
        catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            PreferenceScreen screen = getPreferenceScreen();
            if (screen != null) {
                screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            }
        }
        catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // All summaries are rebuilt for every changed key; pref_send_ana additionally
            // reapplies the analytics opt-out.
            settingsFragment.updateSummaries();

            if (key.equals("pref_send_ana")) {
                AppUtils.applyAnalyticsOptOut();
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onStart() {
        try {
            // super.onStart sits inside the try, so if it throws, the failure is logged and the
            // analytics report is skipped.
            super.onStart();
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onStop() {
        try {
            // Same pattern as onStart, pairing reportActivityStop with reportActivityStart.
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }
}
