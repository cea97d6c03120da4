package org.velneto.foomms;

public final class R {
    private R() {}

    public static final class anim {
        public static int slide_in_up = 0x7f010000;
        public static int slide_out_down = 0x7f010001;
        public static int slide_out_up = 0x7f010002;

        private anim() {}
    }

    public static final class color {
        public static int ground = 0x7f020000;
        public static int ground_dark = 0x7f020001;
        public static int indigo = 0x7f020002;
        public static int orange = 0x7f020003;

        private color() {}
    }

    public static final class drawable {
        public static int launcher = 0x7f030000;
        public static int launcher_foreground = 0x7f030001;
        public static int mark = 0x7f030002;
        public static int search = 0x7f030003;
        public static int settings = 0x7f030004;

        private drawable() {}
    }

    public static final class integer {
        public static int step_ms = 0x7f040000;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;

        private mipmap() {}
    }

    public static final class string {
        public static int about = 0x7f060000;
        public static int about_copyright = 0x7f060001;
        public static int about_licence = 0x7f060002;
        public static int about_licence_apache = 0x7f060003;
        public static int about_licence_body = 0x7f060004;
        public static int about_licence_gnu = 0x7f060005;
        public static int about_news = 0x7f060006;
        public static int about_source = 0x7f060007;
        public static int about_third_party = 0x7f060008;
        public static int about_third_party_home = 0x7f060009;
        public static int about_title = 0x7f06000a;
        public static int about_what = 0x7f06000b;
        public static int allow = 0x7f06000c;
        public static int app_name = 0x7f06000d;
        public static int app_title = 0x7f06000e;
        public static int attach_contact = 0x7f06000f;
        public static int attach_file = 0x7f060010;
        public static int attach_photo = 0x7f060011;
        public static int attach_picture = 0x7f060012;
        public static int attach_place = 0x7f060013;
        public static int attach_text = 0x7f060014;
        public static int backup_about = 0x7f060015;
        public static int backup_all = 0x7f060016;
        public static int backup_one = 0x7f060017;
        public static int backup_restore = 0x7f060018;
        public static int backup_restored = 0x7f060019;
        public static int backup_save = 0x7f06001a;
        public static int backup_saved = 0x7f06001b;
        public static int backup_working = 0x7f06001c;
        public static int become_default = 0x7f06001d;
        public static int call = 0x7f06001e;
        public static int card_photo = 0x7f06001f;
        public static int carrying = 0x7f060020;
        public static int carrying_long = 0x7f060021;
        public static int cert_forget = 0x7f060022;
        public static int cert_refresh = 0x7f060023;
        public static int cert_show = 0x7f060024;
        public static int certificate_not_held = 0x7f060025;
        public static int channel_messages = 0x7f060026;
        public static int clipboard_empty = 0x7f060027;
        public static int close = 0x7f060028;
        public static int close_all = 0x7f060029;
        public static int close_now = 0x7f06002a;
        public static int closes_in = 0x7f06002b;
        public static int closes_talk = 0x7f06002c;
        public static int conf_around = 0x7f06002d;
        public static int conf_around_note = 0x7f06002e;
        public static int conf_hold = 0x7f06002f;
        public static int conf_hold_after = 0x7f060030;
        public static int conf_hold_note = 0x7f060031;
        public static int conf_language = 0x7f060032;
        public static int conf_language_change = 0x7f060033;
        public static int conf_language_note = 0x7f060034;
        public static int conf_mms = 0x7f060035;
        public static int conf_myself = 0x7f060036;
        public static int conf_prefer_mms = 0x7f060037;
        public static int conf_prefer_mms_note = 0x7f060038;
        public static int conf_theme = 0x7f060039;
        public static int conf_title = 0x7f06003a;
        public static int conf_to_myself = 0x7f06003b;
        public static int conf_to_myself_note = 0x7f06003c;
        public static int conf_warn_mms = 0x7f06003d;
        public static int conf_warn_mms_note = 0x7f06003e;
        public static int configure = 0x7f06003f;
        public static int contact_add = 0x7f060040;
        public static int contact_show = 0x7f060041;
        public static int contacts = 0x7f060042;
        public static int copied = 0x7f060043;
        public static int copy_text = 0x7f060044;
        public static int count_all = 0x7f060045;
        public static int count_detail = 0x7f060046;
        public static int count_detail_unread = 0x7f060047;
        public static int count_detail_unread_rest = 0x7f060048;
        public static int count_unread = 0x7f060049;
        public static int decrypt_this = 0x7f06004a;
        public static int detail_from = 0x7f06004b;
        public static int detail_handed = 0x7f06004c;
        public static int detail_kind = 0x7f06004d;
        public static int detail_locked = 0x7f06004e;
        public static int detail_pieces = 0x7f06004f;
        public static int detail_received = 0x7f060050;
        public static int detail_sent = 0x7f060051;
        public static int detail_signed = 0x7f060052;
        public static int detail_signer_eid = 0x7f060053;
        public static int detail_signer_fpr = 0x7f060054;
        public static int detail_signer_key = 0x7f060055;
        public static int detail_size = 0x7f060056;
        public static int detail_to = 0x7f060057;
        public static int detail_unknown_key = 0x7f060058;
        public static int details = 0x7f060059;
        public static int failed = 0x7f06005a;
        public static int foodjis_shut = 0x7f06005b;
        public static int forget_failed = 0x7f06005c;
        public static int forget_message = 0x7f06005d;
        public static int forget_message_ask = 0x7f06005e;
        public static int forget_not_ours = 0x7f06005f;
        public static int forget_talk = 0x7f060060;
        public static int forget_talk_ask = 0x7f060061;
        public static int forget_yes = 0x7f060062;
        public static int forward = 0x7f060063;
        public static int given_up = 0x7f060064;
        public static int handed_mms = 0x7f060065;
        public static int hit_from = 0x7f060066;
        public static int hit_to = 0x7f060067;
        public static int hold_fifteen_minutes = 0x7f060068;
        public static int hold_five_minutes = 0x7f060069;
        public static int hold_four_hours = 0x7f06006a;
        public static int hold_half_minute = 0x7f06006b;
        public static int hold_hour = 0x7f06006c;
        public static int hold_twelve_hours = 0x7f06006d;
        public static int hold_two_minutes = 0x7f06006e;
        public static int install_foodjis = 0x7f06006f;
        public static int language_name = 0x7f060070;
        public static int language_tag = 0x7f060071;
        public static int let_in = 0x7f060072;
        public static int locked_for = 0x7f060073;
        public static int locked_message = 0x7f060074;
        public static int many_failed = 0x7f060075;
        public static int many_sent = 0x7f060076;
        public static int many_title = 0x7f060077;
        public static int message = 0x7f060078;
        public static int mms_ask = 0x7f060079;
        public static int mms_send = 0x7f06007a;
        public static int mute = 0x7f06007b;
        public static int no_answer = 0x7f06007c;
        public static int no_card = 0x7f06007d;
        public static int no_certificate = 0x7f06007e;
        public static int no_foodjis = 0x7f06007f;
        public static int no_provider = 0x7f060080;
        public static int not_a_number = 0x7f060081;
        public static int not_default = 0x7f060082;
        public static int not_sent = 0x7f060083;
        public static int number_hint = 0x7f060084;
        public static int open_file = 0x7f060085;
        public static int place_none = 0x7f060086;
        public static int place_off = 0x7f060087;
        public static int place_seeking = 0x7f060088;
        public static int save = 0x7f060089;
        public static int saved = 0x7f06008a;
        public static int search_all = 0x7f06008b;
        public static int search_contacts = 0x7f06008c;
        public static int search_here = 0x7f06008d;
        public static int search_hint = 0x7f06008e;
        public static int select_text = 0x7f06008f;
        public static int sent = 0x7f060090;
        public static int show_all = 0x7f060091;
        public static int show_unread = 0x7f060092;
        public static int signed_broken = 0x7f060093;
        public static int signed_certified = 0x7f060094;
        public static int signed_message = 0x7f060095;
        public static int signed_other = 0x7f060096;
        public static int signed_press = 0x7f060097;
        public static int signed_unknown = 0x7f060098;
        public static int standing_broken = 0x7f060099;
        public static int standing_certified = 0x7f06009a;
        public static int standing_expired = 0x7f06009b;
        public static int standing_revoked = 0x7f06009c;
        public static int standing_uncertified = 0x7f06009d;
        public static int switch_lock = 0x7f06009e;
        public static int switch_sign = 0x7f06009f;
        public static int talks = 0x7f0600a0;
        public static int theme_dark = 0x7f0600a1;
        public static int theme_light = 0x7f0600a2;
        public static int theme_system = 0x7f0600a3;
        public static int tie = 0x7f0600a4;
        public static int tie_ask = 0x7f0600a5;
        public static int tie_ask_after = 0x7f0600a6;
        public static int tie_ask_before = 0x7f0600a7;
        public static int tie_write = 0x7f0600a8;
        public static int tied = 0x7f0600a9;
        public static int too_heavy = 0x7f0600aa;
        public static int unknown_number = 0x7f0600ab;
        public static int unmute = 0x7f0600ac;
        public static int unsigned = 0x7f0600ad;
        public static int voice_failed = 0x7f0600ae;
        public static int voice_ready = 0x7f0600af;
        public static int voice_recording = 0x7f0600b0;
        public static int voice_too_short = 0x7f0600b1;
        public static int whom_hint = 0x7f0600b2;
        public static int whom_so_far = 0x7f0600b3;
        public static int whom_write = 0x7f0600b4;
        public static int why_read = 0x7f0600b5;
        public static int words_hint = 0x7f0600b6;
        public static int words_or_voice = 0x7f0600b7;
        public static int write = 0x7f0600b8;
        public static int write_to = 0x7f0600b9;

        private string() {}
    }

    public static final class style {
        public static int Bar = 0x7f070000;
        public static int BarSubtitle = 0x7f070001;
        public static int BarTitle = 0x7f070002;
        public static int Pages = 0x7f070003;
        public static int Pages_Dark = 0x7f070004;

        private style() {}
    }

    public static final class xml {
        public static int locales_config = 0x7f080000;

        private xml() {}
    }
}
