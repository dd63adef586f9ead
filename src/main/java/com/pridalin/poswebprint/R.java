package com.pridalin.poswebprint;

public final class R {
    private R() {}

    public static final class color {
        public static int app_background;
        public static int black;
        public static int border;
        public static int border_strong;
        public static int gray;
        public static int header_background;
        public static int home_background;
        public static int home_border;
        public static int home_border_light;
        public static int home_card_text;
        public static int home_divider;
        public static int home_subtitle;
        public static int home_surface;
        public static int home_surface_pressed;
        public static int home_title;
        public static int ic_launcher_background;
        public static int icon_tint;
        public static int input_background;
        public static int input_stroke;
        public static int orange;
        public static int popup_background;
        public static int popup_stroke;
        public static int primary;
        public static int primary_pressed;
        public static int purple_500;
        public static int radio_checked_bg;
        public static int radio_text_color;
        public static int radio_unchecked_bg;
        public static int status_active;
        public static int status_inactive;
        public static int surface;
        public static int surface_muted;
        public static int switch_track_color;
        public static int teal_200;
        public static int text_on_primary;
        public static int text_primary;
        public static int text_secondary;
        public static int white;
        public static int zinc_100;
        public static int zinc_200;
        public static int zinc_300;
        public static int zinc_400;
        public static int zinc_50;
        public static int zinc_500;
        public static int zinc_600;
        public static int zinc_700;
        public static int zinc_800;
        public static int zinc_900;
        public static int zinc_950;

        static {
            app_background = 2131034141;
            black = 2131034146;
            border = 2131034147;
            border_strong = 2131034148;
            gray = 2131034209;
            header_background = 2131034210;
            home_background = 2131034213;
            home_border = 2131034214;
            home_border_light = 2131034215;
            home_card_text = 2131034216;
            home_divider = 2131034217;
            home_subtitle = 2131034218;
            home_surface = 2131034219;
            home_surface_pressed = 2131034220;
            home_title = 2131034221;
            ic_launcher_background = 2131034222;
            icon_tint = 2131034223;
            input_background = 2131034224;
            input_stroke = 2131034225;
            orange = 2131034852;
            popup_background = 2131034853;
            popup_stroke = 2131034854;
            primary = 2131034855;
            primary_pressed = 2131034860;
            purple_500 = 2131034865;
            radio_checked_bg = 2131034866;
            radio_text_color = 2131034867;
            radio_unchecked_bg = 2131034868;
            status_active = 2131034875;
            status_inactive = 2131034876;
            surface = 2131034877;
            surface_muted = 2131034878;
            switch_track_color = 2131034885;
            teal_200 = 2131034886;
            text_on_primary = 2131034887;
            text_primary = 2131034888;
            text_secondary = 2131034889;
            white = 2131034892;
            zinc_100 = 2131034893;
            zinc_200 = 2131034894;
            zinc_300 = 2131034895;
            zinc_400 = 2131034896;
            zinc_50 = 2131034897;
            zinc_500 = 2131034898;
            zinc_600 = 2131034899;
            zinc_700 = 2131034900;
            zinc_800 = 2131034901;
            zinc_900 = 2131034902;
            zinc_950 = 2131034903;
        }

        private color() {}
    }

    public static final class dimen {
        public static int button_height;
        public static int home_card_height;
        public static int home_card_radius;
        public static int home_grid_gap;
        public static int home_grid_gap_half;
        public static int home_icon_size;
        public static int menu_card_height;
        public static int radius_2xl;
        public static int radius_3xl;
        public static int radius_lg;
        public static int radius_md;
        public static int radius_xl;
        public static int space_1;
        public static int space_10;
        public static int space_2;
        public static int space_3;
        public static int space_4;
        public static int space_5;
        public static int space_6;
        public static int space_8;

        static {
            button_height = 2131099730;
            home_card_height = 2131099803;
            home_card_radius = 2131099804;
            home_grid_gap = 2131099805;
            home_grid_gap_half = 2131099806;
            home_icon_size = 2131099807;
            menu_card_height = 2131100229;
            radius_2xl = 2131100442;
            radius_3xl = 2131100443;
            radius_lg = 2131100444;
            radius_md = 2131100445;
            radius_xl = 2131100446;
            space_1 = 2131100447;
            space_10 = 2131100448;
            space_2 = 2131100449;
            space_3 = 2131100450;
            space_4 = 2131100451;
            space_5 = 2131100452;
            space_6 = 2131100453;
            space_8 = 2131100454;
        }

