package com.devspark.progressfragment;

public final class R {

    private R() {
    }

    public static final class styleable {
        public static final int[] FontFamily = {
                2130968807,
                2130968808,
                2130968809,
                2130968810,
                2130968811,
                2130968812
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {
                16844082,
                16844083,
                16844095,
                16844143,
                16844144,
                2130968805,
                2130968813,
                2130968814,
                2130968815,
                2130969156
        };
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

        private styleable() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820887;
        public static final int TextAppearance_Compat_Notification_Info = 2131820888;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131820889;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820890;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131820891;
        public static final int TextAppearance_Compat_Notification_Media = 2131820892;
        public static final int TextAppearance_Compat_Notification_Time = 2131820893;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131820894;
        public static final int TextAppearance_Compat_Notification_Title = 2131820895;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131820896;
        public static final int Widget_Compat_NotificationActionContainer = 2131821088;
        public static final int Widget_Compat_NotificationActionText = 2131821089;

        private style() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131755202;

        private string() {
        }
    }

    public static final class layout {
        public static final int fragment_dialog_progress = 2131492938;
        public static final int fragment_progress = 2131492941;
        public static final int fragment_progress_grid = 2131492942;
        public static final int fragment_progress_list = 2131492943;
        public static final int notification_action = 2131492972;
        public static final int notification_action_tombstone = 2131492973;
        public static final int notification_media_action = 2131492974;
        public static final int notification_media_cancel_action = 2131492975;
        public static final int notification_template_big_media = 2131492976;
        public static final int notification_template_big_media_custom = 2131492977;
        public static final int notification_template_big_media_narrow = 2131492978;
        public static final int notification_template_big_media_narrow_custom = 2131492979;
        public static final int notification_template_custom_big = 2131492980;
        public static final int notification_template_icon_group = 2131492981;
        public static final int notification_template_lines_media = 2131492982;
        public static final int notification_template_media = 2131492983;
        public static final int notification_template_media_custom = 2131492984;
        public static final int notification_template_part_chronometer = 2131492985;
        public static final int notification_template_part_time = 2131492986;

        private layout() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131361796;
        public static final int status_bar_notification_info_maxnum = 2131361814;

        private integer() {
        }
    }

    public static final class id {
        public static final int action0 = 2131296263;
        public static final int action_container = 2131296271;
        public static final int action_divider = 2131296273;
        public static final int action_image = 2131296274;
        public static final int action_text = 2131296280;
        public static final int actions = 2131296281;
        public static final int async = 2131296291;
        public static final int blocking = 2131296299;
        public static final int cancel_action = 2131296311;
        public static final int chronometer = 2131296320;
        public static final int content_container = 2131296332;
        public static final int end_padder = 2131296370;
        public static final int forever = 2131296393;
        public static final int grid = 2131296397;
        public static final int grid_container = 2131296398;
        public static final int header_container = 2131296404;
        public static final int icon = 2131296409;
        public static final int icon_group = 2131296410;
        public static final int info = 2131296415;
        public static final int italic = 2131296430;
        public static final int line1 = 2131296438;
        public static final int line3 = 2131296439;
        public static final int list_container = 2131296442;
        public static final int media_actions = 2131296461;
        public static final int normal = 2131296475;
        public static final int notification_background = 2131296476;
        public static final int notification_main_column = 2131296477;
        public static final int notification_main_column_container = 2131296478;
        public static final int progress_container = 2131296511;
        public static final int progress_text = 2131296513;
        public static final int right_icon = 2131296521;
        public static final int right_side = 2131296522;
        public static final int status_bar_latest_event_content = 2131296588;
        public static final int text = 2131296612;
        public static final int text2 = 2131296613;
        public static final int time = 2131296624;
        public static final int title = 2131296626;

        private id() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231125;
        public static final int notification_bg = 2131231126;
        public static final int notification_bg_low = 2131231127;
        public static final int notification_bg_low_normal = 2131231128;
        public static final int notification_bg_low_pressed = 2131231129;
        public static final int notification_bg_normal = 2131231130;
        public static final int notification_bg_normal_pressed = 2131231131;
        public static final int notification_icon_background = 2131231132;
        public static final int notification_template_icon_bg = 2131231133;
        public static final int notification_template_icon_low_bg = 2131231134;
        public static final int notification_tile_bg = 2131231135;
        public static final int notify_panel_notification_icon_bg = 2131231136;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165267;
        public static final int compat_button_inset_vertical_material = 2131165268;
        public static final int compat_button_padding_horizontal_material = 2131165269;
        public static final int compat_button_padding_vertical_material = 2131165270;
        public static final int compat_control_corner_material = 2131165271;
        public static final int notification_action_icon_size = 2131165418;
        public static final int notification_action_text_size = 2131165419;
        public static final int notification_big_circle_margin = 2131165420;
        public static final int notification_content_margin_start = 2131165421;
        public static final int notification_large_icon_height = 2131165422;
        public static final int notification_large_icon_width = 2131165423;
        public static final int notification_main_column_padding_top = 2131165424;
        public static final int notification_media_narrow_margin = 2131165425;
        public static final int notification_right_icon_size = 2131165426;
        public static final int notification_right_side_padding_top = 2131165427;
        public static final int notification_small_icon_background_padding = 2131165428;
        public static final int notification_small_icon_size_as_large = 2131165429;
        public static final int notification_subtext_size = 2131165430;
        public static final int notification_top_pad = 2131165431;
        public static final int notification_top_pad_large_text = 2131165432;

        private dimen() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099809;
        public static final int notification_icon_bg_color = 2131099810;
        public static final int notification_material_background_media_default_color = 2131099811;
        public static final int primary_text_default_material_dark = 2131099830;
        public static final int ripple_material_light = 2131099837;
        public static final int secondary_text_default_material_dark = 2131099838;
        public static final int secondary_text_default_material_light = 2131099839;

        private color() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {
        }
    }

    public static final class attr {
        public static final int font = 2130968805;
        public static final int fontProviderAuthority = 2130968807;
        public static final int fontProviderCerts = 2130968808;
        public static final int fontProviderFetchStrategy = 2130968809;
        public static final int fontProviderFetchTimeout = 2130968810;
        public static final int fontProviderPackage = 2130968811;
        public static final int fontProviderQuery = 2130968812;
        public static final int fontStyle = 2130968813;
        public static final int fontWeight = 2130968815;

        private attr() {
        }
    }
}
