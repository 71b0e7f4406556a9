package com.newrelic.agent.android;

public final class R {

    private R() {}

    public static final class attr {
        public static int action = 2130968579;
        public static int alpha = 2130968633;
        public static int argType = 2130968645;
        public static int data = 2130968970;
        public static int dataPattern = 2130968971;
        public static int destination = 2130968988;
        public static int enterAnim = 2130969061;
        public static int exitAnim = 2130969069;
        public static int font = 2130969137;
        public static int fontProviderAuthority = 2130969139;
        public static int fontProviderCerts = 2130969140;
        public static int fontProviderFetchStrategy = 2130969142;
        public static int fontProviderFetchTimeout = 2130969143;
        public static int fontProviderPackage = 2130969144;
        public static int fontProviderQuery = 2130969145;
        public static int fontProviderSystemFontFamily = 2130969146;
        public static int fontStyle = 2130969148;
        public static int fontVariationSettings = 2130969149;
        public static int fontWeight = 2130969150;
        public static int graph = 2130969158;
        public static int lStar = 2130969272;
        public static int launchSingleTop = 2130969285;
        public static int mimeType = 2130969442;
        public static int navGraph = 2130969484;
        public static int nestedScrollViewStyle = 2130969492;
        public static int nullable = 2130969494;
        public static int popEnterAnim = 2130969549;
        public static int popExitAnim = 2130969550;
        public static int popUpTo = 2130969551;
        public static int popUpToInclusive = 2130969552;
        public static int queryPatterns = 2130969579;
        public static int shortcutMatchRequired = 2130969649;
        public static int startDestination = 2130969700;
        public static int targetPackage = 2130969768;
        public static int ttcIndex = 2130969916;
        public static int uri = 2130969928;

        private attr() {}
    }

    public static final class color {
        public static int androidx_core_ripple_material_light = 2131099678;
        public static int androidx_core_secondary_text_default_material_light = 2131099679;
        public static int notification_action_color_filter = 2131100510;
        public static int notification_icon_bg_color = 2131100511;
        public static int ripple_material_light = 2131100569;
        public static int secondary_text_default_material_light = 2131100579;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165286;
        public static int compat_button_inset_vertical_material = 2131165287;
        public static int compat_button_padding_horizontal_material = 2131165288;
        public static int compat_button_padding_vertical_material = 2131165289;
        public static int compat_control_corner_material = 2131165290;
        public static int compat_notification_large_icon_max_height = 2131165291;
        public static int compat_notification_large_icon_max_width = 2131165292;
        public static int notification_action_icon_size = 2131165808;
        public static int notification_action_text_size = 2131165809;
        public static int notification_big_circle_margin = 2131165810;
        public static int notification_content_margin_start = 2131165811;
        public static int notification_large_icon_height = 2131165812;
        public static int notification_large_icon_width = 2131165813;
        public static int notification_main_column_padding_top = 2131165814;
        public static int notification_media_narrow_margin = 2131165815;
        public static int notification_right_icon_size = 2131165816;
        public static int notification_right_side_padding_top = 2131165817;
        public static int notification_small_icon_background_padding = 2131165818;
        public static int notification_small_icon_size_as_large = 2131165819;
        public static int notification_subtext_size = 2131165820;
        public static int notification_top_pad = 2131165821;
        public static int notification_top_pad_large_text = 2131165822;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 2131231874;
        public static int notification_bg = 2131231875;
        public static int notification_bg_low = 2131231876;
        public static int notification_bg_low_normal = 2131231877;
        public static int notification_bg_low_pressed = 2131231878;
        public static int notification_bg_normal = 2131231879;
        public static int notification_bg_normal_pressed = 2131231880;
        public static int notification_icon_background = 2131231881;
        public static int notification_template_icon_bg = 2131231883;
        public static int notification_template_icon_low_bg = 2131231884;
        public static int notification_tile_bg = 2131231885;
        public static int notify_panel_notification_icon_bg = 2131231886;

