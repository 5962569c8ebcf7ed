/*
 * Holds named style identifiers as public static, non-final int fields, rising from 2131951629 to
 * 2131952819.
 */
package app.res;

public abstract class StyleRes {
    public static int AppTheme_AppBarOverlay = 2131951629;
    public static int AppTheme_NoActionBar = 2131951630;
    public static int AppTheme_PopupOverlay = 2131951631;
    /**
     * Values jump here from 2131951631 to 2131952798. The AppTheme values and the abx values each
     * run without a gap, but documentLoading then starts at 2131952816.
     */
    public static int abxActionBarStyle = 2131952798;
    public static int abxActionBarTitleTextAppearance = 2131952799;
    public static int abxAnimButtonNext = 2131952800;
    public static int abxAnimButtonThankYou = 2131952801;
    public static int abxButton = 2131952802;
    public static int abxDlgButton = 2131952803;
    public static int abxMenuItem = 2131952804;
    public static int abxNavBarItemStyle = 2131952805;
    public static int abxTitleTextAppearance = 2131952806;
    public static int abxToolBarStyle = 2131952807;
    public static int abxToolbar = 2131952808;
    public static int abxWhiteButton = 2131952809;
    public static int documentLoading = 2131952816;
    public static int documentSnap = 2131952817;
    public static int scanWritrMainCompat = 2131952818;
    public static int scanWritrMainCompatActionBar = 2131952819;
}
