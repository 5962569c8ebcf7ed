/*
 * Keeps a token, an enabled flag and a label as process-wide static fields that start empty or
 * false at each launch. There is no synchronization, and the label has no setter, so it changes
 * only by direct field access.
 */
package app.settings;

public abstract class SessionSettings {

    public static String token = "";
    public static Boolean enabled = false;
    public static String label = "";

    public static String getToken() {
        return token;
    }
    public static String getLabel() {
        return label;
    }

    public static void setToken(String token) {
        SessionSettings.token = token;
    }

    public static void setEnabled(Boolean enabled) {
        SessionSettings.enabled = enabled;
    }
    public static Boolean getEnabled() {
        return enabled;
    }



}
