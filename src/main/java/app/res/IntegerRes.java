/*
 * Holds a single named integer resource identifier in a static, non-final field.
 */
package app.res;

public abstract class IntegerRes {
    public static int platform_id = 2131361860;
}
