/*
 * Gets the TwfId and VPN URL from WorkConfig when WorkConfig reports the current app in work mode,
 * and from native methods otherwise. sendRequest always goes to the native side.
 */
package com.garsadex.ssl.vpn.utils.network;

import com.garsadex.work.WorkConfig;

public class SSLHttpRequest {
    private static final String TAG = "SSLHttpRequest";
    /**
     * Passes the URL, JSON post data and optional file bytes straight to the native call.
     */
    public static String sendRequest(String url, String json, byte[] img) {
        return nSendRequest(url, json, img);
    }

    public static String getTwfId() {
        if (WorkConfig.getInstance().isCurrentAppInWork()) {
            return WorkConfig.getInstance().getTwfId();
        } else {
            return nGetTwfId();
        }
    }

    public static String getVpnUrl() {
        if(WorkConfig.getInstance().isCurrentAppInWork()) {
            return WorkConfig.getInstance().getVpnUrl();
        } else {
            return nGetVpnUrl();
        }
    }

    private static native String nSendRequest(String strUrl, String strPostData, byte[] pStrFileData);

    private static native String nGetVpnUrl();

    private static native String nGetTwfId();
}
