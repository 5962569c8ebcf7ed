/*
 * Holds named integer identifiers for layouts as public static, non-final fields, all distinct and
 * rising from 2131492892 to 2131493058. The range lies wholly above the IdRes values, so a layout
 * identifier never equals one of those. Code still has to pick the right class, because some
 * names, such as menu_overflow, appear in both.
 */
package app.res;

public abstract class LayoutRes {
    public static int about_dialog = 2131492892;
    public static int activity_account_settings = 2131492893;
    public static int activity_document_convert = 2131492894;
    public static int activity_document_crop = 2131492895;
    /**
     * activity_document_edit here (2131492896) and MenuRes.activity_document_edit (2131623936)
     * share a name but not a value; the qualifying class decides which one a reference gets. The
     * same is true of activity_document_snap.
     */
    public static int activity_document_edit = 2131492896;
    public static int activity_document_enhance = 2131492897;
    public static int activity_document_fax_it = 2131492898;
    public static int activity_document_snap = 2131492899;
    public static int activity_export_template = 2131492900;
    public static int activity_facebook_o_auth = 2131492901;
    public static int activity_google_auth = 2131492902;
    public static int activity_intro_anim_main = 2131492903;
    public static int activity_microsoft_oauth = 2131492904;
    public static int activity_new_signature = 2131492905;
    public static int alert_dialog_checkbox = 2131492907;
    public static int alert_dialog_fav_email = 2131492908;
    public static int alert_dialog_legeregnskap_doc_categories = 2131492909;
    public static int anim_layout_1 = 2131492910;
    public static int anim_layout_2 = 2131492911;
    public static int anim_layout_3 = 2131492912;
    public static int anim_layout_welcome_2 = 2131492913;
    public static int arraylist_with_description = 2131492914;
    public static int button_with_style = 2131492918;
    public static int cloud_status = 2131492920;
    public static int colorpicker_dialog = 2131492921;
    public static int dialog_prompt = 2131492944;
    public static int dialog_with_text_and_list = 2131492945;
    public static int edit_text_activity = 2131492947;
    public static int import_dialog_view = 2131492953;
    public static int listview_contacts = 2131492954;
    /**
     * main (2131492960) and main_content (2131492961) are consecutive but separate entries.
     */
    public static int main = 2131492960;
    public static int main_content = 2131492961;
    public static int menu_overflow = 2131492976;
    public static int move_zoom_bg_activity = 2131492977;
    public static int ocr_text_dialog = 2131493026;
    public static int print_dialog = 2131493045;
    public static int scanwritrmenu_layout = 2131493046;
    public static int selectable_imageview = 2131493050;
    public static int share_dialog_view = 2131493051;
    public static int spinner_country = 2131493053;
    public static int text_properties_layout = 2131493055;
    public static int trial_dialog = 2131493056;
    public static int view_actionbar_with_page_slider = 2131493057;
    public static int view_page_slider = 2131493058;
}
