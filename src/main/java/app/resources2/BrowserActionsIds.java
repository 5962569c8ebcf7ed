/*
 * Holds two integer resource identifiers as mutable static fields.
 */
package app.resources2;

public abstract class BrowserActionsIds {
    public static int browser_actions_context_menu_max_width = 2131165275;
    public static int browser_actions_context_menu_min_padding = 2131165276;
}
