package com.talreria.core;

public final class R {

    public static final class anim {

        public static final int lefttoright = 0x7f040000;
        public static final int righttoleft = 0x7f040001;
        public static final int rotate = 0x7f040002;
    }

    public static final class attr {
    }

    public static final class color {

        public static final int black = 0x7f070000;
        public static final int gray = 0x7f070001;
        public static final int possible_result_points = 0x7f070008;
        public static final int result_image_border = 0x7f07000a;
        public static final int result_points = 0x7f07000b;
        public static final int result_view = 0x7f070007;
        public static final int selector_color = 0x7f070003;
        public static final int star_off = 0x7f07000c;
        public static final int transparent = 0x7f070009;
        public static final int viewfinder_frame = 0x7f070004;
        public static final int viewfinder_laser = 0x7f070005;
        public static final int viewfinder_mask = 0x7f070006;
        public static final int white = 0x7f070002;
    }

    public static final class drawable {

        public static final int add = 0x7f020000;
        public static final int arrow_down = 0x7f020001;
        public static final int arrow_right = 0x7f020002;
        public static final int audio = 0x7f020003;
        public static final int back = 0x7f020004;
        public static final int badge = 0x7f020005;
        public static final int bookmark_off = 0x7f020006;
        public static final int bookmark_off_small = 0x7f020007;
        public static final int bookmark_on = 0x7f020008;
        public static final int bookmark_on_small = 0x7f020009;
        public static final int bubble = 0x7f02000a;
        public static final int close = 0x7f02000b;
        public static final int delete = 0x7f02000c;
        public static final int dialog_background = 0x7f02000d;
        public static final int document = 0x7f02000e;
        public static final int email = 0x7f02000f;
        public static final int empty = 0x7f020010;
        public static final int facebook = 0x7f020011;
        public static final int facebook_icon = 0x7f020012;
        public static final int globe = 0x7f020013;
        public static final int handle = 0x7f020014;
        public static final int handle_bg = 0x7f020015;
        public static final int ic_menu_bookmarks = 0x7f020016;
        public static final int ic_menu_documents = 0x7f020017;
        public static final int ic_menu_flag = 0x7f020018;
        public static final int ic_menu_home = 0x7f020019;
        public static final int ic_menu_layers = 0x7f02001a;
        public static final int ic_menu_mylocation = 0x7f02001b;
        public static final int ic_menu_notes = 0x7f02001c;
        public static final int ic_menu_passkeys = 0x7f02001d;
        public static final int ic_menu_preferences = 0x7f02001e;
        public static final int ic_menu_recent_history = 0x7f02001f;
        public static final int icon = 0x7f020020;
        public static final int item = 0x7f020021;
        public static final int left = 0x7f020022;
        public static final int letterman1 = 0x7f020023;
        public static final int list_arrow = 0x7f020024;
        public static final int loading = 0x7f020025;
        public static final int mail = 0x7f020026;
        public static final int map_cur = 0x7f020027;
        public static final int map_home = 0x7f020028;
        public static final int map_item = 0x7f020029;
        public static final int map_settings = 0x7f02002a;
        public static final int marker = 0x7f02002b;
        public static final int menu = 0x7f02002c;
        public static final int new_icon = 0x7f02002d;
        public static final int notify_disabled = 0x7f02002e;
        public static final int notify_enabled = 0x7f02002f;
        public static final int person = 0x7f020030;
        public static final int phone = 0x7f020031;
        public static final int photo = 0x7f020032;
        public static final int pin_marker = 0x7f020033;
        public static final int pin_marker_blue = 0x7f020034;
        public static final int pin_marker_green = 0x7f020035;
        public static final int pin_marker_purple = 0x7f020036;
        public static final int pin_marker_red = 0x7f020037;
        public static final int progress_bar = 0x7f020038;
        public static final int qr_code = 0x7f020039;
        public static final int rate = 0x7f02003a;
        public static final int rate_small = 0x7f02003b;
        public static final int ratingstars = 0x7f02003c;
        public static final int repeat_background = 0x7f02003d;
        public static final int right = 0x7f02003e;
        public static final int rounded_corners = 0x7f02003f;
        public static final int search = 0x7f020040;
        public static final int send = 0x7f020041;
        public static final int share = 0x7f020042;
        public static final int share_small = 0x7f020043;
        public static final int sms = 0x7f020044;
        public static final int splash_image = 0x7f020045;
        public static final int star_off = 0x7f020046;
        public static final int star_on = 0x7f020047;
        public static final int twitter = 0x7f020048;
        public static final int video = 0x7f020049;
        public static final int widget_background = 0x7f02004a;
    }

