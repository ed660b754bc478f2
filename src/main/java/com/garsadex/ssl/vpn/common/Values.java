/*
 * Central table of constants for the VPN client's user interface, stored settings keys, HTTP
 * handling and handler message codes, grouped into nested static holder classes by concern. Colors
 * are packed ARGB ints, either written as literals where 0xff in the top byte means opaque, or
 * built with android.graphics.Color, and several entries alias others so that one edit restyles a
 * whole group. The only mutable shared state is the static strings reference, whose Strings fields
 * hold localized texts. It stays null until something assigns it, so any reader of Values.strings
 * must run after that assignment. init_zhCN and init_enUS pick a language by handing off to
 * CnValues.init and EnValues.init.
 */
package com.garsadex.ssl.vpn.common;

import android.graphics.Color;

/**
 * Every top-level member is static or a nested static class, so no instance is needed: callers
 * reach entries as Values.colors.X, Values.http.Y and so on.
 */
public class Values {

    /**
     * Three distinct display states for the random code: 0 is hidden, 1 is the first showing and 2
     * is a repeat showing. Keep them distinct so that a comparison or switch on them stays
     * unambiguous.
     */
    public static final int RANDCODE_NOT_SHOW = 0;
    public static final int RANDCODE_SHOW_FIRST = 1;
    public static final int RANDCODE_SHOW_AGAIN = 2;
    public static final int USE_FREE_TIME = 30;

    /**
     * Color.rgb(r, g, b) sets alpha to 255, so every entry built with it is as opaque as the
     * 0xff-prefixed literals. The inline notes name the Android setter or drawable each value is
     * meant for.
     */
    public static class colors {
//General
        //base color (setTextColor, setHintTextColor, setCursorDrawable)
        public static final int COMMON_TEXT_COLOR = 0xff000000;
        /**
         * Same opaque black as the text color, so the cursor matches the typed text.
         */
        public static final int COMMON_CURSOR_COLOR = 0xff000000;
        //base bg, divider color (drawable)
        public static final int COMMON_BG_COLOR = Color.rgb(239, 239, 239);
        /**
         * Light grey 200,200,200, the same triple as BTN_IMPORTCERT_BORDER but written separately.
         * AUTH_DLG_LINE aliases this constant, so changing it also restyles the SSO dialog line.
         */
        public static final int COMMON_DIVIDER_COLOR = Color.rgb(200, 200, 200);

//Toggle switch
        //bg (drawable)
        public static final int SWITCH_ALL_BG = Color.rgb(0,122,255);
        public static final int SWITCH_BTN_NORMAL_BG = 0xffffffff;
        /**
         * An ARGB value of 0 has alpha 0, so the selected button background is fully transparent
         * instead of a color.
         */
        public static final int SWITCH_BTN_SELECTED_BG = 0;
        //text color (setTextColor)
        public static final int SWITCH_BTN_SELECTED_FG = 0xffffffff;
        /**
         * Aliases the switch blue. With a white normal background and a transparent selected
         * background with white text, the selected state shows the inverse of the normal one.
         */
        public static final int SWITCH_BTN_NORMAL_FG = SWITCH_ALL_BG;

//RoundEdit
        //round bg (drawable)
        public static final int ROUNDEDIT_BG = 0xffffffff;
        /**
         * Same opaque white as ROUNDEDIT_BG, but an independent literal, so the two can diverge.
         */
        public static final int NAME_EDIT_BG_COLOR = 0xffffffff;
        //text color
        public static final int NAME_EDIT_TEXT_COLOR = Color.rgb(139, 191, 252);
        //hint color (setHintTextColor, setCursorDrawable)
        public static final int ROUNDEDIT_HINT = Color.rgb(139, 191, 252);

        /**
         * Independent white literal like NAME_EDIT_BG_COLOR, while the password text color below
         * aliases the name edit's color.
         */
        public static final int PASS_EDIT_BG_COLOR = 0xffffffff;
        //text color
        public static final int PASS_EDIT_TEXT_COLOR = NAME_EDIT_TEXT_COLOR;