        private dimen() {}
    }

    public static final class drawable {
        public static int applogo;
        public static int bg_button_outline;
        public static int bg_button_primary;
        public static int bg_card;
        public static int bg_footer;
        public static int bg_home_card;
        public static int bg_home_card_premium_normal;
        public static int bg_home_card_premium_pressed;
        public static int bg_home_card_shine;
        public static int bg_home_card_shine_normal;
        public static int bg_home_card_shine_pressed;
        public static int bg_home_divider;
        public static int bg_home_header_line;
        public static int bg_home_icon_plate;
        public static int bg_home_screen;
        public static int bg_input;
        public static int bg_menu_item;
        public static int ic_arrow_back;
        public static int ic_check;
        public static int ic_finance;
        public static int ic_home_arrow;
        public static int ic_home_finance;
        public static int ic_home_menu;
        public static int ic_home_pos;
        public static int ic_home_printer;
        public static int ic_launcher_foreground;
        public static int ic_menu;
        public static int ic_pos;
        public static int ic_printer;
        public static int popup_status_border;
        public static int progress_bar_modern;
        public static int radio_button_custom;

        static {
            applogo = 2131165303;
            bg_button_outline = 2131165306;
            bg_button_primary = 2131165307;
            bg_card = 2131165308;
            bg_footer = 2131165309;
            bg_home_card = 2131165310;
            bg_home_card_premium_normal = 2131165311;
            bg_home_card_premium_pressed = 2131165312;
            bg_home_card_shine = 2131165313;
            bg_home_card_shine_normal = 2131165314;
            bg_home_card_shine_pressed = 2131165315;
            bg_home_divider = 2131165316;
            bg_home_header_line = 2131165317;
            bg_home_icon_plate = 2131165318;
            bg_home_screen = 2131165319;
            bg_input = 2131165320;
            bg_menu_item = 2131165321;
            ic_arrow_back = 2131165335;
            ic_check = 2131165343;
            ic_finance = 2131165346;
            ic_home_arrow = 2131165347;
            ic_home_finance = 2131165348;
            ic_home_menu = 2131165349;
            ic_home_pos = 2131165350;
            ic_home_printer = 2131165351;
            ic_launcher_foreground = 2131165353;
            ic_menu = 2131165357;
            ic_pos = 2131165362;
            ic_printer = 2131165363;
            popup_status_border = 2131165438;
            progress_bar_modern = 2131165439;
            radio_button_custom = 2131165440;
        }

        private drawable() {}
    }

    public static final class id {
        public static int btnFinanceReports;
        public static int btnMenuSettings;
        public static int btnPosSystem;
        public static int btnPrinterSettings;
        public static int btnSaveAll;
        public static int btnSavePrinter;
        public static int btnTestPrint;
        public static int btnUploadLogo;
        public static int cardRoot;
        public static int checkKitchenReceipt;
        public static int etFooterText;
        public static int etPaperWidth;
        public static int etRestaurantAddress;
        public static int etRestaurantName;
        public static int etRestaurantNumber;
        public static int etRestaurantWebsite;
        public static int etStoreId;
        public static int etVatId;
        public static int footerLayout;
        public static int headerBlock;
        public static int homeGrid;
        public static int imgCardIcon;
        public static int imgLogoPreview;
        public static int progressBar;
        public static int radioAlignCenter;
        public static int radioAlignLeft;
        public static int radioAlignRight;
        public static int radioGroupAlignment;
        public static int radioGroupNumberOfPrints;
        public static int radioGroupReceiptLanguage;
        public static int radioGroupSelectPrinter;
        public static int radioLanguageEnglish;
        public static int radioLanguageGerman;
        public static int radioNumberOfPrints1;
        public static int radioNumberOfPrints2;
        public static int radioNumberOfPrints3;
        public static int spinnerFontSize;
        public static int spinnerLineHeight;
        public static int switchFontBold;
        public static int switchQRCode;
        public static int tvAppTitle;
        public static int tvBrandName;
        public static int tvCardTitle;
        public static int tvNoPrinterAvailable;
        public static int tvSubtitle;
        public static int webView;

