package eu.chainfire.firepaper.fivehundredpx;

public final class R {
    public static final class array {
        public static final int no_images=0x7f090008;
        public static final int settings_categories_entries=0x7f090002;
        public static final int settings_categories_entryvalues=0x7f090003;
        public static final int settings_dream_refresh_entries=0x7f090006;
        public static final int settings_dream_refresh_entryvalues=0x7f090007;
        public static final int settings_feature_entries=0x7f090000;
        public static final int settings_feature_entryvalues=0x7f090001;
        public static final int settings_lwp_refresh_entries=0x7f090004;
        public static final int settings_lwp_refresh_entryvalues=0x7f090005;
        public static final int settings_muzei_refresh_entries=0x7f090009;
        public static final int settings_muzei_refresh_entryvalues=0x7f09000a;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int landscape=0x7f070001;
        public static final int twopane=0x7f070000;
    }
    public static final class color {
        public static final int material_black=0x7f05000b;
        public static final int material_light_blue_100=0x7f050001;
        public static final int material_light_blue_200=0x7f050002;
        public static final int material_light_blue_300=0x7f050003;
        public static final int material_light_blue_400=0x7f050004;
        public static final int material_light_blue_50=0x7f050000;
        public static final int material_light_blue_500=0x7f050005;
        public static final int material_light_blue_600=0x7f050006;
        public static final int material_light_blue_700=0x7f050007;
        public static final int material_light_blue_800=0x7f050008;
        public static final int material_light_blue_900=0x7f050009;
        public static final int material_white=0x7f05000a;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int dialog_horizontal_margin=0x7f060004;
        public static final int dialog_vertical_margin=0x7f060005;
        public static final int historyentry_detail_horizontal_margin=0x7f060002;
        public static final int historyentry_detail_vertical_margin=0x7f060003;
    }
    public static final class drawable {
        public static final int background_tv=0x7f020000;
        public static final int ic_action_delete=0x7f020001;
        public static final int ic_action_pin=0x7f020002;
        public static final int ic_action_share=0x7f020003;
        public static final int ic_image_placeholder=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int ic_launcher_tv=0x7f020006;
        public static final int ic_muzei=0x7f020007;
        public static final int ic_wallpaper=0x7f020008;
    }
    public static final class id {
        public static final int checkLandscape=0x7f0b0004;
        public static final int checkPortrait=0x7f0b0003;
        public static final int detail_author=0x7f0b000d;
        public static final int detail_title=0x7f0b000c;
        public static final int dream_author=0x7f0b0008;
        public static final int dream_surface=0x7f0b0007;
        public static final int dream_title=0x7f0b0009;
        public static final int historyentry_detail_container=0x7f0b0002;
        public static final int historyentry_list=0x7f0b0000;
        public static final int image=0x7f0b000b;
        public static final int internalEmpty=0x7f0b000f;
        public static final int label=0x7f0b0005;
        public static final int listContainer=0x7f0b000e;
        public static final int progressContainer=0x7f0b000a;
        public static final int slider=0x7f0b0006;
        public static final int slider_preference_layout=0x7f0b0010;
        public static final int slider_preference_seekbar=0x7f0b0015;
        public static final int slider_preference_text_left=0x7f0b0012;
        public static final int slider_preference_text_middle=0x7f0b0013;
        public static final int slider_preference_text_right=0x7f0b0014;
        public static final int slider_preference_textbar=0x7f0b0011;
        public static final int thumb=0x7f0b0001;
    }
    public static final class layout {
        public static final int activity_historyentry_list=0x7f030000;
        public static final int activity_historyentry_list_item=0x7f030001;
        public static final int activity_historyentry_twopane=0x7f03000a;
        public static final int activity_historyentry_twopane_landscape=0x7f030002;
        public static final int activity_historyentry_twopane_portrait=0x7f030003;
        public static final int dialog_pin=0x7f030004;
        public static final int dream=0x7f030005;
        public static final int dream_hwa=0x7f030006;
        public static final int fragment_historyentry_detail=0x7f030007;
        public static final int fragment_historyentry_list=0x7f030008;
        public static final int slider_preference_dialog=0x7f030009;
    }
    public static final class string {
        public static final int _500px_7days_popup_description=0x7f080059;
        public static final int _500px_7days_popup_description_tv=0x7f08005b;
        public static final int _500px_7days_popup_title=0x7f080058;
        public static final int _500px_7days_popup_title_tv=0x7f08005a;
        public static final int app_name=0x7f080000;
        public static final int dialog_pin_title=0x7f080067;
        public static final int donate_popup_description=0x7f080053;
        public static final int donate_popup_title=0x7f080052;
        public static final int downloading=0x7f080009;
        public static final int follow_gplus=0x7f080040;
        public static final int follow_nothanks=0x7f080042;
        public static final int follow_popup_desc=0x7f08003f;
        public static final int follow_popup_title=0x7f08003e;
        public static final int follow_pref_desc=0x7f08003d;
        public static final int follow_pref_title=0x7f08003c;
        public static final int follow_twitter=0x7f080041;
        public static final int format_day=0x7f080068;
        public static final int format_days=0x7f080069;
        public static final int format_hour=0x7f08006a;
        public static final int format_hours=0x7f08006b;
        public static final int generic_cancel=0x7f080003;
        public static final int generic_clear=0x7f080007;
        public static final int generic_close=0x7f080006;
        public static final int generic_landscape=0x7f080078;
        public static final int generic_no=0x7f080005;
        public static final int generic_ok=0x7f080002;
        public static final int generic_portrait=0x7f080077;
        public static final int generic_upgrade=0x7f080008;
        public static final int generic_yes=0x7f080004;
        public static final int history_clear_description=0x7f080048;
        public static final int history_clear_title=0x7f080047;
        public static final int history_delete=0x7f080049;
        public static final int history_pin=0x7f080066;
        public static final int history_share=0x7f08006c;
        public static final int history_share_format=0x7f08006d;
        public static final int history_share_send_to=0x7f08006e;
        public static final int landscape=0x7f080063;
        public static final int landscape_disabled=0x7f080065;
        public static final int lwp_setup_description_1=0x7f08004b;
        public static final int lwp_setup_description_2=0x7f08004c;
        public static final int lwp_setup_description_3=0x7f08004d;
        public static final int lwp_setup_title=0x7f08004a;
        public static final int lwp_setup_toast_2=0x7f08004e;
        public static final int lwp_setup_toast_3=0x7f08004f;
        public static final int muzei_service_description=0x7f08005d;
        public static final int muzei_service_title=0x7f08005c;
        public static final int portrait=0x7f080062;
        public static final int portrait_disabled=0x7f080064;
        public static final int settings_500px_7days_description=0x7f080055;
        public static final int settings_500px_7days_description_tv=0x7f080057;
        public static final int settings_500px_7days_title=0x7f080054;
        public static final int settings_500px_7days_title_tv=0x7f080056;
        public static final int settings_cache_ask=0x7f080031;
        public static final int settings_cache_max_description=0x7f08007d;
        public static final int settings_cache_max_title=0x7f08007c;
        public static final int settings_cache_min_description=0x7f08007b;
        public static final int settings_cache_min_title=0x7f08007a;
        public static final int settings_categories_all=0x7f080010;
        public static final int settings_categories_title=0x7f08000f;
        public static final int settings_category_500px=0x7f08000b;
        public static final int settings_category_cache=0x7f080079;
        public static final int settings_category_dream=0x7f080023;
        public static final int settings_category_lwp=0x7f080015;
        public static final int settings_category_market=0x7f080035;
        public static final int settings_category_misc=0x7f08002c;
        public static final int settings_category_muzei=0x7f08005e;
        public static final int settings_category_notices=0x7f080039;
        public static final int settings_clear_cache_confirm=0x7f080032;
        public static final int settings_clear_cache_description=0x7f080030;
        public static final int settings_clear_cache_title=0x7f08002f;
        public static final int settings_clear_history_description=0x7f080034;
        public static final int settings_clear_history_title=0x7f080033;
        public static final int settings_default_image_description=0x7f080074;
        public static final int settings_default_image_title=0x7f080073;
        public static final int settings_donate_description=0x7f080051;
        public static final int settings_donate_title=0x7f080050;
        public static final int settings_dream_brightness_description=0x7f080026;
        public static final int settings_dream_brightness_title=0x7f080025;
        public static final int settings_dream_config_description=0x7f080028;
        public static final int settings_dream_config_title=0x7f080027;
        public static final int settings_dream_controls_description=0x7f08002a;
        public static final int settings_dream_controls_description_tv=0x7f08002b;
        public static final int settings_dream_controls_title=0x7f080029;
        public static final int settings_dream_refresh_title=0x7f080024;
        public static final int settings_feature_title=0x7f08000e;
        public static final int settings_history_description=0x7f080044;
        public static final int settings_history_title=0x7f080043;
        public static final int settings_hwa_description=0x7f080070;
        public static final int settings_hwa_dialog_message=0x7f080072;
        public static final int settings_hwa_dialog_title=0x7f080071;
        public static final int settings_hwa_title=0x7f08006f;
        public static final int settings_lwp_blur_title=0x7f08001a;
        public static final int settings_lwp_blur_warning=0x7f08001b;
        public static final int settings_lwp_brightness_title=0x7f080019;
        public static final int settings_lwp_config_description=0x7f080020;
        public static final int settings_lwp_config_title=0x7f08001f;
        public static final int settings_lwp_controls_description=0x7f080022;
        public static final int settings_lwp_controls_title=0x7f080021;
        public static final int settings_lwp_grayscale_description=0x7f080018;
        public static final int settings_lwp_grayscale_title=0x7f080017;
        public static final int settings_lwp_oversaturate_title=0x7f08001c;
        public static final int settings_lwp_parallax_description=0x7f08001e;
        public static final int settings_lwp_parallax_title=0x7f08001d;
        public static final int settings_lwp_refresh_title=0x7f080016;
        public static final int settings_market=0x7f080036;
        public static final int settings_market_description=0x7f080037;
        public static final int settings_muzei_config_description=0x7f080061;
        public static final int settings_muzei_config_title=0x7f080060;
        public static final int settings_muzei_refresh_title=0x7f08005f;
        public static final int settings_no_dream=0x7f080038;
        public static final int settings_notices_500px=0x7f08003a;
        public static final int settings_notices_privacy=0x7f08003b;
        public static final int settings_nsfw_description=0x7f080012;
        public static final int settings_nsfw_title=0x7f080011;
        public static final int settings_orientation_bias_description=0x7f080076;
        public static final int settings_orientation_bias_title=0x7f080075;
        public static final int settings_rotate_refresh_description=0x7f08002e;
        public static final int settings_rotate_refresh_title=0x7f08002d;
        public static final int settings_tap_xda=0x7f08000a;
        public static final int settings_triple_tap_description=0x7f080014;
        public static final int settings_triple_tap_title=0x7f080013;
        public static final int settings_wifi_only_description=0x7f08000d;
        public static final int settings_wifi_only_title=0x7f08000c;
        public static final int title_historyentry_detail=0x7f080046;
        public static final int title_historyentry_list=0x7f080045;
        public static final int wallpaper_description=0x7f080001;
    }
    public static final class style {
        public static final int AppBaseAlertDialog=0x7f0a0004;
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
        public static final int AppThemeTV=0x7f0a0003;
        public static final int activated=0x7f0a0002;
    }
    public static final class xml {
        public static final int dream=0x7f040000;
        public static final int wallpaper=0x7f040001;
    }
}
