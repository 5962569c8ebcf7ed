package language;

/**
 * Told by LanguageDownloader.chooseLanguage when the language list starts and finishes loading,
 * and which language code the user picked.
 */
public interface LanguageCallback {
    void onLanguageSelected(String language);

    void onStarted();

    void onFinished();
}