        //openSSL - select button
        //bg (drawable) selected
        public static final int BTN_CERTSELECT_BG = 0xffffffff;
        //text color (setTextColor)
        public static final int BTN_CERTSELECT_FOCUSED_FG = 0xff888888;
        /**
         * Repeats the 139,191,252 triple used by NAME_EDIT_TEXT_COLOR and ROUNDEDIT_HINT as a
         * separate literal, so editing one of them does not change the others.
         */
        public static final int BTN_CERTSELECT_NORMAL_FG = Color.rgb(139, 191, 252);
        /**
         * Light grey 217,217,217 for the pressed state, so a pressed select button's text fades
         * compared with the normal blue.
         */
        public static final int BTN_CERTSELECT_PRESSED_FG = Color.rgb(217, 217, 217);

//Login
        //login button colors (drawable)
        public static final int LOGIN_BTN_BG_NORMAL_COLOR = Color.rgb(36, 172, 112);
        /**
         * Uses the stock Color.RED and, below, Color.BLUE, both opaque.
         */
        public static final int LOGIN_BTN_BG_PRESSED_COLOR = Color.RED;
        public static final int LOGIN_BTN_BG_FOCUSED_COLOR = Color.BLUE;
        //login textcolor (setTextColor)
        public static final int LOGIN_BTN_TEXT_NORMAL_COLOR = 0xffffffff;
        //bg (drawable)
        public static final int FLATBTN_PRESSED_BG = Color.argb(204, 20, 90, 60);
        /**
         * Same green 36,172,112 as LOGIN_BTN_BG_NORMAL_COLOR, written again. The pressed variant
         * above uses alpha 204, which is 204/255 = 80% opaque, on a darker 20,90,60 green.
         */
        public static final int FLATBTN_NORMAL_BG = Color.rgb(36, 172, 112);
        /**
         * Mid grey 0xff888888, the same value as BTN_CERTSELECT_FOCUSED_FG, TEXTBTN_DISABLED_FG
         * and NEXT_PASS_AUTH_TIPS_FG.
         */
        public static final int FLATBTN_FOCUSED_BG = 0xff888888;
        //text color  (setTextColor)
        public static final int FLATBTN_NORMAL_FG = 0xffffffff;

        //auto logon text color
        public static final int AUTO_LOGIN_TEXT_COLOR = Color.rgb(49, 185, 125);
        /**
         * Alias, so the save-password label always shares the auto-login green.
         */
        public static final int SAVE_PASS_TEXT_COLOR = AUTO_LOGIN_TEXT_COLOR;

//ListView
        //certificate manager title color (drawable)
        public static final int CERTMANAGER_TITLE_BG = Color.rgb(246, 246, 246);

        //text color (setTextColor)
        public static final int CERT_LIST_TEXT_COLOR = Color.BLUE;

        //list item bg color(drawable)
        public static final int LIST_ITEM_NORMAL_BG = 0xffffffff;
        /**
         * The pressed blue 80,160,240 also appears as RMBTN_PRESSED_BG and TEXTBTN_NORMAL_FG, each
         * as its own literal.
         */
        public static final int LIST_ITEM_PRESSED_BG = Color.rgb(80, 160, 240);
        public static final int LIST_ITEM_NORMAL_FG = 0xff000000;

//RMAlertDialog
        //list items bg color (drawable)
        public static final int RMBTN_NORMAL_BG = 0xffffffff;
        /**
         * Matches LIST_ITEM_PRESSED_BG, so pressed rows in lists and alert dialogs look alike
         * unless one is edited.
         */
        public static final int RMBTN_PRESSED_BG = Color.rgb(80, 160, 240);

//Text button
        //text color (drawable)
        public static final int TEXTBTN_NORMAL_FG = Color.rgb(80, 160, 240);
        /**
         * Focused is darker than normal: 80,160,240 becomes 40,80,160.
         */
        public static final int TEXTBTN_FOCUSED_FG = Color.rgb(40, 80, 160);
        /**
         * Pressed halves every channel of focused: 40,80,160 becomes 20,40,80.
         */
        public static final int TEXTBTN_PRESSED_FG = Color.rgb(20, 40, 80);
        /**
         * Disabled text falls back to the shared mid grey rather than a shade of blue.
         */
        public static final int TEXTBTN_DISABLED_FG = 0xff888888;

//Import button
        //color(drawable)
        public static final int BTN_IMPORTCERT_BORDER = Color.rgb(200, 200, 200);

//Randcode
        //color (setTextColor)
        public static final int RANDCODE_GET_TEXT_COLOR = Color.rgb(139, 191, 252);

//SSO
        //dialog title bg (drawable)
        public static final int AUTH_DLG_TITLE = TEXTBTN_NORMAL_FG;
        //title and FG color of op-buttons(drawable)
        public static final int AUTH_DLG_BTN_FG = AUTH_DLG_TITLE;
        //radio button disabled FG color
        public static final int AUTH_DLG_BTN_DISABLED_FG = 0xFF888888;
        //str tips text color(setTextColor)
        public static final int AUTH_DLG_TIPS = 0xff000000;
        //dialog bg (drawable)
        public static final int AUTH_DLG_BTN_NORMAL_BG = COMMON_BG_COLOR;
        //pressed edit bg (drawable)
        public static final int AUTH_DLG_BTN_PRESSED_BG = Color.rgb(220, 220, 220);
        //line (drawable)
        public static final int AUTH_DLG_LINE = COMMON_DIVIDER_COLOR;


//Next pass auth
        //textview bg
        public static final int NEXT_PASS_AUTH_BG = 0xffffffff;
        //textview tips text color
        public static final int NEXT_PASS_AUTH_TIPS_FG = 0xff888888;

//Pattern Lock
        //background and buttons
        public static final int PATTERN_LOCK_REGULAR = 0xffffffff;
        //key hole background color (keyhole)
        public static final int PATTERN_LOCK_ERROR = Color.rgb(255, 87, 87);
        //key hole background color and rotating (keyhole, loadingdots)
        public static final int PATTERN_LOCK_SUCCESS = Color.rgb(0, 150, 136);
        //colors:title and forgot bg (titleview)
        public static final int PATTERN_LOCK_TITLEBAR = Color.rgb(26, 56, 78);
        //colors:forgot pass subtitle text (forgotpwd,titleview)
        public static final int PATTERN_LOCK_TEXT_NORMAL = 0xffffffff;
        //colors:forgot pass content text (forgotpwd,gesturelock,)
        public static final int PATTERN_LOCK_TEXT_PRESSED = PATTERN_LOCK_SUCCESS;
        //colors:gesturelock dialog content text(gesturelock)
        public static final int PATTERN_LOCK_TIPS_NORMAL = 0xffffffff;
        //colors:gesturelock dialog content error text(gesturelock)
        public static final int PATTERN_LOCK_TIPS_ERROR = PATTERN_LOCK_ERROR;
    }

