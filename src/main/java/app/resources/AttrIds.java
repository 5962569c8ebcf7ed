/*
 * Holds a flat table of named int ids, one public static field per name, with no methods and no
 * instance state. Other code reads a field such as AttrIds.actionBarStyle directly whenever it
 * needs that id. The class is abstract and declares no constructor, so it cannot be instantiated
 * directly and is used only through its static fields. The JVM assigns every value once, during
 * class initialization, before the first access. The names follow case-sensitive alphabetical
 * order and the values rise strictly down the list, so no two names share an id.
 */
package app.resources;

/**
 * Attribute resource ids.
 */
public abstract class AttrIds
{
    /**
     * No field here is final, so the compiler does not fold it into a compile-time constant. Each
     * caller reads the current value at run time, and none of these fields can be used as a case
     * label in a switch statement, because a case label needs a constant expression. An assignment
     * to any field changes the id that every later reader sees. The fields are also not volatile,
     * so a write made on one thread is not guaranteed to be seen by another thread without
     * synchronization.
     */
    public static int actionBarDivider = 2130968579;
    /**
     * Values here step by exactly one: actionBarDivider is 2130968579 and this field is
     * 2130968580. That run of consecutive values continues through actionProviderClass at
     * 2130968612, which is thirty-three steps after the first field.
     */
    public static int actionBarItemBackground = 2130968580;
    public static int actionBarPopupTheme = 2130968581;
    public static int actionBarSize = 2130968582;
    public static int actionBarSplitStyle = 2130968583;
    public static int actionBarStyle = 2130968584;
    public static int actionBarTabBarStyle = 2130968585;
    public static int actionBarTabStyle = 2130968586;
    public static int actionBarTabTextStyle = 2130968587;
    public static int actionBarTheme = 2130968588;
    public static int actionBarWidgetTheme = 2130968589;
    public static int actionButtonStyle = 2130968590;
    public static int actionDropDownStyle = 2130968591;
    public static int actionLayout = 2130968592;
    public static int actionMenuTextAppearance = 2130968593;
    public static int actionMenuTextColor = 2130968594;
    public static int actionModeBackground = 2130968595;
    public static int actionModeCloseButtonStyle = 2130968596;
    public static int actionModeCloseContentDescription = 2130968597;
    public static int actionModeCloseDrawable = 2130968598;
    public static int actionModeCopyDrawable = 2130968599;
    public static int actionModeCutDrawable = 2130968600;
    public static int actionModeFindDrawable = 2130968601;
    public static int actionModePasteDrawable = 2130968602;
    public static int actionModePopupWindowStyle = 2130968603;
    public static int actionModeSelectAllDrawable = 2130968604;
    public static int actionModeShareDrawable = 2130968605;
    public static int actionModeSplitBackground = 2130968606;
    public static int actionModeStyle = 2130968607;
    public static int actionModeTheme = 2130968608;
    public static int actionModeWebSearchDrawable = 2130968609;
    public static int actionOverflowButtonStyle = 2130968610;
    public static int actionOverflowMenuStyle = 2130968611;
    public static int actionProviderClass = 2130968612;
    /**
     * This value is two above actionProviderClass (2130968614 against 2130968612), so the sequence
     * has gaps. Gaps differ in size; for example, layout at 2130969273 and lineHeight at
     * 2130969359 are 86 apart. An id therefore cannot be derived from a neighbour by adding a
     * fixed offset, and each id must be read from its own field.
     */
    public static int actionViewClass = 2130968614;
    public static int activityChooserViewStyle = 2130968617;
    public static int alertDialogButtonGroupStyle = 2130968624;
    public static int alertDialogCenterButtons = 2130968625;
    public static int alertDialogStyle = 2130968626;
    public static int alertDialogTheme = 2130968627;
    public static int allowStacking = 2130968632;
    public static int alphabeticModifiers = 2130968634;
    public static int arrowHeadLength = 2130968646;
    public static int arrowShaftLength = 2130968647;
    public static int autoCompleteTextViewStyle = 2130968651;
    public static int autoSizeMaxTextSize = 2130968653;
    public static int autoSizeMinTextSize = 2130968654;
    public static int autoSizePresetSizes = 2130968655;
    public static int autoSizeStepGranularity = 2130968656;
    public static int autoSizeTextType = 2130968657;
    public static int background = 2130968660;
    public static int backgroundSplit = 2130968667;
    public static int backgroundStacked = 2130968668;
    /**
     * backgroundTint and backgroundTintMode take the consecutive values 2130968669 and 2130968670.
     * The same adjacency holds for the buttonTint, checkMarkTint, drawableTint, iconTint,
     * thumbTint, tickMarkTint, trackTint and tint pairs further down, where each ...TintMode or
     * tintMode value is one above its partner.
     */
    public static int backgroundTint = 2130968669;
    public static int backgroundTintMode = 2130968670;
    public static int barLength = 2130968688;
    public static int borderlessButtonStyle = 2130968708;
    public static int buttonBarButtonStyle = 2130968727;
    public static int buttonBarNegativeButtonStyle = 2130968728;
    public static int buttonBarNeutralButtonStyle = 2130968729;
    public static int buttonBarPositiveButtonStyle = 2130968730;
    public static int buttonBarStyle = 2130968731;
    public static int buttonCompat = 2130968732;
    public static int buttonGravity = 2130968733;
    public static int buttonIconDimen = 2130968735;
    public static int buttonPanelSideLayout = 2130968738;
    public static int buttonStyle = 2130968740;
    public static int buttonStyleSmall = 2130968741;
    public static int buttonTint = 2130968742;
    public static int buttonTintMode = 2130968743;
    /**
     * checkMarkCompat sorts before checkboxStyle because the ordering is case-sensitive and
     * uppercase M precedes lowercase b. The values follow the same order: 2130968766 to 2130968768
     * for the three checkMark fields, then 2130968769 for checkboxStyle.
     */
    public static int checkMarkCompat = 2130968766;
    public static int checkMarkTint = 2130968767;
    public static int checkMarkTintMode = 2130968768;
    public static int checkboxStyle = 2130968769;
    public static int checkedTextViewStyle = 2130968780;
    public static int closeIcon = 2130968816;
    public static int closeItemLayout = 2130968823;
    public static int collapseContentDescription = 2130968824;
    public static int collapseIcon = 2130968825;
    /**
     * color and colorAccent are separate ids, 2130968835 and 2130968836. A name that is a prefix
     * of another name still refers to its own distinct value.
     */
    public static int color = 2130968835;
    public static int colorAccent = 2130968836;
    public static int colorBackgroundFloating = 2130968837;
    public static int colorButtonNormal = 2130968838;
    public static int colorControlActivated = 2130968840;
    public static int colorControlHighlight = 2130968841;
    public static int colorControlNormal = 2130968842;
    public static int colorError = 2130968843;
    public static int colorPrimary = 2130968868;
    public static int colorPrimaryDark = 2130968870;
    public static int colorSwitchThumbNormal = 2130968892;
    public static int commitIcon = 2130968913;
    public static int contentDescription = 2130968923;
    public static int contentInsetEnd = 2130968924;
    public static int contentInsetEndWithActions = 2130968925;
    public static int contentInsetLeft = 2130968926;
    public static int contentInsetRight = 2130968927;
    public static int contentInsetStart = 2130968928;
    public static int contentInsetStartWithNavigation = 2130968929;
    public static int controlBackground = 2130968939;
    public static int customNavigationLayout = 2130968970;
    public static int defaultQueryHint = 2130968983;
    public static int dialogCornerRadius = 2130968992;
    public static int dialogPreferredPadding = 2130968997;
    public static int dialogTheme = 2130968998;
    public static int displayOptions = 2130969001;
    public static int divider = 2130969002;
    public static int dividerHorizontal = 2130969004;
    public static int dividerPadding = 2130969007;
    public static int dividerVertical = 2130969009;
    public static int drawableBottomCompat = 2130969014;
    public static int drawableEndCompat = 2130969015;
    public static int drawableLeftCompat = 2130969016;
    public static int drawableRightCompat = 2130969017;
    public static int drawableSize = 2130969018;
    public static int drawableStartCompat = 2130969019;
    public static int drawableTint = 2130969020;
    public static int drawableTintMode = 2130969021;
    public static int drawableTopCompat = 2130969022;
    public static int drawerArrowStyle = 2130969023;
    /**
     * dropDownListViewStyle and dropdownListPreferredItemHeight differ in the case of a single
     * letter, yet they are distinct ids, 2130969027 and 2130969028. Using one in place of the
     * other still compiles but yields the wrong id.
     */
    public static int dropDownListViewStyle = 2130969027;
    public static int dropdownListPreferredItemHeight = 2130969028;
    public static int editTextBackground = 2130969032;
    public static int editTextColor = 2130969033;
    public static int editTextStyle = 2130969035;
    public static int elevation = 2130969036;
    public static int emojiCompatEnabled = 2130969040;
    public static int expandActivityOverflowButtonDrawable = 2130969069;
    public static int firstBaselineToTopHeight = 2130969104;
    public static int fontFamily = 2130969140;
    public static int fontVariationSettings = 2130969150;
    public static int gapBetweenBars = 2130969157;
    public static int goIcon = 2130969159;
    public static int height = 2130969176;
    public static int hideOnContentScroll = 2130969184;
    public static int homeAsUpIndicator = 2130969190;
    public static int homeLayout = 2130969191;
    public static int icon = 2130969196;
    public static int iconTint = 2130969203;
    public static int iconTintMode = 2130969204;
    public static int iconifiedByDefault = 2130969205;
    public static int imageButtonStyle = 2130969210;
    public static int indeterminateProgressStyle = 2130969216;
    public static int initialActivityCount = 2130969223;
    public static int isLightTheme = 2130969226;
    public static int itemPadding = 2130969241;
    public static int lastBaselineToBottomHeight = 2130969270;
    public static int layout = 2130969273;
    public static int lineHeight = 2130969359;
    public static int listChoiceBackgroundIndicator = 2130969362;
    public static int listChoiceIndicatorMultipleAnimated = 2130969363;
    public static int listChoiceIndicatorSingleAnimated = 2130969364;
    public static int listDividerAlertDialog = 2130969365;
    public static int listItemLayout = 2130969366;
    public static int listLayout = 2130969367;
    public static int listMenuViewStyle = 2130969368;
    public static int listPopupWindowStyle = 2130969369;
    public static int listPreferredItemHeight = 2130969370;
    public static int listPreferredItemHeightLarge = 2130969371;
    public static int listPreferredItemHeightSmall = 2130969372;
    public static int listPreferredItemPaddingEnd = 2130969373;
    public static int listPreferredItemPaddingLeft = 2130969374;
    public static int listPreferredItemPaddingRight = 2130969375;
    public static int listPreferredItemPaddingStart = 2130969376;
    public static int logo = 2130969377;
    public static int logoDescription = 2130969379;
    public static int maxButtonHeight = 2130969434;
    public static int measureWithLargestChild = 2130969442;
    public static int menu = 2130969443;
    public static int multiChoiceItemLayout = 2130969506;
    public static int navigationContentDescription = 2130969508;
    public static int navigationIcon = 2130969509;
    public static int navigationMode = 2130969511;
    public static int numericModifiers = 2130969520;
    public static int overlapAnchor = 2130969532;
    public static int paddingBottomNoButtons = 2130969534;
    public static int paddingEnd = 2130969536;
    public static int paddingStart = 2130969539;
    public static int paddingTopNoTitle = 2130969541;
    public static int panelBackground = 2130969543;
    public static int panelMenuListTheme = 2130969544;
    public static int panelMenuListWidth = 2130969545;
    public static int popupMenuStyle = 2130969572;
    public static int popupTheme = 2130969573;
    public static int popupWindowStyle = 2130969574;
    public static int preserveIconSpacing = 2130969589;
    public static int progressBarPadding = 2130969592;
    public static int progressBarStyle = 2130969593;
    public static int queryBackground = 2130969597;
    public static int queryHint = 2130969598;
    public static int radioButtonStyle = 2130969600;
    public static int ratingBarStyle = 2130969602;
    public static int ratingBarStyleIndicator = 2130969603;
    public static int ratingBarStyleSmall = 2130969604;
    public static int searchHintIcon = 2130969630;
    public static int searchIcon = 2130969631;
    public static int searchViewStyle = 2130969633;
    public static int seekBarStyle = 2130969638;
    public static int selectableItemBackground = 2130969640;
    public static int selectableItemBackgroundBorderless = 2130969641;
    public static int showAsAction = 2130969660;
    public static int showDividers = 2130969662;
    public static int showText = 2130969667;
    public static int showTitle = 2130969668;
    public static int singleChoiceItemLayout = 2130969679;
    public static int spinBars = 2130969689;
    public static int spinnerDropDownItemStyle = 2130969690;
    public static int spinnerStyle = 2130969691;
    public static int splitTrack = 2130969696;
    public static int srcCompat = 2130969702;
    public static int state_above_anchor = 2130969714;
    public static int subMenuArrow = 2130969728;
    public static int submitBackground = 2130969733;
    public static int subtitle = 2130969734;
    public static int subtitleTextAppearance = 2130969736;
    public static int subtitleTextColor = 2130969737;
    public static int subtitleTextStyle = 2130969738;
    public static int suggestionRowLayout = 2130969742;
    public static int switchMinWidth = 2130969746;
    public static int switchPadding = 2130969747;
    public static int switchStyle = 2130969750;
    public static int switchTextAppearance = 2130969751;
    public static int textAllCaps = 2130969788;
    public static int textAppearanceLargePopupMenu = 2130969811;
    public static int textAppearanceListItem = 2130969813;
    public static int textAppearanceListItemSecondary = 2130969814;
    public static int textAppearanceListItemSmall = 2130969815;
    public static int textAppearancePopupMenuHeader = 2130969817;
    public static int textAppearanceSearchResultSubtitle = 2130969818;
    public static int textAppearanceSearchResultTitle = 2130969819;
    public static int textAppearanceSmallPopupMenu = 2130969820;
    public static int textColorAlertDialogListItem = 2130969831;
    public static int textColorSearchUrl = 2130969832;
    public static int textLocale = 2130969843;
    public static int theme = 2130969853;
    public static int thickness = 2130969854;
    public static int thumbTextPadding = 2130969865;
    public static int thumbTint = 2130969866;
    public static int thumbTintMode = 2130969867;
    public static int tickMark = 2130969873;
    public static int tickMarkTint = 2130969874;
    public static int tickMarkTintMode = 2130969875;
    public static int tint = 2130969879;
    public static int tintMode = 2130969880;
    public static int title = 2130969882;
    public static int titleMargin = 2130969886;
    public static int titleMarginBottom = 2130969887;
    public static int titleMarginEnd = 2130969888;
    public static int titleMarginStart = 2130969889;
    public static int titleMarginTop = 2130969890;
    /**
     * titleMargins (2130969891) is distinct from titleMargin (2130969886), although the two names
     * differ only by a trailing letter. It also sorts after titleMarginTop because uppercase T
     * precedes lowercase s.
     */
    public static int titleMargins = 2130969891;
    public static int titleTextAppearance = 2130969893;
    public static int titleTextColor = 2130969894;
    public static int titleTextStyle = 2130969896;
    public static int toolbarNavigationButtonStyle = 2130969899;
    public static int toolbarStyle = 2130969900;
    public static int tooltipForegroundColor = 2130969902;
    public static int tooltipFrameBackground = 2130969903;
    public static int tooltipText = 2130969905;
    public static int track = 2130969910;
    public static int trackTint = 2130969922;
    public static int trackTintMode = 2130969923;
    public static int viewInflaterClass = 2130969946;
    public static int voiceIcon = 2130969952;
    public static int windowActionBar = 2130969961;
    public static int windowActionBarOverlay = 2130969962;
    public static int windowActionModeOverlay = 2130969963;
    public static int windowFixedHeightMajor = 2130969964;
    public static int windowFixedHeightMinor = 2130969965;
    public static int windowFixedWidthMajor = 2130969966;
    public static int windowFixedWidthMinor = 2130969967;
    public static int windowMinWidthMajor = 2130969968;
    public static int windowMinWidthMinor = 2130969969;
    /**
     * This is the largest value in the table. From actionBarDivider at 2130968579 up to
     * 2130969970, the values span 1392 numbers inclusive, but only 273 fields are declared, so
     * most numbers in that span have no field here. Every value stays below Integer.MAX_VALUE,
     * 2147483647, so each one fits in an int without overflow.
     */
    public static int windowNoTitle = 2130969970;
}