    public static final class id {

        public static final int FacebookText = 0x7f080044;
        public static final int KeyText = 0x7f08003b;
        public static final int NoteText = 0x7f080035;
        public static final int TwitterText = 0x7f080084;
        public static final int actionBar = 0x7f08003c;
        public static final int actionsContainer = 0x7f080010;
        public static final int add_action = 0x7f080083;
        public static final int add_menu = 0x7f080090;
        public static final int auto_focus = 0x7f080000;
        public static final int auxText1 = 0x7f08002f;
        public static final int auxText2 = 0x7f080030;
        public static final int avatar = 0x7f080085;
        public static final int back = 0x7f080037;
        public static final int badge = 0x7f08005e;
        public static final int bgLayout = 0x7f080060;
        public static final int bookmarks = 0x7f080015;
        public static final int browse = 0x7f08006d;
        public static final int btn_crop = 0x7f080065;
        public static final int buttonLayout = 0x7f080064;
        public static final int cancel = 0x7f080038;
        public static final int categoriesContainer = 0x7f080049;
        public static final int categoriesListView = 0x7f08004a;
        public static final int categoryHeader = 0x7f08002e;
        public static final int categoryHeaderBg = 0x7f080087;
        public static final int categoryHeaderContainer = 0x7f08002b;
        public static final int categoryHeaderImage = 0x7f08002a;
        public static final int categoryHeaderList = 0x7f08008b;
        public static final int categoryImage = 0x7f080022;
        public static final int categorySeparator = 0x7f080088;
        public static final int check = 0x7f080046;
        public static final int clear_menu = 0x7f08008f;
        public static final int collapseIcon = 0x7f08002c;
        public static final int container = 0x7f080039;
        public static final int content = 0x7f080024;
        public static final int contentListView = 0x7f08006f;
        public static final int contentWebView = 0x7f08001c;
        public static final int dataContainer = 0x7f080048;
        public static final int dataGrid = 0x7f080020;
        public static final int decode = 0x7f080001;
        public static final int decode_failed = 0x7f080002;
        public static final int decode_succeeded = 0x7f080003;
        public static final int delete_action = 0x7f080082;
        public static final int delete_menu = 0x7f08008d;
        public static final int directions = 0x7f080071;
        public static final int documents = 0x7f080017;
        public static final int downloadProgress = 0x7f080028;
        public static final int drawer = 0x7f080077;
        public static final int drawerHolder = 0x7f080051;
        public static final int email = 0x7f080036;
        public static final int embeddedVideoTestWV = 0x7f08007a;
        public static final int empty = 0x7f08003f;
        public static final int encode_failed = 0x7f080004;
        public static final int encode_succeeded = 0x7f080005;
        public static final int end_time = 0x7f08006c;
        public static final int enterPasskeyText = 0x7f08003a;
        public static final int gameFrame = 0x7f080047;
        public static final int handle = 0x7f080078;
        public static final int headerContainer = 0x7f08001b;
        public static final int history_menu = 0x7f08008e;
        public static final int horizontalSrollView = 0x7f08008a;
        public static final int icon = 0x7f080058;
        public static final int itemTime = 0x7f080023;
        public static final int iv_icon = 0x7f080031;
        public static final int iv_photo = 0x7f080063;
        public static final int lay1 = 0x7f08007e;
        public static final int lay3 = 0x7f08007f;
        public static final int lay4 = 0x7f080080;
        public static final int lay5 = 0x7f080081;
        public static final int layoutRoot = 0x7f08001a;
        public static final int layout_root = 0x7f080066;
        public static final int left = 0x7f080050;
        public static final int listItemImage = 0x7f080029;
        public static final int logoImage = 0x7f080009;
        public static final int logoText = 0x7f08000a;
        public static final int main = 0x7f080052;
        public static final int mapHome = 0x7f080056;
        public static final int mapLayers = 0x7f080055;
        public static final int mapMe = 0x7f080057;
        public static final int mapPin = 0x7f080054;
        public static final int mapTools = 0x7f08003e;
        public static final int mapView = 0x7f08003d;
        public static final int message = 0x7f08005a;
        public static final int navigate = 0x7f080072;
        public static final int newIcon = 0x7f080025;
        public static final int notes = 0x7f080016;
        public static final int notification_widget = 0x7f08005b;
        public static final int notification_widget_info = 0x7f08008c;
        public static final int notify_disabled = 0x7f08005c;
        public static final int notify_enabled = 0x7f08005d;
        public static final int offlineButton = 0x7f08000f;
        public static final int overlayImage = 0x7f080061;
        public static final int parentLayout = 0x7f08005f;
        public static final int passkeys = 0x7f080018;
        public static final int pictureLayout = 0x7f080062;
        public static final int pinTitle = 0x7f080033;
        public static final int post = 0x7f080045;
        public static final int preview_view = 0x7f08001d;
        public static final int primaryFunctionButton = 0x7f08000d;
        public static final int progress = 0x7f080040;
        public static final int push_enabled = 0x7f080067;
        public static final int quiet_time_enabled = 0x7f08006a;
        public static final int quit = 0x7f080006;
        public static final int rateBar = 0x7f080043;
        public static final int rateBarInline = 0x7f080042;
        public static final int rateButton = 0x7f080013;
        public static final int relLayout1 = 0x7f080019;
        public static final int removeBookmarkButton = 0x7f080012;
        public static final int restart_preview = 0x7f080007;
        public static final int return_scan_result = 0x7f080008;
        public static final int right = 0x7f08004f;
        public static final int search = 0x7f08006e;
        public static final int searchCategoryImage = 0x7f08002d;
        public static final int searchText = 0x7f080073;
        public static final int secondaryFunctionButton = 0x7f08000e;
        public static final int setBookmarkButton = 0x7f080011;
        public static final int shareButton = 0x7f080014;
        public static final int showOnMap = 0x7f080070;
        public static final int showSubGroups = 0x7f08000b;
        public static final int show_briefcase_popup = 0x7f08000c;
        public static final int sound_enabled = 0x7f080068;
        public static final int splash = 0x7f080079;
        public static final int start_time = 0x7f08006b;
        public static final int status_view = 0x7f08001f;
        public static final int sub_groups = 0x7f080053;
        public static final int sub_groups_popup = 0x7f08007b;
        public static final int subject = 0x7f080059;
        public static final int summary = 0x7f080026;
        public static final int summaryImage = 0x7f080027;
        public static final int tabBarImage = 0x7f08004c;
        public static final int tabContent = 0x7f08007c;
        public static final int tabsContainer = 0x7f08004b;
        public static final int tabsContent = 0x7f08004e;
        public static final int tabsScroll = 0x7f08004d;
        public static final int templates = 0x7f08007d;
        public static final int title = 0x7f080021;
        public static final int toEmail = 0x7f080074;
        public static final int toFacebook = 0x7f080076;
        public static final int toTwitter = 0x7f080075;
        public static final int toolsTitle = 0x7f080034;
        public static final int tv_name = 0x7f080032;
        public static final int twitterListViewId = 0x7f080041;
        public static final int twitterView = 0x7f080089;
        public static final int username = 0x7f080086;
        public static final int vibrate_enabled = 0x7f080069;
        public static final int viewfinder_view = 0x7f08001e;
    }