    /**
     * Sizes and layout factors. Ints and floats carry no unit here, so the code that reads them
     * decides how each is scaled.
     */
    public static class dimens {
        public static final int LIST_ICON_PADDING = 8;
        public static final int LIST_ITEM_PADDING_X = 6;
        public static final int LIST_ITEM_PADDING_Y = 8;
        public static final int SWITCH_OUTER_PADDING = 2;
        public static final int SWITCH_PADDING_X = 30;
        public static final int SWITCH_PADDING_Y = 5;
        public static final int SWITCH_FONT_SIZE = 12;
        public static final int SWITCH_MARGIN_TOP = 30;
        public static final int CHECKBOX_MARGIN = 16;
        public static final int LOGIN_VIEW_MARGIN_BOTTOM = 20;
        public static final int ACCOUNT_LOGIN_VIEW_PADDING = 16;
        public static final int TEXTVIEW_PADDING_LEFT = 8;
        public static final int TEXTVIEW_PADDING_RIGHT = 8;
        public static final int TEXTVIEW_PADDING_TOP = 6;
        public static final int TEXTVIEW_PADDING_BOTTOM = 6;
        public static final int TEXTBTN_PADDING = 10;
        public static final int PADDING_LINE_HEIGHT = 30;
        public static final int ARROW_IMG_SIZE = 28;
        public static final int ICON_IMG_SIZE = 48;
        public static final int RANDCODE_X_MARGIN = 20;
        public static final int RANDCODE_Y_MARGIN = 30;
        public static final int COMPONENT_MARGIN_TOP = 5;
        /**
         * The names mark these as weights, so only their ratios matter. Landscape gives the input
         * area 3 against 1 for each side, while portrait uses 16 on top against 20 for the input.
         */
        public static final float LANDSCAPE_PADDING_TOP_WEIGHT = 1;
        public static final float LANDSCAPE_PADDING_LEFT_WEIGHT = 1;
        public static final float LANDSCAPE_PADDING_RIGHT_WEIGHT = 1;
        public static final float LANDSCAPE_PADDING_BOTTOM = 20;
        public static final float LANDSCAPE_INPUTAREA_WEIGHT = 3;
        public static final float PORTRAIT_PADDING_TOP_WEIGHT = 16;
        public static final float PORTRAIT_PADDING_LEFT_WEIGHT = 1;
        public static final float PORTRAIT_PADDING_RIGHT_WEIGHT = 1;
        public static final float PORTRAIT_PADDING_BOTTOM = 20;
        public static final float PORTRAIT_INPUTAREA_WEIGHT = 20;
        /**
         * Shared radius and divider thickness. The divider height of 1 pairs with
         * COMMON_DIVIDER_COLOR.
         */
        public static final int COMMON_CORNER_RADIUS = 5;
        public static final int COMMON_DIVIDER_HEIGHT = 1;
        /**
         * Dialog size factors below 1. Landscape is narrower but taller in share (0.6 by 0.8) than
         * portrait (0.9 by 0.6).
         */
        public static final float DLG_LANDSCAPE_WIDTH = 0.6f;
        public static final float DLG_LANDSCAPE_HEIGHT = 0.8f;
        public static final float DLG_PORTRAIT_WIDTH = 0.9f;
        public static final float DLG_PORTRAIT_HEIGHT = 0.6f;
        public static final int BORDER_SIZE = 2;
        /**
         * A fraction like the dialog factors, not an absolute size.
         */
        public static final float PAD_INPUT_AREA_WIDTH = 0.4f;
        public static final int LIST_FONT_SIZE = 20;
        public static final int TEXTVIEW_FONT_SIZE = 18;
//Randcode
        public static final int RANDCODE_IMG_MARGIN_LEFT = 40;
        public static final int RANDCODE_IMG_MARGIN_BOTTOM = 10;
        public static final int RANDCODE_IMG_HEIGHT = 30;
        public static final int RANDCODE_IMG_WIDTH = 150;
        public static final int RANDCODE_GET_MARGIN_TOP = 5;
//SSO
        //title,op button h padding
        public static final int AUTH_DLG_BTN_HEIGHT = 18;
        //title,op button corner radius
        public static final float AUTH_DLG_BTN_RADIUS = 8.0f;
        //edit h padding
        public static final float AUTH_DLG_EDIT_HEIGHT = 48.0f;
        //dialog content layout h padding
        public static final float AUTH_DLG_EDIT_MARGIN_X = 12.0f;
        //dialog content layout v padding
        public static final float AUTH_DLG_EDIT_MARGIN_Y = 10.0f;
        //dialog corner radius
        public static final float AUTH_DLG_RADIUS= 8.0f;

