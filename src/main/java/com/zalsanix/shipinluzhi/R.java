package com.zalsanix.shipinluzhi;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int amber = 2131034139;
        public static int bg = 2131034146;
        public static int divider = 2131034203;
        public static int gold = 2131034208;
        public static int green = 2131034209;
        public static int hint = 2131034212;
        public static int panel = 2131034869;
        public static int red = 2131034878;
        public static int text1 = 2131034891;
        public static int text2 = 2131034892;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn_ghost = 2131165305;
        public static int bg_btn_green = 2131165306;
        public static int bg_btn_red = 2131165307;
        public static int bg_btn_sel = 2131165308;
        public static int bg_input = 2131165309;
        public static int bg_match_box = 2131165310;
        public static int bg_match_box_on = 2131165311;
        public static int dot_gray = 2131165325;
        public static int dot_green = 2131165326;
        public static int dot_red = 2131165327;
        public static int ic_launcher = 2131165338;
    }

    public static final class id {
        private id() {}
        public static int btn_all = 2131230818;
        public static int btn_back = 2131230819;
        public static int btn_clear = 2131230820;
        public static int btn_del = 2131230821;
        public static int btn_live_start = 2131230822;
        public static int btn_live_stop = 2131230823;
        public static int btn_log = 2131230824;
        public static int btn_query_group = 2131230825;
        public static int btn_reup = 2131230826;
        public static int btn_share = 2131230827;
        public static int btn_update = 2131230828;
        public static int btn_videos = 2131230829;
        public static int cb_group = 2131230835;
        public static int cb_sel = 2131230836;
        public static int dot = 2131230891;
        public static int empty = 2131230910;
        public static int et_group = 2131230916;
        public static int et_host = 2131230917;
        public static int list = 2131230977;
        public static int ll_live = 2131230980;
        public static int ll_score = 2131230981;
        public static int preview = 2131231095;
        public static int sp_live_court = 2131231147;
        public static int sp_live_slice = 2131231148;
        public static int tv_count = 2131231221;
        public static int tv_dir = 2131231222;
        public static int tv_header_meta = 2131231223;
        public static int tv_header_title = 2131231224;
        public static int tv_live_room = 2131231225;
        public static int tv_live_state = 2131231226;
        public static int tv_meta = 2131231227;
        public static int tv_msg = 2131231228;
        public static int tv_name = 2131231229;
        public static int tv_score = 2131231230;
        public static int tv_session = 2131231231;
        public static int tv_stat = 2131231232;
        public static int tv_teams = 2131231233;
        public static int tv_timer = 2131231234;
        public static int tv_tip = 2131231235;
        public static int tv_up_state = 2131231236;
        public static int tv_upload = 2131231237;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_video_list = 2131427357;
        public static int item_video = 2131427376;
        public static int item_video_header = 2131427377;
        public static int spinner_item = 2131427438;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}
        public static int Theme_Reclite = 2131690100;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820544;
        public static int network_security_config = 2131820545;
    }
}
