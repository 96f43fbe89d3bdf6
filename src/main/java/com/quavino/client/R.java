package com.quavino.client;

public final class R {

    private R() {}

    public static final class layout {
        public static int activity_login = 0x7f0b001c;
        public static int activity_main  = 0x7f0b001d;
        private layout() {}
    }

    public static final class id {
        public static int btnConnect           = 0x7f080062;
        public static int btnLogout            = 0x7f080063;
        public static int btnSignIn            = 0x7f080064;
        public static int cbRemember           = 0x7f08006a;
        public static int etGateway            = 0x7f0800b8;
        public static int etPassword           = 0x7f0800b9;
        public static int etUsername           = 0x7f0800ba;
        public static int heroCard             = 0x7f0800d8;
        public static int ivShieldIcon         = 0x7f0800ed;
        public static int ivStatusDot          = 0x7f0800ee;
        public static int layoutHostChip       = 0x7f0800f3;
        public static int shieldDisc           = 0x7f080193;
        public static int tvConnectError       = 0x7f0801e9;
        public static int tvDetectedIp         = 0x7f0801ea;
        public static int tvHostStatus         = 0x7f0801eb;
        public static int tvLoginError         = 0x7f0801ec;
        public static int tvProtectionSubtitle = 0x7f0801ed;
        public static int tvProtectionTitle    = 0x7f0801ee;
        public static int tvTelemetryGateway   = 0x7f0801ef;
        public static int tvUsername           = 0x7f0801f0;
        public static int userBadgeLayout      = 0x7f0801f6;
        private id() {}
    }

    public static final class drawable {
        public static int bg_card                     = 0x7f070079;
        public static int bg_input                    = 0x7f07007a;
        public static int bg_pill_button_connected    = 0x7f07007b;
        public static int bg_pill_button_white        = 0x7f07007c;
        public static int bg_shield_disc_connected    = 0x7f07007d;
        public static int bg_shield_disc_disconnected = 0x7f07007e;
        public static int bg_status_offline           = 0x7f07007f;
        public static int bg_status_online            = 0x7f070080;
        public static int bg_user_badge               = 0x7f070081;
        public static int ic_check                    = 0x7f070096;
        public static int ic_dot_green                = 0x7f070099;
        public static int ic_launcher                 = 0x7f07009b;
        public static int ic_lock                     = 0x7f07009c;
        public static int ic_stat_vpn                 = 0x7f0700a5;
        private drawable() {}
    }

    public static final class color {
        public static int amber_warning    = 0x7f05001b;
        public static int bg_dark          = 0x7f050022;
        public static int btn_text_dark    = 0x7f050029;
        public static int card_bg          = 0x7f05002e;
        public static int card_border      = 0x7f05002f;
        public static int input_bg         = 0x7f050064;
        public static int input_border     = 0x7f050065;
        public static int text_muted       = 0x7f05030a;
        public static int text_placeholder = 0x7f05030b;
        public static int text_sub         = 0x7f05030c;
        public static int text_white       = 0x7f05030d;
        public static int ws_green         = 0x7f050310;
        public static int ws_green_border  = 0x7f050311;
        public static int ws_green_text    = 0x7f050312;
        public static int ws_green_tint    = 0x7f050313;
        public static int ws_red           = 0x7f050314;
        public static int ws_red_border    = 0x7f050315;
        public static int ws_red_tint      = 0x7f050316;
        private color() {}
    }

    public static final class string {
        public static int app_name                   = 0x7f0e001c;
        public static int authenticating             = 0x7f0e001e;
        public static int brand_badge                = 0x7f0e0025;
        public static int brand_subtitle             = 0x7f0e0026;
        public static int brand_wordmark             = 0x7f0e0027;
        public static int btn_connecting             = 0x7f0e0028;
        public static int btn_disconnect             = 0x7f0e0029;
        public static int btn_log_out                = 0x7f0e002a;
        public static int btn_quick_connect          = 0x7f0e002b;
        public static int btn_sign_in                = 0x7f0e002c;
        public static int checkbox_stay_signed_in    = 0x7f0e0037;
        public static int connected_relay            = 0x7f0e0039;
        public static int default_gateway            = 0x7f0e003a;
        public static int hint_password              = 0x7f0e0041;
        public static int hint_username              = 0x7f0e0042;
        public static int label_gateway              = 0x7f0e0045;
        public static int label_password             = 0x7f0e0046;
        public static int label_username             = 0x7f0e0047;
        public static int notification_text          = 0x7f0e00ac;
        public static int notification_title         = 0x7f0e00ad;
        public static int ready_to_connect           = 0x7f0e00b3;
        public static int status_checking_gateway    = 0x7f0e00bb;
        public static int status_gateway_offline     = 0x7f0e00bc;
        public static int status_gateway_online      = 0x7f0e00bd;
        public static int status_protected           = 0x7f0e00be;
        public static int status_unprotected         = 0x7f0e00bf;
        public static int telemetry_encryption_label = 0x7f0e00c0;
        public static int telemetry_encryption_val   = 0x7f0e00c1;
        public static int telemetry_gateway_label    = 0x7f0e00c2;
        public static int telemetry_gateway_val      = 0x7f0e00c3;
        public static int telemetry_ip_label         = 0x7f0e00c4;
        public static int telemetry_ip_placeholder   = 0x7f0e00c5;
        public static int telemetry_protocol_label   = 0x7f0e00c6;
        public static int telemetry_protocol_val     = 0x7f0e00c7;
        public static int vpn_service_desc           = 0x7f0e00c8;
        private string() {}
    }

    public static final class style {
        public static int Theme_QuaviNo = 0x7f0f0274;
        private style() {}
    }
}
