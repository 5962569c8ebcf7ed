/*
 * Maps text-entry names to fixed int values. Every field is public, static and non-final, and the
 * class has no methods or other behaviour. The values rise strictly in declaration order from
 * 2131886107 to 2131887287, so no two fields share a value and each int read from a field matches
 * exactly one name here. The class is abstract and declares no constructor, so it cannot be
 * created with new; callers reach it only through its static fields. Each field gets its value
 * from its initializer when the class is first initialized, and no call order is needed before
 * reading one.
 */
package app.res;

/**
 * String resource identifiers.
 */
public abstract class StringResources {

/**
 * This is the lowest value in the class. The last field holds 2131887287, so the values span
 * 2131887287 - 2131886107 = 1180, which covers 1181 integers from first to last. The 898 fields
 * use 898 of them, and 283 values in between belong to no field here. Because any difference
 * between two of these values is at most 1180, subtracting one field's value from another's cannot
 * overflow an int.
 */
public static int about_app_version = 2131886107;
/**
 * Like every field in this class, this one is not final, so its initializer is not a compile-time
 * constant. It cannot be used as a case label in a switch statement. Other classes read the
 * field's current value at run time; the compiler does not copy 2131886108 into their code. An
 * assignment to the field from anywhere changes what every later reader sees.
 */
public static int about_privacy_policy = 2131886108;
public static int about_review_link = 2131886109;
public static int about_review_text_link = 2131886110;
public static int about_share_link_facebook = 2131886111;
public static int about_share_link_gplus = 2131886112;
public static int about_share_link_newsletter = 2131886113;
public static int about_share_link_twitter = 2131886114;
public static int about_text = 2131886115;
public static int about_title = 2131886116;
/**
 * The name starts the add_ group, but its value still comes directly after about_title's
 * 2131886116. The fields are laid out by value first, and the name groups sit inside that single
 * rising sequence.
 */
public static int add_mode = 2131886117;
public static int add_new = 2131886118;
public static int add_new_document = 2131886119;
public static int add_new_ellipsis = 2131886120;
public static int add_new_folder = 2131886121;
public static int add_new_from_camera_nowrap = 2131886122;
public static int add_new_from_gallery_nowrap = 2131886123;
public static int add_signature = 2131886124;
public static int add_signature_pen_marker = 2131886125;
public static int add_text = 2131886126;
public static int adjusting_image = 2131886127;
/**
 * The 22 fields from about_app_version through this one hold every value from 2131886107 to
 * 2131886128, with none skipped. So a field cannot be inserted anywhere in this run without
 * breaking the strictly rising order, unless its neighbours' values change too.
 */
public static int already_uploading = 2131886128;
/**
 * The value jumps from 2131886128 to 2131886132, so 2131886129, 2131886130 and 2131886131 belong
 * to no field here. A new field placed between already_uploading and this one can take any of
 * those three values and the order still rises.
 */
public static int anim2_next = 2131886132;
public static int anim2_slide1_text1 = 2131886133;
public static int anim2_slide1_text2 = 2131886134;
public static int anim2_slide1_text3 = 2131886135;
/**
 * These names sort after the anim2_slide1_text fields because "welcome" follows "_text" in
 * character order. Their values 2131886136 to 2131886139 continue directly from 2131886135, so
 * this name order and the value order agree here.
 */
public static int anim2_slide1welcome_text1 = 2131886136;
public static int anim2_slide1welcome_text2 = 2131886137;
public static int anim2_slide1welcome_text3 = 2131886138;
public static int anim2_slide1welcome_text4 = 2131886139;
public static int anim2_slide2_text1 = 2131886140;
public static int anim2_slide2_text2 = 2131886141;
public static int anim2_slide2_text3 = 2131886142;
public static int anim2_slide3_text1 = 2131886143;
public static int anim2_slide3_text2 = 2131886144;
public static int anim2_slide3_text3 = 2131886145;
public static int anim2_thank_you = 2131886146;
public static int anim2_whatsnew = 2131886147;
public static int anim2_whatsnew_also = 2131886148;
public static int anim2_with_scanwritr_you_can = 2131886149;
public static int anim_fill_out = 2131886150;
public static int anim_name = 2131886151;
public static int anim_name_ann = 2131886152;
public static int anim_scan_import = 2131886153;
public static int anim_start = 2131886154;
public static int anim_store_share_convert_more = 2131886155;
public static int anim_thank_you = 2131886156;
/**
 * The previous field holds 2131886156, so 2131886157 is skipped and this field takes 2131886158. A
 * single unused value like this is the smallest kind of gap in the class and leaves room for
 * exactly one more field between the two names.
 */
public static int app_name = 2131886158;
public static int app_network = 2131886159;
/**
 * The value moves from app_network's 2131886159 to 2131886162, leaving 2131886160 and 2131886161
 * with no field. The next four fields up to bold then climb by one each, ending at 2131886166.
 */
public static int apply = 2131886162;
public static int back = 2131886163;
public static int bitmap_preview = 2131886164;
public static int bluetooth = 2131886165;
public static int bold = 2131886166;
/**
 * Twelve values, 2131886167 through 2131886178, lie unused between bold and this field. The count
 * comes from 2131886179 - 2131886166 - 1 = 12.
 */
public static int button_crop = 2131886179;
public static int button_take_photo = 2131886180;
/**
 * The value goes from 2131886180 to 2131886188, so seven values, 2131886181 to 2131886187, have no
 * field. The six camera_ fields then run without a break from 2131886188 to 2131886193.
 */
public static int camera_accept_documents_plural = 2131886188;
public static int camera_accept_documents_single = 2131886189;
public static int camera_batch_processing_photo = 2131886190;
public static int camera_batch_processing_photos = 2131886191;
public static int camera_turn_on_batch_mode = 2131886192;
public static int camera_turn_on_single_mode = 2131886193;
public static int cancel = 2131886194;
public static int cancel_move = 2131886195;
public static int cancel_recrop_message = 2131886196;
public static int cancel_recrop_title = 2131886197;
public static int canceled = 2131886198;
public static int change_color = 2131886199;
public static int change_grid_preview = 2131886200;
/**
 * The value skips from change_grid_preview's 2131886200 to 2131886204, so three values (2131886201
 * to 2131886203) belong to no field here.
 */
public static int choose_language = 2131886204;
public static int choose_source = 2131886205;
public static int circle = 2131886206;
public static int clear = 2131886207;
public static int clear_selection = 2131886208;
/**
 * The value 2131886209 is unused: clear_selection holds 2131886208 and this field holds
 * 2131886210.
 */
public static int close = 2131886210;
public static int cloud_download = 2131886211;
public static int cloud_mobile_data_connection = 2131886212;
public static int cloud_mobile_data_connection_allow = 2131886213;
public static int cloud_mobile_data_do_not_allow = 2131886214;
public static int cloud_newer = 2131886215;
public static int cloud_not_configured = 2131886216;
public static int cloud_older = 2131886217;
public static int cloud_refresh = 2131886218;
public static int cloud_remove_local = 2131886219;
public static int cloud_status = 2131886220;
public static int cloud_storage = 2131886221;
public static int cloud_upload = 2131886222;
public static int cloud_was_removed = 2131886223;
public static int color = 2131886224;
public static int color_size = 2131886225;
/**
 * This begins a run of eleven fields whose names start with com_. They take the consecutive values
 * 2131886226 through 2131886236: eleven fields and 2131886236 - 2131886226 + 1 = 11 values. Their
 * names keep underscores where a dotted name would have dots, and must be referenced exactly as
 * spelled.
 */
public static int com_evvonix_scanwritr_AccountSettingsActivity = 2131886226;
public static int com_evvonix_scanwritr_DocumentConvertActivity = 2131886227;
public static int com_evvonix_scanwritr_DocumentCropActivity = 2131886228;
public static int com_evvonix_scanwritr_DocumentEditActivity = 2131886229;
public static int com_evvonix_scanwritr_DocumentEnhanceActivity = 2131886230;
public static int com_evvonix_scanwritr_DocumentFaxItActivity = 2131886231;
public static int com_evvonix_scanwritr_DocumentSnapActivity = 2131886232;
public static int com_evvonix_scanwritr_NewSignatureActivity = 2131886233;
public static int com_evvonix_scanwritr_ScanWritrMain = 2131886234;
public static int com_evvonix_scanwritr_SettingsActivity = 2131886235;
public static int com_evvonix_scanwritr_TextPropertiesActivity = 2131886236;
/**
 * This is the second-largest gap in the class. The previous field holds 2131886236 and this one
 * holds 2131886278, so 2131886278 - 2131886236 - 1 = 41 values, from 2131886237 to 2131886277,
 * have no field.
 */
public static int confirm_delete_1_file = 2131886278;
public static int confirm_delete_cloud_copy = 2131886279;
public static int confirm_delete_more_files = 2131886280;
public static int confirm_delete_no_backup_warning = 2131886281;
public static int confirm_delete_no_cloud_copy_warning = 2131886282;
public static int confirm_delete_no_offline_copy_warning = 2131886283;
public static int confirm_delete_one_or_more_files = 2131886284;
/**
 * The page and pages variants sit on adjacent values, 2131886285 and 2131886286. So the singular
 * and plural names here differ by exactly one in their ints, as the duplicate_page and
 * duplicate_pages pair does further down.
 */
public static int confirm_delete_page = 2131886285;
public static int confirm_delete_pages = 2131886286;
public static int confirm_duplicate_1_file = 2131886287;
public static int confirm_duplicate_more_files = 2131886288;
public static int confirm_duplicate_one_or_more_files = 2131886289;
public static int connected_to_dropbox_as = 2131886290;
public static int connected_to_gdrive_as = 2131886291;
public static int continue_agree = 2131886292;
public static int continue_trial = 2131886293;
public static int convert = 2131886294;
public static int convert_error = 2131886295;
public static int convert_error_download = 2131886296;
public static int convert_ws_unavailable = 2131886297;
public static int converting_document = 2131886298;
public static int copy_and_download = 2131886300;
public static int created_file = 2131886302;
public static int crop_and_enhance = 2131886303;
public static int crop_new_document = 2131886304;
public static int cropping_photo = 2131886305;
public static int decrease_pen_thickness = 2131886306;
public static int delete = 2131886307;
public static int delete_document = 2131886308;
public static int delete_document_message = 2131886309;
public static int delete_failed = 2131886310;
public static int deleting_files = 2131886311;
/**
 * The value 2131886312 is unused. deleting_files holds 2131886311, and the dialog_touchsign_ pair
 * takes 2131886313 and 2131886314.
 */
public static int dialog_touchsign_caption = 2131886313;
public static int dialog_touchsign_title = 2131886314;
public static int discard_document_message = 2131886315;
public static int discard_document_title = 2131886316;
public static int document_name = 2131886317;
public static int document_type_none = 2131886318;
public static int download = 2131886319;
public static int download_files_first = 2131886320;
public static int download_first = 2131886321;
public static int download_from_cloud = 2131886322;
public static int downloading_dropbox = 2131886323;
public static int downloading_files = 2131886324;
public static int downloading_gdrive = 2131886325;
public static int downloading_pages = 2131886326;
public static int dropbox_app_key = 2131886327;
public static int dropbox_error = 2131886328;
public static int duplicate = 2131886329;
public static int duplicate_page = 2131886330;
public static int duplicate_pages = 2131886331;
public static int edit = 2131886332;
public static int edit_add_new = 2131886333;
public static int edit_delete_or_edit = 2131886334;
public static int edit_modify_text_properties = 2131886335;
public static int email = 2131886336;
public static int email_subject = 2131886337;
public static int email_text = 2131886338;
public static int empty_document = 2131886339;
public static int empty_folder = 2131886340;
public static int enhance_less = 2131886341;
public static int enhance_more = 2131886342;
public static int enhancing_image = 2131886343;
public static int erase_background = 2131886344;
public static int eraser_mode = 2131886345;
/**
 * The value jumps by two here: eraser_mode is 2131886345 and this field is 2131886347, so
 * 2131886346 has no field.
 */
public static int error_camera_problem = 2131886347;
public static int error_cannot_crop = 2131886348;
public static int error_copy = 2131886349;
public static int error_copy_move = 2131886350;
public static int error_could_not_add_signature = 2131886351;
public static int error_could_not_create_signature = 2131886352;
public static int error_could_not_delete = 2131886353;
public static int error_could_not_duplicate = 2131886354;
public static int error_could_not_rename = 2131886355;
public static int error_could_not_reprocess = 2131886356;
public static int error_could_not_share = 2131886357;
public static int error_create_swrd = 2131886358;
public static int error_crop_too_small = 2131886359;
public static int error_extract_swrd = 2131886360;
public static int error_file_open = 2131886361;
/**
 * The value 2131886362 belongs to no field. error_file_open holds 2131886361, and the value
 * resumes at 2131886363.
 */
public static int error_no_cloud_print = 2131886363;
public static int error_no_write_permission = 2131886364;
public static int error_open_file = 2131886365;
public static int error_open_folder = 2131886366;
public static int error_save_file = 2131886367;
public static int error_save_swrd = 2131886368;
public static int error_title_ocr = 2131886369;
public static int error_title_permissions = 2131886370;
public static int error_unable_to_open_document = 2131886371;
public static int error_unable_to_open_image = 2131886372;
public static int example_fax_number_no = 2131886373;
public static int example_fax_number_text = 2131886374;
public static int exit = 2131886375;
/**
 * The gap between exit (2131886375) and this field (2131886377) leaves 2131886376 unused.
 */
public static int export = 2131886377;
public static int export_additional_free_exports = 2131886378;
public static int export_choose_format = 2131886379;
public static int export_fax_it = 2131886380;
public static int export_format_jpeg = 2131886381;
public static int export_format_pdf = 2131886382;
public static int export_free_exports_left = 2131886383;
public static int export_no_app_email_text = 2131886384;
public static int export_no_app_jpg_text = 2131886385;
public static int export_no_app_open_pdf_text = 2131886386;
public static int export_no_app_pdf_text = 2131886387;
public static int export_open_in = 2131886388;
public static int export_pay_after_purchase_body = 2131886389;
public static int export_pay_after_purchase_title = 2131886390;
public static int export_pay_confirmation = 2131886391;
public static int export_pay_error = 2131886392;
public static int export_pay_error_inaccessible = 2131886393;
public static int export_pay_export_limit_msg = 2131886394;
public static int export_pay_export_limit_title = 2131886395;
public static int export_pay_get_rid_of_ads = 2131886396;
public static int export_pay_get_rid_of_ads_btn = 2131886397;
public static int export_pay_network_error = 2131886398;
public static int export_pay_offer_footer = 2131886399;
public static int export_pay_offline_body = 2131886400;
public static int export_pay_offline_title = 2131886401;
public static int export_pay_pack_l_btn = 2131886402;
public static int export_pay_pack_l_desc = 2131886403;
public static int export_pay_pack_s_btn = 2131886404;
public static int export_pay_pack_s_desc = 2131886405;
public static int export_pay_page_limit_msg = 2131886406;
public static int export_pay_page_limit_msg_upgrade = 2131886407;
public static int export_pay_page_limit_title = 2131886408;
public static int export_pay_purchase_offer_body = 2131886409;
public static int export_pay_purchase_offer_body_upgrade = 2131886410;
public static int export_pay_purchase_offer_title = 2131886411;
public static int export_pay_sign_up_btn = 2131886412;
public static int export_pay_sign_up_desc = 2131886413;
public static int export_pay_sign_up_desc_info = 2131886414;
public static int export_pay_text = 2131886415;
public static int export_pay_title = 2131886416;
public static int export_pay_upgrade_body = 2131886417;
public static int export_pay_upgrade_btn = 2131886418;
public static int export_pay_upgrade_title = 2131886419;
public static int export_preparing_jpeg = 2131886420;
public static int export_preparing_jpegs = 2131886421;
public static int export_preparing_pages = 2131886422;
public static int export_preparing_pdf = 2131886423;
public static int export_print_it = 2131886424;
public static int export_save_to_photo_gallery = 2131886425;
public static int export_select_documents = 2131886426;
public static int export_send_to_email = 2131886427;
public static int export_share = 2131886428;
public static int export_share_jpeg = 2131886429;
public static int export_share_pdf = 2131886430;
public static int export_user_upgrade_body = 2131886431;
public static int export_user_upgrade_title = 2131886432;
/**
 * These four fields follow export_user_upgrade_title even though their names sort before it
 * alphabetically. Their values 2131886433 to 2131886436 continue the rising sequence, which
 * confirms that the fields are ordered by value, not by name.
 */
public static int export_evvonix_login_convert_body = 2131886433;
public static int export_evvonix_login_convert_title = 2131886434;
public static int export_evvonix_login_fax_body = 2131886435;
public static int export_evvonix_login_fax_title = 2131886436;
/**
 * The value 2131886437 is skipped. The previous field ends at 2131886436.
 */
public static int extract_text_page_content = 2131886438;
/**
 * The value moves from 2131886438 to 2131886441, so 2131886439 and 2131886440 have no field.
 */
public static int facebook_app_id = 2131886441;
public static int facebook_app_id_free = 2131886442;
/**
 * Four values, 2131886443 to 2131886446, are unused between facebook_app_id_free and this field.
 */
public static int fav_email_1 = 2131886447;
public static int fav_email_2 = 2131886448;
public static int fav_email_3 = 2131886449;
public static int fav_email_addresses = 2131886450;
public static int fav_email_custom = 2131886451;
public static int fax = 2131886452;
public static int fax_add_to_contacts = 2131886453;
public static int fax_choose_from_contacts = 2131886454;
public static int fax_cost_tokens = 2131886455;
/**
 * This field opens the longest unbroken run in the class. The 225 fields with the fax_country_
 * prefix hold every value from 2131886456 to 2131886680. Subtracting 2131886456 from any of them
 * gives its zero-based position in the run: this field gives 0, fax_country_china gives 2131886497
 * - 2131886456 = 41, and fax_country_zimbabwe gives 224.
 */
public static int fax_country_albania = 2131886456;
public static int fax_country_algeria = 2131886457;
public static int fax_country_american_samoa = 2131886458;
public static int fax_country_andorra = 2131886459;
public static int fax_country_angola = 2131886460;
public static int fax_country_anguilla = 2131886461;
public static int fax_country_antarctica = 2131886462;
public static int fax_country_antigua_and_barbuda = 2131886463;
public static int fax_country_argentina = 2131886464;
public static int fax_country_armenia = 2131886465;
public static int fax_country_aruba = 2131886466;
public static int fax_country_ascension_island = 2131886467;
public static int fax_country_australia = 2131886468;
public static int fax_country_austria = 2131886469;
public static int fax_country_azerbaijan = 2131886470;
public static int fax_country_bahamas = 2131886471;
public static int fax_country_bahrain = 2131886472;
public static int fax_country_bangladesh = 2131886473;
public static int fax_country_barbados = 2131886474;
public static int fax_country_belarus = 2131886475;
public static int fax_country_belgium = 2131886476;
public static int fax_country_belize = 2131886477;
public static int fax_country_benin = 2131886478;
public static int fax_country_bermuda = 2131886479;
public static int fax_country_bhutan = 2131886480;
public static int fax_country_bolivia = 2131886481;
public static int fax_country_bosnia_and_herzegovina = 2131886482;
public static int fax_country_botswana = 2131886483;
public static int fax_country_brazil = 2131886484;
public static int fax_country_british_virgin_islands = 2131886485;
public static int fax_country_brunei = 2131886486;
public static int fax_country_bulgaria = 2131886487;
public static int fax_country_burkina_faso = 2131886488;
public static int fax_country_burundi = 2131886489;
public static int fax_country_cambodia = 2131886490;
public static int fax_country_cameroon = 2131886491;
public static int fax_country_cape_verde = 2131886492;
public static int fax_country_cayman_islands = 2131886493;
public static int fax_country_central_african_republic = 2131886494;
public static int fax_country_chad = 2131886495;
public static int fax_country_chile = 2131886496;
public static int fax_country_china = 2131886497;
public static int fax_country_christmas_island = 2131886498;
public static int fax_country_colombia = 2131886499;
public static int fax_country_comoros = 2131886500;
public static int fax_country_congo = 2131886501;
public static int fax_country_cook_islands = 2131886502;
public static int fax_country_costa_rica = 2131886503;
public static int fax_country_croatia = 2131886504;
public static int fax_country_cuba = 2131886505;
public static int fax_country_cyprus = 2131886506;
public static int fax_country_czech_republic = 2131886507;
public static int fax_country_denmark = 2131886508;
public static int fax_country_diego_garcia = 2131886509;
public static int fax_country_djibouti = 2131886510;
public static int fax_country_dominica = 2131886511;
public static int fax_country_dominican_republic = 2131886512;
public static int fax_country_ecuador = 2131886513;
public static int fax_country_egypt = 2131886514;
public static int fax_country_el_salvador = 2131886515;
public static int fax_country_equatorial_guinea = 2131886516;
public static int fax_country_eritrea = 2131886517;
public static int fax_country_estonia = 2131886518;
public static int fax_country_ethiopia = 2131886519;
public static int fax_country_falkland_islands = 2131886520;
public static int fax_country_faroe_islands = 2131886521;
public static int fax_country_fiji = 2131886522;
public static int fax_country_finland = 2131886523;
public static int fax_country_france = 2131886524;
public static int fax_country_french_antilles = 2131886525;
public static int fax_country_french_guiana = 2131886526;
public static int fax_country_french_polynesia = 2131886527;
/**
 * This name, like fax_country_greece_ and fax_country_oman_, ends with an underscore. It must be
 * written that way to compile, and its value still sits in sequence at 2131886528.
 */
public static int fax_country_gabon_ = 2131886528;
public static int fax_country_gambia = 2131886529;
public static int fax_country_georgia = 2131886530;
public static int fax_country_germany = 2131886531;
public static int fax_country_ghana = 2131886532;
public static int fax_country_gibraltar = 2131886533;
public static int fax_country_greece_ = 2131886534;
public static int fax_country_greenland = 2131886535;
public static int fax_country_grenada = 2131886536;
public static int fax_country_guadeloupe = 2131886537;
public static int fax_country_guantanamo_bay = 2131886538;
public static int fax_country_guatemala = 2131886539;
public static int fax_country_guinea = 2131886540;
public static int fax_country_guinea_bissau = 2131886541;
public static int fax_country_guyana = 2131886542;
public static int fax_country_haiti = 2131886543;
public static int fax_country_honduras = 2131886544;
public static int fax_country_hong_kong = 2131886545;
public static int fax_country_hungary = 2131886546;
public static int fax_country_iceland = 2131886547;
public static int fax_country_india = 2131886548;
public static int fax_country_indonesia = 2131886549;
public static int fax_country_inmarsat = 2131886550;
public static int fax_country_iran = 2131886551;
public static int fax_country_iraq = 2131886552;
public static int fax_country_ireland = 2131886553;
public static int fax_country_israel = 2131886554;
public static int fax_country_italy = 2131886555;
public static int fax_country_ivory_coast = 2131886556;
public static int fax_country_jamaica = 2131886557;
public static int fax_country_japan = 2131886558;
public static int fax_country_jordan = 2131886559;
public static int fax_country_kazakhstan = 2131886560;
public static int fax_country_kenya = 2131886561;
public static int fax_country_kiribati = 2131886562;
public static int fax_country_korea_north = 2131886563;
public static int fax_country_korea_south = 2131886564;
public static int fax_country_kosovo = 2131886565;
public static int fax_country_kuwait = 2131886566;
/**
 * Field names are used exactly as declared, including spellings such as this one and
 * fax_country_sierra_leon. Referring to a field under any other spelling fails to compile. The
 * value 2131886567 is still one more than the field before it.
 */
public static int fax_country_kyrgystan = 2131886567;
public static int fax_country_laos = 2131886568;
public static int fax_country_latvia = 2131886569;
public static int fax_country_lebanon = 2131886570;
public static int fax_country_lesotho = 2131886571;
public static int fax_country_liberia = 2131886572;
public static int fax_country_libya = 2131886573;
public static int fax_country_liechtenstein = 2131886574;
public static int fax_country_lithuania = 2131886575;
public static int fax_country_luxembourg = 2131886576;
public static int fax_country_macao = 2131886577;
public static int fax_country_macedonia = 2131886578;
public static int fax_country_madagascar = 2131886579;
public static int fax_country_malawi = 2131886580;
public static int fax_country_malaysia = 2131886581;
public static int fax_country_maldives = 2131886582;
public static int fax_country_mali_republic = 2131886583;
public static int fax_country_malta = 2131886584;
public static int fax_country_marshall_islands = 2131886585;
public static int fax_country_mauritania = 2131886586;
public static int fax_country_mauritius = 2131886587;
public static int fax_country_mayotte_island = 2131886588;
/**
 * The value 2131886589 lies inside the country run like its neighbours. The run has no gap from
 * 2131886456 to 2131886680, so inserting a country field here means moving the values of every
 * later field.
 */
public static int fax_country_mexico_all_zones = 2131886589;
public static int fax_country_micronesia = 2131886590;
public static int fax_country_moldova = 2131886591;
public static int fax_country_monaco = 2131886592;
public static int fax_country_mongolia = 2131886593;
public static int fax_country_montenegro = 2131886594;
public static int fax_country_montserrat = 2131886595;
public static int fax_country_morocco = 2131886596;
public static int fax_country_mozambique = 2131886597;
public static int fax_country_myanmar_burma = 2131886598;
public static int fax_country_namibia = 2131886599;
public static int fax_country_nauru = 2131886600;
public static int fax_country_nepal = 2131886601;
public static int fax_country_netherlands = 2131886602;
public static int fax_country_netherlands_antilles = 2131886603;
public static int fax_country_new_caledonia = 2131886604;
public static int fax_country_new_zealand = 2131886605;
public static int fax_country_nicaragua = 2131886606;
public static int fax_country_niger_republic = 2131886607;
public static int fax_country_nigeria = 2131886608;
public static int fax_country_niue_island = 2131886609;
public static int fax_country_norfolk_island = 2131886610;
public static int fax_country_norway = 2131886611;
public static int fax_country_oman_ = 2131886612;
public static int fax_country_pakistan = 2131886613;
public static int fax_country_palau = 2131886614;
public static int fax_country_panama = 2131886615;
public static int fax_country_papua_new_guinea = 2131886616;
public static int fax_country_paraguay = 2131886617;
public static int fax_country_peru = 2131886618;
public static int fax_country_philippines = 2131886619;
public static int fax_country_poland = 2131886620;
public static int fax_country_portugal = 2131886621;
public static int fax_country_qatar = 2131886622;
public static int fax_country_reunion_island = 2131886623;
public static int fax_country_romania = 2131886624;
public static int fax_country_russia = 2131886625;
public static int fax_country_rwanda = 2131886626;
public static int fax_country_san_marino = 2131886627;
public static int fax_country_sao_tome = 2131886628;
public static int fax_country_saudi_arabia = 2131886629;
public static int fax_country_senegal_republic = 2131886630;
public static int fax_country_serbia = 2131886631;
public static int fax_country_seychelle_islands = 2131886632;
public static int fax_country_sierra_leon = 2131886633;
public static int fax_country_singapore = 2131886634;
public static int fax_country_slovakia = 2131886635;
public static int fax_country_slovenia = 2131886636;
public static int fax_country_solomon_islands = 2131886637;
public static int fax_country_somalia = 2131886638;
public static int fax_country_south_africa = 2131886639;
public static int fax_country_spain = 2131886640;
public static int fax_country_sri_lanka = 2131886641;
public static int fax_country_st_helena = 2131886642;
public static int fax_country_st_kitts = 2131886643;
public static int fax_country_st_lucia = 2131886644;
public static int fax_country_st_pierre = 2131886645;
public static int fax_country_st_vincent = 2131886646;
public static int fax_country_sudan = 2131886647;
public static int fax_country_suriname = 2131886648;
public static int fax_country_swaziland = 2131886649;
public static int fax_country_sweden = 2131886650;
public static int fax_country_switzerland = 2131886651;
public static int fax_country_syria = 2131886652;
public static int fax_country_taiwan = 2131886653;
public static int fax_country_tajikistan = 2131886654;
public static int fax_country_tanzania = 2131886655;
public static int fax_country_thailand = 2131886656;
public static int fax_country_togo = 2131886657;
public static int fax_country_tonga = 2131886658;
public static int fax_country_trinidad_tobago = 2131886659;
public static int fax_country_tunisia = 2131886660;
public static int fax_country_turkey = 2131886661;
public static int fax_country_turkmenistan = 2131886662;
public static int fax_country_turks_caicos_island = 2131886663;
public static int fax_country_tuvalu = 2131886664;
public static int fax_country_uganda = 2131886665;
public static int fax_country_ukraine = 2131886666;
public static int fax_country_united_arab_emirates = 2131886667;
public static int fax_country_united_kingdom = 2131886668;
/**
 * At offset 2131886669 - 2131886456 = 213, this is the 214th field of the country run. Only eleven
 * more country fields follow before the run ends at 2131886680.
 */
public static int fax_country_united_states_and_canada = 2131886669;
public static int fax_country_uruguay = 2131886670;
public static int fax_country_uzbekistan = 2131886671;
public static int fax_country_vanuatu = 2131886672;
public static int fax_country_venezuela = 2131886673;
public static int fax_country_vietnam = 2131886674;
public static int fax_country_wallis = 2131886675;
public static int fax_country_western_samoa = 2131886676;
public static int fax_country_yemen_arab_republic = 2131886677;
public static int fax_country_zaire = 2131886678;
public static int fax_country_zambia = 2131886679;
public static int fax_country_zimbabwe = 2131886680;
/**
 * This field takes 2131886681, directly after fax_country_zimbabwe's 2131886680, with no gap. So
 * the end of the fax_country_ run is visible only from the name prefix, not from a jump in value.
 * The fax_ fields after it keep climbing by one until 2131886696.
 */
public static int fax_default_country_code = 2131886681;
public static int fax_delete_contact = 2131886682;
public static int fax_error = 2131886683;
public static int fax_it = 2131886684;
public static int fax_no_invalid = 2131886685;
public static int fax_no_pages = 2131886686;
public static int fax_no_short = 2131886687;
public static int fax_recipient_country = 2131886688;
public static int fax_save_speed_prompt = 2131886689;
public static int fax_speed_prompt = 2131886690;
public static int fax_speed_prompt_name = 2131886691;
public static int fax_total_tokens = 2131886692;
public static int fax_total_tokens_title = 2131886693;
public static int fax_value_unknown = 2131886694;
public static int fax_ws_unavailable = 2131886695;
public static int faxing_document = 2131886696;
public static int fb_login_protocol_scheme = 2131886697;
public static int fb_login_protocol_scheme_free = 2131886698;
public static int feature_cloud_expiration_text = 2131886699;
public static int feature_cloud_feature_description = 2131886700;
public static int feature_cloud_feature_description_expired = 2131886701;
public static int feature_cloud_feature_description_expired_with_price = 2131886702;
public static int feature_cloud_feature_title = 2131886703;
public static int file_conflict = 2131886704;
public static int file_exists = 2131886705;
public static int file_saved = 2131886706;
public static int file_to_clipboard = 2131886707;
public static int filename = 2131886708;
public static int files_already_in_scanwritr = 2131886709;
public static int files_copied = 2131886710;
public static int files_moved = 2131886711;
public static int files_to_clipboard = 2131886712;
public static int files_upgrading_msg = 2131886713;
public static int files_upgrading_title = 2131886714;
public static int finish = 2131886715;
public static int first_fragment_label = 2131886716;
public static int folder_exists = 2131886717;
public static int folder_home = 2131886718;
public static int folder_up = 2131886719;
public static int font = 2131886720;
public static int font_name_mono = 2131886721;
public static int font_name_sans = 2131886722;
public static int font_name_serif = 2131886723;
public static int format_a4 = 2131886724;
public static int format_letter = 2131886725;
public static int front_camera_info = 2131886726;
public static int front_camera_only = 2131886727;
/**
 * The next field holds 2131886731, so 2131886729 and 2131886730, between this field's 2131886728
 * and the next, belong to no field.
 */
public static int ga_trackingId = 2131886728;
public static int gdrive_error = 2131886731;
public static int gdrive_id_not_found = 2131886732;
public static int go_to_page = 2131886733;
public static int google_authentication_failed = 2131886734;
public static int hello_first_fragment = 2131886735;
public static int hello_second_fragment = 2131886736;
/**
 * The value jumps from hello_second_fragment's 2131886736 to 2131886743, leaving six unused
 * values, 2131886737 to 2131886742.
 */
public static int iap_connectivity_pack_l_desc = 2131886743;
public static int iap_connectivity_pack_s_desc = 2131886744;
public static int iap_connectivity_pack_upgrade_to_l_desc = 2131886745;
/**
 * The value 2131886746 is unused. The three iap_ fields end at 2131886745.
 */
public static int image_eraser_label = 2131886747;
public static int import_choose_paper_format = 2131886748;
public static int import_data_body = 2131886749;
public static int import_data_decline_reply = 2131886750;
public static int import_data_title = 2131886751;
public static int import_force_a4 = 2131886752;
public static int import_force_auto = 2131886753;
public static int import_force_letter = 2131886754;
public static int import_progress_body = 2131886755;
public static int import_progress_title = 2131886756;
public static int increase_pen_thickness = 2131886757;
public static int input_choose_password = 2131886758;
public static int input_confirm_password = 2131886759;
public static int input_convert_username = 2131886760;
public static int input_fax_username = 2131886761;
public static int input_password = 2131886762;
public static int insert_image = 2131886763;
public static int insert_signature = 2131886764;
public static int insert_text = 2131886765;
public static int invalid_credentials = 2131886766;
public static int italic = 2131886767;
/**
 * italic holds 2131886767 and this field holds 2131886769, so 2131886768 has no field.
 */
public static int keep_both = 2131886769;
public static int language_english = 2131886770;
public static int language_french = 2131886771;
public static int language_german = 2131886772;
public static int language_slovenian = 2131886773;
public static int language_spanish = 2131886774;
public static int languages_more = 2131886775;
public static int larger = 2131886776;
public static int loading_camera = 2131886777;
public static int loading_image = 2131886778;
public static int local_conflict = 2131886779;
public static int loggin_in_to_your_apple_account = 2131886780;
public static int loggin_in_to_your_facebook_account = 2131886781;
public static int loggin_in_to_your_google_account = 2131886782;
public static int loggin_in_to_your_microsoft_account = 2131886783;
public static int login = 2131886784;
public static int login_body = 2131886785;
/**
 * Sixteen values lie unused before this field: 2131886802 - 2131886785 - 1 = 16, covering
 * 2131886786 to 2131886801.
 */
public static int marker = 2131886802;
/**
 * Twenty-two values, 2131886803 through 2131886824, lie between marker and this field. The menu_
 * fields that follow then run with no gap to 2131886840.
 */
public static int menu_about = 2131886825;
public static int menu_account_preferences = 2131886826;
public static int menu_change_paper_format = 2131886827;
public static int menu_copy = 2131886828;
public static int menu_cut = 2131886829;
public static int menu_exit = 2131886830;
public static int menu_import_from_camera = 2131886831;
public static int menu_import_from_file = 2131886832;
public static int menu_import_from_gallery = 2131886833;
public static int menu_more = 2131886834;
public static int menu_paste = 2131886835;
public static int menu_settings = 2131886836;
public static int menu_sort_by = 2131886837;
public static int menu_upgrade_app = 2131886838;
public static int menu_zoom_in = 2131886839;
public static int menu_zoom_out = 2131886840;
public static int mms = 2131886841;
public static int mobile_download_question = 2131886842;
public static int mobile_download_title = 2131886843;
public static int mobile_upload_question = 2131886844;
public static int mobile_upload_title = 2131886845;
public static int moving_files = 2131886846;
/**
 * This is the largest gap in the class. moving_files holds 2131886846 and this field holds
 * 2131886914, so 2131886914 - 2131886846 - 1 = 67 values, from 2131886847 to 2131886913, have no
 * field.
 */
public static int navigation_drawer_close = 2131886914;
public static int navigation_drawer_open = 2131886915;
public static int navigation_previous_item = 2131886916;
public static int new_camera = 2131886917;
public static int new_file = 2131886918;
public static int new_folder_name = 2131886919;
public static int new_gallery = 2131886920;
public static int new_user = 2131886921;
public static int next = 2131886922;
public static int no = 2131886923;
public static int no_dropbox_account = 2131886924;
public static int no_gdrive_account = 2131886925;
public static int no_network = 2131886926;
public static int no_selection = 2131886927;
/**
 * The value 2131886928 is skipped; no_selection ends at 2131886927.
 */
public static int not_signed_in = 2131886929;
public static int note_allowed_here = 2131886930;
/**
 * Three values, 2131886931 to 2131886933, are unused between note_allowed_here and this field.
 */
public static int ocr_extract_error = 2131886934;
public static int ocr_language_choose = 2131886935;
public static int ocr_language_use_last = 2131886936;
public static int ocr_language_use_selection = 2131886937;
public static int ocr_scan_file = 2131886938;
public static int ocr_scan_progress = 2131886939;
/**
 * Eight values, 2131886940 through 2131886947, lie unused after ocr_scan_progress's 2131886939.
 */
public static int ok = 2131886948;
public static int ok_continue = 2131886949;
public static int ok_register = 2131886950;
public static int only_images_allowed = 2131886951;
public static int open = 2131886952;
public static int open_local = 2131886953;
public static int or = 2131886954;
public static int overwrite = 2131886955;
public static int page = 2131886956;
public static int page_text_content = 2131886957;
public static int pages_subtitle = 2131886958;
public static int pages_to_clipboard = 2131886959;
public static int paper_color = 2131886960;
public static int paper_type_color = 2131886961;
public static int paper_type_grayscale = 2131886962;
public static int paper_type_text = 2131886963;
/**
 * The value 2131886964 has no field. paper_type_text holds 2131886963.
 */
public static int paste = 2131886965;
/**
 * The value skips from 2131886965 to 2131886970, leaving four values, 2131886966 to 2131886969,
 * unused.
 */
public static int pdf_document_title = 2131886970;
public static int pdf_send = 2131886971;
public static int pdf_share_or_upload = 2131886972;
public static int pen = 2131886973;
public static int permission_denied = 2131886974;
public static int permission_granted = 2131886975;
public static int permissions_storage_rationale = 2131886976;
public static int play_services_not_available = 2131886977;
/**
 * The five pref_show_ fields take 2131886978 to 2131886982 in the order their names sort, so the
 * variants ending in _on and _off are not grouped in pairs by value.
 */
public static int pref_show_dropbon_on = 2131886978;
public static int pref_show_dropbox = 2131886979;
public static int pref_show_dropbox_off = 2131886980;
public static int pref_show_gdrive_off = 2131886981;
public static int pref_show_gdrive_on = 2131886982;
public static int preference_category_export_quality = 2131886983;
public static int preference_category_send_ana = 2131886984;
public static int preference_export_default_document_name = 2131886986;
public static int preference_export_default_document_name_summary = 2131886987;
public static int preference_export_default_quality_0_summary = 2131886988;
public static int preference_export_default_quality_1_summary = 2131886989;
public static int preference_export_default_quality_2_summary = 2131886990;
public static int preference_export_document_name = 2131886991;
public static int preference_export_document_name_off = 2131886992;
public static int preference_export_document_name_on = 2131886993;
public static int preference_hi_quality = 2131886994;
public static int preference_send_ana = 2131886995;
public static int preference_send_ana_summary = 2131886996;
public static int preference_send_ana_summary_short = 2131886997;
public static int preferences_category_capture_and_crop = 2131886998;
public static int preferences_category_export = 2131886999;
public static int preferences_category_storage = 2131887000;
public static int preferences_default_document_name = 2131887001;
public static int preferences_default_document_name_summary = 2131887002;
public static int preferences_default_document_name_summary_name = 2131887003;
public static int preferences_default_enhance_type = 2131887004;
public static int preferences_default_enhance_type_0_summary = 2131887005;
public static int preferences_default_enhance_type_1_summary = 2131887006;
public static int preferences_default_enhance_type_2_summary = 2131887007;
/**
 * The double underscore in this name is part of the identifier and must be kept. The field comes
 * after the _2_summary variant and takes the next value, 2131887008, so the suffix order here
 * follows how the names sort, not the numbers in them.
 */
public static int preferences_default_enhance_type__1_summary = 2131887008;
public static int preferences_default_grid_style = 2131887009;
public static int preferences_default_grid_style_Crosses_summary = 2131887010;
public static int preferences_default_grid_style_LastUsed_summary = 2131887011;
public static int preferences_default_grid_style_Lines_summary = 2131887012;
public static int preferences_default_grid_style_None_summary = 2131887013;
public static int preferences_default_mail_format = 2131887014;
public static int preferences_default_mail_format_summary = 2131887015;
public static int preferences_default_open_format = 2131887016;
public static int preferences_default_open_format_summary = 2131887017;
public static int preferences_default_paper_size = 2131887018;
public static int preferences_default_paper_size_A4Portrait_summary = 2131887019;
public static int preferences_default_paper_size_Auto_summary = 2131887020;
public static int preferences_default_paper_size_LastUsed_summary = 2131887021;
public static int preferences_default_paper_size_LetterPortrait_summary = 2131887022;
public static int preferences_default_share_format = 2131887023;
public static int preferences_default_share_format_0_summary = 2131887024;
public static int preferences_default_share_format_1_summary = 2131887025;
public static int preferences_default_share_format_2_summary = 2131887026;
public static int preferences_delete_old_source_files = 2131887027;
/**
 * The five suffixes 0, 14, 1, 31 and 7 are declared in the order their names sort as text, not in
 * numeric order. So _14_ gets 2131887029 while _1_ gets the higher value 2131887030, and _7_ ends
 * the group at 2131887032.
 */
public static int preferences_delete_old_source_files_0_summary = 2131887028;
public static int preferences_delete_old_source_files_14_summary = 2131887029;
public static int preferences_delete_old_source_files_1_summary = 2131887030;
public static int preferences_delete_old_source_files_31_summary = 2131887031;
public static int preferences_delete_old_source_files_7_summary = 2131887032;
public static int preferences_delete_source_files = 2131887033;
public static int preferences_delete_source_files_completed = 2131887034;
public static int preferences_delete_source_files_prompt = 2131887035;
public static int preferences_delete_source_files_summary = 2131887036;
public static int preferences_document_name_ask_everytime = 2131887037;
public static int preferences_document_name_ask_everytime_off = 2131887038;
public static int preferences_document_name_ask_everytime_on = 2131887039;
public static int preferences_ocr = 2131887040;
public static int preferences_ocr_always_summary = 2131887041;
public static int preferences_ocr_docfiles_summary = 2131887042;
public static int preferences_ocr_language = 2131887043;
public static int preferences_ocr_never_summary = 2131887044;
public static int preferences_title = 2131887045;
public static int preferences_use_template_or_original = 2131887046;
public static int preferences_use_template_or_original_summary_off = 2131887047;
public static int preferences_use_template_or_original_summary_on = 2131887048;
public static int previous = 2131887049;
public static int print_it = 2131887050;
public static int printer = 2131887051;
public static int processing_cancel = 2131887052;
public static int processing_photo = 2131887053;
public static int prompt_close_unsaved_document = 2131887054;
public static int prompt_close_unsaved_document_title = 2131887055;
public static int prompt_close_unsaved_page_next = 2131887056;
public static int prompt_close_unsaved_page_prev = 2131887057;
public static int prompt_crop_enhance_again = 2131887058;
public static int prompt_download_cloud_only_files = 2131887059;
public static int properties = 2131887060;
/**
 * Four values, 2131887061 to 2131887064, lie unused between properties (2131887060) and this
 * field.
 */
public static int quit_prompt = 2131887065;
public static int quit_title = 2131887066;
public static int rate_application = 2131887067;
/**
 * rate_application holds 2131887067 and this field 2131887070, so 2131887068 and 2131887069 have
 * no field.
 */
public static int recipient_fax_number = 2131887070;
public static int recipient_fax_number_hint = 2131887071;
public static int register_evvonix_account = 2131887072;
public static int remove_background_from_document = 2131887073;
public static int remove_dropbox_account = 2131887074;
public static int remove_dropbox_account_info = 2131887075;
public static int remove_dropbox_dialog_info = 2131887076;
public static int remove_from_clipboard = 2131887077;
public static int remove_gdrive_account = 2131887078;
public static int remove_gdrive_account_info = 2131887079;
public static int remove_gdrive_dialog_info = 2131887080;
public static int remove_google_drive_account = 2131887081;
public static int rename = 2131887082;
public static int rename_to = 2131887083;
public static int repeat = 2131887084;
public static int request_accounts_for_gdrive = 2131887085;
public static int request_camera_permission = 2131887086;
public static int request_external_storage_access = 2131887087;
public static int review_nag_button_later = 2131887088;
public static int review_nag_button_never_again = 2131887089;
public static int review_nag_button_yes = 2131887090;
public static int review_nag_email_link = 2131887091;
public static int review_nag_email_offer = 2131887092;
public static int review_nag_message = 2131887093;
public static int review_nag_title = 2131887094;
public static int rotate_left = 2131887095;
public static int rotate_right = 2131887096;
public static int run_ocr_again = 2131887097;
/**
 * Seven values, 2131887098 to 2131887104, are skipped after run_ocr_again's 2131887097.
 */
public static int save = 2131887105;
public static int save_document_message = 2131887106;
public static int save_document_title = 2131887107;
public static int save_send = 2131887108;
public static int save_to_jpeg = 2131887109;
public static int save_to_pdf = 2131887110;
public static int saving_files = 2131887111;
public static int saving_photo = 2131887112;
public static int search = 2131887113;
public static int search_clear = 2131887114;
/**
 * The value resumes at 2131887119 after search_clear's 2131887114, leaving four unused values,
 * 2131887115 to 2131887118.
 */
public static int second_fragment_label = 2131887119;
public static int select_all = 2131887120;
public static int select_document = 2131887121;
public static int select_document_type = 2131887122;
public static int select_mode = 2131887123;
public static int select_signature_source = 2131887124;
public static int select_source = 2131887125;
public static int send_fax = 2131887126;
public static int send_mms = 2131887127;
public static int send_mms_failed = 2131887128;
public static int send_to_email_failed = 2131887129;
public static int settings = 2131887130;
public static int shape = 2131887131;
public static int share = 2131887132;
public static int show_gdrive_folder = 2131887133;
public static int show_page_text_content = 2131887134;
public static int sign_in_or_register = 2131887137;
public static int sign_in_with_apple = 2131887138;
/**
 * Three values, 2131887139 to 2131887141, belong to no field between the two sign_in_with_ fields
 * on either side of the gap.
 */
public static int sign_in_with_facebook = 2131887142;
public static int sign_in_with_google = 2131887143;
public static int sign_in_with_microsoft = 2131887144;
/**
 * This field follows sign_in_with_microsoft with the next value, 2131887145, even though its name
 * sorts earlier. So the sign_in_with_ group is not in alphabetical order and is ordered by value
 * only.
 */
public static int sign_in_with_evvonix = 2131887145;
public static int signature = 2131887146;
public static int signature_camera_get_message = 2131887147;
public static int signature_gallery = 2131887148;
public static int signature_gallery_get_message = 2131887149;
public static int signature_or_image = 2131887150;
public static int signature_sign = 2131887151;
public static int signature_snap = 2131887152;
public static int signed_in_hello_name = 2131887153;
public static int signed_in_hello_noname = 2131887154;
public static int signin = 2131887155;
public static int signout = 2131887156;
public static int signup = 2131887157;
public static int signup_text = 2131887158;
public static int size = 2131887159;
public static int skip = 2131887160;
public static int skip_folders = 2131887161;
public static int smaller = 2131887162;
/**
 * The value jumps from smaller's 2131887162 to 2131887197, leaving 34 values (2131887163 to
 * 2131887196) with no field. This is the third-largest gap in the class.
 */
public static int snap_new_document = 2131887197;
public static int soft_edges = 2131887198;
public static int sort_by = 2131887199;
public static int sort_custom = 2131887200;
public static int sort_name_az = 2131887201;
public static int sort_name_za = 2131887202;
public static int sort_new_old = 2131887203;
public static int sort_old_new = 2131887204;
public static int square = 2131887205;
public static int start_trial = 2131887206;
/**
 * The value 2131887207 is skipped between start_trial and this field.
 */
public static int style = 2131887208;
/**
 * The value 2131887209 is skipped between style and this field.
 */
public static int sw_lang = 2131887210;
public static int swrd_conversion_failed = 2131887211;
public static int synchronizing_dropbox = 2131887212;
public static int synchronizing_gdrive = 2131887213;
public static int tap_to_write = 2131887214;
public static int tasks = 2131887215;
public static int template_landscape_album = 2131887216;
public static int template_one_page_per_sheet = 2131887217;
public static int template_original = 2131887218;
public static int template_portrait_album = 2131887219;
public static int template_preparing = 2131887220;
public static int template_preparing_ellipsis = 2131887221;
public static int template_preparing_error = 2131887222;
public static int template_send_header_gallery = 2131887223;
public static int template_send_header_notes = 2131887224;
public static int template_send_header_original = 2131887225;
public static int template_share_upload_header_gallery = 2131887226;
public static int template_share_upload_header_notes = 2131887227;
public static int template_share_upload_header_original = 2131887228;
public static int template_three_pages_per_sheet = 2131887229;
public static int template_two_pages_per_sheet = 2131887230;
public static int text_mode = 2131887231;
public static int text_properties = 2131887232;
public static int thumb_image = 2131887233;
public static int title_activity_apple_o_auth_fragment = 2131887234;
public static int title_activity_convertdialog = 2131887235;
public static int title_activity_document_crop = 2131887236;
public static int title_activity_document_edit = 2131887237;
public static int title_activity_document_enhance = 2131887238;
public static int title_activity_document_save = 2131887239;
public static int title_activity_document_snap = 2131887240;
public static int title_activity_facebook_o_auth = 2131887241;
public static int title_activity_fax_it = 2131887242;
public static int title_activity_google_auth = 2131887243;
public static int title_activity_microsoft_o_auth = 2131887244;
public static int title_activity_printdialog = 2131887245;
public static int twf_has_ocr = 2131887247;
public static int twf_ocr_content = 2131887248;
public static int undo = 2131887249;
public static int unsupported_file_format = 2131887250;
public static int untitled = 2131887251;
public static int untitled_new_folder = 2131887252;
public static int upgrade_to_full_version = 2131887253;
public static int upload_failed = 2131887254;
public static int upload_to_cloud = 2131887255;
public static int uploaded_file = 2131887256;
public static int uploading_document = 2131887257;
public static int uploading_dropbox = 2131887258;
public static int uploading_files = 2131887259;
public static int uploading_gdrive = 2131887260;
public static int user_account = 2131887261;
/**
 * Seven values, 2131887262 to 2131887268, are unused after user_account. The fourteen fields that
 * share this name prefix then take every value from 2131887269 to 2131887282.
 */
public static int evvonix_account = 2131887269;
public static int evvonix_account_already_being_deleted = 2131887270;
public static int evvonix_account_already_deleted = 2131887271;
public static int evvonix_account_delete = 2131887272;
public static int evvonix_account_delete_error = 2131887273;
public static int evvonix_account_delete_ok = 2131887274;
public static int evvonix_account_delete_prompt = 2131887275;
public static int evvonix_account_delete_started = 2131887276;
public static int evvonix_account_error = 2131887277;
public static int evvonix_account_error_auth = 2131887278;
public static int evvonix_account_error_without_token = 2131887279;
public static int evvonix_account_id = 2131887280;
public static int evvonix_account_save_ok = 2131887281;
public static int evvonix_account_sign_out = 2131887282;
public static int view_and_organize_pages = 2131887283;
public static int wait_for_upload = 2131887284;
/**
 * wait_for_upload holds 2131887284 and this field 2131887286, so 2131887285 belongs to no field.
 */
public static int yes = 2131887286;
/**
 * This is the highest value in the class. Integer.MAX_VALUE is 2147483647, so 2147483647 -
 * 2131887287 = 15596360 more values could follow before an int runs out. Adding 1 past that limit
 * wraps the result to a negative number.
 */
public static int you_are_logged_in_as = 2131887287;
}
