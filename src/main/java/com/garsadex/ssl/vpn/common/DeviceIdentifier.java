/*
 * Produces a device identifier string. It uses the telephony device id when present, otherwise the
 * secure Android ID, and otherwise an empty string.
 */
package com.garsadex.ssl.vpn.common;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceIdentifier {
    public static String getDeviceId(Context context) throws Exception {
        String deviceId = "";
        // A null context returns the empty string before any system service is looked up.
        if(context == null) {
            return deviceId;
        }
        TelephonyManager phonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // IMEI
        deviceId = phonyManager.getDeviceId();
        if(deviceId == null) {
            // Fall back to ANDROID_ID when no IMEI is available
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // This way callers never receive null.
            if(deviceId == null) {
                deviceId = "";
            }
        }
        return deviceId;
    }
}
