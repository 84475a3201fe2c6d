/*
 * Holds integer resource identifiers, grouped by kind into nested classes for layouts, view ids,
 * dimensions and styleable attributes. Code looks them up through the platform Resources, as
 * ExpandableTagView does with the two expandable_tag dimensions. The int constants are
 * compile-time constants, so their values are copied into calling code. The styleable arrays are
 * filled once by a static initializer and are read by position through the paired index constants.
 */
package com.beldaza.bqviewercontrols;

public final class ViewerResources {

    /**
     * Layout identifiers, for passing to a layout inflater.
     */
    public static final class Layout {
        public static final int bottom_bar_view = 0x7f03002f;
        public static final int notification_action = 0x7f030071;
        public static final int notification_action_tombstone = 0x7f030072;
        public static final int notification_media_action = 0x7f030073;
        public static final int notification_media_cancel_action = 0x7f030074;
        public static final int notification_template_big_media = 0x7f030075;
        public static final int notification_template_big_media_custom = 0x7f030076;
        public static final int notification_template_big_media_narrow = 0x7f030077;
        public static final int notification_template_big_media_narrow_custom = 0x7f030078;
        public static final int notification_template_custom_big = 0x7f030079;
        public static final int notification_template_icon_group = 0x7f03007a;
        public static final int notification_template_lines_media = 0x7f03007b;
        public static final int notification_template_media = 0x7f03007c;
        public static final int notification_template_media_custom = 0x7f03007d;
        public static final int notification_template_part_chronometer = 0x7f03007e;
        public static final int notification_template_part_time = 0x7f03007f;
    }

    /**
     * View identifiers, for finding child views inside inflated layouts.
     */
    public static final class Id {
        public static final int action0 = 0x7f0d01e8;
        public static final int action_container = 0x7f0d01e5;
        public static final int action_divider = 0x7f0d01ec;
        public static final int action_image = 0x7f0d01e6;
        public static final int action_text = 0x7f0d01e7;
        public static final int actions = 0x7f0d01f5;
        public static final int all = 0x7f0d002f;
        public static final int async = 0x7f0d0030;
        public static final int back_button = 0x7f0d00c9;
        public static final int blocking = 0x7f0d0031;
        public static final int bottom = 0x7f0d0021;
        public static final int center = 0x7f0d0022;
        public static final int center_horizontal = 0x7f0d0023;
        public static final int center_vertical = 0x7f0d0024;
        public static final int cancel_action = 0x7f0d01e9;
        public static final int chronometer = 0x7f0d01f1;
        public static final int clip_horizontal = 0x7f0d0025;
        public static final int clip_vertical = 0x7f0d0026;
        public static final int end = 0x7f0d0027;
        public static final int end_padder = 0x7f0d01f7;
        public static final int fill = 0x7f0d0028;
        public static final int fill_horizontal = 0x7f0d0029;
        public static final int fill_vertical = 0x7f0d002a;
        public static final int forever = 0x7f0d0032;
        public static final int icon = 0x7f0d005c;
        public static final int icon_group = 0x7f0d01f6;
        public static final int info = 0x7f0d01f2;
        public static final int italic = 0x7f0d0033;
        public static final int left = 0x7f0d002b;
        public static final int line1 = 0x7f0d0005;
        public static final int line3 = 0x7f0d0006;
        public static final int main_text = 0x7f0d00cc;
        public static final int media_actions = 0x7f0d01eb;
        public static final int none = 0x7f0d0014;
        public static final int normal = 0x7f0d0010;
        public static final int notification_background = 0x7f0d01f4;
        public static final int notification_main_column = 0x7f0d01ee;
        public static final int notification_main_column_container = 0x7f0d01ed;
        public static final int right = 0x7f0d002c;
        public static final int right_icon = 0x7f0d01f3;
        public static final int right_side = 0x7f0d01ef;
        public static final int secondary_text = 0x7f0d00cd;
        public static final int seek_page = 0x7f0d00ca;
        public static final int start = 0x7f0d002d;
        public static final int status_bar_latest_event_content = 0x7f0d01ea;
        public static final int tag_transition_group = 0x7f0d000a;
        public static final int text = 0x7f0d000b;
        public static final int text2 = 0x7f0d000c;
        public static final int text_container = 0x7f0d00cb;
        public static final int time = 0x7f0d01f0;
        public static final int title = 0x7f0d000d;
        public static final int top = 0x7f0d002e;
    }