        /**
         * The value 48 equals AUTH_DLG_EDIT_HEIGHT, but it is a separate constant.
         */
        public static final float BTN_AUTHVIEW_HEIGHT = 48.0f;


//Next pass auth
        public static final float NEXT_PASS_AUTH_LABEL_WEIGHT = 1.0f;
        /**
         * With the label at 1.0 and the edit at 3.0, a label and edit sharing a row split it into
         * 1/4 and 3/4.
         */
        public static final float NEXT_PASS_AUTH_EDIT_WEIGHT = 3.0f;
        public static final float NEXT_PASS_AUTH_TEXTVIEW_PADDING_BOTTOM = 10.0f;
        public static final float NEXT_PASS_AUTH_TEXTVIEW_PADDING_TOP = 10.0f;
        public static final float NEXT_PASS_AUTH_TIPS_PADDING_BOTTOM = 2.0f;
        public static final float NEXT_PASS_AUTH_TIPS_PADDING_LEFT = 8.0f;
        public static final float NEXT_PASS_AUTH_TIPS_PADDING_RIGHT = 8.0f;
        public static final float NEXT_PASS_AUTH_TIPS_PADDING_TOP = 8.0f;

//Pattern Lock
        public static final float PATTERN_LOCK_DOT_SIZE = 12.0f;
        /**
         * The activated dot at 28 is more than twice the idle size of 12.
         */
        public static final float PATTERN_LOCK_DOT_SIZE_ACTIVATED = 28.0f;
        public static final float PATTERN_LOCK_LINE_WIDTH = 3.0f;
        public static final float PATTERN_LOCK_KEYHOLE_TOP = 32.0f;
        /**
         * Keyhole size, with PATTERN_LOCK_KEYHOLE_TOP as its top offset.
         */
        public static final float PATTERN_LOCK_KEYHOLE_SIZE = 64.0f;

    }