    public static final class layout {

        public static final int action_bar = 0x7f030000;
        public static final int briefcase_popup = 0x7f030001;
        public static final int browse = 0x7f030002;
        public static final int capture = 0x7f030003;
        public static final int category_button = 0x7f030004;
        public static final int category_grid_item = 0x7f030005;
        public static final int category_item_grid_item = 0x7f030006;
        public static final int category_regular_item = 0x7f030007;
        public static final int category_title_item = 0x7f030008;
        public static final int crop_selector = 0x7f030009;
        public static final int drop_pin = 0x7f03000a;
        public static final int edit_notes_view = 0x7f03000b;
        public static final int edit_passkey_view = 0x7f03000c;
        public static final int entry_fragment = 0x7f03000d;
        public static final int entry_view = 0x7f03000e;
        public static final int entry_view_new = 0x7f03000f;
        public static final int facebook_view = 0x7f030010;
        public static final int file_item = 0x7f030011;
        public static final int game_screen = 0x7f030012;
        public static final int horizontal_list_view = 0x7f030013;
        public static final int list_fragment = 0x7f030014;
        public static final int list_view = 0x7f030015;
        public static final int main = 0x7f030016;
        public static final int map_tools_popup = 0x7f030017;
        public static final int map_view = 0x7f030018;
        public static final int notification = 0x7f030019;
        public static final int notification_large = 0x7f03001a;
        public static final int notification_multi_line = 0x7f03001b;
        public static final int notification_three_lines = 0x7f03001c;
        public static final int notification_widget = 0x7f03001d;
        public static final int postcard = 0x7f03001e;
        public static final int progress_dialog = 0x7f03001f;
        public static final int push_preferences_dialog = 0x7f030020;
        public static final int qr_history_item = 0x7f030021;
        public static final int qr_item_view = 0x7f030022;
        public static final int qr_items_history = 0x7f030023;
        public static final int rate_dialog = 0x7f030024;
        public static final int route_dialog = 0x7f030025;
        public static final int search = 0x7f030026;
        public static final int share_popup = 0x7f030027;
        public static final int sliding_drawer = 0x7f030028;
        public static final int splash_screen = 0x7f030029;
        public static final int subgroups_popup = 0x7f03002a;
        public static final int tab = 0x7f03002b;
        public static final int tab_tablet = 0x7f03002c;
        public static final int templates = 0x7f03002d;
        public static final int test = 0x7f03002e;
        public static final int tools_item = 0x7f03002f;
        public static final int tools_view = 0x7f030030;
        public static final int twitter_view = 0x7f030031;
        public static final int twitterlistitem = 0x7f030032;
        public static final int vertical_category_title_item = 0x7f030033;
    }