        private drawable() {}
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131361831;
        public static int accessibility_custom_action_0 = 2131361835;
        public static int accessibility_custom_action_1 = 2131361836;
        public static int accessibility_custom_action_10 = 2131361837;
        public static int accessibility_custom_action_11 = 2131361838;
        public static int accessibility_custom_action_12 = 2131361839;
        public static int accessibility_custom_action_13 = 2131361840;
        public static int accessibility_custom_action_14 = 2131361841;
        public static int accessibility_custom_action_15 = 2131361842;
        public static int accessibility_custom_action_16 = 2131361843;
        public static int accessibility_custom_action_17 = 2131361844;
        public static int accessibility_custom_action_18 = 2131361845;
        public static int accessibility_custom_action_19 = 2131361846;
        public static int accessibility_custom_action_2 = 2131361847;
        public static int accessibility_custom_action_20 = 2131361848;
        public static int accessibility_custom_action_21 = 2131361849;
        public static int accessibility_custom_action_22 = 2131361850;
        public static int accessibility_custom_action_23 = 2131361851;
        public static int accessibility_custom_action_24 = 2131361852;
        public static int accessibility_custom_action_25 = 2131361853;
        public static int accessibility_custom_action_26 = 2131361854;
        public static int accessibility_custom_action_27 = 2131361855;
        public static int accessibility_custom_action_28 = 2131361856;
        public static int accessibility_custom_action_29 = 2131361857;
        public static int accessibility_custom_action_3 = 2131361858;
        public static int accessibility_custom_action_30 = 2131361859;
        public static int accessibility_custom_action_31 = 2131361860;
        public static int accessibility_custom_action_4 = 2131361861;
        public static int accessibility_custom_action_5 = 2131361862;
        public static int accessibility_custom_action_6 = 2131361863;
        public static int accessibility_custom_action_7 = 2131361864;
        public static int accessibility_custom_action_8 = 2131361865;
        public static int accessibility_custom_action_9 = 2131361866;
        public static int action_container = 2131361886;
        public static int action_divider = 2131361888;
        public static int action_image = 2131361890;
        public static int action_text = 2131361900;
        public static int actions = 2131361901;
        public static int androidx_compose_ui_view_composition_context = 2131361929;
        public static int async = 2131361937;
        public static int blocking = 2131362009;
        public static int chronometer = 2131362098;
        public static int compose_view_saveable_id_tag = 2131362180;
        public static int dialog_button = 2131362334;
        public static int forever = 2131362536;
        public static int hide_in_inspector_tag = 2131362593;
        public static int icon = 2131362609;
        public static int icon_group = 2131362610;
        public static int info = 2131362630;
        public static int inspection_slot_table_set = 2131362633;
        public static int italic = 2131362648;
        public static int line1 = 2131362880;
        public static int line3 = 2131362882;
        public static int nav_controller_view_tag = 2131363198;
        public static int newrelic_privacy = 2131363213;
        public static int normal = 2131363221;
        public static int notification_background = 2131363229;
        public static int notification_main_column = 2131363231;
        public static int notification_main_column_container = 2131363232;
        public static int right_icon = 2131363435;
        public static int right_side = 2131363437;
        public static int tag_accessibility_actions = 2131363742;
        public static int tag_accessibility_clickable_spans = 2131363743;
        public static int tag_accessibility_heading = 2131363744;
        public static int tag_accessibility_pane_title = 2131363745;
        public static int tag_on_apply_window_listener = 2131363747;
        public static int tag_on_receive_content_listener = 2131363748;
        public static int tag_on_receive_content_mime_types = 2131363749;
        public static int tag_screen_reader_focusable = 2131363750;
        public static int tag_state_description = 2131363751;
        public static int tag_transition_group = 2131363753;
        public static int tag_unhandled_key_event_manager = 2131363754;
        public static int tag_unhandled_key_listeners = 2131363755;
        public static int tag_window_insets_animation_callback = 2131363756;
        public static int text = 2131363771;
        public static int text2 = 2131363772;
        public static int time = 2131363804;
        public static int title = 2131363812;
        public static int view_tree_lifecycle_owner = 2131364462;
        public static int view_tree_on_back_pressed_dispatcher_owner = 2131364463;
        public static int view_tree_saved_state_registry_owner = 2131364464;
        public static int view_tree_view_model_store_owner = 2131364465;
        public static int wrapped_composition_tag = 2131364487;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427388;

