package app.document2;

/**
 * Thrown when a page or document file cannot be read or written.
 */
public class DocumentException extends Exception {

    public DocumentException(String message) {
        super(message);
    }
}
