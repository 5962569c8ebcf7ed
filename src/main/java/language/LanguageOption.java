package language;

/**
 * One OCR language: the three-letter code the conversion service takes in its ocrlang parameter
 * (for example "eng" or "deu") and the name shown to the user.
 */
public class LanguageOption {
    private final String code;
    private final String name;

    public LanguageOption(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