    /**
     * Unlike the other holders, every field here is a non-static String. Each instance carries one
     * language's texts, and every field starts as null until it is set.
     */
    public static class Strings {
        public String LOGOUT_SUCESS_TEXT;
        public String LOGIN_SUCCESS_TEXT;
        public String SDCARD_NOT_FOUND_WARNING;
        public String TIPS_TRY_REQUEST_AGAIN;
        public String BACK_TEXT;
        public String RETRY_TEXT;
        public String EXIT_TEXT;
        public String CANCEL_TEXT;
        public String OK_TEXT;
        public String FINISH_TEXT;
        public String CONNECT_FAILURE_TITLE;
        public String CONNECT_FAILURE_TEXT;
        public String PROGRESS_TITLE;
        public String PROGRESS_CONNECTING_TEXT;
        public String PROGRESS_LOGINING_TEXT;
        public String PROGRESS_LOGOUT_TEXT;
        public String LOGIN_FAILURE_TITLE;
        public String LOGIN_FAILURE_COMBINE;
        public String LOGIN_FAILURE_NETWORK;
        public String LOGIN_FAILURE_UNKOWN;
        public String CONFIG_ERROR;
        public String ALERT_YES;
        public String ALERT_NO;
        public String NETWORK_DETECTING;
        //web resources updated
        public String MSG_NOTIFY_SERVER_UPTODATE;
        public String SWITCH_CERT_TEXT;
        public String SWITCH_NAMEPASS_TEXT;
        public String CERT_BACK_TEXT;
        public String CERT_IMPORT_TEXT;
        public String CERT_FINISH_TEXT;
        public String NAME_EDIT_HINT;
        public String AUTO_LOGIN_TEXT;
        public String PASS_EDIT_HINT;
        public String SAVE_PASS_TEXT;
        public String CERT_SELECT_TEXT;
        public String LOGIN_BTN_TEXT;
        public String NAME_PASS_EMPTY_WARNING;
        public String NAME_PASS_ERROR_WARNING;
//OpenSSL
        public String RAND_CODE_EMPTY_WARNING;

        public String CERT_PASSWORD_ERROR_TEXT;
        public String CERT_PASSEORD_EMPTY_CODE;
        public String CERT_NOT_SELECT_WARNING;
        public String CERT_PATH_EMPTY_WARNING;
        //import CERT
        public String CERT_DLG_TITLE_TEXT;
        public String CERT_DLG_TIPS_TEXT;
        public String CERT_DLG_EDIT_HINT;
        public String CERT_DLG_OK_TEXT;
        public String CERT_DLG_CANCEL_TEXT;
        public String CERT_DLG_BACK_TEXT;
        //certificate file already exists
        public String CERT_EXSIT_WAENING;
        //select certificate
        public String CERT_DLG_TITLE;

//SSO
        public String SSO_SERVER_NET_ERROR;
        public String SSO_SERVER_SUCCESS;
        public String SSO_SERVER_NOT_RECORD;
        public String SSO_SERVER_CONSOLE_TIMEOUT;
        public String SSO_SERVER_CODE_WRONG;
        public String SSO_SERVER_UNKNOWN_ERROR;
        public String SSO_VERIFY_CODE_SHORT;
        public String SSO_CONNECT_FAIL;
        public String SSO_VERIFY_FAIL;
        public String SSO_CONFIG_INIT_FAIL;
        public String SSO_FETCH_COMMAND_FAIL;
        //SSO register progress
        public String SSO_VERIFY_PROGRESS_TITLE;
        public String SSO_VERIFY_PROGRESS_MESSAGE;
        public String SSO_LOGIN_BTN_TEXT;
        //SSO reconnect
        public String SSO_RECONN_PROGRESS_TITLE;
        public String SSO_RECONN_PROGRESS_MESSAGE;
        //SSO no register
        public String SSO_RECORD_DIALOG_TITLE;
        public String SSO_RECORD_DIALOG_MESSAGE;
        public String SSO_VERIFY_DIALOG_OK;
        public String SSO_VERIFY_DIALOG_EXIT;
        public String SSO_RECONN_DIALOG_TITLE;
        public String SSO_RECONN_DIALOG_MESSAGE;
        public String SSO_RECONN_DIALOG_RECONN;
        //SSO register
        public String SSO_VERIFY_DIALOG_TITLE;
        /**
         * The TEST_ prefix is part of the name as it stands. These are the input hint and submit
         * label of the SSO verification dialog.
         */
        public String TEST_SSO_VERIFY_INPUT_HINT;
        public String TEST_SSO_VERIFY_SUBMIT_BUTTON;
//pwd-policy modification
        public String POLICY_PWD_WARNING;
//Next pass auth
        public String NEXT_PASS_AUTH_TITLE;
        public String NEXT_PASS_AUTH_PASS_HINT;
        public String RELOGIN_TEXT;
        public String CHECK_EDIT_HINT;
        public String AUTH_DLG_INPUT_ERROR_TITLE;
        public String AUTH_DLG_INPUT_ERROR_TEXT;

//short message authentication
        public String SMS_AUTH_TITLE;
        //SMS sent
        public String SMS_AUTH_TIPS_SENT;
        public String SMS_AUTH_OK;
        public String SMS_AUTH_BACK;
        public String SMS_AUTH_REGET;
        public String RAND_CODE_REGET_TIPS;
        public String RAND_CODE_SHOW_TIPS;
        public String RAND_CODE_BACK_TEXT;
        public String RAND_CODE_OK_TEXT;
        public String RAND_CODE_TITLE_TEXT;
        public String SMS_AUTH_REGETTING_TEXT;
        public String SMS_AUTH_REGET_SEND_ERROR;
        public String SMS_AUTH_REGET_AUTH_ERROR;
        public String SMS_AUTH_REGET_NETWORK_ERROR;
        public String SMS_AUTH_REGET_SUCCESS;
        public String SMS_AUTH_REGET_IP_LOCKED;
        public String SMS_AUTH_REGET_USER_LOCKED;
        public String SMS_AUTH_CODE_STILL_VALID;
//hardware token auth
        public String TOKEN_AUTH_TITLE;
        public String TOKEN_AUTH_TIPS;
        public String TOKEN_AUTH_OK;
        public String TOKEN_AUTH_BACK;

//Challenge auth
        public String CHALLENGE_AUTH_TITLE;
        public String CHALLENGE_AUTH_TIPS;
//Pattern Lock
        public String PATTERN_LOCK_FORGOT_PWD;
        public String PATTERN_LOCK_FORGOT_PWD_TITLE;
        public String PATTERN_LOCK_FORGOT_PWD_CONTENT;
        public String PATTERN_LOCK_SWITCH_USR;
        public String PATTERN_LOCK_SWITCH_USR_TITLE;
        public String PATTERN_LOCK_SWITCH_USR_CONTENT;
        public String PATTERN_LOCK_AUTH_FAILED;
        public String PATTERN_LOCK_PASSWORD_CLEAR_TITLE;
        public String PATTERN_LOCK_PASSWORD_CLEAR_CONTENT;
        public String PATTERN_LOCK_SESSION_INVALID_TITLE;
        public String PATTERN_LOCK_SESSION_INVALID_CONTENT;
        public String PATTERN_LOCK_RECORDED_TIPS;
        public String PATTERN_LOCK_RECORD_TITLE;
        public String PATTERN_LOCK_RECORD_DRAW;
        public String PATTERN_LOCK_RECORD_DRAW_ERROR;
        public String PATTERN_LOCK_RECORD_DRAWING;
        public String PATTERN_LOCK_RECORD_DRAW_NEXT;
        public String PATTERN_LOCK_RECORD_DRAW_DONE;
        public String PATTERN_LOCK_RECORD_DRAW_MISMATCH;
        public String PATTERN_LOCK_RECORD_ACTION_RESET;

    }

