/*
 * Derives an MD5 hex digest that identifies the device and hands it to the native storeMacMd5.
 * setMacMd5 tries the telephony device id or secure Android ID first, then the Wi-Fi MAC address,
 * and otherwise stores the literal "unknown". Each source is hashed and turned into lowercase hex
 * by byte2hex. When Wi-Fi reports no MAC, the hardware address of the interface holding the first
 * non-loopback, non-link-local IP is used instead.
 */
package com.garsadex.ssl.vpn.common;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

public class MacMd5 {
    private static final String TAG = "Easyapp";

    /**
     * Each run makes one storeMacMd5 call, using the first source that yields a digest.
     */
    public static void setMacMd5(Context context) {
        String tmpStr = getIMEIMd5(context);
        if (tmpStr != null)
            storeMacMd5(tmpStr);
        else {
            tmpStr = getMacAddressMd5(context);
            if (tmpStr == null) {
                boolean ret = false;
                if (!ret)
                    storeMacMd5("unknown");
            } else
                storeMacMd5(tmpStr);
        }
    }

    /**
     * Returns null when both the device id and the Android ID are null, or when MD5 is
     * unavailable.
     */
    private static String getIMEIMd5(Context context) {
        String result = null;
        String imeistring = null;
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // IMEI
        imeistring = tm.getDeviceId();
        if(imeistring == null) {
            // Fall back to ANDROID_ID when no IMEI is available
            imeistring = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(imeistring == null) {
                return result;
            }
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The id is encoded with the platform default charset, so for non-ASCII ids the digest
            // depends on that charset.
            md.update(imeistring.getBytes(Charset.defaultCharset()));
            byte[] digest = md.digest();
            result = "" + byte2hex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String getMacAddressMd5(Context context) {
        // WIFI
        String result = null;
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macEth0 = wifiMan.getConnectionInfo().getMacAddress();
        byte[] macBytes = null;
        if (macEth0 == null) {
            macBytes = getLocalMacAddressFromIp();
        } else
            macBytes = macEth0.getBytes();
        if (macBytes == null)
            return result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(macBytes);
            byte[] digest = md.digest();
            result = "" + byte2hex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String byte2hex(byte[] b) {
        StringBuffer hs = new StringBuffer(b.length);
        String stmp = "";
        int len = b.length;
        for (int n = 0; n < len; n++) {
            // Masking with 0xFF turns the signed byte into 0..255, so toHexString gives at most
            // two digits. A single digit gets a leading zero, so 0x0A becomes "0a", and a 16-byte
            // MD5 gives 32 characters.
            stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1)
                hs = hs.append("0").append(stmp);
            else
                hs = hs.append(stmp);
        }
        return String.valueOf(hs);
    }

    /**
     * Being native, its body comes from a native library that must be loaded before the first
     * call, or UnsatisfiedLinkError is thrown. setMacMd5 ignores its int result.
     */
    native public static int storeMacMd5(String imeiMd5);

    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The first address in enumeration order that is neither loopback nor
                    // link-local is returned, whether IPv4 or IPv6. Null comes back when there is
                    // no such address or listing the interfaces fails.
                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
            Log.error("WifiPreference IpAddress", e.toString());
        }
        return null;
    }

    private static byte[] getLocalMacAddressFromIp() {
        byte[] mac_s = null;
        try {
            NetworkInterface ne = NetworkInterface.getByInetAddress(InetAddress
                    .getByName(getLocalIpAddress()));
            mac_s = ne.getHardwareAddress();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return mac_s;
    }

}
