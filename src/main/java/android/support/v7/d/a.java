/*
 * Holds integer resource identifiers as compile-time constants, grouped into nested holder classes
 * by kind. In the styleable group, each int array is paired with index constants that give a
 * position inside that array, so a lookup reads the slot named by the constant. The dimen group
 * holds single identifiers with no arrays. No method runs here and no state exists beyond these
 * final fields.
 */
package android.support.v7.d;

public final class a
{
  public static final class styleable
  {
    /**
     * Six entries, addressed by the FontFamily_ index constants 0 through 5 declared below;
     * inserting or reordering an entry shifts every one of those positions.
     */
    public static final int[] FontFamily = { 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728 };
    public static final int FontFamilyFont_font = 0;
    public static final int FontFamilyFont_fontStyle = 1;
    public static final int FontFamilyFont_fontWeight = 2;
    /**
     * Three entries, matched by FontFamilyFont_font, FontFamilyFont_fontStyle and
     * FontFamilyFont_fontWeight at positions 0, 1 and 2.
     */
    public static final int[] FontFamilyFont = { 2130968721, 2130968729, 2130968730 };
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    /**
     * Eleven entries, indexed 0 to 10 by the RecyclerView_ constants; the first two slots belong
     * to the android_ prefixed names.
     */
    public static final int[] RecyclerView = { 16842948, 16842993, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968760, 2130968819, 2130968835, 2130968841 };
    /**
     * Indices follow the array order, not declaration order: descendantFocusability is slot 1,
     * while orientation, declared after it, is slot 0.
     */
    public static final int RecyclerView_android_descendantFocusability = 1;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 2;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
    /**
     * Slots 7 to 10 run in alphabetical order of the names, as the font entries above do, so a new
     * attribute would shift the positions after it.
     */
    public static final int RecyclerView_layoutManager = 7;
    public static final int RecyclerView_reverseLayout = 8;
    public static final int RecyclerView_spanCount = 9;
    public static final int RecyclerView_stackFromEnd = 10;
  }
  
  /**
   * Each identifier here is used on its own, not as an index into an array.
   */
  public static final class dimen
  {
    public static final int compat_button_inset_horizontal_material = 2131165260;
    public static final int compat_button_inset_vertical_material = 2131165261;
    public static final int compat_button_padding_horizontal_material = 2131165262;
    public static final int compat_button_padding_vertical_material = 2131165263;
    public static final int compat_control_corner_material = 2131165264;
    public static final int fastscroll_default_thickness = 2131165305;
    public static final int fastscroll_margin = 2131165306;
    public static final int fastscroll_minimum_range = 2131165307;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165315;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165316;
    public static final int item_touch_helper_swipe_escape_velocity = 2131165317;
    public static final int notification_action_icon_size = 2131165318;
    public static final int notification_action_text_size = 2131165319;
    public static final int notification_big_circle_margin = 2131165320;
    public static final int notification_content_margin_start = 2131165321;
    public static final int notification_large_icon_height = 2131165322;
    public static final int notification_large_icon_width = 2131165323;
    public static final int notification_main_column_padding_top = 2131165324;
    public static final int notification_media_narrow_margin = 2131165325;
    public static final int notification_right_icon_size = 2131165326;
    public static final int notification_right_side_padding_top = 2131165327;
    public static final int notification_small_icon_background_padding = 2131165328;
    public static final int notification_small_icon_size_as_large = 2131165329;
    public static final int notification_subtext_size = 2131165330;
    public static final int notification_top_pad = 2131165331;
    public static final int notification_top_pad_large_text = 2131165332;
  }
}