    /**
     * Dimension identifiers. Resources.getDimension returns their pixel value as a float, and
     * callers such as ExpandableTagView cast it to int, which drops the fraction.
     */
    public static final class Dimen {
        public static final int bottom_bar_back_button_size = 0x7f090085;
        public static final int bottom_bar_container_padding_left = 0x7f090086;
        public static final int bottom_bar_height = 0x7f090087;
        public static final int bottom_bar_seekbar_height = 0x7f090088;
        public static final int bottom_bar_text_container_height = 0x7f090089;
        public static final int bottom_bar_text_container_padding_right = 0x7f09008a;
        public static final int bottom_bar_text_container_width = 0x7f090007;
        public static final int bottom_bar_text_size = 0x7f09008b;
        public static final int compat_button_inset_horizontal_material = 0x7f0900a2;
        public static final int compat_button_inset_vertical_material = 0x7f0900a3;
        public static final int compat_button_padding_horizontal_material = 0x7f0900a4;
        public static final int compat_button_padding_vertical_material = 0x7f0900a5;
        public static final int compat_control_corner_material = 0x7f0900a6;
        /**
         * Read together on the first sized call to ExpandableTagView.applyExpanded. The first sets
         * how much of the tag stays visible when collapsed, and the next sets the tap tolerance.
         */
        public static final int expandable_tag_collapsed_width = 0x7f0900b0;
        public static final int expandable_tag_tap_offset = 0x7f0900b1;
        public static final int notification_action_icon_size = 0x7f090117;
        public static final int notification_action_text_size = 0x7f090118;
        public static final int notification_big_circle_margin = 0x7f090119;
        public static final int notification_content_margin_start = 0x7f090029;
        public static final int notification_large_icon_height = 0x7f09011a;
        public static final int notification_large_icon_width = 0x7f09011b;
        public static final int notification_main_column_padding_top = 0x7f09002a;
        public static final int notification_media_narrow_margin = 0x7f09002b;
        public static final int notification_right_icon_size = 0x7f09011c;
        public static final int notification_right_side_padding_top = 0x7f090027;
        public static final int notification_small_icon_background_padding = 0x7f09011d;
        public static final int notification_small_icon_size_as_large = 0x7f09011e;
        public static final int notification_subtext_size = 0x7f09011f;
        public static final int notification_top_pad = 0x7f090120;
        public static final int notification_top_pad_large_text = 0x7f090121;
    }

    /**
     * Attribute arrays, each paired with index constants named after the array. Passing an array
     * to obtainStyledAttributes gives a TypedArray whose index i holds the attribute at position i
     * of the array, and the constants supply those positions.
     */
    public static final class Styleable {
        public static final int[] BottomBarView;
        /**
         * These six indexes, 0 to 5, cover all six entries of BottomBarView. They are listed by
         * name, not by position.
         */
        public static final int BottomBarView_backButtonDrawable = 0x00000001;
        public static final int BottomBarView_backgroundColor = 0x00000000;
        public static final int BottomBarView_progressCurrentAndMaxTextColor = 0x00000005;
        public static final int BottomBarView_progressDrawable = 0x00000003;
        public static final int BottomBarView_progressPercentageColor = 0x00000004;
        public static final int BottomBarView_progressThumbDrawable = 0x00000002;
        public static final int[] CoordinatorLayout;
        /**
         * Its seven index constants cover positions 0 to 6 of the seven-entry array.
         */
        public static final int[] CoordinatorLayout_Layout;
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;
        public static final int CoordinatorLayout_Layout_layout_anchor = 0x00000002;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000004;
        public static final int CoordinatorLayout_Layout_layout_behavior = 0x00000001;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000006;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;
        public static final int CoordinatorLayout_Layout_layout_keyline = 0x00000003;
        /**
         * The two positions of the two-entry CoordinatorLayout array.
         */
        public static final int CoordinatorLayout_keylines = 0x00000000;
        public static final int CoordinatorLayout_statusBarBackground = 0x00000001;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        /**
         * Positions 0 to 5 of the six-entry FontFamilyFont array.
         */
        public static final int FontFamilyFont_android_font = 0x00000000;
        public static final int FontFamilyFont_android_fontStyle = 0x00000002;
        public static final int FontFamilyFont_android_fontWeight = 0x00000001;
        public static final int FontFamilyFont_font = 0x00000004;
        public static final int FontFamilyFont_fontStyle = 0x00000003;
        public static final int FontFamilyFont_fontWeight = 0x00000005;
        /**
         * Positions 0 to 5 of the six-entry FontFamily array.
         */
        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        public static final int FontFamily_fontProviderCerts = 0x00000003;
        public static final int FontFamily_fontProviderFetchStrategy = 0x00000004;
        public static final int FontFamily_fontProviderFetchTimeout = 0x00000005;
        public static final int FontFamily_fontProviderPackage = 0x00000001;
        public static final int FontFamily_fontProviderQuery = 0x00000002;
        static {
            // Each blank final array must be assigned exactly once, here. This block runs when
            // Styleable is first initialized, separately from the other nested classes. The order
            // of entries must match the index constants above, so reordering an array means
            // renumbering its constants.
            BottomBarView = new int[]{
                    0x7f0100b7, 0x7f0100b8, 0x7f0100b9, 0x7f0100ba, 0x7f0100bb, 0x7f0100bc
            };
            CoordinatorLayout = new int[]{
                    0x7f0100ce, 0x7f0100cf
            };
            // Seven entries, matched by CoordinatorLayout_Layout indexes 0 to 6.
            CoordinatorLayout_Layout = new int[]{
                    0x010100b3, 0x7f0100d0, 0x7f0100d1, 0x7f0100d2, 0x7f0100d3, 0x7f0100d4, 0x7f0100d5
            };
            FontFamily = new int[]{
                    0x7f0100de, 0x7f0100df, 0x7f0100e0, 0x7f0100e1, 0x7f0100e2, 0x7f0100e3
            };
            // Six entries, matched by the FontFamilyFont indexes.
            FontFamilyFont = new int[]{
                    0x01010532, 0x01010533, 0x0101053f, 0x7f0100e4, 0x7f0100e5, 0x7f0100e6
            };
        }
    }
}
