/*
 * Keeps one process-wide key/value store for settings, reached through getInstance and read or
 * written with put and get. The KEY_ constants are the string keys that callers share.
 */
package com.garsadex.ssl.vpn.common;

import java.util.Hashtable;
import java.util.Map;

public class GlobalSetting {
    /////////////////////////////login and logout//////////////////////////////////
    public static final String KEY_FILES_DIR = "Settings_FilesDir";
    public static final String KEY_SELECTED_VPN_ADDR = "Settings_SelectedVpnAddr";
    public static final String KEY_SELECTED_VPN_PORT = "Settings_SelectedVpnPort";
    public static final String KEY_SESSION_FILE = "Settings_SessionFile";
    public static final String KEY_SHARED_DIR = "Settings_SharedDir";
    public static final String KEY_USER_TYPE = "Settings_UserType";
    public static final String KEY_PATTERN_LOCK_ENABLED = "Settings_PatternLockEnabled";
    public static final String KEY_SHARE_SESSION = "Settings_ShareSession";
    
    public static final String KEY_ORIGINAL_SCREEN_ORITATION = "Settings_OriginalScreenOritation";
    
    /**
     * Hashtable synchronizes each call and throws NullPointerException on a null key or value, so
     * put(key, null) cannot be used to clear an entry.
     */
    private Map<String, Object> mSettings = new Hashtable<String, Object>();
    
    private GlobalSetting() {}
    
    /**
     * Class loading builds the instance lazily on the first getInstance call and makes that step
     * thread-safe.
     */
    private static class InstanceHolder {
        static final GlobalSetting INSTANCE = new GlobalSetting();
    }
    
    public static GlobalSetting getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    public void put (String key, Object value) {
        mSettings.put(key, value);
    }
    
    /**
     * Null values can never be stored, so a null from the map means the key is absent, and
     * defValue is returned in its place.
     */
    public Object get (String key, Object defValue) {
        Object value = mSettings.get(key);
        if (null == value)
            value = defValue;
        return value;
    }
}
