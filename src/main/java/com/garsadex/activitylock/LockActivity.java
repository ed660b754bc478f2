/*
 * Shows the pattern-lock screen in one of two modes. TYPE_AUTH checks the entered pattern against
 * the stored one; TYPE_RECORD hands a newly drawn pattern back to the caller as a result extra. In
 * auth mode each resume reloads the lock config and then either demands relogin or waits for
 * input, and five wrong entries clear the session and saved credentials. Relogin demands come from
 * a missing pattern, five or more failures, or an expired or flagged session. Switching user, the
 * dialog buttons and forgotten-password confirmation reach relogin through sessionInvalid.
 * sessionInvalid either logs out and opens EasyappUtil, or, for a startup check, runs VPN init,
 * login and logout before finishing with RESULT_CANCELED.
 */
package com.garsadex.activitylock;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garsadex.activity.BaseAuthActivity;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.view.UIHelper;
import com.garsadex.activitylock.view.LockPageView;
import com.garsadex.auth.AuthManager;
import com.garsadex.auth.SessionManager;
import com.garsadex.ssl.vpn.common.AutoLogin;
import com.garsadex.ssl.vpn.common.GlobalSetting;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

import java.io.File;
import java.net.InetAddress;

public class LockActivity extends BaseAuthActivity implements
        LockPageView.OnForgotPasswordListener, LockPageView.OnSubmitListener,
        LockPageView.OnSwitchUserListener {

    /**
     * Intent extra keys for the mode, the recorded pattern returned as a result, and whether this
     * lock belongs to startup.
     */
    public static final int TYPE_AUTH = 0;
    public static final int TYPE_RECORD = 1;
    public static final String KEY_AUTH_TYPE = "EasyApp.Lock.AuthType";
    public static final String KEY_AUTH_PASSWORD = "EasyApp.Lock.AuthPassword";
    public static final String KEY_STARTUP_AUTH = "EasyApp.Lock.StartupAuth";
    private static final String TAG = "EasyApp.Lock.LockActivity";
    /**
     * Used as the session file path when none is configured; a missing file makes the session
     * count as invalid.
     */
    private static final String NO_EXIST_FILE = "com.garsadex.easyapp.no_this_file";

    private int mType = TYPE_AUTH;
    private LockPageView mLockView = null;
    private LockConfigManager mLockConfig;
    private String mPassword = null;
    private boolean mStartupAuth = false;

    private AuthManager mAuthManager = null;
    private GlobalSetting mSettings;

    /**
     * Process-wide flag shared with notifySessionInvalid; false forces the session-invalid dialog
     * on the next auth-mode resume, after which it is set back to true.
     */
    private static boolean sSessionValid = true;

    /**
     * Used on the normal relogin path, where a confirmed logout leads to the login screen.
     */
    private final AuthManager.AuthResultListenerAdapter AUTH_RESULT_LISTENER = new AuthManager.AuthResultListenerAdapter() {
        @Override
        public boolean onAuthLogout(AuthManager authMgr) {
            startLoginActivity();
            return true;
        }
    };

    /**
     * Used on the startup relogin path, which initializes the VPN, logs in and then logs out.
     * Every failure, and the final logout, hides progress, detaches this listener and finishes
     * with the RESULT_CANCELED set in sessionInvalid.
     */
    private final AuthManager.AuthResultListenerAdapter STARTUP_LOGOUT_LISTENER = new AuthManager.AuthResultListenerAdapter() {

        @Override
        public boolean onInitFailed(AuthManager authMgr) {
            hideProgressDialog();
            mAuthManager.delAuthResultListener(this);
            finish();
            return false;
        }

        @Override
        public boolean onInitSuccess(AuthManager authMgr) {
            // On success nothing happens here; the flow continues in onAuthSuccess.
            if (!mAuth.vpnLogin(10)) {
                hideProgressDialog();
                mAuth.clearLoginInfo();
                mAuthManager.delAuthResultListener(this);
                finish();
            }

            return true;
        }

        @Override
        public boolean onAuthFailed(int currAuthType,
                String extraMessage, AuthManager authMgr) {
            hideProgressDialog();
            setVpnSuccessLogout();
            mAuthManager.delAuthResultListener(this);
            finish();
            return true;
        }

        @Override
        public boolean onAuthSuccess(int nextAuthType,
                String extraMessage, AuthManager authMgr) {
            // A passed login is followed at once by a logout; only a failed logout call ends the
            // flow here, otherwise onAuthLogout does.
            if (!mAuth.vpnLogout()) {
                hideProgressDialog();
                mAuthManager.delAuthResultListener(this);
                setVpnSuccessLogout();
                finish();
            }

            return true;
        }

        @Override
        public boolean onAuthLogout(AuthManager authMgr) {
            hideProgressDialog();
            mAuthManager.delAuthResultListener(this);
            setVpnSuccessLogout();
            finish();

            return true;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIHelper.setActivityOrientation(this);

        Intent intent = getIntent();
        mType = intent.getIntExtra(KEY_AUTH_TYPE, TYPE_AUTH);
        mStartupAuth = intent.getBooleanExtra(KEY_STARTUP_AUTH, false);
        mLockConfig = LockConfigManager.getInstance();
        mSettings = GlobalSetting.getInstance();

        mAuthManager = AuthManager.getInstance();
        mAuth = mAuthManager.getGarsadexAuth();

        // Turns on ActivityMonitor protection, so resuming an unprotected activity brings
        // protected ones back to the front; a correct pattern in onSubmit turns it off.
        mActivityMonitor.setProtectEnabled(true);

        // requestWindowFeature must precede setContentView; fullscreen applies only in auth mode.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mType == TYPE_AUTH) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mLockView = new LockPageView(this, mType, true);
        setContentView(mLockView);

        mLockView.setOnSubmitListener(this);
        mLockView.setOnForgotPasswordListener(this);
        mLockView.setOnSwitchUserListener(this);

        Log.forEvent(6914, "show pattern lock");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Record mode skips every check, and so does a resume while a dialog is showing, which
        // keeps a second dialog from stacking.
        if (mType != TYPE_RECORD && !isShowingDialog()) {
            mLockConfig.load();
            mPassword = mLockConfig.get("LockPassword", null);
            int wrongTimes = Integer.parseInt(mLockConfig.get("AuthFailedTimes", "0"));
            // The session file is read only while the flag is still true, so an existing file
            // cannot undo a notifySessionInvalid call.
            if (sSessionValid) {
                GlobalSetting settings = GlobalSetting.getInstance();
                File sessionFile = new File((String) settings.get(
                            "Settings_SessionFile", NO_EXIST_FILE));
                sSessionValid = sessionFile.exists();
            }

            // Example: a stored pattern with AuthFailedTimes "5" shows the pattern-invalid dialog.
            // A stored pattern with 2 failures and no session file shows the session-invalid
            // dialog, and the flag resets so the next resume checks the file again.
            if (mPassword == null || wrongTimes >= 5) {
                onPatternInvalid();
            } else if (mLockConfig.isSessionExpired() || !sSessionValid) {
                onSessionInvalid();
                sSessionValid = true;
            }
        }
    }

    /**
     * Empty: Back does nothing, so the lock cannot be dismissed this way.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * mPassword is loaded in onResume. A match resets the stored failure count before finishing
     * with RESULT_OK.
     */
    @Override
    public void onSubmit(String password) {
        if (mType == TYPE_AUTH) {
            if (mPassword.equals(password)) {
                mLockConfig.load();
                mLockConfig.put("AuthFailedTimes", Integer.toString(0));
                mLockConfig.save();
                setResult(RESULT_OK);
                mActivityMonitor.setProtectEnabled(false);
                Log.forEvent(6918, "pattern-lock auth passed");
                finish();
            } else {
                // Example: stored 3 becomes 4 and shows 1 try left; stored 4 becomes 5, leaving 0,
                // so the session and saved credentials are cleared and the pattern-invalid dialog
                // appears.
                mLockConfig.load();
                int wrongTimes = Integer.parseInt(mLockConfig.get("AuthFailedTimes", "0"));
                wrongTimes++;

                int leftTimes = 5 - wrongTimes;
                // Clamped so the message never shows a negative count when the stored count is
                // already past 5.
                if (leftTimes <= 0) {
                    leftTimes = 0;
                }

                String tips = String.format(Values.strings.PATTERN_LOCK_AUTH_FAILED, leftTimes);
                mLockView.setDisplayMode(0, tips);

                mLockConfig.put("AuthFailedTimes", Integer.toString(wrongTimes));
                mLockConfig.save();
                Log.forEvent(6917, "pattern-lock auth failed");

                if (leftTimes == 0) {
                    SessionManager.clearSession();
                    AutoLogin.removeUserPassFile(this);
                    onPatternInvalid();
                }
            }
        } else {
            // Record mode returns the drawn pattern to the caller unchecked, under
            // KEY_AUTH_PASSWORD.
            Intent intent = new Intent();
            intent.putExtra(KEY_AUTH_PASSWORD, password);
            setResult(RESULT_OK, intent);

            Toast.makeText(this, Values.strings.PATTERN_LOCK_RECORDED_TIPS,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Drops saved credentials and the session, then logs out through the same path as the relogin
     * dialogs.
     */
    @Override
    public void onSwitchUser() {
        Log.forEvent(6920, "start switching user...");
        AutoLogin.removeUserPassFile(this);
        SessionManager.clearSession();
        sessionInvalid();
    }

    /**
     * Called from onResume and by BackgroundAuthResultListener on the foreground instance. Pending
     * progress and failure dialogs are hidden first so only this one shows, and only its cancel
     * callback acts.
     */
    public void onSessionInvalid() {
        hideProgressDialog();
        hideFailureDialog();
        showFailureDialog(DLG_RELOGIN,
                Values.strings.PATTERN_LOCK_SESSION_INVALID_TITLE,
                Values.strings.PATTERN_LOCK_SESSION_INVALID_CONTENT,
                new FailureDialogCallback() {
                    @Override
                    public void onCancel(int dlgType) {
                        Log.forEvent(6921, "session invalid, logout");
                        sessionInvalid();
                    }

                    @Override
                    public void onSubmit(int dlgType) {

                    }
                });
    }

    /**
     * Unlike onSessionInvalid, this does not hide earlier dialogs first; cancel removes saved
     * credentials and logs out.
     */
    private void onPatternInvalid() {
        showFailureDialog(DLG_RELOGIN,
                Values.strings.PATTERN_LOCK_PASSWORD_CLEAR_TITLE,
                Values.strings.PATTERN_LOCK_PASSWORD_CLEAR_CONTENT,
                new FailureDialogCallback() {
                    @Override
                    public void onCancel(int dlgType) {
                        AutoLogin.removeUserPassFile(LockActivity.this);
                        sessionInvalid();
                    }

                    @Override
                    public void onSubmit(int dlgType) {
                    }
                });
    }

    /**
     * Confirming wipes the whole lock config, including the stored pattern and the failure count,
     * then logs out; cancel changes nothing.
     */
    @Override
    public void onForgotPassword() {
        showFailureDialog(DLG_CANCEL_RELOGIN,
                Values.strings.PATTERN_LOCK_FORGOT_PWD_TITLE,
                Values.strings.PATTERN_LOCK_FORGOT_PWD_CONTENT,
                new FailureDialogCallback() {
                    @Override
                    public void onSubmit(int dlgType) {
                        Log.forEvent(6919, "start cleaning pattern password...");
                        mLockConfig.clear();
                        mLockConfig.save();
                        AutoLogin.removeUserPassFile(LockActivity.this);
                        SessionManager.clearSession();
                        sessionInvalid();
                    }

                    @Override
                    public void onCancel(int dlgType) {
                    }
                });
    }

    /**
     * Only sets the flag; it takes effect on the next auth-mode onResume of a LockActivity.
     */
    public static void notifySessionInvalid() {
        sSessionValid = false;
    }

    /**
     * Startup mode sets RESULT_CANCELED first and registers its listener before VPN init starts,
     * so init callbacks reach it; it finishes at once if init cannot start. Otherwise it registers
     * the logout listener and calls vpnLogout, and a false return goes straight to the login
     * screen.
     */
    private void sessionInvalid() {
        if (mStartupAuth) {
            setResult(RESULT_CANCELED);
            mAuthManager.addAuthResultListener(STARTUP_LOGOUT_LISTENER);

            // The gateway address and port come from global settings; the port defaults to 0 when
            // unset.
            InetAddress vpnAddr = (InetAddress) mSettings.get("Settings_SelectedVpnAddr", null);
            int vpnPort = (Integer) mSettings.get("Settings_SelectedVpnPort", 0);

            if (!mAuthManager.startVpnInit(vpnAddr, vpnPort)) {
                mAuth.clearLoginInfo();
                mAuthManager.delAuthResultListener(STARTUP_LOGOUT_LISTENER);
                finish();
                return;
            }
            showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGOUT_TEXT);
        } else {
            mAuthManager.addAuthResultListener(AUTH_RESULT_LISTENER);
            showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGOUT_TEXT);
            if (!mAuth.vpnLogout()) {
                startLoginActivity();
            }
        }
    }

    /**
     * Also reached from AUTH_RESULT_LISTENER after logout. Detaches that listener and clears login
     * info, opens EasyappUtil with the session-invalid reason, then closes the lock.
     */
    private void startLoginActivity() {
        hideProgressDialog();
        mAuthManager.delAuthResultListener(AUTH_RESULT_LISTENER);
        setVpnSuccessLogout();
        Intent intent = new Intent(this, EasyappUtil.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EasyApp.ShowMeReason", EasyappUtil.REASON_SESSION_INVALID);
        startActivity(intent);
        finish();
    }

    /**
     * Clears stored login info, then marks the VPN as logged out.
     */
    private void setVpnSuccessLogout() {
        mAuth.clearLoginInfo();
        mAuth.vpnSuccessLogout();
    }

}