        private integer() {}
    }

    public static final class layout {
        public static int custom_dialog = 2131558552;
        public static int notification_action = 2131558820;
        public static int notification_action_tombstone = 2131558821;
        public static int notification_template_custom_big = 2131558828;
        public static int notification_template_icon_group = 2131558829;
        public static int notification_template_part_chronometer = 2131558833;
        public static int notification_template_part_time = 2131558834;

        private layout() {}
    }

    public static final class string {
        public static int close_drawer = 2131886357;
        public static int close_sheet = 2131886360;
        public static int default_error_message = 2131886453;
        public static int in_progress = 2131886757;
        public static int indeterminate = 2131886771;
        public static int module_name = 2131887061;
        public static int navigation_menu = 2131887110;
        public static int not_selected = 2131887182;
        public static int on = 2131887206;
        public static int selected = 2131887413;
        public static int status_bar_notification_info_overflow = 2131887491;
        public static int tab = 2131887530;
        public static int template_percent = 2131887556;

        private string() {}
    }

    public static final class style {
        public static int DialogWindowTheme = 2131951937;
        public static int TextAppearance_Compat_Notification = 2131952163;
        public static int TextAppearance_Compat_Notification_Info = 2131952164;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952166;
        public static int TextAppearance_Compat_Notification_Time = 2131952169;
        public static int TextAppearance_Compat_Notification_Title = 2131952171;
        public static int Widget_Compat_NotificationActionContainer = 2131952551;
        public static int Widget_Compat_NotificationActionText = 2131952552;

        private style() {}
    }

    public static final class styleable {
        public static int[] ActivityNavigator = {16842755, 2130968579, 2130968970, 2130968971, 2130969768};
        public static int ActivityNavigator_action = 1;
        public static int ActivityNavigator_android_name = 0;
        public static int ActivityNavigator_data = 2;
        public static int ActivityNavigator_dataPattern = 3;
        public static int ActivityNavigator_targetPackage = 4;
        public static int[] Capability = {2130969579, 2130969649};
        public static int Capability_queryPatterns = 0;
        public static int Capability_shortcutMatchRequired = 1;
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968633, 2130969272};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = {2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969137, 2130969148, 2130969149, 2130969150, 2130969916};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] NavAction = {16842960, 2130968988, 2130969061, 2130969069, 2130969285, 2130969549, 2130969550, 2130969551, 2130969552};
        public static int NavAction_android_id = 0;
        public static int NavAction_destination = 1;
        public static int NavAction_enterAnim = 2;
        public static int NavAction_exitAnim = 3;
        public static int NavAction_launchSingleTop = 4;
        public static int NavAction_popEnterAnim = 5;
        public static int NavAction_popExitAnim = 6;
        public static int NavAction_popUpTo = 7;
        public static int NavAction_popUpToInclusive = 8;
        public static int[] NavArgument = {16842755, 16843245, 2130968645, 2130969494};
        public static int NavArgument_android_defaultValue = 1;
        public static int NavArgument_android_name = 0;
        public static int NavArgument_argType = 2;
        public static int NavArgument_nullable = 3;
        public static int[] NavDeepLink = {16844014, 2130968579, 2130969442, 2130969928};
        public static int NavDeepLink_action = 1;
        public static int NavDeepLink_android_autoVerify = 0;
        public static int NavDeepLink_mimeType = 2;
        public static int NavDeepLink_uri = 3;
        public static int[] NavGraphNavigator = {2130969700};
        public static int NavGraphNavigator_startDestination = 0;
        public static int[] NavHost = {2130969484};
        public static int NavHost_navGraph = 0;
        public static int[] NavInclude = {2130969158};
        public static int NavInclude_graph = 0;
        public static int[] Navigator = {16842753, 16842960};
        public static int Navigator_android_id = 1;
        public static int Navigator_android_label = 0;

        private styleable() {}
    }
}
