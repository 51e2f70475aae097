package com.ixmelor.android;

/**
 * Resource ids of the base library: the same numbers as com.ixmelor.smartfront.R,
 * whose resource apk holds them.
 */
public final class R {
    public static final class string {
        public static final int agent_authentication = 0x7f0f0145;
        public static final int agent_authentication_validate_url = 0x7f0f0146;
        public static final int agent_form_logon_post_params = 0x7f0f0147;
        public static final int agent_form_logon_post_password = 0x7f0f0148;
        public static final int agent_form_logon_post_username = 0x7f0f0149;
        public static final int agent_form_logon_provider_url = 0x7f0f014a;
        public static final int agent_form_logon_session_timeout = 0x7f0f014b;
        public static final int agent_form_logout_provider_url = 0x7f0f014c;
        public static final int agent_service_dataprovider_prefix = 0x7f0f014d;
        public static final int agent_service_host = 0x7f0f014e;
        public static final int agent_service_http_keepalive = 0x7f0f014f;
        public static final int agent_service_port = 0x7f0f0150;
        public static final int agent_service_schema = 0x7f0f0151;
        public static final int im_xmpp_host = 0x7f0f027e;
        public static final int im_xmpp_port = 0x7f0f027f;
        public static final int mail_smtp_authentication = 0x7f0f029b;
        public static final int mail_smtp_host = 0x7f0f029c;
        public static final int mail_smtp_port = 0x7f0f029d;
        public static final int mail_store = 0x7f0f029e;
        public static final int mail_store_authentication = 0x7f0f029f;
        public static final int mail_store_host = 0x7f0f02a0;
        public static final int mail_store_port = 0x7f0f02a1;
        public static final int mobdits_button_cancel = 0x7f0f0305;
        public static final int mobdits_button_continue = 0x7f0f0306;
        public static final int mobdits_button_notnotify = 0x7f0f0307;
        public static final int mobdits_button_retry = 0x7f0f0308;
        public static final int mobdits_button_setup_network = 0x7f0f0309;
        public static final int mobdits_network_confirm = 0x7f0f030a;
        public static final int mobdits_network_error_info = 0x7f0f030b;
        public static final int mobdits_network_error_title = 0x7f0f030c;
        public static final int mobdits_notwifi_warning = 0x7f0f030d;
        public static final int mobdits_setagain = 0x7f0f030e;
        public static final int mobdits_upgrade_downing_info = 0x7f0f030f;
        public static final int mobdits_upgrade_downing_title = 0x7f0f0310;
        public static final int mobdits_upgrade_downloaded_info = 0x7f0f0311;
        public static final int mobdits_upgrade_downloaded_title = 0x7f0f0312;
        public static final int mobdits_upgrade_error_info = 0x7f0f0313;
        public static final int mobdits_upgrade_error_title = 0x7f0f0314;
        public static final int mobdits_upgrade_found_info = 0x7f0f0315;
        public static final int mobdits_upgrade_found_title = 0x7f0f0316;
        public static final int network_error_400 = 0x7f0f031b;
        public static final int network_error_403 = 0x7f0f031c;
        public static final int network_error_404 = 0x7f0f031d;
        public static final int network_error_4xx = 0x7f0f031e;
        public static final int network_error_500 = 0x7f0f031f;
        public static final int network_error_503 = 0x7f0f0320;
        public static final int network_error_5xx = 0x7f0f0321;
        public static final int push_xmpp_host = 0x7f0f0364;
        public static final int push_xmpp_port = 0x7f0f0365;
        public static final int remembe_lastlogon_userpwd = 0x7f0f0380;
        public static final int server_error = 0x7f0f03a3;
        public static final int service_start_whenboot = 0x7f0f03a4;
    }
}
