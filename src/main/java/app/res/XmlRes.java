/*
 * Holds two named XML resource identifiers as static, non-final int fields.
 */
package app.res;

public abstract class XmlRes {
    public static int preferences = 2132082691;
    public static int provider_paths = 2132082692;
}
