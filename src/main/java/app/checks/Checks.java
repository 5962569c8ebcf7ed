/*
 * Argument guards that throw at once, an IllegalArgumentException with the message or a
 * NullPointerException carrying the name.
 */
package app.checks;

public abstract class Checks {
    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Gives the value back, so it can be checked inside an assignment.
     */
    public static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name);
        }
        return value;
    }
}
