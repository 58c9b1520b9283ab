package com.syvodex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int white = 2131035072;
    }

    public static final class drawable {
        private drawable() {}

        public static int avatar_ph_1 = 2131165304;
        public static int avatar_ph_2 = 2131165305;
        public static int avatar_ph_3 = 2131165306;
        public static int avatar_ph_4 = 2131165307;
        public static int b = 2131165310;
        public static int bg_btn_cancel = 2131165311;
        public static int bg_btn_dark_purple = 2131165312;
        public static int bg_btn_green = 2131165313;
        public static int bg_btn_green_small = 2131165314;
        public static int bg_btn_leave = 2131165315;
        public static int bg_btn_purple = 2131165316;
        public static int bg_btn_share_green = 2131165317;
        public static int bg_btn_whatsapp = 2131165318;
        public static int bg_cancel_btn = 2131165319;
        public static int bg_card_profile = 2131165320;
        public static int bg_circle_light = 2131165321;
        public static int bg_circle_lilac = 2131165322;
        public static int bg_circle_ring = 2131165323;
        public static int bg_circle_telegram = 2131165324;
        public static int bg_copy_btn = 2131165325;
        public static int bg_dashed_box = 2131165326;
        public static int bg_dialog_card = 2131165327;
        public static int bg_divider_fade = 2131165328;
        public static int bg_edit_field = 2131165329;
        public static int bg_entry_pill = 2131165330;
        public static int bg_fab_chat = 2131165331;
        public static int bg_hero_card = 2131165332;
        public static int bg_input_field = 2131165333;
        public static int bg_join_button = 2131165334;
        public static int bg_logout = 2131165335;
        public static int bg_match_card = 2131165336;
        public static int bg_match_icon = 2131165337;
        public static int bg_nav_bar = 2131165338;
        public static int bg_nav_item_ripple = 2131165339;
        public static int bg_nav_selected = 2131165340;
        public static int bg_notice_bar = 2131165341;
        public static int bg_number_box = 2131165342;
        public static int bg_offer_card = 2131165343;
        public static int bg_otp_box = 2131165344;
        public static int bg_otp_verify = 2131165345;
        public static int bg_payment_card = 2131165346;
        public static int bg_payment_info = 2131165347;
        public static int bg_play_button = 2131165348;
        public static int bg_play_pill = 2131165349;
        public static int bg_ref_bubble = 2131165350;
        public static int bg_ref_card = 2131165351;
        public static int bg_referral_screen = 2131165352;
        public static int bg_result_dark = 2131165353;
        public static int bg_result_white = 2131165354;
        public static int bg_settings_btn = 2131165355;
        public static int bg_sheet_top = 2131165356;
        public static int bg_sheet_white = 2131165357;
        public static int bg_step_icon = 2131165358;
        public static int bg_telegram_banner = 2131165359;
        public static int bg_trx_input = 2131165360;
        public static int bg_update_close = 2131165361;
        public static int bg_update_dialog = 2131165362;
        public static int bg_wallet = 2131165363;
        public static int bg_wallet_card = 2131165364;
        public static int bg_white_circle = 2131165365;
        public static int d1 = 2131165374;
        public static int d2 = 2131165375;
        public static int d3 = 2131165376;
        public static int d4 = 2131165377;
        public static int d5 = 2131165378;
        public static int d6 = 2131165379;
        public static int d7 = 2131165380;
        public static int d8 = 2131165381;
        public static int d9 = 2131165382;
        public static int five = 2131165388;
        public static int four = 2131165389;
        public static int ic_back = 2131165391;
        public static int ic_bell = 2131165392;
        public static int ic_chat = 2131165399;
        public static int ic_copy = 2131165402;
        public static int ic_download = 2131165403;
        public static int ic_edit = 2131165404;
        public static int ic_gamepad = 2131165407;
        public static int ic_gift = 2131165408;
        public static int ic_growth = 2131165409;
        public static int ic_launcher_background = 2131165411;
        public static int ic_launcher_foreground = 2131165412;
        public static int ic_nav_cash = 2131165421;
        public static int ic_nav_home = 2131165422;
        public static int ic_nav_referral = 2131165423;
        public static int ic_nav_wallet = 2131165424;
        public static int ic_percent = 2131165425;
        public static int ic_person = 2131165426;
        public static int ic_person_big = 2131165427;
        public static int ic_play = 2131165428;
        public static int ic_plus = 2131165429;
        public static int ic_pr_lock = 2131165430;
        public static int ic_pr_phone = 2131165431;
        public static int ic_pr_send = 2131165432;
        public static int ic_settings = 2131165434;
        public static int ic_share = 2131165435;
        public static int ic_signup = 2131165436;
        public static int ic_telegram = 2131165437;
        public static int ic_trophy = 2131165438;
        public static int ic_upload = 2131165439;
        public static int ic_wallet_small = 2131165440;
        public static int one = 2131165573;
        public static int refer_hero = 2131165574;
        public static int six = 2131165575;
        public static int three = 2131165577;
        public static int two = 2131165580;
    }

    public static final class id {
        private id() {}

        public static int avatarWrap = 2131230812;
        public static int bannerBox = 2131230814;
        public static int bannerOffline = 2131230815;
        public static int bottomNav = 2131230824;
        public static int btnAddBalance = 2131230829;
        public static int btnAddCash = 2131230830;
        public static int btnBack = 2131230831;
        public static int btnBkash = 2131230832;
        public static int btnCancelLeave = 2131230833;
        public static int btnCancelSearch = 2131230834;
        public static int btnConfirmLeave = 2131230835;
        public static int btnCopy = 2131230836;
        public static int btnDone = 2131230837;
        public static int btnEditPhoto = 2131230838;
        public static int btnHome = 2131230839;
        public static int btnLogin = 2131230840;
        public static int btnLogout = 2131230841;
        public static int btnNagad = 2131230842;
        public static int btnPickPhoto = 2131230843;
        public static int btnPlay = 2131230844;
        public static int btnProceed = 2131230845;
        public static int btnRegister = 2131230846;
        public static int btnSave = 2131230847;
        public static int btnSendResetOtp = 2131230848;
        public static int btnSettings = 2131230849;
        public static int btnShare = 2131230850;
        public static int btnSubmit = 2131230851;
        public static int btnTransactions = 2131230852;
        public static int btnUpdateClose = 2131230853;
        public static int btnUpdateNow = 2131230854;
        public static int btnUpdatePassword = 2131230855;
        public static int btnVerify = 2131230856;
        public static int btnVerifyOtp = 2131230857;
        public static int btnWithdraw = 2131230858;
        public static int cardForm = 2131230863;
        public static int cbAge = 2131230865;
        public static int container = 2131230887;
        public static int diceRed = 2131230913;
        public static int diceYellow = 2131230914;
        public static int etAccount = 2131230947;
        public static int etAmount = 2131230948;
        public static int etConfirmPassword = 2131230949;
        public static int etEditName = 2131230950;
        public static int etName = 2131230951;
        public static int etNewPassword = 2131230952;
        public static int etNumber = 2131230953;
        public static int etOtp = 2131230954;
        public static int etPassword = 2131230955;
        public static int etPromo = 2131230956;
        public static int etResetNumber = 2131230957;
        public static int etTrx = 2131230958;
        public static int fabChat = 2131230962;
        public static int gridOffers = 2131230986;
        public static int groupForm = 2131230987;
        public static int groupSuccess = 2131230988;
        public static int imgLogo = 2131231008;
        public static int ivAvatar1 = 2131231018;
        public static int ivAvatar2 = 2131231019;
        public static int ivBanner = 2131231020;
        public static int ivEditAvatar = 2131231021;
        public static int ivHomeAvatar = 2131231022;
        public static int ivIcon = 2131231023;
        public static int ivOpponentAvatar = 2131231024;
        public static int ivOwnAvatar = 2131231025;
        public static int ivProfileAvatar = 2131231026;
        public static int ivRedAvatar = 2131231027;
        public static int ivTopAvatar = 2131231028;
        public static int ivYellowAvatar = 2131231029;
        public static int layoutConfirmPassword = 2131231034;
        public static int layoutName = 2131231035;
        public static int layoutNewPassword = 2131231036;
        public static int layoutNumber = 2131231037;
        public static int layoutPassword = 2131231038;
        public static int layoutPromo = 2131231039;
        public static int layoutResetNumber = 2131231040;
        public static int listMatches = 2131231047;
        public static int ludoBoardView = 2131231050;
        public static int navCash = 2131231115;
        public static int navCashIcon = 2131231116;
        public static int navCashLabel = 2131231117;
        public static int navHome = 2131231118;
        public static int navHomeIcon = 2131231119;
        public static int navHomeLabel = 2131231120;
        public static int navReferral = 2131231121;
        public static int navReferralIcon = 2131231122;
        public static int navReferralLabel = 2131231123;
        public static int navWallet = 2131231124;
        public static int navWalletIcon = 2131231125;
        public static int navWalletLabel = 2131231126;
        public static int noticeBar = 2131231145;
        public static int noticeClip = 2131231146;
        public static int panelRed = 2131231176;
        public static int panelYellow = 2131231177;
        public static int profileArea = 2131231192;
        public static int progressLoading = 2131231193;
        public static int root = 2131231207;
        public static int tvAmount = 2131231322;
        public static int tvBackLogin = 2131231323;
        public static int tvBalance = 2131231324;
        public static int tvBannerCount = 2131231325;
        public static int tvBannerSub = 2131231326;
        public static int tvBannerTitle = 2131231327;
        public static int tvBattlePlayed = 2131231328;
        public static int tvBonusAmount = 2131231329;
        public static int tvBox1 = 2131231330;
        public static int tvBox2 = 2131231331;
        public static int tvBox3 = 2131231332;
        public static int tvBox4 = 2131231333;
        public static int tvBubble = 2131231334;
        public static int tvChange = 2131231335;
        public static int tvCloseReset = 2131231336;
        public static int tvCountdown = 2131231337;
        public static int tvDate = 2131231338;
        public static int tvDeposit = 2131231339;
        public static int tvDepositPercent = 2131231340;
        public static int tvEditNumber = 2131231341;
        public static int tvEmpty = 2131231342;
        public static int tvEntryFee = 2131231343;
        public static int tvError = 2131231344;
        public static int tvForgotPassword = 2131231345;
        public static int tvGameLevel = 2131231346;
        public static int tvInstruction = 2131231347;
        public static int tvLifetimeWinning = 2131231348;
        public static int tvLogin = 2131231349;
        public static int tvName1 = 2131231350;
        public static int tvName2 = 2131231351;
        public static int tvNotice = 2131231352;
        public static int tvNumber = 2131231353;
        public static int tvOfferAmount = 2131231354;
        public static int tvOfferCashback = 2131231355;
        public static int tvOpponentName = 2131231356;
        public static int tvOtpError = 2131231357;
        public static int tvOtpTimer = 2131231358;
        public static int tvOwnName = 2131231359;
        public static int tvPerFriend = 2131231360;
        public static int tvPlayers = 2131231361;
        public static int tvPrize = 2131231362;
        public static int tvProfileName = 2131231363;
        public static int tvProfileNumber = 2131231364;
        public static int tvRank1 = 2131231365;
        public static int tvRank2 = 2131231366;
        public static int tvRedName = 2131231367;
        public static int tvRedTimer = 2131231368;
        public static int tvReferCode = 2131231369;
        public static int tvRegister = 2131231370;
        public static int tvResendOtp = 2131231371;
        public static int tvResultSub = 2131231372;
        public static int tvResultTitle = 2131231373;
        public static int tvSearching = 2131231374;
        public static int tvSentTo = 2131231375;
        public static int tvSignupAmount = 2131231376;
        public static int tvStatus = 2131231377;
        public static int tvSubtitle = 2131231378;
        public static int tvSuccessText = 2131231379;
        public static int tvTag = 2131231380;
        public static int tvTitle = 2131231381;
        public static int tvTopRank = 2131231382;
        public static int tvTotalBalance = 2131231383;
        public static int tvUpdateMessage = 2131231384;
        public static int tvUpdateTitle = 2131231385;
        public static int tvUserName = 2131231386;
        public static int tvWin1 = 2131231387;
        public static int tvWin2 = 2131231388;
        public static int tvWinnings = 2131231389;
        public static int tvWinningsInfo = 2131231390;
        public static int tvYellowName = 2131231391;
        public static int tvYellowTimer = 2131231392;
        public static int walletChip = 2131231408;
    }

    public static final class layout {
        private layout() {}

        public static int activity_add_cash = 2131427356;
        public static int activity_edit_profile = 2131427357;
        public static int activity_game_result = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_matches = 2131427361;
        public static int activity_otp = 2131427362;
        public static int activity_payment = 2131427363;
        public static int activity_profile = 2131427364;
        public static int activity_referral = 2131427365;
        public static int activity_register = 2131427366;
        public static int activity_searching = 2131427367;
        public static int activity_set_new_password = 2131427368;
        public static int activity_splash = 2131427369;
        public static int activity_transactions = 2131427370;
        public static int activity_view = 2131427371;
        public static int activity_wallet = 2131427372;
        public static int activity_withdraw = 2131427373;
        public static int dialog_forgot_password = 2131427390;
        public static int dialog_leave_game = 2131427391;
        public static int dialog_update = 2131427392;
        public static int item_match = 2131427395;
        public static int item_offer = 2131427396;
        public static int item_transaction = 2131427397;
        public static int layout_bottom_nav = 2131427398;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class raw {
        private raw() {}

        public static int kill_alter = 2131689472;
        public static int rolling = 2131689473;
        public static int token_move = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int age_confirm = 2131755035;
        public static int app_name = 2131755037;
        public static int b = 2131755039;
        public static int back = 2131755040;
        public static int btn_play = 2131755052;
        public static int btn_register = 2131755053;
        public static int copy = 2131755065;
        public static int edit_profile_title = 2131755066;
        public static int game_title = 2131755072;
        public static int hint_name = 2131755074;
        public static int hint_number = 2131755075;
        public static int hint_password = 2131755076;
        public static int hint_promo = 2131755077;
        public static int hint_your_name = 2131755078;
        public static int login_prompt = 2131755081;
        public static int opponent_found = 2131755202;
        public static int pick_photo = 2131755208;
        public static int register_subtitle = 2131755209;
        public static int register_title = 2131755210;
        public static int save_profile = 2131755211;
        public static int taka_amount = 2131755219;
        public static int transactions_empty = 2131755220;
        public static int transactions_title = 2131755221;
        public static int withdraw_total = 2131755222;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Game = 2131820632;
        public static int Theme_Game = 2131821230;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
