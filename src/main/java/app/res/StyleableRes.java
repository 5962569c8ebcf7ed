/*
 * Pairs two shared, changeable attribute arrays with index fields; for example
 * AbxFlowLayout[AbxFlowLayout_verticalSpacing], at index 1, yields 2130969945.
 */
package app.res;

public abstract class StyleableRes {
    public static int AbxFlowLayout_LayoutParams_layout_breakLine = 0;
    public static int AbxFlowLayout_LayoutParams_layout_horizontalSpacing = 1;
    public static int AbxFlowLayout_horizontalSpacing = 0;
    public static int AbxFlowLayout_verticalSpacing = 1;
    public static int[] AbxFlowLayout = {2130969194, 2130969945};
    public static int[] AbxFlowLayout_LayoutParams = {2130969280, 2130969343};
}
