package com.telveren.sketchbookduo;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;
        public static int purple_200 = 0x7f020008;
        public static int purple_500 = 0x7f020009;
        public static int purple_700 = 0x7f02000a;
        public static int teal_200 = 0x7f02000b;
        public static int teal_700 = 0x7f02000c;
        public static int white = 0x7f02000f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        public static int banner_marking_ack = 0x7f090004;
        public static int banner_marking_nak = 0x7f090005;
        public static int banner_marking_out_of_bounds = 0x7f090006;
        public static int banner_wifi_connected = 0x7f090007;
        public static int common_cancel = 0x7f090011;
        public static int common_ok = 0x7f090012;
        public static int file_manager_delete = 0x7f090016;
        public static int file_manager_enter_file_name = 0x7f090017;
        public static int file_manager_load = 0x7f090018;
        public static int file_manager_new_file = 0x7f090019;
        public static int file_manager_overwrite = 0x7f09001a;
        public static int file_manager_rename = 0x7f09001b;
        public static int file_manager_rename_file = 0x7f09001c;
        public static int file_manager_title = 0x7f09001d;
        public static int grid_popup_dash = 0x7f09001e;
        public static int grid_popup_delete = 0x7f09001f;
        public static int grid_popup_local = 0x7f090020;
        public static int grid_popup_origin = 0x7f090021;
        public static int grid_popup_send = 0x7f090022;
        public static int grid_popup_start = 0x7f090023;
        public static int grid_tab_edit = 0x7f090024;
        public static int grid_tab_file = 0x7f090025;
        public static int grid_tab_marking = 0x7f090026;
        public static int grid_tab_settings = 0x7f090027;
        public static int grid_tab_wifi = 0x7f090028;
        public static int settings_enable_pause = 0x7f090073;
        public static int settings_section_model_size = 0x7f090074;
        public static int settings_title = 0x7f090075;
        public static int settings_version = 0x7f090076;
        public static int text_item_editor_cancel = 0x7f09007f;
        public static int text_item_editor_delete_body = 0x7f090080;
        public static int text_item_editor_delete_title = 0x7f090081;
        public static int text_item_editor_done = 0x7f090082;
        public static int text_item_editor_font_label = 0x7f090083;
        public static int text_item_editor_force_label = 0x7f090084;
        public static int text_item_editor_height_label = 0x7f090085;
        public static int text_item_editor_parameters = 0x7f090086;
        public static int text_item_editor_quality_label = 0x7f090087;
        public static int text_item_editor_remove = 0x7f090088;
        public static int text_item_editor_spacing_label = 0x7f090089;
        public static int text_item_editor_text_label = 0x7f09008a;
        public static int text_item_editor_text_placeholder = 0x7f09008b;
        public static int text_item_editor_width_percent_label = 0x7f09008c;
        public static int text_item_editor_x_label = 0x7f09008d;
        public static int text_item_editor_y_label = 0x7f09008e;

        private string() {}
    }

    public static final class style {
        public static int Theme_SketchbookDuo = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {}
    }
}
