/*
 * Decides once, at init, whether the app runs in work mode by checking if the default home
 * activity belongs to a fixed client package. It then reads the VPN URL, account, lock data and
 * twf id from a content provider through ContentResolver.call, filling in defaults for keys the
 * returned Bundle lacks. init must run first: it stores the application context in static state
 * that every provider call checks, and until then each call logs and returns null. Two methods
 * also ask the provider to increment or reset an unlock failure counter.
 */
package com.garsadex.work;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.sso.AuthInfo;

/**
 * 工作应用模式下的账号信息, 用于通过工作应用自动登录.<br/>
 * 当系统桌面为EMM客户端时, 当前应用处于工作应用模式.
 */
public class WorkConfig {

    private static String TAG = WorkConfig.class.getSimpleName();

    /**
     * init compares the package of the resolved home activity against this name to decide work
     * mode.
     */
    private static String EC_PACKAGE_NAME = "com.garsadex.vpn.client.phone";
    /**
     * Authority URI passed to ContentResolver.call for every provider method below.
     */
    private static String URI_AUTHINFO_PROVIDER = "content://com.garsadex.vpn.client.authinfo";

    /**
     * Static and shared by every caller; null until init, and callAuthInfoProvider refuses to run
     * while it is null.
     */
    private static Context mContext = null;
    /**
     * Set only inside init and never cleared, so it reflects the launcher at first init.
     */
    private static boolean mInWork = false;

    //provider method
    private static final String METHOD_GET_VPN_URL = "get_vpn_url";
    private static final String METHOD_GET_VPN_ACCOUNT = "get_vpn_account";
    private static final String METHOD_GET_TWF_ID = "get_twf_id";
    private static final String METHOD_GET_LOCK_INFO = "get_lock_info";
    private static final String METHOD_INC_UNLOCK_WRONG_TIMES = "inc_unlock_wrong_times";
    private static final String METHOD_RESET_UNLOCK_WRONG_TIMES = "reset_unlock_wrong_times";

    private static final String KEY_VPN_URL = "key.string.vpn_url";
    private static final String KEY_VPN_USER = "key.string.vpn_user";
    private static final String KEY_VPN_PASSWORD = "key.string.vpn_password";
    private static final String KEY_VPN_CERT = "key.string.vpn_cert";
    private static final String KEY_TWF_ID = "key.string.twf_id";
    private static final String KEY_LOCK_PASSWORD = "key.string.lock_password";
    private static final String KEY_MAX_UNLOCK_WRONG_TIMES = "key.int.max_unlock_wrong_times";
    private static final String KEY_UNLOCK_WRONG_TIMES = "key.int.unlock_wrong_times";
    /**
     * Result code read by the increment and reset methods and compared against RESULT_OK.
     */
    private static final String KEY_RESULT = "key.int.result";

    private static final int RESULT_OK = 0;
    private static final int RESULT_UNKNOWN_ERROR = -1;
    //end provider method

    private WorkConfig(){}

    /**
     * The holder class is initialized on first access, so the single instance is created lazily
     * and the JVM's class initialization makes that thread-safe.
     */
    public static WorkConfig getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder{
        public static WorkConfig INSTANCE = new WorkConfig();
    }

    /**
     * SDK对工作应用的初始化
     * @param context Context对象
     */
    public void init(Context context){
        // Only the first call does any work; later calls, even with another context, are ignored.
        if(mContext == null){
            // The application context is kept so the static field does not hold a short-lived
            // Activity.
            mContext = context.getApplicationContext();
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo rInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // If no home activity resolves, mInWork stays false and nothing is logged.
            if(rInfo != null && rInfo.activityInfo != null){
                if(TextUtils.equals(rInfo.activityInfo.packageName, EC_PACKAGE_NAME)){
                    Log.info(TAG, "emm launcher:" + rInfo.activityInfo.packageName);
                    mInWork = true;
                } else {
                    Log.info(TAG, "not emm launcher:" + rInfo.activityInfo.packageName);
                }
            }
        }
    }

    /**
     * 当前应用是否为工作应用模式(即EMM代理登录)
     */
    public boolean isCurrentAppInWork(){
        return mInWork;
    }

    /**
     * 获取工作应用模式下的VPN URL.
     * @return 成功返回URL, 否则返回null
     */
    public String getVpnUrl(){
        // null signals failure here; if the key exists but maps to null, getString returns the
        // empty default instead.
        String url = null;
        Bundle bundle = callAuthInfoProvider(METHOD_GET_VPN_URL);
        if(bundle != null && bundle.containsKey(KEY_VPN_URL)){
            url = bundle.getString(KEY_VPN_URL, "");
        } else {
            Log.error(TAG, "get vpn url fail");
        }
        return url;
    }

