package app.template;

/**
 * Holds the one DocumentTemplate of the app, created on first use.
 */
public abstract class CurrentTemplate {
    public static DocumentTemplate current = new DocumentTemplate();
}
