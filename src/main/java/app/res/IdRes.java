/*
 * Holds named integer identifiers in public static fields, so other code can refer to an element
 * by field name instead of by raw number. The values are all distinct and rise strictly from
 * 2131296271 to 2131297173, with gaps between some neighbours. The fields are static but not
 * final, so each read fetches the field at run time rather than using an inlined copy, and an
 * assignment anywhere changes the value that every later reader sees.
 */
package app.res;

/**
 * Being abstract, the class cannot be created with new, so its fields are reached as IdRes.name.
 * Because no field is final, none is a constant expression, so none can serve as a switch case
 * label or as an annotation value.
 */
public abstract class IdRes {
    /**
     * The three aL_ values are consecutive, 2131296271 to 2131296273, but the next field,
     * adLayout, is 2131296332, a jump of 59. Position in the list therefore says nothing about
     * numeric distance, and no identifier here can be reached by adding an offset to another.
     */
    public static int aL_call_to_action = 2131296271;
    public static int aL_description = 2131296272;
    public static int aL_title = 2131296273;
    public static int adLayout = 2131296332;
    public static int adLayoutWrapper = 2131296333;
    public static int alert_dialog_checkbox_component = 2131296338;
    public static int animPlaceholder = 2131296346;
    /**
     * apple_signin_button (2131296351) and sign_in_with_apple_button (2131296993) are separate
     * fields with different values, so a comparison against one never matches the other.
     */
    public static int apple_signin_button = 2131296351;
    public static int back_removal_layout = 2131296361;
    public static int back_removal_slider = 2131296362;
    public static int bitmapPreview = 2131296369;
    public static int bottomToolbar = 2131296372;
    /**
     * Names in this stretch are ordered by character code, where uppercase letters sort before the
     * underscore and the underscore sorts before lowercase letters. That is why btnAddToContacts
     * (2131296383) comes before btn_accept_enhancement (2131296407), and why both blocks come
     * before button_back (2131296475).
     */
    public static int btnAddToContacts = 2131296383;
    public static int btnAdditional = 2131296384;
    public static int btnChooseFromContacts = 2131296385;
    public static int btnCloudTrialInProgress = 2131296386;
    public static int btnFlash = 2131296387;
    public static int btnGoNext = 2131296388;
    /**
     * Each numbered pair is consecutive, for example btnMarkerColor1 2131296389 and
     * btnMarkerColor2 2131296390. Yet btnPenColor1 starts at 2131296394, because btnNewFolder and
     * the two btnNewFrom fields sort between the pairs.
     */
    public static int btnMarkerColor1 = 2131296389;
    public static int btnMarkerColor2 = 2131296390;
    public static int btnNewFolder = 2131296391;
    public static int btnNewFromCamera = 2131296392;
    public static int btnNewFromGallery = 2131296393;
    public static int btnPenColor1 = 2131296394;
    public static int btnPenColor2 = 2131296395;
    public static int btnRegister = 2131296396;
    public static int btnRemoveAds = 2131296397;
    public static int btnRepeat = 2131296398;
    public static int btnSearchExport = 2131296399;
    public static int btnSearchSelect = 2131296400;
    public static int btnSelectFileCancel = 2131296401;
    public static int btnSelectFileOK = 2131296402;
    public static int btnSignIn = 2131296403;
    public static int btnThankYou = 2131296404;
    public static int btnToggleBetweenCameras = 2131296405;
    public static int btnUpgrade = 2131296406;
    public static int btn_accept_enhancement = 2131296407;
    public static int btn_accept_new_eraser = 2131296408;
    public static int btn_accept_new_pen_marker = 2131296409;
    public static int btn_accept_new_text = 2131296410;
    public static int btn_apply_batch_photos = 2131296411;
    public static int btn_black_pen = 2131296412;
    public static int btn_blue_pen = 2131296413;
    /**
     * btn_cancel, btn_cancel1 and btn_cancel2 hold three different values (2131296414, 2131296415,
     * 2131296416). Code that must treat them alike has to test each field in turn.
     */
    public static int btn_cancel = 2131296414;
    public static int btn_cancel1 = 2131296415;
    public static int btn_cancel2 = 2131296416;
    public static int btn_cancel_edit_signature = 2131296417;
    public static int btn_cancel_new_eraser = 2131296418;
    /**
     * The _2 suffix gives a separate identifier one above its base: 2131296419 for
     * btn_cancel_new_text and 2131296420 for btn_cancel_new_text_2. The same holds for the
     * pen-thickness pairs, 2131296425/2131296426 and 2131296434/2131296435.
     */
    public static int btn_cancel_new_text = 2131296419;
    public static int btn_cancel_new_text_2 = 2131296420;
    public static int btn_cancel_pen_marker = 2131296421;
    public static int btn_cancel_selection = 2131296422;
    public static int btn_crop = 2131296423;
    public static int btn_decrease_font = 2131296424;
    public static int btn_decrease_pen_thickness = 2131296425;
    public static int btn_decrease_pen_thickness_2 = 2131296426;
    public static int btn_decrease_signature = 2131296427;
    public static int btn_delete_selected = 2131296428;
    public static int btn_delete_signature = 2131296429;
    public static int btn_format_a4 = 2131296430;
    public static int btn_format_letter = 2131296431;
    public static int btn_green_marker = 2131296432;
    public static int btn_increase_font = 2131296433;
    public static int btn_increase_pen_thickness = 2131296434;
    public static int btn_increase_pen_thickness_2 = 2131296435;
    public static int btn_increase_signature = 2131296436;
    public static int btn_insert_image = 2131296437;
    public static int btn_paper_color = 2131296438;
    public static int btn_paper_format = 2131296439;
    public static int btn_paper_type_color = 2131296440;
    public static int btn_paper_type_grayscale = 2131296441;
    public static int btn_paper_type_text = 2131296442;
    public static int btn_pink_marker = 2131296443;
    public static int btn_red_pen = 2131296444;
    public static int btn_rotate_left = 2131296445;
    public static int btn_rotate_right = 2131296446;
    /**
     * Three toolbars carry parallel back buttons with unrelated values:
     * btn_select_move_toolbar_back 2131296448, btn_selected_toolbar_back 2131296452 and
     * btn_toolbar_back 2131296464. A check for one of these values does not catch the others.
     */
    public static int btn_select_move_toolbar_add_text = 2131296447;
    public static int btn_select_move_toolbar_back = 2131296448;
    public static int btn_select_move_toolbar_erasebg = 2131296449;
    public static int btn_select_move_toolbar_output = 2131296450;
    public static int btn_select_move_toolbar_signature = 2131296451;
    public static int btn_selected_toolbar_back = 2131296452;
    public static int btn_selected_toolbar_delete = 2131296453;
    public static int btn_selected_toolbar_edit = 2131296454;
    public static int btn_show_font_settings = 2131296455;
    public static int btn_show_signature_settings = 2131296456;
    public static int btn_signature_gallery = 2131296457;
    public static int btn_signature_sign = 2131296458;
    public static int btn_signature_snap = 2131296459;
    public static int btn_switch_to_batch_mode = 2131296460;
    public static int btn_switch_to_single_mode = 2131296461;
    public static int btn_text_input_ok = 2131296462;
    public static int btn_toolbar_add_text = 2131296463;
    public static int btn_toolbar_back = 2131296464;
    public static int btn_toolbar_erasebg = 2131296465;
    public static int btn_toolbar_font_decrease = 2131296466;
    public static int btn_toolbar_font_increase = 2131296467;
    public static int btn_toolbar_ok = 2131296468;
    public static int btn_toolbar_output = 2131296469;
    public static int btn_toolbar_settings = 2131296470;
    public static int btn_toolbar_signature = 2131296471;
    public static int btn_yellow_marker = 2131296472;
    public static int button_back = 2131296475;
    public static int button_take_photo = 2131296476;
    public static int button_toggle_grid = 2131296477;
    public static int button_zoom_in = 2131296478;
    public static int button_zoom_out = 2131296479;
    /**
     * cameraButtonLayout through camera_custom_draw run from 2131296482 to 2131296487 without a
     * gap.
     */
    public static int cameraButtonLayout = 2131296482;
    public static int cameraPreview = 2131296483;
    public static int cameraPreviewSwitcher = 2131296484;
    public static int cameraZoomLayout = 2131296485;
    public static int cameraZoomStatus = 2131296486;
    public static int camera_custom_draw = 2131296487;
    public static int chkSelected = 2131296501;
    public static int cloud_status_button = 2131296509;
    public static int cloud_status_flipper = 2131296510;
    public static int colorpicker_cursor = 2131296512;
    public static int colorpicker_state = 2131296513;
    public static int colorpicker_target = 2131296514;
    public static int colorpicker_viewContainer = 2131296515;
    public static int colorpicker_viewHue = 2131296516;
    public static int colorpicker_viewSatBri = 2131296517;
    public static int colorpicker_warnaBaru = 2131296518;
    public static int colorpicker_warnaLama = 2131296519;
    public static int contactImage = 2131296536;
    public static int contactName = 2131296537;
    public static int contactNumber = 2131296538;
    public static int content_frame = 2131296542;
    public static int coordinator = 2131296546;
    public static int cpLinearLayout = 2131296549;
    public static int cpMarkerColors = 2131296550;
    public static int cpPenColors = 2131296551;
    public static int deleteContact = 2131296563;
    public static int dialogScrollView = 2131296571;
    /**
     * The seven drawer_ fields take every value from 2131296589 to 2131296595.
     */
    public static int drawer_about = 2131296589;
    public static int drawer_delete_account = 2131296590;
    public static int drawer_layout = 2131296591;
    public static int drawer_preferences = 2131296592;
    public static int drawer_rate = 2131296593;
    public static int drawer_settings = 2131296594;
    public static int drawer_upgrade = 2131296595;
    public static int dvLibrary = 2131296600;
    public static int editView = 2131296608;
    public static int etSpeedSaveName = 2131296620;
    public static int et_text_input = 2131296621;
    public static int et_text_properties_size = 2131296622;
    public static int facebook_signin_button = 2131296626;
    public static int floatingActionButton = 2131296640;
    public static int focus_view = 2131296641;
    public static int font_monospace = 2131296642;
    public static int font_sansserif = 2131296643;
    public static int font_serif = 2131296644;
    public static int formatLayout = 2131296646;
    public static int google_signin_button = 2131296653;
    public static int gvLibrary = 2131296659;
    public static int ibNextPage = 2131296669;
    public static int ibPrevPage = 2131296670;
    public static int ib_text_properties_color = 2131296671;
    public static int indCloudNosync = 2131296683;
    public static int indCloudQueue = 2131296684;
    public static int input_text_box = 2131296688;
    public static int introAnimPager = 2131296689;
    public static int itemBorder = 2131296694;
    public static int ivBackground = 2131296696;
    public static int ivBackgroundFolder = 2131296697;
    public static int ivBackgroundFolderDropBox = 2131296698;
    public static int ivBackgroundFolderGoogleDrive = 2131296699;
    public static int ivCheckBox_Background = 2131296700;
    public static int ivClickable = 2131296701;
    public static int ivOrganizePages = 2131296702;
    public static int iv_background_normal = 2131296703;
    public static int iv_background_with_bug_fix = 2131296704;
    public static int iv_signature_preview = 2131296705;
    public static int labelBackground = 2131296708;
    public static int layout_root = 2131296712;
    public static int lblAdjustingImage = 2131296713;
    public static int lblDateTime = 2131296714;
    public static int lblFilesCount = 2131296715;
    public static int lblSelected = 2131296716;
    public static int lblTitle = 2131296717;
    public static int llAboutMain = 2131296727;
    public static int llGalleryTemplates = 2131296728;
    public static int llOrSignIn = 2131296729;
    public static int llRemoveAds = 2131296730;
    public static int llShareButtons = 2131296731;
    public static int llUpgradeCloud = 2131296732;
    public static int ll_toolbar = 2131296733;
    public static int lvContacts = 2131296736;
    public static int lvList = 2131296737;
    public static int mainAnimBack = 2131296739;
    public static int mainFlipper = 2131296740;
    public static int mainLinearLayout = 2131296741;
    /**
     * The 31 fields from menuAccept to menu_upload_to_cloud take every value from 2131296768 to
     * 2131296798 with none skipped. The camelCase names again sort ahead of the menu_ ones.
     */
    public static int menuAccept = 2131296768;
    public static int menuBackLinearLayout = 2131296769;
    public static int menuScrollView = 2131296770;
    public static int menuUndo = 2131296771;
    public static int menu_add_from_camera = 2131296772;
    public static int menu_add_from_gallery = 2131296773;
    public static int menu_add_new_folder = 2131296774;
    public static int menu_clear_selection = 2131296775;
    public static int menu_cloud = 2131296776;
    public static int menu_copy = 2131296777;
    public static int menu_cut = 2131296778;
    public static int menu_delete = 2131296779;
    public static int menu_delete_local_copy = 2131296780;
    public static int menu_download_from_cloud = 2131296781;
    public static int menu_duplicate = 2131296782;
    public static int menu_email = 2131296783;
    public static int menu_fax = 2131296784;
    public static int menu_ocr = 2131296785;
    /**
     * menu_overflow here (2131296786) shares its name with LayoutRes.menu_overflow (2131492976).
     * Only the class qualifier decides which one a reference means, so statically importing both
     * would make the bare name ambiguous at any use.
     */
    public static int menu_overflow = 2131296786;
    public static int menu_overflow_button = 2131296787;
    public static int menu_paste = 2131296788;
    public static int menu_print = 2131296789;
    public static int menu_rename = 2131296790;
    public static int menu_search = 2131296791;
    public static int menu_search_item = 2131296792;
    public static int menu_select_all = 2131296793;
    public static int menu_send_fav_email = 2131296794;
    public static int menu_settings = 2131296795;
    public static int menu_share = 2131296796;
    public static int menu_sort_by = 2131296797;
    public static int menu_upload_to_cloud = 2131296798;
    public static int microsoft_signin_button = 2131296800;
    /**
     * The mnShare group (2131296807 to 2131296810) has different values from shareEmail, shareFax
     * and sharePrint further down (2131296980, 2131296981, 2131296984). Code matching on one set
     * does not match the other.
     */
    public static int mnCrop = 2131296803;
    public static int mnOrganizePages = 2131296804;
    public static int mnPageText = 2131296805;
    public static int mnSaveFile = 2131296806;
    public static int mnShare = 2131296807;
    public static int mnShareEmail = 2131296808;
    public static int mnShareFax = 2131296809;
    public static int mnSharePrint = 2131296810;
    public static int mn_export = 2131296811;
    public static int mn_mode_add = 2131296812;
    public static int mn_mode_select = 2131296813;
    /**
     * nav_gdrive_folder is 2131296848 and nav_local_folder is 2131296850, so this block has a
     * one-value gap; no field in the class holds 2131296849.
     */
    public static int nav_dropbox_folder = 2131296846;
    public static int nav_folder_location = 2131296847;
    public static int nav_gdrive_folder = 2131296848;
    public static int nav_local_folder = 2131296850;
    public static int nav_login = 2131296851;
    public static int nav_menu_actions = 2131296852;
    public static int nav_view = 2131296853;
    public static int ocrTextView = 2131296873;
    /**
     * page1Circle to page3Circle hold 2131296900, 2131296901 and 2131296902, consecutive and in
     * the order of their digits. Still, no method here turns a page number into one of these
     * fields, so that mapping has to be written out explicitly.
     */
    public static int page1Circle = 2131296900;
    public static int page2Circle = 2131296901;
    public static int page3Circle = 2131296902;
    public static int pasteFromClipboard = 2131296909;
    public static int pb_progress = 2131296912;
    public static int pgConverting = 2131296915;
    public static int pgMain = 2131296916;
    /**
     * progressBar, progressBar3 and progressBar4 are 2131296925, 2131296926 and 2131296927, so the
     * digit in a name does not match the value's offset from progressBar.
     */
    public static int progressBar = 2131296925;
    public static int progressBar3 = 2131296926;
    public static int progressBar4 = 2131296927;
    public static int progressBarAuthorizing = 2131296928;
    public static int rb_text_properties_bold = 2131296935;
    public static int rb_text_properties_italic = 2131296936;
    public static int rlContent = 2131296945;
    public static int rlMain = 2131296946;
    public static int rvIndicators = 2131296950;
    public static int rvSelected = 2131296951;
    public static int scrollView = 2131296960;
    public static int separatorWhatsnew = 2131296977;
    public static int separator_line = 2131296978;
    public static int separator_line_upper = 2131296979;
    public static int shareEmail = 2131296980;
    public static int shareFax = 2131296981;
    public static int shareGallery = 2131296982;
    public static int shareOpen = 2131296983;
    public static int sharePrint = 2131296984;
    public static int shareUpload = 2131296985;
    public static int sign_in_with_apple_button = 2131296993;
    public static int slider_separator = 2131296998;
    /**
     * Values jump here from 2131296998 to 2131297012, a gap of 14, and every field after this
     * point stays above it.
     */
    public static int spnCountry = 2131297012;
    public static int spnSpeedFax = 2131297013;
    public static int statusBar = 2131297028;
    public static int statusBarLayout = 2131297029;
    /**
     * text1 and text2 (2131297053, 2131297054) and txt1 to txt3 (2131297114 to 2131297116) are
     * five unrelated identifiers despite their similar names.
     */
    public static int text1 = 2131297053;
    public static int text2 = 2131297054;
    public static int text_input_bar = 2131297061;
    public static int text_select_move_toolbar = 2131297065;
    public static int text_selected_toolbar = 2131297066;
    public static int text_toolbar = 2131297067;
    public static int titleView = 2131297077;
    public static int toolbarFlipper = 2131297080;
    public static int toolbar_search_mode = 2131297081;
    public static int toolbar_select_file = 2131297082;
    /**
     * toolbar_top (2131297083), topToolbar (2131297086), topToolbarFB (2131297087) and
     * topToolbarNew (2131297088) are four distinct values, so each must be named exactly.
     */
    public static int toolbar_top = 2131297083;
    public static int topToolbar = 2131297086;
    public static int topToolbarFB = 2131297087;
    public static int topToolbarNew = 2131297088;
    public static int tvAboutMessage = 2131297101;
    public static int tvAboutTitle = 2131297102;
    public static int tvCostTokens = 2131297103;
    public static int tvMessage = 2131297104;
    public static int tvNoPages = 2131297105;
    public static int tvPhoneCountryCode = 2131297106;
    public static int tvReviewLink = 2131297107;
    public static int tvSaveSpeedFax = 2131297108;
    public static int tvTotalTokens = 2131297109;
    public static int tv_text_properties_color = 2131297110;
    public static int tv_text_properties_font = 2131297111;
    public static int tv_text_properties_selected_font = 2131297112;
    public static int tv_text_properties_size = 2131297113;
    public static int txt1 = 2131297114;
    public static int txt2 = 2131297115;
    public static int txt3 = 2131297116;
    public static int txtConfirmPassword = 2131297117;
    public static int txtDescription = 2131297118;
    public static int txtFaxNo = 2131297119;
    public static int txtHeaderGallery = 2131297120;
    public static int txtHeaderNotes = 2131297121;
    public static int txtHeaderOriginal = 2131297122;
    public static int txtLoggedUserName = 2131297123;
    public static int txtLoginBody = 2131297124;
    public static int txtMovingFiles = 2131297127;
    public static int txtNoDocuments = 2131297128;
    public static int txtOrRegisterAccountWithUs = 2131297129;
    public static int txtPassword = 2131297132;
    public static int txtRegisterPassword = 2131297135;
    public static int txtRegisterResult = 2131297136;
    public static int txtRegisterUsername = 2131297137;
    public static int txtSearch = 2131297138;
    public static int txtStatus = 2131297141;
    public static int txtTitle = 2131297142;
    public static int txtUsername = 2131297143;
    public static int txtWhatsnew = 2131297144;
    public static int txt_cropping_photo = 2131297145;
    public static int txt_front_camera_only = 2131297146;
    public static int txt_loading_crop = 2131297147;
    public static int txt_processing_photo = 2131297148;
    public static int v_draw_signature = 2131297155;
    /**
     * This field sits after v_draw_signature rather than among the e names, yet its value
     * 2131297156 is one above that of v_draw_signature, so the numeric order still holds.
     */
    public static int evvonix_signin_button = 2131297156;
    public static int vfBottom = 2131297160;
    public static int vfMain = 2131297161;
    public static int viewGrayOverlay = 2131297162;
    public static int viewSwitcher = 2131297163;
    public static int view_shadow = 2131297165;
    /**
     * webview carries the largest value in the class, 2131297173.
     */
    public static int webview = 2131297173;
}
