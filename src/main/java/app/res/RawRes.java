/*
 * Holds named raw resource identifiers. The four ms_auth_config fields have distinct values, so
 * callers must choose among them by name.
 */
package app.res;

public abstract class RawRes {
    public static int keep = 2131820546;
    public static int ms_auth_config_account_debug_free = 2131820547;
    public static int ms_auth_config_account_debug_pro = 2131820548;
    public static int ms_auth_config_account_release_free = 2131820549;
    public static int ms_auth_config_account_release_pro = 2131820550;
    public static int watermark = 2131820554;
}
