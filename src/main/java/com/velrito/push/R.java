package com.velrito.push;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int upsdk_dialog_content_size = 2131165343;
        public static final int upsdk_dialog_subtitle_size = 2131165344;

        private dimen() {
        }
    }

    public static final class layout {
        public static final int hms_download_progress = 2131427535;
        public static final int hwpush_buttons_layout = 2131427536;
        public static final int hwpush_icons_layout = 2131427537;
        public static final int hwpush_layout2 = 2131427538;
        public static final int hwpush_layout4 = 2131427539;
        public static final int hwpush_layout7 = 2131427540;
        public static final int hwpush_layout8 = 2131427541;
        public static final int upsdk_app_dl_progress_dialog = 2131427670;
        public static final int upsdk_ota_update_view = 2131427671;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623988;
        public static final int connect_server_fail_prompt_toast = 2131624032;
        public static final int getting_message_fail_prompt_toast = 2131624055;
        public static final int hms_abort = 2131624083;
        public static final int hms_abort_message = 2131624084;
        public static final int hms_bindfaildlg_message = 2131624085;
        public static final int hms_bindfaildlg_title = 2131624086;
        public static final int hms_cancel = 2131624087;
        public static final int hms_check_failure = 2131624088;
        public static final int hms_check_no_update = 2131624089;
        public static final int hms_checking = 2131624090;
        public static final int hms_confirm = 2131624091;
        public static final int hms_download_failure = 2131624092;
        public static final int hms_download_no_space = 2131624093;
        public static final int hms_download_retry = 2131624094;
        public static final int hms_downloading = 2131624095;
        public static final int hms_downloading_loading = 2131624096;
        public static final int hms_downloading_new = 2131624097;
        public static final int hms_gamebox_name = 2131624098;
        public static final int hms_install = 2131624099;
        public static final int hms_install_message = 2131624100;
        public static final int hms_push_channel = 2131624101;
        public static final int hms_retry = 2131624102;
        public static final int hms_update = 2131624103;
        public static final int hms_update_message = 2131624104;
        public static final int hms_update_message_new = 2131624105;
        public static final int hms_update_title = 2131624106;
        public static final int no_available_network_prompt_toast = 2131624136;
        public static final int third_app_dl_cancel_download_prompt_ex = 2131624201;
        public static final int third_app_dl_install_failed = 2131624202;
        public static final int third_app_dl_sure_cancel_download = 2131624203;
        public static final int upsdk_app_dl_installing = 2131624220;
        public static final int upsdk_app_download_info_new = 2131624221;
        public static final int upsdk_app_size = 2131624222;
        public static final int upsdk_app_version = 2131624223;
        public static final int upsdk_cancel = 2131624224;
        public static final int upsdk_checking_update_prompt = 2131624225;
        public static final int upsdk_choice_update = 2131624226;
        public static final int upsdk_detail = 2131624227;
        public static final int upsdk_install = 2131624228;
        public static final int upsdk_ota_app_name = 2131624229;
        public static final int upsdk_ota_cancel = 2131624230;
        public static final int upsdk_ota_force_cancel_new = 2131624231;
        public static final int upsdk_ota_notify_updatebtn = 2131624232;
        public static final int upsdk_ota_title = 2131624233;
        public static final int upsdk_update_check_no_new_version = 2131624234;
        public static final int upsdk_updating = 2131624235;

        private string() {
        }
    }

    public static final class drawable {
        public static final int upsdk_btn_emphasis_normal_layer = 2131231219;
        public static final int upsdk_cancel_normal = 2131231220;
        public static final int upsdk_cancel_pressed = 2131231221;
        public static final int upsdk_third_download_bg = 2131231222;
        public static final int upsdk_update_all_button = 2131231223;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action = 2131296268;
        public static final int appsize_textview = 2131296319;
        public static final int big_pic = 2131296345;
        public static final int cancel_imageview = 2131296407;
        public static final int content_layout = 2131296465;
        public static final int content_textview = 2131296466;
        public static final int divider = 2131296524;
        public static final int download_info_progress = 2131296527;
        public static final int hms_message_text = 2131296652;
        public static final int hms_progress_bar = 2131296653;
        public static final int hms_progress_text = 2131296654;
        public static final int icon = 2131296658;
        public static final int line1 = 2131296722;
        public static final int line3 = 2131296724;
        public static final int linear_buttons = 2131296728;
        public static final int linear_icons = 2131296729;
        public static final int name = 2131296798;
        public static final int name_layout = 2131296799;
        public static final int name_textview = 2131296800;
        public static final int right_btn = 2131296923;
        public static final int size = 2131296996;
        public static final int size_layout = 2131296997;
        public static final int small_btn = 2131297000;
        public static final int smallicon = 2131297002;
        public static final int status_bar_latest_event_content = 2131297024;
        public static final int text = 2131297040;
        public static final int third_app_dl_progress_text = 2131297052;
        public static final int third_app_dl_progressbar = 2131297053;
        public static final int third_app_warn_text = 2131297054;
        public static final int title = 2131297065;
        public static final int version = 2131297114;
        public static final int version_layout = 2131297115;
        public static final int version_textview = 2131297116;

        private id() {
        }
    }

    public static final class color {
        public static final int upsdk_black = 2131099768;
        public static final int upsdk_blue_text_007dff = 2131099769;
        public static final int upsdk_category_button_select_pressed = 2131099770;
        public static final int upsdk_white = 2131099771;

        private color() {
        }
    }

    public static final class style {
        public static final int upsdkDlDialog = 2131689889;

        private style() {
        }
    }
}
