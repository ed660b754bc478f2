/*
 * Keeps a single shared manager that binds the IGarsadexAuth object from GarsadexNbAuth, registers
 * itself as that object's VPN delegate in init, and starts VPN setup for a given host and port.
 * Each callback from the auth object is logged and then passed to registered listeners, walking
 * from the last added to the first and stopping at the first listener that returns true. mIndex
 * holds the position of that walk, so removing or clearing listeners from inside a callback keeps
 * the walk consistent. Auth results also log numbered events chosen by the user type read in
 * startVpnInit. A separate single SSO listener receives SSO items on auth success and a notice on
 * logout.
 */
package com.garsadex.auth;

import android.content.Context;

import com.garsadex.ssl.easyapp.GarsadexNbAuth;
import com.garsadex.ssl.vpn.IGarsadexAuth;
import com.garsadex.ssl.vpn.IVpnDelegate;
import com.garsadex.ssl.vpn.common.GlobalSetting;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.VpnCommon;
import com.garsadex.sso.SSOItem;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class AuthManager implements IVpnDelegate {

	private static final String TAG = "EasyApp.AuthManager";

    /**
     * Set only after mAuth.init returns without throwing, so a failed init leaves it false and a
     * later init call tries again.
     */
    private boolean mInited = false;

    private IGarsadexAuth mAuth = null;

    /**
     * Ordered by registration; dispatch reads it from the end. Not synchronized, unlike init and
     * startVpnInit.
     */
    private List<AuthResultListener> mListeners = null;

    private SSOAuthResultListener mSSOAuthResultListener;

    /**
     * Index of the listener being notified by the current dispatch loop, or -1 when cleared.
     * Example: listeners [A,B,C], C is notified (mIndex 2) and removes A; the list becomes [B,C],
     * mIndex drops to 1 so it still points at C, and the loop's decrement then reaches B.
     */
    private int mIndex = -1;

    /**
     * Per the switch in vpnCallback, 0 is anonymous, 1 public and 2 private. Refreshed on every
     * startVpnInit, keeping the old value when no setting is stored.
     */
    private int mUserType = 0;


    /**
     * Every callback returns true to stop the remaining, earlier-registered listeners from being
     * notified, or false to let the walk continue.
     */
    public interface AuthResultListener {

        boolean onInitFailed(AuthManager obj);

        boolean onInitSuccess(AuthManager obj);


        /**
         * currAuthType receives the nextAuthType value passed to vpnCallback.
         */
        boolean onAuthFailed(int currAuthType, String notes, AuthManager obj);

        boolean onAuthSuccess(int nextAuthType, String notes, AuthManager obj);

        boolean onAuthCancel(AuthManager obj);

        boolean onAuthLogout(AuthManager obj);


        boolean onRegetSmsCallback (int result);
    }

    public interface SSOAuthResultListener {
        void onAuthSuccess(ArrayList<SSOItem> ssoItem);

        void onAuthLogout();
    }

    /**
     * Returns false from every callback, so a subclass overrides only what it needs and never
     * stops the chain by default.
     */
    public static class AuthResultListenerAdapter implements AuthResultListener {

        @Override
        public boolean onInitFailed(AuthManager obj) {
            return false;
        }

        @Override
        public boolean onInitSuccess(AuthManager obj) {
            return false;
        }

        @Override
        public boolean onAuthFailed(int currAuthType, String notes, AuthManager obj) {
            return false;
        }

        @Override
        public boolean onAuthSuccess(int nextAuthType, String notes, AuthManager obj) {
            return false;
        }

        @Override
        public boolean onAuthCancel(AuthManager obj) {
            return false;
        }

        @Override
        public boolean onAuthLogout(AuthManager obj) {
            return false;
        }

        @Override
        public boolean onRegetSmsCallback(int result) {
            return false;
        }
    }

    /**
     * The holder class is initialized on the first call, so the instance is created lazily and
     * exactly once under the JVM's class-init locking.
     */
    public static AuthManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        static final AuthManager INSTANCE = new AuthManager();
    }

    private AuthManager() {
        mAuth = GarsadexNbAuth.getInstance();
        mListeners = new ArrayList<AuthResultListener>();
    }

    /**
     * Passes this manager as the delegate, so vpnCallback and regetSmsCallback below receive the
     * auth object's results. Exceptions are printed and swallowed.
     */
    public synchronized void init(Context ctx) {
        if (mInited) {
            return ;
        }

        try {
            mAuth.init(ctx, this);
            mInited = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null address, an address with no host string, or a failed vpnInit, and
     * true only after vpnInit succeeds.
     */
    public synchronized boolean startVpnInit(InetAddress addr, int port) {
        if (null == addr) {
            Log.debug(TAG, "startVpnInit failed: host addr error.");
            return false;
        }

        String hostIp = addr.getHostAddress();
        if (null == hostIp) {
            Log.debug(TAG, "startVpnInit failed: host addr error.");
            return false;
        }

        // The stored setting must be an Integer for this cast. It is read here so that later auth
        // events are tagged with the right user type.
        mUserType = (Integer) GlobalSetting.getInstance().get("Settings_UserType", mUserType);

        // 登录的时候，一定是用传进来的IP，端口初始化VPN；
        boolean rst = mAuth.vpnInit(VpnCommon.ipToLong(hostIp), port);
        if (!rst) {
            Log.debug(TAG, "startVpnInit failed: vpnInit failed");
            return false;
        }
        // Runs only after vpnInit succeeds and reuses the same host IP string.
        mAuth.vpnSetFileName(hostIp);
        return true;
    }

    public IGarsadexAuth getGarsadexAuth() {
        return mAuth;
    }

    /**
     * No duplicate check: a listener added twice is notified twice and needs two removals.
     */
    public void addAuthResultListener(AuthResultListener listener) {
        mListeners.add(listener);
    }

    public void registerSSOAuthResultListener(SSOAuthResultListener SSOAuthResultListener) {
        mSSOAuthResultListener = SSOAuthResultListener;
    }

    public void unregisterSSOAuthResultListener() {
        mSSOAuthResultListener = null;
    }

    /**
     * Matches by identity and removes only the first match. Lowering mIndex when an earlier entry
     * goes keeps a running dispatch on its current listener.
     */
    public void delAuthResultListener(AuthResultListener listener) {
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListeners.get(i) == listener) {

                Log.debug(TAG, "remove listener: " + listener.getClass().getName());
                if (i < mIndex) {
                    --mIndex;
                }

                mListeners.remove(i);
                break;
            }
        }
    }

    /**
     * Setting mIndex to -1 ends a dispatch in progress, because its next decrement takes the index
     * below zero.
     */
    public void clearAuthResultListener() {
        Log.debug(TAG, "clearAuthResultListener");
        mIndex = -1;
        mListeners.clear();
    }

    /**
     * Example: notes "ok" and err null give "result: R, nextAuthType: N, notes: ok". The err part
     * is appended only when err is non-null.
     */
    private String formatLogBody(int result, int nextAuthType, String notes, String err) {
        StringBuilder sb = new StringBuilder();
        sb.append("result: ").append(result)
                .append(", nextAuthType: ").append(nextAuthType)
                .append(", notes: ").append(notes);
        if (null != err) {
            sb.append(", err: ").append(err);
        }

        return sb.toString();
    }



    /**
     * Dispatches by result code. The failure, cancel, logout and unknown branches also log
     * mAuth.vpnGeterr(). Unknown codes reach no listener.
     */
    @Override
    public void vpnCallback(int result, int nextAuthType, AuthResultObject obj) {
        AuthResultListener listener = null;
        // obj must be non-null; notes may be null and is passed on unchanged.
        String notes = obj.getNote();

        switch (result) {

            // auth failed
            case RESULT_VPN_AUTH_FAIL:
                Log.debug(TAG, "RESULT_VPN_AUTH_FAIL: " + formatLogBody(result, nextAuthType, notes, mAuth.vpnGeterr()));
                // Anonymous and public users get one event each. Private users get an event chosen
                // by nextAuthType, and other user types log nothing.
                switch (mUserType) {
                    default:
                        break;
                    // anonymous user
                    case 0:
                        Log.forEvent(6902, "anonymous-user auth failed");
                        break;
                    // public user
                    case 1:
                        Log.forEvent(6904, "public-user auth failed");
                        break;
                    // private user
                    case 2:
                        switch (nextAuthType) {
                            default:
                                break;
                            case AUTH_TYPE_PASSWORD:
                                Log.forEvent(6927, "password auth failed");
                                break;
                            case AUTH_TYPE_SMS:
                                Log.forEvent(6908, "sms auth failed");
                                break;
                            case AUTH_TYPE_CERTIFICATE:
                                Log.forEvent(6906, "cert auth failed");
                                break;
                            case AUTH_TYPE_TOKEN:
                                Log.forEvent(6910, "token auth failed");
                                break;
                            case AUTH_TYPE_SHARED_LOGIN:
                                Log.forEvent(6932, "shared session auth failed");
                                break;
                        }
                        break;
                }
                // Walks from the last added listener to the first and stops at the first one that
                // returns true. Null entries are skipped.
                mIndex = mListeners.size() - 1;
                while (mIndex >= 0) {
                    listener = mListeners.get(mIndex);
                    if (null != listener) {
                        if (listener.onAuthFailed(nextAuthType, notes, this)) {
                            break ;
                        }
                    }
                    --mIndex;
                }
                break;

            // auth success
            case RESULT_VPN_AUTH_SUCCESS:
                Log.debug(TAG, "RESULT_VPN_AUTH_SUCCESS: " + formatLogBody(result, nextAuthType, notes, null));
                if(mUserType == 2) {
                    // On success the event is chosen by mAuth.getCurrentAuthType(), not
                    // nextAuthType as in the failure branch.
                    switch (mAuth.getCurrentAuthType()) {
                        default:
                            break;
                        case AUTH_TYPE_PASSWORD:
                            Log.forEvent(6926, "password auth passed");
                            break;
                        case AUTH_TYPE_TOKEN:
                            Log.forEvent(6909, "token auth passed");
                            break;
                        case AUTH_TYPE_CERTIFICATE:
                            Log.forEvent(6905, "cert auth passed");
                            break;
                        case AUTH_TYPE_SMS:
                            Log.forEvent(6907, "sms auth passed");
                            break;
                        case AUTH_TYPE_SHARED_LOGIN:
                            Log.forEvent(6931, "shared session auth passed");
                            break;
                    }
                    }

                // The SSO listener is told before the ordinary listeners, and only when the result
                // carries SSO info.
                if(obj.getSSOInfo() != null && mSSOAuthResultListener != null){
                    mSSOAuthResultListener.onAuthSuccess(obj.getSSOInfo());
                }

                mIndex = mListeners.size() - 1;
                while (mIndex >= 0) {
                    listener = mListeners.get(mIndex);
                    if (null != listener) {
                        if (listener.onAuthSuccess(nextAuthType, notes, this)) {
                            break ;
                        }
                    }
                    --mIndex;
                }
                break;

            // init failed
            case RESULT_VPN_INIT_FAIL:
                Log.debug(TAG, "RESULT_VPN_INIT_FAIL: " + formatLogBody(result, nextAuthType, notes, mAuth.vpnGeterr()));
                mIndex = mListeners.size() - 1;
                while (mIndex >= 0) {
                    listener = mListeners.get(mIndex);
                    if (null != listener) {
                        if (listener.onInitFailed(this)) {
                            break ;
                        }
                    }
                    --mIndex;
                }
                break;

            // init success
            case RESULT_VPN_INIT_SUCCESS:
                Log.debug(TAG, "RESULT_VPN_INIT_SUCCESS: " + formatLogBody(result, nextAuthType, notes, null));
                mIndex = mListeners.size() - 1;
                while (mIndex >= 0) {
                    listener = mListeners.get(mIndex);
                    if (null != listener) {
                        if (listener.onInitSuccess(this)) {
                            break ;
                        }
                    }
                    --mIndex;
                }
                break;

            // auth cancelled
            case RESULT_VPN_AUTH_CANCEL:
                Log.debug(TAG, "RESULT_VPN_AUTH_CANCEL: " + formatLogBody(result, nextAuthType, notes, mAuth.vpnGeterr()));
                mIndex = mListeners.size() - 1;
                while (mIndex >= 0) {
                    listener = mListeners.get(mIndex);
                    if (null != listener) {
                        if (listener.onAuthCancel(this)) {
                            break ;
                        }
                    }
                    --mIndex;
                }
                break;

            // logout
            case RESULT_VPN_AUTH_LOGOUT:
                Log.debug(TAG, "RESULT_VPN_AUTH_LOGOUT: " + formatLogBody(result, nextAuthType, notes, mAuth.vpnGeterr()));
                // The SSO listener hears of logout before the ordinary listeners do.
                if(mSSOAuthResultListener != null) {
                    mSSOAuthResultListener.onAuthLogout();
                }
                mIndex = mListeners.size() - 1;
                while (mIndex >= 0) {
                    listener = mListeners.get(mIndex);
                    if (null != listener) {
                        if (listener.onAuthLogout(this)) {
                            break ;
                        }
                    }
                    --mIndex;
                }
                break;

            default:
                Log.debug(TAG, "Unknown Result: " + formatLogBody(result, nextAuthType, notes, mAuth.vpnGeterr()));
                break;
        }
    }

    /**
     * Uses the same reverse, stop-on-true walk as vpnCallback, sharing mIndex with it.
     */
    @Override
    public void regetSmsCallback (int result) {
        mIndex = mListeners.size() - 1;
        while (mIndex >= 0) {
            AuthResultListener listener = mListeners.get(mIndex);
            if (null != listener) {
                if (listener.onRegetSmsCallback(result)) {
                    break ;
                }
            }
            --mIndex;
        }
    }

}