    public static final class menu {

        public static final int edit_tool = 0x7f0b0000;
        public static final int map = 0x7f0b0001;
        public static final int qr = 0x7f0b0002;
        public static final int qr_history = 0x7f0b0003;
        public static final int tools = 0x7f0b0004;
    }

    public static final class raw {

        public static final int beep = 0x7f060000;
        public static final int data = 0x7f060001;
    }

    public static final class string {

        public static final int add = 0x7f090034;
        public static final int addToCalendar = 0x7f090022;
        public static final int alertCloseWindow = 0x7f090059;
        public static final int app_datasource = 0x7f09005e;
        public static final int app_name = 0x7f090000;
        public static final int app_version = 0x7f090062;
        public static final int bookmarkAdded = 0x7f09003e;
        public static final int bookmarkAlreadyAdded = 0x7f09003f;
        public static final int bookmarkRemoved = 0x7f090040;
        public static final int browseButton = 0x7f09004d;
        public static final int bumpApiKey = 0x7f090064;
        public static final int bumpDataTitle = 0x7f09005b;
        public static final int call_title = 0x7f090005;
        public static final int cancel = 0x7f090007;
        public static final int changeset_id = 0x7f09005f;
        public static final int clear = 0x7f090050;
        public static final int closeButton = 0x7f090009;
        public static final int content = 0x7f09004b;
        public static final int currentLocation = 0x7f090029;
        public static final int delete = 0x7f090035;
        public static final int dfmp_postfix = 0x7f090063;
        public static final int directions = 0x7f09002c;
        public static final int document = 0x7f090053;
        public static final int downloading = 0x7f090020;
        public static final int drop_pin_text = 0x7f09003a;
        public static final int drop_pin_text_empty = 0x7f09003b;
        public static final int editButton = 0x7f09000a;
        public static final int email = 0x7f090047;
        public static final int emailButton = 0x7f09000b;
        public static final int enterPasskey = 0x7f090015;
        public static final int facebook = 0x7f090049;
        public static final int facebook_app_id = 0x7f090069;
        public static final int facebook_app_secret = 0x7f09006a;
        public static final int fileWillOpenAutomatically = 0x7f090056;
        public static final int fonts_url = 0x7f090060;
        public static final int game_not_available = 0x7f09004a;
        public static final int hasNotifications = 0x7f09006b;
        public static final int history = 0x7f09004f;
        public static final int hybrid = 0x7f090025;
        public static final int instance_id = 0x7f090061;
        public static final int item_already_downloaded = 0x7f09001d;
        public static final int item_queued = 0x7f09001c;
        public static final int layers = 0x7f090039;
        public static final int loading = 0x7f090001;
        public static final int main_view = 0x7f090037;
        public static final int map = 0x7f090026;
        public static final int mapLayersTitle = 0x7f090023;
        public static final int media = 0x7f090054;
        public static final int my_location = 0x7f090038;
        public static final int navigate = 0x7f09002d;
        public static final int no = 0x7f09001a;
        public static final int noMatches = 0x7f09005c;
        public static final int no_entries = 0x7f090033;
        public static final int no_results = 0x7f090032;
        public static final int noteEditedSummary = 0x7f090042;
        public static final int noteEmpty = 0x7f090010;
        public static final int noteSaved = 0x7f09000f;
        public static final int notificationMessage = 0x7f09005a;
        public static final int offlineAlert = 0x7f09002f;
        public static final int offlineButton = 0x7f09000c;
        public static final int offlineMessage = 0x7f090030;
        public static final int ok = 0x7f09001e;
        public static final int open = 0x7f090052;
        public static final int open_title = 0x7f09001b;
        public static final int ownLocationUnknown = 0x7f09002e;
        public static final int passkeyAdded = 0x7f090045;
        public static final int passkeyAlreadyAdded = 0x7f090044;
        public static final int passkeyEmpty = 0x7f090017;
        public static final int passkeySaved = 0x7f090016;
        public static final int passkeySwapped = 0x7f090046;
        public static final int pathUnavailable = 0x7f09002a;
        public static final int path_action_question = 0x7f09003c;
        public static final int pin = 0x7f090036;
        public static final int place_code_text = 0x7f090051;
        public static final int post = 0x7f090013;
        public static final int qrCode = 0x7f09004e;
        public static final int rateButton = 0x7f090008;
        public static final int rateThis = 0x7f090011;
        public static final int removeEntriesDialogTitle = 0x7f09000d;
        public static final int removeEntryDialogTitle = 0x7f09000e;
        public static final int removeNoteMessage = 0x7f090041;
        public static final int removePasskeyMessage = 0x7f090043;
        public static final int satellite = 0x7f090024;
        public static final int save = 0x7f090014;
        public static final int search = 0x7f090006;
        public static final int search_empty = 0x7f090002;
        public static final int search_hint = 0x7f090031;
        public static final int select_image = 0x7f09006d;
        public static final int send_error_info_email_address = 0x7f090057;
        public static final int send_error_info_subject = 0x7f090058;
        public static final int send_mail_title = 0x7f090003;
        public static final int send_sms_title = 0x7f090004;
        public static final int service_url = 0x7f09005d;
        public static final int shareTextPostfix = 0x7f090012;
        public static final int sharedSecret = 0x7f090065;
        public static final int showPath = 0x7f090028;
        public static final int show_on_map = 0x7f09002b;
        public static final int show_path = 0x7f09003d;
        public static final int supportedContentTypes = 0x7f09006c;
        public static final int traffic = 0x7f090027;
        public static final int twitter = 0x7f090048;
        public static final int twitter_callback_url = 0x7f090068;
        public static final int twitter_consumer_key = 0x7f090066;
        public static final int twitter_consumer_secret = 0x7f090067;
        public static final int type = 0x7f09004c;
        public static final int useLocation = 0x7f090018;
        public static final int view = 0x7f09001f;
        public static final int waitingForDownload = 0x7f090021;
        public static final int willPlayAutomatically = 0x7f090055;
        public static final int yes = 0x7f090019;
    }

    public static final class style {

        public static final int Button = 0x7f0a0000;
        public static final int HeaderButton = 0x7f0a0001;
        public static final int bold_header = 0x7f0a0005;
        public static final int dark_bold_header = 0x7f0a0006;
        public static final int dark_header_base = 0x7f0a0003;
        public static final int header = 0x7f0a0004;
        public static final int header_base = 0x7f0a0002;
        public static final int ratingBar = 0x7f0a0007;
    }

    public static final class xml {

        public static final int notification_widget_info = 0x7f050000;
        public static final int searchable = 0x7f050001;
    }
}
