package com.lanvovia.scanner;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int filter_names = 2130903040;
        public static int filter_values = 2130903041;
        public static int page_size_names = 2130903042;
        public static int page_size_values = 2130903043;
    }

    public static final class color {
        private color() {
        }

        public static int amber_500 = 2131099675;
        public static int emerald_500 = 2131099707;
        public static int rose_500 = 2131099738;
        public static int slate_100 = 2131099743;
        public static int slate_200 = 2131099744;
        public static int slate_400 = 2131099745;
        public static int slate_600 = 2131099746;
        public static int slate_700 = 2131099747;
        public static int slate_800 = 2131099748;
        public static int slate_900 = 2131099749;
        public static int slate_950 = 2131099750;
        public static int teal_400 = 2131099757;
        public static int teal_500 = 2131099758;
        public static int teal_600 = 2131099759;
        public static int white = 2131099764;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131230834;
        public static int ic_launcher_foreground = 2131230835;
        public static int scanmatrix_logo = 2131230849;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static int action_cancel = 2131623963;
        public static int action_delete = 2131623964;
        public static int action_done = 2131623965;
        public static int action_edit = 2131623966;
        public static int action_save = 2131623967;
        public static int action_share = 2131623968;
        public static int app_full_title = 2131623970;
        public static int app_name = 2131623971;
        public static int crop_apply = 2131623999;
        public static int crop_auto_detect = 2131624000;
        public static int crop_reset = 2131624001;
        public static int crop_title = 2131624002;
        public static int editor_save_pdf = 2131624006;
        public static int editor_title = 2131624007;
        public static int filter_clean_document = 2131624008;
        public static int filter_grayscale = 2131624009;
        public static int filter_magic_color = 2131624010;
        public static int filter_original = 2131624011;
        public static int filter_whiteboard = 2131624012;
        public static int mode_book = 2131624071;
        public static int mode_business_card = 2131624072;
        public static int mode_document = 2131624073;
        public static int mode_id_card = 2131624074;
        public static int mode_whiteboard = 2131624075;
        public static int nav_camera = 2131624076;
        public static int nav_library = 2131624077;
        public static int nav_settings = 2131624078;
        public static int prompt_capturing = 2131624083;
        public static int prompt_distortion_warning = 2131624084;
        public static int prompt_hold_steady = 2131624085;
        public static int prompt_searching = 2131624086;
        public static int size_a4 = 2131624091;
        public static int size_business_card = 2131624092;
        public static int size_legal = 2131624093;
        public static int size_original = 2131624094;
        public static int size_us_letter = 2131624095;
        public static int toggle_auto = 2131624100;
        public static int toggle_manual = 2131624101;
        public static int tool_add_page = 2131624102;
        public static int tool_cleanup = 2131624103;
        public static int tool_delete_page = 2131624104;
        public static int tool_filters = 2131624105;
        public static int tool_reorder = 2131624106;
        public static int tool_resize = 2131624107;
        public static int tool_rotate = 2131624108;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_CleanRoomScanner = 2131689741;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int preferences = 2131820547;
    }
}
