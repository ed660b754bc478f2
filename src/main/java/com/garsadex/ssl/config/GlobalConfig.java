/*
 * Process-wide key/value store of settings held in one static map, with typed getters that return
 * a fixed default instead of failing when a key is absent or holds another type.
 */
package com.garsadex.ssl.config;

import android.text.TextUtils;

import com.garsadex.ssl.vpn.common.Log;

import java.util.HashMap;
import java.util.Map;

public class GlobalConfig
{
    private static final String TAG = GlobalConfig.class.getSimpleName();

    public static final String KEY_ENABLE_FILE_CRYPTO = "key.ENABLE_FILE_CRYPTO";

    private static Map<String, Object> mConfig = new HashMap<>();

    private GlobalConfig()
    {
    }

    /**
     * Null or empty keys are rejected with an error log; a null value is stored and later reads
     * back as the default.
     */
    public static void put(String key, Object value)
    {
        if (!TextUtils.isEmpty(key))
            mConfig.put(key, value);
        else
            Log.error(TAG, "key is empty");
    }

    public static String getString(String key)
    {
        String ret = null;
        if (mConfig.containsKey(key))
        {
            Object obj = mConfig.get(key);
            ret = obj instanceof String ? (String) obj : null;
        }
        return ret;
    }

    public static int getInt(String key)
    {
        int ret = -1;
        if (mConfig.containsKey(key))
        {
            Object obj = mConfig.get(key);
            // A stored -1 and a missing or non-Integer value both come back as -1.
            ret = obj instanceof Integer ? (Integer) obj : -1;
        }
        return ret;
    }

    public static boolean getBoolean(String key)
    {
        boolean ret = false;
        if (mConfig.containsKey(key))
        {
            Object obj = mConfig.get(key);
            ret = obj instanceof Boolean ? (Boolean) obj : false;
        }
        return ret;
    }
}
