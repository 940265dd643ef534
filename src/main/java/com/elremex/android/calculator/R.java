package com.elremex.android.calculator;

public final class R {
    public static final class array {
        public static int calculator_number_format_str = 2130903040;
        public static int calculator_result_precision_types_str = 2130903041;
        public static int calculator_result_precision_types_values = 2130903042;
    }

    public static final class drawable {
        public static int button_bg = 2131230820;
        public static int button_bg_blue = 2131230821;
        public static int button_bg_dark = 2131230822;
        public static int button_bg_dark_red = 2131230823;
        public static int button_bg_light = 2131230824;
        public static int button_bg_pressed = 2131230825;
        public static int button_bg_red = 2131230826;
        public static int calc_button = 2131230829;
        public static int calc_button_top = 2131230830;
        public static int calculator = 2131230831;
    }

    public static final class id {
        public static int Bugreport = 2131296258;
        public static int Copy = 2131296262;
        public static int Help = 2131296267;
        public static int Paste = 2131296270;
        public static int Scentific = 2131296277;
        public static int Settings = 2131296278;
        public static int SettingsButton = 2131296279;
        public static int Standard = 2131296281;
        public static int displayCurrentOperation = 2131296404;
        public static int displayExp = 2131296405;
        public static int displayExpLayout = 2131296406;
        public static int displayMainView = 2131296407;
        public static int displayText = 2131296408;
        public static int hyperbolicView = 2131296433;
        public static int memView = 2131296457;
        public static int parenthesisTextView = 2131296477;
        public static int radGradView = 2131296482;
        public static int shiftView = 2131296515;
        public static int tableMainButtons = 2131296537;
        public static int tableOtherButtons = 2131296538;
    }

    public static final class layout {
        public static int calculator = 2131492896;
        public static int calculator_small = 2131492897;
        public static int composite_button = 2131492902;
        public static int display = 2131492918;
    }

    public static final class menu {
        public static int calc_menu = 2131558401;
        public static int display_context_menu = 2131558402;
    }

    public static final class raw {
        public static int calc_help = 2131689474;
    }

    public static final class string {
        public static int Copy = 2131755008;
        public static int Paste = 2131755009;

        public static int about_email = 2131755050;
        public static int appname_calculator = 2131755062;
        public static int calc_beta_version = 2131755075;
        public static int calculator_btn_vibration_feedback = 2131755076;
        public static int calculator_btn_vibration_feedback_descr = 2131755077;
        public static int calculator_enable_thousands_separator = 2131755078;
        public static int calculator_enable_thousands_separator_descr = 2131755079;
        public static int calculator_keep_memory = 2131755081;
        public static int calculator_keep_memory_descr = 2131755082;
        public static int calculator_number_format_descr = 2131755083;
        public static int calculator_number_format_title = 2131755084;
        public static int calculator_result_precision = 2131755085;
        public static int calculator_result_precision_descr = 2131755086;
        public static int calculator_settings = 2131755087;

        public static int pref_calculator_keep_memory = 2131755401;
        public static int pref_calculator_number_format = 2131755403;
        public static int pref_calculator_result_precision = 2131755404;
        public static int scientific_calculator = 2131755471;
        public static int standard_calculator = 2131755485;
        public static int unable_to_convert_clipboard_to_number = 2131755510;
    }

    public static final class xml {
        public static int prefs_calculator = 2131951617;
    }
}
