/*
 * Checked exception for record parsing failures, carrying a fixed message returned by getMessage.
 */
package app.document;

public class RecordException extends Exception {
    public final String message;

    public RecordException(String str) {
        this.message = str;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