    /**
     * Keys looked up by their string value. Changing the text, not the constant name, changes what
     * a lookup finds.
     */
    public static final String PHONE_PIC_PATH = "vpn_phone_bg";
    public static final String PAD_PIC_PATH = "vpn_pad_bg";
    public static final String CERT_PATH = "cert_path";
    public static final String LOGIN_VPN_INFO = "vpn_info";
    public static final String LOGIN_VPN_PWD = "vpn_password";
    public static final String LOGIN_VPN_NAME = "vpn_username";
    public static final String LOGIN_VPN_TYPE = "vpn_logintype";
    public static final String LOGIN_VPN_URL = "vpn_addr";
    public static final String SAVE_PWD_FLAG = "save_password";
    public static final String AUTO_LOGIN_FLAG = "auto_login";
    public static final String SHARE_LOGIN = "share_login";
    public static final String UI_FRONT_COLOR = "front_color";
    public static final String UI_BACKGROUND_COLOR = "bg_color";
    public static final String UI_BORDER_COLOR = "bg_border_color";
    /**
     * Settings keys for the LAN check: a flag, then a host and a port.
     */
    public static final String NETWORK_DETECT = "lancheck";
    public static final String NETWORK_DETECT_HOST = "lancheckaddr";
    public static final String NETWORK_DETECT_PORT = "lancheckport";

    /**
     * The leading dot makes this a hidden name in default Unix-style directory listings.
     * EASYAPP_DIR below follows the same rule.
     */
    public static final String SSO_DIR = ".easyapp_sso";
    public static final String INJECT_TIME = "com.garsadex.easyapp.inject.time";

    public static final String PATTERN_LOCK = "pattern_lock";

    public static final String EASYAPP_DIR = ".easyapp_directory";

    public static final String APP_ID = "appid";

