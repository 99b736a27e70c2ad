package androidx.fragment;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int fragment_fast_out_extra_slow_in = 2130771992;
    }

    public static final class animator {
        private animator() {
        }

        public static int fragment_close_enter = 2130837504;
        public static int fragment_close_exit = 2130837505;
        public static int fragment_fade_enter = 2130837506;
        public static int fragment_fade_exit = 2130837507;
        public static int fragment_open_enter = 2130837508;
        public static int fragment_open_exit = 2130837509;
    }

    public static final class attr {
        private attr() {
        }

        public static int alpha = 2130968618;
        public static int font = 2130968715;
        public static int fontProviderAuthority = 2130968717;
        public static int fontProviderCerts = 2130968718;
        public static int fontProviderFetchStrategy = 2130968719;
        public static int fontProviderFetchTimeout = 2130968720;
        public static int fontProviderPackage = 2130968721;
        public static int fontProviderQuery = 2130968722;
        public static int fontStyle = 2130968724;
        public static int fontVariationSettings = 2130968725;
        public static int fontWeight = 2130968726;
        public static int ttcIndex = 2130968881;
    }

    public static final class color {
        private color() {
        }

        public static int notification_action_color_filter = 2131099726;
        public static int notification_icon_bg_color = 2131099727;
        public static int ripple_material_light = 2131099737;
        public static int secondary_text_default_material_light = 2131099740;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int compat_button_inset_horizontal_material = 2131165265;
        public static int compat_button_inset_vertical_material = 2131165266;
        public static int compat_button_padding_horizontal_material = 2131165267;
        public static int compat_button_padding_vertical_material = 2131165268;
        public static int compat_control_corner_material = 2131165269;
        public static int compat_notification_large_icon_max_height = 2131165270;
        public static int compat_notification_large_icon_max_width = 2131165271;
        public static int notification_action_icon_size = 2131165281;
        public static int notification_action_text_size = 2131165282;
        public static int notification_big_circle_margin = 2131165283;
        public static int notification_content_margin_start = 2131165284;
        public static int notification_large_icon_height = 2131165285;
        public static int notification_large_icon_width = 2131165286;
        public static int notification_main_column_padding_top = 2131165287;
        public static int notification_media_narrow_margin = 2131165288;
        public static int notification_right_icon_size = 2131165289;
        public static int notification_right_side_padding_top = 2131165290;
        public static int notification_small_icon_background_padding = 2131165291;
        public static int notification_small_icon_size_as_large = 2131165292;
        public static int notification_subtext_size = 2131165293;
        public static int notification_top_pad = 2131165294;
        public static int notification_top_pad_large_text = 2131165295;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int notification_action_background = 2131230836;
        public static int notification_bg = 2131230837;
        public static int notification_bg_low = 2131230838;
        public static int notification_bg_low_normal = 2131230839;
        public static int notification_bg_low_pressed = 2131230840;
        public static int notification_bg_normal = 2131230841;
        public static int notification_bg_normal_pressed = 2131230842;
        public static int notification_icon_background = 2131230843;
        public static int notification_template_icon_bg = 2131230845;
        public static int notification_template_icon_low_bg = 2131230846;
        public static int notification_tile_bg = 2131230847;
        public static int notify_panel_notification_icon_bg = 2131230848;
    }

    public static final class id {
        private id() {
        }

        public static int accessibility_action_clickable_span = 2131296262;
        public static int accessibility_custom_action_0 = 2131296263;
        public static int accessibility_custom_action_1 = 2131296264;
        public static int accessibility_custom_action_10 = 2131296265;
        public static int accessibility_custom_action_11 = 2131296266;
        public static int accessibility_custom_action_12 = 2131296267;
        public static int accessibility_custom_action_13 = 2131296268;
        public static int accessibility_custom_action_14 = 2131296269;
        public static int accessibility_custom_action_15 = 2131296270;
        public static int accessibility_custom_action_16 = 2131296271;
        public static int accessibility_custom_action_17 = 2131296272;
        public static int accessibility_custom_action_18 = 2131296273;
        public static int accessibility_custom_action_19 = 2131296274;
        public static int accessibility_custom_action_2 = 2131296275;
        public static int accessibility_custom_action_20 = 2131296276;
        public static int accessibility_custom_action_21 = 2131296277;
        public static int accessibility_custom_action_22 = 2131296278;
        public static int accessibility_custom_action_23 = 2131296279;
        public static int accessibility_custom_action_24 = 2131296280;
        public static int accessibility_custom_action_25 = 2131296281;
        public static int accessibility_custom_action_26 = 2131296282;
        public static int accessibility_custom_action_27 = 2131296283;
        public static int accessibility_custom_action_28 = 2131296284;
        public static int accessibility_custom_action_29 = 2131296285;
        public static int accessibility_custom_action_3 = 2131296286;
        public static int accessibility_custom_action_30 = 2131296287;
        public static int accessibility_custom_action_31 = 2131296288;
        public static int accessibility_custom_action_4 = 2131296289;
        public static int accessibility_custom_action_5 = 2131296290;
        public static int accessibility_custom_action_6 = 2131296291;
        public static int accessibility_custom_action_7 = 2131296292;
        public static int accessibility_custom_action_8 = 2131296293;
        public static int accessibility_custom_action_9 = 2131296294;
        public static int action_container = 2131296302;
        public static int action_divider = 2131296304;
        public static int action_image = 2131296305;
        public static int action_text = 2131296311;
        public static int actions = 2131296312;
        public static int async = 2131296320;
        public static int blocking = 2131296323;
        public static int chronometer = 2131296329;
        public static int dialog_button = 2131296341;
        public static int forever = 2131296354;
        public static int fragment_container_view_tag = 2131296355;
        public static int icon = 2131296361;
        public static int icon_group = 2131296362;
        public static int info = 2131296366;
        public static int italic = 2131296369;
        public static int line1 = 2131296371;
        public static int line3 = 2131296372;
        public static int normal = 2131296381;
        public static int notification_background = 2131296382;
        public static int notification_main_column = 2131296383;
        public static int notification_main_column_container = 2131296384;
        public static int right_icon = 2131296394;
        public static int right_side = 2131296395;
        public static int special_effects_controller_view_tag = 2131296416;
        public static int tag_accessibility_actions = 2131296425;
        public static int tag_accessibility_clickable_spans = 2131296426;
        public static int tag_accessibility_heading = 2131296427;
        public static int tag_accessibility_pane_title = 2131296428;
        public static int tag_screen_reader_focusable = 2131296432;
        public static int tag_transition_group = 2131296434;
        public static int tag_unhandled_key_event_manager = 2131296435;
        public static int tag_unhandled_key_listeners = 2131296436;
        public static int text = 2131296438;
        public static int text2 = 2131296439;
        public static int time = 2131296442;
        public static int title = 2131296443;
        public static int view_tree_lifecycle_owner = 2131296452;
        public static int view_tree_saved_state_registry_owner = 2131296454;
        public static int view_tree_view_model_store_owner = 2131296455;
        public static int visible_removing_fragment_view_tag = 2131296456;
    }

    public static final class integer {
        private integer() {
        }

        public static int status_bar_notification_info_maxnum = 2131361797;
    }

    public static final class layout {
        private layout() {
        }

        public static int custom_dialog = 2131492892;
        public static int notification_action = 2131492895;
        public static int notification_action_tombstone = 2131492896;
        public static int notification_template_custom_big = 2131492897;
        public static int notification_template_icon_group = 2131492898;
        public static int notification_template_part_chronometer = 2131492899;
        public static int notification_template_part_time = 2131492900;
    }

    public static final class string {
        private string() {
        }

        public static int status_bar_notification_info_overflow = 2131624096;
    }

    public static final class style {
        private style() {
        }

        public static int TextAppearance_Compat_Notification = 2131689711;
        public static int TextAppearance_Compat_Notification_Info = 2131689712;
        public static int TextAppearance_Compat_Notification_Line2 = 2131689713;
        public static int TextAppearance_Compat_Notification_Time = 2131689714;
        public static int TextAppearance_Compat_Notification_Title = 2131689715;
        public static int Widget_Compat_NotificationActionContainer = 2131689824;
        public static int Widget_Compat_NotificationActionText = 2131689825;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int FontFamily_fontProviderSystemFontFamily = 6;
        public static int FragmentContainerView_android_name;
        public static int FragmentContainerView_android_tag = 1;
        public static int Fragment_android_id = 1;
        public static int Fragment_android_name;
        public static int Fragment_android_tag = 2;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;

        public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968618, 2130968746};
        public static int[] FontFamily = new int[]{2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723};
        public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968715, 2130968724, 2130968725, 2130968726, 2130968881};
        public static int[] Fragment = new int[]{16842755, 16842960, 16842961};
        public static int[] FragmentContainerView = new int[]{16842755, 16842961};
        public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = new int[]{16843173, 16844052};
    }
}
