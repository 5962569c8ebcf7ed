/*
 * Holds seven named menu identifiers as consecutive public static, non-final int fields,
 * 2131623936 to 2131623942.
 */
package app.res;

public abstract class MenuRes {
    public static int activity_document_edit = 2131623936;
    public static int activity_document_snap = 2131623937;
    public static int activity_signature = 2131623938;
    public static int image_typer = 2131623939;
    public static int navbarmenu = 2131623940;
    public static int newsignature = 2131623941;
    public static int scanwritrmenu = 2131623942;
}