    /**
     * Keys for the file encryption settings. The int codes below are the values they pair with.
     */
    public static final String FILE_CRYPTO_ENABLE = "file_crypto_enable";
    public static final String FILE_CRYPTO_MODE = "file_crypto_mode";
    public static final String FILE_CRYPTO_RULES = "file_crypto_rules";
    public static final String FILE_DOCUMENT_RULES = "file_doc_rules";
    /**
     * The codes reuse small ints across groups: CRYPT_FLIE_NONE, CRYPT_VPN_ENABLE and
     * CRYPT_MODE_ALL_FILE are all 0. A bare 0 only has meaning when you know which group it came
     * from.
     */
    public static final int CRYPT_FLIE_NONE = 0;
    public static final int CRYPT_FILE_ENABLE = 1;
    /**
     * The VPN group skips 1, so its only values are 0 and 2.
     */
    public static final int CRYPT_VPN_ENABLE = 0;
    public static final int CRYPT_VPN_CLOSE_VPN = 2;
    /**
     * Three modes numbered 0 to 2, from all files through document-only to debug.
     */
    public static final int CRYPT_MODE_ALL_FILE = 0;
    public static final int CRYPT_MODE_ONLY_DOCUMENT = 1;
    public static final int CRYPT_MODE_FILE_DEBUG = 2;



    /**
     * Shared static reference, null until assigned. A read of Values.strings.X before assignment
     * throws NullPointerException.
     */
    public static Strings strings;
    /**
     * Delegates to CnValues.init, with no logic of its own.
     */
    public static void init_zhCN(){
        CnValues.init();
    }

    /**
     * Delegates to EnValues.init, mirroring init_zhCN.
     */
    public static void init_enUS(){
        EnValues.init();
    }

    /**
     * A code of 4 that shares its prefix with POLICY_PWD_WARNING and flags.POLICY_PWD_FLAG.
     */
    public static final int POLICY_PWD_CHANGE = 4;

    /**
     * Protocol prefixes, request methods, header names, timeouts and regular expressions for
     * pulling redirect and image URLs out of returned pages.
     */
    public static class http {
        public static final String PROTO_HTTP_HEAD = "http://";
        public static final String PROTO_HTTPS_HEAD = "https://";
        /**
         * Despite its name, this holds the method string "POST".
         */
        public static final String HTTP_TYPE_PORT = "POST";
        public static final String HTTP_TYPE_GET = "GET";
        /**
         * A fixed User-Agent header value for requests.
         */
        public static final String USER_AGENT_VALUE_DEFAULT = "Mozilla/5.0 (Linux; U; Google; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
        public static final String CONNECT_ERR_EMPTY_ADDR = "connect error, empty addr";
        /**
         * 30 * 1000 evaluates to 30000.
         */
        public static final int CONN_SERVICE_TIMEOUT = 30 * 1000;
        /**
         * The hex literals 0x07 and 0x09 are simply 7 and 9.
         */
        public static final int HTTP_CONN_ERR_SDK = 0x07;
        public static final int HTTP_KEEPALIVE_ERR_SDK = 0x09;
        /**
         * Read size of 4096.
         */
        public static final int HTTP_READ_LENGTH = 4096;
        public static final String HTTP_HEAD_COOKIE = "Cookie";
        public static final String HTTP_HEAD_USER_AGENT = "User-Agent";
        /**
         * The lowercase "set-cookie" differs from the mixed-case "Cookie" above. HTTP header names
         * are case-insensitive, but String.equals is not, so comparisons against this constant
         * need equalsIgnoreCase or a case normalization.
         */
        public static final String HTTP_HEAD_RES_COOKIE = "set-cookie";
        /**
         * The \\( matches a literal parenthesis. Group 1 takes optional spaces and group 2 takes
         * the URL up to the closing quote, so <script>setTimeout("window.location='/home' yields
         * "/home" in group 2.
         */
        public static final String WEBAGENT_SINGLE_TAG1 = "<script>setTimeout\\(\"window.location=(\\s*)'([^']+)'";
        /**
         * Group 2 is the refresh target, so content="3;url=/next"> yields "/next". Attributes must
         * appear in exactly this order and quoting, or the pattern fails to match.
         */
        public static final String WEBAGENT_SINGLE_TAG2 = "<meta http-equiv=\"refresh\" content=\"\\d+;url=(\\s*)([^\"]+)\">";
        /**
         * Group 3 is the quoted value, so var links = "a.html" yields "a.html". Groups 1 and 2
         * only absorb spacing around the =.
         */
        public static final String WEBAGENT_SINGLE_TAG3 = "var links(\\s*)=(\\s*)\"([^\"]+)\"";
        /**
         * Same shape as WEBAGENT_SINGLE_TAG3, so the captured value is again group 3.
         */
        public static final String WEBAGENT_IMG_TAG3 = "var imglinks(\\s*)=(\\s*)\"([^\"]+)\"";
        public static final String WEBAGENT_IMGACTIVE_TAG3 = "var test_url(\\s*)=(\\s*)\"([^\"]+)\"";
        /**
         * Group 1 holds the argument, so win_location("idx.html" yields "idx.html".
         * MULTILINE_INDEX_TAG3 works the same way for requestOnHttp.
         */
        public static final String MULTILINE_INDEX_TAG2 = "win_location\\(\"([^\"]+)\"";
        public static final String MULTILINE_INDEX_TAG3 = "requestOnHttp\\(\"([^\"]+)\"";
        /**
         * Group 1 is the src value, and it only matches double-quoted attributes that directly
         * follow <img.
         */
        public static final String MULTILINE_IMG_TAG = "<img src=\"([^\"]+)\"";

