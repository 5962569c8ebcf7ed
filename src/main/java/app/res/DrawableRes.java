/*
 * Maps drawable names to int IDs held in 259 public static fields, with no methods; other code
 * reads them by name. Values rise strictly down the list and, with one exception marked below, so
 * do the names, so a new field can be placed by either order. All values here lie from 2131230839
 * to 2131231269, a range that overlaps neither AnimRes nor ColorRes, so a bare int shows which of
 * the three classes declared it.
 */
package app.res;

/**
 * Abstract with only static members, so it serves as a namespace and is not instantiated. The
 * fields are not final: callers read the current value at run time, and these names cannot appear
 * as switch case labels.
 */
public abstract class DrawableRes {

    /**
     * The lowest value in the class; this field and the five after it hold consecutive values
     * 2131230839 through 2131230844, and background_with_shadow then resumes at 2131230850.
     */
    public static int abxcheckbox=2131230839;
    public static int action_bar_down_arrow=2131230840;
    public static int action_bar_toolbar=2131230841;
    public static int action_settings=2131230842;
    public static int add_text=2131230843;
    public static int add_text_small=2131230844;
    public static int background_with_shadow=2131230850;
    /**
     * brightness and brightness_less take 2131230851 and 2131230852; contrast, contrast_less and
     * contrast_more later repeat this base-then-suffix pattern at 2131230920 to 2131230922.
     */
    public static int brightness=2131230851;
    public static int brightness_less=2131230852;
    /**
     * Each button base name is directly followed by its _normal and _pressed variants:
     * button_cancel runs 2131230861 to 2131230863 and button_ok 2131230864 to 2131230866.
     */
    public static int button_cancel=2131230861;
    public static int button_cancel_normal=2131230862;
    public static int button_cancel_pressed=2131230863;
    public static int button_ok=2131230864;
    public static int button_ok_normal=2131230865;
    public static int button_ok_pressed=2131230866;
    /**
     * AnimRes also declares camera_focusing, with 2130771992, so code that uses both must qualify
     * the name with its class to pick the right one.
     */
    public static int camera_focusing=2131230867;
    /**
     * The five checkbox_ fields are consecutive, 2131230868 to 2131230872, as are the five
     * colorpicker_ fields after them, 2131230873 to 2131230877.
     */
    public static int checkbox_background=2131230868;
    public static int checkbox_holder=2131230869;
    public static int checkbox_off=2131230870;
    public static int checkbox_on=2131230871;
    public static int checkbox_pressed=2131230872;
    public static int colorpicker_arrow_down=2131230873;
    public static int colorpicker_arrow_right=2131230874;
    public static int colorpicker_cursor=2131230875;
    public static int colorpicker_hue=2131230876;
    public static int colorpicker_target=2131230877;
    /**
     * content_new jumps to 2131230916, 39 above colorpicker_target. The _dialog_icon variant sits
     * one above its base here, as it does for delete (2131230924, 2131230925) and duplicate
     * (2131230933, 2131230934).
     */
    public static int content_new=2131230916;
    public static int content_new_dialog_icon=2131230917;
    public static int content_picture=2131230918;
    public static int content_undo=2131230919;
    public static int contrast=2131230920;
    public static int contrast_less=2131230921;
    public static int contrast_more=2131230922;
    public static int delete=2131230924;
    public static int delete_dialog_icon=2131230925;
    /**
     * From here through gallery_instructions, 22 fields hold the unbroken run 2131230931 to
     * 2131230952.
     */
    public static int device_access_camera=2131230931;
    public static int down_arrow=2131230932;
    public static int duplicate=2131230933;
    public static int duplicate_dialog_icon=2131230934;
    public static int enhance_bar=2131230935;
    public static int eraser=2131230936;
    public static int fax_it=2131230937;
    public static int folder=2131230938;
    public static int folder_up=2131230939;
    public static int follow_facebook=2131230940;
    public static int follow_google_plus=2131230941;
    public static int follow_newsletter=2131230942;
    public static int follow_twitter=2131230943;
    public static int format_a4=2131230944;
    public static int format_l=2131230945;
    public static int gallery_folder=2131230946;
    public static int gallery_folder_dropbox_gray=2131230947;
    public static int gallery_folder_googledrive_gray=2131230948;
    public static int gallery_folder_gray=2131230949;
    public static int gallery_folder_gray_opaque=2131230950;
    public static int gallery_gradient_background=2131230951;
    public static int gallery_instructions=2131230952;
    /**
     * gray_button opens the longest unbroken run in the class: 67 consecutive values from
     * 2131230955 through ic_apple_account at 2131231021.
     */
    public static int gray_button=2131230955;
    public static int ic_about=2131230956;
    public static int ic_account=2131230957;
    public static int ic_account_delete=2131230958;
    /**
     * The 52 ic_action_ fields span 2131230959 to 2131231010; where a _white variant exists it
     * follows its base by one, as with ic_action_accept at 2131230959 and ic_action_accept_white
     * at 2131230960.
     */
    public static int ic_action_accept=2131230959;
    public static int ic_action_accept_white=2131230960;
    public static int ic_action_back=2131230961;
    public static int ic_action_back_white=2131230962;
    public static int ic_action_camera=2131230963;
    public static int ic_action_camera_white=2131230964;
    public static int ic_action_cancel=2131230965;
    public static int ic_action_content_content_cut=2131230966;
    public static int ic_action_copy_white=2131230967;
    public static int ic_action_decrease=2131230968;
    public static int ic_action_delete=2131230969;
    public static int ic_action_discard=2131230970;
    public static int ic_action_discard_white=2131230971;
    public static int ic_action_duplicate=2131230972;
    public static int ic_action_duplicate_white=2131230973;
    public static int ic_action_edit=2131230974;
    public static int ic_action_email=2131230975;
    public static int ic_action_export_template=2131230976;
    public static int ic_action_export_white=2131230977;
    public static int ic_action_fat_line=2131230978;
    public static int ic_action_fax=2131230979;
    public static int ic_action_flash_automatic=2131230980;
    public static int ic_action_flash_off=2131230981;
    public static int ic_action_flash_on=2131230982;
    public static int ic_action_folder_white=2131230983;
    public static int ic_action_image_navigate_before=2131230984;
    public static int ic_action_image_navigate_next=2131230985;
    public static int ic_action_increase=2131230986;
    /**
     * Color variants follow their base in name order: ic_action_marker_color is 2131230987 and its
     * green, pink and yellow variants are 2131230988 to 2131230990; the pen_color set repeats this
     * at 2131230993 to 2131230996.
     */
    public static int ic_action_marker_color=2131230987;
    public static int ic_action_marker_color_green_white=2131230988;
    public static int ic_action_marker_color_pink_white=2131230989;
    public static int ic_action_marker_color_yellow_white=2131230990;
    public static int ic_action_ocr=2131230991;
    public static int ic_action_overflow=2131230992;
    public static int ic_action_pen_color=2131230993;
    public static int ic_action_pen_color_black_white=2131230994;
    public static int ic_action_pen_color_blue_white=2131230995;
    public static int ic_action_pen_color_red_white=2131230996;
    public static int ic_action_picture=2131230997;
    public static int ic_action_picture_white=2131230998;
    public static int ic_action_previous_item=2131230999;
    public static int ic_action_print=2131231000;
    public static int ic_action_rename=2131231001;
    public static int ic_action_rename_white=2131231002;
    public static int ic_action_rotate_left_90=2131231003;
    public static int ic_action_rotate_right_90=2131231004;
    public static int ic_action_search=2131231005;
    public static int ic_action_share=2131231006;
    public static int ic_action_share_white=2131231007;
    public static int ic_action_thin_line=2131231008;
    public static int ic_action_undo=2131231009;
    public static int ic_action_upgrade=2131231010;
    public static int ic_add=2131231011;
    public static int ic_add_folder=2131231012;
    public static int ic_add_from_camera=2131231013;
    public static int ic_add_from_gallery=2131231014;
    public static int ic_add_white=2131231015;
    public static int ic_anim_circle=2131231016;
    public static int ic_anim_edit=2131231017;
    public static int ic_anim_edit_multipage=2131231018;
    public static int ic_anim_scan=2131231019;
    public static int ic_anim_sync=2131231020;
    public static int ic_apple_account=2131231021;
    /**
     * Values skip from 2131231021 on ic_apple_account to 2131231030 here; the batch and single
     * camera modes each pair a base with its _white variant, 2131231030 to 2131231033.
     */
    public static int ic_camera_batch_mode=2131231030;
    public static int ic_camera_batch_mode_white=2131231031;
    public static int ic_camera_single_mode=2131231032;
    public static int ic_camera_single_mode_white=2131231033;
    /**
     * From ic_cloud, 21 fields hold the unbroken run 2131231036 to 2131231056, ending at
     * ic_image_photo_camera; the next field jumps to 2131231062.
     */
    public static int ic_cloud=2131231036;
    public static int ic_cloud_download=2131231037;
    public static int ic_cloud_ok=2131231038;
    public static int ic_cloud_queue=2131231039;
    public static int ic_cloud_remove=2131231040;
    public static int ic_cloud_upload=2131231041;
    public static int ic_content_folder=2131231042;
    public static int ic_copy=2131231043;
    public static int ic_crop=2131231044;
    public static int ic_delete_black_24dp=2131231045;
    public static int ic_dropbox=2131231046;
    public static int ic_facebook_account=2131231047;
    public static int ic_font_size_decrease=2131231048;
    public static int ic_font_size_increase=2131231049;
    public static int ic_gdrive=2131231050;
    public static int ic_google_account=2131231051;
    public static int ic_grid_cross=2131231052;
    public static int ic_grid_lines=2131231053;
    public static int ic_grid_none=2131231054;
    public static int ic_image_photo=2131231055;
    public static int ic_image_photo_camera=2131231056;
    public static int ic_microsoft_account=2131231062;
    public static int ic_organize_pages=2131231067;
    public static int ic_organize_pages_white=2131231068;
    /**
     * The eight ic_paper_ fields are consecutive, 2131231070 to 2131231077, two above the
     * ic_organize_pages pair at 2131231067 and 2131231068.
     */
    public static int ic_paper_background_color=2131231070;
    public static int ic_paper_format=2131231071;
    public static int ic_paper_format_a4=2131231072;
    public static int ic_paper_format_letter=2131231073;
    public static int ic_paper_process=2131231074;
    public static int ic_paper_type_color=2131231075;
    public static int ic_paper_type_grayscale=2131231076;
    public static int ic_paper_type_text=2131231077;
    public static int ic_paste=2131231080;
    public static int ic_person_add_black_24dp=2131231081;
    public static int ic_person_black_24dp=2131231082;
    public static int ic_plus_large=2131231083;
    public static int ic_rate=2131231084;
    /**
     * ic_select_all begins an unbroken run of 30 values, 2131231086 to 2131231115, which ends at
     * ind_partial_ocr.
     */
    public static int ic_select_all=2131231086;
    public static int ic_settings=2131231087;
    public static int ic_sheet_copy=2131231088;
    public static int ic_sheet_delete=2131231089;
    public static int ic_sheet_share=2131231090;
    public static int ic_sign_out=2131231091;
    public static int ic_signature_size_decrease=2131231092;
    public static int ic_signature_size_increase=2131231093;
    public static int ic_sort=2131231094;
    public static int ic_switch_camera=2131231095;
    public static int ic_swrd_folder=2131231096;
    public static int ic_text=2131231097;
    public static int ic_upgrade=2131231098;
    /**
     * This field breaks the alphabetical order of the names around it while keeping value order:
     * 2131231099 falls between ic_upgrade at 2131231098 and ic_version_1 at 2131231100, so sorting
     * by name would move it away from its value neighbours.
     */
    public static int ic_evvonix_account=2131231099;
    public static int ic_version_1=2131231100;
    public static int ic_version_2=2131231101;
    public static int ic_version_3=2131231102;
    public static int ic_version_4=2131231103;
    public static int import_camera=2131231104;
    public static int import_folder=2131231105;
    public static int import_gallery=2131231106;
    /**
     * The nine ind_ fields hold 2131231107 to 2131231115; ind_encryption_disabled and
     * ind_encryption_enabled are adjacent at 2131231111 and 2131231112.
     */
    public static int ind_cloud=2131231107;
    public static int ind_cloud_no_sync=2131231108;
    public static int ind_cloud_queue=2131231109;
    public static int ind_cloud_warning=2131231110;
    public static int ind_encryption_disabled=2131231111;
    public static int ind_encryption_enabled=2131231112;
    public static int ind_ocr=2131231113;
    public static int ind_ocr_nodata=2131231114;
    public static int ind_partial_ocr=2131231115;
    /**
     * insert_image is 2131231117, two above ind_partial_ocr, so no field in this class holds
     * 2131231116; the run resumes and lasts through login_signup_area at 2131231127.
     */
    public static int insert_image=2131231117;
    public static int instructions_button=2131231118;
    public static int intro_background=2131231119;
    public static int introanim_background=2131231120;
    public static int levels_filter=2131231121;
    public static int levels_filter_bright=2131231122;
    public static int levels_filter_dark=2131231123;
    public static int list_selector_contacts_focused=2131231124;
    public static int list_selector_contacts_pressed=2131231125;
    public static int listview_selector=2131231126;
    public static int login_signup_area=2131231127;
    /**
     * The two main_ shadows take 2131231139 and 2131231140, and navbar_gradient_background then
     * jumps 49 to 2131231189.
     */
    public static int main_lower_shadow=2131231139;
    public static int main_upper_shadow=2131231140;
    public static int navbar_gradient_background=2131231189;
    public static int navbar_item_background=2131231190;
    public static int navigation_accept=2131231191;
    public static int navigation_cancel=2131231192;
    /**
     * navigation_previous_item is 2131231194, two above navigation_cancel, so no field here holds
     * 2131231193; open_file then jumps to 2131231210.
     */
    public static int navigation_previous_item=2131231194;
    public static int open_file=2131231210;
    public static int options=2131231211;
    public static int pagertab=2131231212;
    public static int paper_color=2131231213;
    /**
     * print_it at 2131231215 starts a 25-value unbroken run that ends at share, 2131231239.
     */
    public static int print_it=2131231215;
    public static int remove_background=2131231216;
    public static int remove_background_more=2131231217;
    public static int rename=2131231218;
    public static int rotate_left=2131231219;
    public static int rotate_right=2131231220;
    public static int save=2131231221;
    public static int save_to_jpeg=2131231222;
    public static int save_to_pdf=2131231223;
    public static int search=2131231224;
    public static int search_bar=2131231225;
    public static int selectable_contacts=2131231226;
    public static int selectable_imageview_indicators_background=2131231227;
    public static int selectable_imageview_swrd_background=2131231228;
    public static int selectable_textview_border=2131231229;
    public static int selectable_textview_highlight=2131231230;
    public static int selectable_textview_shadow=2131231231;
    public static int send_mms=2131231232;
    public static int send_pdf=2131231233;
    public static int send_to_email=2131231234;
    public static int separator_lower_shadow=2131231235;
    public static int separator_upper_shadow=2131231236;
    public static int settings=2131231237;
    public static int shadow=2131231238;
    public static int share=2131231239;
    /**
     * signature jumps to 2131231248; the eight template_ fields then follow consecutively at
     * 2131231249 to 2131231256.
     */
    public static int signature=2131231248;
    public static int template_four_photos_landscape=2131231249;
    public static int template_original=2131231250;
    public static int template_single_page_portrait=2131231251;
    public static int template_single_photo_landscape=2131231252;
    public static int template_single_photo_portrait=2131231253;
    public static int template_three_pages_portrait=2131231254;
    public static int template_two_pages_landscape=2131231255;
    public static int template_two_photos_portrait=2131231256;
    /**
     * thumb_empty and tint_border take 2131231258 and 2131231259, skipping 2131231257 after the
     * last template_ field.
     */
    public static int thumb_empty=2131231258;
    public static int tint_border=2131231259;
    public static int transparent_button=2131231262;
    public static int up_arrow=2131231263;
    public static int vertical_seekbar_thumb=2131231264;
    public static int view_with_border=2131231265;
    /**
     * zoom_in and zoom_out hold the two highest values in the class, 2131231268 and 2131231269;
     * across the 431-number span from 2131230839, the 259 fields leave 172 values held by no
     * field.
     */
    public static int zoom_in=2131231268;
    public static int zoom_out=2131231269;
}
