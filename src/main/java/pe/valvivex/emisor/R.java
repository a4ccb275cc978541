package pe.valvivex.emisor;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand = 0x7f050021;
      
        public static int danger = 0x7f050030;
      
        public static int ic_launcher_background = 0x7f050061;
      
        public static int live_bg = 0x7f050062;
      
        public static int live_fg = 0x7f050063;
      
        public static int warn_bg = 0x7f05030a;
      
        public static int warn_fg = 0x7f05030b;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_brand_badge = 0x7f070079;
      
        public static int bg_status_icon = 0x7f07007a;
      
        public static int ic_alert = 0x7f070088;
      
        public static int ic_cast = 0x7f070090;
      
        public static int ic_chevron_left = 0x7f070091;
      
        public static int ic_chevron_right = 0x7f070092;
      
        public static int ic_launcher_foreground = 0x7f070096;
      
        public static int ic_nfc = 0x7f07009e;
      
        public static int ic_notification = 0x7f07009f;
      
        public static int ic_phone = 0x7f0700a0;
      
        public static int ic_photo = 0x7f0700a1;
      
        public static int ic_qr = 0x7f0700a2;
      
        public static int ic_stop = 0x7f0700a4;
      
        public static int ic_touch = 0x7f0700a5;
      
        public static int ic_tv = 0x7f0700a6;
      
        public static int ic_volume_off = 0x7f0700a7;
    }

    public static final class id {
        private id() {}

        public static int back_to_mirror = 0x7f080051;
      
        public static int empty = 0x7f080099;
      
        public static int home = 0x7f0800bc;
      
        public static int language = 0x7f0800ce;
      
        public static int live = 0x7f0800d8;
      
        public static int live_panel = 0x7f0800d9;
      
        public static int manual_go = 0x7f0800db;
      
        public static int manual_host = 0x7f0800dc;
      
        public static int manual_row = 0x7f0800dd;
      
        public static int manual_toggle = 0x7f0800de;
      
        public static int nfc_tile = 0x7f080121;
      
        public static int page_next = 0x7f08013b;
      
        public static int page_prev = 0x7f08013c;
      
        public static int page_text = 0x7f08013d;
      
        public static int panel_name = 0x7f08013e;
      
        public static int panel_view = 0x7f08013f;
      
        public static int panels = 0x7f080140;
      
        public static int picture_bar = 0x7f08014b;
      
        public static int qr_button = 0x7f080152;
      
        public static int searching = 0x7f080172;
      
        public static int show_picture = 0x7f08017a;
      
        public static int status = 0x7f080193;
      
        public static int status_back = 0x7f080194;
      
        public static int status_body = 0x7f080195;
      
        public static int status_buttons = 0x7f080196;
      
        public static int status_icon = 0x7f080197;
      
        public static int status_plate = 0x7f080198;
      
        public static int status_progress = 0x7f080199;
      
        public static int status_retry = 0x7f08019a;
      
        public static int status_title = 0x7f08019b;
      
        public static int stop = 0x7f08019c;
      
        public static int tiles = 0x7f0801be;
      
        public static int touch_card = 0x7f0801c6;
      
        public static int touch_status = 0x7f0801c8;
      
        public static int touch_tile = 0x7f0801c9;
      
        public static int touch_tile_text = 0x7f0801ca;
      
        public static int update_card = 0x7f0801da;
      
        public static int update_go = 0x7f0801db;
      
        public static int update_text = 0x7f0801dc;
      
        public static int version = 0x7f0801de;
      
        public static int volume_hint = 0x7f0801e6;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
      
        public static int item_panel = 0x7f0b002f;
      
        public static int view_status = 0x7f0b006d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
      
        public static int back_to_mirror = 0x7f0f001e;
      
        public static int brand_name = 0x7f0f0025;
      
        public static int cancel = 0x7f0f002d;
      
        public static int capture_denied = 0x7f0f002e;
      
        public static int channel_name = 0x7f0f002f;
      
        public static int failed_busy = 0x7f0f0039;
      
        public static int failed_closed = 0x7f0f003a;
      
        public static int failed_full = 0x7f0f003b;
      
        public static int failed_lost = 0x7f0f003c;
      
        public static int failed_rejected = 0x7f0f003d;
      
        public static int failed_unreachable = 0x7f0f003e;
      
        public static int home_title = 0x7f0f0040;
      
        public static int language_auto = 0x7f0f0043;
      
        public static int language_title = 0x7f0f0044;
      
        public static int live_badge = 0x7f0f0045;
      
        public static int live_sub = 0x7f0f0046;
      
        public static int manual_go = 0x7f0f0057;
      
        public static int manual_hint = 0x7f0f0058;
      
        public static int manual_toggle = 0x7f0f0059;
      
        public static int nfc_blank_hint = 0x7f0f00ae;
      
        public static int nfc_failed = 0x7f0f00af;
      
        public static int nfc_hold = 0x7f0f00b0;
      
        public static int nfc_not_found = 0x7f0f00b1;
      
        public static int nfc_off = 0x7f0f00b2;
      
        public static int nfc_read_only = 0x7f0f00b3;
      
        public static int nfc_replaced = 0x7f0f00b4;
      
        public static int nfc_rewritten = 0x7f0f00b5;
      
        public static int nfc_title = 0x7f0f00b6;
      
        public static int nfc_too_small = 0x7f0f00b7;
      
        public static int nfc_written = 0x7f0f00b8;
      
        public static int no_panels = 0x7f0f00b9;
      
        public static int notification_title = 0x7f0f00ba;
      
        public static int page_next = 0x7f0f00bb;
      
        public static int page_of = 0x7f0f00bc;
      
        public static int page_prev = 0x7f0f00bd;
      
        public static int panel_sub = 0x7f0f00be;
      
        public static int picture_failed = 0x7f0f00c4;
      
        public static int qr_button = 0x7f0f00c5;
      
        public static int searching = 0x7f0f00c8;
      
        public static int status_connecting = 0x7f0f00ce;
      
        public static int status_idle = 0x7f0f00cf;
      
        public static int status_sending = 0x7f0f00d0;
      
        public static int status_waiting = 0x7f0f00d1;
      
        public static int stop = 0x7f0f00d2;
      
        public static int tile_nfc = 0x7f0f00d3;
      
        public static int tile_picture = 0x7f0f00d4;
      
        public static int tile_touch_off = 0x7f0f00d5;
      
        public static int tile_touch_on = 0x7f0f00d6;
      
        public static int touch_enable = 0x7f0f00d7;
      
        public static int touch_off = 0x7f0f00d8;
      
        public static int touch_on = 0x7f0f00d9;
      
        public static int touch_on_no_keys = 0x7f0f00da;
      
        public static int touch_open = 0x7f0f00db;
      
        public static int touch_service_description = 0x7f0f00dc;
      
        public static int touch_service_label = 0x7f0f00dd;
      
        public static int touch_steps = 0x7f0f00de;
      
        public static int update_available = 0x7f0f00df;
      
        public static int update_go = 0x7f0f00e0;
      
        public static int view_back = 0x7f0f00e1;
      
        public static int view_busy = 0x7f0f00e2;
      
        public static int view_busy_title = 0x7f0f00e3;
      
        public static int view_cancelled = 0x7f0f00e4;
      
        public static int view_cancelled_title = 0x7f0f00e5;
      
        public static int view_capture = 0x7f0f00e6;
      
        public static int view_capture_title = 0x7f0f00e7;
      
        public static int view_expired = 0x7f0f00e8;
      
        public static int view_expired_title = 0x7f0f00e9;
      
        public static int view_lost = 0x7f0f00ea;
      
        public static int view_lost_title = 0x7f0f00eb;
      
        public static int view_panel = 0x7f0f00ec;
      
        public static int view_refused = 0x7f0f00ed;
      
        public static int view_refused_title = 0x7f0f00ee;
      
        public static int view_retry = 0x7f0f00ef;
      
        public static int view_unshown = 0x7f0f00f0;
      
        public static int view_unshown_title = 0x7f0f00f1;
      
        public static int view_waiting = 0x7f0f00f2;
      
        public static int view_waiting_title = 0x7f0f00f3;
      
        public static int volume_zero = 0x7f0f00f4;
    }

    public static final class style {
        private style() {}

        public static int Theme_Emisor = 0x7f100227;
      
        public static int Theme_Emisor_View = 0x7f100228;
    }

    public static final class xml {
        private xml() {}

        public static int _generated_res_locale_config = 0x7f120000;
      
        public static int touch_service = 0x7f120001;
    }
}