    /**
     * 获取工作应用模式下的认证信息.
     * @return 账号信息
     */
    public AuthInfo getAuthInfo(){
        // Only a null bundle returns null; missing keys become empty strings, so an AuthInfo can
        // be built from all-empty fields.
        Bundle bundle = callAuthInfoProvider(METHOD_GET_VPN_ACCOUNT);
        if(bundle == null){
            return null;
        }
        String user = bundle.getString(KEY_VPN_USER, "");
        String password = bundle.getString(KEY_VPN_PASSWORD, "");
        String cert = bundle.getString(KEY_VPN_CERT, "");
        return AuthInfo.create(user, password, cert);
    }

    /**
     * 获取工作安全域相关的数据.
     * @return LockInfo: 工作安全域相关的数据.
     */
    public LockInfo getLockInfo(){
        LockInfo lockInfo = null;
        Bundle bundle = callAuthInfoProvider(METHOD_GET_LOCK_INFO);
        if(bundle == null){
            Log.error(TAG, "get lock password fail");
        } else {
            String password = bundle.getString(KEY_LOCK_PASSWORD, "");
            // Missing counters default to a limit of 5 and 0 wrong attempts.
            int maxWrongTimes = bundle.getInt(KEY_MAX_UNLOCK_WRONG_TIMES, 5);
            int wrongTimes = bundle.getInt(KEY_UNLOCK_WRONG_TIMES, 0);
            lockInfo = new LockInfo(password, maxWrongTimes, wrongTimes);
        }
        return lockInfo;
    }

    public String getTwfId(){
        // Failure yields an empty string rather than null, so it looks the same as an empty id
        // from the provider.
        String id = "";
        Bundle bundle = callAuthInfoProvider(METHOD_GET_TWF_ID);
        if (bundle == null) {
            Log.error(TAG, "get twfid fail");
        } else {
            id = bundle.getString(KEY_TWF_ID, "");
        }
        return id;
    }

    public void incUnlockWrongTimes(){
        Bundle bundle = callAuthInfoProvider(METHOD_INC_UNLOCK_WRONG_TIMES);
        if(bundle == null){
            Log.error(TAG, "unknown error");
        } else {
            // getInt without a default returns 0 for a missing key, which equals RESULT_OK, so a
            // bundle without the key counts as success.
            int result = bundle.getInt(KEY_RESULT);
            if(result != RESULT_OK){
                Log.error(TAG, "error code:%d", result);
            }
        }
    }

    public void resetUnlockWrongTimes(){
        Bundle bundle = callAuthInfoProvider(METHOD_RESET_UNLOCK_WRONG_TIMES);
        if(bundle == null){
            Log.error(TAG, "unknown error");
        } else {
            // Same rule as incUnlockWrongTimes: a missing result key reads as 0 and is treated as
            // success.
            int result = bundle.getInt(KEY_RESULT);
            if(result != RESULT_OK){
                Log.error(TAG, "error code:%d", result);
            }
        }
    }

    private static Bundle callAuthInfoProvider(String method){
        return callAuthInfoProvider(method, null, null);
    }

    /**
     * Any exception thrown by the call is logged and mapped to null, the same value returned
     * before init, and the resolver may also return null itself.
     */
    private static Bundle callAuthInfoProvider(String method, String arg, Bundle extras){
        if(mContext == null){
            Log.error(TAG, "try get config before init config");
            return null;
        }
        try{
            Uri uri = Uri.parse(URI_AUTHINFO_PROVIDER);
            ContentResolver resolver = mContext.getContentResolver();
            return resolver.call(uri, method, arg, extras);
        } catch (Exception e){
            Log.error(TAG, "get config fail", e);
            return null;
        }
    }

    /**
     * Snapshot of the lock data at the time getLockInfo ran; it does not change when the
     * provider's counter is later incremented or reset.
     */
    public static class LockInfo {
        private String mPassword;
        private int mMaxWrongTimes;
        private int mWrongTimes;

        public LockInfo(String password, int maxWrongTimes, int wrongTimes){
            this.mPassword = password;
            this.mMaxWrongTimes = maxWrongTimes;
            this.mWrongTimes = wrongTimes;
        }

        public String getPassword(){
            return mPassword;
        }

        public int getMaxWrongTimes(){
            return mMaxWrongTimes;
        }

        public int getWrongTimes(){
            return mWrongTimes;
        }
    }
}
