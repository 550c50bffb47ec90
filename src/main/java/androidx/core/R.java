package androidx.core;

public final class R {

    public static final class attr {
        public static final int alpha = 2130968615;
        public static final int font = 2130968795;
        public static final int fontProviderAuthority = 2130968797;
        public static final int fontProviderCerts = 2130968798;
        public static final int fontProviderFetchStrategy = 2130968799;
        public static final int fontProviderFetchTimeout = 2130968800;
        public static final int fontProviderPackage = 2130968801;
        public static final int fontProviderQuery = 2130968802;
        public static final int fontStyle = 2130968803;
        public static final int fontVariationSettings = 2130968804;
        public static final int fontWeight = 2130968805;
        public static final int ttcIndex = 2130969117;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099792;
        public static final int notification_icon_bg_color = 2131099793;
        public static final int ripple_material_light = 2131099809;
        public static final int secondary_text_default_material_light = 2131099811;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165264;
        public static final int compat_button_inset_vertical_material = 2131165265;
        public static final int compat_button_padding_horizontal_material = 2131165266;
        public static final int compat_button_padding_vertical_material = 2131165267;
        public static final int compat_control_corner_material = 2131165268;
        public static final int compat_notification_large_icon_max_height = 2131165269;
        public static final int compat_notification_large_icon_max_width = 2131165270;
        public static final int notification_action_icon_size = 2131165411;
        public static final int notification_action_text_size = 2131165412;
        public static final int notification_big_circle_margin = 2131165413;
        public static final int notification_content_margin_start = 2131165414;
        public static final int notification_large_icon_height = 2131165415;
        public static final int notification_large_icon_width = 2131165416;
        public static final int notification_main_column_padding_top = 2131165417;
        public static final int notification_media_narrow_margin = 2131165418;
        public static final int notification_right_icon_size = 2131165419;
        public static final int notification_right_side_padding_top = 2131165420;
        public static final int notification_small_icon_background_padding = 2131165421;
        public static final int notification_small_icon_size_as_large = 2131165422;
        public static final int notification_subtext_size = 2131165423;
        public static final int notification_top_pad = 2131165424;
        public static final int notification_top_pad_large_text = 2131165425;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231231;
        public static final int notification_bg = 2131231232;
        public static final int notification_bg_low = 2131231233;
        public static final int notification_bg_low_normal = 2131231234;
        public static final int notification_bg_low_pressed = 2131231235;
        public static final int notification_bg_normal = 2131231236;
        public static final int notification_bg_normal_pressed = 2131231237;
        public static final int notification_icon_background = 2131231238;
        public static final int notification_template_icon_bg = 2131231239;
        public static final int notification_template_icon_low_bg = 2131231240;
        public static final int notification_tile_bg = 2131231241;
        public static final int notify_panel_notification_icon_bg = 2131231242;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131361807;
        public static final int action_divider = 2131361809;
        public static final int action_image = 2131361810;
        public static final int action_text = 2131361816;
        public static final int actions = 2131361817;
        public static final int async = 2131361827;
        public static final int blocking = 2131361837;
        public static final int chronometer = 2131361857;
        public static final int forever = 2131361945;
        public static final int icon = 2131362018;
        public static final int icon_group = 2131362019;
        public static final int info = 2131362025;
        public static final int italic = 2131362027;
        public static final int line1 = 2131362037;
        public static final int line3 = 2131362038;
        public static final int normal = 2131362124;
        public static final int notification_background = 2131362125;
        public static final int notification_main_column = 2131362126;
        public static final int notification_main_column_container = 2131362127;
        public static final int right_icon = 2131362152;
        public static final int right_side = 2131362153;
        public static final int tag_transition_group = 2131362205;
        public static final int tag_unhandled_key_event_manager = 2131362206;
        public static final int tag_unhandled_key_listeners = 2131362207;
        public static final int text = 2131362208;
        public static final int text2 = 2131362209;
        public static final int time = 2131362219;
        public static final int title = 2131362226;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427343;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131558491;
        public static final int notification_action_tombstone = 2131558492;
        public static final int notification_template_custom_big = 2131558499;
        public static final int notification_template_icon_group = 2131558500;
        public static final int notification_template_part_chronometer = 2131558504;
        public static final int notification_template_part_time = 2131558505;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131821144;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886372;
        public static final int TextAppearance_Compat_Notification_Info = 2131886373;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886375;
        public static final int TextAppearance_Compat_Notification_Time = 2131886378;
        public static final int TextAppearance_Compat_Notification_Title = 2131886380;
        public static final int Widget_Compat_NotificationActionContainer = 2131886550;
        public static final int Widget_Compat_NotificationActionText = 2131886551;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] ColorStateListItem = {16843173, 16843551, 2130968615};
        public static final int[] FontFamily = {2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968795, 2130968803, 2130968804, 2130968805, 2130969117};
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
    private R() {}

}