        public static final String LOG_TAG_NETWORK = "network";

        /**
         * Negative codes, distinct from one another: -1, -2 and -3.
         */
        public static final int LINE_ERROR_CODE_URL_EMPTY = -1;
        public static final int LINE_ERROR_CODE_NOT_CONN = -2;
        public static final int LINE_ERROR_CODE_NOT_ADDR = -3;
    }

    /**
     * Image file names looked up by exact text.
     */
    public static class picture {
        public static final String PIC_ITEM_UP = "es_upper48.png";
        public static final String PIC_ITEM_DIR = "es_folder48.png";
        public static final String PIC_ITEM_FILE = "es_cert48.png";
        public static final String PIC_BT_ARROW = "es_go32.png";
        public static final String PIC_BT_BACK = "es_back48.png";
        public static final String PIC_BT_SELECT = "es_tick48.png";
        public static final String PIC_BT_REMOVE = "es_delete48.png";
    }

    /**
     * Literal texts for exact matching, so a single changed character stops a match.
     */
    public static class flags {
    //check random code
        public static final String RAND_CODE_OVER_TIME_FLAG_CN = "校验码错误或校验码已过期";
        /**
         * The English flag is a short fragment, while the CN flag is a full phrase.
         */
        public static final String RAND_CODE_OVER_TIME_FLAG_EN = "incorrect or has expired";
        public static final String RAND_CODE_FORCE_LOGIN_FLAG_CN = "ip地址尝试暴破登录，启用图形校验码";
        public static final String RAND_CODE_FORCE_LOGIN_FLAG_EN = "brute-force";
    //modify pwd policy
        public static final String POLICY_PWD_FLAG = "/por/perinfo.csp";
    }
    /**
     * Handler message codes 1 to 6. They must stay unique, or two message kinds would be handled
     * as one.
     */
    public static class message {
    //import certificate, handler message 1
        public static final int MSG_REQ_IMPORT_CERT = 1;
    //get random code, handler message 2
        public static final int MSG_REQ_RAND_CODE = 2;
    //pattern lock auth status, handler message 3
        public static final int MSG_PATTERN_AUTH = 3;
    //notify pattern status to js interface, handler message 4
        public static final int MSG_PATTERN_RECORD = 4;
    //sso identity verification, handler message 5
        public static final int MSG_SSO_VERIFY = 5;
    //pattern lock auth to workthread, handler 6
        public static final int MSG_PATTERN_AUTH_WORK = 6;
    }

//Title ,finish button id, for JS interface
    public static class tag {
        /**
         * The IDs are the strings "0" and "1", not ints, so they must be compared as strings.
         */
        public static final String BACK_BUTTON_ID = "0";
        public static final String FINISH_BUTTON_ID = "1";
    }

    public static class constant {
        /**
         * Refresh interval of 5000 for the random code.
         */
        public static final int RANDCODE_REFRESH_INTERVAL = 5000;
        /**
         * Five wrong attempts is the cap for the pattern lock.
         */
        public static final int PARTTERN_LOCK_MAX_WRONG_TIMES = 5;
    }

    /**
     * File names for the pattern lock images, with separate pad and phone backgrounds.
     */
    public static class drawables {
        public static final String PATTERN_LOCK_BG_PAD = "pattern_lock_bg_pad.png";
        public static final String PATTERN_LOCK_BG_PHONE = "pattern_lock_bg_phone.png";
        public static final String PATTERN_LOCK_KEYHOLE = "pattern_lock_keyhole.png";
    }

    /**
     * Expected length of an SSO verification code. The separate SSO_VERIFY_CODE_SHORT text is the
     * one that names a too-short code.
     */
    public static final int SSO_VERIFY_CODE_LENGTH = 4;

    /**
     * Delay of 3000 used for the SSO long click.
     */
    public static final int SSO_LONG_CLICK_DELAY = 3000;
}
