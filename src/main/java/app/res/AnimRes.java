/*
 * Maps animation names to int IDs held in public static fields; the values ascend in the same
 * order as the alphabetically sorted names, and other classes read them by name.
 */
package app.res;

public abstract class AnimRes {

    /**
     * DrawableRes also declares camera_focusing, with a different value, so callers must qualify
     * this name with its class.
     */
    public static int camera_focusing=2130771992;
    public static int cloud_fade_in=2130771993;
    public static int cloud_fade_out=2130771994;
    public static int fade_in=2130771999;
    public static int fade_out=2130772000;
    public static int fade_out_to_left=2130772001;
    public static int galleryitem_slide_left=2130772003;
    public static int galleryitem_slide_right=2130772004;
    public static int intro_fade_in=2130772005;
    public static int intro_fade_in_now=2130772006;
    public static int intro_fade_out_to_top=2130772007;
    public static int intro_quick_fade_in=2130772008;
    public static int intro_quick_fade_out=2130772009;
    public static int intro_slide_doc_from_left=2130772010;
    public static int intro_slide_phone_from_right=2130772011;
    public static int slide_from_left=2130772031;
    public static int slide_to_left=2130772032;
}
