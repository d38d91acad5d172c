package com.calnodor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int notif_icon = 2130968591;
        public static int umoovy_ink = 2130968594;
        public static int umoovy_purple = 2130968595;
        public static int umoovy_violet = 2130968596;

        private color() {}
    }

    public static final class drawable {
        public static int ic_ctrl_back_1 = 2131099675;
        public static int ic_ctrl_back_5 = 2131099676;
        public static int ic_ctrl_fwd_1 = 2131099677;
        public static int ic_ctrl_fwd_5 = 2131099678;
        public static int ic_ctrl_pause = 2131099679;
        public static int ic_ctrl_play = 2131099680;
        public static int ic_ctrl_stop = 2131099681;
        public static int ic_pack = 2131099710;
        public static int muvi_cloud = 2131099682;
        public static int muvi_hello = 2131099683;
        public static int muvi_joy = 2131099684;
        public static int muvi_listen = 2131099685;
        public static int muvi_love = 2131099686;
        public static int muvi_pirate_body = 2131099687;
        public static int muvi_pirate_glint_tip = 2131099688;
        public static int muvi_pirate_glint_tooth = 2131099689;
        public static int muvi_pirate_sabre = 2131099690;
        public static int muvi_search = 2131099691;
        public static int muvi_sleepy = 2131099692;
        public static int muvi_wink = 2131099693;
        public static int muvi_wow = 2131099694;
        public static int splash_blank = 2131099708;
        public static int wordmark_dark = 2131099709;

        private drawable() {}
    }

    public static final class font {
        public static int nunito = 2131165184;

        private font() {}
    }

    public static final class id {
        public static int b_m1 = 2131230763;
        public static int b_m5 = 2131230764;
        public static int b_p1 = 2131230765;
        public static int b_p5 = 2131230766;
        public static int b_pause = 2131230767;
        public static int b_stop = 2131230768;
        public static int hint = 2131230781;
        public static int message = 2131230792;

        private id() {}
    }

    public static final class layout {
        public static int notification_big = 2131361797;
        public static int notification_controls = 2131361798;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;

        private mipmap() {}
    }

    public static final class raw {
        public static int intro = 2131492864;

        private raw() {}
    }

    public static final class string {
        public static int add_film = 2131558400;
        public static int app_name = 2131558402;
        public static int back = 2131558403;
        public static int blocked_title = 2131558404;
        public static int blocked_upload = 2131558405;
        public static int cat_anonymous = 2131558413;
        public static int cat_cancel = 2131558414;
        public static int cat_comments = 2131558415;
        public static int cat_delete_text = 2131558416;
        public static int cat_delete_title = 2131558417;
        public static int cat_film_stats = 2131558418;
        public static int cat_like = 2131558419;
        public static int cat_no_comments = 2131558420;
        public static int cat_nothing_found = 2131558421;
        public static int cat_report = 2131558422;
        public static int cat_reported = 2131558423;
        public static int cat_search_button = 2131558424;
        public static int cat_search_hint = 2131558425;
        public static int cat_search_intro = 2131558426;
        public static int cat_search_title = 2131558427;
        public static int cat_send = 2131558428;
        public static int cat_unlike = 2131558429;
        public static int cat_write = 2131558430;
        public static int cat_your_name = 2131558431;
        public static int cd_forward_1 = 2131558432;
        public static int cd_forward_5 = 2131558433;
        public static int cd_pause = 2131558434;
        public static int cd_rewind_1 = 2131558435;
        public static int cd_rewind_5 = 2131558436;
        public static int consent_accept = 2131558457;
        public static int consent_text = 2131558458;
        public static int consent_title = 2131558459;
        public static int consent_updated_text = 2131558460;
        public static int consent_updated_title = 2131558461;
        public static int debug_hint = 2131558462;
        public static int debug_line = 2131558463;
        public static int debug_title = 2131558464;
        public static int delete = 2131558467;
        public static int drag_hint = 2131558468;
        public static int err_cant_play_track = 2131558470;
        public static int err_cant_read_track = 2131558471;
        public static int err_low_rate = 2131558472;
        public static int err_mic_died = 2131558473;
        public static int err_mic_init = 2131558474;
        public static int err_no_audio = 2131558475;
        public static int err_no_audio_translation = 2131558476;
        public static int err_no_translation_track = 2131558477;
        public static int err_not_in_library = 2131558478;
        public static int err_open_file = 2131558479;
        public static int err_open_translation = 2131558480;
        public static int err_track_switch = 2131558481;
        public static int film_after_lock = 2131558491;
        public static int film_default = 2131558492;
        public static int hide_film = 2131558493;
        public static int import_title = 2131558494;
        public static int kind_audio_description = 2131558497;
        public static int kind_commentary = 2131558498;
        public static int kind_dub = 2131558499;
        public static int kind_other = 2131558500;
        public static int kind_voiceover = 2131558501;
        public static int lang_unknown = 2131558502;
        public static int latency_hint = 2131558503;
        public static int latency_title = 2131558504;
        public static int legal_hint = 2131558505;
        public static int legal_title = 2131558506;
        public static int library_empty = 2131558507;
        public static int library_tap = 2131558508;
        public static int library_translation = 2131558509;
        public static int license_all_rights = 2131558510;
        public static int manual_hint = 2131558568;
        public static int mic_denied = 2131558569;
        public static int mismatch = 2131558570;
        public static int ms_minus50 = 2131558571;
        public static int ms_plus50 = 2131558572;
        public static int ms_value = 2131558573;
        public static int msg_checking = 2131558574;
        public static int msg_correction = 2131558575;
        public static int msg_hard_to_hear = 2131558576;
        public static int msg_index_partial = 2131558577;
        public static int msg_index_wait = 2131558578;
        public static int msg_keep_mic = 2131558579;
        public static int msg_loading = 2131558580;
        public static int msg_locked = 2131558581;
        public static int msg_locked_faster = 2131558582;
        public static int msg_locked_slower = 2131558583;
        public static int msg_paused = 2131558584;
        public static int msg_position_set_by_hand = 2131558585;
        public static int msg_track = 2131558586;
        public static int msg_version_jump = 2131558587;
        public static int muvi_legal = 2131558588;
        public static int name_label = 2131558589;
        public static int notif_channel = 2131558592;
        public static int notif_hint = 2131558593;
        public static int notif_hint_manual = 2131558594;
        public static int notif_indexing = 2131558595;
        public static int notif_indexing_channel = 2131558596;
        public static int notif_muted = 2131558597;
        public static int notif_paused = 2131558598;
        public static int notif_preparing = 2131558599;
        public static int nudge_earlier = 2131558726;
        public static int nudge_hint = 2131558600;
        public static int nudge_later = 2131558727;
        public static int pack_bad_archive = 2131558601;
        public static int pack_bad_link = 2131558602;
        public static int pack_choose = 2131558603;
        public static int pack_downloading = 2131558604;
        public static int pack_failed = 2131558605;
        public static int pack_hint = 2131558606;
        public static int pack_link_label = 2131558607;
        public static int pack_no_scanner = 2131558608;
        public static int pack_open = 2131558609;
        public static int pack_qr = 2131558610;
        public static int pack_scan = 2131558611;
        public static int pack_title = 2131558612;
        public static int phase_error = 2131558613;
        public static int phase_idle = 2131558614;
        public static int phase_listening = 2131558615;
        public static int phase_playing = 2131558616;
        public static int phase_preparing = 2131558617;
        public static int pick_file = 2131558618;
        public static int pick_other = 2131558619;
        public static int prepare = 2131558620;
        public static int preparing_can_start = 2131558621;
        public static int preparing_failed = 2131558622;
        public static int preparing_progress = 2131558623;
        public static int pull_down_hint = 2131558624;
        public static int pull_more_hint = 2131558625;
        public static int pull_up_hint = 2131558626;
        public static int resume_auto = 2131558629;
        public static int rights_note = 2131558630;
        public static int rights_own_film = 2131558631;
        public static int rights_own_work_cc = 2131558632;
        public static int rights_own_work_public_domain = 2131558633;
        public static int rights_rightsholder = 2131558634;
        public static int rights_rightsholder_permission = 2131558635;
        public static int rights_title = 2131558636;
        public static int seconds_value = 2131558637;
        public static int settings = 2131558639;
        public static int show_film = 2131558640;
        public static int slogan = 2131558641;
        public static int stop = 2131558646;
        public static int sync_10 = 2131558648;
        public static int sync_2 = 2131558649;
        public static int sync_5 = 2131558650;
        public static int sync_hint = 2131558651;
        public static int sync_title = 2131558652;
        public static int synced_min_ago = 2131558653;
        public static int synced_now = 2131558654;
        public static int synced_s_ago = 2131558655;
        public static int tap_to_skip = 2131558657;
        public static int timeline_searching = 2131558659;
        public static int track_label = 2131558662;
        public static int track_title = 2131558663;
        public static int translation_from_movie = 2131558664;
        public static int translation_hint = 2131558665;
        public static int translation_other_file = 2131558666;
        public static int translation_separate = 2131558667;
        public static int translation_shift = 2131558668;
        public static int transport_hint = 2131558669;
        public static int untitled = 2131558670;
        public static int upload_add_yours = 2131558671;
        public static int upload_amount = 2131558672;
        public static int upload_anon_author = 2131558673;
        public static int upload_author = 2131558674;
        public static int upload_button = 2131558675;
        public static int upload_checking = 2131558676;
        public static int upload_close = 2131558677;
        public static int upload_confirm = 2131558678;
        public static int upload_default_title = 2131558679;
        public static int upload_defaults = 2131558680;
        public static int upload_done = 2131558681;
        public static int upload_exists = 2131558682;
        public static int upload_exists_empty = 2131558683;
        public static int upload_failed = 2131558684;
        public static int upload_film = 2131558685;
        public static int upload_intro = 2131558686;
        public static int upload_kind = 2131558687;
        public static int upload_lang = 2131558688;
        public static int upload_license = 2131558689;
        public static int upload_more = 2131558690;
        public static int upload_not_ready = 2131558691;
        public static int upload_paid = 2131558692;
        public static int upload_paid_note = 2131558693;
        public static int upload_price = 2131558694;
        public static int upload_review = 2131558695;
        public static int upload_rights = 2131558696;
        public static int upload_rights_bought = 2131558697;
        public static int upload_rights_note = 2131558698;
        public static int upload_send = 2131558699;
        public static int upload_simpler = 2131558700;
        public static int upload_step_film = 2131558701;
        public static int upload_step_prepare = 2131558702;
        public static int upload_step_track = 2131558703;
        public static int upload_title = 2131558704;
        public static int upload_track_title = 2131558705;
        public static int upload_track_unsupported = 2131558706;
        public static int upload_unsupported = 2131558707;
        public static int upload_which_tracks = 2131558708;
        public static int upload_year = 2131558709;
        public static int which_translation = 2131558710;
        public static int yum_again = 2131558711;
        public static int yum_button = 2131558712;
        public static int yum_download_failed = 2131558713;
        public static int yum_downloading = 2131558714;
        public static int yum_failed = 2131558715;
        public static int yum_found_at = 2131558716;
        public static int yum_free = 2131558717;
        public static int yum_hint = 2131558718;
        public static int yum_hint_short = 2131558719;
        public static int yum_listening = 2131558720;
        public static int yum_no_tracks = 2131558721;
        public static int yum_not_found = 2131558722;
        public static int yum_paid_soon = 2131558723;
        public static int yum_title = 2131558724;
        public static int yum_tracks = 2131558725;

        private string() {}
    }

    public static final class style {
        public static int Theme_CalnoDor = 2131623946;

        private style() {}
    }

    public static final class xml {
        public static int _generated_res_locale_config = 2131755008;
        public static int network_security_config = 2131755009;

        private xml() {}
    }
}
