package com.drateto.chat;

/**
 * R类 - 包含所有UI资源ID
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        
        // 基础ID
        public static int bottom_nav = 0x7f0a006f;
        public static int nav_host_fragment = 0x7f0a0198;
        public static int FirstFragment = 0x7f0a0005;
        public static int SecondFragment = 0x7f0a000d;
        public static int action_FirstFragment_to_SecondFragment = 0x7f0a0037;
        public static int action_SecondFragment_to_FirstFragment = 0x7f0a0038;
        public static int action_settings = 0x7f0a0049;
        public static int compose_view = 0x7f0a0093;
        public static int floatingBallBackground = 0x7f0a011a;
        public static int konfettiView = 0x7f0a0145;
        public static int minimizedIcon = 0x7f0a0175;
        public static int nav_contacts = 0x7f0a0194;
        public static int nav_graph = 0x7f0a0196;
        public static int nav_home = 0x7f0a0197;
        public static int rootLayout = 0x7f0a01e4;
        
        // 会员中心ID
        public static int btnActivate = 0x7f0a0074;
        public static int btnBuy = 0x7f0a0075;
        public static int btnViewPlans = 0x7f0a0076;
        public static int cardActivation = 0x7f0a007c;
        public static int etActivationCode = 0x7f0a00d4;
        public static int tilActivationCode = 0x7f0a024c;
        public static int cardIdentity = 0x7f0a007d;
        public static int tvIdentityTag = 0x7f0a0263;
        public static int tvIdentitySubtitle = 0x7f0a0262;
        public static int layoutUsageStats = 0x7f0a0148;
        public static int tvUsedCount = 0x7f0a0265;
        public static int tvRemainingCount = 0x7f0a0264;
        public static int layoutWarning = 0x7f0a0149;
        public static int tvWarningText = 0x7f0a0267;
        public static int cardUpgrade = 0x7f0a007e;
        public static int tvVipExpiry = 0x7f0a0266;
        public static int tvContactSupport = 0x7f0a0261;
        public static int loadingOverlay = 0x7f0a0153;
        public static int progressBar = 0x7f0a01d7;
    }

    public static final class layout {
        private layout() {}
        
        public static int activity_main = 0x7f0d001c;
        public static int fragment_membership = 0x7f0d0037;
        public static int layout_floating_ball = 0x7f0d003a;
    }

    public static final class drawable {
        private drawable() {}
        
        public static int ic_launcher_background = 0x7f08010c;
        public static int ic_launcher_foreground = 0x7f08010d;
        public static int bg_button_primary = 0x7f08007a;
        public static int bg_card_dark = 0x7f08007b;
        public static int bg_card_inner_light = 0x7f08007c;
        public static int bg_input_dark = 0x7f08007d;
        public static int bg_membership_gradient = 0x7f08007e;
        public static int bg_status_card = 0x7f08007f;
        public static int bg_status_card_vip = 0x7f080080;
        public static int bg_tag_pink_light = 0x7f080081;
        public static int bg_warning_outline = 0x7f080082;
        public static int floating_ball_bg = 0x7f0800f4;
        public static int guide_avatar_female = 0x7f0800f7;
        public static int guide_avatar_male = 0x7f0800f8;
        public static int ic_arrow_back_ios = 0x7f0800fa;
        public static int ic_chevron_left = 0x7f080164;
        public static int ic_bullet_point = 0x7f0800fb;
        public static int ic_close_drop_target = 0x7f080104;
        public static int ic_crown = 0x7f080105;
        public static int ic_heart = 0x7f080108;
        public static int ic_hide_drop_target = 0x7f080109;
        public static int ic_infinity = 0x7f08010a;
        public static int ic_nav_contacts = 0x7f080116;
        public static int ic_nav_home = 0x7f080117;
        public static int panel_handle_bg = 0x7f080162;
        public static int share_demo_image = 0x7f080163;
    }

    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_foreground = 0x7f100001;
        public static int ic_launcher_round = 0x7f100002;
    }

    public static final class color {
        private color() {}
        
        // 会员中心颜色
        public static int membership_bg_start = 0x7f060385;
        public static int membership_bg_end = 0x7f060383;
        public static int membership_card_bg = 0x7f060386;
        public static int membership_primary_pink = 0x7f06038a;
        public static int membership_progress_track = 0x7f06038c;
        public static int membership_text_primary = 0x7f06038d;
        public static int membership_text_secondary = 0x7f06038e;
        public static int membership_divider = 0x7f060389;
        public static int membership_bg_light = 0x7f060384;
        public static int membership_card_bg_light = 0x7f060387;
        public static int membership_card_bg_vip = 0x7f060388;
        public static int membership_primary_pink_light = 0x7f06038b;
        public static int accent_gradient_start = 0x7f06001a;
        public static int accent_gradient_end = 0x7f060019;
        public static int button_primary = 0x7f06002e;
        public static int button_secondary = 0x7f06002f;
        public static int button_text = 0x7f060030;
        public static int text_primary_dark = 0x7f0603e3;
        public static int text_secondary_dark = 0x7f0603e4;
        public static int text_hint_dark = 0x7f0603e2;
        public static int accent_purple = 0x7f06001d;
        public static int accent_purple_light = 0x7f06001e;
        public static int vip_gold_dark = 0x7f0603e9;
        public static int vip_gold_light = 0x7f0603ea;
        public static int vip_gold_primary = 0x7f0603eb;
        public static int success_green = 0x7f0603db;
        public static int progress_safe = 0x7f0603d2;
        public static int progress_warning = 0x7f0603d4;
        public static int progress_danger = 0x7f0603d1;
        public static int progress_track = 0x7f0603d3;
        public static int error_red = 0x7f06006e;
        public static int free_user_gray = 0x7f06007d;
        public static int black = 0x7f060025;
        public static int white = 0x7f0603ec;
        public static int ic_launcher_background = 0x7f060080;
        public static int floating_ball_bg_dark = 0x7f060076;
        public static int floating_ball_bg_light = 0x7f060077;
        public static int floating_ball_indicator = 0x7f060078;
        public static int floating_ball_stroke_dark = 0x7f060079;
        public static int floating_ball_stroke_light = 0x7f06007a;
    }

    public static final class dimen {
        private dimen() {}
        
        public static int fab_margin = 0x7f0700b5;
    }

    public static final class font {
        private font() {}
        
        public static int material_symbols_rounded = 0x7f090000;
    }

    public static final class menu {
        private menu() {}
        
        public static int bottom_nav_menu = 0x7f0f0000;
        public static int menu_main = 0x7f0f0001;
    }

    public static final class navigation {
        private navigation() {}
        
        public static int nav_graph = 0x7f110000;
    }

    public static final class raw {
        private raw() {}
        
        public static int pin_shortcut = 0x7f130000;
        public static int triggered_by_floating_ball = 0x7f130001;
        public static int triggered_by_sharing = 0x7f130002;
    }

    public static final class string {
        private string() {}
        
        public static int app_name = 0x7f140022;
        public static int btn_confirm_delete = 0x7f140173;
        public static int next = 0x7f14013e;
        public static int previous = 0x7f14014e;
        public static int lorem_ipsum = 0x7f140093;
        public static int first_fragment_label = 0x7f14008a;
        public static int second_fragment_label = 0x7f140155;
        public static int action_settings = 0x7f140020;
        
        public static int app_title = 0x7f140023;
        public static int service_status_title = 0x7f140158;
        public static int service_running = 0x7f140157;
        public static int service_stopped = 0x7f140159;
        public static int btn_request_accessibility = 0x7f14002a;
        public static int btn_request_overlay = 0x7f14002b;
        public static int btn_start_service = 0x7f14002c;
        public static int btn_stop_service = 0x7f14002d;
        public static int notification_title = 0x7f140143;
        public static int notification_content = 0x7f140142;
        public static int notification_channel_name = 0x7f140141;
        public static int notification_channel_desc = 0x7f140140;
        public static int accessibility_service_description = 0x7f14001f;
        public static int accessibility_permission_title = 0x7f14001e;
        public static int accessibility_permission_desc = 0x7f14001c;
        public static int accessibility_permission_granted = 0x7f14001d;
        public static int accessibility_permission_denied = 0x7f14001b;
        public static int overlay_permission_title = 0x7f140147;
        public static int overlay_permission_desc = 0x7f140145;
        public static int overlay_permission_granted = 0x7f140146;
        public static int overlay_permission_denied = 0x7f140144;
        public static int permission_guide = 0x7f14014d;
        public static int tile_label_floating_ball = 0x7f140163;
        public static int toast_accessibility_disabled = 0x7f140164;
        public static int toast_capture_empty = 0x7f140165;
        public static int toast_capture_success = 0x7f140166;
        public static int toast_permission_denied = 0x7f140167;
        public static int toast_service_started = 0x7f140168;
        public static int toast_service_stopped = 0x7f140169;
        public static int usage_guide = 0x7f14016c;
        public static int usage_step_1 = 0x7f14016d;
        public static int usage_step_2 = 0x7f14016e;
        public static int usage_step_3 = 0x7f14016f;
        public static int usage_step_4 = 0x7f140170;
        public static int usage_step_5 = 0x7f140171;
        public static int usage_step_6 = 0x7f140172;
    }

    public static final class style {
        private style() {}
        
        public static int Base_Theme_MyApplication = 0x7f150077;
        public static int Theme_MyApplication = 0x7f1502e4;
        public static int Theme_MyApplication_Transparent = 0x7f1502e5;
        
        // 会员中心样式
        public static int BenefitItemStyle = 0x7f150123;
    }

    public static final class xml {
        private xml() {}
        
        public static int accessibility_config = 0x7f170000;
        public static int backup_rules = 0x7f170001;
        public static int data_extraction_rules = 0x7f170002;
        public static int file_paths = 0x7f170003;
        public static int network_security_config = 0x7f170008;
    }
}