        static {
            btnFinanceReports = 2131230818;
            btnMenuSettings = 2131230819;
            btnPosSystem = 2131230820;
            btnPrinterSettings = 2131230821;
            btnSaveAll = 2131230822;
            btnSavePrinter = 2131230823;
            btnTestPrint = 2131230824;
            btnUploadLogo = 2131230825;
            cardRoot = 2131230830;
            checkKitchenReceipt = 2131230840;
            etFooterText = 2131230909;
            etPaperWidth = 2131230910;
            etRestaurantAddress = 2131230911;
            etRestaurantName = 2131230912;
            etRestaurantNumber = 2131230913;
            etRestaurantWebsite = 2131230914;
            etStoreId = 2131230915;
            etVatId = 2131230916;
            footerLayout = 2131230933;
            headerBlock = 2131230946;
            homeGrid = 2131230952;
            imgCardIcon = 2131230961;
            imgLogoPreview = 2131230962;
            progressBar = 2131231096;
            radioAlignCenter = 2131231100;
            radioAlignLeft = 2131231101;
            radioAlignRight = 2131231102;
            radioGroupAlignment = 2131231103;
            radioGroupNumberOfPrints = 2131231104;
            radioGroupReceiptLanguage = 2131231105;
            radioGroupSelectPrinter = 2131231106;
            radioLanguageEnglish = 2131231107;
            radioLanguageGerman = 2131231108;
            radioNumberOfPrints1 = 2131231109;
            radioNumberOfPrints2 = 2131231110;
            radioNumberOfPrints3 = 2131231111;
            spinnerFontSize = 2131231162;
            spinnerLineHeight = 2131231163;
            switchFontBold = 2131231185;
            switchQRCode = 2131231186;
            tvAppTitle = 2131231233;
            tvBrandName = 2131231234;
            tvCardTitle = 2131231235;
            tvNoPrinterAvailable = 2131231236;
            tvSubtitle = 2131231237;
            webView = 2131231252;
        }

        private id() {}
    }

    public static final class layout {
        public static int activity_main_menu;
        public static int activity_printer_settings;
        public static int activity_webview;
        public static int item_home_menu_card;

        static {
            activity_main_menu = 2131427356;
            activity_printer_settings = 2131427357;
            activity_webview = 2131427358;
            item_home_menu_card = 2131427377;
        }

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;

        static {
            ic_launcher = 2131558400;
            ic_launcher_round = 2131558401;
        }

        private mipmap() {}
    }

    public static final class raw {
        public static int logomainscreen;

        static {
            logomainscreen = 2131689472;
        }

        private raw() {}
    }

    public static final class string {
        public static int align_center;
        public static int align_left;
        public static int align_right;
        public static int alignment;
        public static int app_name;
        public static int app_version_label;
        public static int back;
        public static int background_sync_message;
        public static int background_sync_running;
        public static int bluetooth_permission_required;
        public static int choose_file;
        public static int download_failed;
        public static int download_started;
        public static int downloading_file;
        public static int finance_reports;
        public static int finance_url_hint;
        public static int font_bold;
        public static int font_size;
        public static int footer_section;
        public static int footer_text_hint;
        public static int header_section;
        public static int home;
        public static int home_brand_name;
        public static int home_brand_tagline;
        public static int kitchen_receipt;
        public static int language_english;
        public static int language_german;
        public static int large;
        public static int line_height;
        public static int logo_save_failed;
        public static int logo_saved;
        public static int main_menu_subtitle;
        public static int medium;
        public static int menu_settings;
        public static int menu_settings_url_hint;
        public static int no_printer_available;
        public static int not_now;
        public static int number_of_prints;
        public static int paper_size;
        public static int paper_width;
        public static int paper_width_hint;
        public static int password_saved;
        public static int please_select_printer_first;
        public static int pos_system;
        public static int pos_url_hint;
        public static int printer_saved_successfully;
        public static int printer_settings;
        public static int qr_code;
        public static int receipt_language;
        public static int receipt_options;
        public static int restaurant_address;
        public static int restaurant_name;
        public static int restaurant_number;
        public static int restaurant_website;
        public static int save;
        public static int save_all_settings;
        public static int save_password_message;
        public static int save_password_title;
        public static int save_printer;
        public static int select_printer;
        public static int settings_saved_successfully;
        public static int small;
        public static int store_id;
        public static int test_print;
        public static int upload_logo;
        public static int vat_id;
        public static int web_load_error;
        public static int web_urls;

