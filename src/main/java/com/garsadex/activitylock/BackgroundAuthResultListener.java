/*
 * Handles the outcome of a background re-authentication. Each outcome other than init success
 * detaches this listener from the AuthManager, and so does a failed vpnLogin. On failure or logout
 * the listener clears the session and, after a short delay, sends the user to the login screen.
 * Where that goes depends on the foreground activity: a LockActivity is told directly, and any
 * other activity that is not a BaseAuthActivity starts EasyappUtil. With nothing in front, the
 * work waits either on LockActivity's static flag or on the next FOREGROUND event from
 * ActivityMonitor.
 */
package com.garsadex.activitylock;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.garsadex.activity.BaseAuthActivity;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.auth.AuthManager;
import com.garsadex.auth.SessionManager;
import com.garsadex.ssl.vpn.common.GlobalSetting;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

public class BackgroundAuthResultListener extends AuthManager.AuthResultListenerAdapter {

    /**
     * Delays in milliseconds: 2000 after a failure, 100 after a logout.
     */
    private static final int LOGIN_FAILED_DELAY = 2000;
    private static final int LOGOUT_DELAY = 100;
    private static final String TAG = "EasyApp.BgAuth";

    /**
     * Bound to the Looper of the thread that builds this listener; all delayed navigation runs
     * there.
     */
    private Handler mHandler = new Handler();

    @Override
    public boolean onInitFailed(AuthManager authMgr) {
        authMgr.delAuthResultListener(this);
        showLoginActivityDelay(LOGIN_FAILED_DELAY);

        return true;
    }

    @Override
    public boolean onInitSuccess(AuthManager authMgr) {
        // vpnLogin(10) begins the login step; a false return ends the flow here as a failure.
        if (!authMgr.getGarsadexAuth().vpnLogin(10)) {
            Log.debug(TAG, "call share login failed");
            authMgr.delAuthResultListener(this);
            showLoginActivityDelay(LOGIN_FAILED_DELAY);
        }

        Log.debug(TAG, "call share login success");
        return true;
    }

    @Override
    public boolean onAuthFailed(int nextAuthType,
            String extraMessage, AuthManager authMgr) {
        Log.debug(TAG, "onAuthFailed");

        authMgr.delAuthResultListener(this);
        showLoginActivityDelay(LOGIN_FAILED_DELAY);

        return true;
    }

    @Override
    public boolean onAuthSuccess(int nextAuthType,
            String extraMessage, AuthManager authMgr) {
        Log.debug(TAG, "onAuthSuccess");

        authMgr.getGarsadexAuth().vpnSuccessLogin();
        authMgr.delAuthResultListener(this);

        // Session-state recording restarts only after a passed re-auth; the listener is already
        // detached, so no later callback reaches it.
        LockConfigManager.getInstance().startRecordSessionState();
        Log.forEvent(6928, "background session auth passed");

        return true;
    }

    @Override
    public boolean onAuthLogout(AuthManager authMgr) {
        Log.debug(TAG, "Logout success");

        authMgr.getGarsadexAuth().vpnSuccessLogout();
        authMgr.delAuthResultListener(this);
        showLoginActivityDelay(LOGOUT_DELAY);

        return true;
    }

    public void showLoginActivityDelay(int delay) {
        // The session is cleared immediately, while navigation waits for the delay.
        SessionManager.clearSession();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoLoginActivity();
            }
        }, delay);
    }

    private void gotoLoginActivity() {
        ActivityMonitor monitor = ActivityMonitor.getInstance();
        Activity topActivity = monitor.getForegroundActivity();

        Log.debug(TAG, "topActivity = " + topActivity);

        // With no foreground activity the app is hidden, so nothing can be shown now.
        if (topActivity == null) {
            boolean isPwdLockEnabled = (Boolean) GlobalSetting.getInstance().get(
                    "Settings_PatternLockEnabled", false);

            // With pattern lock on, the next auth-mode onResume of LockActivity sees the flag and
            // shows the session-invalid dialog. Otherwise a one-shot switch listener replaces any
            // current one, removes itself on the next FOREGROUND event and starts the login screen
            // from the resumed activity.
            if (isPwdLockEnabled) {
                LockActivity.notifySessionInvalid();
            } else {
                ActivityMonitor am = ActivityMonitor.getInstance();
                am.setAppSwitchEventListener(new ActivityMonitor.AppSwitchEventListener() {

                    @Override
                    public void onAppSwitchTo(int state, Activity topActivity) {
                        if (state == ActivityMonitor.AppSwitchEventListener.FOREGROUND) {
                            ActivityMonitor.getInstance().setAppSwitchEventListener(null);
                            startActivity(topActivity);
                        }
                    }
                });
            }
            return;
        }

        // LockActivity shows its own relogin dialog; other BaseAuthActivity screens are left as
        // they are.
        if (topActivity instanceof LockActivity) {
            ((LockActivity) topActivity).onSessionInvalid();
        } else {
            if (!(topActivity instanceof BaseAuthActivity)) {
                startActivity(topActivity);
            }
        }
    }

    /**
     * SINGLE_TOP avoids stacking a second EasyappUtil when it is already on top, and the extra
     * carries the session-invalid reason.
     */
    private void startActivity(Activity topActivity) {
        Toast.makeText(topActivity,
                        Values.strings.PATTERN_LOCK_SESSION_INVALID_CONTENT,
                        Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(topActivity, EasyappUtil.class);
        intent.putExtra("EasyApp.ShowMeReason", EasyappUtil.REASON_SESSION_INVALID);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_FROM_BACKGROUND);

        topActivity.startActivity(intent);
    }
}
