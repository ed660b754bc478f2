/*
 * Fills the shared Values.strings table with the English text for the login, certificate,
 * verification, SMS, token, pattern-lock and SSO screens. init builds a fresh Values.Strings and
 * assigns its fields one after another, so it has to run before any screen reads Values.strings.
 * Calling it again discards whatever table was installed before. Several fields copy the value of
 * a field set earlier in the same method instead of holding their own literal.
 */
package com.garsadex.ssl.vpn.common;

public class EnValues {
    ///////Values English///////////////////////
    public static void init() {
        // The object is replaced, not edited, so any field this method does not assign keeps
        // whatever the Values.Strings constructor gives it. A reference a caller kept to the
        // previous table still shows the old text.
        Values.strings = new Values.Strings();
        //login
        Values.strings.SWITCH_NAMEPASS_TEXT = "Account";
        Values.strings.SWITCH_CERT_TEXT = "Certificate";
        Values.strings.NAME_EDIT_HINT = "Username";
        Values.strings.PASS_EDIT_HINT = "Password";
        Values.strings.CHECK_EDIT_HINT = "Verification";
        Values.strings.LOGIN_BTN_TEXT = "Log In";
        Values.strings.SSO_LOGIN_BTN_TEXT = "Log in in recording mode";
        Values.strings.SAVE_PASS_TEXT = "Remember me";
        Values.strings.AUTO_LOGIN_TEXT = "Auto login";
        Values.strings.PROGRESS_TITLE = "Please Wait";
        // The progress texts cover three stages: contacting the server, building the tunnel and
        // disconnecting.
        Values.strings.PROGRESS_LOGINING_TEXT = "Connecting...";
        Values.strings.PROGRESS_CONNECTING_TEXT = "Creating VPN tunnel...";
        Values.strings.PROGRESS_LOGOUT_TEXT = "Disconnecting...";
        Values.strings.CONNECT_FAILURE_TITLE = "Failure";
        // Several failure messages end with a trailing space, and that space is part of the stored
        // text.
        Values.strings.CONNECT_FAILURE_TEXT =  "Unable to connect to server. Please check network connect or the VPN address. ";
        Values.strings.LOGIN_FAILURE_TITLE = "Login Failure";
        Values.strings.LOGIN_FAILURE_UNKOWN = "Error is unknown. ";
        Values.strings.LOGIN_FAILURE_NETWORK = "Please check network connection. ";
        Values.strings.LOGIN_FAILURE_COMBINE = "This is not supported. ";
        Values.strings.RETRY_TEXT = "Try Again";
        Values.strings.BACK_TEXT = "Back";
        Values.strings.EXIT_TEXT = "Exit";
        Values.strings.OK_TEXT = "OK";
        Values.strings.CANCEL_TEXT = "Cancel";
        Values.strings.FINISH_TEXT = "Finish";
        Values.strings.POLICY_PWD_WARNING  = "Password must be changed now!";
        Values.strings.LOGIN_SUCCESS_TEXT  = "Login successful! ";
        Values.strings.LOGOUT_SUCESS_TEXT = "Logout successful! "; 
        Values.strings.NAME_PASS_EMPTY_WARNING = "Username or password is required.";
        //cert
        Values.strings.SDCARD_NOT_FOUND_WARNING = "Failed to import certificate, for SD card is not found. ";
        Values.strings.CERT_PATH_EMPTY_WARNING = "Certificate is required. ";
        Values.strings.CERT_EXSIT_WAENING  = "It already exists. Do you want to replace the existing one? ";
        Values.strings.CERT_PASSWORD_ERROR_TEXT = "Certificate password is invalid. ";
        Values.strings.CERT_PASSEORD_EMPTY_CODE = "Certificate password is required. ";
        Values.strings.CERT_SELECT_TEXT = "Select Certificate";
        Values.strings.CERT_IMPORT_TEXT = "Import";
        // These aliases copy the current values of FINISH_TEXT, BACK_TEXT, OK_TEXT and
        // CANCEL_TEXT, so those base fields must be assigned above them. Changing a base field
        // afterwards does not update the copies.
        Values.strings.CERT_FINISH_TEXT = Values.strings.FINISH_TEXT;
        Values.strings.CERT_BACK_TEXT = Values.strings.BACK_TEXT;
        Values.strings.CERT_DLG_TITLE_TEXT = "Password";
        Values.strings.CERT_DLG_BACK_TEXT = Values.strings.BACK_TEXT;
        Values.strings.CERT_DLG_OK_TEXT = Values.strings.OK_TEXT;
        Values.strings.CERT_DLG_CANCEL_TEXT = Values.strings.CANCEL_TEXT;
        Values.strings.CERT_DLG_EDIT_HINT = "Password";
        Values.strings.CERT_NOT_SELECT_WARNING = "Please select a password.";
        Values.strings.CERT_DLG_TITLE = "Certificate";
        Values.strings.CERT_DLG_TIPS_TEXT = "Password: ";
        //rand code
        Values.strings.RAND_CODE_TITLE_TEXT = "Verification";
        // RAND_CODE_OK_TEXT and RAND_CODE_BACK_TEXT repeat the literal text of OK_TEXT and
        // BACK_TEXT instead of aliasing them, so editing one does not change the other.
        Values.strings.RAND_CODE_OK_TEXT = "OK";
        Values.strings.RAND_CODE_BACK_TEXT = "Back";
        Values.strings.RAND_CODE_SHOW_TIPS = "Type the text you see in picture";
        Values.strings.RAND_CODE_REGET_TIPS = "Change";
        Values.strings.RAND_CODE_EMPTY_WARNING = "Word is required.";
        Values.strings.NAME_PASS_ERROR_WARNING = "Username or password is invalid. ";
        //macmd5
        Values.strings.MSG_NOTIFY_SERVER_UPTODATE = "Trial period for the application has expired!";
        // sms auth
        Values.strings.SMS_AUTH_TITLE = "SMS";
        // The %s is a format placeholder, so this text reads correctly only after it is formatted
        // with one argument; shown as it stands it prints a literal %s.
        Values.strings.SMS_AUTH_TIPS_SENT = "OTP was sent to %s. Type: ";
        Values.strings.SMS_AUTH_REGET = "Send Again";
        // These alias BACK_TEXT and OK_TEXT, which are set in the login block above.
        Values.strings.SMS_AUTH_BACK = Values.strings.BACK_TEXT;
        Values.strings.SMS_AUTH_OK = Values.strings.OK_TEXT;
        Values.strings.AUTH_DLG_INPUT_ERROR_TITLE = "Error";
        Values.strings.AUTH_DLG_INPUT_ERROR_TEXT = "OTP is required. ";
        Values.strings.SMS_AUTH_REGETTING_TEXT = "Sending request...";
        // This also carries one %s placeholder, like SMS_AUTH_TIPS_SENT.
        Values.strings.SMS_AUTH_REGET_SUCCESS = "OTP was sent to %s";
        Values.strings.SMS_AUTH_REGET_AUTH_ERROR = "Primary authentication is not performed yet. Please log in again. ";
        Values.strings.SMS_AUTH_REGET_SEND_ERROR = "Error sending OTP again";
        Values.strings.SMS_AUTH_REGET_USER_LOCKED = "You are trying brute-force login. Account is locked. ";
        Values.strings.SMS_AUTH_REGET_IP_LOCKED = "You are trying brute-force login. IP address is locked. ";
        Values.strings.SMS_AUTH_REGET_NETWORK_ERROR = "Network connection error";
        Values.strings.SMS_AUTH_CODE_STILL_VALID = "The previous OTP is still valid. ";
        
        // config
        Values.strings.CONFIG_ERROR = "This is not suitable for public account. ";
        //token auth
        Values.strings.TOKEN_AUTH_TITLE = "Token";
        // The token dialog buttons reuse the shared Back and OK text.
        Values.strings.TOKEN_AUTH_BACK = Values.strings.BACK_TEXT;
        Values.strings.TOKEN_AUTH_OK = Values.strings.OK_TEXT;
        Values.strings.TOKEN_AUTH_TIPS = "Passcode: ";
        //challenge auth
        Values.strings.CHALLENGE_AUTH_TITLE = "CHAP";
        // CHALLENGE_AUTH_TIPS ends with a colon and a space, like TOKEN_AUTH_TIPS and
        // CERT_DLG_TIPS_TEXT, so anything appended follows the colon directly.
        Values.strings.CHALLENGE_AUTH_TIPS = "Tips: ";
        
        //bypass auth
        Values.strings.NEXT_PASS_AUTH_TITLE = "Credential";
        Values.strings.NEXT_PASS_AUTH_PASS_HINT = "Password";
        
        //pattern lock
        Values.strings.PATTERN_LOCK_RECORD_TITLE = "Pattern Password";
        Values.strings.PATTERN_LOCK_RECORD_DRAW = "Draw Pattern";
        Values.strings.PATTERN_LOCK_RECORD_DRAWING = "Leave the screen when you finish drawing";
        // The 4 in this message is literal text and has to be kept in step by hand with whatever
        // minimum the pattern recorder enforces.
        Values.strings.PATTERN_LOCK_RECORD_DRAW_ERROR = "At least 4 dots must be connected.";
        Values.strings.PATTERN_LOCK_RECORD_DRAW_DONE = "The pattern is saved. ";
        Values.strings.PATTERN_LOCK_RECORD_ACTION_RESET = "Reset";
        Values.strings.PATTERN_LOCK_RECORD_DRAW_MISMATCH = "It must be the same with the pattern you drawn just now.";
        Values.strings.PATTERN_LOCK_RECORD_DRAW_NEXT = "Draw pattern again";
        // This holds one %s placeholder; formatting it with 3 yields "Password is incorrect. 3
        // attempts remaining".
        Values.strings.PATTERN_LOCK_AUTH_FAILED = "Password is incorrect. %s attempts remaining";
        Values.strings.PATTERN_LOCK_FORGOT_PWD = "Forget password";
        Values.strings.PATTERN_LOCK_SWITCH_USR = "Logout/Change user";
        Values.strings.PATTERN_LOCK_RECORDED_TIPS = "The pattern password is saved. ";
        // This copies PATTERN_LOCK_FORGOT_PWD, assigned just above, so the dialog title matches
        // that text.
        Values.strings.PATTERN_LOCK_FORGOT_PWD_TITLE = Values.strings.PATTERN_LOCK_FORGOT_PWD;
        Values.strings.PATTERN_LOCK_FORGOT_PWD_CONTENT = "If pattern password is forgotten, re-login is required.";
        Values.strings.PATTERN_LOCK_PASSWORD_CLEAR_TITLE = "Pattern Password Cleared";
        Values.strings.PATTERN_LOCK_PASSWORD_CLEAR_CONTENT = "Log in again to set pattern password. ";
        Values.strings.RELOGIN_TEXT = "Re-Login";
        Values.strings.PATTERN_LOCK_SESSION_INVALID_TITLE = "Session Times Out";
        Values.strings.PATTERN_LOCK_SESSION_INVALID_CONTENT = "Session times out. Please log in again. ";
        Values.strings.TIPS_TRY_REQUEST_AGAIN = "Session has expired. Reconnecting, please wait...";
        
        Values.strings.NETWORK_DETECTING = "Checking network environment...";
        
        //sso
        Values.strings.SSO_RECORD_DIALOG_TITLE = "SSO Recording";
        Values.strings.SSO_RECORD_DIALOG_MESSAGE = "Start sso recording now?";
        Values.strings.ALERT_YES = "Yes";
        Values.strings.ALERT_NO = "No";
        Values.strings.SSO_CONFIG_INIT_FAIL = "Fail to initialize SSO config, unable to start recording mode";
        Values.strings.SSO_VERIFY_DIALOG_TITLE = "Verification code is required";
        // The SSO verify dialog keeps its own OK and Exit literals instead of aliasing OK_TEXT and
        // EXIT_TEXT.
        Values.strings.SSO_VERIFY_DIALOG_OK = "OK";
        Values.strings.SSO_VERIFY_DIALOG_EXIT = "Exit";
        Values.strings.SSO_VERIFY_PROGRESS_TITLE = "SSO";
        Values.strings.SSO_VERIFY_PROGRESS_MESSAGE = "Submiting verification code...";
        // String.format runs once, when init executes, so the stored text is already fixed as
        // "Verification code should contain 4 digits...". It holds no placeholder for later
        // formatting, and changing the digit count means editing the 4.
        Values.strings.SSO_VERIFY_CODE_SHORT = String.format("Verification code should contain %d digits, please enter a valid one!", 4);
        // SSO_CONNECT_FAIL, SSO_FETCH_COMMAND_FAIL and SSO_SERVER_NET_ERROR hold identical text
        // but are separate fields, so each must be edited on its own.
        Values.strings.SSO_CONNECT_FAIL = "Unable to connect to server!";
        Values.strings.SSO_VERIFY_FAIL = "Verification Failure";
        Values.strings.SSO_RECONN_DIALOG_TITLE = "SSO";
        Values.strings.SSO_RECONN_DIALOG_MESSAGE = "Unable to connect to server, do you want to try again?";
        Values.strings.SSO_RECONN_DIALOG_RECONN = "Try Again";
        Values.strings.SSO_RECONN_PROGRESS_TITLE = "SSO";
        Values.strings.SSO_RECONN_PROGRESS_MESSAGE = "Retrying...";
        Values.strings.SSO_FETCH_COMMAND_FAIL = "Unable to connect to server!";
        Values.strings.SSO_SERVER_SUCCESS = "Verification Success.";
        Values.strings.SSO_SERVER_CODE_WRONG = "Verification Code Error.";
        Values.strings.SSO_SERVER_NOT_RECORD = "Unable to connect to server, please start recording.";
        Values.strings.SSO_SERVER_CONSOLE_TIMEOUT = "Recording timed out! Please restart recording!";
        Values.strings.SSO_SERVER_UNKNOWN_ERROR = "Unknown Error.";
        Values.strings.SSO_SERVER_NET_ERROR = "Unable to connect to server!";
        
        //test app sso randcode
        Values.strings.TEST_SSO_VERIFY_SUBMIT_BUTTON = "Submit";
        // The last two fields label the randcode submit button and its input hint; like most of
        // the fields above they are plain literals.
        Values.strings.TEST_SSO_VERIFY_INPUT_HINT = "Randcode";
    }
}