        static {
            align_center = 2131755035;
            align_left = 2131755036;
            align_right = 2131755037;
            alignment = 2131755038;
            app_name = 2131755040;
            app_version_label = 2131755041;
            back = 2131755043;
            background_sync_message = 2131755044;
            background_sync_running = 2131755045;
            bluetooth_permission_required = 2131755046;
            choose_file = 2131755063;
            download_failed = 2131755065;
            download_started = 2131755066;
            downloading_file = 2131755067;
            finance_reports = 2131755073;
            finance_url_hint = 2131755074;
            font_bold = 2131755075;
            font_size = 2131755076;
            footer_section = 2131755077;
            footer_text_hint = 2131755078;
            header_section = 2131755079;
            home = 2131755081;
            home_brand_name = 2131755082;
            home_brand_tagline = 2131755083;
            kitchen_receipt = 2131755086;
            language_english = 2131755087;
            language_german = 2131755088;
            large = 2131755089;
            line_height = 2131755090;
            logo_save_failed = 2131755091;
            logo_saved = 2131755092;
            main_menu_subtitle = 2131755109;
            medium = 2131755132;
            menu_settings = 2131755133;
            menu_settings_url_hint = 2131755134;
            no_printer_available = 2131755197;
            not_now = 2131755198;
            number_of_prints = 2131755199;
            paper_size = 2131755200;
            paper_width = 2131755201;
            paper_width_hint = 2131755202;
            password_saved = 2131755203;
            please_select_printer_first = 2131755209;
            pos_system = 2131755210;
            pos_url_hint = 2131755211;
            printer_saved_successfully = 2131755212;
            printer_settings = 2131755213;
            qr_code = 2131755214;
            receipt_language = 2131755215;
            receipt_options = 2131755216;
            restaurant_address = 2131755217;
            restaurant_name = 2131755218;
            restaurant_number = 2131755219;
            restaurant_website = 2131755220;
            save = 2131755221;
            save_all_settings = 2131755222;
            save_password_message = 2131755223;
            save_password_title = 2131755224;
            save_printer = 2131755225;
            select_printer = 2131755230;
            settings_saved_successfully = 2131755231;
            small = 2131755234;
            store_id = 2131755236;
            test_print = 2131755237;
            upload_logo = 2131755238;
            vat_id = 2131755239;
            web_load_error = 2131755240;
            web_urls = 2131755241;
        }

        private string() {}
    }

    public static final class style {
        public static int PridalinCardContainer;
        public static int TextAppearance_Pridalin_Body;
        public static int TextAppearance_Pridalin_Display;
        public static int TextAppearance_Pridalin_HomeBrand;
        public static int TextAppearance_Pridalin_HomeCard;
        public static int TextAppearance_Pridalin_HomeSubtitle;
        public static int TextAppearance_Pridalin_HomeTitle;
        public static int TextAppearance_Pridalin_MenuItem;
        public static int TextAppearance_Pridalin_Section;
        public static int TextAppearance_Pridalin_Subtitle;
        public static int TextAppearance_Pridalin_Title;
        public static int Theme_PridalinPosWebPrint;
        public static int Widget_Pridalin_Button_Menu;
        public static int Widget_Pridalin_Button_Outline;
        public static int Widget_Pridalin_Button_Primary;
        public static int Widget_Pridalin_CheckBox;
        public static int Widget_Pridalin_Input;
        public static int Widget_Pridalin_RadioButton;
        public static int Widget_Pridalin_Switch;

        static {
            PridalinCardContainer = 2131820834;
            TextAppearance_Pridalin_Body = 2131821012;
            TextAppearance_Pridalin_Display = 2131821013;
            TextAppearance_Pridalin_HomeBrand = 2131821014;
            TextAppearance_Pridalin_HomeCard = 2131821015;
            TextAppearance_Pridalin_HomeSubtitle = 2131821016;
            TextAppearance_Pridalin_HomeTitle = 2131821017;
            TextAppearance_Pridalin_MenuItem = 2131821018;
            TextAppearance_Pridalin_Section = 2131821019;
            TextAppearance_Pridalin_Subtitle = 2131821020;
            TextAppearance_Pridalin_Title = 2131821021;
            Theme_PridalinPosWebPrint = 2131821106;
            Widget_Pridalin_Button_Menu = 2131821381;
            Widget_Pridalin_Button_Outline = 2131821382;
            Widget_Pridalin_Button_Primary = 2131821383;
            Widget_Pridalin_CheckBox = 2131821384;
            Widget_Pridalin_Input = 2131821385;
            Widget_Pridalin_RadioButton = 2131821386;
            Widget_Pridalin_Switch = 2131821387;
        }

        private style() {}
    }

    public static final class xml {
        public static int file_paths;
        public static int network_security_config;

        static {
            file_paths = 2131951616;
            network_security_config = 2131951617;
        }

        private xml() {}
    }
}
